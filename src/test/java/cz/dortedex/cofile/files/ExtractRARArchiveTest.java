/*
 * Copies a RAR test resource into a fresh folder, opens the app there, taps the archive and
 * confirms the unpack prompt. It then checks the extracted files and that nothing was written to
 * the folder's parent.
 */
package cz.dortedex.cofile.files;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.Rows;
import cz.dortedex.cofile.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtractRARArchiveTest {

    /** t.rar (RAR4, stored): docs\a.txt, b.txt and ..\evil.txt, which points out of the folder. */
    @Test
    public void tappedRarIsExtractedNextToItAndNothingOutsideTheFolder() throws Exception {
        File dir = Jobs.dir("rar", "in");
        try (InputStream in = getClass().getResourceAsStream("t.rar")) {
            // Files.copy without options throws if t.rar already exists, so this relies on
            // Jobs.dir returning a folder that does not yet hold it.
            Files.copy(in, new File(dir, "t.rar").toPath());
        }
        MainActivity a = Jobs.startOn(dir);
        ListView list = a.findViewById(R.id.listViewDir);
        Jobs.waitFor(() -> Rows.names(list).contains("t.rar"));
        Rows.tap(list, "t.rar");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt reuses the zip confirm string, formatted with the archive's own folder, so
        // the unpack target is that folder and not a new subfolder.
        assertEquals(a.getString(R.string.confirm_unpack_zip, dir.getPath()), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Order docs, b.txt, t.rar puts the folder before the files; evil.txt does not appear
        // among the rows either.
        Jobs.waitFor(() -> Rows.names(list).equals(Arrays.asList("docs", "b.txt", "t.rar")));
        assertEquals("hello rar\n", new String(Files.readAllBytes(new File(dir, "docs/a.txt").toPath()), "UTF-8"));
        assertEquals("second\n", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), "UTF-8"));
        // The entry name climbs one level up, so it would land in dir's parent; it must not exist
        // there.
        assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
    }
}
