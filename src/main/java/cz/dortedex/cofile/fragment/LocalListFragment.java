/*
 * Shows the contents of a local directory as a list or a grid, chosen by the main_show_list
 * preference, and runs file actions on its entries. loadData starts a FillDirLocalThread for a
 * directory, and setDataToList moves the finished listing onto the UI thread, where it builds or
 * refreshes the shared FileLocalAdapter and shows the matching view. currentDir is the state most
 * actions read: every load writes it to preferences, and onSaveInstanceState stores it when the
 * fragment is recreated. A tap enters a folder or opens a file. A long press starts a multi-select
 * action mode for copy, cut, compress and delete. An item's popup menu goes through
 * processPopupMenuItemAction.
 */
package cz.dortedex.cofile.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dortedex.cofile.App;
import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.FilePropertyActivity;
import cz.dortedex.cofile.activity.GalleryActivity;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.activity.TextViewerActivity;
import cz.dortedex.cofile.activity.sqlite.SqliteManagerActivityTab;
import cz.dortedex.cofile.adapters.FileLocalAdapter;
import cz.dortedex.cofile.files.ClipboardData;
import cz.dortedex.cofile.files.ExtractRARArchive;
import cz.dortedex.cofile.files.FileCompress;
import cz.dortedex.cofile.files.FileDelete;
import cz.dortedex.cofile.files.FillDirLocalThread;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The overridden loadData, addDir, goParent and pasteFromClipBoard are the DirInterface methods,
 * and each of them works on currentDir.
 */
public class LocalListFragment extends Fragment implements DirInterface {
    private View mainView = null;
    private TextView textViewDataFound;
    private ListView listViewDir;
    private GridView gridViewDir;
    /**
     * Absolute path of the directory on screen. It starts from the saved preference, the
     * param_directory argument can replace it, and saved instance state can then replace that.
     */
    private String currentDir;
    /**
     * Most recent listing task. loadData reads its directorySize flag and its cached lists before
     * it replaces the task with a new one.
     */
    private FillDirLocalThread fillDirLocalThread;
    private FileLocalAdapter fileLocalAdapter;
    /**
     * Non-null right after a folder is entered, and cleared by goParent and by the first load.
     * setDataToList restores the saved scroll position only while it is null.
     */
    private String goHistory = null; // predchozi adresar
    private SharedPreferences preference;
    /**
     * Request code for activities whose return should reread the directory (see onActivityResult).
     */
    private static final int RESULT_RELOAD = 2000;
    /**
     * Request code that onRequestPermissionsResult matches for the storage permission prompt.
     */
    private static final int MY_PERMISSIONS_REQUEST = 29;
    /**
     * First visible row and its top pixel offset, captured when a folder is entered and used once
     * by setDataToList. For example, 12 and -30 bring back row 12 scrolled 30 pixels up.
     */
    private Integer goHistoryIndex = null;
    private Integer goHistoryTop = null;
    // selected files
    HashMap<FileData, Boolean> mSelection  = new HashMap<FileData, Boolean>();

    /**
     * Order matters here. The preference gives the default directory, processBundle may replace it
     * with the argument, and initInstance may replace that with the saved directory, so saved
     * state wins. The views are looked up before any load because the listing ends in
     * setDataToList touching them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mainView = inflater.inflate(R.layout.fragment_dir_list, container, false);
        initComponents();
        currentDir = preference.getString("currentDir", Const.DIRECTORY_ROOT);

        processBundle();
        initInstance(savedInstanceState);
        // From API 23 storage access is a runtime permission. When it is not yet granted, the
        // first load waits for onRequestPermissionsResult instead of running here.
        if (Build.VERSION.SDK_INT >= 23){
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
            }else{
                loadData(currentDir, false, true);
                // Clearing goHistory marks this as a plain load rather than a step into a child
                // folder.
                goHistory = null;
            }
        }else{
            loadData(currentDir, false, true);
            goHistory = null;
        }
        return mainView;
    }

    /**
     * Takes param_directory from the fragment arguments only when that path exists on disk.
     * Otherwise the value from the preference stays.
     */
    public void processBundle() {
        Bundle extras = getArguments();
        if (null != extras) {
            if (extras.containsKey("param_directory")) {
                String dirParam = extras.getString("param_directory");
                if (new File(dirParam).exists()) {
                    currentDir = dirParam;
                }
            }
        }
    }

