/*
 * Copies a file or a folder tree to a target path as a background task behind a cancellable
 * horizontal progress dialog. execute takes the source path and then the target path.
 * doInBackground sizes the bar with FileUtilsEx.getFilesCnt on the source and calls copyDirectory,
 * which recurses through folders and raises the shared counter once per file. onPreExecute locks
 * the screen orientation, and onPostExecute restores sensor rotation, closes the dialog and
 * reloads the MainActivity listing.
 */
package cz.dortedex.cofile.files;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.utils.FileUtilsEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileCopy extends AsyncTask<String, String, Long> {

    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Cleared by the Cancel button and checked before each entry, so files copied so far remain at
     * the target.
     */
    private Boolean processRunning = true;

    private int filesAllCnt = 0;
    private int filesProcessCnt = 0;

    public FileCopy(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        processRunning = true;

        progressDialog = new ProgressDialog(activity);

        progressDialog.setTitle(activity.getString(R.string.common_copy_process));
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                                 activity.getString(R.string.default_buttons_cancel),
                                 new FileCopy.ProgressDialogOnClickListener());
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
        progressDialog.setProgress(Integer.parseInt(""+values[0]));
        progressDialog.setMessage(""+values[1]);
    }

    @Override
    protected Long doInBackground(String... vals) {

        // vals[1] is the full target path, not its parent: copying /a/b to /c/b creates /c/b.
        File dirSource = new File(vals[0]);
        File dirTarget = new File(vals[1]);

        this.filesAllCnt = FileUtilsEx.getFilesCnt(dirSource);
        progressDialog.setMax(this.filesAllCnt);

        try {
            // An IOException here is only logged, and the task still ends through onPostExecute.
            copyDirectory(dirSource,dirTarget);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0L;
    }

    @Override
    protected void onPostExecute(Long result) {
        progressDialog.cancel();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).loadDataExt(true);
        }
    }

    /**
     * Recurses per entry. A folder gets its target created and each child copied under the same
     * name beneath it, while a file is streamed across. Per-file errors are logged and the walk
     * goes on.
     */
    public void copyDirectory(File sourceLocation , File targetLocation) throws IOException{
        if (!processRunning){
            return;
        }
        // Appending "/" keeps "/a/bc" from counting as inside "/a/b", and to both sides makes the
        // source itself count. The comparison ignores case.
        if ((targetLocation.getAbsolutePath() + "/").toLowerCase(Locale.getDefault()).startsWith((sourceLocation.getAbsolutePath() + "/").toLowerCase(Locale.getDefault()))) {
            // target is the source or lies inside it: copying would empty the file or never end
            return;
        }

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // mkdir makes one level only, so at the top call the target's parent must already
                // exist; deeper levels are made by the recursion before their children.
                targetLocation.mkdir();
            }
            String[] children = sourceLocation.list();
            for (int i=0; i<sourceLocation.listFiles().length; i++) {
                if (!processRunning){
                    return;
                }
                copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        } else {
            // Counted before the copy, so the bar advances even for a file that fails to open.
            this.filesProcessCnt++;
            publishProgress(""+this.filesProcessCnt, sourceLocation.getName());

            try {
                InputStream in = new FileInputStream(sourceLocation);
                // An existing target file is overwritten from the start.
                OutputStream out = new FileOutputStream(targetLocation);

                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread when Cancel is pressed and only clears processRunning; the copy
     * stops at the next check.
     */
    private class ProgressDialogOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch(which){
                case DialogInterface.BUTTON_NEGATIVE:
                    processRunning = false;
                    break;
            }
        }
    }
}
