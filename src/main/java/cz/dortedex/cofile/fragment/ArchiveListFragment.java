/*
 * Shows the contents of a ZIP archive as a folder tree in a list or grid, and lets the user
 * browse, open, delete and unpack entries. loadZip reads the zip4j FileHeaders into two flat
 * lists: listDir for folder paths ending in "/" and listFiles for entries with their full names.
 * loadData sorts those lists by the saved preferences, picks out the items whose parent equals
 * currentDir, and rebuilds the adapter each time. currentDir is the archive-relative folder being
 * shown, "" for the root, and it is saved with the archive path across recreation. Opening a file
 * extracts it into the app's temporary directory first, while deleting removes the entry through
 * zip4j and then reloads both lists.
 */
package cz.dortedex.cofile.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.adapters.FileArchiveAdapter;
import cz.dortedex.cofile.files.FileCompress;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileSorter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Implements DirInterface, so the host can call loadData, goParent, addDir and pasteFromClipBoard
 * on it.
 */
public class ArchiveListFragment extends Fragment implements DirInterface {
    static final int BUFFER = 2048;
    private View mainView = null;
    /**
     * Path of the archive file; it comes from the arguments or from saved state, and loadZip,
     * getFileName and unpackZip all need it set.
     */
    private String zipPath;
    private TextView textViewDataFound;
    private ListView listViewDir;
    private GridView gridViewDir;
    /**
     * Reopened by every loadZip call; openFile and delete use it to reach entries.
     */
    private ZipFile zipFile;
    private SharedPreferences preference;
    private FileArchiveAdapter fileArrayAdapter;
    /**
     * Archive-relative folder currently shown; "" is the root and folder paths end in "/", such as
     * "docs/img/".
     */
    private String currentDir = "";

    /**
     * List scroll position captured after each folder click; once set, every later loadData
     * restores it with setSelectionFromTop.
     */
    private Integer goHistoryIndex = null;
    private Integer goHistoryTop = null;

    /**
     * Every folder implied by an entry path, each stored once with a path ending in "/" and size
     * 0.
     */
    public ArrayList<FileData> listDir = new ArrayList<FileData>();
    /**
     * Non-directory entries, with the full entry name as path and the compressed size as size.
     */
    public ArrayList<FileData> listFiles = new ArrayList<FileData>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be loaded before loadData, which reads the sort order and the list or grid mode
        // from it.
        preference = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mainView = inflater.inflate(R.layout.fragment_dir_list, container,
                false);

        initComponents();
        // Arguments are read before saved state, so a restored param_file and current_dir override
        // them.
        processBundle();

        // Init
        initInstance(savedInstanceState);

        initComponents();

