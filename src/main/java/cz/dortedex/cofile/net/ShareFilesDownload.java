/*
 * Copies files and folders from an SMB share into a local directory on a background thread.
 * processAction counts the files under the selection with getFilesCnt to size the progress bar. It
 * then either recreates each folder item locally and hands it to downloadDirectory, or copies a
 * single file with downloadFile. Errors are printed and set the failed flag, which onPostExecute
 * turns into a toast; the cancel button's processRunning flag is checked between files, not within
 * one.
 */
package cz.dortedex.cofile.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.widget.Toast;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.files.FileData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class ShareFilesDownload extends AsyncTask<String, String, Long> {
    private ProgressDialog progressDialog;
    NtlmPasswordAuthentication auth = null;

    private Boolean processRunning = true;
    /** Set when a file was not copied or the run broke off; onPostExecute then says so. */
    private boolean failed = false;
    /**
     * Files counted in the first pass; the progress maximum.
     */
    int filesAllCntToCopy = 0;
    /**
     * Advanced and published before each file is copied, so it counts attempts, including files
     * that downloadFile skips.
     */
    private int filesProcessCnt = 0;

    protected long totalBytesUpload = 0;
    protected long totalBytesDownload = 0;

    Activity activity;
    List<FileData> fileData;
    /**
     * Local destination directory path; a trailing slash is optional.
     */
    String targetDir;

    public ShareFilesDownload(Activity activity, List<FileData> fileData, String target, NtlmPasswordAuthentication auth) {
        this.activity = activity;
        this.fileData = fileData;
        this.targetDir = target;
        this.auth = auth;
    }

    @Override
    protected void onPreExecute() {
        this.processRunning = true;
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
        // values[0] is the file counter and values[1] the file name.
        progressDialog.setProgress(Integer.parseInt(""+values[0]));
        progressDialog.setMessage(""+values[1]);
    }

    @Override
    protected void onPostExecute(Long result) {
        progressDialog.cancel();
        //re-set the screen orientation
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // A cancel alone does not set the flag, so a cancelled run without errors shows no toast.
        if (failed) {
            Toast.makeText(activity, R.string.common_copy_error, Toast.LENGTH_LONG).show();
        }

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
            failed = true;
        }
        // Always null; onPostExecute relies on failed instead.
        return null;
    }

    protected void processAction() throws MalformedURLException {
        filesAllCntToCopy = 0;
        for (FileData fileDataCurrent : fileData) {
            if (!processRunning) { return; }
            // Each path is opened with the stored credentials; an SMB error on one item is printed
            // and that item adds nothing to the total.
            SmbFile smbFile = new SmbFile(fileDataCurrent.getPath(), auth);
            try {
                if (smbFile.isDirectory()) {
                    getFilesCnt(smbFile);
                } else {
                    filesAllCntToCopy++;
                }
            } catch (SmbException e) {
                e.printStackTrace();
            }
        }

        progressDialog.setMax(filesAllCntToCopy);

        for (FileData fileDataCurrent : fileData) {
            if (processRunning) {
                String currentPath = targetDir;
                // object type 1 = directory
                if (fileDataCurrent.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                    if (!currentPath.endsWith("/"))
                        currentPath = currentPath+"/";
                    // E.g. targetDir "/sdcard/Down" and folder "Docs" give "/sdcard/Down/Docs"; a
                    // file item keeps targetDir as its folder.
                    currentPath = currentPath + fileDataCurrent.getName();

                    File currentDir = new File(currentPath);
                    try {
                        // Creates any missing parent folders as well.
                        currentDir.mkdirs();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SmbFile sm = new SmbFile(fileDataCurrent.getPath(), auth);
                try {
                    // The branch is chosen again by the share's own isDirectory; if that check
                    // throws, the catch below marks the run failed.
                    if (sm.isDirectory()) {
                        downloadDirectory(sm, currentPath);
                    } else {
                        File targetFile = new File(currentPath, sm.getName());

                        filesProcessCnt++;
                        publishProgress( new String[]{ filesProcessCnt+"", sm.getName() } );

                        downloadFile(sm, targetFile);
                    }
                } catch (SmbException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            } else { return; }
        }
    }

    /**
     * Recursively adds one per non-directory entry, e.g. a folder with two files and a subfolder
     * holding one adds 3. An entry whose check fails is printed and skipped, and a null listing
     * adds nothing.
     */
    private void getFilesCnt(SmbFile source) {
        try {
            SmbFile[] smbFiles = source.listFiles();
            for (int i = 0; smbFiles != null && i < smbFiles.length; i++) {
                try {
                    if (smbFiles[i].isDirectory()) {
                        getFilesCnt(smbFiles[i]);
                    } else {
                        filesAllCntToCopy++;
                    }
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    };

    /**
     * Mirrors source into the local path target: subfolders are created and walked recursively and
     * files are copied. A failure on one entry is printed and sets failed, and the walk goes on.
     */
    void downloadDirectory(SmbFile source, String target) {
        try {
            if (!processRunning) { return;}

            SmbFile[] smbFiles = source.listFiles();
            for (int i = 0; smbFiles != null && i < smbFiles.length; i++) {
                if (!processRunning) { return; }
                try {
                    if (smbFiles[i].isDirectory()) {
                        String targertCurrent = target;
                        //create entry for sub dir in target dir
                        if (target.endsWith("/")){
                            // target is extended for this subfolder only and set back from
                            // targertCurrent after the call. E.g. "/x" becomes "/x/a" for the
                            // recursion and "/x" again for the next sibling; without the reset,
                            // later siblings would nest inside "/x/a".
                            target += smbFiles[i].getName();
                        } else {
                            target += "/"+smbFiles[i].getName();
                        }

                        File dir = new File(target);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        downloadDirectory(smbFiles[i], target);
                        target = targertCurrent;
                    } else {
                        // Counted and shown before the copy, even when downloadFile then skips the
                        // file.
                        File targetFile = new File(target, smbFiles[i].getName());

                        filesProcessCnt++;
                        publishProgress( new String[] {filesProcessCnt+"", smbFiles[i].getName()} );

                        // call method to copy file
                        downloadFile(smbFiles[i], targetFile);
                    }
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                    failed = true;
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    };

    /**
     * Copies only when the target is missing or its size differs; e.g. an existing 1000-byte
     * target for a 1000-byte source is left as is. The loop does not check processRunning, so a
     * cancel lets the current file finish.
     */
    private void downloadFile(SmbFile sourceFile, File targetFile) throws IOException {
        if ( !targetFile.exists()   //not exists
                || sourceFile.length() != targetFile.length() ) { // or targetfile has different size
            OutputStream os = null;
            InputStream is = null;
            try {
                os = new FileOutputStream(targetFile);
                is = sourceFile.getInputStream();
                int bufferSize = Const.SMB_COPY_FILE_BUFFER;  //200kB
                byte[] buffer = new byte[bufferSize];
                int noOfBytes = 0;
                while ((noOfBytes = is.read(buffer)) != -1) {
                    os.write(buffer, 0, noOfBytes);
                    totalBytesDownload += noOfBytes;
                }
            } catch ( Exception e ) {
                e.printStackTrace();
                failed = true;
                // a copy that broke off after the target was opened leaves no partial file
                if (os != null) targetFile.delete();
            } finally {
                // Closing in finally releases both streams on success and on failure; a close
                // error goes to the caller, whose catch marks the run failed.
                if (is != null) is.close();
                if (os != null) os.close();
            }
        }
    }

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
