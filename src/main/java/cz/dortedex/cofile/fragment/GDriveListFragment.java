/*
 * Shows one Google Drive folder at a time in a list or grid and lets the user open, copy, rename,
 * delete, favorite and create items there. Navigation keeps two pieces of shared state in step:
 * currentPath, a slash-delimited display path, and currentRemoteDir, the RemoteFile being listed.
 * loadData walks a path one segment at a time on a background thread to rebuild both. It then
 * hands the final folder to loadDataGDrive, which lists it asynchronously, extends the path for a
 * newly entered folder, sorts the entries and passes them to setDataToList on the UI thread.
 * onResume needs Wi-Fi, on Android M and later the accounts permission, and an authenticated Drive
 * provider before any listing starts.
 */
package cz.dortedex.cofile.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.StorageProvider;
import com.bingzer.android.driven.contracts.Task;
import com.bingzer.android.driven.gdrive.GoogleDrive;
import com.bingzer.android.driven.gdrive.GoogleDriveFile;
import com.bingzer.android.driven.gdrive.app.GoogleDriveActivity;
import com.google.api.services.drive.model.File;

import cz.dortedex.cofile.App;
import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.FilePropertyActivity;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.adapters.FileGDriveAdapter;
import cz.dortedex.cofile.files.ClipboardData;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileSorter;
import cz.dortedex.jslib.net.NetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The overridden loadData, addDir, goParent and pasteFromClipBoard are the entry points the host
 * activity calls for navigation and folder actions; all of them work on currentPath or
 * currentRemoteDir.
 */
public class GDriveListFragment extends CoFileFragment implements DirInterface{
    /**
     * Remembered entries whose rows setDataToList checks again in the grid after each listing;
     * keys are matched through the adapter's getSelectedPosition.
     */
    HashMap<FileDataGDrive,Boolean> mSelection = new HashMap<>();
    /**
     * Created on the first setDataToList call and then reused, with only its row layout and data
     * replaced; the click and selection listeners read items from it by position.
     */
    private FileGDriveAdapter fileGDriveAdapter;
    private ListView listViewDir;
    private GridView gridViewDir;
    private TextView textViewDataFound;
    /**
     * Slash-delimited display path of the listed folder, such as "/a/b/"; it comes from the
     * "param_directory" argument or saved state, is rebuilt by loadData and is extended by
     * loadDataGDrive.
     */
    private String currentPath;
    /**
     * Request code that onActivityResult answers with a fresh listing.
     */
    private static final int RESULT_RELOAD = 2000;
    private SharedPreferences preference;

    /**
     * After each listing this holds only the folder entries, without the files.
     */
    ArrayList<FileDataGDrive> listAll = new ArrayList<>();
    /**
     * Set to true whenever the Drive sign-in activity is launched because the provider was not
     * authenticated.
     */
    Boolean connectError = false;

    private View mainView = null;

    /**
     * Single Drive provider instance used for lookups, listings, clipboard copy and paste in this
     * fragment.
     */
    private StorageProvider gdrive = new GoogleDrive();
    /**
     * Folder that the last listing was started for; addDir, paste and the delete reloads work in
     * it. It is null when that listing was started with null.
     */
    RemoteFile currentRemoteDir;

    /**
     * Request code for the accounts permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 29;

    /**
     * Provider used by addDir to create folders; it starts as gdrive and onActivityResult sets it
     * back to gdrive for request code 100.
     */
    private StorageProvider storageProvider = gdrive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read before initComponents, because setDataToList and the sorting in loadDataGDrive read
        // the list-or-grid and sort preferences from it.
        preference = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mainView = inflater.inflate(R.layout.fragment_dir_list, container, false);

