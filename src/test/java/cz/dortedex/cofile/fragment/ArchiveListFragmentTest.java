/*
 * Drives the archive browser over a zip built in each test: browsing its folders and stepping back
 * out, opening an entry, deleting one, unpacking all, and re-sorting in list and grid views. Every
 * test calls zip() to write the same seven entries. It then opens the archive either by tapping it
 * in the local list or through Rows.mainWithFile. Before asserting on the row names read through
 * Rows, it waits for the listing, which arrives asynchronously.
 */
package cz.dortedex.cofile.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.Rows;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.activity.TextViewerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArchiveListFragmentTest {

    /**
     * Writes seven entries: five files, each holding "data of " plus its own name, and one
     * explicit folder entry, docs/. The folders b, photos and photos/photo exist only as parts of
     * entry paths.
     */
    private static File zip(File dir) throws Exception {
        File f = new File(dir, "t.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : new String[]{"top.txt", "a.txt", "docs/", "docs/d.txt", "b/x.txt",
                    "photos/p.txt", "photos/photo/x.txt"}) {
                out.putNextEntry(new ZipEntry(e));
                // Folder entries get no bytes, since their names end with a slash.
                if (!e.endsWith("/")) out.write(("data of " + e).getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return f;
    }

    private static ListView list(MainActivity a) {
        return a.findViewById(R.id.listViewDir);
    }

    private static MainActivity openFromLocalList(File dir) throws Exception {
        MainActivity a = Jobs.startOn(dir);
        Jobs.waitFor(() -> Rows.names(list(a)).contains("t.zip"));
        Rows.tap(list(a), "t.zip");
        // Tapping a zip replaces the content fragment, so the wait checks the fragment type rather
        // than the row names.
        Jobs.waitFor(() -> Rows.shown(a) instanceof ArchiveListFragment);
        return a;
    }

    @Test
    public void zipTappedInLocalListIsBrowsedAndBackLeavesFoldersThenArchive() throws Exception {
        File dir = Jobs.dir("zipbrowse");
        zip(dir);
        MainActivity a = openFromLocalList(dir);
        // The root shows only the first path level. Folders b, docs and photos, including the ones
        // that exist only in paths, come before the files a.txt and top.txt, and each group is
        // sorted by name ascending.
        assertEquals(Arrays.asList("b", "docs", "photos", "a.txt", "top.txt"), Rows.names(list(a)));
        Rows.tap(list(a), "photos");
        assertEquals(Arrays.asList("photo", "p.txt"), Rows.names(list(a)));
        Rows.tap(list(a), "photo");
        assertEquals(Arrays.asList("x.txt"), Rows.names(list(a)));
        // Each back press goes up one archive folder until the root; the third press leaves the
        // archive for the local list.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Arrays.asList("photo", "p.txt"), Rows.names(list(a)));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Arrays.asList("b", "docs", "photos", "a.txt", "top.txt"), Rows.names(list(a)));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Jobs.waitFor(() -> Rows.shown(a) instanceof LocalListFragment);
    }

    @Test
    public void openEntryExtractsItToTempAndOpensIt() throws Exception {
        File dir = Jobs.dir("zipopen");
        MainActivity a = Rows.mainWithFile(zip(dir).getPath());
        Jobs.waitFor(() -> Rows.names(list(a)).contains("docs"));
        Rows.tap(list(a), "docs");
        Rows.tap(list(a), "d.txt");
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), sent.getComponent().getClassName());
        File out = new File(sent.getStringExtra("param_file"));
        // The entry keeps its folder path inside the app temp dir, so docs/d.txt becomes
        // tmp/docs/d.txt. Canonical paths are compared so that relative or linked forms still
        // match.
        assertEquals(new File(cz.dortedex.cofile.Const.getAppTmpDir(), "docs/d.txt").getCanonicalPath(), out.getCanonicalPath());
        assertEquals("data of docs/d.txt", new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    @Test
    public void deleteEntryRemovesItFromTheZipFile() throws Exception {
        File dir = Jobs.dir("zipdel");
        File zip = zip(dir);
        MainActivity a = Rows.mainWithFile(zip.getPath());
        Jobs.waitFor(() -> Rows.names(list(a)).contains("top.txt"));
        ArchiveListFragment f = (ArchiveListFragment) Rows.shown(a);
        // Calls the popup action directly instead of opening the menu; the confirm dialog's
        // positive button then runs the delete.
        f.processPopupMenuItemAction(Rows.row(list(a), "top.txt"), R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> !Rows.names(list(a)).contains("top.txt"));
        assertEquals(Arrays.asList("b", "docs", "photos", "a.txt"), Rows.names(list(a)));
        try (ZipFile z = new ZipFile(zip)) {
            assertNull(z.getEntry("top.txt"));
            // Seven entries minus top.txt leaves six in the rewritten zip.
            assertEquals(6, z.size());
        }
    }

    @Test
    public void unpackAllWritesTheEntriesNextToTheZip() throws Exception {
        File dir = Jobs.dir("zipunpack");
        MainActivity a = Rows.mainWithFile(zip(dir).getPath());
        Jobs.waitFor(() -> Rows.shown(a) instanceof ArchiveListFragment);
        shadowOf(a).clickMenuItem(R.id.action_unpack);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File deep = new File(dir, "photos/photo/x.txt");
        // Unpacking runs in the background. The test waits for the deepest entry and then for
        // top.txt's full length, because a file can exist before all its bytes are written.
        Jobs.waitFor(deep::exists);
        Jobs.waitFor(() -> new File(dir, "top.txt").length() == "data of top.txt".length());
        assertTrue(new File(dir, "docs/d.txt").isFile());
    }

    @Test
    public void sortFlipsFoldersAndFilesAndAFolderListsNoRootFiles() throws Exception {
        File dir = Jobs.dir("ziprules");
        MainActivity a = Rows.mainWithFile(zip(dir).getPath());
        Jobs.waitFor(() -> Rows.names(list(a)).contains("docs"));
        // Choosing the already active name sort reverses it. Both groups flip, but folders photos,
        // docs and b still come before files top.txt and a.txt.
        shadowOf(a).clickMenuItem(R.id.action_sort_by_name); // name is active: now descending
        assertEquals(Arrays.asList("photos", "docs", "b", "top.txt", "a.txt"), Rows.names(list(a)));
        shadowOf(a).clickMenuItem(R.id.action_menu_show_list_grid);
        GridView grid = a.findViewById(R.id.gridViewDir);
        assertEquals(Arrays.asList("photos", "docs", "b", "top.txt", "a.txt"), Rows.names(grid));
        // The toggle swaps views: the grid keeps the same order and the list is hidden.
        assertFalse(list(a).isShown());
        Rows.tap(grid, "docs");
        // Inside docs only d.txt appears; the root files a.txt and top.txt do not show up in a
        // subfolder's listing.
        assertEquals(Arrays.asList("d.txt"), Rows.names(grid));
    }
}
