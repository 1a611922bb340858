/*
 * Builds the file list for one media library category in the background and then hands it to the
 * fragment that started it. onPreExecute runs on the UI thread, prepares a progress dialog and
 * pins the screen orientation. doInBackground fills listFiles either from MediaStore queries
 * (images, video or audio, internal volume then external) or from a recursive walk under /sdcard/
 * that matches file extensions (APK, documents). It then sorts the lists by the saved preferences
 * and passes the combined list to LibraryListFragment.setDataToList. onPostExecute closes the
 * dialog and releases the orientation. listDir and listFiles are public and outlive a run, so with
 * reloadData false a run only re-sorts and republishes what an earlier run collected.
 */
package cz.dortedex.cofile.files;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.fragment.LibraryListFragment;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileSorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The String inputs are not read by doInBackground, the progress values are file names shown in
 * the dialog, and the Long result is always null.
 */
public class FillLibraryThread extends AsyncTask<String, String, Long> {

    /**
     * onPreExecute, onProgressUpdate and onPostExecute skip their UI work when this is null.
     */
    private Fragment fragment;
    /**
     * Cleared on reload, sorted, and placed ahead of listFiles in the combined list handed to the
     * fragment.
     */
    public ArrayList<FileData> listDir = new ArrayList<FileData>();
    /**
     * Collected library entries, cleared only when reloadData is true; otherwise the entries from
     * the previous run are sorted again.
     */
    public ArrayList<FileData> listFiles = new ArrayList<FileData>();
    /**
     * Created in onPreExecute whenever fragment is non-null but shown only when showDirectorySize
     * is true; progress messages and the final cancel still go to it when it is hidden.
     */
    private ProgressDialog progressDialog;
    /**
     * Defaults to true, so a first execution always scans; set it to false to re-sort the existing
     * lists without rescanning.
     */
    private Boolean reloadData = true;
    /**
     * Decides both whether the progress dialog is shown and whether folders are sorted and
     * reversed by size under the size ordering.
     */
    private Boolean showDirectorySize;
    private SharedPreferences preference;
    /**
     * Compared against the LibraryListFragment LIB_TYPE_ constants to pick the source; a value
     * matching none of them leaves the lists empty after a reload.
     */
    private int currentType;

    /**
     * The fragment must be attached here, because its activity supplies the default shared
     * preferences that doInBackground reads for the hidden-file, sort and order settings.
     */
    public FillLibraryThread(Fragment fragment, File fileParent,
                             Boolean directorySize, int type) {
        super();
        this.fragment = fragment;
        this.showDirectorySize = directorySize;
        this.currentType = type;
        preference = PreferenceManager
                .getDefaultSharedPreferences(this.fragment.getActivity());
    }

    public void setReloadData(Boolean reloadData) {
        this.reloadData = reloadData;
    }

    public Boolean getReloadData() {
        return reloadData;
    }

    /**
     * Only replaces the stored value; the change takes effect for dialog visibility and folder
     * size ordering on the next run.
     */
    public void setDirectorySize(Boolean directorySize) {
        if (this.showDirectorySize != directorySize) {
            this.showDirectorySize = directorySize;
        }
    }

    public Boolean getDirectorySize() {
        return showDirectorySize;
    }

