/*
 * Tests the share browser against shares set up through SmbShare. Each share is backed by a local
 * folder, so the test seeds and checks files on disk directly. open() seeds that folder, registers
 * a computer, reaches the share list through the drawer's computer list and returns the
 * ShareListFragment shown. The other helpers read names from that fragment's list, press back and
 * answer dialogs. Tests cover browsing and back navigation, logon failure, opening, rename,
 * delete, new folder, favourites, calls on a left fragment, and copying between share and local
 * folders, where a target of equal length is left as it is.
 */
package cz.dortedex.cofile.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.SmbShare;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.activity.TextViewerActivity;
import cz.dortedex.jslib.crypt.CryptText;
import cz.dortedex.jslib.files.FileData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareListFragmentTest {

    /**
     * Either created by the first open() call or set by the test beforehand, then reused by later
     * open() calls in the same test.
     */
    private MainActivity main;
    private File folder;
    /**
     * Read by open() when it registers the computer; a test sets another value first to get a
     * logon failure.
     */
    private String password = SmbShare.PASS;

    @After
    public void cleanUp() {
        // Removes the share's backing folder so the next test starts from an empty share.
        if (folder != null) SmbShare.delete(folder);
    }

    /** Starts on a local folder, then opens the share folder from the drawer's computer list. */
    private ShareListFragment open(String test, String... entries) throws Exception {
        folder = SmbShare.folder(test);
        for (String e : entries) {
            // A trailing slash makes a folder. Every other entry becomes a file holding "content
            // of " plus its own name, and the copy tests compare against that text and its length.
            if (e.endsWith("/")) new File(folder, e).mkdirs();
            else Jobs.file(folder, e, "content of " + e);
        }
        SmbShare.computer("pc", "share/" + test, password);
        if (main == null) main = Jobs.startOn(Jobs.dir("Home"));
        SmbShare.drawerButton(main, R.id.linearLayoutShowNet);
        Jobs.waitFor(() -> current() instanceof ComputerListFragment);
        SmbShare.openRow(main);
        // Only with a wrong password is an empty list accepted as the end of the wait, because
        // then the list never fills.
        Jobs.waitFor(() -> current() instanceof ShareListFragment && (!names().isEmpty() || !password.equals(SmbShare.PASS)));
        return (ShareListFragment) current();
    }

    private Object current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    private ListView list() {
        return ((ShareListFragment) current()).getView().findViewById(R.id.listViewDir);
    }

    /** Names shown by the share list (empty while it shows the no-data text). */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Returns empty rather than failing while another fragment is shown or while the share
        // fragment's view is not built yet.
        if (!(current() instanceof ShareListFragment) || ((ShareListFragment) current()).getView() == null) return names;
        ListView list = list();
        // The list is hidden while the no-data text is shown, which counts as no names.
        if (list.getVisibility() != View.VISIBLE) return names;
        for (int i = 0; i < Jobs.count(list.getAdapter()); i++) names.add(item(i).getName());
        return names;
    }

    private FileData item(int position) {
        return (FileData) list().getAdapter().getItem(position);
    }

    private void waitForNames(String expected) throws Exception {
        Jobs.waitFor(() -> names().toString().equals(expected));
    }

    /** Types into the dialog's text field, then presses its positive button. */
    private static void answer(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        SmbShare.yes();
    }

    private void back() throws Exception {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Idling the main looper runs the fragment changes the back press posted, before the next
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void browseFoldersFirstThenBackUpToTheComputerList() throws Exception {
        open("browse", "b.txt", "A.txt", "zdir/", "Adir/", "Adir/inner.txt");
        // Folders come first and files after, each group ordered by name.
        assertEquals("[Adir, zdir, A.txt, b.txt]", names().toString());
        shadowOf(list()).performItemClick(0);
        waitForNames("[inner.txt]");

        back();
        waitForNames("[Adir, zdir, A.txt, b.txt]");
        back();
        // Backing out of the top folder shows the share's root listing, which contains the test
        // folder. One more back shows the server's shares, and the last one shows the computer
        // list.
        Jobs.waitFor(() -> names().contains("browse"));
        back();
        Jobs.waitFor(() -> names().contains("share"));
        back();
        Jobs.waitFor(() -> current() instanceof ComputerListFragment);
    }

    @Test
    public void aWrongPasswordShowsTheLogonErrorAndAnEmptyList() throws Exception {
        password = "wrong";
        ShareListFragment share = open("denied", "a.txt");
        TextView state = share.getView().findViewById(R.id.textViewStateConnect);
        // Both the logon error text and the no-data text must appear before the list is checked as
        // gone.
        Jobs.waitFor(() -> state.getText().toString().contains("Logon failure")
                && share.getView().findViewById(R.id.textViewDataFound).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void openDownloadsToTheTempFolderAndOpensTheFile() throws Exception {
        open("open", "note.txt");
        shadowOf(list()).performItemClick(0);
        // Opening a share file first asks for confirmation. The file is then downloaded into the
        // app's temp folder under its own name and opened from there.
        SmbShare.yes();
        File local = new File(Const.getAppTmpDir(), "note.txt");
        Jobs.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("content of note.txt", read(local));
    }

    @Test
    public void renameAndDeleteShowInTheList() throws Exception {
        ShareListFragment share = open("edit", "a.txt", "b.txt", "c.txt", "d/");
        // With folders first, row 1 is a.txt and row 0 is the folder d.
        share.processPopupMenuItemAction(item(1), R.id.action_rename);
        answer("renamed.txt");
        waitForNames("[d, b.txt, c.txt, renamed.txt]");
        assertTrue(new File(folder, "renamed.txt").exists());

        share.processPopupMenuItemAction(item(0), R.id.action_delete);
        SmbShare.yes();
        waitForNames("[b.txt, c.txt, renamed.txt]");

        // Rows 0 and 1 are now b.txt and c.txt, selected together and deleted with one
        // confirmation.
        SmbShare.actionMode(list(), R.id.action_delete, 0, 1);
        SmbShare.yes();
        waitForNames("[renamed.txt]");
        assertEquals("[renamed.txt]", java.util.Arrays.toString(folder.list()));
    }

    @Test
    public void aListingEndingAfterTheScreenWasLeftIsDropped() throws Exception {
        ShareListFragment share = open("leave", "a.txt");
        main.recreate(); // the listing thread's calls now reach a detached fragment
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Each call must return without throwing on a fragment whose screen is gone; an exception
        // would fail the test, so no assert is needed.
        share.showBackDir("leave");
        share.showError("error");
        share.setDataToList(new ArrayList<>());
    }

    @Test
    public void pasteIntoAShareOpenedWithoutWifi() throws Exception {
        File home = Jobs.dir("Home");
        Jobs.file(home, "a.txt", "local a");
        main = Jobs.startOn(home);
        ListView local = main.findViewById(R.id.listViewDir);
        Jobs.waitFor(() -> Jobs.count(local.getAdapter()) == 1);
        SmbShare.actionMode(local, R.id.action_copy, 0);
        // Clearing the active network before the share opens is the case under test; the copy made
        // above stays on the clipboard.
        shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SmbShare.computer("pc", "share/nowifi", password);
        SmbShare.drawerButton(main, R.id.linearLayoutShowNet);
        Jobs.waitFor(() -> current() instanceof ComputerListFragment);
        SmbShare.openRow(main);
        Jobs.waitFor(() -> current() instanceof ShareListFragment);
        View fab = main.findViewById(R.id.fabClipBoard);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick(); // no listing was started
        // The paste must end with its dialog closed rather than leave it open.
        Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newFolderFromTheActionBar() throws Exception {
        open("mkdir", "a.txt");
        // The action bar's add item asks for a name and creates the folder in the shown share
        // folder.
        shadowOf(main).clickMenuItem(R.id.action_add);
        answer("made");
        waitForNames("[made, a.txt]");
        assertTrue(new File(folder, "made").isDirectory());
    }

    @Test
    public void favouriteKeepsThePasswordEncryptedAndOpensFromTheDrawer() throws Exception {
        ShareListFragment share = open("fav", "docs/", "docs/x.txt");
        share.processPopupMenuItemAction(item(0), R.id.action_add_favorite);
        Cursor c = main.getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite, null, null, null);
        assertTrue(c.moveToFirst());
        // The password column holds an encrypted form, which must differ from the plain password
        // yet decrypt back to it.
        String stored = c.getString(c.getColumnIndexOrThrow("user_passw"));
        assertNotEquals(SmbShare.PASS, stored);
        assertEquals(SmbShare.PASS, CryptText.decrypt("cz.dortedex.cofile", null, stored));
        c.close();

        ListView drawer = main.findViewById(R.id.left_drawer);
        // The drawer's first row holds the favourites grid, and tapping its first cell opens a new
        // share list on docs.
        GridView favourites = drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.gridViewBookmark);
        shadowOf(favourites).performItemClick(0);
        Jobs.waitFor(() -> current() != share && names().toString().equals("[x.txt]"));
    }

    @Test
    public void copyShareToLocalSkipsATargetOfTheSameLength() throws Exception {
        open("down", "a.txt", "b.txt", "d.txt", "sub/", "sub/c.txt");
        File home = Jobs.dir("Home");
        Jobs.file(home, "a.txt", "CONTENT OF A.TXT");   // same length: kept
        Jobs.file(home, "b.txt", "old");                // other length: copied over
        new File(home, "d.txt").mkdirs();               // a folder: d.txt is not copied, the user is told
        // Rows 0 to 3 are sub, a.txt, b.txt and d.txt, with the folder first.
        SmbShare.actionMode(list(), R.id.action_copy, 0, 1, 2, 3);
        for (int i = 0; i < 4; i++) back();   // folder, share, server, computer list
        Jobs.waitFor(() -> current() instanceof LocalListFragment);
        main.findViewById(R.id.fabClipBoard).performClick();
        // Lengths decide what is copied. The share's a.txt has 16 characters, the same as the
        // local "CONTENT OF A.TXT", so it is kept, and "old" has 3, so it is replaced. "content of
        // sub/c.txt" has 20 characters, so this waits for the full copy.
        Jobs.waitFor(() -> new File(home, "sub/c.txt").length() == "content of sub/c.txt".length());
        Jobs.waitFor(() -> read(new File(home, "b.txt")).equals("content of b.txt"));
        assertEquals("CONTENT OF A.TXT", read(new File(home, "a.txt")));
        // The local folder named d.txt blocks that file's copy, which ends in the copy-error toast
        // while the folder stays.
        Jobs.waitFor(() -> main.getString(R.string.common_copy_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(home, "d.txt").isDirectory());
    }

    @Test
    public void copyLocalToShareSkipsATargetOfTheSameLength() throws Exception {
        File home = Jobs.dir("Home");
        Jobs.file(home, "a.txt", "local a");
        Jobs.file(home, "b.txt", "local b");
        Jobs.file(home, "sub/c.txt", "local c");
        Jobs.file(home, "d.txt", "local d");
        main = Jobs.startOn(home);
        ListView local = main.findViewById(R.id.listViewDir);
        // Four rows: sub, a.txt, b.txt and d.txt.
        Jobs.waitFor(() -> Jobs.count(local.getAdapter()) == 4);
        SmbShare.actionMode(local, R.id.action_copy, 0, 1, 2, 3);
        open("up", "a.txt", "d.txt/");   // "content of a.txt": other length, copied over; d.txt a folder
        Jobs.file(folder, "b.txt", "LOCAL B");    // same length: kept
        main.findViewById(R.id.fabClipBoard).performClick();
        // The share folder named d.txt and sub come first. "local c" has 7 characters, so the wait
        // ends once sub/c.txt is fully written.
        Jobs.waitFor(() -> names().toString().equals("[d.txt, sub, a.txt, b.txt]")
                && new File(folder, "sub/c.txt").length() == 7);
        assertEquals(main.getString(R.string.common_copy_error), ShadowToast.getTextOfLatestToast());
        // The share's a.txt had 16 characters against 7 locally, so it was replaced; b.txt was
        // kept because both versions have 7.
        assertEquals("local a", read(new File(folder, "a.txt")));
        assertEquals("LOCAL B", read(new File(folder, "b.txt")));
        assertEquals("local c", read(new File(folder, "sub/c.txt")));
    }

    @Test
    public void copyShareToShareSkipsATargetOfTheSameLength() throws Exception {
        open("s2s", "src/", "src/a.txt", "src/b.txt", "src/sub/", "src/sub/c.txt", "dst/");
        Jobs.file(folder, "dst/a.txt", "CONTENT OF SRC/A.TXT");   // same length: kept
        // Row 1 is src, listed after dst.
        shadowOf(list()).performItemClick(1);
        waitForNames("[sub, a.txt, b.txt]");
        SmbShare.actionMode(list(), R.id.action_copy, 0, 1, 2);
        back();
        waitForNames("[dst, src]");
        // Back in the share folder, row 0 is dst.
        shadowOf(list()).performItemClick(0);
        waitForNames("[a.txt]");
        main.findViewById(R.id.fabClipBoard).performClick();
        // The paste shows a progress dialog titled with the copy-process text, checked here before
        // it closes.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.common_copy_process), shadowOf(progress).getTitle().toString());
        Jobs.waitFor(() -> !progress.isShowing() && names().toString().equals("[sub, a.txt, b.txt]")
                && new File(folder, "dst/sub/c.txt").length() == "content of src/sub/c.txt".length());
        assertEquals("content of src/b.txt", read(new File(folder, "dst/b.txt")));
        // "CONTENT OF SRC/A.TXT" and "content of src/a.txt" both have 20 characters, so the preset
        // target is kept unchanged.
        assertEquals("CONTENT OF SRC/A.TXT", read(new File(folder, "dst/a.txt")));
    }
}
