/*
 * Browses a shared network folder over SMB and lets the user open, rename, delete, copy, cut,
 * paste and bookmark its entries. Connection details come from the fragment arguments, and the
 * current folder can be restored from saved state; onCreateView then builds the NTLM credentials
 * and calls loadData. loadData turns currentDir into an SmbFile and starts a FillDirShareThread,
 * which sends entries back through setDataToList; that method rebuilds the adapter on the UI
 * thread. Rename, delete and create-folder run on their own threads and call loadData again when
 * they finish. currentDir, currentSmbFile and auth are shared by navigation, paste and every SMB
 * operation.
 */
package cz.dortedex.cofile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import cz.dortedex.cofile.App;
import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.adapters.FileShareAdapter;
import cz.dortedex.cofile.files.ClipboardData;
import cz.dortedex.cofile.net.FillDirShareThread;
import cz.dortedex.cofile.net.ShareFileOpen;
import cz.dortedex.jslib.crypt.CryptText;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.net.NetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class ShareListFragment extends CoFileFragment implements DirInterface {

    /**
     * Rebuilt on every setDataToList call; the click and selection listeners always read from
     * whichever adapter was set last.
     */
    private FileShareAdapter fileShareAdapter;

    private View mainView = null;

    /**
     * Connection settings taken from the fragment arguments; each stays an empty string when its
     * key is absent.
     */
    String computerName = "";
    String domain = "";
    String userName = "";
    String password = "";

    private TextView textViewDataFound;
    private ListView listViewDir;
    private GridView gridViewDir;

    /**
     * Holds the most recently started listing thread; a new one is created on every loadData call.
     */
    private Thread m_updateThread;

    private SharedPreferences preference;

    /**
     * SMB location of the folder last passed to loadData; goParent derives the parent folder from
     * it.
     */
    private SmbFile currentSmbFile = null;

    /**
     * Credentials built once in onCreateView from domain, userName and password, then passed to
     * every SmbFile and to the shared clipboard. No credentials are built when Wi-Fi is off.
     */
    private NtlmPasswordAuthentication auth = null;

    private String currentDir = "";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        preference = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mainView = inflater.inflate(R.layout.fragment_dir_list, container, false);

        // Arguments are read before saved state, so a restored "current_dir" replaces the
        // "shared_dir" argument.
        processBundle(); // read fragment arguments

        initInstance(savedInstanceState); // try to recreate instance when fragment killed but restored by Android

        initComponents(); // set component to class variables

        // Without Wi-Fi no credentials are built and no listing starts; only the error text and
        // the folder name in the activity header are shown.
        if (!NetUtils.isWifiConnected(getActivity())) {

            showInfoText(mainView, getString(R.string.common_wifi_not_connected), R.drawable.ic_state_error);

            showBackDir(currentDir);
            return mainView;
        } else {
            try {
                // A failure here is shown in the view, but loading still goes ahead with auth left
                // null.
                auth = new NtlmPasswordAuthentication(domain, userName, password);
            } catch (final Exception e) {
                showError(e.getMessage());
            }

            loadData(currentDir);
        }

        return mainView;
    }

    /**
     * Copies the optional connection arguments into fields; each key is checked on its own, so a
     * missing key keeps the field's previous value.
     */
    public void processBundle() {
        final Bundle extras = getArguments();
        if ((extras != null) && extras.containsKey("computer_name")) {
            computerName = extras.getString("computer_name");
        }
        if ((extras != null) && extras.containsKey("domain")) {
            domain = extras.getString("domain");
        }
        if ((extras != null) && extras.containsKey("shared_dir")) {
            currentDir = extras.getString("shared_dir");
        }
        if ((extras != null) && extras.containsKey("user_name")) {
            userName = extras.getString("user_name");
        }
        if ((extras != null) && extras.containsKey("user_passw")) {
            password = extras.getString("user_passw");
        }

        if ((extras != null) && extras.containsKey("shared_dir")) {
            final String dirTmp = extras.getString("shared_dir");
            try {
                currentDir = dirTmp;
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Restores the folder the user was browsing before the fragment was recreated; a null bundle
     * or missing key leaves currentDir as set from the arguments.
     */
    public void initInstance(final Bundle savedInstanceState) {
        if ((savedInstanceState != null) && savedInstanceState.containsKey("current_dir")) {
            final String dirCurrent = savedInstanceState.getString("current_dir");
            currentDir = dirCurrent;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by initInstance when Android recreates the fragment.
        outState.putString("current_dir", currentDir);
    }

    /**
     * Needs mainView to be inflated first; called from onCreateView after the arguments and saved
     * state are processed.
     */
    private void initComponents() {
        textViewDataFound = (TextView) mainView.findViewById(R.id.textViewDataFound);
        listViewDir = (ListView) mainView.findViewById(R.id.listViewDir);
        gridViewDir = (GridView) mainView.findViewById(R.id.gridViewDir);

        initListView();
    }

    private void initListView() {
        // Both views allow modal multi-select, so a long press opens an action mode handled by the
        // listeners below; only one of the views is visible at a time (see setDataToList).
        listViewDir.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridViewDir.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                final FileData fileData = fileShareAdapter.getItem(position);

                // Parent and folder entries navigate by replacing currentDir with the entry's full
                // path; any other type goes to the download-and-open dialog.
                if ((fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT) || (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER)) {
                    currentDir = fileData.getPath();
                    loadData(currentDir);
                } else {
                    openFile(fileData);
                }

            }
        });
        gridViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                final FileData fileData = fileShareAdapter.getItem(position);

                if ((fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT) || (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER)) {
                    currentDir = fileData.getPath();
                    loadData(currentDir);
                } else {
                    openFile(fileData);
                }

            }
        });

        listViewDir.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Selected count as reported by the adapter, shown in the action mode title.
            private int nr = 0;

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                fileShareAdapter.clearSelection();
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                // The menu gets only copy and delete entries; each is set to stay in the overflow.
                nr = 0;
                final MenuItem copy = menu.add(0, R.id.action_copy, 0, R.string.action_copy);
                copy.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                final MenuItem delete = menu.add(0, R.id.action_delete, 0, R.string.action_delete);
                delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

                // The selection is read before it is cleared, because the delete branch uses this
                // set later inside the confirmation dialog.
                final Set<FileData> fileDataSet = fileShareAdapter.getCurrentCheckedPosition();

                nr = 0;
                fileShareAdapter.clearSelection();

                switch (item.getItemId()) {
                    case R.id.action_copy:
                        final ArrayList<FileData> listFiles = new ArrayList<>();
                        for (final FileData fileDataCurrent : fileDataSet) {
                            listFiles.add(fileDataCurrent);
                        }

                        // Copy stores the selected entries and the current credentials in the
                        // app-wide clipboard, then enables paste in the main activity so the files
                        // can be pasted elsewhere.
                        App.clipboardData.addShareFiles(listFiles, ClipboardData.OPERATION_COPY, auth);

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).updateMenuPaste(true);
                        }
                        break;
                    case R.id.action_cut:
                        final ArrayList<FileData> listFilesCut = new ArrayList<>();
                        for (final FileData fileDataCurrent : fileDataSet) {
                            listFilesCut.add(fileDataCurrent);
                        }

                        App.clipboardData.addShareFiles(listFilesCut, ClipboardData.OPERATION_CUT, auth);

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).updateMenuPaste(true);
                        }
                        break;
                    case R.id.action_delete:
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle(R.string.app_name);
                        alertDialog.setMessage(R.string.confirm_multi_delete).setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {

                                final ArrayList<FileData> listFiles = new ArrayList<>();
                                for (final FileData fileDataCurrent : fileDataSet) {
                                    listFiles.add(fileDataCurrent);
                                }

                                // Deletion happens only after the user confirms, on a background
                                // thread in deleteFiles.
                                deleteFiles(listFiles);
                            }
                        }).setNegativeButton(R.string.default_buttons_no, null).show();
                        break;
                }
                // The action mode is closed for every action; returning false reports the click as
                // not consumed.
                mode.finish();
                fileShareAdapter.clearSelection();
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {

                final FileData fileData = fileShareAdapter.getItem(position);
                // updateSelection returns the new number of selected entries, e.g. unchecking the
                // last one of two gives 1, then 0.
                nr = fileShareAdapter.updateSelection(fileData, checked);

                mode.setTitle(getString(R.string.panel_bar_selected, nr));
                // When the count reaches 0 the action mode closes itself rather than staying open
                // with nothing selected.
                if (nr == 0) {
                    mode.finish();
                    fileShareAdapter.clearSelection();
                }
            }
        });

        // Same behaviour as the list listener, applied to the grid layout.
        gridViewDir.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            private int nr = 0;

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                fileShareAdapter.clearSelection();
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                nr = 0;
                final MenuItem copy = menu.add(0, R.id.action_copy, 0, R.string.action_copy);
                copy.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                final MenuItem delete = menu.add(0, R.id.action_delete, 0, R.string.action_delete);
                delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

                final Set<FileData> fileDataSet = fileShareAdapter.getCurrentCheckedPosition();

                nr = 0;
                fileShareAdapter.clearSelection();

                switch (item.getItemId()) {
                    case R.id.action_copy:
                        final ArrayList<FileData> listFiles = new ArrayList<>();
                        for (final FileData fileDataCurrent : fileDataSet) {
                            listFiles.add(fileDataCurrent);
                        }

                        App.clipboardData.addShareFiles(listFiles, ClipboardData.OPERATION_COPY, auth);

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).updateMenuPaste(true);
                        }
                        break;
                    case R.id.action_cut:
                        final ArrayList<FileData> listFilesCut = new ArrayList<>();
                        for (final FileData fileDataCurrent : fileDataSet) {
                            listFilesCut.add(fileDataCurrent);
                        }

                        App.clipboardData.addShareFiles(listFilesCut, ClipboardData.OPERATION_CUT, auth);

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).updateMenuPaste(true);
                        }
                        break;
                    case R.id.action_delete:
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle(R.string.app_name);
                        alertDialog.setMessage(R.string.confirm_multi_delete).setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {

                                final ArrayList<FileData> listFiles = new ArrayList<>();
                                for (final FileData fileDataCurrent : fileDataSet) {
                                    listFiles.add(fileDataCurrent);
                                }

                                deleteFiles(listFiles);
                            }
                        }).setNegativeButton(R.string.default_buttons_no, null).show();
                        break;
                }
                mode.finish();
                fileShareAdapter.clearSelection();
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {

                final FileData fileData = fileShareAdapter.getItem(position);
                nr = fileShareAdapter.updateSelection(fileData, checked);

                mode.setTitle(getString(R.string.panel_bar_selected, nr));
                if (nr == 0) {
                    mode.finish();
                    fileShareAdapter.clearSelection();
                }
            }
        });

    }

    /**
     * Receives a finished listing and swaps it into the visible view; an empty list shows the "no
     * data" text and hides both list and grid.
     */
    public void setDataToList(final ArrayList<FileData> fileDataList) {

        // View updates are posted to the UI thread so this method can be called from a background
        // loader. A fragment detached meanwhile (screen left) has no activity and drops the list.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Checked again inside the posted task because the fragment may have been detached
                // between posting and running.
                if (getActivity() == null) {
                    return;
                }

                // Stops the activity spinner that loadData started.
                getActivity().setProgressBarIndeterminateVisibility(false);

                // The "main_show_list" preference, true by default, selects both the row layout
                // and which of the list or grid gets the adapter.
                final Boolean showList = preference.getBoolean("main_show_list", true);

                fileShareAdapter = new FileShareAdapter(ShareListFragment.this, showList ? R.layout.comp_file_column_list_row : R.layout.comp_file_column_grid_row, fileDataList, true, computerName);

                if (fileDataList.size() == 0) {
                    textViewDataFound.setVisibility(View.VISIBLE);

                    listViewDir.setVisibility(View.GONE);
                    gridViewDir.setVisibility(View.GONE);

                } else {
                    textViewDataFound.setVisibility(View.GONE);

                    if (showList) {
                        listViewDir.setAdapter(fileShareAdapter);
                        listViewDir.setVisibility(View.VISIBLE);
                        gridViewDir.setVisibility(View.GONE);
                    } else {
                        gridViewDir.setAdapter(fileShareAdapter);
                        listViewDir.setVisibility(View.GONE);
                        gridViewDir.setVisibility(View.VISIBLE);
                    }
                }
            }

        });
    }

    /**
     * Starts loading a folder. A null argument reloads currentDir; otherwise the argument becomes
     * the new currentDir.
     */
    @Override
    public void loadData(String fileParent) {

        if (fileParent == null) {
            fileParent = currentDir;
        } else {
            currentDir = fileParent;
        }

        try {
            if (fileParent.startsWith("smb://")) {
                currentSmbFile = new SmbFile(fileParent, auth);
            } else {
                currentSmbFile = new SmbFile("smb://" + computerName + "/" + fileParent + "/", auth);
            }

        } catch (final Exception e) {
        }

        // The spinner stays on until setDataToList runs on the UI thread; getActivity() must not
        // be null here, so loadData is called only while attached.
        getActivity().setProgressBarIndeterminateVisibility(true);

        // The listing runs off the UI thread and reports back through this fragment.
        m_updateThread = new Thread(new FillDirShareThread(this, currentSmbFile));
        m_updateThread.start();

    }

    /**
     * Posts the given path to the main activity's folder title; nothing happens when the fragment
     * is detached or the host is another activity.
     */
    public void showBackDir(final String publicPath) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateFolderName(publicPath);
                }

            }
        });
    }

    /**
     * Shows a message with the error icon in place of the listing, on the UI thread; may be called
     * from any thread.
     */
    public void showError(final String errorMsg) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                showInfoText(mainView, errorMsg, R.drawable.ic_state_error);
            }
        });
    }

    /**
     * Handles an action chosen from a single entry's popup menu; unknown ids are ignored.
     */
    public void processPopupMenuItemAction(final FileData fileData, final int actionId) {
        switch (actionId) {
            case R.id.action_open:
                // Anything that is not a plain file, such as a folder or parent entry, is opened
                // by navigating into it.
                if (fileData.getObjectType() == FileData.OBJECT_TYPE_FILE) {
                    openFile(fileData);
                } else {
                    currentDir = fileData.getPath();
                    loadData(currentDir);
                }
                break;
            case R.id.action_rename:
                renameFile(fileData);
                break;
            case R.id.action_copy:

                final ArrayList<FileData> listFiles = new ArrayList<>();
                listFiles.add(fileData);

                App.clipboardData.addShareFiles(listFiles, ClipboardData.OPERATION_COPY, auth);

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateMenuPaste(true);
                }
                break;
            case R.id.action_cut:
                final ArrayList<FileData> listFilesCut = new ArrayList<>();
                listFilesCut.add(fileData);

                App.clipboardData.addShareFiles(listFilesCut, ClipboardData.OPERATION_CUT, auth);

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateMenuPaste(true);
                }
                break;
            case R.id.action_add_favorite:

                // Looks for an existing share favourite with the same path, type and computer; a
                // match shows a toast and returns from the method without inserting.
                final Cursor favCursor = getActivity().getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite, "directory= ? AND type= ? AND computer_name= ?", new String[]{fileData.getPath(), String.valueOf(DbAdapter.FAV_TYPE_SHARE), computerName}, null);
                if (favCursor.moveToFirst()) {
                    Toast.makeText(getActivity(), getString(R.string.common_favorite_exists), Toast.LENGTH_SHORT).show();
                    favCursor.close();
                    return;
                }
                favCursor.close();

                // insert favorite
                final ContentValues values = new ContentValues();
                values.put("name", fileData.getName());
                values.put("type", DbAdapter.FAV_TYPE_SHARE);
                values.put("directory", fileData.getPath());
                values.put("computer_name", computerName);
                values.put("domain", domain);
                values.put("user_name", userName);
                // The password is stored encrypted through CryptText rather than as typed.
                final String passw = CryptText.encrypt("cz.dortedex.cofile", null, password);
                values.put("user_passw", passw);

                getActivity().getContentResolver().insert(DbContract.CONTENT_URI_INSERT_FAVORITE, values);

                // After inserting, the listing is reloaded and the main activity reloads its
                // favourites and opens the drawer so the new entry is visible.
                loadData(currentDir);

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).loadFavorites();
                    ((MainActivity) getActivity()).openDrawer();
                }

                break;
            case R.id.action_delete:

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.app_name);
                alertDialog.setMessage(R.string.confirm_delete).setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Deletion starts only after confirmation and runs on a background thread.
                        deleteFile(fileData);
                    }
                }).setNegativeButton(R.string.default_buttons_no, null).show();

                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation, then downloads the remote file into the app's temporary directory
     * under the same name and hands it to ShareFileOpen to open.
     */
    private void openFile(final FileData fileData) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(fileData.getName());
        builder.setMessage(getString(R.string.confirm_downaload_and_open));
        builder.setPositiveButton(getString(R.string.default_buttons_yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();

                try {
                    final SmbFile smbFile = new SmbFile(fileData.getPath(), auth);

                    final File localFile = new File(Const.getAppTmpDir(), fileData.getName());
                    // The local copy is marked for deletion when the JVM exits.
                    localFile.deleteOnExit();
                    final ShareFileOpen shareFileDownload = new ShareFileOpen(getActivity(), smbFile, localFile, auth);
                    // Any failure while building the SMB or local file objects is only printed; no
                    // message reaches the user.
                    shareFileDownload.execute("");
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.default_buttons_no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Shows a text field prefilled with the current name; an empty entry does nothing. Otherwise
     * the rename runs on a background thread.
     */
    private void renameFile(final FileData fileData) {

        final AlertDialog.Builder editalert = new AlertDialog.Builder(getActivity());

        editalert.setTitle(R.string.common_rename_file_title);
        editalert.setMessage(R.string.common_rename_file_name);

        final EditText input = new EditText(getActivity());
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setText(fileData.getName());
        input.setLayoutParams(lp);
        editalert.setView(input);

        editalert.setNegativeButton(R.string.action_storno, null);

        editalert.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                try {
                    if (input.getText().length() >= 1) {
                        final Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    final SmbFile smbFile = new SmbFile(fileData.getPath(), auth);

                                    // replace only the last occurrence of the name, i.e. the file itself
                                    String newFileName = fileData.getPath();
                                    final int nameIndex = newFileName.lastIndexOf(fileData.getName());
                                    if (nameIndex >= 0) {
                                        newFileName = newFileName.substring(0, nameIndex) + input.getText() + newFileName.substring(nameIndex + fileData.getName().length());
                                    }
                                    smbFile.renameTo(new SmbFile(newFileName, auth));

                                    // The listing is refreshed, on the UI thread, only after a
                                    // successful rename; on failure the exception skips this.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadData(currentDir);
                                        }
                                    });
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        thread.start();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        editalert.show();
    }

    /**
     * Deletes one remote entry on a background thread, then reloads the current folder on the UI
     * thread.
     */
    private void deleteFile(final FileData fileData) {
        try {
            final Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        final SmbFile smbFile = new SmbFile(fileData.getPath(), auth);
                        // The refresh below (on the UI thread) runs only if the delete did not
                        // throw.
                        smbFile.delete();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadData(currentDir);
                            }
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the entries in order in one background thread. Because the loop is inside the try,
     * the first failure stops the remaining deletes and the reload.
     */
    private void deleteFiles(final ArrayList<FileData> listFiles) {
        try {
            final Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {

                        for (final FileData fileDataCurrent : listFiles) {
                            final SmbFile smbFile = new SmbFile(fileDataCurrent.getPath(), auth);
                            smbFile.delete();
                        }
                        // The refresh runs only after every delete in the list has succeeded.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadData(currentDir);
                            }
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addDir() {

        // Captured now so the new folder goes under the folder shown when the dialog opened, even
        // if the user navigates before confirming.
        final String parentDir = currentDir;

        final AlertDialog.Builder editalert = new AlertDialog.Builder(getActivity());

        editalert.setTitle(R.string.common_add_dir_title);
        editalert.setMessage(R.string.common_add_dir_label);

        final EditText input = new EditText(getActivity());
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        editalert.setView(input);

        editalert.setNegativeButton(R.string.action_storno, null);

        editalert.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                try {
                    // Empty names are ignored; anything else is created on a background thread.
                    if (input.getText().length() >= 1) {
                        final Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Same rule as loadData: until a folder is entered, parentDir
                                    // is the computer's shared folder, not an smb:// URL.
                                    String newDirPath = parentDir.startsWith("smb://") ? parentDir : "smb://" + computerName + "/" + parentDir;

                                    if (!newDirPath.endsWith("/")) {
                                        newDirPath += "/";
                                    }

                                    newDirPath += input.getText();

                                    final SmbFile smbFile = new SmbFile(newDirPath, auth);
                                    // mkdirs also creates any missing intermediate folders.
                                    smbFile.mkdirs();

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The listing is refreshed only when the host is the
                                            // main activity.
                                            if (getActivity() instanceof MainActivity) {
                                                loadData(currentDir);
                                            }
                                        }
                                    });

                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        thread.start();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        editalert.show();
    }

    @Override
    public Boolean goParent() {

        Boolean retval = false;

        try {

            if ((currentSmbFile.getParent() == null) || currentSmbFile.getParent().equalsIgnoreCase("smb://")) {
                retval = false;
            } else {

                currentDir = currentSmbFile.getParent();

                loadData(currentDir);

                retval = true;
            }
        } catch (final Exception e) {
            retval = false;
        }

        return retval;
    }


    /**
     * Pastes the shared clipboard into the current folder, using the current credentials.
     */
    @Override
    public void pasteFromClipBoard() {

        // shared path can contain only domain or smb://computer/folder; currentDir is set even
        // when no listing was started (no Wi-Fi)
        String dir = currentDir;

        try {

            if (dir.startsWith("smb://")) {
                final SmbFile smbFIle = new SmbFile(dir, auth);
                dir = smbFIle.getPath();
            } else {
                final SmbFile smbFIle = new SmbFile("smb://" + computerName + "/" + dir + "/", auth);
                dir = smbFIle.getPath();
            }

        } catch (final Exception e) {
        }

        App.clipboardData.pasteInShare(getActivity(), dir, auth);
    }

}