    /**
     * Restores what onSaveInstanceState stored: the directory only if it still exists, and the
     * selection map, which setDataToList later maps back to checked items.
     */
    public void initInstance(Bundle savedInstanceState) {
        if ((savedInstanceState != null)
                && (savedInstanceState.containsKey("current_dir"))
                ) {
            String dirCurrent = savedInstanceState.getString("current_dir");
            if (new File(dirCurrent).exists()) {
                currentDir = dirCurrent;
            }
        }
        if ((savedInstanceState != null)
                && (savedInstanceState.containsKey("selection"))
                ) {
            mSelection = (HashMap<FileData, Boolean>) savedInstanceState.getSerializable("selection");
        }
    }

    /**
     * Stores currentDir and, when an adapter exists, its selection, so a recreated fragment
     * reopens the same folder with the same items checked.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("current_dir", currentDir);
        if(fileLocalAdapter != null) {
            if (fileLocalAdapter.getSelection() != null) {
                outState.putSerializable("selection", fileLocalAdapter.getSelection());
            }
        }
    }


    /**
     * Any activity started with RESULT_RELOAD may have changed files, so the current directory is
     * read again from disk. Other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case RESULT_RELOAD:
                loadData(currentDir, false, true);
                break;
            default:
                 break;
        }
    }

    /**
     * Loads the directory once the user answers the storage prompt. grantResults is not examined,
     * so the load runs for either answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST:
                loadData(currentDir, false, true);
                break;
            default:
                break;
        }
    }

    /**
     * mainView must already be inflated, because the three views are looked up inside it before
     * their listeners are wired.
     */
    private void initComponents() {
        textViewDataFound = (TextView) mainView.findViewById(R.id.textViewDataFound);
        listViewDir = (ListView) mainView.findViewById(R.id.listViewDir);
        gridViewDir = (GridView) mainView.findViewById(R.id.gridViewDir);
        initListView();
    }

    /**
     * Both views use modal multiple choice, so a long press starts an action mode, and later taps
     * toggle checks instead of opening entries.
     */
    private void initListView() {
        listViewDir.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridViewDir.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);


