/*
 * Runs the FTP connection list and detail screens against an FtpTestServer that is started once
 * for the class and emptied before each test. Each test begins on a MainActivity opened at a home
 * folder with the drawer's FTP entry shown, and list holds that fragment's connection list;
 * connections is called again after rows are added straight to the provider. Saved rows are
 * checked by querying the FTP provider ordered by _id. The tests cover adding, editing, single and
 * multiple deletes, the connection check, picking a start folder over a slow listing, and the port
 * default.
 */
package cz.dortedex.cofile.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.net.FtpTestServer;
import cz.dortedex.jslib.crypt.CryptText;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FtpConnectionDetailActivityTest {
    /**
     * Set in start for each test; list is reassigned every time connections runs.
     */
    MainActivity a;
    ListView list;

    @BeforeClass
    public static void up() throws Exception {
        // Started once for the whole class; start only clears its files between tests.
        FtpTestServer.start();
    }

    @AfterClass
    public static void down() throws Exception {
        FtpTestServer.stop();
    }

    @Before
    public void start() throws Exception {
        FtpTestServer.clear();
        // Exactly one file remains, so the server root lists one folder, a, and a lists one
        // folder, b.
        FtpTestServer.file("a/b/c.txt", "c");
        a = Jobs.startOn(Jobs.dir("home"));
        connections();
    }

    /** The drawer's FTP entry: the connections list. */
    void connections() {
        // Clicks the drawer's FTP entry and idles so the fragment transaction commits before the
        // fragment's view is looked up.
        a.findViewById(R.id.linearLayoutShowFtp).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list = a.getSupportFragmentManager().findFragmentById(R.id.fragmentContent).getView().findViewById(R.id.profileList);
    }

    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Cursor rows(Activity a) {
        // Ordered by _id, so rows come in insertion order; moveToFirst lets callers read columns
        // at once, and the cursor is left open.
        Cursor c = a.getContentResolver().query(DbContract.CONTENT_URI_SELECT_FTP, DbAdapter.colsFtp, null, null, "_id");
        c.moveToFirst();
        return c;
    }

    static void text(Activity d, int id, String value) {
        ((TextView) d.findViewById(id)).setText(value);
    }

    /** Types this server's connection into the detail screen. */
    static void fill(Activity d, String port, String passw) {
        // The host is the loopback address of the test server; port and password are parameters so
        // tests can pass an empty port, 0 or a wrong password.
        text(d, R.id.editTextName, "srv");
        text(d, R.id.editTextComputerName, "127.0.0.1");
        text(d, R.id.editTextPort, port);
        text(d, R.id.editTextUserName, FtpTestServer.USER);
        text(d, R.id.editTextUserPassw, passw);
    }

    /** The detail screen the list started. */
    FtpConnectionDetailActivity detail() {
        // Takes the next intent the main activity started, so it is called right after the action
        // that opened the detail screen.
        Intent started = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(FtpConnectionDetailActivity.class, started).setup().get();
    }

    @Test
    public void addEditAndDeleteConnections() throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_add);
        Intent started = shadowOf(a).getNextStartedActivity();
        FtpConnectionDetailActivity d = Robolectric.buildActivity(FtpConnectionDetailActivity.class, started).setup().get();
        // The port is the server's actual port typed as text.
        fill(d, "" + FtpTestServer.port, FtpTestServer.PASSW);
        shadowOf(d).clickMenuItem(R.id.action_save);
        Cursor c = rows(a);
        assertEquals(1, c.getCount());
        assertEquals(FtpTestServer.port, c.getInt(c.getColumnIndex("port")));
        // The stored password differs from the typed one, so saving does not store it as typed;
        // the edit step below shows the screen turns it back into the original.
        assertNotEquals(FtpTestServer.PASSW, c.getString(c.getColumnIndex("user_passw")));
        // Delivers the detail screen's OK result to the main activity by hand, after which the
        // list shows the new row.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(1, Jobs.count(list.getAdapter()));

        // edit: the row opens the screen filled in, the password decrypted
        list.performItemClick(null, 0, 0);
        started = shadowOf(a).getNextStartedActivity();
        d = Robolectric.buildActivity(FtpConnectionDetailActivity.class, started).setup().get();
        assertEquals(FtpTestServer.PASSW, ((TextView) d.findViewById(R.id.editTextUserPassw)).getText().toString());
        text(d, R.id.editTextName, "renamed");
        shadowOf(d).clickMenuItem(R.id.action_save);
        // Still one row: saving a connection opened for editing updates it rather than inserting
        // another.
        c = rows(a);
        assertEquals(1, c.getCount());
        assertEquals("renamed", c.getString(c.getColumnIndex("name")));

        // delete one with the row's button
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageDelete).performClick();
        // Confirms the deletion prompt opened by the row's delete button.
        yes();
        assertEquals(0, rows(a).getCount());

        // delete many with the long-press selection
        FtpTestServer.saveConnection("");
        FtpTestServer.saveConnection("");
        FtpTestServer.saveConnection("");
        // Reopens the FTP screen so the list is read again with the three rows written straight to
        // the provider.
        connections();
        assertEquals(3, Jobs.count(list.getAdapter()));
        // Checking rows 0 and 2 starts the multi-choice action mode with two rows selected.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        // The action mode and its callback are private ListView fields read by reflection, so the
        // action with id Menu.FIRST can be invoked without a toolbar view.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener cb = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        cb.onActionItemClicked(mode, mode.getMenu().findItem(Menu.FIRST));
        yes();
        // Deleting two of three rows leaves one, in the provider and in the list.
        assertEquals(1, rows(a).getCount());
        assertEquals(1, Jobs.count(list.getAdapter()));
    }

    @Test
    public void checkConnectionReportsRightAndWrongPassword() throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_add);
        FtpConnectionDetailActivity d = detail();
        TextView state = d.findViewById(R.id.textViewStateConnect);
        fill(d, "" + FtpTestServer.port, FtpTestServer.PASSW);
        shadowOf(d).clickMenuItem(R.id.action_check_connection);
        // The check runs off the main thread, so the state text is polled until it reads the
        // common_connect string.
        Jobs.waitFor(() -> d.getString(R.string.common_connect).equals(state.getText().toString()));
        fill(d, "" + FtpTestServer.port, "wrong");
        shadowOf(d).clickMenuItem(R.id.action_check_connection);
        // A wrong password shows the refusal message, a fixed English string rather than a
        // resource.
        Jobs.waitFor(() -> "FTP server refused connection.".equals(state.getText().toString()));
    }

    @Test
    public void pickTheStartFolderOverASlowLinkThenBackAsksToSave() throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_add);
        // The controller is kept so the detail screen can be paused, stopped and later restarted
        // as it would be behind the picker.
        ActivityController<FtpConnectionDetailActivity> dc = Robolectric.buildActivity(FtpConnectionDetailActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        FtpConnectionDetailActivity d = dc.get();
        // Advances the main looper one second so work delayed after startup has run before the
        // fields are typed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fill(d, "" + FtpTestServer.port, FtpTestServer.PASSW);
        // Tapping the shared-folder field starts the folder picker rather than editing text.
        d.findViewById(R.id.editTextSharedDir).performClick();
        Intent pick = shadowOf(d).getNextStartedActivity();
        dc.pause().stop();
        // With the delay the listing's data arrives later than 0.3 s, so the picker must show a
        // listing that arrives late.
        FtpTestServer.lag = 400; // the listing's data comes later than 0.3 s
        SelectFtpActivity s = Robolectric.buildActivity(SelectFtpActivity.class, pick).setup().get();
        ListView folders = s.findViewById(R.id.listViewDir);
        // The root lists one folder, a, from a/b/c.txt; polling covers the 400 ms lag.
        Jobs.waitFor(() -> Jobs.count(folders.getAdapter()) == 1);
        folders.performItemClick(null, 0, 0);
        TextView path = s.findViewById(R.id.textViewParentFolder);
        // After opening a, the path reads /a and the list holds one entry, b; waiting on both
        // keeps the old root list from passing under the new path.
        Jobs.waitFor(() -> "/a".equals(path.getText().toString()) && Jobs.count(folders.getAdapter()) == 1);
        shadowOf(s).clickMenuItem(R.id.action_select);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Passes the picker's result intent back to the detail screen by hand, as the system would
        // when the picker finishes.
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("/a", ((TextView) d.findViewById(R.id.editTextSharedDir)).getText().toString());

        // back on the detail screen, Back still asks to save the typed connection
        dc.restart().resume();
        // Idles after resuming so delayed work from the restart runs before Back is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A dialog is shown, so Back asked about saving instead of simply closing the screen.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void portDefaultsTo21() {
        // Built with no intent, as for a new connection.
        FtpConnectionDetailActivity d = Robolectric.buildActivity(FtpConnectionDetailActivity.class).setup().get();
        fill(d, "", "p");
        // An empty port is saved as 21.
        shadowOf(d).clickMenuItem(R.id.action_save);
        assertEquals(21, rows(d).getInt(rows(d).getColumnIndex("port")));
        fill(d, "0", "p");
        shadowOf(d).clickMenuItem(R.id.action_save);
        // Saving again with port 0 still leaves one row, so the second save updated the first, and
        // 0 was stored as 21 too.
        Cursor c = rows(d);
        assertEquals(1, c.getCount());
        assertEquals(21, c.getInt(c.getColumnIndex("port")));
    }
}
