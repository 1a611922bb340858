/*
 * Lists one folder for the widget, wrapping its visible writable subfolders and visible files as
 * FileData, with folders sorted by name placed before files sorted by name.
 */
package cz.dortedex.cofile.widget;

import cz.dortedex.cofile.utils.DiscUtils;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileSorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class WidgetFillDir {

	private File fileParent;

	public WidgetFillDir(File dir) {
		this.fileParent = dir;
	}

	public ArrayList<FileData> loadData() {
		ArrayList<FileData> listDir = new ArrayList<>();
		ArrayList<FileData> listFiles = new ArrayList<>();
		// Null when the path is not a readable directory; the loop then throws inside the try and
		// the method returns an empty list.
		File[] listDirs = fileParent.listFiles();

		try {

			for (File fileCurrent : listDirs) {
				if (!fileCurrent.isHidden()) {
					if (fileCurrent.isDirectory()) {
						// Non-writable folders are left out; the entry count for each folder comes
						// from DiscUtils.
						if (fileCurrent.canWrite()) {
							listDir.add(new FileData(fileCurrent.getName(), fileCurrent.getAbsolutePath(), (long) 0, fileCurrent.lastModified(), FileData.OBJECT_TYPE_FOLDER,
									DiscUtils.getFolderObjectCnt(fileCurrent)));
						}
					}
					else {
						listFiles.add(new FileData(fileCurrent.getName(), fileCurrent.getAbsolutePath(), fileCurrent.length(), fileCurrent.lastModified(),
								FileData.OBJECT_TYPE_FILE));
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Each group is sorted on its own, so any folder comes before any file, for example folder
		// "zeta" before file "alpha.txt".
		Collections.sort(listDir, new FileSorter.OrderByName());
		Collections.sort(listFiles, new FileSorter.OrderByName());

		ArrayList<FileData> listAll = new ArrayList<FileData>();
		listAll.addAll(listDir);
		listAll.addAll(listFiles);
		return listAll;
	}
}
