/*
 * Hosts the file browser. A single content container holds the current list fragment, which is one
 * of local files, a zip archive, a LAN share, FTP, Google Drive or a media library. Around it sit
 * a navigation drawer with storage and memory panels, a breadcrumb bar, an options menu and a
 * floating paste button. Drawer clicks, breadcrumb clicks, menu actions and the Back key all
 * switch views through openFragment, which commits at once. They then reload through loadData,
 * which passes the request to the current fragment by its type and refreshes the drawer figures.
 * Shared state lives in the default preferences (sort key and direction, list or grid, currentDir,
 * first-start flag), in App.clipboardData, and in pathExternal and pathUSB, which are resolved
 * once at creation. onCreate must run initDirectory, then initComponents, then updateDrawerInfo,
 * because each step reads fields set by the one before.
 */
package cz.dortedex.cofile.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import cz.dortedex.cofile.App;
import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.adapters.FavoriteAdapter;
import cz.dortedex.cofile.components.BreadCrumbLayout;
import cz.dortedex.cofile.components.Crumb;
import cz.dortedex.cofile.components.navigationdrawer.DrawerAdapter;
import cz.dortedex.cofile.files.ClipboardData;
import cz.dortedex.cofile.fragment.ArchiveListFragment;
import cz.dortedex.cofile.fragment.ComputerListFragment;
import cz.dortedex.cofile.fragment.FtpConnectionsListFragment;
import cz.dortedex.cofile.fragment.FtpListFragment;
import cz.dortedex.cofile.fragment.GDriveListFragment;
import cz.dortedex.cofile.fragment.LibraryListFragment;
import cz.dortedex.cofile.fragment.LocalListFragment;
import cz.dortedex.cofile.fragment.ShareListFragment;
import cz.dortedex.cofile.utils.DiscUtils;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.components.ExpanderView;
import cz.dortedex.jslib.components.navigationdrawer.DrawerItem;
import cz.dortedex.jslib.crypt.CryptText;
import cz.dortedex.jslib.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Most actions look up the fragment in the content container and branch on its class. A new
 * fragment type needs its own branch in updateMenuVisibility, goParent, loadData,
 * onPasteFromClipboard, updateFolderName and the add action, or those calls silently do nothing
 * for it.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Ids given to drawer items and matched in the drawer's item click switch against
     * DrawerItem.getId(), so each must differ from the others.
     */
    private static final int DRAWER_APP_LIST = 2;
    private static final int DRAWER_PROCESS_LIST = 3;
    private static final int DRAWER_WIRELLES_TRANSFER = 4;
    private static final int DRAWER_POSITION_SETTING = 11;
    /**
     * Request code used when starting the settings screen. onActivityResult reloads on this code
     * whatever result code comes back.
     */
    private static final int RESULT_RELOAD = 2000;
    private static final int DRAWER_LIBRARY_IMAGES = 20;
    private static final int DRAWER_LIBRARY_VIDEO = 21;
    private static final int DRAWER_LIBRARY_MUSIC = 22;
    private static final int DRAWER_LIBRARY_APK = 23;
    private static final int DRAWER_LIBRARY_DOC = 24;
    /**
     * Stays null if the application cast or getDefaultTracker throws in onCreate.
     */
    Tracker mTracker;
    /**
     * Receives a crumb from updateFolderName after each load. Its selection callback drives
     * navigation to the chosen path.
     */
    BreadCrumbLayout mBreadCrumbLayout;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerAdapter drawerAdapter;
    /**
     * Drawer entries in display order. The drawer item click handler uses the list position as a
     * direct index into this list, so the two must stay aligned.
     */
    private List<DrawerItem> mDataList;
    /**
     * mTitle is shown while the drawer is closed and mDrawerTitle while it is open. initDrawer
     * sets both to the activity title, and setTitle updates mTitle.
     */
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    /**
     * Default shared preferences. "main_file_sort_by" holds "name", "date" or "size".
     * "main_file_sort_type" is true for the default direction and false for the one shown with the
     * descending icon.
     */
    private SharedPreferences preference;
    private RelativeLayout relativeLayoutLocalDisc;
    private TextView textViewStorageTitleLocalDisc;
    private ProgressBar progressBarUsageLocalDisc;
    private TextView textViewStorageLocalDisc;
    private RelativeLayout relativeLayoutExtDisc;
    private TextView textViewStorageTitleExtDisc;
    private ProgressBar progressBarUsageExtDisc;
    private TextView textViewStorageExtDisc;
    private RelativeLayout relativeLayoutUsbDisc;
    private TextView textViewStorageTitleUsbDisc;
    private ProgressBar progressBarUsageUsbDisc;
    private TextView textViewStorageUsbDisc;
    private TextView textViewMemory;
    private TextView textViewProcess;
    /**
     * Null until onCreateOptionsMenu runs. updateMenuVisibility does nothing while it is null.
     */
    private Menu mainMenu;
    /**
     * Paste button. It is shown only while the clipboard holds data that the current fragment type
     * accepts, and hidden after a paste or a long press.
     */
    private android.support.design.widget.FloatingActionButton fabClipBoard;
    private ExpanderView expander;
    /**
     * Null when no external card is found. Set in initDirectory and read by initComponents,
     * updateDrawerInfo and the external card panel's click handler.
     */
    private String pathExternal;
    /**
     * Null when no USB volume is found. Used the same way as pathExternal.
     */
    private String pathUSB;
    /**
     * Set by the first Back press that has no parent to go to, and cleared again 2000 ms later. A
     * second press inside that window finishes the activity.
     */
    private Boolean doubleBackToExitPressedOnce = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so both progress
        // features are requested first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_main);


        /**
         * Obtain the shared Tracker instance.
         */
        try {
            // If the application object is not an App or the tracker call fails, the exception is
            // only printed and mTracker stays null.
            App application = (App) getApplication();
            mTracker = application.getDefaultTracker();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        // Must be assigned before initComponents and the first-start check below, which both read
        // preferences.
        preference = PreferenceManager.getDefaultSharedPreferences(this);


        // Runs before initComponents because that method hides the external and USB panels when
        // these paths are null.
        initDirectory();

        initComponents();

        // Needs the panel views found in initComponents, and the disc paths.
        updateDrawerInfo();

        //show drawer at first start
        Boolean isFirstStart = preference.getBoolean("show_drawer_on_start", true);
        // Defaults to true, so the drawer opens on the very first launch. The flag is then saved
        // as false, and later launches skip this.
        if (isFirstStart) {
            mDrawerLayout.openDrawer(Gravity.START);
            SharedPreferences.Editor e = preference.edit();
            e.putBoolean("show_drawer_on_start", false);
            e.apply();
        }

        Intent intent = getIntent();
        Boolean openFragment = false;
        // A "param_file" extra opens that file as an archive when it exists and its lower-cased
        // name ends with the zip extension. Otherwise it is ignored.
        if (intent.hasExtra("param_file")) {
            String currentFile = getIntent().getStringExtra("param_file");

            File paramFile = new File(currentFile);
            //test ZIP
            if (paramFile.exists() && currentFile.toLowerCase(Locale.getDefault()).endsWith(Const.FILE_ZIP_EXT)) {
                openZip(currentFile);
                // Keeps the default local list from replacing the archive fragment just opened.
                openFragment = true;
            }
        }

        //set correct directory
        Bundle arguments = getIntent().getExtras();
        // A "directory" extra is written to the "currentDir" preference before the default local
        // fragment is created below.
        if (arguments != null) {
            if (arguments.containsKey("directory")) {
                String currentDir = arguments.getString("directory");
                PrefUtils.writePrefString(preference, "currentDir", currentDir);
            }
        }

        // When the activity is recreated, the restored fragment is still in the container, so no
        // new local list is pushed over it.
        if (!openFragment && getCurrentFragment() == null) {
            LocalListFragment newFragment = new LocalListFragment();
            openFragment(newFragment);
        }


        try {
            String action = intent.getAction();

            if (Intent.ACTION_VIEW.equals(action)) {
                String _file = android.net.Uri.decode(getIntent().getData().toString());
                if(_file.startsWith("file:///")){
                    _file = _file.substring(7);
                }

                FileUtilsEx.openFileEx(this, new File(_file), true, 0, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Analytics start and stop are paired in onStart and onStop. A failure in either is printed
     * and otherwise ignored.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            //google analytics
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            //google analytics
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs after state restore so the toggle icon matches whether the drawer came back open or
     * closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so the drawer close handler can restore this title after showing the drawer
        // title.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the settings request is handled. It reloads the current listing with reloadData
        // true and rebuilds the favorites list in the drawer.
        switch (requestCode) {
            case RESULT_RELOAD:
                this.loadData(null,false,true);
                loadFavorites();
                break;
        }
    }

    /**
     * Null before the first openFragment call if no fragment was restored. Every instanceof
     * dispatch then falls through.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /**
     * Replaces the content fragment with a fade animation and runs the transaction at once. It
     * then recomputes which menu groups and paste button fit the new fragment.
     */
    public void openFragment(final Fragment fragment) {
        //clear animation
        setProgressBarIndeterminateVisibility(false);


        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.component_fade_in, R.anim.component_fade_out);

        fragmentTransaction.replace(R.id.fragmentContent, fragment);
        // Every fragment type is added to the back stack under the same name, the local list's
        // class name.
        fragmentTransaction.addToBackStack(LocalListFragment.class.getSimpleName());

        fragmentTransaction.commit();
        // Run the commit now, so that a loadData right after this reaches the new fragment.
        fm.executePendingTransactions();

        updateMenuVisibility(fragment);
    }

    /**
     * Starts by hiding the archive and search groups. It then enables groups by type. The computer
     * and FTP-connection lists hide sort, local and browse. The archive shows sort and archive.
     * The library shows sort only. Every other type shows sort and browse, and only the local list
     * also gets the local group.
     */
    private void updateMenuVisibility(Fragment fragment) {
        //set local menu items
        if (mainMenu != null) {
            mainMenu.setGroupVisible(R.id.main_menu_archive, false);
            mainMenu.setGroupVisible(R.id.action_search, false);

            //show list / grid
            MenuItem showListGrid = mainMenu.findItem(R.id.action_menu_show_list_grid);
            // The item's title names the mode to switch to, so list mode (the default, true) shows
            // "show grid".
            if (preference.getBoolean("main_show_list", true)) {
                showListGrid.setTitle(R.string.action_show_grid);
            } else {
                showListGrid.setTitle(R.string.action_show_list);
            }


            // Both connection lists and the archive and library views always hide the paste
            // button, whatever the clipboard holds.
            if (fragment instanceof ComputerListFragment) {
                mainMenu.setGroupVisible(R.id.main_menu_sort, false);
                mainMenu.setGroupVisible(R.id.main_menu_local, false);
                mainMenu.setGroupVisible(R.id.main_menu_browse, false);
                fabClipBoard.setVisibility(View.GONE);
            } else if (fragment instanceof FtpConnectionsListFragment) {
                mainMenu.setGroupVisible(R.id.main_menu_sort, false);
                mainMenu.setGroupVisible(R.id.main_menu_local, false);
                mainMenu.setGroupVisible(R.id.main_menu_browse, false);
                fabClipBoard.setVisibility(View.GONE);
            } else if (fragment instanceof ArchiveListFragment) {
                mainMenu.setGroupVisible(R.id.main_menu_sort, true);
                mainMenu.setGroupVisible(R.id.main_menu_local, false);
                mainMenu.setGroupVisible(R.id.main_menu_browse, false);
                mainMenu.setGroupVisible(R.id.main_menu_archive, true);
                fabClipBoard.setVisibility(View.GONE);
            } else if (fragment instanceof LibraryListFragment) {
                mainMenu.setGroupVisible(R.id.main_menu_sort, true);
                mainMenu.setGroupVisible(R.id.main_menu_local, false);
                mainMenu.setGroupVisible(R.id.main_menu_browse, false);
                fabClipBoard.setVisibility(View.GONE);
            } else {
                mainMenu.setGroupVisible(R.id.main_menu_sort, true);
                mainMenu.setGroupVisible(R.id.main_menu_browse, true);
                if (fragment instanceof FtpListFragment) {
                    mainMenu.setGroupVisible(R.id.main_menu_local, false);
                //gDrive
                } else if (fragment instanceof GDriveListFragment) {
                    mainMenu.setGroupVisible(R.id.main_menu_local, false);
                } else if (fragment instanceof ShareListFragment) {
                    mainMenu.setGroupVisible(R.id.main_menu_local, false);
                } else {
                    mainMenu.setGroupVisible(R.id.main_menu_local, true);
                }

                //clipboard
                if (App.clipboardData.isData()) {
                    if (fragment instanceof FtpListFragment) {
                        if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_LOCAL || App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_FTP) {
                            fabClipBoard.setVisibility(View.VISIBLE);
                        } else {
                            fabClipBoard.setVisibility(View.GONE);
                        }
                    } else if (fragment instanceof ShareListFragment) {
                        //share
                        if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_FTP) {
                            fabClipBoard.setVisibility(View.GONE);
                        } else {
                            fabClipBoard.setVisibility(View.VISIBLE);
                        }
                    } else if (fragment instanceof GDriveListFragment) {
                        //gDrive
                        if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_GDRIVE) {
                            fabClipBoard.setVisibility(View.GONE);
                        } else {
                            fabClipBoard.setVisibility(View.VISIBLE);
                        }
                    } else {
                        fabClipBoard.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Saved so later menu updates, such as updateMenuVisibility and the sort icon changes, can
        // reach these items.
        mainMenu = menu;

        //paste from clipboard
        fabClipBoard.setVisibility(View.GONE);
        if (App.clipboardData.isData()) {
            fabClipBoard.setVisibility(View.VISIBLE);
        }

        updateMenuVisibility(getCurrentFragment());

        //set menu
        String sortBy = preference.getString("main_file_sort_by", "name");
        Boolean sortType = preference.getBoolean("main_file_sort_type", true);

        if (sortBy.equals("name")) {
            menu.findItem(R.id.action_sort_by_name).setChecked(true);
            if (!sortType) {
                menu.findItem(R.id.action_sort_by_name).setIcon(R.drawable.ic_sort_desc);
            }
        } else if (sortBy.equals("date")) {
            menu.findItem(R.id.action_sort_by_date).setChecked(true);
            if (!sortType) {
                menu.findItem(R.id.action_sort_by_date).setIcon(R.drawable.ic_sort_desc);
            }
        } else if (sortBy.equals("size")) {
            menu.findItem(R.id.action_sort_by_size).setChecked(true);
            if (!sortType) {
                menu.findItem(R.id.action_sort_by_size).setIcon(R.drawable.ic_sort_desc);
            }
        } else {
            menu.findItem(R.id.action_sort_by_name).setChecked(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // The previous key and direction are read before any sort case writes new ones, because
        // the toggle logic compares against them.
        final String orderBy = preference.getString("main_file_sort_by", "name");
        Boolean order = preference.getBoolean("main_file_sort_type", true);

        final Fragment fragment = getCurrentFragment();

        switch (item.getItemId()) {
            // Only the four browsable fragment types can create a directory. Other types ignore
            // the action.
            case R.id.action_add:
                if (fragment instanceof LocalListFragment) {
                    ((LocalListFragment) fragment).addDir();
                } else if (fragment instanceof ShareListFragment) {
                    ((ShareListFragment) fragment).addDir();
                } else if (fragment instanceof FtpListFragment) {
                    ((FtpListFragment) fragment).addDir();
                } else if (fragment instanceof GDriveListFragment) {
                    ((GDriveListFragment) fragment).addDir();
                }

                break;
            case R.id.action_dir_size:
                // The only call that asks for directory sizes. Only the local list receives that
                // flag in loadData.
                this.loadData(null,true,true);
                break;
            case R.id.action_menu_show_list_grid:
                // Flips the stored list or grid mode, refreshes the item's title, then reloads
                // without forcing a data reload.
                Boolean showList = preference.getBoolean("main_show_list", true);
                if (showList) {
                    PrefUtils.writePrefBool(preference, "main_show_list", false);
                } else {
                    PrefUtils.writePrefBool(preference, "main_show_list", true);
                }
                updateMenuVisibility(getCurrentFragment());
                this.loadData(null,false,false);
                break;
            case R.id.action_unpack:
                if (fragment instanceof ArchiveListFragment) {
                    ((ArchiveListFragment) fragment).unpackZip();
                }
                break;

            // Picking the current key again flips the direction. Picking a different key resets it
            // to true. Starting from name and true: tap name and it becomes false with the
            // descending icon; tap date and it becomes date and true with no icon.
            case R.id.action_sort_by_name:
                // All three icons are cleared first so at most the chosen item shows the
                // descending icon.
                mainMenu.findItem(R.id.action_sort_by_name).setIcon(null);
                mainMenu.findItem(R.id.action_sort_by_date).setIcon(null);
                mainMenu.findItem(R.id.action_sort_by_size).setIcon(null);

                PrefUtils.writePrefString(preference, "main_file_sort_by", "name");

                if (orderBy.equals("name")) {
                    order = !order;
                } else {
                    order = true;
                }

                PrefUtils.writePrefBool(preference, "main_file_sort_type", order);

                if (!order) {
                    item.setIcon(R.drawable.ic_sort_desc);
                } else {
                    item.setIcon(null);
                }

                item.setChecked(true);

                this.loadData(null,false,false);
                break;

            case R.id.action_sort_by_date:
                mainMenu.findItem(R.id.action_sort_by_name).setIcon(null);
                mainMenu.findItem(R.id.action_sort_by_date).setIcon(null);
                mainMenu.findItem(R.id.action_sort_by_size).setIcon(null);

                PrefUtils.writePrefString(preference, "main_file_sort_by", "date");

                if (orderBy.equals("date")) {
                    order = !order;
                } else {
                    order = true;
                }

                PrefUtils.writePrefBool(preference, "main_file_sort_type", order);

                if (!order) {
                    item.setIcon(R.drawable.ic_sort_desc);
                } else {
                    item.setIcon(null);
                }

                item.setChecked(true);

                this.loadData(null,false,false);
                break;

            case R.id.action_sort_by_size:
                mainMenu.findItem(R.id.action_sort_by_name).setIcon(null);
                mainMenu.findItem(R.id.action_sort_by_date).setIcon(null);
                mainMenu.findItem(R.id.action_sort_by_size).setIcon(null);

                PrefUtils.writePrefString(preference, "main_file_sort_by", "size");

                if (orderBy.equals("size")) {
                    order = !order;
                } else {
                    order = true;
                }

                PrefUtils.writePrefBool(preference, "main_file_sort_type", order);

                if (!order) {
                    item.setIcon(R.drawable.ic_sort_desc);
                } else {
                    item.setIcon(null);
                }

                item.setChecked(true);

                this.loadData(null,false,false);
                break;
        }

        // The settings id returns handled without further action here. Every other item, handled
        // or not, still reaches super.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean resp = true;

        // Back first tries to go up one level in the current fragment. Only when that is not
        // possible does it start or complete the double-press exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (goParent()) {
                return resp;
            }

            if (doubleBackToExitPressedOnce) {
                finish();
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.confirm_exit, Toast.LENGTH_SHORT).show();
                // The Handler is created on the UI thread, so the flag reset runs there after 2000
                // ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000L);
            }
        } else {
            resp = super.onKeyDown(keyCode, event);
        }
        return resp;
    }


    private void initDirectory() {
        try {

            // The second entry from getSdCardPaths is taken as the external card and the third as
            // USB; null from it means no volumes. A path that does not exist is treated as absent.
            List<String> list = DiscUtils.getSdCardPaths(this, false);
            if (list == null) {
                list = new ArrayList<String>();
            }
            // With one entry or none, the index-based choice gives no external card. The fixed
            // mount points below can still set one.
            if (list.size() >= 2) {
                pathExternal = list.get(1);
                if (!new File(pathExternal).exists()) {
                    pathExternal = null;
                }
            } else {
                pathExternal = null;
            }

            if (list.size() >= 3) {
                pathUSB = list.get(2);
                if (!new File(pathUSB).exists()) {
                    pathUSB = null;
                }
            } else {
                pathUSB = null;
            }


            // These fixed mount points override the list above when they exist and are readable.
            // They are checked in order, so "/storage/sdcard1/" wins over "/storage/extSdCard/"
            // and "/storage/usbdisk/" wins over "/storage/usbcard1/".
            if (new File("/storage/extSdCard/").exists() && new File("/storage/extSdCard/").canRead()) {
                pathExternal = "/storage/extSdCard/";
            }

            if (new File("/storage/sdcard1/").exists() && new File("/storage/sdcard1/").canRead()) {
                pathExternal = "/storage/sdcard1/";
            }

            if (new File("/storage/usbcard1/").exists() && new File("/storage/usbcard1/").canRead()) {
                pathUSB = "/storage/usbcard1/";
            }

            if (new File("/storage/usbdisk/").exists() && new File("/storage/usbdisk/").canRead()) {
                pathUSB = "/storage/usbdisk/";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initComponents() {
        expander = (ExpanderView) findViewById(R.id.expander);


        relativeLayoutLocalDisc = (RelativeLayout) findViewById(R.id.relativeLayoutLocalDisc);
        textViewStorageTitleLocalDisc = (TextView) findViewById(R.id.textViewStorageTitleLocalDisc);
        progressBarUsageLocalDisc = (ProgressBar) findViewById(R.id.progressBarUsageLocalDisc);
        textViewStorageLocalDisc = (TextView) findViewById(R.id.textViewStorageLocalDisc);


        relativeLayoutExtDisc = (RelativeLayout) findViewById(R.id.relativeLayoutExtDisc);
        textViewStorageTitleExtDisc = (TextView) findViewById(R.id.textViewStorageTitleExtDisc);
        progressBarUsageExtDisc = (ProgressBar) findViewById(R.id.progressBarUsageExtDisc);
        textViewStorageExtDisc = (TextView) findViewById(R.id.textViewStorageExtDisc);

        relativeLayoutUsbDisc = (RelativeLayout) findViewById(R.id.relativeLayoutUsbDisc);
        textViewStorageTitleUsbDisc = (TextView) findViewById(R.id.textViewStorageTitleUsbDisc);
        progressBarUsageUsbDisc = (ProgressBar) findViewById(R.id.progressBarUsageUsbDisc);
        textViewStorageUsbDisc = (TextView) findViewById(R.id.textViewStorageUsbDisc);

        // Underlines the three storage titles so they read as clickable.
        textViewStorageTitleLocalDisc.setPaintFlags(textViewStorageTitleLocalDisc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textViewStorageTitleExtDisc.setPaintFlags(textViewStorageTitleExtDisc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textViewStorageTitleUsbDisc.setPaintFlags(textViewStorageTitleExtDisc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Panels for missing volumes are hidden once here. They are not shown again if a volume
        // appears later.
        if (pathExternal == null || !new File(pathExternal).exists()) {
            relativeLayoutExtDisc.setVisibility(View.GONE);
        }

        if (pathUSB == null || !new File(pathUSB).exists()) {
            relativeLayoutUsbDisc.setVisibility(View.GONE);
        }


        // Each storage panel opens a fresh local list and then loads its root. This works because
        // openFragment has already executed the transaction, so loadData reaches the new fragment.
        relativeLayoutLocalDisc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //change fragment

                LocalListFragment fragment = new LocalListFragment();

                openFragment(fragment);

                loadData(Const.DIRECTORY_ROOT, false,true);

                // Collapses the expander after navigating.
                expander.setOpen(false);
            }
        });

        relativeLayoutExtDisc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //change fragment

                LocalListFragment fragment = new LocalListFragment();

                openFragment(fragment);

                // Uses the path chosen in initDirectory. The panel can only be tapped when that
                // path existed at creation.
                loadData(pathExternal,false,true);

                expander.setOpen(false);
            }
        });

        relativeLayoutUsbDisc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //change fragment

                LocalListFragment fragment = new LocalListFragment();

                openFragment(fragment);

                loadData(pathUSB,false,true);

                expander.setOpen(false);
            }
        });

        textViewMemory = (TextView) findViewById(R.id.textViewMemory);
        textViewProcess = (TextView) findViewById(R.id.textViewProcess);

        // Find the view
        mBreadCrumbLayout =
                (BreadCrumbLayout) findViewById(R.id.breadCrumbs);

        // Set a callback for when a crumb gets clicked
        mBreadCrumbLayout.setCallback(new BreadCrumbLayout.SelectionCallback() {
            @Override
            public void onCrumbSelection(Crumb crumb, int index) {
                // Index -1, the title crumb, goes to the parent as the Back key does.
                if (index == -1) {
                    goParent();
                    return;
                }

                // Path of the crumb now active, or null when no crumb is active.
                String activeFile = null;
                if (mBreadCrumbLayout.getActiveIndex() > -1) {
                    activeFile = mBreadCrumbLayout.getCrumb(mBreadCrumbLayout.getActiveIndex()).getPath();
                }

                // A click on the crumb that is already active does nothing. A crumb with a null
                // path, or clicked while no crumb is active, always reloads.
                if (!(crumb.getPath() != null && activeFile != null && crumb.getPath().equals(activeFile))) {
                    mBreadCrumbLayout.switchPath(crumb, (crumb.getPath() == null), true);

                    loadData(crumb.getPath(),false,true);
                }
            }
        });

        // clipboard
        fabClipBoard = (android.support.design.widget.FloatingActionButton) findViewById(R.id.fabClipBoard);
        // A tap pastes into the current fragment. The paste handler then clears the clipboard.
        fabClipBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasteFromClipboard();
            }
        });


        fabClipBoard.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press drops the clipboard contents without pasting.
                App.clipboardData.clear();

                fabClipBoard.setVisibility(View.GONE);
                return false;
            }
        });

        // Runs last, after the other views are found and the click handlers are set.
        initDrawer();
    }

    private void onPasteFromClipboard() {
        final Fragment fragment = getCurrentFragment();

        // Only the four browsable types take a paste. For any other type, the clipboard is still
        // cleared below.
        if (fragment instanceof LocalListFragment) {
            ((LocalListFragment) fragment).pasteFromClipBoard();
        } else if (fragment instanceof ShareListFragment) {
            ((ShareListFragment) fragment).pasteFromClipBoard();
        } else if (fragment instanceof FtpListFragment) {
            ((FtpListFragment) fragment).pasteFromClipBoard();
        } else if (fragment instanceof GDriveListFragment) {
            ((GDriveListFragment) fragment).pasteFromClipBoard();
        }

        // Cleared as soon as the fragment's paste call returns, whichever fragment was current.
        App.clipboardData.clear();
        fabClipBoard.setVisibility(View.GONE);

    }

    /**
     * Returns true when Back was handled. The fragment goes up a level if it can. Otherwise some
     * types open a fallback view: archive, computer list, FTP connections and library go to a
     * local list; share goes to the computer list; FTP goes to its connection list. A local list
     * or Drive view at its top returns false, which lets onKeyDown start the exit prompt.
     */
    private Boolean goParent() {
        // Stops any loading spinner, since the view is about to change or move up a level.
        setProgressBarIndeterminateVisibility(false);
        final Fragment fragment = getCurrentFragment();

        if (fragment instanceof LocalListFragment) {
            //check for parent
            if (((LocalListFragment) fragment).goParent()) {
                return true;
            }

        } else if (fragment instanceof ArchiveListFragment) {
            //check for parent
            if (((ArchiveListFragment) fragment).goParent()) {
                return true;
            } else {
                //change fragment
                openFragment(new LocalListFragment());
                return true;
            }
        } else if (fragment instanceof ShareListFragment) {
            //check for parent
            if (((ShareListFragment) fragment).goParent()) {
                return true;
            } else {
                //change fragment
                openFragment(new ComputerListFragment());
                return true;
            }
        } else if (fragment instanceof ComputerListFragment) {
            //check for parent
            if (((ComputerListFragment) fragment).goParent()) {
                return true;
            } else {
                //change fragment
                openFragment(new LocalListFragment());
                return true;
            }
        } else if (fragment instanceof FtpListFragment) {
            //check for parent
            if (((FtpListFragment) fragment).goParent()) {
                return true;
            } else {
                //change fragment
                openFragment(new FtpConnectionsListFragment());
                return true;
            }
        } else if (fragment instanceof FtpConnectionsListFragment) {
            //check for parent
            if (((FtpConnectionsListFragment) fragment).goParent()) {
                return true;
            } else {
                //change fragment
                openFragment(new LocalListFragment());
                return true;
            }
        } else if (fragment instanceof LibraryListFragment) {
            openFragment(new LocalListFragment());
            return true;
        } else if (fragment instanceof GDriveListFragment) {
            if (((GDriveListFragment) fragment).goParent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the drawer entries, the adapter with its button and favorite callbacks, the item
     * click handler and the title-swapping toggle.
     */
    private void initDrawer() {
        mDataList = new ArrayList<>();
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDataList.clear();

        // The first entry is of menu type. Its buttons are reported through OnButtonClicked below,
        // not through the list's item clicks.
        mDataList.add(new DrawerItem(DrawerItem.ITEM_TYPE_MENU));

        // Entries built from a title alone are section headers. The item click handler ignores
        // them because their type is not ITEM_TYPE_ITEM.
        mDataList.add(new DrawerItem(getString(R.string.drawer_title_header_library)));
        mDataList.add(new DrawerItem(DRAWER_LIBRARY_IMAGES, getString(R.string.drawer_title_header_images), R.drawable.ic_drawer_lib_image));
        mDataList.add(new DrawerItem(DRAWER_LIBRARY_VIDEO, getString(R.string.drawer_title_header_video), R.drawable.ic_drawer_lib_video));
        mDataList.add(new DrawerItem(DRAWER_LIBRARY_MUSIC, getString(R.string.drawer_title_header_music), R.drawable.ic_drawer_lib_audio));

        mDataList.add(new DrawerItem(getString(R.string.drawer_title_header_tools)));
        mDataList.add(new DrawerItem(DRAWER_APP_LIST, getString(R.string.drawer_title_header_tools_app_list), R.drawable.ic_drawer_app_list));
        mDataList.add(new DrawerItem(DRAWER_PROCESS_LIST, getString(R.string.drawer_title_header_tools_process_list), R.drawable.ic_drawer_app_list));
        mDataList.add(new DrawerItem(DRAWER_WIRELLES_TRANSFER, getString(R.string.drawer_title_header_tools_wirelles_transfer), R.drawable.ic_drawer_lib_wifi_transfer));
        mDataList.add(new DrawerItem(DRAWER_POSITION_SETTING, getString(R.string.drawer_title_header_setting_app), R.drawable.ic_drawer_setting));


        drawerAdapter = new DrawerAdapter(this,
                R.layout.comp_navigation_drawer_menu,
                mDataList,
                new DrawerAdapter.OnButtonClicked() {
                    @Override
                    public void buttonClick(int buttonId) {
                        // Close drawer
                        mDrawerLayout.closeDrawer(mDrawerList);
                        switch (buttonId) {
                            case R.id.linearLayoutShowDirHome:

                                LocalListFragment fragment = new LocalListFragment();

                                openFragment(fragment);

                                // Loaded after openFragment so the root path reaches the newly
                                // added local list.
                                loadData(Const.DIRECTORY_ROOT, false,true);

                                break;

                            case R.id.linearLayoutShowNet:

                                ComputerListFragment networkFragment = new ComputerListFragment();

                                // The network and FTP-connection lists get no loadData call here.
                                openFragment(networkFragment);

                                break;

                            case R.id.linearLayoutShowFtp:

                                FtpConnectionsListFragment ftpFragment = new FtpConnectionsListFragment();

                                openFragment(ftpFragment);

                                break;

                            case R.id.linearLayoutShowGDrive:

                                //open list
                                GDriveListFragment gDriveFragment = new GDriveListFragment();

                                openFragment(gDriveFragment);
                                // The Drive list loads its own folder when it resumes; a local
                                // path must not reach it.
                                break;
                        }
                    }
                },
                new DrawerAdapter.OnFavoriteClicked() {
                    // The clicked id is used as the favorites row _id. At most one row is read,
                    // and the cursor is closed whether or not a row is found.
                    @Override
                    public void favoriteClick(int buttonId) {
                        // Close drawer
                        mDrawerLayout.closeDrawer(mDrawerList);
                        Cursor favCursor = getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite, "_id=" + buttonId, null, null);
                        // When no row matches, nothing opens.
                        if (favCursor.moveToFirst()) {
                            int type = favCursor.getInt(favCursor.getColumnIndexOrThrow("type"));

                            String dir = favCursor.getString(favCursor.getColumnIndexOrThrow("directory"));

                            String computerName = favCursor.getString(favCursor.getColumnIndexOrThrow("computer_name"));
                            String domain = favCursor.getString(favCursor.getColumnIndexOrThrow("domain"));
                            String userName = favCursor.getString(favCursor.getColumnIndexOrThrow("user_name"));
                            String passw = favCursor.getString(favCursor.getColumnIndexOrThrow("user_passw"));
                            int port = favCursor.getInt(favCursor.getColumnIndexOrThrow("port"));

                            // The favorite's type picks the fragment. LAN and FTP favorites carry
                            // connection details and a decrypted password in the arguments. Drive
                            // and local favorites pass only the directory, under
                            // "param_directory".
                            if (type == DbAdapter.FAV_TYPE_SHARE) {
                                //lan
                                passw = CryptText.decrypt("cz.dortedex.cofile", null, passw);
                                Fragment fragmentShare = new ShareListFragment();

                                Bundle bundle = new Bundle();
                                bundle.putString("computer_name", computerName);
                                bundle.putString("domain", domain);
                                bundle.putString("shared_dir", dir);
                                bundle.putString("user_name", userName);
                                bundle.putString("user_passw", passw);

                                fragmentShare.setArguments(bundle);
                                openFragment(fragmentShare);

                            } else if (type == DbAdapter.FAV_TYPE_FTP) {
                                //ftp
                                passw = CryptText.decrypt("cz.dortedex.cofile", null, passw);
                                Fragment fragmentFtp = new FtpListFragment();

                                Bundle bundle = new Bundle();
                                bundle.putString("computer_name", computerName);
                                bundle.putInt("port", port);
                                bundle.putString("shared_dir", dir);
                                bundle.putString("user_name", userName);
                                bundle.putString("user_passw", passw);

                                fragmentFtp.setArguments(bundle);
                                openFragment(fragmentFtp);
                            } else if (type == DbAdapter.FAV_TYPE_GDRIVE) {
                                //gDrive
                                Fragment fragmentGdrive = new GDriveListFragment();

                                Bundle bundle = new Bundle();
                                bundle.putString("param_directory", dir);

                                fragmentGdrive.setArguments(bundle);
                                openFragment(fragmentGdrive);
                            } else {
                                Fragment fragmentLocal = new LocalListFragment();

                                Bundle bundle = new Bundle();
                                bundle.putString("param_directory", dir);
                                fragmentLocal.setArguments(bundle);
                                openFragment(fragmentLocal);
                            }
                        }
                        favCursor.close();
                    }
                });

        // Must follow the adapter's construction, because it sets favoriteAdapter on
        // drawerAdapter.
        loadFavorites();


        mDrawerList.setAdapter(drawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Headers and the menu entry are ignored. Only regular items close the drawer and
                // act.
                if (mDataList.get(position).getItemType() == DrawerItem.ITEM_TYPE_ITEM) {
                    // Close drawer
                    mDrawerLayout.closeDrawer(mDrawerList);
                    int itemId = mDataList.get(position).getId();
                    switch (itemId) {

                        case DRAWER_APP_LIST:
                            Intent intentAppList = new Intent(MainActivity.this, AppListActivity.class);
                            startActivity(intentAppList);
                            break;

                        case DRAWER_PROCESS_LIST:
                            Intent intentProcessList = new Intent(MainActivity.this, ProcessListActivity.class);
                            startActivity(intentProcessList);
                            break;

                        case DRAWER_WIRELLES_TRANSFER:
                            Intent intentWebServer = new Intent(MainActivity.this, WebServerActivity.class);
                            startActivity(intentWebServer);
                            break;

                        case DRAWER_POSITION_SETTING:
                            Intent intentSetting = new Intent(MainActivity.this, SettingsActivity.class);
                            // Started for a result so onActivityResult can reload the listing and
                            // favorites when settings return.
                            startActivityForResult(intentSetting, RESULT_RELOAD);
                            break;

                        case DRAWER_LIBRARY_IMAGES:
                            LibraryListFragment image = new LibraryListFragment();
                            // Each library entry opens a new library list with its media type set
                            // before the fragment is attached.
                            image.setType(LibraryListFragment.LIB_TYPE_IMAGES);
                            openFragment(image);
                            break;

                        case DRAWER_LIBRARY_VIDEO:
                            LibraryListFragment video = new LibraryListFragment();
                            video.setType(LibraryListFragment.LIB_TYPE_VIDEO);
                            openFragment(video);
                            break;

                        case DRAWER_LIBRARY_MUSIC:
                            LibraryListFragment music = new LibraryListFragment();
                            music.setType(LibraryListFragment.LIB_TYPE_MUSIC);
                            openFragment(music);
                            break;

                        case DRAWER_LIBRARY_APK:
                            LibraryListFragment apk = new LibraryListFragment();
                            apk.setType(LibraryListFragment.LIB_TYPE_APK);
                            openFragment(apk);
                            break;

                        case DRAWER_LIBRARY_DOC:
                            LibraryListFragment doc = new LibraryListFragment();
                            doc.setType(LibraryListFragment.LIB_TYPE_DOC);
                            openFragment(doc);
                            break;

                        default:
                            break;
                    }
                }
            }
        });


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The toggle swaps the action bar title and rebuilds the options menu on each open and
        // close. Opening also refreshes the storage and memory figures.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
                updateDrawerInfo();
            }
        };


        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Refreshes the storage bars and texts for internal storage, and for the external and USB
     * volumes when their paths are set. It also updates the available memory line. It runs at
     * creation, on each drawer open and after each loadData.
     */
    private void updateDrawerInfo() {
        //memory data
        long totalMemoryLocal = DiscUtils.getInternalDiscStorageSpace();
        long busyMemoryLocal = DiscUtils.getInternalDiscUsedSpace();

        List<ActivityManager.RunningAppProcessInfo> runningProcessList = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        ActivityManager activityManager = (ActivityManager) MainActivity.this.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem_info = new ActivityManager.MemoryInfo ();
        activityManager.getMemoryInfo(mem_info);

        List<ActivityManager.RunningAppProcessInfo> total_process =  activityManager.getRunningAppProcesses();

        int len = total_process.size ();
        for(int i=0;i < len ; i++) {
            if(total_process.get(i).importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && total_process.get(i).importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE){
                runningProcessList.add(total_process.get(i));
            }
        }

        // Byte counts are divided by 100000 so they fit the bar's int range. For example, a
        // 32,000,000,000-byte disc with 12,000,000,000 bytes used gives max 320000 and progress
        // 120000, a 37.5% bar.
        progressBarUsageLocalDisc.setMax((int) (totalMemoryLocal / 100000));
        progressBarUsageLocalDisc.setProgress((int) (busyMemoryLocal / 100000));
        textViewStorageLocalDisc.setText(FileUtilsEx.readableFileSize(busyMemoryLocal, false) + "/" + FileUtilsEx.readableFileSize(totalMemoryLocal, false));

        // The external and USB figures are computed only when their paths are set. Otherwise their
        // views keep their layout defaults.
        if (pathExternal != null) {
            long totalMemoryExt = DiscUtils.getStorageSpace(pathExternal);
            long busyMemoryExt = DiscUtils.getUsedSpace(pathExternal);

            progressBarUsageExtDisc.setMax((int) (totalMemoryExt / 100000));
            progressBarUsageExtDisc.setProgress((int) (busyMemoryExt / 100000));
            textViewStorageExtDisc.setText(FileUtilsEx.readableFileSize(busyMemoryExt, false) + "/" + FileUtilsEx.readableFileSize(totalMemoryExt, false));
        }

        if (pathUSB != null) {
            long totalMemoryExt = DiscUtils.getStorageSpace(pathUSB);
            long busyMemoryExt = DiscUtils.getUsedSpace(pathUSB);

            progressBarUsageUsbDisc.setMax((int) (totalMemoryExt / 100000));
            progressBarUsageUsbDisc.setProgress((int) (busyMemoryExt / 100000));
            textViewStorageUsbDisc.setText(FileUtilsEx.readableFileSize(busyMemoryExt, false) + "/" + FileUtilsEx.readableFileSize(totalMemoryExt, false));
        }

        // Shows the system's available memory figure from ActivityManager.MemoryInfo.
        textViewMemory.setText(getString(R.string.drawer_title_memory, FileUtilsEx.readableFileSize(mem_info.availMem, false)));
    }

    /**
     * Queries all favorites ordered by name, binds the name column to textViewName in a new
     * FavoriteAdapter, and notifies the drawer adapter to redraw. It is called when the drawer is
     * built and again after settings return.
     */
    public void loadFavorites() {

        Cursor favCursor = getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite, null, null, "name");

        String[] from = new String[]{"name"};
        int[] to = new int[]{R.id.textViewName};

        startManagingCursor(favCursor);
        drawerAdapter.favoriteAdapter =
                new FavoriteAdapter(this, R.layout.comp_favorite_list_row, favCursor, from, to, 0);
        drawerAdapter.notifyDataSetChanged();
        stopManagingCursor(favCursor);
    }

    /**
     * Builds a crumb for the loaded directory. Its prefix depends on the fragment type: empty for
     * local, the archive's file name, a LAN, FTP or Drive tag, or the library's media title ("Lib"
     * for other library types). It makes that crumb current and scrolls the bar to the end.
     */
    public void updateFolderName(String currentDir) {
        //breadcrumbs
        String text = "";
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof LocalListFragment) {
            text = "";
        } else if (fragment instanceof ArchiveListFragment) {
            text = ((ArchiveListFragment) fragment).getFileName();
        } else if (fragment instanceof ShareListFragment) {
            text = "LAN: ";
        } else if (fragment instanceof FtpListFragment) {
            text = "FTP: ";
        } else if (fragment instanceof GDriveListFragment) {
            text = "gDrive: ";
        } else if (fragment instanceof LibraryListFragment) {
            //type
            switch (((LibraryListFragment) fragment).getType()) {
                case LibraryListFragment.LIB_TYPE_IMAGES:
                    text = getString(R.string.drawer_title_header_images);
                    break;
                case LibraryListFragment.LIB_TYPE_VIDEO:
                    text = getString(R.string.drawer_title_header_video);
                    break;
                case LibraryListFragment.LIB_TYPE_MUSIC:
                    text = getString(R.string.drawer_title_header_music);
                    break;
                default:
                    text = "Lib";
            }
        }

        Crumb crumb = new Crumb(this, currentDir, text);
        mBreadCrumbLayout.switchPath(crumb, true, false);

        final HorizontalScrollView s = (HorizontalScrollView) findViewById(R.id.horizontalScroll);
        //auto scroll right
        s.postDelayed(new Runnable() {
            @Override
            public void run() {
                s.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);

    }

    public Boolean isExpanderOpen() {
        return expander.isOpen();
    }

    public void setExpanderVisibility(Boolean visibility) {
        expander.setOpen(visibility);
    }

    /**
     * Opens the file at path as an archive. The fragment receives it under "param_file", the same
     * key used by the launch intent.
     */
    public void openZip(String path) {
        Fragment fragmentArchive = new ArchiveListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("param_file", path);
        fragmentArchive.setArguments(bundle);
        openFragment(fragmentArchive);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Lets the caller show or hide the paste button directly, without the type checks in
     * updateMenuVisibility.
     */
    public void updateMenuPaste(Boolean visibility) {
        if (visibility) {
            fabClipBoard.setVisibility(View.VISIBLE);
        } else {
            fabClipBoard.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the reload to the UI thread so it can be requested from other threads. It never asks
     * for directory sizes and keeps the current path by passing null.
     */
    public void loadDataExt(final Boolean reloadData) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadData(null, false, reloadData);
            }
        });
    }


    /*
     * Pass the load request to the current fragment and refresh the drawer info
     */
    private void loadData(String fileParent, Boolean directorySize, Boolean reloadData) {
        // Only the local list receives the directory-size and reload flags. Drive uses loadDataEx,
        // and the other browsable types take just the path. The computer and FTP-connection lists
        // get no call, but the drawer figures are refreshed in every case.
        final Fragment fragment = getCurrentFragment();
        if (fragment instanceof LocalListFragment) {
            ((LocalListFragment) fragment).loadData(fileParent, directorySize, reloadData);
        } else if (fragment instanceof ArchiveListFragment) {
            ((ArchiveListFragment) fragment).loadData(fileParent);
        } else if (fragment instanceof ShareListFragment) {
            ((ShareListFragment) fragment).loadData(fileParent);
        } else if (fragment instanceof FtpListFragment) {
            ((FtpListFragment) fragment).loadData(fileParent);
        } else if (fragment instanceof LibraryListFragment) {
            ((LibraryListFragment) fragment).loadData(fileParent);
        } else if (fragment instanceof GDriveListFragment) {
            ((GDriveListFragment) fragment).loadDataEx(fileParent);
        }

        updateDrawerInfo();
    }
}
