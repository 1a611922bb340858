/*
 * Reads one local directory into separate folder and file lists, sorts them by the user's
 * preferences and hands the combined list, folders first, to a LocalListFragment. doInBackground
 * rescans only when reloadData is true, and otherwise re-sorts whatever listDir and listFiles
 * already hold. Hidden entries are filtered by the show_hidden_files preference, and folder sizes
 * are computed only when showDirectorySize is set. A dialog shows each scanned name but appears
 * only when sizes are computed, and the orientation is locked between onPreExecute and
 * onPostExecute.
 */
package cz.dortedex.cofile.files;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.fragment.LocalListFragment;
import cz.dortedex.cofile.utils.DiscUtils;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileSorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("ALL")
public class FillDirLocalThread extends AsyncTask<String, String, Long> {

    private ProgressDialog  progressDialog;
    private Fragment fragment;
    private SharedPreferences preference;
    private File fileParent;
    /**
     * Public, so callers can read them or fill them beforehand; doInBackground clears them only on
     * a rescan.
     */
    public ArrayList<FileData> listDir = new ArrayList<FileData>();
    public ArrayList<FileData> listFiles = new ArrayList<FileData>();

    private Boolean reloadData = true;

    /**
     * Also switched on by doInBackground when any listed folder has a nonzero size, which changes
     * how size sorting treats folders.
     */
    private Boolean showDirectorySize;


    public FillDirLocalThread(Fragment fragment, File fileParent, Boolean directorySize) {
        this.fragment = fragment;
        this.fileParent = fileParent;
        this.showDirectorySize = directorySize;
        // Supplies the hidden-file and sort settings read in doInBackground.
        preference = PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity());
    }

    public void setReloadData(Boolean value) {
        this.reloadData = value;
    }

    public Boolean getReloadData() {
        return this.reloadData;
    }

    public void setDirectorySize(Boolean value) {
        this.showDirectorySize = value;
    }

    public Boolean getDirectorySize() {
        return this.showDirectorySize;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (fragment != null) {
            // values[0] is the name of the entry being scanned.
            progressDialog.setMessage(""+values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (fragment != null) {
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setTitle(fragment.getString(R.string.common_loading_data));
            progressDialog.setMessage("");
            progressDialog.setCancelable(false);
            // The dialog is always created, so onProgressUpdate and onPostExecute can use it, but
            // it is shown only when folder sizes will be computed.
            if (showDirectorySize) {
                progressDialog.show();
            }
            if (fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    protected Long doInBackground(String... params) {

        Boolean showHiddenFiles = preference.getBoolean("show_hidden_files", false);

        if (reloadData) {
            listDir.clear();
            listFiles.clear();

            // listFiles returns null for a missing or unlistable folder; the loop then throws and
            // the catch leaves both lists empty.
            File[] listDirs = fileParent.listFiles();
            try {
                for (File currentFile : listDirs) {
                    publishProgress(""+currentFile.getName());
                    // Hidden entries were already reported to the dialog above, but they are only
                    // listed when the preference allows them.
                    if (!currentFile.isHidden() || showHiddenFiles){
                        if (currentFile.isDirectory()) {
                            // Folders that cannot be read are left out entirely.
                            if (currentFile.canRead()){
                                long sizeDir = 0;
                                if (showDirectorySize) {
                                    // Without sizes every folder keeps size 0, which the check
                                    // after the scan relies on.
                                    sizeDir = DiscUtils.getFolderSize(currentFile);
                                }
                                // type 1 = directory
                                listDir.add(new FileData(currentFile.getName(), currentFile.getAbsolutePath(), sizeDir, currentFile.lastModified(), FileData.OBJECT_TYPE_FOLDER, DiscUtils.getFolderObjectCnt(currentFile)));
                            }
                        } else {
                            // type 2 = file
                            listFiles.add(new FileData(currentFile.getName(), currentFile.getAbsolutePath(), currentFile.length(), currentFile.lastModified(), FileData.OBJECT_TYPE_FILE));
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Example: sizes off, but a folder in the list holds size 500, so the flag turns on and
        // size order then sorts and reverses folders as well.
        for (int i=0; i<listDir.size(); i++) {
            if (listDir.get(i).getSize() > 0L) {
                showDirectorySize = true;
                break;
            }
        }
        if (preference != null) {

            String orderBy = preference.getString("main_file_sort_by", "name");
            Boolean sortType = preference.getBoolean("main_file_sort_type", true);

            // Any other orderBy value falls back to FileData's natural order.
            if (orderBy.equals("name")) {
                Collections.sort(listDir, new FileSorter.OrderByName());
                Collections.sort(listFiles, new FileSorter.OrderByName());
            } else if (orderBy.equals("date")) {
                Collections.sort(listDir, new FileSorter.OrderByDate());
                Collections.sort(listFiles, new FileSorter.OrderByDate());
            } else if (orderBy.equals("size")) {
                // Unsized folders all hold 0, so they are ordered by name instead.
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
            // false flips the chosen order, except that unsized folders in size mode keep their
            // name order while the files are flipped.
            if (!sortType) {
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

        // Folders always precede files, whatever the sort.
        ArrayList<FileData> listAll = new ArrayList<>();
        listAll.addAll(listDir);
        listAll.addAll(listFiles);

        if (fragment != null) {
            // setDataToList is called here, on the background thread, with the flag telling the
            // list whether folder sizes are shown.
            if (fragment instanceof LocalListFragment) {
                ((LocalListFragment) fragment).setDataToList(listAll, showDirectorySize);
            }
        }

        // onPostExecute does not read the result.
        return null;
    }

    @Override
    protected void onPostExecute(Long result) {
        if (fragment != null) {
            // cancel is called even when the dialog was never shown.
            progressDialog.cancel();
            // getActivity returns null once the fragment is detached; orientation is then not
            // restored.
            if (fragment.getActivity() != null) {
                fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

}