        // The archive is parsed before the first listing, because loadData only filters the lists
        // that loadZip fills.
        loadZip();
        loadData(currentDir);
        return mainView;
    }

    /**
     * Fills zipPath from the param_file argument only while it is still null, so an already known
     * path is kept.
     */
    public void processBundle() {
        if (zipPath == null) {
            Bundle extras = getArguments();
            if (extras != null) {
                if (extras.containsKey("param_file")) {
                    zipPath = extras.getString("param_file");
                }
            }
        }

    }

    /**
     * Returns only the archive's file name, for example "photos.zip" for "/sdcard/photos.zip".
     */
    public String getFileName() {
        File currentFile = new File(zipPath);
        return currentFile.getName();
    }

    public void initInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("param_file")) {
                zipPath = savedInstanceState.getString("param_file");
            }
            if (savedInstanceState.containsKey("current_dir")) {
                currentDir = savedInstanceState
                        .getString("current_dir");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // put data to bundle
        outState.putString("param_file", zipPath);
        outState.putString("current_dir", currentDir);

    }

    private void initComponents() {
        textViewDataFound = (TextView) mainView
                .findViewById(R.id.textViewDataFound);
        listViewDir = (ListView) mainView.findViewById(R.id.listViewDir);
        gridViewDir = (GridView) mainView.findViewById(R.id.gridViewDir);

        // Parent and folder items navigate by setting currentDir to the item's path; any other
        // item is extracted and opened.
        listViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                FileData fileData = fileArrayAdapter.getItem(position);
                if (fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT
                        || fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {

                    currentDir = fileData.getPath();

                    loadData(currentDir);
                    // The position is recorded after the new listing has been loaded and is
                    // applied on following loadData calls.
                    goHistoryIndex = listViewDir.getFirstVisiblePosition();
                    View v = listViewDir.getChildAt(0);
                    goHistoryTop = (v == null) ? 0 : v.getTop();

                } else {
                    openFile(fileData);

                }
            }
        });
        // Same handling for the grid layout; the position it records is still read from
        // listViewDir.
        gridViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                FileData fileData = fileArrayAdapter.getItem(position);
                if (fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT
                        || fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {

                    currentDir = fileData.getPath();

                    loadData(currentDir);
                    goHistoryIndex = listViewDir.getFirstVisiblePosition();
                    View v = listViewDir.getChildAt(0);
                    goHistoryTop = (v == null) ? 0 : v.getTop();

                } else {
                    openFile(fileData);

                }
            }
        });

    }

    /**
     * Sorts listDir and listFiles in place and then collects the items whose parent folder equals
     * parent. A null parent reloads currentDir; any other value also becomes the new currentDir.
     */
    @Override
    public void loadData(String parent) {
        if (parent == null) { // refresh list
            parent = currentDir;
        } else {
            currentDir = parent;
        }

        ArrayList<FileData> listAll = new ArrayList<FileData>();

        if (preference != null) {
            String orderBy = preference.getString(
                    "main_file_sort_by", "name");
            Boolean sortType = preference.getBoolean(
                    "main_file_sort_type", true);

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
                Collections.sort(listDir, new FileSorter.OrderBySize());
                Collections.sort(listFiles, new FileSorter.OrderBySize());
            } else {
                Collections.sort(listDir);
                Collections.sort(listFiles);
            }
            // sortType false flips the order; under "size" only files are reversed, and folders,
            // which loadZip gives size 0, keep their sorted order.
            if (!sortType) { // sort inverse
                if (!orderBy.equals("size")) {
                    Collections.reverse(listDir);
                }
                Collections.reverse(listFiles);
            }
        }

        for (FileData existsData : listDir) {
            String path = existsData.getPath();
            // The leading "/" is removed here inside the folder loop, so the file loop below sees
            // the stripped value only when listDir is non-empty; for that reason it also tests
            // "/"-prefixed forms.
            if (parent.startsWith("/")) {
                parent = parent.substring(1);
            }
            // Skips the folder being shown itself, comparing with and without a trailing "/" on
            // either side.
            if (path.equals(parent) || (path + "/").equals(parent)
                    || (path + "/").equals(parent + "/")
                    || path.equals(parent + "/")) {
                continue; // reflexive relation
            }

            // keep only directories whose parent is the current one
            int index = path.lastIndexOf("/");
            // Every listDir path ends with "/", so index is never -1. For "docs/img/" this gives
            // "docs/img", and cutting the name "img" off its end leaves "docs/", which matches
            // parent "docs/". A top-level "docs/" gives "docs", which becomes "".
            String filePath = path.substring(0, index);
            if (!filePath.equals(existsData.getName())) {
                filePath = filePath.substring(0, filePath.length() - existsData.getName().length());
            }
            if (filePath.equals(existsData.getName())) {
                filePath = filePath.replace(existsData.getName(), "");
            }

            // Adds the folder when its computed parent equals the shown folder; at the root,
            // parent "" matches a top-level folder whose computed parent is "".
            if (filePath.equals(parent) || (filePath + "/").equals(parent)
                    || (filePath + "/").equals(parent + "/")
                    || filePath.equals(parent + "/")) {
                listAll.add(existsData);
            }
        }

        // A file matches when the part before its last "/" equals parent in any slash form:
        // "docs/a.txt" gives "docs", which matches parent "docs/" through filePath + "/".
        for (FileData existsData : listFiles) {
            int index = existsData.getPath().lastIndexOf("/");
            if (index > -1) {
                String filePath = existsData.getPath().substring(0, index);
                if (filePath.equals(parent) || (filePath + "/").equals(parent)
                        || (filePath + "/").equals(parent + "/")
                        || filePath.equals(parent + "/")
                        || filePath.equals("/" + parent + "/")
                        || filePath.equals("/" + parent)) {
                    listAll.add(existsData);
                }
            } else if (parent.length() == 0) { // a file at the archive's root
                listAll.add(existsData);
            }
        }

        // List mode is the default; this preference selects both the row layout and which of the
        // two views is shown.
        Boolean showList = preference.getBoolean("main_show_list",
                true);
        // A new adapter is built on every call, and both click handlers read items from this
        // field.
        fileArrayAdapter = new FileArchiveAdapter(this,
                showList ? R.layout.comp_file_column_list_row
                        : R.layout.comp_file_column_grid_row, listAll);

        // An empty folder shows only the "no data" text and hides both views, leaving their
        // previous adapters attached.
        if (listAll.size() == 0) {
            textViewDataFound.setVisibility(View.VISIBLE);
            listViewDir.setVisibility(View.GONE);
            gridViewDir.setVisibility(View.GONE);
        } else {
            textViewDataFound.setVisibility(View.GONE);
            if (showList) {
                listViewDir.setAdapter(fileArrayAdapter);
                listViewDir.setVisibility(View.VISIBLE);
                gridViewDir.setVisibility(View.GONE);
            } else {
                gridViewDir.setAdapter(fileArrayAdapter);
                listViewDir.setVisibility(View.GONE);
                gridViewDir.setVisibility(View.VISIBLE);
            }
        }

        // restore saved position in list
        if (goHistoryIndex != null) {
            listViewDir.setSelectionFromTop(goHistoryIndex, goHistoryTop);
        }
        // Reports the folder to MainActivity for display, without its leading "/" if the folder
        // loop stripped it.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateFolderName(parent);
        }
    }

    /**
     * Moves currentDir up one level and reloads, or returns false with no change when already at
     * the root "". For example, "docs/img/" trims to "docs/img", whose last "/" is at index 4,
     * giving "docs/"; "docs/" trims to "docs" with index -1, giving "".
     */
    @Override
    public Boolean goParent() {
        Boolean retval = true;
        String path = currentDir;
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        int index = path.lastIndexOf("/");
        String filePath = path.substring(0, index + 1);
        if (currentDir.length() > 0) { // a top-level folder's parent is the root, ""
            currentDir = filePath;
            loadData(currentDir);
        } else {
            retval = false;
        }

        return retval;
    }

    /**
     * Open extracts and opens a file or enters a folder, delete asks for confirmation first, and
     * any other action id does nothing.
     */
    public void processPopupMenuItemAction(FileData fileData, int actionId) {
        switch (actionId) {
            case R.id.action_open:
                if (fileData.getObjectType() == FileData.OBJECT_TYPE_FILE) {
                    try {
                        openFile(fileData);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    currentDir = fileData.getPath();

                    loadData(currentDir);
                }
                break;
            case R.id.action_delete:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.confirm_delete)
                        .setPositiveButton(R.string.default_buttons_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        try {

                                            // Entries are removed by their full archive name, the
                                            // same value loadZip stored as the path.
                                            String path = fileData.getPath();
                                            zipFile.removeFile(path);

                                        } catch (ZipException e) {
                                            e.printStackTrace();
                                        }
                                        // The archive is read again even when removal threw, so
                                        // the listing shows what the file now holds.
                                        loadZip();
                                        loadData(currentDir);

                                    }

                                })
                        .setNegativeButton(R.string.default_buttons_no, null)
                        .show();

                break;
            default:
                break;
        }
    }

    /**
     * Extracts the entry into the app's temporary directory, keeping its inner folders, and then
     * opens it. The target is the temporary directory plus the full entry path; when that does not
     * resolve inside the temporary directory, as with an entry named "../x.txt", nothing is
     * extracted or opened.
     */
    private void openFile(FileData fileData) {
        File file = new File(Const.getAppTmpDir(), fileData.getName());
        String path = fileData.getPath();
        try {
            File fileOpen = new File(file.getParent(), fileData.getPath());
            if (!isInsideDir(file.getParentFile(), fileOpen)) {
                return;
            }
            zipFile.extractFile(path, file.getParent());
            // The extracted copy is scheduled for deletion when the VM exits, not when the viewer
            // closes.
            fileOpen.deleteOnExit();
            FileUtilsEx.openFileEx(getActivity(), fileOpen, false, 0, false);
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Canonical paths resolve ".." before the comparison. The separator is appended so a sibling
     * with a shared prefix fails: base "/tmp/app" becomes "/tmp/app/", and "/tmp/app2/a" does not
     * start with it.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }

    /**
     * Rebuilds listDir and listFiles from the archive headers. For "docs/img/a.png" it adds the
     * folders "docs/" and "docs/img/", each only once (found by a linear scan of listDir), plus
     * the file "a.png". A directory header adds only its ancestors: "docs/img/" trims to
     * "docs/img" and adds just "docs/". Any exception is printed and the lists keep whatever was
     * read so far.
     */
    private void loadZip() {
        listDir.clear();
        listFiles.clear();
        try {
            zipFile = new ZipFile(zipPath);
            // Get a list of FileHeader. FileHeader is the header information
            // for all the
            // files in the ZipFile
            List<?> fileHeaderList = zipFile.getFileHeaders();
            // Loop through all the fileHeaders
            for (int z = 0; z < fileHeaderList.size(); z++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(z);
                String path = fileHeader.getFileName();
                // The trailing "/" is dropped so that lastIndexOf finds the separator before the
                // last name rather than the one ending a directory entry.
                if (path.endsWith("/")) {
                    path = path.substring(0, fileHeader.getFileName().length() - 1);
                }

                int index = path.lastIndexOf("/");
                String filePath = path.substring(0, index + 1);
                String fileName = path.substring(index + 1);

                String[] dirs = filePath.split("/");
                String workDir = "";

                for (int i = 0; i < dirs.length; i++) {
                    if (dirs[i].length() == 0) {
                        continue; // nothing
                    }
                    workDir = workDir + dirs[i] + "/";
                    Boolean isExistsDir = false;
                    for (FileData existsData : listDir) {
                        if (existsData.getPath().equals(workDir)) {
                            isExistsDir = true;
                        }
                    }
                    if (!isExistsDir) {
                        // A folder takes the timestamp of the first header that implied it,
                        // converted from DOS time.
                        listDir.add(new FileData(dirs[i], workDir, Long
                                .valueOf(0L), Long.valueOf(DateOper
                                .dosToJavaTime(fileHeader.getLastModFileTime())),
                                FileData.OBJECT_TYPE_FOLDER));
                    }
                }

                // Directory headers never become file items; their folders come only from the path
                // split above.
                if (!fileHeader.isDirectory()) {
                    listFiles.add(new FileData(fileName, fileHeader.getFileName(),
                            Long.valueOf(fileHeader.getCompressedSize()),
                            Long.valueOf(DateOper.dosToJavaTime(fileHeader
                                    .getLastModFileTime())),
                            FileData.OBJECT_TYPE_FILE));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, naming the archive's parent folder, and on yes starts FileCompress
     * with the archive path as both its constructor argument and its execute parameter.
     */
    public void unpackZip() {
        final File currentFile = new File(zipPath);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(currentFile.getName());
        builder.setMessage(getString(
                R.string.confirm_unpack_zip,
                currentFile.getParent()));
        builder.setPositiveButton(
                getString(R.string.default_buttons_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        FileCompress fileCompress = new FileCompress(
                                getActivity(), zipPath);
                        fileCompress
                                .execute(zipPath);

                    }
                });
        builder.setNegativeButton(getString(R.string.default_buttons_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });

        // Create and show the alert dialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void addDir() {
    }

    @Override
    public void pasteFromClipBoard() {
    }
}
