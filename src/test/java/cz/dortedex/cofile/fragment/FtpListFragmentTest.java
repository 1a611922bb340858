/*
 * Exercises the FTP browser against a test server that is started once for the class. The tests
 * cover browsing and back navigation, opening a file, rename, delete, new folder, favourites, and
 * copying folders between FTP, local storage and a second server. Before each test the server tree
 * is reset to a/b/c/d.txt, a/x.txt and f.txt, one connection is saved, and MainActivity starts on
 * a local home folder. The helpers open a saved connection through its row's open button, wait for
 * the listed paths, press back and confirm the latest dialog. server() maps a path into the
 * server's home folder on disk, so tests can check effects directly.
 */
package cz.dortedex.cofile.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.List;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.activity.TextViewerActivity;
import cz.dortedex.cofile.net.FtpTestServer;
import cz.dortedex.jslib.crypt.CryptText;
import cz.dortedex.jslib.files.FileData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FtpListFragmentTest {
    /**
     * Recreated by tree() before every test; every helper reads fragments and views from it.
     */
    MainActivity a;

    @BeforeClass
    public static void up() throws Exception {
        FtpTestServer.start();
    }

    @AfterClass
    public static void down() throws Exception {
        FtpTestServer.stop();
    }

    @Before
    public void tree() throws Exception {
        FtpTestServer.clear();
        FtpTestServer.file("a/b/c/d.txt", "d");
        FtpTestServer.file("a/x.txt", "x");
        FtpTestServer.file("f.txt", "f");
        // Leaves one saved connection, which openRow(0, ...) later opens.
        FtpTestServer.saveConnection("");
        a = Jobs.startOn(Jobs.dir("home"));
    }

    Fragment current() {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** Drawer FTP, then the first connection's open button; waits for the root's list. */
    FtpListFragment open(String root) throws Exception {
        a.findViewById(R.id.linearLayoutShowFtp).performClick();
        return openRow(root);
    }

    FtpListFragment openRow(String root) throws Exception {
        return openRow(0, root);
    }

    FtpListFragment openRow(int row, String root) throws Exception {
        // Idling the main looper first lets the connections list load, so the adapter already has
        // the row.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView l = current().getView().findViewById(R.id.profileList);
        // Builds the row's view from the adapter and clicks its open button, not the row itself.
        l.getAdapter().getView(row, null, l).findViewById(R.id.imageViewOpenFileChooser).performClick();
        // Paths are compared in List.toString form, for example "[/a, /f.txt]".
        waitNames(root);
        return (FtpListFragment) current();
    }

    ListView list() {
        // Returns null while another fragment is showing, so waitNames keeps polling through
        // fragment swaps instead of failing.
        return current() instanceof FtpListFragment ? current().getView().findViewById(R.id.listViewDir) : null;
    }

    FileData item(int i) {
        return (FileData) list().getAdapter().getItem(i);
    }

    void waitNames(String expected) throws Exception {
        Jobs.waitFor(() -> {
            List<String> n = new ArrayList<>();
            // Items hold full server paths, so a subfolder lists as [/a/b, /a/x.txt].
            for (int i = 0; list() != null && i < Jobs.count(list().getAdapter()); i++) n.add(item(i).getPath());
            return expected.equals(n.toString());
        });
    }

    void back() {
        // Passes a real ACTION_DOWN event; idling afterwards applies any fragment change the back
        // press causes.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Clicks the positive button of the latest dialog, typing text first where it has a field. */
    static void confirm(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // When text is given, the dialog's custom view is taken to be its EditText; null skips
        // typing, for plain yes/no dialogs.
        if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The paste task's progress dialog has closed. */
    static boolean done() {
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    static File server(String path) {
        return new File(FtpTestServer.home, path);
    }

    @Test
    public void browseThenBackToParentAndToConnections() throws Exception {
        open("[/a, /f.txt]");
        // Row 0 is /a; a click with a null view still reaches the list's item click listener.
        list().performItemClick(null, 0, 0);
        waitNames("[/a/b, /a/x.txt]");
        back();
        waitNames("[/a, /f.txt]");
        back();
        // Back from the server root leaves the browser for the saved-connections list.
        assertTrue(current() instanceof FtpConnectionsListFragment);
    }

    @Test
    public void openFileDownloadsThenOpensIt() throws Exception {
        open("[/a, /f.txt]");
        list().performItemClick(null, 1, 0);
        // Opening a remote file first asks to download it; confirming starts the download.
        confirm(null);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, because a local
        // captured by a lambda must be effectively final.
        Jobs.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(TextViewerActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("f", new String(Files.readAllBytes(Paths.get(started[0].getStringExtra("param_file")))));
    }

    @Test
    public void renameDeleteAndNewFolderChangeTheServer() throws Exception {
        FtpListFragment f = open("[/a, /f.txt]");
        // item(1) is f.txt. After the rename, item(0) is still /a, which the delete then removes
        // together with its subtree.
        f.processPopupMenuItemAction(item(1), R.id.action_rename);
        confirm("g.txt");
        waitNames("[/a, /g.txt]");
        f.processPopupMenuItemAction(item(0), R.id.action_delete);
        confirm(null);
        waitNames("[/g.txt]");
        assertFalse(server("a").exists());
        // The options menu's add action creates a folder; folders are listed before files, hence
        // [/n, /g.txt].
        shadowOf(a).clickMenuItem(R.id.action_add);
        confirm("n");
        waitNames("[/n, /g.txt]");
        assertTrue(server("n").isDirectory());
    }

    @Test
    public void favouriteIsSavedAndOpensFromTheDrawer() throws Exception {
        FtpListFragment f = open("[/a, /f.txt]");
        f.processPopupMenuItemAction(item(0), R.id.action_add_favorite);
        Cursor c = a.getContentResolver().query(DbContract.CONTENT_URI_SELECT_FAVORITE, DbAdapter.colsFavorite, null, null, null);
        assertTrue(c.moveToFirst());
        // Type 3 marks an FTP favourite; the port and the encrypted password come from the
        // connection.
        assertEquals(3, c.getInt(c.getColumnIndex("type")));
        assertEquals(FtpTestServer.port, c.getInt(c.getColumnIndex("port")));
        assertEquals(FtpTestServer.PASSW, CryptText.decrypt("cz.dortedex.cofile", null, c.getString(c.getColumnIndex("user_passw"))));
        c.close();
        back();
        ListView drawer = a.findViewById(R.id.left_drawer);
        GridView favs = drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.gridViewBookmark);
        // The favourite points at /a, so opening it lists /a's children.
        favs.performItemClick(null, 0, favs.getAdapter().getItemId(0));
        waitNames("[/a/b, /a/x.txt]");
    }

    @Test
    public void copyFtpFolderToLocalKeepsItsShape() throws Exception {
        FtpListFragment f = open("[/a, /f.txt]");
        f.processPopupMenuItemAction(item(0), R.id.action_copy);
        // Two back presses: the FTP list to the connections, then the connections to the local
        // list.
        back();
        back();
        assertTrue(current() instanceof LocalListFragment);
        File home = Jobs.dir("home");
        // The existing a/b must be filled in, not replaced or nested one level deeper.
        new File(home, "a/b").mkdirs(); // a folder already there locally is filled too
        a.findViewById(R.id.fabClipBoard).performClick();
        Jobs.waitFor(() -> done() && new File(home, "a/b/c/d.txt").length() == 1 && new File(home, "a/x.txt").exists());
        assertFalse(new File(home, "a/c").exists()); // two levels down, not under the top copy
    }

    @Test
    public void copyLocalFolderToFtp() throws Exception {
        // The local tree is home/up with in/z.txt and y.txt. The server already has up/in and a
        // folder named up/y.txt before the paste.
        Jobs.file(Jobs.dir("home", "up", "in"), "z.txt", "zz");
        server("up/in").mkdirs(); // a folder already on the server is filled too
        Jobs.file(Jobs.dir("home", "up"), "y.txt", "y");
        server("up/y.txt").mkdirs(); // a folder of that name: y.txt is not stored, and the user is told
        LocalListFragment local = (LocalListFragment) current();
        ListView l = local.getView().findViewById(R.id.listViewDir);
        // Reloads the local list so the new up folder appears; its single row is the one copied.
        local.loadData(null, false, true);
        Jobs.waitFor(() -> Jobs.count(l.getAdapter()) == 1);
        local.processPopupMenuItemAction((FileData) l.getAdapter().getItem(0), R.id.action_copy);
        // The server root now also lists /up, because the test created it there beforehand.
        open("[/a, /up, /f.txt]");
        View fab = a.findViewById(R.id.fabClipBoard);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Jobs.waitFor(() -> done() && server("up/in/z.txt").length() == 2);
        // The name clash with the y.txt folder produces the copy-error toast, while z.txt still
        // arrives with its two bytes.
        assertEquals(a.getString(R.string.common_copy_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyFtpFolderToAnotherFtpFolder() throws Exception {
        FtpTestServer.file("t/k.txt", "k");
        FtpListFragment f = open("[/a, /t, /f.txt]");
        f.processPopupMenuItemAction(item(0), R.id.action_copy);
        // reopening the connection runs the menu update, which must keep the paste button
        back();
        // No drawer click here, since the back press only returned to the connections list.
        openRow("[/a, /t, /f.txt]");
        // Row 1 is /t; the copied /a is pasted inside it.
        list().performItemClick(null, 1, 0);
        waitNames("[/t/k.txt]");
        View fab = a.findViewById(R.id.fabClipBoard);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        // The whole tree arrives under t/a with its nested levels intact.
        Jobs.waitFor(() -> done() && server("t/a/b/c/d.txt").length() == 1 && server("t/a/x.txt").length() == 1);
    }

    @Test
    public void copyOfAnFtpFileGoneBeforeThePasteKeepsTheTargetFile() throws Exception {
        FtpTestServer.file("t/f.txt", "old");
        FtpListFragment f = open("[/a, /t, /f.txt]");
        f.processPopupMenuItemAction(item(2), R.id.action_copy);
        // The source is removed from the server after the copy but before the paste.
        server("f.txt").delete();
        back();
        openRow("[/a, /t]");
        list().performItemClick(null, 1, 0);
        waitNames("[/t/f.txt]");
        a.findViewById(R.id.fabClipBoard).performClick();
        Jobs.waitFor(FtpListFragmentTest::done);
        // The target t/f.txt keeps its old content: the failed download neither truncates nor
        // overwrites it.
        assertEquals("old", new String(Files.readAllBytes(server("t/f.txt").toPath())));
    }

    @Test
    public void copyFtpFolderToAnotherServer() throws Exception {
        File first = FtpTestServer.home;
        int firstPort = FtpTestServer.port;
        // start() replaces home and port with the new server's values, so the first server's
        // values are saved here and restored in finally.
        FtpTestServer.start(); // a second server, saved as the second connection
        try {
            FtpTestServer.file("t.txt", "t");
            FtpTestServer.saveConnection("");
            FtpListFragment f = open("[/a, /f.txt]");
            f.processPopupMenuItemAction(item(0), R.id.action_copy);
            back();
            // Row 1 opens the second server, whose root holds only t.txt.
            openRow(1, "[/t.txt]");
            a.findViewById(R.id.fabClipBoard).performClick();
            // server() now resolves against the second server's home, so these checks see the copy
            // pasted there.
            Jobs.waitFor(() -> done() && server("a/b/c/d.txt").length() == 1 && server("a/x.txt").length() == 1);
        } finally {
            FtpTestServer.clear();
            FtpTestServer.home = first;
            FtpTestServer.port = firstPort;
        }
    }

    @Test
    public void parentFolderRule() {
        // The parent keeps a trailing slash: /a/b gives /a/, and /a/ gives /. The root and the
        // empty string have no parent and return null.
        assertEquals("/a/", FtpListFragment.getParentDir("/a/b"));
        assertEquals("/", FtpListFragment.getParentDir("/a/"));
        assertNull(FtpListFragment.getParentDir("/"));
        assertNull(FtpListFragment.getParentDir(""));
    }
}
