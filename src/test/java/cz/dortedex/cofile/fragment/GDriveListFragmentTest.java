/*
 * Tests the Google Drive browser using files laid out under a hidden .gdrive folder in external
 * storage, which the Drive list then shows. openDrive creates the account file so the app treats
 * the user as signed in, taps the drawer's Drive entry and waits for the root listing. The tests
 * cover sign-in with the accounts permission, the no-network message, folder navigation and the
 * breadcrumb header, opening a file via the cache, rename, deleting one or many, new folder,
 * favourites, and copying between Drive and local folders or within Drive. The helpers read the
 * list through the current GDriveListFragment and compare its names in List.toString form.
 */
package cz.dortedex.cofile.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bingzer.android.driven.gdrive.GoogleDrive;
import com.bingzer.android.driven.gdrive.app.GoogleDriveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.activity.TextViewerActivity;
import cz.dortedex.cofile.components.BreadCrumbLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GDriveListFragmentTest {

    /** A folder in the Drive stand-in (the hidden .gdrive folder under external storage). */
    static File drive(String... path) {
        // Builds the path anew on each call and creates any missing folders, so drive() with no
        // arguments returns the root and makes sure it exists.
        File f = new File(Environment.getExternalStorageDirectory(), ".gdrive");
        for (String p : path) f = new File(f, p);
        f.mkdirs();
        return f;
    }

    static GDriveListFragment fragment(MainActivity a) {
        return (GDriveListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    static ListView list(MainActivity a) {
        return fragment(a).getView().findViewById(R.id.listViewDir);
    }

    static String names(MainActivity a) {
        ListView l = list(a);
        List<String> n = new ArrayList<>();
        // Names only, not paths, so a listing reads like [Docs, a.txt].
        for (int i = 0; i < Jobs.count(l.getAdapter()); i++) n.add(item(a, i).getName());
        return n.toString();
    }

    static GDriveListFragment.FileDataGDrive item(MainActivity a, int i) {
        return (GDriveListFragment.FileDataGDrive) list(a).getAdapter().getItem(i);
    }

    static int pos(MainActivity a, String name) {
        // The loop has no upper bound and ends only when it finds the name, so callers pass names
        // already in the list.
        for (int i = 0; ; i++) if (item(a, i).getName().equals(name)) return i;
    }

    static GDriveListFragment.FileDataGDrive item(MainActivity a, String name) {
        return item(a, pos(a, name));
    }

    static void waitList(final MainActivity a, final String names) throws Exception {
        // All three must hold: the Drive fragment is current, its list is visible rather than
        // hidden, and the names match exactly.
        Jobs.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof GDriveListFragment
                && list(a).getVisibility() == View.VISIBLE && names(a).equals(names));
    }

    static void waitEmpty(final MainActivity a) throws Exception {
        // Used for an empty folder, where no names ever match and the not-found text is shown
        // instead.
        Jobs.waitFor(() -> fragment(a).getView().findViewById(R.id.textViewDataFound).getVisibility() == View.VISIBLE);
    }

    /** The path of the active breadcrumb, the folder header; "/" when none. */
    static String header(MainActivity a) {
        BreadCrumbLayout b = a.findViewById(R.id.breadCrumbs);
        // An active index below zero means no crumb is active, which is the Drive root.
        return b.getActiveIndex() < 0 ? "/" : b.getCrumb(b.getActiveIndex()).getPath();
    }

    static void click(MainActivity a, String name) {
        ListView l = list(a);
        int i = pos(a, name);
        // Builds the row view and passes the position as the id too, so the click listener gets a
        // view as it would on a real tap.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
    }

    static boolean back(MainActivity a) {
        // Returns whether the activity consumed back; it is true while a parent folder remains.
        return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Signed in, MainActivity started, the drawer's Google Drive entry tapped, the root listed. */
    static MainActivity openDrive(String rootNames) throws Exception {
        new File(Environment.getExternalStorageDirectory(), GoogleDrive.ACCOUNT_FILE_NAME).createNewFile();
        MainActivity a = Jobs.startOn(Jobs.dir("home"));
        a.findViewById(R.id.linearLayoutShowGDrive).performClick();
        waitList(a, rootNames);
        return a;
    }

    @Test
    public void signsInThenListsTheRootWithSizesAndDates() throws Exception {
        drive("Docs");
        // 2048 characters of '\0', which the size column must show as 2 KB.
        File f = Jobs.file(drive(), "a.txt", new String(new char[2048]));
        // The timestamp is fixed. The expected text is formatted with the same pattern and the
        // default locale, so it matches in any time zone.
        f.setLastModified(1500000000000L);
        Jobs.grantStorage();
        // GET_ACCOUNTS is denied so that tapping Drive must request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("directory", Jobs.dir("home").getAbsolutePath());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = c.get();
        a.findViewById(R.id.linearLayoutShowGDrive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Exactly that one permission is requested, and nothing else.
        assertEquals("[" + Manifest.permission.GET_ACCOUNTS + "]", Arrays.toString(asked.requestedPermissions));
        Jobs.grantStorage();
        // Granting by hand makes the activity start GoogleDriveActivity for sign-in.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent signIn = shadowOf(a).getNextStartedActivity();
        assertEquals(GoogleDriveActivity.class.getName(), signIn.getComponent().getClassName());
        Robolectric.buildActivity(GoogleDriveActivity.class, signIn).setup();
        // Setting up the sign-in activity and then pausing and resuming main lets the Drive root
        // load.
        c.pause().resume();
        waitList(a, "[Docs, a.txt]");
        View row = list(a).getAdapter().getView(1, null, list(a));
        assertEquals("2 KB", ((TextView) row.findViewById(R.id.textViewSize)).getText().toString());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date(1500000000000L)),
                ((TextView) row.findViewById(R.id.textViewDate)).getText().toString());
    }

    @Test
    public void withoutNetworkShowsWifiNotConnected() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; the fragment shows the wifi message instead
        // of a list.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = Jobs.startOn(Jobs.dir("home"));
        a.findViewById(R.id.linearLayoutShowGDrive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView state = fragment(a).getView().findViewById(R.id.textViewStateConnect);
        assertEquals(a.getString(R.string.common_wifi_not_connected), state.getText().toString());
    }

    @Test
    public void browsesIntoFoldersAndBackToTheRootThenOut() throws Exception {
        Jobs.file(drive("a", "b"), "x.txt", "x");
        MainActivity a = openDrive("[a]");
        click(a, "a");
        waitList(a, "[b]");
        click(a, "b");
        waitList(a, "[x.txt]");
        // The header follows the folder path, with no trailing slash.
        assertEquals("/a/b", header(a));
        assertTrue(back(a));
        waitList(a, "[b]");
        assertEquals("/a", header(a));
        assertTrue(back(a));
        waitList(a, "[a]");
        assertEquals("/", header(a));
        // At the root, the first back shows the exit toast and the second one finishes the
        // activity.
        back(a);
        assertEquals(a.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void opensAFileDownloadedToTheCache() throws Exception {
        Jobs.file(drive(), "note.txt", "hello");
        MainActivity a = openDrive("[note.txt]");
        click(a, "note.txt");
        // Opening a Drive file asks for confirmation before downloading.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can take it
        // afterwards.
        Jobs.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), open.getComponent().getClassName());
        // The file is downloaded into the app cache under its own name, and that path is handed to
        // the viewer.
        assertEquals(new File(a.getCacheDir(), "note.txt").getAbsolutePath(), open.getStringExtra("param_file"));
        assertEquals("hello", read(new File(a.getCacheDir(), "note.txt")));
    }

    @Test
    public void renamesAFile() throws Exception {
        Jobs.file(drive("a"), "old.txt", "o");
        MainActivity a = openDrive("[a]");
        click(a, "a");
        waitList(a, "[old.txt]");
        fragment(a).processPopupMenuItemAction(item(a, "old.txt"), R.id.action_rename);
        ((EditText) shadowOf(dialog()).getView()).setText("new.txt");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitList(a, "[new.txt]");
        assertTrue(new File(drive("a"), "new.txt").exists());
        // The listing stays in /a after the rename.
        assertEquals("/a", header(a));
    }

    @Test
    public void deletesOneThenMakesAFolderAndKeepsThePath() throws Exception {
        Jobs.file(drive("a"), "x.txt", "x");
        Jobs.file(drive("a"), "y.txt", "y");
        MainActivity a = openDrive("[a]");
        click(a, "a");
        waitList(a, "[x.txt, y.txt]");
        fragment(a).processPopupMenuItemAction(item(a, "x.txt"), R.id.action_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitList(a, "[y.txt]");
        assertFalse(new File(drive("a"), "x.txt").exists());
        // The delete keeps the current folder, and so does the new folder below.
        assertEquals("/a", header(a));
        shadowOf(a).clickMenuItem(R.id.action_add);
        ((EditText) shadowOf(dialog()).getView()).setText("new");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitList(a, "[new, y.txt]");
        assertTrue(new File(drive("a"), "new").isDirectory());
        assertEquals("/a", header(a));
        // Back still goes to the root after these edits, so the folder history survived them.
        assertTrue(back(a));
        waitList(a, "[a]");
    }

    @Test
    public void deletesMany() throws Exception {
        Jobs.file(drive(), "x.txt", "x");
        Jobs.file(drive(), "y.txt", "y");
        Jobs.file(drive(), "z.txt", "z");
        MainActivity a = openDrive("[x.txt, y.txt, z.txt]");
        list(a).setItemChecked(0, true);
        list(a).setItemChecked(2, true);
        // The multi-choice action mode sits in a private ListView field, read by reflection so
        // that its delete item can run.
        ActionMode mode = ReflectionHelpers.getField(list(a), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitList(a, "[y.txt]");
        // Only y.txt remains in the Drive root folder on disk.
        assertEquals("[y.txt]", Arrays.toString(drive().list()));
    }

    /** Taps the favourite of that name in the drawer's favourites grid. */
    static void openFavorite(MainActivity a, String name) {
        GridView g = a.findViewById(R.id.gridViewBookmark);
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            View row = g.getAdapter().getView(i, null, g);
            if (((TextView) row.findViewById(R.id.textViewName)).getText().toString().equals(name)) {
                g.performItemClick(row, i, g.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails the test instead of silently tapping nothing when no favourite has that name.
        throw new AssertionError("no favourite " + name);
    }

    static void check(ListView l, int... positions) {
        // Checking rows in a multi-choice list starts the action mode that actionMode() then
        // reads.
        for (int p : positions) l.setItemChecked(p, true);
    }

    static void actionMode(ListView l, int actionId) {
        ActionMode mode = ReflectionHelpers.getField(l, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(actionId, 0);
    }

    @Test
    public void popupOpenOnAFolderListsThatFolder() throws Exception {
        Jobs.file(drive("a", "b"), "x.txt", "x");
        MainActivity a = openDrive("[a]");
        click(a, "a");
        waitList(a, "[b]");
        // Open from the popup on folder b lists b's content, as a tap would.
        fragment(a).processPopupMenuItemAction(item(a, "b"), R.id.action_open);
        waitList(a, "[x.txt]");
        assertEquals("/a/b", header(a));
    }

    @Test
    public void addsAFavouriteAndOpensItFromTheDrawer() throws Exception {
        Jobs.file(drive("a", "b", "c"), "x.txt", "x");
        MainActivity a = openDrive("[a]");
        click(a, "a");
        waitList(a, "[b]");
        fragment(a).processPopupMenuItemAction(item(a, "b"), R.id.action_add_favorite);
        // Adding a favourite leaves the current listing and folder unchanged.
        waitList(a, "[b]");
        assertEquals("/a", header(a));
        // Type 4 marks Drive favourites, and the stored directory ends with a slash.
        Cursor c = a.getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite, "type=?", new String[]{"4"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("/a/b/", c.getString(c.getColumnIndexOrThrow("directory")));
        c.close();
        // Idling lets the drawer's favourites grid pick up the new entry before it is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        openFavorite(a, "b");
        waitList(a, "[c]");
        // Opening the favourite sets the header to its folder, and back from a deeper folder
        // returns there.
        assertEquals("/a/b", header(a));
        click(a, "c");
        waitList(a, "[x.txt]");
        assertEquals("/a/b/c", header(a));
        assertTrue(back(a));
        waitList(a, "[c]");
    }

    @Test
    public void copiesDriveFilesToALocalFolder() throws Exception {
        Jobs.file(drive("d", "e"), "x.txt", "x");
        Jobs.file(drive(), "y.txt", "y");
        File dst = Jobs.dir("dst");
        new File(dst, "d/e").mkdirs(); // a folder already there locally is filled too
        // A local favourite (type 1) pointing at dst is how the test reaches that local folder
        // from the Drive screen.
        ContentValues fav = new ContentValues();
        fav.put("name", "dst");
        fav.put("type", 1);
        fav.put("directory", dst.getAbsolutePath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(DbContract.CONTENT_URI_INSERT_FAVORITE, fav);
        MainActivity a = openDrive("[d, y.txt]");
        // Rows 0 and 1 are d and y.txt.
        check(list(a), 0, 1);
        actionMode(list(a), R.id.action_copy);
        openFavorite(a, "dst");
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.fabClipBoard).performClick();
        // Folder d is copied together with its subfolder e into the d/e that already exists
        // locally.
        Jobs.waitFor(() -> new File(dst, "y.txt").exists() && new File(dst, "d/e/x.txt").exists());
        assertEquals("x", read(new File(dst, "d/e/x.txt")));
    }

    @Test
    public void copiesLocalFilesToADriveFolder() throws Exception {
        drive("in");
        File home = Jobs.dir("home");
        Jobs.file(home, "f.txt", "f");
        Jobs.file(new File(home, "up"), "u.txt", "u");
        MainActivity a = Jobs.startOn(home);
        ListView local = a.findViewById(R.id.listViewDir);
        // The home folder lists the two rows up and f.txt, which are both checked below.
        Jobs.waitFor(() -> Jobs.count(local.getAdapter()) == 2);
        check(local, 0, 1);
        actionMode(local, R.id.action_copy);
        // The account file lets the Drive entry open signed in, as in openDrive.
        new File(Environment.getExternalStorageDirectory(), GoogleDrive.ACCOUNT_FILE_NAME).createNewFile();
        a.findViewById(R.id.linearLayoutShowGDrive).performClick();
        waitList(a, "[in]");
        click(a, "in");
        waitEmpty(a);
        a.findViewById(R.id.fabClipBoard).performClick();
        // After the paste, the list refreshes inside /in and shows the copied folder and file.
        waitList(a, "[up, f.txt]");
        assertEquals("/in", header(a));
        assertEquals("u", read(new File(drive("in"), "up/u.txt")));
    }

    @Test
    public void copiesDriveFilesToAnotherDriveFolder() throws Exception {
        Jobs.file(drive("src", "s"), "x.txt", "x");
        Jobs.file(drive(), "y.txt", "y");
        Jobs.file(drive("dst"), "y.txt", "old");
        MainActivity a = openDrive("[dst, src, y.txt]");
        // Row 0 is dst, so rows 1 and 2 are src and y.txt.
        check(list(a), 1, 2);
        actionMode(list(a), R.id.action_copy);
        // y.txt goes before the paste, so it cannot be downloaded: dst keeps its own y.txt
        new File(drive(), "y.txt").delete();
        click(a, "dst");
        waitList(a, "[y.txt]");
        a.findViewById(R.id.fabClipBoard).performClick();
        waitList(a, "[src, y.txt]");
        assertEquals("/dst", header(a));
        // src is copied with its whole tree into dst, and the check below shows the source is
        // kept, so this is a copy, not a move.
        assertEquals("x", read(new File(drive("dst"), "src/s/x.txt")));
        assertEquals("old", read(new File(drive("dst"), "y.txt")));
        assertTrue(new File(drive("src"), "s/x.txt").exists());
    }
}