    /**
     * Runs on the UI thread for each publishProgress call and shows the name of the file just
     * found, such as "photo.jpg".
     */
    @Override
    protected void onProgressUpdate(String... values) {
        if (this.fragment != null) {
            progressDialog.setMessage("" + values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.fragment != null) {
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setTitle(fragment
                    .getString(R.string.common_loading_data));
            progressDialog.setMessage("");
            progressDialog.setCancelable(false);
            // The dialog cannot be cancelled, so once shown it stays up until onPostExecute
            // cancels it.
            if (showDirectorySize) {
                progressDialog.show();
            }
            // lock the current orientation while loading
            int orientation = fragment.getResources().getConfiguration().orientation;
            // Any orientation other than portrait, including undefined, is pinned as landscape;
            // onPostExecute returns control to the sensor.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                fragment.getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                fragment.getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        }
    }

    @Override
    @SuppressLint("SdCardPath")
    protected Long doInBackground(String... params) {

        try {
            // Read on every run, so changing the preference takes effect on the next execution;
            // the hidden check below reduces to "not hidden or showHiddenFiles".
            Boolean showHiddenFiles = preference.getBoolean(
                    "show_hidden_files", false);

            if (reloadData) {
                listDir.clear();
                listFiles.clear();

                // Each media type queries the internal volume first and then the external one,
                // appending both to listFiles in cursor order; only the DATA column, the file
                // path, is used to build entries.
                if (currentType == LibraryListFragment.LIB_TYPE_IMAGES) {
                    String[] projection = {MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATA};

                    Uri uriImages = android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                    Cursor cur = fragment.getActivity().getContentResolver()
                            .query(uriImages, projection, null, null, null);
                    // moveToFirst returns false on an empty result, so the do-while body runs only
                    // when at least one row exists.
                    if (cur.moveToFirst()) {
                        File file;
                        int image_path_index = cur
                                .getColumnIndex(MediaStore.Images.Media.DATA);
                        do {
                            String path = cur.getString(image_path_index);
                            file = new File(path);
                            if ((file.isHidden() == false)
                                    || (file.isHidden() && showHiddenFiles)) {
                                // fill list
                                publishProgress(new String[]{""
                                        + file.getName()});
                                // Size and modification time come from the File on disk, not from
                                // the media database, so a path missing on disk gets 0 for both
                                // from java.io.File.
                                listFiles.add(new FileData(file.getName(), path,
                                        Long.valueOf(file.length()), Long
                                        .valueOf(file.lastModified()),
                                        FileData.OBJECT_TYPE_FILE));
                            }
                        } while (cur.moveToNext());

                    }
                    // Closed before the variable is reused for the external-volume cursor.
                    cur.close();

                    uriImages = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    cur = fragment.getActivity().getContentResolver()
                            .query(uriImages, projection, null, null, null);
                    if (cur.moveToFirst()) {
                        File file;
                        int image_path_index = cur
                                .getColumnIndex(MediaStore.Images.Media.DATA);
                        do {
                            String path = cur.getString(image_path_index);
                            file = new File(path);
                            if ((file.isHidden() == false)
                                    || (file.isHidden() && showHiddenFiles)) {
                                // fill list
                                publishProgress(new String[]{""
                                        + file.getName()});
                                listFiles.add(new FileData(file.getName(), path,
                                        Long.valueOf(file.length()), Long
                                        .valueOf(file.lastModified()),
                                        FileData.OBJECT_TYPE_FILE));
                            }
                        } while (cur.moveToNext());

                    }
                    cur.close();

                } else if (currentType == LibraryListFragment.LIB_TYPE_VIDEO) {
                    String[] projection = {MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.DATA};

                    Uri uriVideo = android.provider.MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                    Cursor cur = fragment.getActivity().getContentResolver()
                            .query(uriVideo, projection, null, null, null);
                    if (cur.moveToFirst()) {
                        File file;
                        int image_path_index = cur
                                .getColumnIndex(MediaStore.Video.Media.DATA);
                        do {
                            String path = cur.getString(image_path_index);
                            file = new File(path);
                            if ((file.isHidden() == false)
                                    || (file.isHidden() && showHiddenFiles)) {
                                // fill list
                                publishProgress(new String[]{""
                                        + file.getName()});
                                listFiles.add(new FileData(file.getName(), path,
                                        Long.valueOf(file.length()), Long
                                        .valueOf(file.lastModified()),
                                        FileData.OBJECT_TYPE_FILE));
                            }
                        } while (cur.moveToNext());

                    }
                    cur.close();

                    uriVideo = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    cur = fragment.getActivity().getContentResolver()
                            .query(uriVideo, projection, null, null, null);
                    if (cur.moveToFirst()) {
                        File file;
                        int image_path_index = cur
                                .getColumnIndex(MediaStore.Video.Media.DATA);
                        do {
                            String path = cur.getString(image_path_index);
                            file = new File(path);
                            if ((file.isHidden() == false)
                                    || (file.isHidden() && showHiddenFiles)) {
                                // fill list
                                publishProgress(new String[]{""
                                        + file.getName()});
                                listFiles.add(new FileData(file.getName(), path,
                                        Long.valueOf(file.length()), Long
                                        .valueOf(file.lastModified()),
                                        FileData.OBJECT_TYPE_FILE));
                            }
                        } while (cur.moveToNext());

                    }
                    cur.close();

                } else if (currentType == LibraryListFragment.LIB_TYPE_MUSIC) {
                    String[] projection = {MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DATA};

                    Uri uriAudio = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                    Cursor cur = fragment.getActivity().getContentResolver()
                            .query(uriAudio, projection, null, null, null);
                    if (cur.moveToFirst()) {
                        File file;
                        int image_path_index = cur
                                .getColumnIndex(MediaStore.Audio.Media.DATA);
                        do {
                            String path = cur.getString(image_path_index);
                            file = new File(path);
                            if ((file.isHidden() == false)
                                    || (file.isHidden() && showHiddenFiles)) {
                                // fill list
                                publishProgress(new String[]{""
                                        + file.getName()});
                                listFiles.add(new FileData(file.getName(), path,
                                        Long.valueOf(file.length()), Long
                                        .valueOf(file.lastModified()),
                                        FileData.OBJECT_TYPE_FILE));
                            }

                        } while (cur.moveToNext());

                    }
                    cur.close();

                    uriAudio = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    cur = fragment.getActivity().getContentResolver()
                            .query(uriAudio, projection, null, null, null);
                    if (cur.moveToFirst()) {
                        File file;
                        int image_path_index = cur
                                .getColumnIndex(MediaStore.Audio.Media.DATA);
                        do {
                            String path = cur.getString(image_path_index);
                            file = new File(path);
                            if ((file.isHidden() == false)
                                    || (file.isHidden() && showHiddenFiles)) {
                                // fill list
                                publishProgress(new String[]{""
                                        + file.getName()});
                                listFiles.add(new FileData(file.getName(), path,
                                        Long.valueOf(file.length()), Long
                                        .valueOf(file.lastModified()),
                                        FileData.OBJECT_TYPE_FILE));
                            }

                        } while (cur.moveToNext());

                    }
                    cur.close();

                } else if (currentType == LibraryListFragment.LIB_TYPE_APK) {
                    File path = new File("/sdcard/");
                    ArrayList<String> ext = new ArrayList<String>();
                    ext.add(".apk");
                    searchFolderRecursive(path, ext);
                } else if (currentType == LibraryListFragment.LIB_TYPE_DOC) {
                    // Matching uses contains on the lowercased name, so "report.PDF" and also
                    // "notes.txt.bak" both qualify.
                    File path = new File("/sdcard/");
                    ArrayList<String> ext = new ArrayList<String>();
                    ext.add(".txt");
                    ext.add(".log");
                    ext.add(".pdf");
                    ext.add(".doc");
                    searchFolderRecursive(path, ext);
                }
            }
            // sorting
            if (preference != null) {
                String orderBy = preference.getString(
                        "main_file_sort_by", "name");
                Boolean sortType = preference.getBoolean(
                        "main_file_sort_type", true);

                // An order value other than name, date or size falls back to the natural ordering
                // of FileData.
                if (orderBy.equals("name")) {
                    // by name
                    Collections.sort(listDir, new FileSorter.OrderByName());
                    Collections.sort(listFiles, new FileSorter.OrderByName());
                } else if (orderBy.equals("date")) {
                    // by date
                    Collections.sort(listDir, new FileSorter.OrderByDate());
                    Collections.sort(listFiles, new FileSorter.OrderByDate());
                } else if (orderBy.equals("size")) {
                    // by size
                    if (showDirectorySize) {
                        Collections.sort(listDir, new FileSorter.OrderBySize());
                    } else {
                        Collections.sort(listDir, new FileSorter.OrderByName());
                    }
                    Collections.sort(listFiles, new FileSorter.OrderBySize());
                } else {
                    Collections.sort(listDir);
                    Collections.sort(listFiles);
                }
                // sortType true means ascending order and false reverses the sorted lists. For
                // example, with order "size", showDirectorySize false and sortType false, files
                // run from largest to smallest while folders stay A to Z.
                if (!sortType) { // sort inverse
                    if (orderBy.equals("size")) {
                        if (showDirectorySize) {
                            Collections.reverse(listDir);
                        }
                    } else {
                        Collections.reverse(listDir);
                    }
                    Collections.reverse(listFiles);
                }
            }

            // Folders come first, then files; this combined list is what the fragment receives.
            ArrayList<FileData> listAll = new ArrayList<FileData>();
            listAll.addAll(listDir);
            listAll.addAll(listFiles);

            if (this.fragment != null) {
                // Only a LibraryListFragment receives the data; for any other fragment the dialog
                // and orientation handling still run.
                if (fragment instanceof LibraryListFragment) {
                    ((LibraryListFragment) fragment).setDataToList(listAll,
                            showDirectorySize);
                }
            }
        } catch (Exception e) {
            // Any exception is printed and the run still completes normally, leaving the lists as
            // far as they were filled and skipping setDataToList if it had not yet been reached.
            e.printStackTrace();
        }

        // onPostExecute does not read this value.
        return null;
    }

    /**
     * Depth-first walk in the order returned by listFiles: directories are recursed into, and
     * plain files are tested with isFileValid and appended. listFiles returns null for an
     * unreadable directory, which ends that branch without error. A file passed directly as source
     * is tested the same way.
     */
    private void searchFolderRecursive(File source, ArrayList<String> ext) {

        if (source.isDirectory()) {
            File[] files = source.listFiles();
            if (files == null) {
                return;
            }
            for (File currentFile : files) {
                if (currentFile.isDirectory()) {
                    searchFolderRecursive(currentFile, ext);
                } else { // it is file
                    if (isFileValid(currentFile, ext)) {
                        // The entry path is File.getPath, so from the /sdcard/ root it reads like
                        // /sdcard/Download/app.apk.
                        listFiles.add(new FileData(currentFile.getName(),
                                currentFile.getPath(), Long
                                .valueOf(currentFile.length()), Long
                                .valueOf(currentFile.lastModified()),
                                FileData.OBJECT_TYPE_FILE));
                    }
                }
            }
        } else { // it is file
            if (isFileValid(source, ext)) {
                listFiles.add(new FileData(source.getName(), source.getPath(),
                        Long.valueOf(source.length()), Long.valueOf(source
                        .lastModified()), FileData.OBJECT_TYPE_FILE));
            }
        }

    }

    /**
     * Returns true at the first extension contained anywhere in the lowercased name, and false for
     * an empty extension list. Only the name is lowercased, so the extensions must already be
     * lowercase to match.
     */
    @SuppressLint("DefaultLocale")
    private Boolean isFileValid(File file, ArrayList<String> ext) {
        boolean retval = false;
        for (int i = 0; i < ext.size(); i++) {
            if (file.getName().toLowerCase().contains(ext.get(i))) {
                retval = true;
                break;
            }
        }
        return retval;
    }

    /**
     * Runs on the UI thread after doInBackground. It cancels the dialog even when it was never
     * shown, and it returns orientation to sensor control only if the fragment still has an
     * activity.
     */
    @Override
    protected void onPostExecute(Long result) {
        if (this.fragment != null) {
            progressDialog.cancel();
            if (fragment.getActivity()!=null) {
                fragment.getActivity()
                        .setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }
}
