/*
 * Lists one remote FTP directory on a worker thread and hands the result to the screen that
 * started it, either an FtpListFragment or a SelectFtpActivity. run() gets a connected FTPClient
 * from that host and asks it to show the back entry. It then reads the listing, splits it into
 * folders and files, sorts both by the saved sort preferences and passes folders then files to
 * setDataToList. A listing error goes to showError, and the possibly empty lists are still sorted
 * and delivered.
 */
package cz.dortedex.cofile.net;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import cz.dortedex.cofile.activity.SelectFtpActivity;
import cz.dortedex.cofile.fragment.FtpListFragment;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileSorter;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FillDirFtpThread implements Runnable
{
	private Activity activity;
	private Fragment fragment;
	private SharedPreferences preference = null;
	
	private String fileParent;
	
	public FillDirFtpThread(Fragment fragment, String fileParent) {
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		this.fileParent = fileParent;
		this.preference = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
	}

	public FillDirFtpThread(SelectFtpActivity activity, String fileParent) {
		this.fragment = null;
		this.activity = activity;
		this.fileParent = fileParent;
		this.preference = PreferenceManager.getDefaultSharedPreferences(activity);
	}
	
	@Override
	public void run() 
	{
		ArrayList<FileData> listDir = new ArrayList<FileData>();
		ArrayList<FileData> listFiles = new ArrayList<FileData>();
		FTPClient ftpClient = null;
		try 
		{
			// A non-null fragment always wins; the activity branch is reached only through the
			// SelectFtpActivity constructor, which leaves fragment null.
			if(fragment != null) {
				if(fragment instanceof FtpListFragment) {
					ftpClient = ((FtpListFragment) fragment).getConnection(fileParent);
					((FtpListFragment) fragment).showBackDir(fileParent);
				}
			} else if(activity instanceof SelectFtpActivity) {
				ftpClient = ((SelectFtpActivity) activity).getConnection(fileParent);
				((SelectFtpActivity) activity).showBackDir(fileParent);
			}
			
			// No path is passed, so the entries come from whatever working directory the returned
			// client is in.
			FTPFile[] files = ftpClient.listFiles();
			for(FTPFile ftpFile: files) 
			{
				if(ftpFile.getName().equals(".") || ftpFile.getName().equals("..")) continue;
				
				String parentDir = ftpClient.printWorkingDirectory();
				// Builds the prefix for full paths: root "/" is kept as is while "/pub" becomes
				// "/pub/", so "a.txt" gets "/pub/a.txt" or "/a.txt", never a doubled slash.
				if(!parentDir.equals("/")) parentDir = parentDir+"/";
				
				if(ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
					// Folders get size 0; the timestamp goes from Calendar to Date to epoch
					// milliseconds.
					listDir.add(new FileData(ftpFile.getName(), parentDir+ftpFile.getName(), 0l, ftpFile.getTimestamp().getTime().getTime(), FileData.OBJECT_TYPE_FOLDER));
				}
				// Entries of any other type, such as symbolic links, match neither check and are
				// left out.
				if(ftpFile.getType() == FTPFile.FILE_TYPE) {
					listFiles.add(new FileData(ftpFile.getName(), parentDir+ftpFile.getName(), ftpFile.getSize(), ftpFile.getTimestamp().getTime().getTime(), FileData.OBJECT_TYPE_FILE));
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
			if(fragment != null) {
				if(fragment instanceof FtpListFragment)
					((FtpListFragment) fragment).showError(e.getMessage());
			} else if(activity instanceof SelectFtpActivity) {
				((SelectFtpActivity) activity).showError(e.getMessage());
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
				// In size mode the folders, which all carry size 0 here, are ordered by name and
				// only files use the size comparator.
				Collections.sort(listDir, new FileSorter.OrderByName());
				Collections.sort(listFiles, new FileSorter.OrderBySize());
			} else {
				// Any other stored value falls back to FileData's natural ordering.
				Collections.sort(listDir);
				Collections.sort(listFiles);
			}
			
			// Descending flips the chosen order, except for folders in size mode: with orderBy
			// "size" and sortType false, files are reversed and folders keep their name order.
			if(!sortType) {
				if(!orderBy.equals("size")) {
					Collections.reverse(listDir);
				}
				Collections.reverse(listFiles);
			}
		}
		
		//array Dir and files
		ArrayList<FileData> listAll = new ArrayList<FileData>();
		// Folders always precede files in the delivered list, whatever the sort.
		listAll.addAll(listDir);
		listAll.addAll(listFiles);

		if(fragment != null) {
			if(fragment instanceof FtpListFragment)
				((FtpListFragment) fragment).setDataToList(listAll);
		} else if(activity instanceof SelectFtpActivity) {
			((SelectFtpActivity) activity).setDataToList(listAll);
		}		
	}
}
