/*
 * Uploads local files and folders to targetDir through one FTP connection on a background thread.
 * A counting pass over the local tree sets the progress maximum. The second pass uploads top-level
 * files directly and hands each folder to uploadDirectory, which mirrors its tree under targetDir.
 * failed is set by doInBackground when an IOException ends the run and by uploadFile when a store
 * returns false; onPostExecute shows an error toast from it, then restores orientation and reloads
 * MainActivity. Cancel clears processRunning, which is checked between entries.
 */
package cz.dortedex.cofile.net;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.widget.Toast;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.files.FileData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

public class FtpFilesUpload extends AsyncTask<String, String, Long> {

	int filesAllCntToCopy = 0;

	FTPClient ftpClient = null;

	private Boolean processRunning = true;
	/** Set when a file was not stored or the run broke off; onPostExecute then says so. */
	private boolean failed = false;
	Activity activity;
	private ProgressDialog progressDialog;
	List<FileData> fileData;
	String targetDir;

	private int filesProcessCnt = 0;

	public FtpFilesUpload(Activity activity, List<FileData> fileData,
			String targetDir, FTPClient ftpClient) {
		super();
		this.activity = activity;
		this.fileData = fileData;
		this.targetDir = targetDir;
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
				new FtpFilesUpload.ProgressDialogOnClickListener());
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();

		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		progressDialog.setProgress(Integer.parseInt("" + values[0]));
		progressDialog.setMessage("" + values[1]);
	}

	@Override
	protected void onPostExecute(Long result) {
		progressDialog.cancel();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if (failed) {
			Toast.makeText(activity, R.string.common_copy_error, Toast.LENGTH_LONG).show();
		}
		if (activity instanceof MainActivity) {
			((MainActivity) activity).loadDataExt(true);
		}
	}

	protected long totalBytesUpload = 0;

	@Override
	protected Long doInBackground(String... params) {
		try {
			processAction();
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException from any upload, such as a local file that cannot be opened, ends the
			// whole run here and leaves later entries unsent.
			failed = true;
		}
		return null;
	}

	protected void processAction() throws IOException {
		filesAllCntToCopy = 0;

		for (FileData fileDataCurrent : fileData) {
			if (!processRunning) {
				return;
			}
			// Counting looks at the local file itself rather than the entry's stored type.
			File fileCurrent = new File(fileDataCurrent.getPath());
			if (fileCurrent.isDirectory()) {
				getFilesCnt(fileCurrent);
			} else {
				filesAllCntToCopy += 1;
			}
		}

		progressDialog.setMax(filesAllCntToCopy);

		String currentTargetPath = "";

		for (FileData fileDataCurrent : fileData) {
			if (!processRunning) {
				break;
			}

			currentTargetPath = targetDir;

			File fileCurrent = new File(fileDataCurrent.getPath());

			if (fileCurrent.isDirectory()) {
				// targetDir stays the remote base and the folder's name becomes the relative
				// remote path: folder "/sdcard/pics" named "pics" with targetDir "/up" sends its
				// files to "/up/pics/<name>".
				uploadDirectory(ftpClient, currentTargetPath,
						fileDataCurrent.getPath(), fileDataCurrent.getName());
			} else {
				// Top-level files advance progress before the store, so they count even when it
				// fails; such a failure shows only through failed.
				filesProcessCnt += 1;

				publishProgress(("" + (filesProcessCnt)),
						(fileCurrent.getName()));

				uploadFile(ftpClient, fileCurrent.getAbsolutePath(),
						currentTargetPath + "/" + fileCurrent.getName());

			}

		}
	}

	/**
	 * Recursively counts regular files. listFiles returns null for a directory it cannot read; the
	 * loop then throws, and the catch leaves that directory uncounted while the caller's loop goes
	 * on.
	 */
	private void getFilesCnt(File source) {
		if (!processRunning)
			return;
		try {
			File[] files = source.listFiles();

			for (File currentFile : files) {
				if (currentFile.isDirectory()) {
					getFilesCnt(currentFile);
				} else {
					filesAllCntToCopy += 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * remoteDirPath stays the fixed base through the recursion while remoteParentDir accumulates
	 * the relative path: base "/up" and parent "pics" with subfolder "2020" recurse with
	 * "pics/2020", so "a.jpg" there goes to "/up/pics/2020/a.jpg".
	 */
	public void uploadDirectory(FTPClient ftpClient, String remoteDirPath,
			String localParentDir, String remoteParentDir) throws IOException {
		if (!processRunning)
			return;
		File localDir = new File(localParentDir);
		File[] subFiles = localDir.listFiles();

		if (subFiles != null && subFiles.length > 0) {
			for (File item : subFiles) {
				if (!processRunning)
					return;
				String remoteFilePath = remoteDirPath + "/" + remoteParentDir
						+ "/";

				// The current remote folder is requested again before each child; the result is
				// ignored, so repeats do not stop the walk.
				ftpClient.makeDirectory(remoteFilePath);

				remoteFilePath = remoteDirPath + "/" + remoteParentDir + "/"
						+ item.getName();
				// An empty remoteParentDir puts items straight under the base: "/up/a.jpg" rather
				// than "/up//a.jpg".
				if (remoteParentDir.equals("")) {
					remoteFilePath = remoteDirPath + "/" + item.getName();
				}

				if (item.isFile()) {
					// upload the file
					String localFilePath = item.getAbsolutePath();
					boolean uploaded = uploadFile(ftpClient, localFilePath,
							remoteFilePath);
					if (uploaded) {
						filesProcessCnt += 1;

						publishProgress(("" + (filesProcessCnt)),
								(item.getName()));

					}
				} else {
					// create directory on the server. The result is ignored, so a directory that
					// already exists is still entered.
					ftpClient.makeDirectory(remoteFilePath);
					String parent = remoteParentDir + "/" + item.getName();
					if (remoteParentDir.equals("")) {
						parent = item.getName();
					}

					// Reassigning the parameter does not change this loop, which already holds
					// subFiles.
					localParentDir = item.getAbsolutePath();
					uploadDirectory(ftpClient, remoteDirPath, localParentDir,
							parent);
				}
			}
		}
	}

	private boolean uploadFile(FTPClient ftpClient,
			String localFilePath, String remoteFilePath) throws IOException {
		File localFile = new File(localFilePath);

		Boolean retVal = false;

		totalBytesUpload += localFile.length();

		// Opened before the try, so a file that cannot be opened throws FileNotFoundException out
		// of the run; once open, the finally always closes it.
		InputStream inputStream = new FileInputStream(localFile);

		try {
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			retVal = ftpClient.storeFile(remoteFilePath, inputStream);
		} finally {
			inputStream.close();
		}
		// A false store marks the run as failed, but the walk continues with the next file.
		if (!retVal) {
			failed = true;
		}
		return retVal;
	}

	/**
	 * Only the negative button acts, clearing processRunning so the walks stop at their next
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
}
