/*
 * Compresses files or folders into a ZIP archive, or extracts one, as a background task behind a
 * cancellable horizontal progress dialog. The constructor's file name picks the mode. A name
 * ending in the ZIP extension is extracted into its own parent directory. Any other name is the
 * archive path without the extension, and either that path or every entry of the given list is
 * zipped into it. onPreExecute builds the dialog and locks the orientation, doInBackground sets
 * the dialog maximum and runs unpackZip or zipFileAtPath, whose loops raise a shared counter and
 * publish it with the current name, and onPostExecute closes the dialog and reloads the
 * MainActivity listing.
 */
package cz.dortedex.cofile.files;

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
import cz.dortedex.jslib.files.FileData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

@SuppressWarnings("ALL")
public class FileCompress extends AsyncTask<String, String, Long> {

    /**
     * Created in onPreExecute; doInBackground sets its maximum and onProgressUpdate its position
     * and message.
     */
    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Cleared only by the dialog's Cancel button and checked between entries, so the entry being
     * processed still finishes and entries already written stay.
     */
    private Boolean processRunning = true;
    String fileName;

    private int filesAllCnt = 0;
    /**
     * Running total shared by unpackZip, zipFileAtPath and zipSubFolder; with several listed
     * sources it keeps counting across all of them toward filesAllCnt.
     */
    private int filesProcessCnt = 0;
    /**
     * Sources that all go into one archive; null means fileName itself is the only source.
     */
    ArrayList<FileData> fileList;

    /**
     * Single-source form: fileList stays null, so doInBackground zips or extracts fileName alone.
     */
    public FileCompress(Activity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    public FileCompress(Activity activity, String fileName, ArrayList<FileData> fileList) {
        this.activity = activity;
        this.fileName = fileName;
        this.fileList = fileList;
    }

    @Override
    protected void onPreExecute() {
        processRunning = true;

        progressDialog = new ProgressDialog(activity);

        // Same extension test as doInBackground, so the title matches the mode that will run.
        if (fileName.toLowerCase(Locale.getDefault()).endsWith(Const.FILE_ZIP_EXT)) {
            progressDialog.setTitle(activity.getString(R.string.common_decompress_process));
        } else {
            progressDialog.setTitle(activity.getString(R.string.common_compress_process));
        }
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                activity.getString(R.string.default_buttons_cancel),
            new FileCompress.ProgressDialogOnClickListener());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        // Pins the current orientation so the screen cannot rotate while the task runs;
        // onPostExecute hands rotation back to the sensor.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // values[0] is the processed count as text and values[1] the entry name, the order every
        // publishProgress call in this class uses.
        progressDialog.setProgress(Integer.parseInt("" + values[0]));
        progressDialog.setMessage("" + values[1]);
    }

