/*
 * Downloads selected entries from a StorageProvider into the local directory targetDir on a
 * background thread. A counting pass lists each entry's remote children to set the progress
 * maximum. The second pass creates local folders and downloads files, recursing through
 * downloadDirectory, which follows RemoteFile objects rather than path strings. Each local path
 * built from a remote name passes isInsideDir before it is created or written, and one that
 * resolves outside its destination is skipped. Cancel clears processRunning; onPostExecute
 * dismisses the dialog, restores orientation and reloads MainActivity.
 */
package cz.dortedex.cofile.net;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.StorageProvider;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.fragment.GDriveListFragment;
import cz.dortedex.jslib.files.FileData;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class GDriveFilesDownload extends AsyncTask<String, String, Long> {

	int filesAllCntToCopy = 0;

	private StorageProvider gdrive = null;

	private Boolean processRunning = true;
	Activity activity;
	private ProgressDialog progressDialog;
	/**
	 * Each entry supplies its RemoteFile through the remoteFile field, plus the name and type used
	 * for the local path.
	 */
	List<GDriveListFragment.FileDataGDrive> fileData;
	String targetDir;

	private int filesProcessCnt = 0;

	public GDriveFilesDownload(Activity activity,
			List<GDriveListFragment.FileDataGDrive> fileData, String targetDir, StorageProvider gdrive) {
		super();
		this.activity = activity;
		this.fileData = fileData;
		this.targetDir = targetDir;
		this.gdrive = gdrive;
	}

	@Override
	protected void onPreExecute() {
		processRunning = true;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity
				.getString(R.string.common_copy_process));
		progressDialog.setButton(Dialog.BUTTON_NEGATIVE, activity
				.getString(R.string.default_buttons_cancel),
				new GDriveFilesDownload.ProgressDialogOnClickListener());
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

		for (GDriveListFragment.FileDataGDrive fileDataCurrent : fileData) {
			if (!processRunning) {
				return;
			}

			try {
				getFilesCnt(gdrive, fileDataCurrent.remoteFile);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		progressDialog.setMax(filesAllCntToCopy);

		for (GDriveListFragment.FileDataGDrive fileDataCurrent : fileData) {
			if (!processRunning) {
				break;
			}

			
			// Folders become targetDir plus the folder name; files stay under targetDir itself.
			String currentPath = targetDir;

			if (fileDataCurrent.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
				if (! currentPath.endsWith("/"))
					currentPath += "/";
				currentPath += fileDataCurrent.getName();
				File currentDir = new File(currentPath);
				// With targetDir "/sdcard/Download" and name "../x", the canonical path
				// "/sdcard/x" lies outside, so the entry is skipped.
				if (!isInsideDir(new File(targetDir), currentDir)) {
					continue;
				}
				try {
					// mkdirs returns false for a folder that already exists; the result is ignored
					// and the download goes ahead.
					currentDir.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				

				if (fileDataCurrent.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
					downloadDirectory(gdrive, fileDataCurrent.remoteFile, "",
							currentPath);
				} else {
					
					// Here currentPath is still targetDir, so the file is written to
					// targetDir/name.
					File targetFile = new File(currentPath, fileDataCurrent.getName());
					if (!isInsideDir(new File(currentPath), targetFile)) {
						continue;
					}
					boolean success = downloadFile(gdrive,
							fileDataCurrent.remoteFile, targetFile.getAbsolutePath());
					if (success) {
						filesProcessCnt++;
						publishProgress(("" + (filesProcessCnt)), fileDataCurrent
								.getName());
					}
				}
			} catch (Exception e) {
				// Any exception from one entry is printed and the loop moves on to the next.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts non-directory items under parentDir by listing through the provider and recursing
	 * into each directory.
	 */
	public void getFilesCnt(StorageProvider gdrive, RemoteFile parentDir) throws IOException {
		if (!processRunning) {
			return;
		}

		List<RemoteFile> result = gdrive.list(parentDir);

		if (result != null && result.size() > 0) {
			for (RemoteFile remoteFile : result) {
				if (!processRunning) {
					return;
				}

				if (remoteFile.isDirectory()) {
					getFilesCnt(gdrive, remoteFile);
				} else
					filesAllCntToCopy += 1;
			}
		}
	}

	/**
	 * saveDir is the local folder that receives parentDir's children.
	 */
	public void downloadDirectory(StorageProvider gdrive, RemoteFile parentDir, String currentDir, String saveDir) throws IOException {
		if (!processRunning) {
			return;
		}

		List<RemoteFile> result = gdrive.list(parentDir);

		if (result != null && result.size() > 0) {
			for (RemoteFile aFile : result) {
				if (!processRunning) {
					return;
				}
				String currentFileName = aFile.getName();

				if (currentFileName.equals(".")
						|| currentFileName.equals("..")) {
					// skip parent directory and current directory
					continue;
				}

				String newDirPath = saveDir + File.separator + currentFileName;

				// With saveDir "/d", a name such as "a/../../b" resolves to "/b", outside saveDir,
				// and is skipped along with anything below it.
				if (!isInsideDir(new File(saveDir), new File(newDirPath))) {
					continue;
				}

				if (aFile.isDirectory()) {
					File newDir = new File(newDirPath);
					// Descends into a new directory and into one that already exists locally.
					boolean created = newDir.mkdirs();
					if (created || newDir.isDirectory()) {
						downloadDirectory(gdrive, aFile, "", newDirPath);
					}
				} else {
					// download the file
					boolean success = downloadFile(gdrive, aFile, newDirPath);
					if (success) {
						filesProcessCnt++;
						publishProgress(("" + (filesProcessCnt)), aFile.getName());
					}
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".", ".." and symbolic links before the prefix test, and the
	 * appended separator keeps a sibling such as "/data/dl2" from matching base "/data/dl". The
	 * directory itself also fails, since "/data/dl" does not start with "/data/dl/". An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File child) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return child.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean downloadFile(StorageProvider gdrive,
			RemoteFile remoteFile, String savePath) throws IOException {

		Boolean retVal = false;

		try {
			File f = new File(savePath);
			totalBytesDownload += f.length();

			File parentDir = f.getParentFile();

			// mkdir creates only this one level; deeper missing parents are left as they are.
			if (!parentDir.exists()) {
				parentDir.mkdir();
			}

			LocalFile target = new LocalFile(f);
			// The provider's boolean result is returned unchanged.
			retVal = gdrive.download(remoteFile, target);
		} catch (Exception ex) {
			throw ex;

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
