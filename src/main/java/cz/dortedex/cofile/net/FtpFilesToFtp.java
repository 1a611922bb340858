/*
 * Runs a copy between FTP connections on a background thread in two passes. The first pass walks
 * every selected entry through the source client only to count files, and that count becomes the
 * progress maximum. The second pass creates folders on the target and copies files, recursing
 * through downloadDirectory. The dialog built in onPreExecute must exist before processAction
 * calls setMax on it; onPostExecute dismisses it, restores sensor orientation and reloads
 * MainActivity's list. Cancel clears processRunning, which the loops and recursive walks check
 * between entries, and a failure on one entry is printed while the rest continue.
 */
package cz.dortedex.cofile.net;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.files.FileData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;

import jcifs.smb.SmbException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Copies the selected FTP entries to targetDir: they are read through the source's FTPClient and
 * written through the target's, which may be another server. Each file is read into memory and
 * stored. Progress values are the processed count as a decimal string, then the file name.
 */
public class FtpFilesToFtp extends AsyncTask<String, String, Long> {

	/**
	 * Count of non-directory entries found by getFilesCnt across all selected entries; directories
	 * are not counted.
	 */
	int filesAllCntToCopy = 0;

	FTPClient ftpClientFrom = null;
	/**
	 * Target connection. downloadDirectory and downloadFile take a parameter also named ftpClient,
	 * which is the source there, so inside them this.ftpClient means the target.
	 */
	FTPClient ftpClient = null;

	/**
	 * Set true in onPreExecute and cleared on the UI thread by the Cancel button; the background
	 * walk reads it to decide when to stop.
	 */
	private Boolean processRunning = true;
	Activity activity;
	private ProgressDialog progressDialog;
	List<FileData> fileData;
	String targetDir;

	/**
	 * Raised only after a file was both retrieved and stored, then published as the progress
	 * value.
	 */
	private int filesProcessCnt = 0;

	public FtpFilesToFtp(Activity activity, List<FileData> fileData,
			String targetDir, FTPClient ftpClientFrom, FTPClient ftpClient) {
		super();
		this.activity = activity;
		this.fileData = fileData;
		this.targetDir = targetDir;
		this.ftpClientFrom = ftpClientFrom;
		this.ftpClient = ftpClient;
	}

	@Override
	protected void onPreExecute() {
		processRunning = true;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity
				.getString(R.string.common_copy_process));
		progressDialog.setButton(Dialog.BUTTON_NEGATIVE, activity
				.getString(R.string.default_buttons_cancel),
				new FtpFilesToFtp.ProgressDialogOnClickListener());
		// With setCancelable(false) the back key cannot dismiss the dialog, so the Cancel button
		// is the only way to stop the run.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();