    @Override
    protected Long doInBackground(String... vals) {

        File dirZip = new File(fileName);

        if (dirZip.getAbsolutePath().toLowerCase(Locale.getDefault()).endsWith(Const.FILE_ZIP_EXT)) {

            try {
                // Opens the archive here only to count its headers for the dialog maximum; if that
                // fails the maximum stays unset and extraction still goes ahead.
                ZipFile zipFile = new ZipFile(dirZip.getAbsolutePath());
                List files = zipFile.getFileHeaders();
                progressDialog.setMax(files.size());
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Target is the archive's parent directory with a trailing slash, and the archive is
            // reopened there by its bare name.
            unpackZip(dirZip.getParent() + "/", dirZip.getName());

        } else {
            try {
                if (fileList != null) {
                    // The maximum is the sum of getFilesCnt over every listed source, matching the
                    // one step per file counted while zipping.
                    this.filesAllCnt = 0;
                    for(FileData currentData : fileList) {
                        filesAllCnt += FileUtilsEx.getFilesCnt(new File(currentData.getPath()));
                    }
                    progressDialog.setMax(this.filesAllCnt);
                    for(FileData currentData : fileList) {
                        if (!processRunning){
                            return 0L;
                        }
                        // Each source is added to the same archive, fileName plus the ZIP
                        // extension, so successive calls grow one archive.
                        zipFileAtPath(currentData.getPath(), new File(dirZip + Const.FILE_ZIP_EXT).getAbsolutePath());
                    }
                } else {
                    this.filesAllCnt = FileUtilsEx.getFilesCnt(dirZip);
                    progressDialog.setMax(this.filesAllCnt);
                    zipFileAtPath(dirZip.getAbsolutePath(), new File(dirZip + Const.FILE_ZIP_EXT).getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The result is always 0; onPostExecute does not read it.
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
     * Extracts all the files from the given ZIP into the given directory.
     *
     * @param path to the target directory
     * @param zipname name of the ZIP archive file to extract to the target directory
     *
     */
    public boolean unpackZip(String path, String zipname) {
        boolean result = false;
        ZipFile           zipFile    = null;
        try
        {
            // Returns false only when cancelled before or during the loop; otherwise it reaches
            // the final return true, even after a caught exception.
            if (!processRunning){
                return result;
            }
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
            }
            // first, open the ZIP file for extraction
            zipFile = new ZipFile(path + zipname);
            List fileHeaderList = zipFile.getFileHeaders();

            for (int i=0; i<fileHeaderList.size(); i++){
                if (!processRunning){
                    return result;
                }
                FileHeader fileHeader = (FileHeader)fileHeaderList.get(i);
                // An entry whose name resolves outside the target folder is skipped. It is still
                // counted, so the bar still reaches the header count.
                if (isInsideFolder(folder, fileHeader.getFileName())) {
                    zipFile.extractFile(fileHeader, path);
                }

                filesProcessCnt++;
                publishProgress(""+filesProcessCnt, fileHeader.getFileName());
            }
        }
        catch (ZipException e)
        {
            e.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Resolves the entry canonically, which removes .. parts and follows links, and accepts the
     * folder itself or anything under it. Example: folder /sdcard/out with entry ../x gives
     * /sdcard/x, which lacks the prefix /sdcard/out/; the separator also keeps /sdcard/outer from
     * matching.
     */
    private static boolean isInsideFolder(File folder, String entryName) throws IOException {
        String base = folder.getCanonicalPath();
        String target = new File(folder, entryName).getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Adds one file or one whole folder tree to the archive at toLocation, creating the archive on
     * the first add; returns false when an exception reaches its catch.
     */
    public boolean zipFileAtPath(String sourcePath, String toLocation) {
        boolean result = true;

        File sourceFile = new File(sourcePath);
        try {
            // initialize the ZipFile with the given file
            ZipFile zipFile = new ZipFile(toLocation);

            // initialize zip parameters
            // this instance has to be passed as a parameter to the
            // ZIP file each time a new file compresses into the ZIP file
            ZipParameters parameters = new ZipParameters();

            parameters.setCompressionMethod( Zip4jConstants.COMP_DEFLATE );
            // Fast deflate favours speed over archive size.
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FAST);
            // A single file goes in at the archive's root, so that it unpacks next to the archive;
            // in the directory case zipSubFolder sets the root folder for every file.

            if(sourceFile.isDirectory()) {
                // Passing the folder's parent makes every entry path begin with the folder's own
                // name.
                zipSubFolder(sourceFile.getParent(), zipFile, sourceFile, parameters);
            } else {
                // finally add the file to the zip
                zipFile.addFile(sourceFile, parameters);

                filesProcessCnt++;
                publishProgress(""+filesProcessCnt, sourceFile.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Walks the folder depth first, adding each file under its directory relative to parentPath.
     * Example: with parentPath /sdcard, file /sdcard/docs/a/b.txt has parent /sdcard/docs/a, which
     * becomes /docs/a and then docs/a, giving entry docs/a/b.txt. Empty folders add nothing.
     */
    private void zipSubFolder(String parentPath, ZipFile zipFile, File folder, ZipParameters parameters)
            throws IOException {
        if (!processRunning){
            return;
        }

        File[] files = folder.listFiles();

        for (File file : files) {
            if (!processRunning){
                return;
            }
            if (file.isDirectory()) {
                zipSubFolder(parentPath, zipFile, file, parameters);
                continue;
            } else {
                // Counted before the add, so a file whose add fails still moves the bar.
                filesProcessCnt++;
                publishProgress(""+filesProcessCnt, file.getName());

                try {
                    String parentName = file.getParent().replace(parentPath, "");
                    if (parentName.startsWith("/")) {
                        parentName = parentName.replaceFirst("/", "");
                    }
                    // The same parameters object is reused for every file, so the root folder must
                    // be set again before each add.
                    parameters.setRootFolderInZip(parentName);
                    zipFile.addFile(file, parameters);
                } catch (ZipException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancel only clears processRunning; the work stops at the next check, and onPostExecute still
     * runs and reloads the list.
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
