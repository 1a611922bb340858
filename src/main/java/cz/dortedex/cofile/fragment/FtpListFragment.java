package cz.dortedex.cofile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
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
import cz.dortedex.cofile.adapters.FileFtpAdapter;
import cz.dortedex.cofile.files.ClipboardData;
import cz.dortedex.cofile.net.FillDirFtpThread;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.crypt.CryptText;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.net.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Browses one FTP connection. The FTP twin of ShareListFragment: every network call (listing,
 * open, rename, delete, new folder) runs off the UI thread through the one FTPClient of this
 * fragment, and the view updates are posted back to the UI thread.
 */
public class FtpListFragment extends CoFileFragment implements DirInterface {

    private FileFtpAdapter fileFtpAdapter;

    private View mainView = null;

    String computerName = "";
    private int port = 21;
    String userName = "";
    String password = "";

    private TextView textViewDataFound;
    private ListView listViewDir;
    private GridView gridViewDir;

    private Thread m_updateThread;

    private SharedPreferences preference;

    /**
     * One client for the whole fragment. It is also handed to the clipboard, so it is not
     * disconnected when the fragment goes away: a later paste into the local list still reads
     * through it.
     */
    private final FTPClient ftpClient = new FTPClient();

    /**
     * The folder the server puts the user in after login; an empty current folder stands for it.
     */
    private volatile String homeDir = null;

    /**
     * The folder shown. "" is the start folder after login, otherwise an absolute path as the
     * server reports it (e.g. "/pub/docs").
     */
    private String currentDir = "";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        preference = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mainView = inflater.inflate(R.layout.fragment_dir_list, container, false);

        // Arguments first, so a current_dir saved before recreation overrides shared_dir. The
        // views are bound before loadData, because setDataToList writes to them.
        processBundle();

        initInstance(savedInstanceState);

        initComponents();

        if (!NetUtils.isWifiConnected(getActivity())) {
            showInfoText(mainView, getString(R.string.common_wifi_not_connected), R.drawable.ic_state_error);
            showBackDir(currentDir);
        } else {
            loadData(currentDir);
        }