		// Pins the screen to its current orientation while the copy runs; onPostExecute hands it
		// back to the sensor.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// values[0] is the decimal processed count and values[1] the file name, in the order
		// passed to publishProgress.
		progressDialog.setProgress(Integer.parseInt("" + values[0]));
		progressDialog.setMessage("" + values[1]);
	}

	@Override
	protected void onPostExecute(Long result) {
		// Also reached after Cancel, because the button only stops the loops and does not cancel
		// the task, so the list reloads with whatever was copied.
		progressDialog.cancel();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if (activity instanceof MainActivity) {
			((MainActivity) activity).loadDataExt(true);
		}
	}

	protected long totalBytesUpload = 0;
	protected long totalBytesDownload = 0;

	@Override
	protected Long doInBackground(String... params) {
		try {
			processAction();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void processAction() throws MalformedURLException {
		filesAllCntToCopy = 0;

		for (FileData fileDataCurrent : fileData) {
			if (!processRunning) {
				return;
			}

			// A listing failure for one entry is printed and leaves its files uncounted, while the
			// other entries are still counted.
			try {
				getFilesCnt(ftpClientFrom, fileDataCurrent.getPath(), "");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		progressDialog.setMax(filesAllCntToCopy);

		for (FileData fileDataCurrent : fileData) {
			if (!processRunning) {
				break;
			}

			// Folders land at targetDir plus the folder name, with one "/" added only if targetDir
			// lacks it: "/up" and "docs" give "/up/docs", and so does "/up/". Single files go
			// under targetDir itself.
			String currentPath = targetDir;

			if (fileDataCurrent.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
				if (!currentPath.endsWith("/"))
					currentPath += "/";
				currentPath += fileDataCurrent.getName();
				try {
					// The result is ignored, so a folder that already exists on the target is
					// still copied into.
					ftpClient.makeDirectory(currentPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				if (fileDataCurrent.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
					downloadDirectory(ftpClientFrom, fileDataCurrent.getPath(), "",
							currentPath);
				} else {
					String currentFileName = fileDataCurrent.getName();

					String newDirPath = targetDir + File.separator
							+ File.separator + currentFileName;
					boolean success = downloadFile(ftpClientFrom,
							fileDataCurrent.getPath(), newDirPath);
					// Count and progress rise only when both the retrieve and the store reported
					// success.
					if (success) {
						filesProcessCnt++;
						publishProgress("" + (filesProcessCnt), fileDataCurrent
								.getName());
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
	 * Counts non-directory entries under parentDir/currentDir recursively; an empty currentDir
	 * means parentDir itself. For ("/a","b") it lists "/a/b", and a subfolder "c" recurses as
	 * ("/a/b","c").
	 */
	public void getFilesCnt(FTPClient ftpClient, String parentDir,
			String currentDir) throws IOException {
		if (!processRunning) {
			return;
		}
		String dirToList = parentDir;
		if (!currentDir.equals("")) {
			dirToList += "/" + currentDir;
		}

		FTPFile[] subFiles = ftpClient.listFiles(dirToList);

		if (subFiles != null && subFiles.length > 0) {
			for (FTPFile aFile : subFiles) {
				if (!processRunning) {
					return;
				}
				String currentFileName = aFile.getName();

				// Without this check "." would list the same directory again and the recursion
				// would not end.
				if (currentFileName.equals(".")
						|| currentFileName.equals("..")) {
					// skip parent directory and current directory
					continue;
				}

				if (aFile.isDirectory()) {
					getFilesCnt(ftpClient, dirToList, currentFileName);
				} else {
					filesAllCntToCopy += 1;
				}
			}
		}
	}

	/**
	 * Recreates parentDir/currentDir of the source (ftpClient) under saveDir of the target.
	 * Nothing is copied when parentDir equals targetDir, compared without case.
	 */
	public void downloadDirectory(FTPClient ftpClient, String parentDir,
			String currentDir, String saveDir) throws IOException {
		if (!processRunning) {
			return;
		}

		if (parentDir.equalsIgnoreCase(targetDir)) {
			return;
		}

		String dirToList = parentDir;
		if (!currentDir.equals("")) {
			dirToList += "/" + currentDir;
		}

		FTPFile[] subFiles = ftpClient.listFiles(dirToList);

		if (subFiles != null && subFiles.length > 0) {
			for (FTPFile aFile : subFiles) {
				if (!processRunning) {
					return;
				}
				String currentFileName = aFile.getName();

				if (currentFileName.equals(".")
						|| currentFileName.equals("..")) {
					// skip parent directory and current directory
					continue;
				}

				// The path is built from parentDir and currentDir apart from dirToList; for
				// parentDir "/a", currentDir "b" and file "x" it is "/a/b/x", the file just
				// listed.
				String filePath = parentDir + "/" + currentDir + "/"
						+ currentFileName;

				if (aFile.isDirectory()) {
					String newDirPath = saveDir + File.separator
							+ currentFileName;
					// Runs on the target connection, while listing goes through the source
					// parameter; the result is ignored, as for the top folder.
					this.ftpClient.makeDirectory(newDirPath);
					downloadDirectory(ftpClient, dirToList, currentFileName,
							newDirPath);
				} else {
					// download the file
					String newDirPath = saveDir + File.separator
							+ currentFileName;
					Log.i("FTP", newDirPath);
					boolean success = downloadFile(ftpClient, filePath,
							newDirPath);
					if (success) {
						filesProcessCnt++;
						publishProgress("" + (filesProcessCnt), aFile.getName());
					}
				}
			}
		}
	}

	/**
	 * Retrieves through ftpClient (the source) and stores through the target's client. Buffers the
	 * whole file in memory, so memory use grows with file size. Nothing is stored when the
	 * retrieve failed; the return value is true when both succeeded.
	 */
	private boolean downloadFile(FTPClient ftpClient,
			String remoteFilePath, String savePath) throws IOException {

		Boolean retVal = false;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			// Binary mode on the source keeps the bytes unchanged during the retrieve.
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			retVal = ftpClient.retrieveFile(remoteFilePath, outputStream);

			InputStream is = new ByteArrayInputStream(outputStream.toByteArray()); 

			retVal = retVal && this.ftpClient.storeFile(savePath, is);

			is.close();
		} catch (IOException ex) {
			throw ex;
		}

		finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
		return retVal;
	}

	/**
	 * Only the negative button acts: it clears processRunning, and the walks stop at their next
	 * check.
	 */
	private class ProgressDialogOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_NEGATIVE:
				processRunning = false;

				break;
			case Dialog.BUTTON_POSITIVE:
				break;
			}
		}

	}

	class alertDialogOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_NEGATIVE:
				return;
			case Dialog.BUTTON_POSITIVE:
				break;
			}
		}
	}
}
