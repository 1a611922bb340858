/*
 * Opens the file-properties screen from a row's popup in the main list and checks what it shows
 * for a folder and for a file. properties taps the popup action and builds the properties activity
 * from the intent that MainActivity started, so the named row must already be in the list. The
 * folder's counts and size arrive later and are polled for, while the single file's values are
 * asserted at once.
 */
package cz.dortedex.cofile.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.date.DateOper;

import static cz.dortedex.cofile.activity.MainActivityTest.waitNames;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilePropertyActivityTest {

    private static FilePropertyActivity properties(MainActivity activity, String name) {
        // Uses the shared popup helper, so the row is found by name in the main list, not by
        // position.
        MainActivityTest.popup(activity, name, R.id.action_file_property);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(FilePropertyActivity.class, intent).setup().get();
    }

    private static String text(FilePropertyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAFoldersCountsAndAFilesSizeAndCopiesNameAndPath() throws Exception {
        File dir = Jobs.dir("Props");
        File folder = Jobs.dir("Props", "Folder");
        // Folder holds a.txt with 5 bytes directly and Sub/b.txt with 3 bytes one level down;
        // c.txt sits beside Folder.
        Jobs.file(folder, "a.txt", "12345");
        Jobs.file(Jobs.dir("Props", "Folder", "Sub"), "b.txt", "678");
        File file = Jobs.file(dir, "c.txt", "abc");
        MainActivity main = Jobs.startOn(dir);
        waitNames(main, "[Folder, c.txt]");

        FilePropertyActivity activity = properties(main, "Folder");
        // The counts are filled in after a background scan, so the test waits for the file count
        // 2, a.txt plus the nested b.txt, before it reads the other folder values.
        Jobs.waitFor(() -> text(activity, R.id.textViewCntFiles).equals("2"));
        // Sub is the only subfolder.
        assertEquals("1", text(activity, R.id.textViewCntDirs));
        // The folder size sums files at every depth, 5 + 3 = 8 bytes, and the expected text is
        // built with readableFileSize so the assertion does not depend on its unit wording.
        assertEquals(FileUtilsEx.readableFileSize(8L, true), text(activity, R.id.textViewDirSize));
        assertEquals("Folder", text(activity, R.id.textViewName));
        // The path field shows the parent folder with a trailing slash, while the copy-path button
        // below copies the folder's own absolute path without one.
        assertEquals(dir.getAbsolutePath() + "/", text(activity, R.id.textViewPath));
        assertEquals("RWE", text(activity, R.id.textViewAttributes));
        // For a folder the single-file size row is hidden; for a file the folder block is hidden
        // instead.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutFileSize).getVisibility());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        activity.findViewById(R.id.imageViewCopyName).performClick();
        // Tapping the copy icon replaces the primary clip, so item 0 holds the copied text.
        assertEquals("Folder", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.imageViewCopyPath).performClick();
        assertEquals(folder.getAbsolutePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        FilePropertyActivity fileProps = properties(main, "c.txt");
        assertEquals(View.GONE, fileProps.findViewById(R.id.linearLayoutDirProperty).getVisibility());
        assertEquals(FileUtilsEx.readableFileSize(3L, false), text(fileProps, R.id.textViewFileSize));
        // The expected date is the file's lastModified passed through DateOper with the pattern
        // the screen displays.
        assertEquals(DateOper.reformatDateTime(file.lastModified(), "dd.MM.yyyy HH:mm:ss"), text(fileProps, R.id.textViewDate));
    }
}
