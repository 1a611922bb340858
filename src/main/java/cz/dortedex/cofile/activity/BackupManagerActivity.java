/*
 * Lists the database backups kept in the app's backup folder and lets the user create, restore,
 * delete and rename them. onCreate opens the database helper and fills the list through loadData
 * only when external storage is mounted; otherwise a dialog closes the screen. loadData rebuilds
 * fileList and a new BackupAdapter over it after every change, and the context menu indexes
 * fileList by row position, so both must come from the same load. sortType is set from the options
 * menu and picks the order that loadData applies.
 */
package cz.dortedex.cofile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.R;
import cz.dortedex.jslib.Const;
import cz.dortedex.jslib.adapters.BackupAdapter;
import cz.dortedex.jslib.adapters.BackupData;
import cz.dortedex.jslib.compress.ZipCompress;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.sqlite.DbOper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class BackupManagerActivity extends AppCompatActivity {
    /**
     * Opened in onCreate only when storage is mounted; its getDbPath is the source for backups and
     * the target for restores.
     */
    private DbAdapter mDbHelper;

    private ListView mListView;
    /**
     * Replaced, not cleared, by each loadData; row positions in the list view index straight into
     * it.
     */
    private List<BackupData> fileList = new ArrayList<BackupData>();

    /**
     * Item IDs that onContextItemSelected switches on to tell restore, delete and rename apart.
     */
    private static final int RESTORE_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 10;
    private static final int RENAME_ID = Menu.FIRST + 20;

    /**
     * 0 sorts by name, 1 by modification time, and any other value by file size;
     * onCreateOptionsMenu reads it to tick the matching item.
     */
    private int sortType = 0;

    /**
     * Rebuilt by loadData; the click listener and onCreateContextMenu set its selected position to
     * highlight a row.
     */
    BackupAdapter fileListAdapter;
    /** Gets a reference to the {@link ListView} being used, if needed */
    protected ListView getListView() {
        // Looked up once by the framework id android.R.id.list and cached, so the layout must hold
        // a list with that id.
        if (mListView == null) {
            mListView = (ListView) findViewById(android.R.id.list);
        }
        return mListView;
    }
    /**
     * Sets the list adapter for the {@link ListView} being used..
     * @param adapter
     */
    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }
    /**
     * Gets the list adapter associated with the {@link ListView} being used, if needed.
     */
    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        // Once header or footer views are added, the list wraps the real adapter, so it is
        // unwrapped to return the one set through setListAdapter.
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String state = Environment.getExternalStorageState();
        // Backups live under the app directory, so the screen is only built when storage is
        // mounted.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            setContentView(R.layout.activity_backup_manager);

            mDbHelper = new DbAdapter(this);
            mDbHelper.open();

            initComponents();
            loadData();

            // Long-pressing a row now opens the restore, delete and rename menu.
            registerForContextMenu(getListView());
        } else {
            // storage is not accessible
            new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setMessage(R.string.backup_alert_strorage_unmouted)
                .setNeutralButton(R.string.action_storno, new DialogInterface.OnClickListener() {
                    // Cancelling is disabled, so this button is the only way out of the dialog and
                    // it closes the screen.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BackupManagerActivity.this.finish();
                    }
                })
                .show();
        }
    }

    @Override
    protected void onDestroy() {
        // The database is opened in onCreate only when storage was mounted.
        if (mDbHelper != null) mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.backup, menu);

        // The menu is inflated fresh, so the tick for the current order is set here from sortType.
        if (sortType == 0) {
            menu.findItem(R.id.action_sort_by_name).setChecked(true);
        } else if (sortType == 1) {
            menu.findItem(R.id.action_sort_by_date).setChecked(true);
        } else  if (sortType == 2) {
            menu.findItem(R.id.action_sort_by_size).setChecked(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_backup) {
            // Formats with the pattern dd.MM.yyyy HH:mm:ss; removing the colons and turning the
            // space into an underscore gives a name shaped like dd.MM.yyyy_HHmmss.db that is
            // usable as a file name.
            String fileNameNew = DateOper.reformatDateTime(null, "dd.MM.yyyy HH:mm:ss");
            fileNameNew += ".db";
            fileNameNew = fileNameNew.replace(":", "");
            fileNameNew = fileNameNew.replace(" ", "_");
            String outPath = Const.getAppDir(this) + "backup/" +fileNameNew;

            // Copies the live database to the timestamped path before it is zipped.
            DbOper.dbBackup(mDbHelper.getDbPath(), outPath);

            // Same path with the extension swapped, so the archive sits next to the copy.
            String zipFileName = outPath.replace(".db", ".zip");

            ArrayList<FileData> fileList = new ArrayList<FileData>();
            FileData fd = new FileData(fileNameNew, outPath, 0L, 0L, FileData.OBJECT_TYPE_FILE);
            fd.setSelected(true);
            fileList.add(fd);
            ZipCompress.compressZip(fileList, zipFileName, null);
            // The uncompressed copy is removed so only the .zip remains in the folder.
            new File(outPath).delete();

            // Reloads so the new archive shows up at once.
            loadData();
            Toast.makeText(this, R.string.backup_backup_complette, Toast.LENGTH_LONG).show();
            return true;
        } else if (id == R.id.action_sort_by_name) {
            // Each sort choice stores the order, ticks the item and reloads, because the order is
            // only applied inside loadData.
            sortType = 0;
            item.setChecked(true);
            loadData();
            return true;
        } else if (id == R.id.action_sort_by_date) {
            sortType = 1;
            item.setChecked(true);
            loadData();
            return true;
        } else if (id == R.id.action_sort_by_size) {
            sortType = 2;
            item.setChecked(true);
            loadData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Highlights the long-pressed row while its menu is open.
        fileListAdapter.setmSelectedPosition(info.position);
        fileListAdapter.notifyDataSetChanged();

        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, RESTORE_ID, 0, R.string.action_restore);
        menu.add(0, DELETE_ID, 0, R.string.action_delete);
        menu.add(0, RENAME_ID, 0, R.string.action_rename);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Works because fileList and the adapter come from the same loadData call, so positions
        // match one to one.
        final BackupData fileInfo = fileList.get(info.position);

        switch (item.getItemId()) {
            case RESTORE_ID:
                restoreDatabase(fileInfo.getPath());
                return true;
            case RENAME_ID:
                AlertDialog.Builder editalert = new AlertDialog.Builder(this);

                editalert.setTitle(R.string.backup_rename_title);
                editalert.setMessage(R.string.backup_rename_file);

                final EditText input = new EditText(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

                // The field starts with the name shown in the list, which lacks the .db or .zip
                // extension.
                input.setText(fileInfo.getFileName());
                input.setLayoutParams(lp);
                editalert.setView(input);

                editalert.setNegativeButton(R.string.action_storno, null);
                editalert.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // An empty entry leaves the file untouched.
                            if (input.getText().length() >= 1) {
                                File current = new File(fileInfo.getPath());

                                // Only the name part is replaced inside the real file name, so the
                                // extension survives: for backup1.zip with the shown name backup1
                                // and the input old, the new path is the same folder plus old.zip.
                                String newFileName = current.getParent() + "/" + current.getName().replace(fileInfo.getFileName(), input.getText());
                                current.renameTo(new File(newFileName));

                                // Reloads so the list shows the new name in its sorted place.
                                loadData();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                editalert.show();

                return true;
            case DELETE_ID:
                deleteDatabaseFile(fileInfo.getPath());
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Empty hook; onCreate calls it before loadData.
     */
    private void initComponents() {

    }

    /**
     * Restoring replaces the current database, so it runs only after the user confirms.
     */
    private void restoreDatabase(final String restoreFile) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.confirm_restore)
            .setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Boolean isRestore = false;

                    List<String> tables = new ArrayList<String>();

                    // An archive is unpacked first because dbRestore is given the path of a .db
                    // file.
                    if (restoreFile.endsWith(".zip")) {
                        File zipFile = new File(restoreFile);
                        // The archive is unpacked next to itself, and the restore reads its .db
                        // entry, which keeps the backup's first name when the zip is renamed.
                        ZipCompress.unpackZip(zipFile.getParent() + "/", zipFile.getName());
                        // Fallback when no .db entry is found: the zip path with .zip swapped for
                        // .db.
                        String newRestoreFile = restoreFile.replace(".zip", ".db");
                        try {
                            // Scans the archive's entries, and the last one ending in .db becomes
                            // the file to restore; if reading the headers fails, the fallback path
                            // stays.
                            for (Object header : new ZipFile(zipFile).getFileHeaders()) {
                                String entry = ((FileHeader) header).getFileName();
                                if (entry.endsWith(".db")) {
                                    newRestoreFile = zipFile.getParent() + "/" + entry;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isRestore = DbOper.dbRestore(BackupManagerActivity.this, mDbHelper.getDbPath(), newRestoreFile, tables);
                        // Removes the unpacked copy so only the archive stays; a plain .db backup
                        // in the other branch is left in place.
                        new File(newRestoreFile).delete();
                    } else {
                        isRestore = DbOper.dbRestore(BackupManagerActivity.this, mDbHelper.getDbPath(), restoreFile, tables);
                    }

                    // The toast reports success or failure from dbRestore's result.
                    if (isRestore) {
                        Toast.makeText(BackupManagerActivity.this, R.string.backup_restore_complette, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(BackupManagerActivity.this, R.string.backup_restore_error, Toast.LENGTH_LONG).show();
                    }
                }
            })
            .setNegativeButton(R.string.default_buttons_no, null)
            .show();
    }

    /**
     * Asks for confirmation before removing the backup file from disk.
     */
    private void deleteDatabaseFile(final String deleteFile) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.confirm_delete)
                .setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        File fileDel = new File(deleteFile);
                        // A file that is already gone leaves the list as it is and shows no toast.
                        if (fileDel.exists()) {
                            fileDel.delete();

                            // Reloads so the removed row disappears and positions stay aligned
                            // with fileList.
                            loadData();

                            Toast.makeText(BackupManagerActivity.this, R.string.backup_delete_file, Toast.LENGTH_LONG).show();
                        }

                    }
                })
                .setNegativeButton(R.string.default_buttons_no, null)
                .show();
    }

    /**
     * Rebuilds the list from the backup folder: lists .db and .zip files, strips the extensions
     * for display, sorts by sortType and installs a new adapter.
     */
    private void loadData() {
        String dirPath = Const.getAppDir(this)+"backup";

        fileList = new ArrayList<BackupData>();

        File f = new File(dirPath);
        // Creates the folder when it is missing, so a first visit shows an empty list.
        f.mkdirs();

        File[] files = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename)
            {
                // Lower-cased with the default locale, so .DB and .ZIP files are listed as well.
                String s = filename.toLowerCase(Locale.getDefault());
                if (s.endsWith(".db") || s.endsWith(".zip")) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // listFiles gives null when the folder cannot be read; then no adapter is set and the view
        // is left as it was.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                String fileName = file.getName();
                // The display name drops every .db and .zip occurrence; the full path is kept
                // separately for file operations.
                fileName = fileName.replace(".db", "");
                fileName = fileName.replace(".zip", "");

                fileList.add(new BackupData(fileName, file.getPath(), file.length(), file.lastModified()));
            }

            // Every mode sorts ascending; name order comes from BackupData.OrderByName.
            if (sortType == 0) {
                Collections.sort(fileList, new BackupData.OrderByName());
            } else if (sortType == 1) {
                Collections.sort(fileList, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        BackupData p1 = (BackupData) o1;
                        BackupData p2 = (BackupData) o2;
                        Long date1 = p1.getDateCreated();
                        Long date2 = p2.getDateCreated();
                        // Ascending by last-modified time; the nested compareTo maps the result to
                        // -1, 0 or 1.
                        return date1.compareTo(date2) < 0 ? -1 : date1.compareTo(date2) > 0 ? 1 : 0;
                    }
                });
            } else  {
                Collections.sort(fileList, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        BackupData p1 = (BackupData) o1;
                        BackupData p2 = (BackupData) o2;
                        // Ascending by size, so a 512-byte backup comes before a 2048-byte one.
                        Long size1 = p1.getFileSize();
                        Long size2 = p2.getFileSize();
                        return size1.compareTo(size2) < 0 ? -1 : size1.compareTo(size2) > 0 ? 1 : 0;
                    }
                });
            }

            fileListAdapter = new BackupAdapter(fileList, this);

            // Single choice mode together with the click listener below keeps one row highlighted
            // at a time.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            setListAdapter(fileListAdapter);

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    fileListAdapter.setmSelectedPosition(position);
                    fileListAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
