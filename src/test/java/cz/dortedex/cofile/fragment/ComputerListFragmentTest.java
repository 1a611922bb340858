/*
 * Tests the saved-computer list reached from the drawer's network entry. It covers adding and
 * editing a computer through ComputerDetailActivity, deleting rows one at a time or by
 * multi-select, and the three results of a connection check. openNetwork starts MainActivity and
 * waits for ComputerListFragment. rows() reads the stored computers straight from the content
 * provider, ordered by name. SmbShare supplies the host, user and password of a share the check
 * can reach, along with helpers that insert rows and confirm dialogs.
 */
package cz.dortedex.cofile.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.SmbShare;
import cz.dortedex.cofile.activity.ComputerDetailActivity;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.crypt.CryptText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComputerListFragmentTest {

    /**
     * Set by openNetwork; current() and list() read from it, so openNetwork must run before either
     * is used.
     */
    private MainActivity main;

    private void openNetwork() throws Exception {
        main = Jobs.startOn(Jobs.dir("Home"));
        SmbShare.drawerButton(main, R.id.linearLayoutShowNet);
        Jobs.waitFor(() -> current() instanceof ComputerListFragment);
    }

    private Object current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    private ListView list() {
        return main.findViewById(R.id.profileList);
    }

    private static TextView field(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Queries with no selection, so every stored computer is returned. moveToFirst is called here
     * so that getString works at once; on an empty table it returns false and the cursor stays
     * unpositioned.
     */
    private static Cursor rows() {
        Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(DbContract.CONTENT_URI_SELECT_COMPUTERS, DbAdapter.colsComputers, null, null, "name");
        c.moveToFirst();
        return c;
    }

    @Test
    public void addAndEditAComputerWithItsPasswordEncrypted() throws Exception {
        openNetwork();
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent add = shadowOf(main).getNextStartedActivity();
        // Robolectric records the started activity instead of launching it, so the detail screen
        // is built by hand from the captured intent.
        ComputerDetailActivity detail = Robolectric.buildActivity(ComputerDetailActivity.class, add).setup().get();
        field(detail, R.id.editTextName).setText("Office");
        field(detail, R.id.editTextComputerName).setText(SmbShare.HOST);
        field(detail, R.id.editTextSharedDir).setText("share");
        field(detail, R.id.editTextUserName).setText(SmbShare.USER);
        field(detail, R.id.editTextUserPassw).setText(SmbShare.PASS);
        shadowOf(detail).clickMenuItem(R.id.action_save);
        // The result is delivered by hand; the count that follows shows the list holds the new row
        // even though the result is RESULT_CANCELED.
        shadowOf(main).receiveResult(add, Activity.RESULT_CANCELED, null);
        assertEquals(1, Jobs.count(list().getAdapter()));

        Cursor c = rows();
        String stored = c.getString(c.getColumnIndexOrThrow("user_passw"));
        // The password is stored encrypted: the raw column differs from the typed text, yet
        // decrypts back to it.
        assertNotEquals(SmbShare.PASS, stored);
        assertEquals(SmbShare.PASS, CryptText.decrypt("cz.dortedex.cofile", null, stored));
        c.close();

        // Edit: the row opens the detail with its id; the password comes back decrypted.
        shadowOf(list()).performItemClick(0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        detail = Robolectric.buildActivity(ComputerDetailActivity.class, edit).setup().get();
        assertEquals(SmbShare.PASS, field(detail, R.id.editTextUserPassw).getText().toString());
        field(detail, R.id.editTextName).setText("Home");
        shadowOf(detail).clickMenuItem(R.id.action_save);
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        c = rows();
        // Still a single row, because saving from the edit intent updates the existing computer
        // instead of inserting a new one.
        assertEquals(1, c.getCount());
        assertEquals("Home", c.getString(c.getColumnIndexOrThrow("name")));
        c.close();
    }

    @Test
    public void deleteOneByItsButtonAndManyBySelection() throws Exception {
        SmbShare.computer("a", "share", "x");
        SmbShare.computer("b", "share", "x");
        SmbShare.computer("c", "share", "x");
        openNetwork();
        ListView list = list();
        // populateItems lays out the list's children so that getChildAt(0) returns a real row with
        // its delete button.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.imageDelete).performClick();
        SmbShare.yes();
        // Deleting through the row's own button and confirming leaves two of the three computers.
        assertEquals(2, rows().getCount());

        list = list();
        SmbShare.actionMode(list, 1, 0, 1);   // item 1: DELETE_ID (Menu.FIRST)
        SmbShare.yes();
        assertEquals(0, rows().getCount());
    }

    @Test
    public void checkConnectionShowsConnectedOrTheLogonErrorOrNotConnected() throws Exception {
        long ok = SmbShare.computer("ok", "share", SmbShare.PASS);
        long bad = SmbShare.computer("bad", "share", "wrong");
        long none = SmbShare.computer("none", "share/none", SmbShare.PASS); // no such folder: not readable
        for (long id : new long[]{ok, bad, none}) {
            Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ComputerDetailActivity.class).putExtra("_id", id);
            ComputerDetailActivity detail = Robolectric.buildActivity(ComputerDetailActivity.class, i).setup().get();
            shadowOf(detail).clickMenuItem(R.id.action_check_connection);
            TextView state = field(detail, R.id.textViewStateConnect);
            // The check finishes asynchronously; any text in the state view means a result has
            // arrived.
            Jobs.waitFor(() -> state.getText().length() > 0);
            if (id == ok) assertEquals(detail.getString(R.string.common_connect), state.getText().toString());
            else if (id == none) assertEquals(detail.getString(R.string.common_not_connect), state.getText().toString());
            else assertTrue(state.getText().toString(), state.getText().toString().contains("Logon failure"));
        }
    }
}
