/*
 * Drives the backup manager screen under Robolectric, reaching it through its Settings entry, and
 * checks it against the files in the backup folder and the rows of the favourites provider. open
 * builds the activity into the backups field, which rows, choose and rename then read, so each
 * test calls open before those helpers. choose long-presses a row and clicks a context-menu title,
 * confirm presses the positive button of the newest dialog and drains the main looper, and rename
 * chains the two with the dialog's text field. One test backs up a favourite and restores it from
 * a renamed zip; the other seeds files by hand to check which files are listed, how they sort, and
 * renaming and deleting.
 */
package cz.dortedex.cofile.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.jslib.adapters.BackupData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerActivityTest {
    /**
     * Assigned only by open; it stays null until then, so the helpers below throw a
     * NullPointerException if a test uses them first.
     */
    private BackupManagerActivity backups;

    /** Opens the backup manager from its Settings entry. */
    private void open() {
        // Set before either activity is built, so both see mounted external storage when they
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Position 1 of the preference list is the entry that starts the backup manager; its
        // intent is taken from the shadow and used to build the real activity, so the screen gets
        // exactly what Settings sent.
        settings.getListView().performItemClick(null, 1, 1);
        backups = Robolectric.buildActivity(BackupManagerActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the adapter's BackupData file names in display order; the tests expect them without
     * extension, e.g. "A" for A.zip and "b" for b.db.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < backups.getListAdapter().getCount(); i++) {
            names.add(((BackupData) backups.getListAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    /** Long-presses a row and picks the action from its context menu. */
    private void choose(int row, String action) {
        ListView list = backups.getListView();
        // Idles first so the list has laid out its child views before getChildAt(row) is read; row
        // counts visible children, which matches the adapter position only while the list sits at
        // its top.
        shadowOf(Looper.getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(row));
        // The context menu shows as an AlertDialog whose list items are MenuItem objects, so
        // action must equal a title exactly as displayed.
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (action.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no title matched, so a missing or renamed action fails the test with
        // its name.
        throw new AssertionError("no action " + action);
    }

    /** Answers the confirmation (or rename) dialog. */
    private static void confirm() {
        // Acts on the newest dialog, so it must directly follow the step that opened it; idling
        // afterwards lets work posted to the main looper finish before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Renames a row's backup through its context menu. */
    private void rename(int row, String name) {
        // The rename dialog's custom view is a container whose first child is the EditText; the
        // new name is set there and then confirmed.
        choose(row, "Rename");
        ((EditText) ((android.view.ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
        confirm();
    }

    private static List<String> favourites() {
        List<String> names = new ArrayList<>();
        // Reads favourites straight from the provider, independent of any activity, collects the
        // name column and closes the cursor.
        Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(DbContract.CONTENT_URI_SELECT_FAVORITE, null, null, null, null);
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        c.close();
        return names;
    }

    @Test
    public void backUpThenRestoreBringsTheFavouritesBack() throws Exception {
        open();
        // One favourite is inserted through the provider before backing up, so the backup has a
        // row to carry.
        ContentValues fav = new ContentValues();
        fav.put("name", "Photos");
        fav.put("type", 1);
        fav.put("directory", "/sdcard/Photos");
        backups.getContentResolver().insert(DbContract.CONTENT_URI_INSERT_FAVORITE, fav);
        // The folder is listed right after the menu click, so the test expects the zip to exist by
        // the time clickMenuItem returns.
        shadowOf(backups).clickMenuItem(R.id.action_backup);
        File[] files = new File(Jobs.dir("CoFile", "backup").getPath()).listFiles();
        assertEquals(1, files.length);
        // The name must be two digits, a dot, two digits, a dot, four digits, an underscore, six
        // digits and .zip.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d\\d\\.\\d\\d\\.\\d{4}_\\d{6}\\.zip"));
        // The list row shows the same name without the .zip extension.
        assertEquals("[" + files[0].getName().replace(".zip", "") + "]", rows().toString());

        // Every favourite is removed, so the restore below can succeed only by reading the row
        // back from the zip.
        backups.getContentResolver().delete(DbContract.CONTENT_URI_DELETE_FAVORITE, null, null);
        assertEquals("[]", favourites().toString());
        // A renamed backup still restores the database entry its zip holds.
        rename(0, "monday");
        // Restore is chosen on the renamed row; confirm answers the restore prompt.
        choose(0, "Restore");
        confirm();
        assertEquals("Restore complete", ShadowToast.getTextOfLatestToast());
        assertEquals("[Photos]", favourites().toString());
        // Only monday.zip is left in the folder: the rename replaced the file, and the restore
        // wrote no new backup.
        assertEquals("[monday.zip]", java.util.Arrays.toString(files[0].getParentFile().list()));
    }

    @Test
    public void sortsRenamesAndDeletesBackups() throws Exception {
        File dir = Jobs.dir("CoFile", "backup");
        // Three candidates with distinct sizes (30, 10 and 20 bytes) and modification times, plus
        // a text file.
        Jobs.file(dir, "b.db", "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbb").setLastModified(1000000L);
        Jobs.file(dir, "A.zip", "aaaaaaaaaa").setLastModified(3000000L);
        Jobs.file(dir, "backup.db", "cccccccccccccccccccc").setLastModified(2000000L);
        // notes.txt never shows in the rows below, so only the .zip and .db files are listed.
        Jobs.file(dir, "notes.txt", "not a backup");
        open();
        // The default order is by name, ascending.
        assertEquals("[A, b, backup]", rows().toString());
        shadowOf(backups).clickMenuItem(R.id.action_sort_by_size);
        // By size, ascending: A.zip has 10 bytes, backup.db 20 and b.db 30.
        assertEquals("[A, backup, b]", rows().toString());
        shadowOf(backups).clickMenuItem(R.id.action_sort_by_date);
        // By date, ascending: b at 1000000 ms, backup at 2000000 ms, A at 3000000 ms.
        assertEquals("[b, backup, A]", rows().toString());

        // The name also occurs in the folder's path: only the file is renamed.
        rename(1, "monday");
        // In date order row 1 is backup.db; the extension is kept, giving monday.db, and the row
        // stays in place under its new name.
        assertTrue(new File(dir, "monday.db").isFile());
        assertEquals("[b, monday, A]", rows().toString());
        // Row 0 is b.db; after confirming, the row disappears and the file is deleted from disk.
        choose(0, "Delete");
        confirm();
        assertEquals("[monday, A]", rows().toString());
        assertTrue(!new File(dir, "b.db").exists());
    }
}