        // A tap first closes the host's expander if it is open. It then enters PARENT and FOLDER
        // entries and opens everything else with openFile.
        listViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if ((getActivity() instanceof MainActivity) && (((MainActivity)getActivity()).isExpanderOpen())) {
                    ((MainActivity)getActivity()).setExpanderVisibility(false);
                }
                FileData fileData = fileLocalAdapter.getItem(position);
                if ((fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT) || (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER)){
                    currentDir = fileData.getPath();
                    loadData(currentDir, false, true);
                    // goHistory becomes non-null here, which stops setDataToList from applying the
                    // scroll position captured below to the folder just entered.
                    goHistory = new File(currentDir).getParent();

                    // Records how far the list was scrolled before leaving it. getChildAt(0) is
                    // null when no row is laid out, and then the offset falls back to 0.
                    goHistoryIndex = listViewDir.getFirstVisiblePosition();
                    View v = listViewDir.getChildAt(0);
                    goHistoryTop = (v != null) ? v.getTop() : 0;
                }else{
                    openFile(fileData);
                }
            }
        });

        // Same behaviour as the list tap handler, for the grid layout.
        gridViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if ((getActivity() instanceof MainActivity) && (((MainActivity)getActivity()).isExpanderOpen())) {
                    ((MainActivity)getActivity()).setExpanderVisibility(false);
                }
                FileData fileData = fileLocalAdapter.getItem(position);
                if ((fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT) || (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER)){
                    currentDir = fileData.getPath();
                    loadData(currentDir, false, true);
                    goHistory = new File(currentDir).getParent();
                    goHistoryIndex = listViewDir.getFirstVisiblePosition();

                    View v = listViewDir.getChildAt(0);
                    goHistoryTop = (v != null) ? v.getTop() : 0;
                }else{
                    openFile(fileData);
                }
            }

        });

        // Action mode for the list view. nr mirrors the selection count that the adapter returns.
        listViewDir.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            private int nr = 0;

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false; // Return false if nothing is done
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Every way of closing the mode, including Back, drops the adapter's selection.
                fileLocalAdapter.clearSelection();
            }

            // All four actions go into the overflow menu, and returning true lets the mode start.
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                nr = 0;
                MenuItem copy = menu.add(0, R.id.action_copy, 0, R.string.action_copy);
                copy.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItem cut = menu.add(0, R.id.action_cut, 0, R.string.action_cut);
                cut.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItem compress = menu.add(0, R.id.action_compress, 0, R.string.action_compress);
                compress.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItem delete = menu.add(0, R.id.action_delete, 0, R.string.action_delete);
                delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // The checked set is read before clearSelection runs just below. The delete dialog
                // and the clipboard code then work on this captured reference.
                final Set<FileData> fileDataSet = fileLocalAdapter.getCurrentCheckedPosition();
                nr = 0;
                fileLocalAdapter.clearSelection();
                if ((getActivity() instanceof MainActivity) && (((MainActivity)getActivity()).isExpanderOpen())) {
                    ((MainActivity)getActivity()).setExpanderVisibility(false);
                }
                switch (menuItem.getItemId()) {
                    case R.id.action_delete://delete
                        // Nothing is deleted until the user confirms. The set is copied into a
                        // list so the loop index can tell which item is last.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.confirm_multi_delete)
                                .setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ArrayList<FileData> listFiles = new ArrayList<FileData>();
                                        for (FileData fileDataCurrent: fileDataSet) {
                                            listFiles.add(fileDataCurrent);
                                        }

                                        for (int i = 0; i < listFiles.size(); i++) {
                                            FileData fileDataCurrent = listFiles.get(i);
                                            // Only the last delete asks for a reload. For three
                                            // items, deleteFile gets false, false, true, and the
                                            // final call refreshes the listing.
                                            if (i + 1 == listFiles.size()) {
                                                deleteFile(fileDataCurrent, true);
                                            } else {
                                                deleteFile(fileDataCurrent, false);
                                            }
                                        }
                                    }})
                                .setNegativeButton(R.string.default_buttons_no, null).show();
                        break;
                    case R.id.action_compress:
                        ArrayList<FileData> listDir = new ArrayList<FileData>();
                        for (FileData fileDataCurrent: fileDataSet) {
                            listDir.add(fileDataCurrent);
                        }
                        // Several items go into one archive, named after the first item's path.
                        compressFile(listDir);
                        break;
                    case R.id.action_copy:
                        ArrayList<FileData> listFiles = new ArrayList<FileData>();
                        for (FileData fileDataCurrent: fileDataSet) {
                            listFiles.add(fileDataCurrent);
                        }
                        // Puts the items on the shared App clipboard as copies and tells
                        // MainActivity to enable paste. Nothing moves on disk until
                        // pasteFromClipBoard runs.
                        App.clipboardData.addLocalFiles(listFiles, ClipboardData.OPERATION_COPY);
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).updateMenuPaste(true);
                        }
                        break;
                    case R.id.action_cut:
                        ArrayList<FileData> listFilesCut = new ArrayList<FileData>();
                        for (FileData fileDataCurrent: fileDataSet) {
                            listFilesCut.add(fileDataCurrent);
                        }
                        // Same as copy, except the clipboard entries are marked as a cut.
                        App.clipboardData.addLocalFiles(listFilesCut, ClipboardData.OPERATION_CUT);
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).updateMenuPaste(true);
                        }
                        break;
                }
                // The mode is finished after every action, including delete, whose confirmation
                // dialog is still open at this point.
                actionMode.finish();
                fileLocalAdapter.clearSelection();
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                // updateSelection returns the new count, which becomes the title. When the last
                // item is unchecked the count is 0 and the mode closes itself.
                FileData fileData = fileLocalAdapter.getItem(position);
                nr = fileLocalAdapter.updateSelection(fileData, checked);
                actionMode.setTitle(getString(R.string.panel_bar_selected, nr));

                if (nr == 0) {
                    actionMode.finish();
                    fileLocalAdapter.clearSelection();
                }
            }
        });

        // Grid version of the list action mode listener, with the same menu and the same actions.
        gridViewDir.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            private int nr = 0;

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false; // Return false if nothing is done
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                fileLocalAdapter.clearSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                nr = 0;
                MenuItem copy = menu.add(0, R.id.action_copy, 0, R.string.action_copy);
                copy.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItem cut = menu.add(0, R.id.action_cut, 0, R.string.action_cut);
                cut.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItem compress = menu.add(0, R.id.action_compress, 0, R.string.action_compress);
                compress.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItem delete = menu.add(0, R.id.action_delete, 0, R.string.action_delete);
                delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // As in the list listener, the checked set is captured before the selection is
                // cleared.
                final Set<FileData> fileDataSet = fileLocalAdapter.getCurrentCheckedPosition();
                nr = 0;
                fileLocalAdapter.clearSelection();
                if ((getActivity() instanceof MainActivity) && (((MainActivity)getActivity()).isExpanderOpen())) {
                    ((MainActivity)getActivity()).setExpanderVisibility(false);
                }
                switch (menuItem.getItemId()) {
                    case R.id.action_delete://delete
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.confirm_multi_delete)
                                .setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ArrayList<FileData> listFiles = new ArrayList<FileData>();
                                        for (FileData fileDataCurrent: fileDataSet) {
                                            listFiles.add(fileDataCurrent);
                                        }

                                        // A reload is requested only for the last item, so the
                                        // listing is refreshed once after the batch.
                                        for (int i = 0; i < listFiles.size(); i++) {
                                            FileData fileDataCurrent = listFiles.get(i);
                                            if (i + 1 == listFiles.size()) {
                                                deleteFile(fileDataCurrent, true);
                                            } else {
                                                deleteFile(fileDataCurrent, false);
                                            }
                                        }
                                    }})
                                .setNegativeButton(R.string.default_buttons_no, null).show();
                        break;
                    case R.id.action_compress:
                        ArrayList<FileData> listDir = new ArrayList<FileData>();
                        for (FileData fileDataCurrent: fileDataSet) {
                            listDir.add(fileDataCurrent);
                        }
                        compressFile(listDir);
                        break;
                    case R.id.action_copy:
                        ArrayList<FileData> listFiles = new ArrayList<FileData>();
                        for (FileData fileDataCurrent: fileDataSet) {
                            listFiles.add(fileDataCurrent);
                        }
                        App.clipboardData.addLocalFiles(listFiles, ClipboardData.OPERATION_COPY);
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).updateMenuPaste(true);
                        }
                        break;
                    case R.id.action_cut:
                        ArrayList<FileData> listFilesCut = new ArrayList<FileData>();
                        for (FileData fileDataCurrent: fileDataSet) {
                            listFilesCut.add(fileDataCurrent);
                        }
                        App.clipboardData.addLocalFiles(listFilesCut, ClipboardData.OPERATION_CUT);
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).updateMenuPaste(true);
                        }
                        break;
                }
                actionMode.finish();
                fileLocalAdapter.clearSelection();
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                FileData fileData = fileLocalAdapter.getItem(position);
                nr = fileLocalAdapter.updateSelection(fileData, checked);
                actionMode.setTitle(getString(R.string.panel_bar_selected, nr));

                if (nr == 0) {
                    actionMode.finish();
                    fileLocalAdapter.clearSelection();
                }
            }
        });
    }

    /**
     * Receives a listing and may be called from any thread. If the fragment is no longer attached,
     * the data is dropped; otherwise the work is posted to the UI thread. directorySize is passed
     * on to the adapter constructor.
     */
    public void setDataToList(final ArrayList<FileData> fileDataList, final Boolean directorySize) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The preference is read again on every delivery, so changing it takes effect on
                // the next load.
                Boolean showList = preference.getBoolean("main_show_list", true);
                // An existing adapter is reused only for plain listings. The first delivery, and
                // any listing with directorySize true, builds a new adapter.
                if ((fileLocalAdapter != null) && (directorySize == false)){
                    fileLocalAdapter.setResourceId((showList) ? R.layout.comp_file_column_list_row : R.layout.comp_file_column_grid_row);
                    fileLocalAdapter.setData(fileDataList);
                } else {
                    fileLocalAdapter = new FileLocalAdapter(LocalListFragment.this, (showList) ? R.layout.comp_file_column_list_row : R.layout.comp_file_column_grid_row, fileDataList, directorySize);
                }

                // An empty directory shows the no-data text and hides both views.
                if (fileDataList.size() == 0) {
                    textViewDataFound.setVisibility(View.VISIBLE);
                    listViewDir.setVisibility(View.GONE);
                    gridViewDir.setVisibility(View.GONE);
                } else {
                    textViewDataFound.setVisibility(View.GONE);
                    // Only the view picked by the preference receives the adapter and becomes
                    // visible.
                    if (showList) {
                        listViewDir.setAdapter(fileLocalAdapter);
                        listViewDir.setVisibility(View.VISIBLE);
                        gridViewDir.setVisibility(View.GONE);
                    } else {
                        gridViewDir.setAdapter(fileLocalAdapter);
                        listViewDir.setVisibility(View.GONE);
                        gridViewDir.setVisibility(View.VISIBLE);
                    }
                }
                // The scroll restore applies once. After goParent clears goHistory, the saved row
                // and offset are applied and then reset to null.
                if ((goHistory == null) && (goHistoryIndex != null)) {
                    listViewDir.setSelectionFromTop(goHistoryIndex, goHistoryTop);
                    goHistoryIndex = null;
                    goHistoryTop = null;
                }

                // Rechecks items restored from saved state. getSelectedPosition returns -1 for
                // entries not in this listing, and those are skipped.
                for(Map.Entry<FileData,Boolean> e:mSelection.entrySet()){
                    FileData key = e.getKey();
                    int position = fileLocalAdapter.getSelectedPosition(key);
                    if (position > -1) {
                        gridViewDir.setItemChecked(position, true);
                    }
                }
            }
        });
    }

    /**
     * Keeps the directorySize mode the previous listing task used and always reads the disk again.
     * When no task exists yet, sizes are off.
     */
    @Override
    public void loadData(String fileParent) {
        if (fillDirLocalThread != null) {
            loadData(fileParent, fillDirLocalThread.getDirectorySize(), true);
        } else {
            loadData(fileParent, false, true);
        }
    }

    /**
     * Starts a new listing for fileParent, or for currentDir when fileParent is null. With
     * reloadData false, the new task gets the previous task's listDir and listFiles and is told
     * not to reload, so the folder can be shown again without reading the disk. With no earlier
     * task, those lists are empty.
     */
    public void loadData(String fileParent, Boolean directorySize, Boolean reloadData) {
        if (fileParent == null) {
            fileParent = currentDir;
        } else {
            currentDir = fileParent;
        }
        // Saving the directory here lets the next onCreateView start in the same place.
        PrefUtils.writePrefString(preference, "currentDir", fileParent);

        ArrayList<FileData> listDir = new ArrayList<FileData>();
        ArrayList<FileData> listFiles = new ArrayList<FileData>();
        if (fillDirLocalThread != null) {
            // The old task's size flag is updated before its lists are borrowed.
            fillDirLocalThread.setDirectorySize(directorySize);
            listDir = fillDirLocalThread.listDir;
            listFiles = fillDirLocalThread.listFiles;
        }
        fillDirLocalThread = new FillDirLocalThread(this, new File(fileParent), directorySize);
        if (!reloadData) {
            fillDirLocalThread.setReloadData(false);
            fillDirLocalThread.listDir = listDir;
            fillDirLocalThread.listFiles = listFiles;
        }
        // The title is updated right after the task is started, without waiting for its listing.
        fillDirLocalThread.execute("");

        // aktualizace adresare v titulku
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).updateFolderName(fileParent);
        }
    }

    /**
     * Runs one action picked from an item's popup menu. actionId is a menu item id, and ids not
     * handled here do nothing.
     */
    public void processPopupMenuItemAction(final FileData fileData, int actionId) {
        switch (actionId) {
            case R.id.action_open:
                // Only FILE entries are opened as files. Any other type is treated as a directory
                // and entered.
                if (fileData.getObjectType() == FileData.OBJECT_TYPE_FILE) {
                    openFile(fileData);
                } else {
                    currentDir = fileData.getPath();
                    loadData(currentDir, false, true);
                    goHistory = new File(fileData.getPath()).getParent();
                }
                break;
            case R.id.action_rename:
                renameFile(fileData);
                break;
            // Single-item form of the action mode copy and cut.
            case R.id.action_copy: {
                ArrayList<FileData> listFiles = new ArrayList<FileData>();
                listFiles.add(fileData);
                App.clipboardData.addLocalFiles(listFiles, ClipboardData.OPERATION_COPY);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).updateMenuPaste(true);
                }
                break;
            }
            case R.id.action_cut: {
                ArrayList<FileData> listFiles = new ArrayList<FileData>();
                listFiles.add(fileData);
                App.clipboardData.addLocalFiles(listFiles, ClipboardData.OPERATION_CUT);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).updateMenuPaste(true);
                }
                break;
            }
            case R.id.action_add_favorite:
                // Looks for an existing local favorite with the same path, so the same entry is
                // not stored twice.
                Cursor favCursor = getActivity().getContentResolver()
                                                .query(DbContract.CONTENT_URI_SELECT_FAVORITE,
                                                        DbAdapter.colsFavorite,
                                                        "directory= ? AND type= ?",
                                                        new String[]{fileData.getPath(), String.valueOf(DbAdapter.FAV_TYPE_LOCAL)}, null
                                                );
                // The cursor is closed on both branches before anything else happens.
                if (favCursor.moveToFirst()) {
                    Toast.makeText(getActivity(), getString(R.string.common_favorite_exists), Toast.LENGTH_SHORT).show();
                    favCursor.close();
                } else {
                    favCursor.close();

                    ContentValues values = new ContentValues();
                    values.put("name", fileData.getName());
                    values.put("type", DbAdapter.FAV_TYPE_LOCAL);
                    values.put("directory", fileData.getPath());
                    getActivity().getContentResolver().insert(DbContract.CONTENT_URI_INSERT_FAVORITE, values);
                    // Reloading with reloadData false reuses the cached lists instead of reading
                    // the directory again.
                    loadData(currentDir, false, false);

                    // Refreshes and opens the drawer so the new favorite appears at once.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity)getActivity()).loadFavorites();
                        ((MainActivity)getActivity()).openDrawer();
                    }
                }
                break;
            // Compress and decompress share one handler. compressFile decides by the zip extension
            // which prompt to show.
            case R.id.action_compress:
            case R.id.action_decompress:
                compressFile(fileData);
                break;
            case R.id.action_delete:
                //prompt
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.confirm_delete)
                        .setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteFile(fileData, true);
                            }})
                        .setNegativeButton(R.string.default_buttons_no, null).show();
                break;
            case R.id.action_file_property:
                Intent intentFileProperty = new Intent(getActivity(), FilePropertyActivity.class);
                intentFileProperty.putExtra("param_file", fileData.getPath());
                startActivity(intentFileProperty);
                break;
            case R.id.action_add_homescreen:
                Intent shortcutIntent;
                Bitmap bitmap;
                // Folders get a shortcut back into MainActivity with the path in the directory
                // extra. Files get a view intent instead.
                if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                    shortcutIntent = new Intent(getActivity(), MainActivity.class);
                    shortcutIntent.putExtra("directory", fileData.getPath());
                    bitmap=BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_folder);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String type = null;
                    // getMimeTypeFromExtension returns null for an unknown extension, which leaves
                    // the intent without a type.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(fileData.getPath());
                    if (extension != null) {
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    intent.setDataAndType(Uri.fromFile(new File(fileData.getPath())), type);
                    shortcutIntent = intent;
                    bitmap=BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_file_default);
                }
                Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, fileData.getName());
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                addIntent.putExtra("directory", fileData.getPath());
                // Uses the launcher's install-shortcut broadcast with the EXTRA_SHORTCUT fields,
                // and the path is added again under the directory key.
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                getActivity().sendBroadcast(addIntent);
                break;
        }
    }


    /**
     * Picks a viewer from the lowercased file name's extension. Images go to the gallery, database
     * files to the SQLite manager, zip files to MainActivity, and text-like files to the text
     * viewer. Rar files get a confirm-then-extract dialog, and anything else goes to whichever app
     * handles ACTION_VIEW.
     */
    private void openFile(FileData fileData) {
        File fileCurrent = new File(fileData.getPath());
        String orderBy = preference.getString("main_file_sort_by", "name");
        Boolean sortType = preference.getBoolean("main_file_sort_type", true);
        // Gallery sort codes: name gives 0, size 1 and date 2. An unknown preference value keeps
        // 0.
        int sortByGallery = 0;
        if (orderBy.equalsIgnoreCase("name")) {
            sortByGallery = 0;
        } else if (orderBy.equalsIgnoreCase("date")) {
            sortByGallery = 2;
        } else if (orderBy.equalsIgnoreCase("size")) {
            sortByGallery = 1;
        }
        Intent intentSqlite;
        Intent intentGallery;
        String name = fileCurrent.getName().toLowerCase(Locale.getDefault());
        final String path = fileCurrent.getAbsolutePath();
        // Encoded spaces become real spaces for the generic viewer, so /sdcard/My%20Doc.pdf
        // becomes /sdcard/My Doc.pdf. The text/plain fallback below uses the unchanged path.
        File file = new File(path.replace("%20", " "));

        if (name.endsWith(Const.FILE_JPG_EXT)
                ||
            name.endsWith(Const.FILE_PNG_EXT)
                ||
            name.endsWith(Const.FILE_SVG_EXT)) {
            intentGallery = new Intent(getActivity(), GalleryActivity.class);
            intentGallery.putExtra("param_file", path);
            intentGallery.putExtra("sort_by", sortByGallery);
            intentGallery.putExtra("sort_type", sortType);
            // Started for a result, so returning from the gallery rereads the folder.
            startActivityForResult(intentGallery, RESULT_RELOAD);
        } else if (name.endsWith(Const.FILE_DB_EXT)
                ||
                name.endsWith(Const.FILE_SQLITEDB_EXT)
                ||
                name.endsWith(Const.FILE_SQLITE_EXT))
        {
            intentSqlite = new Intent(getActivity(), SqliteManagerActivityTab.class);
            intentSqlite.putExtra("param_file", path);
            // Started without a result, so returning from the SQLite manager does not reload the
            // folder.
            startActivity(intentSqlite);
        } else if (name.endsWith(Const.FILE_ZIP_EXT)) {
            // zip soubor
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openZip(path);
            }
        } else if (
                name.endsWith(Const.FILE_TXT_EXT)
                        ||
                        name.endsWith(Const.FILE_XML_EXT)
                        ||
                        name.endsWith(Const.FILE_CSS_EXT)
                        ||
                        name.endsWith(Const.FILE_HTML_EXT)
                        ||
                        name.endsWith(Const.FILE_LOG_EXT)
                        ||
                        name.endsWith(Const.FILE_LIC_EXT)
        ) {
            Intent intent = new Intent(getActivity(), TextViewerActivity.class);
            intent.putExtra("param_file", path);
            startActivityForResult(intent, RESULT_RELOAD);

        } else if (
                name.endsWith(Const.FILE_RAR_EXT)
                ) {
            //alert confirm
            try {
                // The archive is extracted only after confirmation, and the prompt names the
                // parent directory as the target.
                final File currentFile = new File(path);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(currentFile.getName());
                builder.setMessage(getString(R.string.confirm_unpack_zip, currentFile.getParent()));
                builder.setPositiveButton(getString(R.string.default_buttons_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ExtractRARArchive extractRar = new ExtractRARArchive(getActivity(), path);
                        extractRar.execute(path);
                    }
                });
                builder.setNegativeButton(getString(R.string.default_buttons_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
             try {
                 Intent intent = new Intent();
                 intent.setAction(Intent.ACTION_VIEW);
                 // The extension is taken from the file URI string and mapped to a MIME type,
                 // which may be null.
                 String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                 String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                 intent.setDataAndType(Uri.fromFile(file), mimetype);
                 startActivityForResult(intent, RESULT_RELOAD);
             } catch (Exception e) {
                 // If starting the typed view intent throws, the file is offered again as
                 // text/plain. If nothing handles that either, a toast says no app is associated.
                 try {
                     Intent intent = new Intent();
                     intent.setAction(Intent.ACTION_VIEW);
                     intent.setDataAndType(Uri.fromFile(fileCurrent), "text/plain");
                     startActivityForResult(intent, RESULT_RELOAD);
                 } catch (ActivityNotFoundException ea) {
                     Toast.makeText(getActivity(), getString(R.string.common_no_file_associate), Toast.LENGTH_SHORT).show();
                 }
             }
        }
    }

    /**
     * Asks for a new name, prefilled with the current one. An empty entry does nothing, and after
     * a rename the directory is read again.
     */
    private void renameFile(final FileData fileData) {
        AlertDialog.Builder editalert = new AlertDialog.Builder(getActivity());
        editalert.setTitle(R.string.common_rename_file_title);
        editalert.setMessage(R.string.common_rename_file_name);
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setText(fileData.getName());
        input.setLayoutParams(lp);
        editalert.setView(input);
        editalert.setNegativeButton(R.string.action_storno, null);
        editalert.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if (input.getText().length() >= 1) {
                        File current = new File(fileData.getPath());
                        // new name stays in the same parent directory
                        current.renameTo(new File(current.getParentFile(), input.getText().toString()));
                        loadData(currentDir, false, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        editalert.show();
    }

    /**
     * Paths that no longer exist are ignored. Directories are removed by FileDelete, which
     * receives reload. Plain files are deleted here, and the listing is read again every time,
     * whatever reload says.
     */
    private void deleteFile(FileData fileData, Boolean reload) {
        File fileDel = new File(fileData.getPath());
        if (fileDel.exists()) {
            //directory delete
            if (fileDel.isDirectory()) {
                try {
                    FileDelete fileDelete = new FileDelete(this, reload);
                    fileDelete.execute(fileData.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                fileDel.delete();
                loadData(currentDir, false, true);
            }
        }
    }

    /**
     * Asks before packing or unpacking one entry. A name ending in the zip extension is unpacked
     * into its parent directory. Anything else is packed into its path with Const.FILE_ZIP_EXT
     * appended.
     */
    private void compressFile(final FileData fileData) {
        final File currentFile = new File(fileData.getPath());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(fileData.getName());
        if (fileData.getName().toLowerCase(Locale.getDefault()).endsWith(Const.FILE_ZIP_EXT)) {
            builder.setMessage(getString(R.string.confirm_unpack_zip, currentFile.getParent()));
        } else {
            builder.setMessage(getString(R.string.confirm_pack_file, fileData.getPath() + Const.FILE_ZIP_EXT));
        }
        builder.setPositiveButton(getString(R.string.default_buttons_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // FileCompress gets the same path whether it packs or unpacks.
                FileCompress fileCompress = new FileCompress(getActivity(), fileData.getPath());
                fileCompress.execute(fileData.getPath());
            }
        });
        builder.setNegativeButton(getString(R.string.default_buttons_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Packs several entries into one archive named after the first entry. The list must not be
     * empty, because element 0 is read at once.
     */
    private void compressFile(final ArrayList<FileData> fileList) {
        final FileData dataFirst = fileList.get(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_pack_files, dataFirst.getPath() + Const.FILE_ZIP_EXT));
        builder.setPositiveButton(getString(R.string.default_buttons_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FileCompress fileCompress = new FileCompress(getActivity(), dataFirst.getPath(), fileList);
                fileCompress.execute(dataFirst.getPath());
            }
        });
        builder.setNegativeButton(getString(R.string.default_buttons_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Prompts for a name and creates that folder inside currentDir, then reads the directory
     * again. An empty name does nothing.
     */
    @Override
    public void addDir() {
        AlertDialog.Builder editalert = new AlertDialog.Builder(getActivity());
        editalert.setTitle(R.string.common_add_dir_title);
        editalert.setMessage(R.string.common_add_dir_label);
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        editalert.setView(input);
        editalert.setNegativeButton(R.string.action_storno, null);
        editalert.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if (input.getText().length() >= 1) {
                        File current = new File(currentDir, input.getText().toString());
                        current.mkdir();
                        loadData(currentDir, false, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        editalert.show();
    }

    /**
     * Moves currentDir one level up and returns true. If the parent no longer exists, it returns
     * false without loading. At the root, where getParent is null, it reloads the current folder
     * and returns false. For example, /storage/emulated/0 moves to /storage/emulated, while /
     * stays where it is.
     */
    @Override
    public Boolean goParent() {
        Boolean retval;
        File file = new File(currentDir);
        if (file.getParent() != null) {
            File parentFile = new File(file.getParent());
            if (parentFile.exists()) {
                currentDir = parentFile.getAbsolutePath();
                loadData(currentDir, false, true);
                // Clearing goHistory lets setDataToList restore the scroll position saved when
                // this child folder was entered.
                goHistory = null;
                retval = true;
            } else {
                retval = false;
            }
        } else {
            loadData(currentDir, false, true);
            goHistory = null;
            retval = false;
        }
        return retval;
    }


    /**
     * Pastes whatever the shared clipboard holds into currentDir. The copy and cut actions above
     * only fill the clipboard.
     */
    @Override
    public void pasteFromClipBoard() {
        App.clipboardData.pasteInLocal(getActivity(), currentDir);
    }
}