        // Arguments are read before saved state, so a path saved on recreation wins over the
        // "param_directory" argument.
        processBundle();
        initInstance(savedInstanceState);
        initComponents();

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without Wi-Fi nothing is loaded; only an error text and "/" as the folder name are
        // shown.
        if(!NetUtils.isWifiConnected(getActivity())){
            showInfoText(mainView,getString(R.string.common_wifi_not_connected), R.drawable.ic_state_error);
            showBackDir("/");
        }else {
            // On Android M and later the accounts permission is asked for first; in that case the
            // listing starts from onRequestPermissionsResult instead of here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},MY_PERMISSIONS_REQUEST);
                }else{
                    try {
                        // An unauthenticated provider launches the Drive sign-in activity;
                        // otherwise the saved or passed path is walked again without dropping its
                        // last segment.
                        if(!gdrive.isAuthenticated()){
                            GoogleDriveActivity.launch(getActivity());
                            connectError = true;
                        }else{
                            loadData(currentPath, false);
                        }
                    }catch (Exception cex){

                    }
                }
            }else {
                // Below Android M there is no runtime prompt, so only the authentication check
                // runs.
                try{
                    if(!gdrive.isAuthenticated()){
                        GoogleDriveActivity.launch(getActivity());
                        connectError = true;
                    }else{
                        loadData(currentPath, false);
                    }
                }catch (Exception cex){

                }
            }
        }
    }

    /**
     * Takes the start folder from the "param_directory" argument; with no arguments or no such key
     * currentPath stays as it was.
     */
    public void processBundle() {
        // Process bundle
        Bundle extras = getArguments();
        if (extras != null) {
            // Extract content of bundle
            if(extras.containsKey("param_directory")) {
                String dirParam = extras.getString("param_directory");
                currentPath = dirParam;
            }
        }
    }

    /**
     * Restores the path that onSaveInstanceState stored under the same key; without saved state
     * currentPath keeps the argument value.
     */
    public void initInstance(Bundle savedInstanceState){
        // Get content after recreate
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("current_path")) {
                this.currentPath = savedInstanceState.getString("current_path");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key initInstance reads, so a recreated fragment walks back to the same
        // folder in onResume.
        outState.putString("current_path", currentPath);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Request code 100 resets the provider used for folder creation to the Drive instance.
            case 100:
                storageProvider = gdrive;
                break;
            // loadData with null goes straight to loadDataGDrive(null), so currentRemoteDir
            // becomes null and currentPath is kept as it is.
            case RESULT_RELOAD:
                //reload data
                loadData(null,false);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The same authentication check as in onResume runs here, whatever the values in
        // grantResults are.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                try{
                    if(!gdrive.isAuthenticated()){
                        GoogleDriveActivity.launch(getActivity());
                        connectError = true;
                    }else{
                        loadData(currentPath, false);
                    }
                }catch (Exception cex){

                }
            }
        }
    }

    /**
     * Looks up the views inside the inflated layout, so mainView must already be set by
     * onCreateView.
     */
    private void initComponents() {
        textViewDataFound = (TextView)mainView.findViewById(R.id.textViewDataFound);
        listViewDir = (ListView)mainView.findViewById(R.id.listViewDir);
        gridViewDir = (GridView)mainView.findViewById(R.id.gridViewDir);

        initListView();
    }

    /**
     * vykreslí listview
     */
    private void initListView(){
        // Modal multiple choice lets a long press start an action mode served by the listeners
        // registered below.
        listViewDir.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridViewDir.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        listViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any tap first closes MainActivity's expander if it is open.
                if (getActivity() instanceof MainActivity) {
                    if( ((MainActivity)getActivity()).isExpanderOpen() )
                        ((MainActivity) getActivity()).setExpanderVisibility(false);
                }
                FileDataGDrive fileData = fileGDriveAdapter.getItem(position);
                // Folder and parent entries are entered by listing their RemoteFile; any other
                // entry goes through the download-and-open prompt.
                if(fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT || fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER){
                    // Detaching the adapter empties the list until setDataToList attaches it again
                    // for the new folder.
                    listViewDir.setAdapter(null);
                    loadDataGDrive(fileData.remoteFile);
                }else{
                    openFile(fileData);
                }
            }
        });
        gridViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof MainActivity) {
                    if( ((MainActivity)getActivity()).isExpanderOpen() )
                        ((MainActivity) getActivity()).setExpanderVisibility(false);
                }
                FileDataGDrive fileData = fileGDriveAdapter.getItem(position);
                if(fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT || fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER){
                    // Same as the list handler, except that the grid keeps its adapter while the
                    // new folder loads.
                    loadDataGDrive(fileData.remoteFile);
                }else{
                    openFile(fileData);
                }

            }
        });

        // Action mode for the list: the adapter tracks the checked entries and reports their
        // count, which becomes the mode title.
        listViewDir.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Count of checked entries last reported by the adapter.
            private int nr = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                FileDataGDrive fileData = fileGDriveAdapter.getItem(position);
                nr = fileGDriveAdapter.updateSelection(fileData, checked);
                mode.setTitle(getString(R.string.panel_bar_selected, nr));
                // Unchecking the last entry ends the mode, so an empty selection never keeps the
                // Copy and Delete menu open.
                if (nr == 0) {
                    mode.finish();
                    fileGDriveAdapter.clearSelection();
                }
            }
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                nr = 0;
                // Both actions are added once on creation; onPrepareActionMode returns false
                // because the menu never changes afterwards.
                menu.add(0, R.id.action_copy, 0, R.string.action_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.add(0, R.id.action_delete, 0, R.string.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                return true;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // respond to menu item selection
                final Set<FileDataGDrive> fileDataSet = fileGDriveAdapter.getCurrentCheckedPosition();
                // The checked set is taken before the adapter selection is cleared and the mode is
                // finished; the copy and delete branches work only from that captured set.
                nr = 0;
                fileGDriveAdapter.clearSelection();
                if (getActivity() instanceof MainActivity) {
                    if( ((MainActivity)getActivity()).isExpanderOpen() )
                        ((MainActivity) getActivity()).setExpanderVisibility(false);
                }
                switch(item.getItemId()){
                    case R.id.action_copy:
                        ArrayList<FileDataGDrive> listFiles = new ArrayList<>();
                        for (FileDataGDrive fileDataCurrent : fileDataSet) {
                            listFiles.add(fileDataCurrent);
                        }
                        // Copied entries go to the app-wide clipboard together with the Drive
                        // provider, and MainActivity then enables its paste item.
                        App.clipboardData.addGdriveFiles(listFiles, ClipboardData.OPERATION_COPY,gdrive);
                        if(getActivity() instanceof MainActivity)
                            ((MainActivity)getActivity()).updateMenuPaste(true);
                        break;
                    case R.id.action_delete:
                        //potvrzení smazání
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.confirm_multi_delete)
                                .setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ArrayList<FileDataGDrive> listFiles = new ArrayList<>();
                                        for (FileDataGDrive fileDataCurrent : fileDataSet) {
                                            listFiles.add(fileDataCurrent);
                                        }

                                        // Only the last deletion is called with true; each
                                        // completed deletion lists currentRemoteDir again.
                                        for (int i=0;i < listFiles.size();i++) {
                                            FileDataGDrive fileDataCurrent = listFiles.get(i);
                                            if(i+1 == listFiles.size()){
                                                deleteFile(fileDataCurrent, true);
                                            }else
                                                deleteFile(fileDataCurrent, false);
                                        }
                                    }})
                                .setNegativeButton(R.string.default_buttons_no, null).show();
                        break;
                }
                // The mode is finished right after the action starts; the delete dialog stays open
                // after that and still works from the captured set.
                mode.finish();
                fileGDriveAdapter.clearSelection();
                return false;
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Closing the mode by any route, including the back key, drops the adapter
                // selection.
                fileGDriveAdapter.clearSelection();
            }
        });

        // Same action mode for the grid view; both listeners share the one adapter and its
        // selection.
        gridViewDir.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            private int nr = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                FileDataGDrive fileData = fileGDriveAdapter.getItem(position);
                nr = fileGDriveAdapter.updateSelection(fileData, checked);
                mode.setTitle(getString(R.string.panel_bar_selected, nr));
                if (nr == 0) {
                    mode.finish();
                    fileGDriveAdapter.clearSelection();
                }
            }
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                nr = 0;
                menu.add(0, R.id.action_copy, 0, R.string.action_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.add(0, R.id.action_delete, 0, R.string.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                return true;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // respond to menu item selection
                final Set<FileDataGDrive> fileDataSet = fileGDriveAdapter.getCurrentCheckedPosition();
                nr = 0;
                fileGDriveAdapter.clearSelection();
                if (getActivity() instanceof MainActivity) {
                    if( ((MainActivity)getActivity()).isExpanderOpen() )
                        ((MainActivity) getActivity()).setExpanderVisibility(false);
                }
                switch(item.getItemId()){
                    case R.id.action_copy:
                        ArrayList<FileDataGDrive> listFiles = new ArrayList<>();
                        for (FileDataGDrive fileDataCurrent : fileDataSet) {
                            listFiles.add(fileDataCurrent);
                        }
                        App.clipboardData.addGdriveFiles(listFiles, ClipboardData.OPERATION_COPY,gdrive);
                        if(getActivity() instanceof MainActivity)
                            ((MainActivity)getActivity()).updateMenuPaste(true);
                        break;
                    case R.id.action_delete:
                        //potvrzení smazání
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.confirm_multi_delete)
                                .setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ArrayList<FileDataGDrive> listFiles = new ArrayList<>();
                                        for (FileDataGDrive fileDataCurrent : fileDataSet) {
                                            listFiles.add(fileDataCurrent);
                                        }

                                        for (int i=0;i < listFiles.size();i++) {
                                            FileDataGDrive fileDataCurrent = listFiles.get(i);
                                            if(i+1 == listFiles.size()){
                                                deleteFile(fileDataCurrent, true);
                                            }else
                                                deleteFile(fileDataCurrent, false);
                                        }
                                    }})
                                .setNegativeButton(R.string.default_buttons_no, null).show();
                        break;
                }
                mode.finish();
                fileGDriveAdapter.clearSelection();
                return false;
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                fileGDriveAdapter.clearSelection();
            }
        });
    }

    /**
     * Callable from any thread, since all view work is posted to the UI thread; a fragment no
     * longer attached to an activity drops the data.
     */
    public void setDataToList(final ArrayList<FileDataGDrive> fileDataList){
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //list view or grid view
                Boolean showList = preference.getBoolean("main_show_list", true);

                // The "main_show_list" preference, default true, picks both the row layout and
                // which of the two views is shown.
                if(fileGDriveAdapter == null){
                    fileGDriveAdapter = new FileGDriveAdapter(GDriveListFragment.this, showList ? R.layout.comp_file_column_list_row : R.layout.comp_file_column_grid_row, fileDataList);
                }else{
                    fileGDriveAdapter.setResourceId(showList ? R.layout.comp_file_column_list_row : R.layout.comp_file_column_grid_row);
                    fileGDriveAdapter.setData(fileDataList);
                }
                // An empty folder shows only the not-found text and hides both views.
                if( fileDataList.size() == 0 ){
                    textViewDataFound.setVisibility(View.VISIBLE);
                    listViewDir.setVisibility(View.GONE);
                    gridViewDir.setVisibility(View.GONE);
                }else{
                    textViewDataFound.setVisibility(View.GONE);
                    if(showList) {
                        // The adapter is attached only to the view that is shown; the hidden view
                        // is left as it was.
                        listViewDir.setAdapter(fileGDriveAdapter);
                        listViewDir.setVisibility(View.VISIBLE);
                        gridViewDir.setVisibility(View.GONE);
                    }else{
                        gridViewDir.setAdapter(fileGDriveAdapter);
                        listViewDir.setVisibility(View.GONE);
                        gridViewDir.setVisibility(View.VISIBLE);
                    }
                }

                // Each remembered entry still present in the new listing is checked again in the
                // grid view; a position below zero is skipped as not found.
                for (Map.Entry<FileDataGDrive, Boolean> e : mSelection.entrySet()) {
                    FileDataGDrive key = e.getKey();
                    int position = fileGDriveAdapter.getSelectedPosition(key);
                    if(position > -1) {
                        gridViewDir.setItemChecked(position, true);
                    }
                }
            }
        });
    }

    /**
     * Posts the folder name to MainActivity's title bar; any other host activity gets nothing.
     */
    public void showBackDir(final String publicPath){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).updateFolderName(publicPath);
                }
            }
        });
    }

    /**
     * Posts the error text and icon into this fragment's layout on the UI thread.
     */
    public void showError(final String errorMsg){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfoText(mainView,errorMsg, R.drawable.ic_state_error);
            }
        });
    }

    /**
     * načte data pro aktuální adresář.
     * Pro detekci adresáře vždy na konci lomítko.
     */
    @Override
    public void loadData(String fileParent){
        // Uses showParent true, so the parent of the given path is listed: "/a/b/" walks only "a"
        // and lists "/a/". A null argument means the current path.
        loadData(null==fileParent? currentPath:fileParent,true);
    }

    /**
     * Same as loadData(String), but lists the given folder itself rather than its parent.
     */
    public void loadDataEx(String fileParent){
        loadData(null==fileParent? currentPath:fileParent,false);
    }

    /**
     * A null dir skips the walk and lists with null directly.
     */
    public void loadData(String dir, Boolean showParent){
        if(null==dir){
            loadDataGDrive(null);
        }else{
            // String.split drops trailing empty strings, so "/a/b/" gives {"", "a", "b"} and "/"
            // gives an empty array, which takes the else branch below.
            String[] dirs = dir.split("/");
            if(dirs.length > 0) {
                // Both are rebuilt by the walk below.
                currentPath = null;
                currentRemoteDir = null;
                // Dropping the last segment is how parent navigation works: for {"", "a", "b"}
                // showParent gives 2, so the walk stops at "a".
                final int dirLength = showParent ? dirs.length - 1 : dirs.length;
                // A single empty segment, as for "/a/" with showParent or "" without it, means the
                // root; the walk below then finds no segment to visit and leaves the cleared state
                // as it is.
                if (dirLength == 1 && dirs[0].length() == 0) {
                    //show root
                    loadDataGDrive(null);
                }

                // The synchronous get calls run on this worker thread; only the final listing is
                // posted back to the UI thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Empty segments, from the leading slash or doubled slashes, are
                            // skipped without touching currentPath or currentRemoteDir.
                            for (int i=0;i < dirLength;i++){
                                if(dirs[i].length() == 0){
                                    continue;
                                }
                                // Every segment, the last too, is appended to currentPath here,
                                // so "/a/b/c/" ends as "/a/b/c/". loadDataGDrive then lists the
                                // last folder, which is currentRemoteDir, and appends nothing.
                                Boolean load = i == dirLength-1;
                                //parsing path
                                if(currentPath == null)
                                    currentPath = "/";
                                currentPath += dirs[i];
                                if(!currentPath.endsWith("/"))
                                    currentPath +="/";

                                // The first non-empty segment is looked up by name alone, and each
                                // later one inside the folder found for the segment before it. For
                                // "/a/b/" that is get("a"), then get(folderA, "b").
                                if(currentRemoteDir == null) {
                                    final RemoteFile result = gdrive.get(dirs[i]);
                                    currentRemoteDir = result;
                                    // The posted listing runs only while the host is MainActivity;
                                    // with any other host the walk updates the state but nothing
                                    // is listed.
                                    if(load) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() instanceof MainActivity) {
                                                    loadDataGDrive(result);
                                                }
                                            }
                                        });
                                    }
                                }else{
                                    final RemoteFile result = gdrive.get(currentRemoteDir, dirs[i]);
                                    currentRemoteDir = result;
                                    if(load) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() instanceof MainActivity) {
                                                    loadDataGDrive(result);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failed lookup ends the walk with the failing segment already
                            // appended to currentPath, while currentRemoteDir stays at the folder
                            // found before it.
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();

            }else{
                // Reached when the split yields no segments, as for "/"; the raw string goes to
                // getAsync and its result is listed. currentPath is cleared here, so
                // loadDataGDrive starts it again from "/".
                currentPath = null;
                //show root
                gdrive.getAsync(dir, new Task<RemoteFile>() {
                    @Override
                    public void onCompleted(RemoteFile result) {
                        loadDataGDrive(result);
                    }
                });
            }
        }
    }

    /**
     * Sets currentRemoteDir at once, before the listing arrives. From this point, addDir, paste
     * and the delete reloads all use this folder. Listing currentRemoteDir again (a reload) keeps
     * currentPath as it is.
     */
    public void loadDataGDrive(final RemoteFile fileParent){
        // Reference comparison, so only the very object already held in currentRemoteDir counts as
        // a reload.
        final boolean reload = fileParent == currentRemoteDir;
        currentRemoteDir = fileParent;
        // The callback below runs when the listing arrives; the shown path and the entry paths are
        // built from currentPath as it stands at that moment.
        gdrive.listAsync(fileParent, new Task<List<RemoteFile>>() {
            @Override
            public void onCompleted(List<RemoteFile> result) {
                // The path is updated and shown only when the host is MainActivity; the entry
                // paths below read currentPath either way.
                if(getActivity() instanceof MainActivity){
                    // A newly entered folder extends currentPath with its name, so currentPath
                    // must already hold the parent path. After a click on folder "b" inside
                    // "/a/", it becomes "/a/b/". The result always starts and ends with "/".
                    if(currentPath == null)
                        currentPath = "/";
                    if(fileParent != null && !reload)
                        currentPath += fileParent.getName();
                    if(!currentPath.endsWith("/"))
                        currentPath +="/";
                    ((MainActivity)getActivity()).updateFolderName(currentPath);
                }
                // Folders and files are collected apart, so each group is sorted on its own and
                // folders always come first.
                ArrayList<FileDataGDrive> listDir = new ArrayList<>();
                ArrayList<FileDataGDrive> listFiles = new ArrayList<>();

                for (RemoteFile remoteFile : result) {
                    if(remoteFile.isDirectory()) {
                        // Both branches cast the entry to GoogleDriveFile to read the Drive
                        // metadata; a missing created date or size becomes 0.
                        File gFile = ((GoogleDriveFile) remoteFile).getModel();
                        long created = 0;
                        if(gFile.getCreatedDate()!=null)
                            created = gFile.getCreatedDate().getValue();
                        // Folder entries carry their full display path: "/a/" plus "c" gives
                        // "/a/c/", which the open action, favorites and the property screen later
                        // use.
                        String dir = currentPath + remoteFile.getName() + "/";
                        listDir.add(new FileDataGDrive(remoteFile.getName(), dir, 0L, created, FileData.OBJECT_TYPE_FOLDER,remoteFile));
                    }else{
                        File gFile = ((GoogleDriveFile) remoteFile).getModel();
                        long fileSize = 0;
                        if(gFile.getFileSize()!=null)
                            fileSize = gFile.getFileSize();
                        long created = 0;
                        if(gFile.getCreatedDate()!=null)
                            created = gFile.getCreatedDate().getValue();
                        // File entries carry only their name as path, while folder entries above
                        // always report size 0.
                        listFiles.add(new FileDataGDrive(remoteFile.getName(), remoteFile.getName(), fileSize, created, FileData.OBJECT_TYPE_FILE,remoteFile));
                    }
                }

                if(preference!=null){
                    // The sort key defaults to "name" and the direction flag to true; false
                    // reverses the sorted lists.
                    String orderBy = preference.getString("main_file_sort_by", "name");
                    Boolean sortType = preference.getBoolean("main_file_sort_type", true);
                    if(orderBy.equals("name")){
                        Collections.sort(listDir, new FileSorter.OrderByName());
                        Collections.sort(listFiles, new FileSorter.OrderByName());
                    }else if(orderBy.equals("date")){
                        Collections.sort(listDir, new FileSorter.OrderByDate());
                        Collections.sort(listFiles, new FileSorter.OrderByDate());
                    }else if(orderBy.equals("size")){
                        Collections.sort(listDir, new FileSorter.OrderByName());
                        Collections.sort(listFiles, new FileSorter.OrderBySize());
                    }else{
                        // Any other key falls back to the entries' natural order.
                        Collections.sort(listDir);
                        Collections.sort(listFiles);
                    }
                    if(!sortType) {
                        if(!orderBy.equals("size"))
                            Collections.reverse(listDir);
                        Collections.reverse(listFiles);
                    }
                }

                // Folders first, then files, each in the order chosen above.
                ArrayList<FileDataGDrive> listAllFiles = new ArrayList<>();
                listAllFiles.addAll(listDir);
                listAllFiles.addAll(listFiles);
                setDataToList(listAllFiles);
                // A new list is made on each listing, so a list handed out earlier is left
                // unchanged.
                listAll = new ArrayList<>();
                listAll.addAll(listDir);
            }

        });
    }

    /**
     * zpracuje akci z menu k aktuálnímu řádku v listu
     * @param fileData aktuální položka (řádek listu)
     * @param actionId id akce
     */
    public void processPopupMenuItemAction(final FileDataGDrive fileData,int actionId){
        // Respond to menu item selection
        if(actionId == R.id.action_open){
            // Files are offered for download and opening; any other entry is treated as a folder
            // and walked to by its stored full path.
            if(fileData.getObjectType() == FileData.OBJECT_TYPE_FILE){
                openFile(fileData);
            }else {
                currentPath = fileData.getPath();
                // Walks the folder's path from the root and lists it.
                loadData(currentPath, false);
            }
        }else if(actionId == R.id.action_rename){
            renameFile(fileData);
        }else if(actionId == R.id.action_copy){
            //copy action
            ArrayList<FileDataGDrive> listFiles = new ArrayList<>();
            // A single entry goes to the clipboard the same way as a multiple selection, and
            // MainActivity enables paste.
            listFiles.add(fileData);
            App.clipboardData.addGdriveFiles(listFiles, ClipboardData.OPERATION_COPY,gdrive);
            if(getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).updateMenuPaste(true);
        }else if(actionId == R.id.action_add_favorite){
            //check exist
            final Cursor favCursor = getActivity().getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite, "directory= ? AND type= ?", new String[]{fileData.getPath(), String.valueOf(DbAdapter.FAV_TYPE_GDRIVE)}, null);
            if(favCursor.moveToFirst()){
                Toast.makeText(getActivity(),getString(R.string.common_favorite_exists),Toast.LENGTH_SHORT).show();
                favCursor.close();
            }else {
                favCursor.close();
                //add to database
                ContentValues values = new ContentValues();
                values.put("name", fileData.getName());
                values.put("type", DbAdapter.FAV_TYPE_GDRIVE);
                values.put("directory", fileData.getPath());

                //write to database
                getActivity().getContentResolver().insert(DbContract.CONTENT_URI_INSERT_FAVORITE,values);

                // After the insert the current folder is walked and listed again from currentPath.
                loadData(currentPath,false);

                if(getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).loadFavorites();
                    ((MainActivity)getActivity()).openDrawer();
                }
            }
        }else if(actionId == R.id.action_delete){
            //potvrzení smazání
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.confirm_delete)
                    .setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Single deletion after confirmation; the completed delete lists
                            // currentRemoteDir again.
                            deleteFile(fileData, true);
                        }})
                    .setNegativeButton(R.string.default_buttons_no, null).show();
        }else if(actionId == R.id.action_file_property){
            Intent intentFileProperty = new Intent(getActivity(), FilePropertyActivity.class);
            // The property screen gets only the stored path: the full display path for folders,
            // the bare name for files.
            intentFileProperty.putExtra("param_file",fileData.getPath());
            startActivity(intentFileProperty);
        }
    }

    /**
     * Asks before downloading; on yes the file is fetched into the cache and opened, and a failed
     * download shows a short toast naming the local file.
     */
    private void openFile(final FileDataGDrive fileData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(fileData.getName());
        builder.setMessage(getString(R.string.confirm_downaload_and_open));
        builder.setPositiveButton(getString(R.string.default_buttons_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
                try {
                    // An entry without a RemoteFile does nothing after the dialog closes.
                    if(fileData.remoteFile != null) {
                        // The download goes to the app cache under the display name's last part
                        // (a Drive name may hold "/"), so remote files with the same name share
                        // one local path.
                        java.io.File tempFile = new java.io.File(getActivity().getBaseContext().getCacheDir(), new java.io.File(fileData.getName()).getName());
                        final LocalFile localFile = new LocalFile(tempFile);
                        fileData.remoteFile.downloadAsync(localFile, new Task<Boolean>() {
                            @Override
                            public void onCompleted(Boolean result) {
                                if(result) {
                                    // The file is opened from the downloaded local copy.
                                    FileUtilsEx.openFileEx(getActivity(), localFile.getFile(), false, 0, false);
                                }else{
                                    Toast.makeText(getActivity().getBaseContext(),"Failed to download " + localFile.getName(),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.default_buttons_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Prefills the current name; an empty input sends nothing, and any completed rename walks
     * currentPath again whatever the result.
     */
    private void renameFile(final FileDataGDrive fileData) {
        AlertDialog.Builder editalert = new AlertDialog.Builder(getActivity());
        editalert.setTitle(R.string.common_rename_file_title);
        editalert.setMessage(R.string.common_rename_file_name);

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        input.setText(fileData.getName());
        input.setLayoutParams(lp);
        editalert.setView(input);

        editalert.setNegativeButton(R.string.action_storno,null);
        editalert.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if(input.getText().length() >= 1) {
                        fileData.remoteFile.renameAsync(input.getText().toString(), new Task<Boolean>() {
                                    @Override
                                    public void onCompleted(Boolean result) {
                                        //reload current dir
                                        loadData(currentPath, false);
                                    }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        editalert.show();
    }

    /**
     * Starts the Drive deletion; on completion the listing is refreshed from currentRemoteDir as
     * it is when the callback runs.
     */
    private void deleteFile(FileDataGDrive fileData,Boolean reload) {
        fileData.remoteFile.deleteAsync(new Task<Boolean>() {
                    @Override
                    public void onCompleted(Boolean result) {
                        //reload current dir
                        loadDataGDrive(currentRemoteDir);
                    }
        });
    }

    /**
     * Creates a folder with the typed name inside currentRemoteDir through storageProvider; an
     * empty name is ignored, and the refresh lists currentRemoteDir again, which counts as a
     * reload, so currentPath is kept.
     */
    @Override
    public void addDir() {
        AlertDialog.Builder editalert = new AlertDialog.Builder(getActivity());
        editalert.setTitle(R.string.common_add_dir_title);
        editalert.setMessage(R.string.common_add_dir_label);

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        editalert.setView(input);


        editalert.setNegativeButton(R.string.action_storno,null);
        editalert.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if(input.getText().length() >= 1) {
                        storageProvider.createAsync(currentRemoteDir,input.getText().toString(),new Task<RemoteFile>() {
                            @Override
                            public void onCompleted(RemoteFile result) {
                                loadDataGDrive(currentRemoteDir);
                            }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        editalert.show();

    }

    @Override
    public Boolean goParent(){
        // At the root it returns false, so MainActivity asks to exit. Otherwise true unless
        // loadData throws this exception while still on the calling thread. Failures during the
        // background walk are not reported here.
        Boolean retval = false;
        // Example: from "/a/b/" the call walks "a" only and lists "/a/"; from "/a/" it lists the
        // root.
        if(currentPath == null || currentPath.equals("/"))
            return retval;

        try {
            loadData(currentPath, true);
            retval = true;
        }catch (ArrayIndexOutOfBoundsException iex){
            retval = false;
        }
        return retval;
    }


    @Override
    public void pasteFromClipBoard(){
        // Pasted entries land in the folder currently listed, through the Drive provider.
        App.clipboardData.pasteInGDrive(getActivity(),this, currentRemoteDir,gdrive);
    }

    /**
     * Inner class binding a display entry to its Drive RemoteFile, which the open, rename, delete
     * and folder-click paths act on.
     */
    public class FileDataGDrive extends FileData {
        public RemoteFile remoteFile = null;

        public FileDataGDrive(String name, String path, Long size, Long lastModified, int type, RemoteFile remoteFile){
            super(name,path,size,lastModified,type);
            this.remoteFile = remoteFile;
        }
    }

}
