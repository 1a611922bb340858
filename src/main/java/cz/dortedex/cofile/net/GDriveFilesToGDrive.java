/*
 * Copies a selection of Google Drive items into another Drive folder on a background thread,
 * passing each file through a local cache file because each copy is a download followed by an
 * upload. processAction first walks the selection with getFilesCnt to size the progress bar, then
 * copies it. Folders go through downloadDirectory, which recreates the tree under the target, and
 * single files are handled inline. Both paths use cacheFile, downloadFile and uploadFile in that
 * order. The shared processRunning flag, cleared by the dialog's cancel button, is checked between
 * items, so a file already in transfer finishes; the dialog, orientation lock and listing refresh
 * live in the UI callbacks around doInBackground.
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
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.fragment.GDriveListFragment;
import cz.dortedex.jslib.files.FileData;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class GDriveFilesToGDrive extends AsyncTask<String, String, Long> {
    private ProgressDialog progressDialog;
    private StorageProvider gdrive = null;
    /**
     * Cleared only by the cancel button; every loop and recursive walk here returns at its next
     * check once it is false.
     */
    private Boolean processRunning = true;
    /**
     * Files found by the counting pass; it becomes the progress bar's maximum.
     */
    int filesAllCntToCopy = 0;
    /**
     * Files both downloaded and uploaded so far; sent as the progress value.
     */
    private int filesProcessCnt = 0;

    protected long totalBytesUpload = 0;
    protected long totalBytesDownload = 0;

    Activity activity;
    List<GDriveListFragment.FileDataGDrive> fileData;
    private RemoteFile targetDir = null;

    public GDriveFilesToGDrive(Activity activity, GDriveListFragment fragment, List<GDriveListFragment.FileDataGDrive> fileData, RemoteFile target, StorageProvider gdrive) {
        this.activity = activity;
        this.fileData = fileData;
        this.targetDir = target;
        this.gdrive = gdrive;
    }

    @Override
    protected void onPreExecute() {
        this.processRunning = true;
        // Cancelling works only through this negative button, because setCancelable(false) keeps
        // the back key from closing the dialog.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.common_copy_process));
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
        // values[0] is the count of finished files and values[1] the name shown, as published by
        // processAction and downloadDirectory.
        progressDialog.setProgress(Integer.parseInt(""+values[0]));
        progressDialog.setMessage(""+values[1]);
    }

    @Override
    protected void onPostExecute(Long result) {
        // This also runs after the cancel button was used, since doInBackground still returns
        // normally, so the orientation is unlocked and the listing reloaded either way.
        progressDialog.cancel();
        //re-set the screen orientation
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).loadDataExt(true);
        }
    }

    @Override
    protected Long doInBackground(String... params) {
        try {
            processAction();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result is always null; onPostExecute does not read it.
        return null;
    }

    protected void processAction() throws MalformedURLException {
        // Reset so a second run of processAction does not add to an old total.
        filesAllCntToCopy = 0;
        for (GDriveListFragment.FileDataGDrive fileDataCurrent : fileData) {
            if (!processRunning) { return; }
            try {
                // A listing that fails for one item is printed and skipped, so that item adds
                // nothing to the total.
                getFilesCnt(gdrive, fileDataCurrent.remoteFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        progressDialog.setMax(filesAllCntToCopy);

        for (GDriveListFragment.FileDataGDrive fileDataCurrent : fileData) {
            if (processRunning) {
                try {
                    // object type 1 = directory
                    if (fileDataCurrent.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                        // Folders are rebuilt under targetDir with the same name; the folder test
                        // uses the item's own data, not the remote file.
                        downloadDirectory(gdrive, fileDataCurrent.remoteFile, targetDir);
                    } else {
                        // cacheFile throws for a name that resolves outside the cache directory;
                        // the catch below then skips this item.
                        File tempFile = cacheFile(fileDataCurrent.getName());

                        boolean success = downloadFile(gdrive, fileDataCurrent.remoteFile, tempFile.getAbsolutePath());

                        // Only a downloaded file is uploaded, so a failed download leaves the
                        // target's file of that name in place. The temp file is deleted right after
                        // the upload, so the cache holds at most one copy at a time.
                        success = success && uploadFile(gdrive, (tempFile.getPath()), targetDir);
                        // Deleted whether or not the transfer worked, so a failed item leaves
                        // nothing behind in the cache.
                        tempFile.delete();

                        // The counter advances only when the download and the upload succeeded.
                        if (success) {
                            filesProcessCnt++;
                            publishProgress( new String[]{ filesProcessCnt+"", fileDataCurrent.getName() } );
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else { return; }
        }
    }

    /**
     * Counts only non-directory entries, descending into each subfolder; e.g. a folder holding two
     * files and a subfolder with one file adds 3.
     */
    public void getFilesCnt(StorageProvider gdrive, RemoteFile parentDir) throws IOException {
        if (!processRunning) { return; }

        List<RemoteFile> result = gdrive.list(parentDir);
        if(result != null && result.size() > 0) {
            for (RemoteFile remoteFile : result) {
                if (!processRunning) { return; }

                if (remoteFile.isDirectory()) {
                    getFilesCnt(gdrive, remoteFile);
                } else {
                    filesAllCntToCopy++;
                }
            }
        }
    }

    /**
     * Creates a folder named like dirSource under dirTarget, then walks dirSource's listing:
     * subfolders recurse into the new folder and files go through the cache into it. A failure on
     * one file is printed and the walk moves on; an exception from create or list ends this call
     * and reaches processAction's catch.
     */
    public void downloadDirectory(StorageProvider gdrive, RemoteFile dirSource, RemoteFile dirTarget) throws IOException {
        if (!processRunning) { return; }

        RemoteFile dir = gdrive.create(dirTarget, dirSource.getName());

        List<RemoteFile> result = gdrive.list(dirSource);

        if(result != null && result.size() > 0) {
            for (RemoteFile aFile : result) {
                if (!processRunning) { return; }

                if (aFile.isDirectory()) {
                    //directory
                    downloadDirectory(gdrive, aFile, dir);
                } else {
                    try {
                        //file
                        File tempFile = cacheFile(aFile.getName());

                        //download on temp
                        boolean success = downloadFile(gdrive, aFile, tempFile.getAbsolutePath());
                        //upload to target dir, only what was downloaded
                        success = success && uploadFile(gdrive, tempFile.getPath(), dir);
                        //Delete temp file
                        tempFile.delete();

                        if (success) {
                            filesProcessCnt++;
                            publishProgress( new String[]{ filesProcessCnt+"", aFile.getName() } );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Maps a remote name to a file in the app cache and refuses names whose canonical path leaves
     * it. The trailing separator matters: with cache "/c/cache", the name "../cacheX/f" resolves
     * to "/c/cacheX/f", which starts with "/c/cache" but not "/c/cache/", so it is rejected.
     */
    private File cacheFile(String name) throws IOException {
        File cacheDir = activity.getBaseContext().getCacheDir();
        File file = new File(cacheDir, name);
        String dirPath = cacheDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Fills savePath with the remote file's content and returns the provider's result; exceptions
     * go on to the caller.
     */
    private boolean downloadFile(StorageProvider gdrive, RemoteFile remoteFile, String savePath) throws IOException {
        Boolean downloaded = false;
        File downloadFile = new File(savePath);
        totalBytesDownload += downloadFile.length();
        try {
            LocalFile localFile = new LocalFile(downloadFile);
            downloaded = gdrive.download(remoteFile, localFile);
        } catch (Exception ex) {
            throw ex;
        }
        return downloaded;
    };

    /**
     * Replaces any file of the same name in parent: the existing one is deleted first, then the
     * local file is created there with a wildcard MIME type. Any exception is printed and gives
     * false.
     */
    private boolean uploadFile(StorageProvider gdrive, String localFilePath, RemoteFile parent) throws IOException {
        File localFile = new File(localFilePath);
        Boolean retVal = false;

        // Counted before the attempt, so a failed upload still adds its size.
        totalBytesUpload += localFile.length();
        try {

            File fileCurrent = new File(localFilePath);
            RemoteFile currentFile = gdrive.get(parent, fileCurrent.getName());
            if (currentFile != null) {
                currentFile.delete();
            }

            LocalFile file = new LocalFile(fileCurrent, "*/*");

            // create gives null when the upload fails
            retVal = gdrive.create(parent, file) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }


    /**
     * Only the negative button does anything: it clears processRunning, which the background loops
     * poll.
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

    /**
     * Ignores every button it receives.
     */
    class alertDialogOnClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                default:
                    break;
            }
        }
    }

}
