/*
 * Copies selected FTP entries, both single files and whole folder trees, into a local directory as
 * an AsyncTask with a progress dialog. onPreExecute shows the dialog and pins the screen
 * orientation. doInBackground runs processAction, which first walks every selection with
 * getFilesCnt to set the dialog maximum, then downloads each entry and publishes a count and file
 * name after every successful file. The dialog's cancel button clears processRunning, which each
 * loop and recursion checks. onPostExecute closes the dialog, frees the orientation and asks
 * MainActivity to reload.
 */
package cz.dortedex.cofile.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.files.FileData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.List;

import jcifs.smb.SmbException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpFilesDownload extends AsyncTask<String, String, Long> 
{
	Activity activity;
	List<FileData> fileData = null;		
	String targetDir = "";
	
	private ProgressDialog progressDialog;	
	FTPClient ftpClient = null;
	/**
	 * The dialog's cancel button clears this on the UI thread, and the worker reads it. Once it is
	 * false, no further listing or download is started, though a transfer already under way runs
	 * to its end.
	 */
	private Boolean processRunning = true;
	
	/**
	 * Total plain files found by getFilesCnt; this becomes the progress bar's maximum.
	 */
	int filesAllCntToCopy = 0;
	private int filesProcessCnt = 0;
	protected long totalBytesUpload = 0;
	protected long totalBytesDownload = 0;	
	
	public FtpFilesDownload(Activity activity, List<FileData> fileData, String targetDir, FTPClient ftpClient) {
		this.activity = activity;		
		this.fileData = fileData;
		this.targetDir = targetDir;
		this.ftpClient = ftpClient;
	}
	
	@Override
	protected void onPreExecute() {
		processRunning = true;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.common_copy_process));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.default_buttons_cancel), new ProgressDialogOnClickListener());
        progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
		// Locks the current orientation so rotating mid-copy does not recreate the activity under
		// the running task; onPostExecute sets sensor orientation again.
		if(activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// values[0] is the file count as text, and values[1] is the name of the file just saved.
		progressDialog.setProgress(Integer.parseInt(""+values[0]));
		progressDialog.setMessage(""+values[1]);
	}
	
	@Override
	protected void onPostExecute(Long result) {	
		progressDialog.cancel();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		if(activity instanceof MainActivity)
			((MainActivity) activity).loadDataExt(true);
	}
	
	@Override
	protected Long doInBackground(String... params) {
		try {
			processAction();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The result is not used; onPostExecute runs the same way whether or not any file was
		// copied.
		return null;
	}		
	
	protected void processAction() throws MalformedURLException 
	{
		// This first pass only counts files, so the bar's maximum is known before any file is
		// saved.
		filesAllCntToCopy = 0;
		for(FileData fileDataCurrent: fileData) {
			if(!processRunning) return;
			try {
				getFilesCnt(ftpClient, fileDataCurrent.getPath(), "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		progressDialog.setMax(filesAllCntToCopy);
		
		for(FileData fileDataCurrent: fileData) {
			if(!processRunning) return;
			
			String currentPath = targetDir;
			
			if(fileDataCurrent.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
				if(!currentPath.endsWith("/")) currentPath = currentPath+"/";
				currentPath = currentPath + fileDataCurrent.getName();
				File currentDir = new File(currentPath);
				// A folder name that resolves outside targetDir, such as "..", is skipped before
				// any directory is created.
				if(!isInsideDir(new File(targetDir), currentDir)) continue;
				try {
					currentDir.mkdirs();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			try {		
				if(fileDataCurrent.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
					// For a folder, currentPath is already targetDir/name, so its tree lands
					// inside that new local folder.
					downloadDirectory(ftpClient, fileDataCurrent.getPath(), "", currentPath);
				} else {
					File targetFile = new File(currentPath, fileDataCurrent.getName());
					// A single file is saved straight into targetDir under its remote name.
					if(!isInsideDir(new File(currentPath), targetFile)) continue;
					boolean success = downloadFile(ftpClient, fileDataCurrent.getPath(), targetFile.getAbsolutePath());
					if(success) {
						filesProcessCnt++;
						publishProgress(new String[] {""+filesProcessCnt, fileDataCurrent.getName()});
					}
				}
			} catch (SmbException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts plain files under parentDir/currentDir recursively; folders add nothing themselves,
	 * and an empty currentDir means parentDir itself is listed.
	 */
	public void getFilesCnt(FTPClient ftpClient, String parentDir, String currentDir) throws IOException 
	{
		if(!processRunning) return;
		String dirToList = parentDir;
		if (!currentDir.equals("")) {
		    dirToList += "/" + currentDir;
		}
		FTPFile[] subFiles = ftpClient.listFiles(dirToList);
		if (subFiles != null && subFiles.length > 0) {
		    for (FTPFile aFile : subFiles) {
				if(!processRunning) return;
		        String currentFileName = aFile.getName();
		        if (currentFileName.equals(".") || currentFileName.equals("..")) {
		            // skip parent directory and the directory itself
		            continue;
		        } else if (aFile.isDirectory()) {
					getFilesCnt(ftpClient, dirToList, currentFileName);
		        } else {
		        	filesAllCntToCopy++;
		        }	            
		    }
		}
	}	
	
	public void downloadDirectory(FTPClient ftpClient, String parentDir, String currentDir, String saveDir) throws IOException 
	{
		if(!processRunning) return;
		String dirToList = parentDir;
		if (!currentDir.equals("")) {
		    dirToList += "/" + currentDir;
		}
		FTPFile[] subFiles = ftpClient.listFiles(dirToList);
		if (subFiles != null && subFiles.length > 0) {
		    for (FTPFile aFile : subFiles) {
		    	if(!processRunning) return;
		    	
		        String currentFileName = aFile.getName();
		        if (currentFileName.equals(".") || currentFileName.equals("..")) {
		            // skip parent directory and the directory itself
		            continue;
		        }
		        // Remote and local paths for the entry: with parentDir "/pub", currentDir "" and
		        // saveDir "/sd/dl/pub", entry "a.txt" maps to "/pub/a.txt" and
		        // "/sd/dl/pub//a.txt", which File normalizes to "/sd/dl/pub/a.txt".
		        String filePath = parentDir + "/" + currentDir + "/"+ currentFileName;
		        if (currentDir.equals("")) {
		            filePath = parentDir + "/" + currentFileName;
		        }
		 
		        String newDirPath = saveDir + File.separator + currentDir + File.separator + currentFileName;
		        // An entry whose name canonicalizes outside saveDir is skipped, for folders and
		        // files alike.
		        if (!isInsideDir(new File(saveDir), new File(newDirPath))) {
		            continue;
		        }
		        if (aFile.isDirectory()) {
		            // create the directory in saveDir
		            File newDir = new File(newDirPath);
		            // The recursion keeps the local root at saveDir/currentDir and the remote root
		            // at dirToList, so a folder "sub" in the example above yields "/pub/sub/x"
		            // saved as "/sd/dl/pub/sub/x".
		            boolean created = newDir.mkdirs();
		            // Recurses into a new directory and into one that already exists locally.
		            if (created || newDir.isDirectory()) {	   
		                // download the sub directory
		                downloadDirectory(ftpClient, dirToList, currentFileName, new File(saveDir, currentDir).getPath());
		            }
		        } else {
		            // download the file
		        	boolean success = downloadFile(ftpClient, filePath, newDirPath);
		        	if(success) {
		        		filesProcessCnt++;
		        		publishProgress(new String[] {""+filesProcessCnt, aFile.getName()});	
		        	}
		        }
		    }
		}
	}
	
	/**
	 * Containment is checked on canonical paths: "/sd/dl" becomes "/sd/dl/", so "/sd/dl2/x" fails
	 * and "/sd/dl/a" passes. The base itself also fails, and a path that can't be resolved counts
	 * as outside.
	 */
	private static boolean isInsideDir(File baseDir, File target) 
	{
		try {
			String base = baseDir.getCanonicalPath();
			String path = target.getCanonicalPath();
			if(!base.endsWith(File.separator)) base = base + File.separator;
			return path.startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean downloadFile(FTPClient ftpClient, String remoteFilePath, String savePath) throws IOException 
	{
		Boolean retVal = false;
		
		File downloadFile = new File(savePath);		
		totalBytesDownload = totalBytesDownload + downloadFile.length();		
		File parentDir = downloadFile.getParentFile();
		// Creates only the immediate parent; deeper missing levels depend on the callers' mkdirs.
		if(!parentDir.exists()) parentDir.mkdir();
		
		OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));
		try {
			// Binary mode is set on every call so the file bytes arrive without ASCII line-ending
			// conversion.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			retVal = ftpClient.retrieveFile(remoteFilePath, outputStream);
		} catch (IOException ex) {
			throw ex;
		} finally {
		    // The stream is closed even when retrieveFile throws, and the exception then reaches
		    // the caller's catch.
		    if (outputStream != null) {
		        outputStream.close();
		    }
		}
		return retVal;
	}	
	
    private class ProgressDialogOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
				case DialogInterface.BUTTON_NEGATIVE:
					// This only signals the worker, which stops at its next check of the flag.
					processRunning = false;
				break;
			}
		}
    }    
	
	class alertDialogOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			}
		}
	}	
}
