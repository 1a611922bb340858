/*
 * Deletes a file or a folder tree as a background task behind a cancellable horizontal progress
 * dialog, using a support Fragment for strings, resources and its activity. execute takes the
 * path; doInBackground sizes the bar with FileUtilsEx.getFilesCnt and calls delDirectory.
 * delDirectory refuses a few root paths, then removes files and recurses into subfolders before
 * removing each folder itself. onPreExecute locks the orientation, and onPostExecute restores
 * sensor rotation, closes the dialog and, when reloadData is true, reloads the MainActivity
 * listing.
 */
package cz.dortedex.cofile.files;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.utils.FileUtilsEx;

import java.io.File;

@SuppressWarnings("ALL")
public class FileDelete extends  AsyncTask<String, String, Long> {

    private ProgressDialog progressDialog;
    /**
     * Cleared by Cancel; the walk then returns at the next entry and leaves the remaining files
     * and their folders in place.
     */
    private Boolean processRunning = true;
    private Fragment fragment;

    private int filesAllCnt = 0;
    private int filesProcessCnt = 0;
    /**
     * When false, onPostExecute skips the MainActivity reload.
     */
    private Boolean reloadData = true;

    public FileDelete(Fragment fragment, Boolean reloadData) {
        this.fragment = fragment;
        this.reloadData = reloadData;
    }

    @Override
    protected void onPreExecute() {
        processRunning = true;

        progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setTitle(fragment.getString(R.string.common_delete_process));
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                fragment.getString(R.string.default_buttons_cancel),
                new FileDelete.ProgressDialogOnClickListener());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        if (fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        progressDialog.setProgress(Integer.parseInt(""+values[0]));
        progressDialog.setMessage(""+values[1]);
    }

    @Override
    protected Long doInBackground(String... vals) {

        File dirDel = new File(vals[0]);

        // The maximum comes from getFilesCnt, while only files found inside folders publish
        // progress.
        this.filesAllCnt = FileUtilsEx.getFilesCnt(dirDel);
        progressDialog.setMax(this.filesAllCnt);

        try {
            delDirectory(dirDel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0L;
    }

    @Override
    protected void onPostExecute(Long result) {

        progressDialog.cancel();
        fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (reloadData && fragment.getActivity() instanceof MainActivity) {
            ((MainActivity)fragment.getActivity()).loadDataExt(true);
        }
    }

    /**
     * Returns 0 after a single-file delete, an empty-folder delete, cancellation or a refused
     * path, and it does not check delete's result in the first two cases. It returns -1 when the
     * item is neither a writable file nor a readable folder, or when the folder is still there at
     * the end. Results from recursive calls are ignored.
     */
    @SuppressLint("SdCardPath")
    public int delDirectory(File dirDel) {
        String[] file_list;
        File fileTemp;
        int result = 0;

        if (!processRunning){
            return result;
        }
        // SD card root directory delete protection
        if (dirDel.getAbsolutePath().length() < 2
                || dirDel.getAbsolutePath().equals("sdcard")
                || dirDel.getAbsolutePath().equals("/sdcard")
                || dirDel.getAbsolutePath().equals("sdcard/")
                || dirDel.getAbsolutePath().equals("/sdcard/")
                || dirDel.getAbsolutePath().equals("sdcard1")
                || dirDel.getAbsolutePath().equals("/sdcard1")
                || dirDel.getAbsolutePath().equals("sdcard1/")
                || dirDel.getAbsolutePath().equals("/sdcard1/")
                || dirDel.getAbsolutePath().equals("/")) {
            // A refused path leaves everything untouched and reports 0, the same as success.
            return result;
        }
        // delete single file
        if (dirDel.exists() && dirDel.isFile() && dirDel.canWrite()) {
            // A single top-level file publishes no progress; only files met inside folders do.
            dirDel.delete();
            // delete directory
        } else if (dirDel.exists() && dirDel.isDirectory() && dirDel.canRead()) {
            // list returns null if the folder cannot be listed; both branches below are then
            // skipped and only the final delete is tried.
            file_list = dirDel.list();
            // empty dir
            if (file_list != null && file_list.length == 0) {
                dirDel.delete();
                return result;
                // files in dir
            } else if (file_list != null && file_list.length > 0) {
                // recursive call
                for (int index = 0; index < file_list.length; index++) {
                    if (!processRunning){
                        return result;
                    }
                    fileTemp = new File(dirDel.getAbsolutePath() + "/"
                            + file_list[index]);
                    if (fileTemp.isDirectory()) {
                        // Subfolders recurse with the same counter, so nested files advance the
                        // same bar.
                        delDirectory(fileTemp);
                    } else if (fileTemp.isFile()) {
                        fileTemp.delete();

                        // Counted whether or not the delete succeeded.
                        this.filesProcessCnt++;
                        publishProgress(""+this.filesProcessCnt, fileTemp.getName());
                    }
                }
            }
            // The folder can only be removed once it is empty, so any child left behind makes this
            // return -1.
            if (dirDel.exists() && dirDel.delete()) {
                return result;
            }
            result = -1;
        } else {
            result = -1;
        }
        return result;
    }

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