        return mainView;
    }

    /**
     * Reads the connection from the arguments. A missing or 0 port means the standard FTP port
     * 21.
     */
    public void processBundle() {
        final Bundle extras = getArguments();
        if (extras == null) {
            return;
        }
        if (extras.containsKey("computer_name")) {
            computerName = extras.getString("computer_name");
        }
        port = extras.getInt("port", 21);
        if (port <= 0) {
            port = 21;
        }
        if (extras.containsKey("shared_dir") && (extras.getString("shared_dir") != null)) {
            currentDir = extras.getString("shared_dir");
        }
        if (extras.containsKey("user_name")) {
            userName = extras.getString("user_name");
        }
        if (extras.containsKey("user_passw")) {
            password = extras.getString("user_passw");
        }
    }

    /**
     * A directory saved before the fragment was killed takes precedence over the shared_dir
     * argument.
     */
    public void initInstance(final Bundle savedInstanceState) {
        if ((savedInstanceState != null) && savedInstanceState.containsKey("current_dir")) {
            currentDir = savedInstanceState.getString("current_dir");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_dir", currentDir);
    }

    private void initComponents() {
        textViewDataFound = (TextView) mainView.findViewById(R.id.textViewDataFound);
        listViewDir = (ListView) mainView.findViewById(R.id.listViewDir);
        gridViewDir = (GridView) mainView.findViewById(R.id.gridViewDir);

        initListView();
    }

    private void initListView() {
        // Multiple-modal choice lets a long press start the action mode.
        listViewDir.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridViewDir.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final FileData fileData = fileFtpAdapter.getItem(position);

                // Types 0 and 1 are folders, everything else is offered for download and open.
                if ((fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT) || (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER)) {
                    loadData(fileData.getPath());
                } else {
                    openFile(fileData);
                }
            }
        };
        listViewDir.setOnItemClickListener(itemClickListener);
        gridViewDir.setOnItemClickListener(itemClickListener);

        // Each view keeps its own selection count, so each gets its own listener.
        listViewDir.setMultiChoiceModeListener(new DirMultiChoiceModeListener());
        gridViewDir.setMultiChoiceModeListener(new DirMultiChoiceModeListener());
    }

    /**
     * The action mode of a long press: copy to the clipboard or delete the checked entries.
     */
    private class DirMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        private int nr = 0;

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            fileFtpAdapter.clearSelection();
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

            // Copied before the selection is cleared: clearSelection swaps the map, so this set
            // keeps the checked entries.
            final Set<FileData> fileDataSet = fileFtpAdapter.getCurrentCheckedPosition();
            final ArrayList<FileData> listFiles = new ArrayList<>(fileDataSet);

            nr = 0;
            fileFtpAdapter.clearSelection();

            switch (item.getItemId()) {
                case R.id.action_copy:
                    copyToClipboard(listFiles);
                    break;
                case R.id.action_delete:
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setMessage(R.string.confirm_multi_delete).setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            deleteFiles(listFiles);
                        }
                    }).setNegativeButton(R.string.default_buttons_no, null).show();
                    break;
                default:
                    break;
            }
            mode.finish();
            fileFtpAdapter.clearSelection();
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {

            final FileData fileData = fileFtpAdapter.getItem(position);
            nr = fileFtpAdapter.updateSelection(fileData, checked);

            mode.setTitle(getString(R.string.panel_bar_selected, nr));
            // Unchecking the last entry ends the action mode.
            if (nr == 0) {
                mode.finish();
                fileFtpAdapter.clearSelection();
            }
        }
    }

    // Handling FTP connection

    /**
     * Connects and logs in when the client is not connected, then changes to dir: null keeps the
     * working folder, "" is the start folder after login. A connection the server closed while
     * idle is opened once more. Called from worker threads only.
     *
     * @throws IOException when the server cannot be reached, refuses the login or the folder
     */
    public FTPClient getConnection(final String dir) throws IOException {
        synchronized (ftpClient) {
            final boolean wasConnected = ftpClient.isConnected();
            boolean changed;
            try {
                if (!wasConnected) {
                    connect();
                }
                changed = changeDir(dir);
            } catch (final IOException e) {
                if (!wasConnected) {
                    throw e;
                }
                e.printStackTrace();
                disconnectQuietly();
                connect();
                changed = changeDir(dir);
            }
            if (!changed) {
                throw new IOException(ftpClient.getReplyString());
            }
        }
        return ftpClient;
    }

    private void connect() throws IOException {
        // Read by the connect itself (FEAT/OPTS UTF8), so it is set before it.
        ftpClient.setAutodetectUTF8(true);
        // Milliseconds: 6 s to reach the server.
        ftpClient.setConnectTimeout(6000);
        ftpClient.connect(computerName, port);
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            final String reply = ftpClient.getReplyString();
            disconnectQuietly();
            throw new IOException(reply);
        }
        if (!ftpClient.login(userName, password)) {
            final String reply = ftpClient.getReplyString();
            disconnectQuietly();
            throw new IOException(reply);
        }
        // Seconds: a NOOP on the control connection every 5 minutes of a long transfer.
        ftpClient.setControlKeepAliveTimeout(300);
        // Milliseconds: a data connection silent for 5 minutes fails.
        ftpClient.setDataTimeout(300 * 1000);
        // 1024 * 1024 = 1 MiB transfer buffer.
        ftpClient.setBufferSize(1024 * 1024);
        // Passive mode: the client opens the data connections, which works from behind NAT.
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        homeDir = ftpClient.printWorkingDirectory();
    }

    private boolean changeDir(final String dir) throws IOException {
        if (dir == null) {
            return true;
        }
        final String target = (dir.length() == 0) ? homeDir : dir;
        if (target == null) {
            return true;
        }
        return ftpClient.changeWorkingDirectory(target);
    }

    private void disconnectQuietly() {
        try {
            ftpClient.disconnect();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parent folder of dir, or null at the top ("" or "/"). For example "/a/b" and "/a/b/"
     * give "/a/", "/a" gives "/", and a relative "pub" gives the start folder "".
     */
    static String getParentDir(final String dir) {
        if (dir == null) {
            return null;
        }
        String path = dir;
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.length() == 0) {
            return null;
        }
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    // Handling data

    public void setDataToList(final ArrayList<FileData> fileDataList) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                getActivity().setProgressBarIndeterminateVisibility(false);

                final Boolean showList = preference.getBoolean("main_show_list", true);

                // A new adapter for every listing, so no selection carries over to another
                // folder.
                fileFtpAdapter = new FileFtpAdapter(FtpListFragment.this, showList ? R.layout.comp_file_column_list_row : R.layout.comp_file_column_grid_row, fileDataList, true, computerName);

                if (fileDataList.size() == 0) {
                    textViewDataFound.setVisibility(View.VISIBLE);

                    listViewDir.setVisibility(View.GONE);
                    gridViewDir.setVisibility(View.GONE);

                } else {
                    textViewDataFound.setVisibility(View.GONE);

                    if (showList) {
                        listViewDir.setAdapter(fileFtpAdapter);
                        listViewDir.setVisibility(View.VISIBLE);
                        gridViewDir.setVisibility(View.GONE);
                    } else {
                        gridViewDir.setAdapter(fileFtpAdapter);
                        listViewDir.setVisibility(View.GONE);
                        gridViewDir.setVisibility(View.VISIBLE);
                    }
                }
            }

        });
    }

    /**
     * Lists dir (null: the current folder) on a worker thread. Call on the UI thread; workers use
     * reloadData.
     */
    @Override
    public void loadData(String fileParent) {

        if (fileParent == null) {
            fileParent = currentDir;
        } else {
            currentDir = fileParent;
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().setProgressBarIndeterminateVisibility(true);

        m_updateThread = new Thread(new FillDirFtpThread(this, currentDir));
        m_updateThread.start();
    }

    /**
     * Reloads the current folder from a worker thread.
     */
    private void reloadData() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadData(null);
            }
        });
    }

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
                getActivity().setProgressBarIndeterminateVisibility(false);
                showInfoText(mainView, errorMsg, R.drawable.ic_state_error);
            }
        });
    }

    private void copyToClipboard(final ArrayList<FileData> listFiles) {
        // 0 is copy; the client travels with the files so a later paste reads through it.
        App.clipboardData.addFtpFiles(listFiles, ClipboardData.OPERATION_COPY, ftpClient);

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateMenuPaste(true);
        }
    }

    public void processPopupMenuItemAction(final FileData fileData, final int actionId) {
        switch (actionId) {
            case R.id.action_open:
                // Only type 2 is opened as a file; every other type is entered as a folder.
                if (fileData.getObjectType() == FileData.OBJECT_TYPE_FILE) {
                    openFile(fileData);
                } else {
                    loadData(fileData.getPath());
                }
                break;
            case R.id.action_rename:
                renameFile(fileData);
                break;
            case R.id.action_copy:
                final ArrayList<FileData> listFiles = new ArrayList<>();
                listFiles.add(fileData);
                copyToClipboard(listFiles);
                break;
            case R.id.action_add_favorite:
                addFavorite(fileData);
                break;
            case R.id.action_delete:
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.app_name);
                alertDialog.setMessage(R.string.confirm_delete).setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        final ArrayList<FileData> listFiles = new ArrayList<>();
                        listFiles.add(fileData);
                        deleteFiles(listFiles);
                    }
                }).setNegativeButton(R.string.default_buttons_no, null).show();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the folder as a favourite of type 3 with the whole connection, the password
     * encrypted, as MainActivity reads it back.
     */
    private void addFavorite(final FileData fileData) {
        final Cursor favCursor = getActivity().getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite, "directory= ? AND type= ? AND computer_name= ?", new String[]{fileData.getPath(), String.valueOf(DbAdapter.FAV_TYPE_FTP), computerName}, null);
        if ((favCursor != null) && favCursor.moveToFirst()) {
            Toast.makeText(getActivity(), getString(R.string.common_favorite_exists), Toast.LENGTH_SHORT).show();
            favCursor.close();
            return;
        }
        if (favCursor != null) {
            favCursor.close();
        }

        final ContentValues values = new ContentValues();
        values.put("name", fileData.getName());
        values.put("type", DbAdapter.FAV_TYPE_FTP);
        values.put("directory", fileData.getPath());
        values.put("computer_name", computerName);
        values.put("port", port);
        values.put("user_name", userName);
        values.put("user_passw", CryptText.encrypt("cz.dortedex.cofile", null, password));

        getActivity().getContentResolver().insert(DbContract.CONTENT_URI_INSERT_FAVORITE, values);

        // The list is reloaded (the folder gets its favourite icon) and the drawer shows the new
        // entry.
        loadData(currentDir);

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).loadFavorites();
            ((MainActivity) getActivity()).openDrawer();
        }
    }

    private void openFile(final FileData fileData) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(fileData.getName());
        builder.setMessage(getString(R.string.confirm_downaload_and_open));
        builder.setPositiveButton(getString(R.string.default_buttons_yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();

                // Downloaded into the app temp folder under the remote name, then opened.
                final File localFile = new File(Const.getAppTmpDir(), fileData.getName());
                localFile.deleteOnExit();
                new FtpFileOpen(getActivity(), fileData, localFile).execute("");
            }
        });
        builder.setNegativeButton(getString(R.string.default_buttons_no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Downloads one file into localFile, then opens it unless the user cancelled or the transfer
     * failed. The FTP counterpart of ShareFileOpen.
     */
    private class FtpFileOpen extends AsyncTask<String, Long, Boolean> {
        private final Activity activity;
        private final FileData fileData;
        private final File localFile;
        private ProgressDialog progressDialog;
        private volatile boolean processRunning = true;
        private String errorMsg = null;

        FtpFileOpen(final Activity activity, final FileData fileData, final File localFile) {
            this.activity = activity;
            this.fileData = fileData;
            this.localFile = localFile;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(activity.getString(R.string.common_copy_process));
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.default_buttons_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    processRunning = false;
                }
            });
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(fileData.getName());
            progressDialog.show();
            // Keeps the orientation so a rotation does not recreate the activity under the task.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        @Override
        protected void onProgressUpdate(final Long... values) {
            // Total size, then the bytes downloaded so far.
            progressDialog.setMessage(FileUtilsEx.readableFileSize(fileData.getSize(), false) + "/" + FileUtilsEx.readableFileSize(values[0], false));
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            boolean retVal = false;
            try {
                synchronized (ftpClient) {
                    getConnection(null);
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    // The local file is opened first: once the transfer has started, the
                    // client must read its final reply before any other command.
                    final OutputStream os = new FileOutputStream(localFile);
                    final InputStream is = ftpClient.retrieveFileStream(fileData.getPath());
                    if (is == null) {
                        os.close();
                        errorMsg = ftpClient.getReplyString();
                        return false;
                    }
                    long totalBytesDownload = 0;
                    try {
                        final byte[] buffer = new byte[200 * 1024];
                        int noOfBytes;
                        while (processRunning && ((noOfBytes = is.read(buffer)) != -1)) {
                            os.write(buffer, 0, noOfBytes);
                            totalBytesDownload += noOfBytes;
                            publishProgress(totalBytesDownload);
                        }
                    } finally {
                        os.close();
                        is.close();
                    }
                    // Reads the transfer's final reply; a cancelled transfer ends with an abort
                    // reply and so gives false.
                    retVal = ftpClient.completePendingCommand();
                    if (!retVal) {
                        errorMsg = ftpClient.getReplyString();
                    }
                }
            } catch (final IOException e) {
                e.printStackTrace();
                errorMsg = e.getMessage();
            }
            return retVal && processRunning;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            progressDialog.cancel();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            if (result) {
                FileUtilsEx.openFileEx(activity, localFile, false, 0, false);
            } else {
                // A partial file is not left behind for a later open.
                localFile.delete();
                if (processRunning) {
                    showError(errorMsg);
                }
            }
        }
    }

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
                final String newName = input.getText().toString();
                // An empty or unchanged name is ignored and the dialog simply closes.
                if ((newName.length() == 0) || newName.equals(fileData.getName())) {
                    return;
                }
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            synchronized (ftpClient) {
                                getConnection(null);
                                // Same folder, new last path element.
                                final String path = fileData.getPath();
                                final String newPath = path.substring(0, path.lastIndexOf('/') + 1) + newName;
                                if (!ftpClient.rename(path, newPath)) {
                                    throw new IOException(ftpClient.getReplyString());
                                }
                            }
                            reloadData();
                        } catch (final Exception e) {
                            e.printStackTrace();
                            showError(e.getMessage());
                        }
                    }
                }).start();
            }
        });
        editalert.show();
    }

    /**
     * Deletes the entries on a worker thread, folders with all their contents. A failure does not
     * stop the others; the first error is shown and the list is reloaded either way.
     */
    private void deleteFiles(final ArrayList<FileData> listFiles) {
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                synchronized (ftpClient) {
                    for (final FileData fileDataCurrent : listFiles) {
                        try {
                            getConnection(null);
                            deleteRemote(fileDataCurrent.getPath(), fileDataCurrent.getObjectType() == FileData.OBJECT_TYPE_FOLDER);
                        } catch (final Exception e) {
                            e.printStackTrace();
                            if (error == null) {
                                error = e.getMessage();
                            }
                        }
                    }
                }
                reloadData();
                if (error != null) {
                    showError(error);
                }
            }
        }).start();
    }

    /**
     * Deletes a file, or a folder after its contents (depth first).
     */
    private void deleteRemote(String path, final boolean isDir) throws IOException {
        if (isDir) {
            while ((path.length() > 1) && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            final FTPFile[] subFiles = ftpClient.listFiles(path);
            if (subFiles != null) {
                for (final FTPFile aFile : subFiles) {
                    final String name = aFile.getName();
                    if (name.equals(".") || name.equals("..")) {
                        continue;
                    }
                    deleteRemote(path + "/" + name, aFile.isDirectory());
                }
            }
            if (!ftpClient.removeDirectory(path)) {
                throw new IOException(ftpClient.getReplyString());
            }
        } else if (!ftpClient.deleteFile(path)) {
            throw new IOException(ftpClient.getReplyString());
        }
    }

    @Override
    public void addDir() {

        // The target folder is captured when the dialog opens, so browsing elsewhere before
        // confirming does not move the new folder.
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
                final String name = input.getText().toString();
                if (name.length() == 0) {
                    return;
                }
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            synchronized (ftpClient) {
                                // Made inside the folder, so "" (the start folder) works too.
                                getConnection(parentDir);
                                if (!ftpClient.makeDirectory(name)) {
                                    throw new IOException(ftpClient.getReplyString());
                                }
                            }
                            reloadData();
                        } catch (final Exception e) {
                            e.printStackTrace();
                            showError(e.getMessage());
                        }
                    }
                }).start();
            }
        });
        editalert.show();
    }

    /**
     * One folder up; false at the top ("" or "/"), so MainActivity returns to the connections.
     */
    @Override
    public Boolean goParent() {
        final String parentDir = getParentDir(currentDir);
        if (parentDir == null) {
            return false;
        }
        loadData(parentDir);
        return true;
    }

    @Override
    public void pasteFromClipBoard() {
        // The paste tasks build "target/name", so the folder goes without a trailing slash; the
        // start folder is the one the server reported after login.
        String dir = currentDir;
        if (dir.length() == 0) {
            dir = (homeDir != null) ? homeDir : "/";
        }
        while ((dir.length() > 1) && dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }

        App.clipboardData.pasteInFtp(getActivity(), dir, ftpClient);
    }

}
