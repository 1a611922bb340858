/*
 * Downloads one file from an SMB share to a local path and then opens it. doInBackground copies
 * the stream in chunks and publishes the running byte total, which the dialog shows against the
 * file's size. The cancel button stops the copy after the current chunk. onPostExecute opens the
 * local file only if the run was not cancelled.
 */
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
import cz.dortedex.cofile.utils.FileUtilsEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class ShareFileOpen extends AsyncTask<String, String, Long> {
    private ProgressDialog progressDialog;
    NtlmPasswordAuthentication auth = null;

    /**
     * Cleared by the cancel button; read by the copy loop and by onPostExecute.
     */
    private Boolean processRunning = true;
    /**
     * Bytes written so far, published after each chunk.
     */
    protected long totalBytesDownload = 0;

    Activity activity;
    SmbFile shareFile = null;
    File localFile = null;

    public ShareFileOpen(Activity activity, SmbFile shareFile, File localFile, NtlmPasswordAuthentication auth) {
        this.activity = activity;
        this.shareFile = shareFile;
        this.localFile = localFile;
        this.auth = auth;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.common_copy_process));
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.default_buttons_cancel), new ProgressDialogOnClickListener());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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
        // values[0] is the byte total; the message shows the share file's full size, a slash, then
        // the bytes copied. A failure while reading the size is printed and leaves the message as
        // it was.
        progressDialog.setProgress(Integer.parseInt(""+values[0]));
        try {
            long value = Long.parseLong(values[0]);
            progressDialog.setMessage(FileUtilsEx.readableFileSize(shareFile.length(), false)+"/"+FileUtilsEx.readableFileSize(value, false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        progressDialog.cancel();
        //re-set the screen orientation
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).loadDataExt(true);
        }
        // A cancelled download leaves a partly written local file, which is not opened; the
        // listing reload above runs either way.
        if( processRunning ) {
            FileUtilsEx.openFileEx(activity, localFile, false, 0, false);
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
        try {
            // The byte length becomes the progress maximum; a folder is not downloaded.
            progressDialog.setMax( (int)shareFile.length() );
            if (!shareFile.isDirectory()) {
                downloadFile(shareFile, localFile);
            }
        } catch (SmbException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in chunks of Const.SMB_COPY_FILE_BUFFER bytes; any exception is printed and swallowed
     * here.
     */
    private void downloadFile(SmbFile sourceFile, File targetFile) throws IOException {
        try {
            OutputStream os = new FileOutputStream(targetFile);
            InputStream is = sourceFile.getInputStream();
            int bufferSize = Const.SMB_COPY_FILE_BUFFER;  //200kB
            byte[] buffer = new byte[bufferSize];
            int noOfBytes = 0;
            while ((noOfBytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, noOfBytes);
                totalBytesDownload += noOfBytes;
                publishProgress( new String[]{ totalBytesDownload+"", ""} );
                // Checked after the chunk is written, so a cancel stops the copy within one
                // buffer.
                if (!processRunning) {
                    break;
                }
            }
            is.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the negative button acts; it clears processRunning.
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
