package cz.dortedex.cofile.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.files.FileData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Copies SMB files and folders into an SMB directory (share to share) in the background, with a
 * horizontal progress dialog. The source is read with authSource, the target written with
 * authTarget. Files are counted first so the bar has a fixed maximum.
 */
public class ShareFilesToShare extends AsyncTask<String, String, Long> {
    private ProgressDialog progressDialog;
    NtlmPasswordAuthentication authSource = null;
    NtlmPasswordAuthentication authTarget = null;

    /**
     * Cleared only by the Cancel button. The loops check it between files.
     */
    private Boolean processRunning = true;
    int filesAllCntToCopy = 0;
    private int filesProcessCnt = 0;

    protected long totalBytesCopy = 0;

    Activity activity;
    List<FileData> fileData;
    String targetDir;

    public ShareFilesToShare(Activity activity, List<FileData> fileData, String target,
                             NtlmPasswordAuthentication authSource, NtlmPasswordAuthentication authTarget) {
        this.activity = activity;
        this.fileData = fileData;
        this.targetDir = target;
        this.authSource = authSource;
        this.authTarget = authTarget;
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
        progressDialog.setProgress(Integer.parseInt(""+values[0]));
        progressDialog.setMessage(""+values[1]);
    }

    @Override
    protected void onPostExecute(Long result) {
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
        return null;
    }

    protected void processAction() throws MalformedURLException {
        // get count for copy
        filesAllCntToCopy = 0;
        for (FileData fileDataCurrent : fileData) {
            if (!processRunning) { return; }
            SmbFile smbFile = new SmbFile(fileDataCurrent.getPath(), authSource);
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

        // do copy
        for (FileData fileDataCurrent : fileData) {
            if (!processRunning) { return; }

            // Files go straight into targetDir; a selected folder gets its own folder there.
            String currentPath = targetDir;
            if (!currentPath.endsWith("/")) {
                currentPath = currentPath + "/";
            }

            SmbFile source = new SmbFile(fileDataCurrent.getPath(), authSource);
            try {
                if (source.isDirectory()) {
                    currentPath = currentPath + fileDataCurrent.getName() + "/";

                    // A folder pasted into itself would copy its own copy for ever.
                    if (currentPath.startsWith(source.getPath())) {
                        continue;
                    }

                    SmbFile dir = new SmbFile(currentPath, authTarget);
                    try {
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    copyDirectory(source, currentPath);
                } else {
                    SmbFile target = new SmbFile(currentPath + source.getName(), authTarget);

                    // The count is published before the copy, so the message names the file
                    // being copied.
                    filesProcessCnt++;
                    publishProgress(new String[]{filesProcessCnt + "", source.getName()});

                    copyFile(source, target);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recursively counts the files below source. A null listing counts nothing.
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the source tree under target (a folder URL ending with "/"). Errors on one entry are
     * printed and the loop moves on to the next.
     */
    void copyDirectory(SmbFile source, String target) {
        try {
            if (!processRunning) { return; }

            SmbFile[] smbFiles = source.listFiles();
            for (int i = 0; smbFiles != null && i < smbFiles.length; i++) {
                if (!processRunning) { return; }
                try {
                    if (smbFiles[i].isDirectory()) {
                        // jcifs names a folder with its trailing "/", so this is a folder URL.
                        String targetSub = target + smbFiles[i].getName();
                        SmbFile dir = new SmbFile(targetSub, authTarget);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        copyDirectory(smbFiles[i], targetSub);
                    } else {
                        SmbFile targetFile = new SmbFile(target + smbFiles[i].getName(), authTarget);

                        filesProcessCnt++;
                        publishProgress(new String[]{filesProcessCnt + "", smbFiles[i].getName()});

                        copyFile(smbFiles[i], targetFile);
                    }
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The copy is skipped when the target exists with the same length (by size only, as the
     * upload and download do).
     */
    private void copyFile(SmbFile sourceFile, SmbFile targetFile) throws IOException {
        if (!targetFile.exists()   //not exists
                || sourceFile.length() != targetFile.length()) { // or targetfile has different size
            try {
                InputStream is = sourceFile.getInputStream();
                OutputStream os = targetFile.getOutputStream();
                byte[] buffer = new byte[Const.SMB_COPY_FILE_BUFFER];
                int noOfBytes = 0;
                // A started file copies to the end; a cancel takes effect between files.
                while ((noOfBytes = is.read(buffer)) != -1) {
                    os.write(buffer, 0, noOfBytes);
                    totalBytesCopy += noOfBytes;
                }
                is.close();
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The negative button only lowers the stop flag, which the loops check between entries.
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
