/*
 * Tests PickerActivity as another app would open it, through ACTION_GET_CONTENT resolved from the
 * manifest. The helpers drive it the way a user would: open builds the activity from the resolved
 * intent, tap clicks a list row by its text, and back sends a back key press. The tests check the
 * listing: folders carry a trailing slash, and the dot file is not shown. They check that OK does
 * nothing until a file is chosen and then returns the file's Uri with RESULT_OK. They also check
 * that back climbs folders before it cancels at the start folder, as the cancel button does.
 */
package cz.dortedex.cofile.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    private static PickerActivity open() {
        // Another app's request, resolved through the manifest's intent filter.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        // If no activity matched the filter, resolveActivity would return null and the test would
        // fail here.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        // The explicit class name makes buildActivity use the component the filter resolved to.
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
    }

    /** Taps the row with the given name. */
    private static void tap(PickerActivity picker, String name) {
        ListView list = picker.findViewById(R.id.listViewDialogFile);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter items are the row texts themselves, and folder rows end in "/".
            if (name.equals(list.getAdapter().getItem(i))) {
                // The click is made with no view, using position i and id i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // The test fails when the row is missing rather than going on without a click.
        throw new AssertionError("no row " + name);
    }

    private static void back(Activity activity) {
        // Only a key-down event is sent; the tests rely on it alone to trigger the picker's back
        // handling.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void picksAFileAndReturnsItsUri() throws Exception {
        File note = Jobs.file(Jobs.dir("Docs"), "note.txt", "n");
        Jobs.file(Jobs.dir("Docs"), ".secret", "s");
        Jobs.dir("Docs", "Old");
        PickerActivity picker = open();
        tap(picker, "Docs/");
        ListView list = picker.findViewById(R.id.listViewDialogFile);
        // Docs holds note.txt, .secret and Old, so 2 rows means .secret is left out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Old/", list.getAdapter().getItem(0));
        picker.findViewById(R.id.button_dialog_file_ok).performClick();
        // Pressing OK before any file is picked keeps the picker open.
        assertFalse(picker.isFinishing());
        tap(picker, "note.txt");
        picker.findViewById(R.id.button_dialog_file_ok).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.fromFile(note), shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void backWalksUpToTheStartFolderThenCancels() {
        Jobs.dir("Docs", "Old");
        PickerActivity picker = open();
        tap(picker, "Docs/");
        tap(picker, "Old/");
        // From Docs/Old, the first back goes to Docs and the second to the start folder, whose row
        // 0 is "Docs/"; only the third back cancels.
        back(picker);
        back(picker);
        assertFalse(picker.isFinishing());
        assertEquals("Docs/", ((ListView) picker.findViewById(R.id.listViewDialogFile)).getAdapter().getItem(0));
        back(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        PickerActivity other = open();
        // A fresh picker's cancel button ends it with RESULT_CANCELED as well.
        other.findViewById(R.id.button_dialog_file_cancel).performClick();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
