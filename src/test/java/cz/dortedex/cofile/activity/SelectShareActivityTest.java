/*
 * Tests picking a network folder for a new computer entry and then opening it from that computer's
 * row. The test starts on a local home folder, adds a computer from the network view, and fills in
 * the host and login. It walks the share picker into a folder, then hands each result back by
 * hand: picker to detail screen, detail screen to main screen. Finally it opens the computer row
 * and waits for a listing that holds only the folder's one file. The helpers find rows by file
 * name, because listing rows arrive asynchronously.
 */
package cz.dortedex.cofile.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.SmbShare;
import cz.dortedex.cofile.fragment.ShareListFragment;
import cz.dortedex.jslib.files.FileData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectShareActivityTest {

    /** Its name starts with the computer's, which the picked path must keep. */
    private final File folder = SmbShare.folder(SmbShare.HOST + "-pick");

    @After
    public void cleanUp() {
        SmbShare.delete(folder);
    }

    /**
     * Returns the index of the first adapter row whose FileData name matches, or -1 when no row
     * matches yet.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < Jobs.count(list.getAdapter()); i++) {
            if (name.equals(((FileData) list.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    private static void enter(ListView list, String name) throws Exception {
        // The listing fills in the background, so the row is found only after it appears; position
        // is then looked up again because the earlier value is not kept.
        Jobs.waitFor(() -> position(list, name) >= 0);
        shadowOf(list).performItemClick(position(list, name));
    }

    @Test
    public void pickedFolderIsSavedAndOpensFromTheComputerRow() throws Exception {
        Jobs.file(folder, "inside.txt", "x");
        MainActivity main = Jobs.startOn(Jobs.dir("Home"));
        SmbShare.drawerButton(main, R.id.linearLayoutShowNet);
        // Runs the pending main-looper work so the network view the drawer button switched to is
        // in place before its add action is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent add = shadowOf(main).getNextStartedActivity();
        // The detail screen is built from the intent the add action started, so it sees the same
        // extras the real launch would carry.
        ComputerDetailActivity detail = Robolectric.buildActivity(ComputerDetailActivity.class, add).setup().get();
        ((TextView) detail.findViewById(R.id.editTextName)).setText("pc");
        ((TextView) detail.findViewById(R.id.editTextComputerName)).setText(SmbShare.HOST);
        ((TextView) detail.findViewById(R.id.editTextUserName)).setText(SmbShare.USER);
        ((TextView) detail.findViewById(R.id.editTextUserPassw)).setText(SmbShare.PASS);

        // The picker starts on the server's shares, then walks into the folder and returns it.
        detail.findViewById(R.id.editTextSharedDir).performClick();
        Intent pickIntent = shadowOf(detail).getNextStartedActivity();
        SelectShareActivity pick = Robolectric.buildActivity(SelectShareActivity.class, pickIntent).setup().get();
        ListView dirs = pick.findViewById(R.id.listViewDir);
        // Goes into "share" first and then the folder named after the host, so the chosen path
        // starts with the share name.
        enter(dirs, "share");
        enter(dirs, SmbShare.HOST + "-pick");
        // Waiting for the file proves the picker is showing the folder's contents before select is
        // tapped.
        Jobs.waitFor(() -> position(dirs, "inside.txt") >= 0);
        shadowOf(pick).clickMenuItem(R.id.action_select);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // Robolectric does not route results between activities, so the picker's result intent is
        // delivered to the detail screen by hand.
        shadowOf(detail).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        shadowOf(detail).clickMenuItem(R.id.action_save);
        // The main screen gets RESULT_OK with no data for its add request, as the detail screen
        // would return on save.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);

        // The share URL is built from the host and the saved folder.
        SmbShare.openRow(main);
        Jobs.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof ShareListFragment);
        ShareListFragment share = (ShareListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
        ListView files = share.getView().findViewById(R.id.listViewDir);
        // Exactly one row, inside.txt, shows the opened listing is the saved folder and not the
        // share root.
        Jobs.waitFor(() -> position(files, "inside.txt") == 0 && Jobs.count(files.getAdapter()) == 1);
    }
}
