/*
 * Uploads local files and folders from the device into a Google Drive folder on a background
 * thread. processAction first counts every file under the selection to set the progress maximum,
 * then uploads each item. Folders are sent through uploadDirectory, which recreates the tree
 * remotely, and plain files go straight to uploadFile. The cancel button clears processRunning,
 * which the loops check between files; when the task ends the fragment reloads parentDir's
 * listing.
 */
package cz.dortedex.cofile.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.StorageProvider;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.fragment.GDriveListFragment;
import cz.dortedex.jslib.files.FileData;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GDriveFilesUpload extends AsyncTask<String, String, Long> {
    private ProgressDialog progressDialog;
    protected long totalBytesUpload = 0;
    /**
     * Total from the counting pass, used as the progress maximum.
     */
    int filesAllCntToCopy = 0;

    private StorageProvider gdrive = null;
    private Boolean processRunning = true;
    /**
     * Advanced before the upload for top-level files but only on success inside folders, so after
     * failures the bar can stop short of the maximum.
     */
    private int filesProcessCnt = 0;
    private Activity activity;
    private GDriveListFragment fragment;
    private List<FileData> fileData;
    private RemoteFile parentDir = null;

    public GDriveFilesUpload(Activity activity, GDriveListFragment fragment, List<FileData> fileData, RemoteFile parent, StorageProvider gdrive) {
        this.activity = activity;
        this.fragment = fragment;
        this.fileData = fileData;
        this.parentDir = parent;
        this.gdrive = gdrive;
    }

    @Override
    protected void onPreExecute() {
        this.processRunning = true;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.common_copy_process));
        // With setCancelable(false), this negative button is the only way to stop the run.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.default_buttons_cancel), new ProgressDialogOnClickListener());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        //set orientation to prevent orientationChange
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // values[0] is the file count and values[1] the file name.
        progressDialog.setProgress(Integer.parseInt(""+values[0]));
        progressDialog.setMessage(""+values[1]);
    }

    @Override
    protected void onPostExecute(Long result) {
        progressDialog.cancel();
        //re-set the screen orientation
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Reloads the folder the uploads went to, also after a cancel.
        fragment.loadDataGDrive(parentDir);
    }

    @Override
    protected Long doInBackground(String... params) {
        try {
            processAction();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Always null; onPostExecute ignores it.
        return null;
    }

    protected void processAction() throws IOException {
        filesAllCntToCopy = 0;
        for (FileData fileDataCurrent : fileData) {
            if (!processRunning) { return; }
            // The local path decides file or folder here and in the second loop, so both passes
            // treat an item the same way.
            File fileCurrent = new File(fileDataCurrent.getPath());
            if (fileCurrent.isDirectory()) {
                getFilesCnt(fileCurrent);
            } else {
                filesAllCntToCopy++;
            }
        }

        progressDialog.setMax(filesAllCntToCopy);
        for (FileData fileDataCurrent : fileData) {
            if (processRunning) {
                File fileCurrent = new File(fileDataCurrent.getPath());

                if (fileCurrent.isDirectory()) {
                    uploadDirectory(gdrive, parentDir, fileDataCurrent.getPath());
                } else{
                    // Counted and shown before the upload, whatever its outcome.
                    filesProcessCnt++;
                    publishProgress( new String[]{ filesProcessCnt+"", fileCurrent.getName() } );

                    uploadFile(gdrive, fileCurrent.getAbsolutePath(), parentDir);
                }
            } else { return; }
        }

    }

    /**
     * Adds one per regular file below source, recursing into subfolders; e.g. a folder with one
     * file and a subfolder holding two adds 3. Any exception is printed and ends the count for
     * that folder.
     */
    private void getFilesCnt(File source) {
        if (!processRunning) { return; }

        try {
            File[] files = source.listFiles();
            for (File currentFile : files) {
                if (currentFile.isDirectory()) {
                    getFilesCnt(currentFile);
                } else {
                    filesAllCntToCopy++;
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a remote folder named after the local one under parent, then uploads its files into
     * it and recurses for each subfolder. A file that fails is still published, with the counter
     * unchanged.
     */
    public void uploadDirectory(StorageProvider gdrive, RemoteFile parent, String localParentDir) throws IOException {
        if (!processRunning) { return; }
        File localDir = new File(localParentDir);
        RemoteFile dir = gdrive.create(parent, localDir.getName());
        File[] subFiles = localDir.listFiles();
        // An unreadable directory lists as null; its remote folder stays empty.
        if (subFiles == null) { return; }
        for (File item : subFiles) {
            if (!processRunning) { return; }

            if (item.isFile()) {
                String localFilePath = item.getAbsolutePath();
                boolean uploaded = uploadFile(gdrive, localFilePath, dir);
                if (uploaded) {
                    filesProcessCnt++;
                }
                publishProgress( new String[]{ filesProcessCnt+"", item.getName() } );
            } else {
                uploadDirectory(gdrive, dir, item.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes any remote file of the same name in parent, then creates the local file there with a
     * wildcard MIME type. It reports true once create returns without throwing, whatever create
     * returns; exceptions are printed and give false.
     */
    private boolean uploadFile(StorageProvider gdrive, String localFilePath, RemoteFile parent) throws IOException {
        File localFile = new File(localFilePath);
        Boolean retVal = false;

        // Added before the attempt, so failed uploads count too.
        totalBytesUpload += localFile.length();
        try {

            File fileCurrent = new File(localFilePath);
            RemoteFile currentFile = gdrive.get(parent, fileCurrent.getName());
            if (currentFile != null) {
                currentFile.delete();
            }

            LocalFile file = new LocalFile(fileCurrent, "*/*");

            gdrive.create(parent, file);

            retVal = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    };

    /**
     * The negative button clears processRunning; other buttons are ignored.
     */
    private class ProgressDialogOnClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_NEGATIVE:
                    processRunning = false;
                    break;
                default:
                    break;
            }
        }
    }
}
