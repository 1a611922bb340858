/*
 * Lists the contents of one SMB folder on a worker thread for a ShareListFragment or a
 * SelectShareActivity. run() derives a display path from the folder's URL for the host's
 * showBackDir and reads the children through jcifs. It separates folders from files, orders both
 * by the saved sort preferences and hands folders then files to setDataToList. A failure while
 * listing goes to showError, yet the host still receives the entries gathered so far.
 */
package cz.dortedex.cofile.net;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import cz.dortedex.cofile.activity.SelectShareActivity;
import cz.dortedex.cofile.fragment.ShareListFragment;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileSorter;

import java.util.ArrayList;
import java.util.Collections;

import jcifs.smb.SmbFile;

public class FillDirShareThread implements Runnable 
{
	private Activity activity;
	private Fragment fragment;
	private SharedPreferences preference = null;
	
	/**
	 * The folder being listed: its URL supplies the path shown to the user, and its listFiles()
	 * supplies the entries.
	 */
	SmbFile currentSmbFile = null;
	
	public FillDirShareThread(Fragment fragment, SmbFile currentSmbFile) {
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		this.currentSmbFile = currentSmbFile;
		this.preference = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
	}
		
	public FillDirShareThread(SelectShareActivity activity, SmbFile currentSmbFile) {
		this.fragment = null;
		this.activity = activity;
		this.currentSmbFile = currentSmbFile;
		this.preference = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Override
	public void run()
	{
		ArrayList<FileData> listDir = new ArrayList<FileData>();
		ArrayList<FileData> listFiles = new ArrayList<FileData>();
		
		try {
			String publicPath = currentSmbFile.getURL().getPath();
			// Two guarded passes each drop one leading slash, so "/share/docs/" is shown as
			// "share/docs/" and "//x" as "x".
			if(publicPath.startsWith("/")) publicPath = publicPath.replaceFirst("/", "");
			if(publicPath.startsWith("/")) publicPath = publicPath.replaceFirst("/", "");
			
			if(fragment != null) {
				if(fragment instanceof ShareListFragment)
					((ShareListFragment) fragment).showBackDir(publicPath);
			} else if(activity instanceof SelectShareActivity) {
				((SelectShareActivity) activity).showBackDir(publicPath);
			}
			
			//loop on files and dirs
			SmbFile[] smbFiles = currentSmbFile.listFiles();
			for(SmbFile currentFile: smbFiles) {
				// This is a per-entry guard: a child whose attributes can't be read is skipped,
				// and the rest are still listed.
				try {
					if(currentFile.isDirectory()) {
						// Every slash is removed from the display name, so "docs/" is stored as
						// "docs", while the full path from getPath() is left unchanged.
						String folder = currentFile.getName().replace("/", "");
						listDir.add(new FileData(folder, currentFile.getPath(), 0l, currentFile.lastModified(), FileData.OBJECT_TYPE_FOLDER));
					} else {
						// Files carry their real length, while folders above get 0.
						listFiles.add(new FileData(currentFile.getName(), currentFile.getPath(), currentFile.length(), currentFile.lastModified(), FileData.OBJECT_TYPE_FILE));
					}
				} catch(Exception ioe) {
					ioe.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Execution continues into sorting and delivery, so the host gets whatever entries
			// were added before the failure.
			e.printStackTrace();
			if(fragment != null) {
				if(fragment instanceof ShareListFragment)
					((ShareListFragment) fragment).showError(e.getMessage());
			} else if(activity instanceof SelectShareActivity) {
				((SelectShareActivity) activity).showError(e.getMessage());
			}
		}

		//order list
		if(preference!=null) {
			String orderBy = preference.getString("main_file_sort_by", "name");
			Boolean sortType = preference.getBoolean("main_file_sort_type", true);
			
			if(orderBy.equals("name")) {
				Collections.sort(listDir, new FileSorter.OrderByName());
				Collections.sort(listFiles, new FileSorter.OrderByName());
			} else if(orderBy.equals("date")) {
				Collections.sort(listDir, new FileSorter.OrderByDate());
				Collections.sort(listFiles, new FileSorter.OrderByDate());
			} else if(orderBy.equals("size")) {
				// Folders, stored with size 0, stay in name order, and only files are compared by
				// size.
				Collections.sort(listDir, new FileSorter.OrderByName());
				Collections.sort(listFiles, new FileSorter.OrderBySize());
			} else {
				Collections.sort(listDir);
				Collections.sort(listFiles);
			}
			
			if(!sortType) {
				// Under size sorting, folders keep their name order even when descending is
				// chosen.
				if(!orderBy.equals("size")) {
					Collections.reverse(listDir);
				}
				Collections.reverse(listFiles);
			}
		}
		
		//array Dir and files
		ArrayList<FileData> listAll = new ArrayList<FileData>();
		// Folders come first, then files.
		listAll.addAll(listDir);
		listAll.addAll(listFiles);

		if(fragment != null) {
			if(fragment instanceof ShareListFragment)
				((ShareListFragment) fragment).setDataToList(listAll);
		} else if(activity instanceof SelectShareActivity) {
			((SelectShareActivity) activity).setDataToList(listAll);
		}		
	}	
}
