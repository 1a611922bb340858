package cz.dortedex.cofile.files;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Background task that extracts a RAR archive (RAR4 and older, through junrar) into the archive's
 * own folder, with a cancellable progress dialog. Entries that would land outside that folder are
 * skipped.
 */
public class ExtractRARArchive extends AsyncTask<String, String, Long> {

    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Cleared only by the dialog's cancel button. The loop checks it between entries, so the entry
     * in progress still finishes.
     */
    private Boolean processRunning = true;
    String fileName;

    private int filesProcessCnt = 0;

    public ExtractRARArchive(Activity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    protected void onPreExecute() {
        processRunning = true;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.common_decompress_process));
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                activity.getString(R.string.default_buttons_cancel),
                new ExtractRARArchive.ProgressDialogOnClickListener());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        // lock the current orientation while extracting
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // values[0] is the processed count, values[1] the entry name.
        progressDialog.setProgress(Integer.parseInt("" + values[0]));
        progressDialog.setMessage("" + values[1]);
    }

    @Override
    protected Long doInBackground(String... vals) {
        String rarPath = (vals != null && vals.length > 0 && vals[0] != null) ? vals[0] : fileName;
        File rarFile = new File(rarPath);

        // Extracts into the archive's own directory.
        unpackRar(rarFile, rarFile.getAbsoluteFile().getParentFile());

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
     * Extracts every entry of rarFile under folder. Returns false when the archive could not be
     * read or the user cancelled.
     */
    private boolean unpackRar(File rarFile, File folder) {
        Archive archive = null;
        try {
            archive = new Archive(rarFile);
            List<FileHeader> fileHeaderList = archive.getFileHeaders();
            progressDialog.setMax(fileHeaderList.size());

            for (FileHeader fileHeader : fileHeaderList) {
                if (!processRunning) {
                    return false;
                }
                // RAR stores Windows separators.
                String entryName = fileHeader.getFileName().replace('\\', '/');

                // Entries that resolve outside the target folder are skipped but still counted, so
                // the bar still reaches its max.
                if (isInsideFolder(folder, entryName)) {
                    File target = new File(folder, entryName);
                    try {
                        if (fileHeader.isDirectory()) {
                            target.mkdirs();
                        } else {
                            target.getParentFile().mkdirs();
                            OutputStream os = new FileOutputStream(target);
                            try {
                                archive.extractFile(fileHeader, os);
                            } finally {
                                os.close();
                            }
                        }
                    } catch (Exception e) {
                        // one bad entry (e.g. encrypted) does not stop the others
                        e.printStackTrace();
                    }
                }

                filesProcessCnt++;
                publishProgress("" + filesProcessCnt, entryName);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (archive != null) {
                try {
                    archive.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares canonical paths, so "..", "." and links in entryName are resolved first. The entry
     * must be strictly below the folder.
     */
    static boolean isInsideFolder(File folder, String entryName) throws IOException {
        String base = folder.getCanonicalPath();
        String target = new File(folder, entryName).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/a/bc" from passing as inside "/a/b".
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private class ProgressDialogOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    processRunning = false;
                    break;
            }
        }
    }

}
