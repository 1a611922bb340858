/*
 * Exercises the main file browser on folders made by Jobs and also provides helpers that other
 * activity tests import. names reads whichever of the list or grid is visible, and waitNames polls
 * it and falls back to assertEquals so a timeout reports both values; menu and popup trigger
 * toolbar and row-popup actions, and local returns the current content fragment. The tests cover
 * the first start, browsing by rows and breadcrumbs, Back, sorting, list and grid views, creating
 * folders, favourites, hidden files, view intents and opening archives. One test changes the
 * static Const.DIRECTORY_ROOT and puts it back in a finally block.
 */
package cz.dortedex.cofile.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.adapters.PopupData;
import cz.dortedex.cofile.fragment.ArchiveListFragment;
import cz.dortedex.cofile.fragment.LocalListFragment;
import cz.dortedex.jslib.components.navigationdrawer.DrawerItem;
import cz.dortedex.jslib.files.FileData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheGivenFolderAndListsItsEntries() throws Exception {
        File home = Jobs.dir("Start");
        Jobs.dir("Start", "Photos");
        Jobs.file(home, "b.txt", "bb");
        Jobs.file(home, "a.txt", "a");
        // Jobs.startOn opens the activity on this folder; the listing loads asynchronously, so
        // waitNames polls for it.
        MainActivity activity = Jobs.startOn(home);
        waitNames(activity, "[Photos, a.txt, b.txt]");
        // The drawer is open on this first start.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        // The local-disc storage label is filled in.
        assertFalse(((TextView) activity.findViewById(R.id.textViewStorageLocalDisc)).getText().toString().isEmpty());
        // the drawer opens by itself only on the very first start
        MainActivity again = Jobs.startOn(home);
        // The second start on the same folder leaves the drawer closed.
        assertFalse(((DrawerLayout) again.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    /** The names in the list shown (list or grid). */
    public static String names(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listViewDir);
        GridView grid = activity.findViewById(R.id.gridViewDir);
        // Reads from the list when it is visible and otherwise from the grid, so callers need not
        // know the current view mode.
        android.widget.ListAdapter adapter = list.getVisibility() == View.VISIBLE ? list.getAdapter() : grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Jobs.count(adapter); i++) names.add(((FileData) adapter.getItem(i)).getName());
        return names.toString();
    }

    public static void waitNames(MainActivity activity, String expected) throws Exception {
        try {
            // Polls until the text matches; if waitFor gives up with an AssertionError,
            // assertEquals repeats the comparison so the failure message shows both lists.
            Jobs.waitFor(() -> names(activity).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, names(activity));
        }
    }

    public static void menu(MainActivity activity, int id) {
        // Finds the item in the toolbar's menu and hands it to onOptionsItemSelected directly,
        // without clicking a view; the id must be in that menu.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    private static boolean back(MainActivity activity) {
        // Sends only the key-down event and returns onKeyDown's result, which the browse test
        // expects to be true when Back moves up a folder.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void browsesIntoFoldersByRowAndCrumbAndGoesBack() throws Exception {
        File top = Jobs.dir("Browse");
        // Browse holds only Inner, Inner only Deep, and Deep only d.txt, so position 0 is the one
        // entry at each level.
        Jobs.file(Jobs.dir("Browse", "Inner", "Deep"), "d.txt", "d");
        MainActivity activity = Jobs.startOn(top);
        waitNames(activity, "[Inner]");
        ListView list = activity.findViewById(R.id.listViewDir);
        // Tapping a folder row opens it; waitNames waits for the new listing.
        list.performItemClick(null, 0, 0);
        waitNames(activity, "[Deep]");
        list.performItemClick(null, 0, 0);
        waitNames(activity, "[d.txt]");

        ViewGroup crumbs = activity.findViewById(R.id.breadCrumbs);
        // Clicks the breadcrumb labelled /Browse, going up two levels at once.
        for (int i = 0; i < crumbs.getChildCount(); i++) {
            TextView crumb = (TextView) crumbs.getChildAt(i);
            if (crumb.getText().toString().equals("/Browse")) crumb.performClick();
        }
        waitNames(activity, "[Inner]");

        // Back from Browse is handled and moves to the parent, which lists Browse among its
        // entries.
        assertTrue(back(activity));
        Jobs.waitFor(() -> names(activity).contains("Browse"));
    }

    @Test
    public void backAtTheTopAsksForASecondBackToExit() throws Exception {
        // Starts at the file-system root, where Back has no folder to go up to.
        MainActivity activity = Jobs.startOn(new File("/"));
        back(activity);
        // The first Back only shows the confirm_exit toast and leaves the activity running.
        assertEquals(activity.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        // A second Back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortsByNameDateAndSizeAndFlipsTheActiveKey() throws Exception {
        File dir = Jobs.dir("Sort");
        // Sizes are a 3, b 1 and c 2 bytes; by time b is oldest, then c, then a.
        Jobs.file(dir, "a.txt", "aaa").setLastModified(3000000L);
        Jobs.file(dir, "b.txt", "b").setLastModified(1000000L);
        Jobs.file(dir, "c.txt", "cc").setLastModified(2000000L);
        MainActivity activity = Jobs.startOn(dir);
        // The initial order is by name, ascending.
        waitNames(activity, "[a.txt, b.txt, c.txt]");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        menu(activity, R.id.action_sort_by_name);
        // Choosing name, the active key, flips it to descending, and its item gets the descending
        // icon.
        waitNames(activity, "[c.txt, b.txt, a.txt]");
        assertEquals(R.drawable.ic_sort_desc, shadowOf(menu.findItem(R.id.action_sort_by_name).getIcon()).getCreatedFromResId());
        menu(activity, R.id.action_sort_by_date);
        // Switching to date sorts ascending, b, c, a, and takes the icon off the name item.
        waitNames(activity, "[b.txt, c.txt, a.txt]");
        assertNull(menu.findItem(R.id.action_sort_by_name).getIcon());
        menu(activity, R.id.action_sort_by_date);
        // Choosing date again flips it to descending.
        waitNames(activity, "[a.txt, c.txt, b.txt]");
        menu(activity, R.id.action_sort_by_size);
        // Switching to size starts ascending again: b 1, c 2, a 3 bytes.
        waitNames(activity, "[b.txt, c.txt, a.txt]");
        // In this ascending state the size item has no icon.
        assertNull(menu.findItem(R.id.action_sort_by_size).getIcon());
    }

    @Test
    public void togglesListAndGridAndShowsFolderSizes() throws Exception {
        File dir = Jobs.dir("Grid");
        // Sub holds one 5-byte file, whose size appears only after the folder-size action.
        Jobs.file(Jobs.dir("Grid", "Sub"), "x.bin", "12345");
        MainActivity activity = Jobs.startOn(dir);
        waitNames(activity, "[Sub]");
        menu(activity, R.id.action_menu_show_list_grid);
        GridView grid = activity.findViewById(R.id.gridViewDir);
        // The switch reloads asynchronously, so the wait requires both a visible grid and its one
        // entry.
        Jobs.waitFor(() -> grid.getVisibility() == View.VISIBLE && Jobs.count(grid.getAdapter()) == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.listViewDir).getVisibility());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The toggle's title now offers the list view.
        assertEquals(activity.getString(R.string.action_show_list), menu.findItem(R.id.action_menu_show_list_grid).getTitle());

        menu(activity, R.id.action_dir_size);
        // The folder-size action computes Sub's size, 5 bytes, into the grid item.
        Jobs.waitFor(() -> ((FileData) grid.getAdapter().getItem(0)).getSize() == 5);
        // A row view built fresh from the adapter shows the size field.
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewSize).getVisibility());
    }

    @Test
    public void createsAFolderFromTheActionBar() throws Exception {
        File dir = Jobs.dir("Create");
        Jobs.file(dir, "a.txt", "a");
        MainActivity activity = Jobs.startOn(dir);
        waitNames(activity, "[a.txt]");
        menu(activity, R.id.action_add);
        // The add action opens a dialog whose view is an EditText; the name is typed into it and
        // confirmed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("New folder");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitNames(activity, "[New folder, a.txt]");
        // The new folder appears in the list and exists on disk.
        assertTrue(new File(dir, "New folder").isDirectory());
    }

    public static LocalListFragment local(MainActivity activity) {
        // Casts the current content fragment, so callers must be on the local list or a
        // ClassCastException is thrown.
        return (LocalListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** Taps the row's menu button, then the popup's action. */
    public static void popup(MainActivity activity, String name, int actionId) {
        ListView list = activity.findViewById(R.id.listViewDir);
        // Walks the adapter to the first row with the given name, which must be present.
        int position = 0;
        while (!((FileData) list.getAdapter().getItem(position)).getName().equals(name)) position++;
        list.setSelection(position);
        // The child index is the adapter position minus the first visible position, e.g. position
        // 12 with 10 first visible is child 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets the list lay out its rows
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.imageViewMenu).performClick();
        // The row's menu button opens a PopupWindow whose popupListView holds PopupData items.
        ListView items = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupListView);
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks every entry whose action id matches.
            if (((PopupData) items.getItemAtPosition(i)).getActionId() == actionId) items.performItemClick(null, i, 0);
        }
    }

    private static int favourites(MainActivity activity) {
        // Counts favourite rows in the provider and closes the cursor.
        android.database.Cursor c = activity.getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void addsAFavouriteOpensItFromTheDrawerAndDeletesIt() throws Exception {
        File dir = Jobs.dir("Fav");
        Jobs.file(Jobs.dir("Fav", "Music"), "song.mp3", "s");
        MainActivity activity = Jobs.startOn(dir);
        waitNames(activity, "[Music]");
        // Adds Music as a favourite through its row popup; the provider then holds one row.
        popup(activity, "Music", R.id.action_add_favorite);
        assertEquals(1, favourites(activity));

        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The drawer's first row, built with getView, contains the bookmark grid.
        View menuRow = drawer.getAdapter().getView(0, null, drawer);
        GridView grid = menuRow.findViewById(R.id.gridViewBookmark);
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking the tile opens Music, which lists song.mp3.
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        waitNames(activity, "[song.mp3]");

        View tile = grid.getAdapter().getView(0, null, grid);
        // The tile's delete icon asks for confirmation; the row is removed asynchronously, so the
        // count is polled.
        tile.findViewById(R.id.imageViewDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> favourites(activity) == 0);
    }

    @Test
    public void showsHiddenFilesWhenTheSettingIsOnAfterSettings() throws Exception {
        File dir = Jobs.dir("Hidden");
        // .secret stays out of the listing while hidden files are off.
        Jobs.file(dir, ".secret", "s");
        Jobs.file(dir, "plain.txt", "p");
        MainActivity activity = Jobs.startOn(dir);
        waitNames(activity, "[plain.txt]");
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Clicks the drawer item whose title is the app settings header, which starts
            // SettingsActivity.
            if (activity.getString(R.string.drawer_title_header_setting_app).equals(((DrawerItem) drawer.getItemAtPosition(i)).getTitle())) drawer.performItemClick(null, i, 0);
        }
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Written with commit, which is synchronous, before the result is delivered, so the
        // refresh that follows reads the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_hidden_files", true).commit();
        // Returning RESULT_OK from settings reloads the list with hidden files shown.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        waitNames(activity, "[.secret, plain.txt]");
    }

    @Test
    public void opensTheFileOfAViewIntent() throws Exception {
        File dir = Jobs.dir("Intents");
        File text = Jobs.file(dir, "read me.txt", "hello");
        Jobs.grantStorage();
        // A view intent for a .txt file, with a directory extra.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(text))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("directory", dir.getAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        // MainActivity forwards the file to TextViewerActivity with its absolute path as
        // param_file.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(text.getAbsolutePath(), started.getStringExtra("param_file"));
    }

    /** A "param_file" .zip opens the archive; the drawer's Home and "Local disc" then open the storage root. */
    @Test
    public void opensAParamFileZipThenHomeAndLocalDiscOpenTheStorageRoot() throws Exception {
        // The static root is saved so the finally block can restore it for later tests.
        String root = Const.DIRECTORY_ROOT;
        File top = Jobs.dir("Root");
        Jobs.file(Jobs.dir("Root", "Saved"), "old.txt", "o");
        File zip = new File(top, "z.zip");
        // zip4j builds z.zip holding Saved/old.txt with default parameters.
        new net.lingala.zip4j.core.ZipFile(zip.getAbsolutePath()).addFile(new File(top, "Saved/old.txt"), new net.lingala.zip4j.model.ZipParameters());
        Jobs.grantStorage();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("directory", new File(top, "Saved").getAbsolutePath()).putExtra("param_file", zip.getAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The activity starts on the archive fragment rather than the directory extra's folder.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof ArchiveListFragment);
        ((ViewGroup) activity.findViewById(R.id.breadCrumbs)).getChildAt(0).performClick(); // the title crumb: up, out of the archive
        // The title crumb leaves the archive for the local list.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof LocalListFragment);
        try {
            // The root points at the test folder, so Home and Local disc list Saved and z.zip.
            Const.DIRECTORY_ROOT = top.getAbsolutePath();
            ListView drawer = activity.findViewById(R.id.left_drawer);
            // The Home entry sits in the drawer's first row, built with getView.
            drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.linearLayoutShowDirHome).performClick();
            waitNames(activity, "[Saved, z.zip]");
            ((ListView) activity.findViewById(R.id.listViewDir)).performItemClick(null, 1, 0);
            // Tapping z.zip, at position 1, opens it as an archive again.
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof ArchiveListFragment);
            // Local disc leaves the archive for the root listing.
            activity.findViewById(R.id.relativeLayoutLocalDisc).performClick();
            waitNames(activity, "[Saved, z.zip]");
        } finally {
            Const.DIRECTORY_ROOT = root;
        }
    }
}
