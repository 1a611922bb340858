/*
 * Tests the local file list's actions on real temporary folders: rename, delete, copy and cut with
 * paste from the clipboard button, compress and decompress, opening by file type, home-screen
 * shortcuts, and the guards in FileDelete and FileCopy. Each test builds its folder tree, starts
 * the main activity on it and waits for the expected names. Those names come as a bracketed list
 * with folders first. Single items are acted on through MainActivityTest's popup helper and
 * several at once through select(), with yes() confirming.
 */
package cz.dortedex.cofile.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import cz.dortedex.cofile.App;
import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.GalleryActivity;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.activity.TextViewerActivity;
import cz.dortedex.cofile.activity.sqlite.SqliteManagerActivityTab;
import cz.dortedex.cofile.files.FileCopy;
import cz.dortedex.cofile.files.FileDelete;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.cofile.activity.MainActivityTest;

import static cz.dortedex.cofile.activity.MainActivityTest.local;
import static cz.dortedex.cofile.activity.MainActivityTest.popup;
import static cz.dortedex.cofile.activity.MainActivityTest.waitNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalListFragmentTest {

    /**
     * Confirms whichever alert dialog was shown last, so it must follow the step that opens the
     * dialog.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Long-press selection of the named rows, then the action mode's item. */
    private static void select(MainActivity activity, int actionId, String... names) {
        ListView list = activity.findViewById(R.id.listViewDir);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by FileData name, and every shown row whose name is given gets
            // checked.
            if (java.util.Arrays.asList(names).contains(((FileData) list.getAdapter().getItem(i)).getName())) list.setItemChecked(i, true);
        }
        // The action mode is private to the list view, so it is read by reflection and its menu
        // item is run directly instead of through the bar.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(actionId, 0);
    }

    @Test
    public void renamesAFile() throws Exception {
        File dir = Jobs.dir("Rename");
        Jobs.file(dir, "old.txt", "x");
        MainActivity activity = Jobs.startOn(dir);
        waitNames(activity, "[old.txt]");
        popup(activity, "old.txt", R.id.action_rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // The rename dialog opens with the current name already filled in.
        assertEquals("old.txt", input.getText().toString());
        input.setText("new.txt");
        yes();
        waitNames(activity, "[new.txt]");
    }

    @Test
    public void deletesOneAndThenManySelected() throws Exception {
        File dir = Jobs.dir("Delete");
        Jobs.file(dir, "one.txt", "1");
        Jobs.file(dir, "two.txt", "2");
        Jobs.file(Jobs.dir("Delete", "Folder", "Sub"), "three.txt", "3");
        Jobs.file(dir, "keep.txt", "k");
        MainActivity activity = Jobs.startOn(dir);
        // Folders are listed before files, and files follow by name.
        waitNames(activity, "[Folder, keep.txt, one.txt, two.txt]");
        popup(activity, "one.txt", R.id.action_delete);
        yes();
        waitNames(activity, "[Folder, keep.txt, two.txt]");

        // Deleting the selected folder also removes Sub and three.txt inside it, as the final
        // exists check confirms.
        select(activity, R.id.action_delete, "Folder", "two.txt");
        yes();
        waitNames(activity, "[keep.txt]");
        assertFalse(new File(dir, "Folder").exists());
    }

    @Test
    public void copiesAndCutsThenPastesWithTheClipboardButton() throws Exception {
        File from = Jobs.dir("Clip", "From");
        File to = Jobs.dir("Clip", "To");
        Jobs.file(from, "copy.txt", "c");
        Jobs.file(Jobs.dir("Clip", "From", "Moved"), "m.txt", "m");
        MainActivity activity = Jobs.startOn(from);
        waitNames(activity, "[Moved, copy.txt]");
        View fab = activity.findViewById(R.id.fabClipBoard);

        popup(activity, "copy.txt", R.id.action_copy);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // loadData with a folder's path switches the shown folder; the test uses it to move
        // between From and To.
        local(activity).loadData(to.getAbsolutePath(), false, true);
        waitNames(activity, "[]");
        // Pasting copies into the shown folder, keeps the source and hides the button when done.
        fab.performClick();
        waitNames(activity, "[copy.txt]");
        assertTrue(new File(from, "copy.txt").exists());
        assertEquals(View.GONE, fab.getVisibility());

        local(activity).loadData(from.getAbsolutePath(), false, true);
        waitNames(activity, "[Moved, copy.txt]");
        // Cutting a folder moves it with its contents: after the paste, Moved/m.txt is under To
        // and From no longer has Moved.
        select(activity, R.id.action_cut, "Moved");
        assertEquals(View.VISIBLE, fab.getVisibility());
        local(activity).loadData(to.getAbsolutePath(), false, true);
        waitNames(activity, "[copy.txt]");
        fab.performClick();
        waitNames(activity, "[Moved, copy.txt]");
        assertTrue(new File(to, "Moved/m.txt").exists());
        assertFalse(new File(from, "Moved").exists());

        popup(activity, "copy.txt", R.id.action_cut);
        // A long press on the paste button drops the clipboard without pasting.
        fab.performLongClick();
        assertEquals(View.GONE, fab.getVisibility());
        assertFalse(App.clipboardData.isData());
    }

    /**
     * Reads the zip's entry names with zip4j and sorts them, so the result does not depend on the
     * order the entries were written.
     */
    private static String entries(File zip) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Object h : new net.lingala.zip4j.core.ZipFile(zip).getFileHeaders()) names.add(((net.lingala.zip4j.model.FileHeader) h).getFileName());
        java.util.Collections.sort(names);
        return names.toString();
    }

    @Test
    public void compressesASelectionAFileAndAFolderAndDecompressesToTheSameBytes() throws Exception {
        File dir = Jobs.dir("Zip");
        Jobs.file(dir, "a.txt", "alpha");
        Jobs.file(dir, "c.txt", "gamma");
        Jobs.file(Jobs.dir("Zip", "Pack", "sub"), "b.bin", "beta");
        MainActivity activity = Jobs.startOn(dir);
        waitNames(activity, "[Pack, a.txt, c.txt]");
        select(activity, R.id.action_compress, "a.txt", "c.txt");
        yes();
        Jobs.waitFor(() -> MainActivityTest.names(activity).contains(".zip"));
        // A zip of a multi-file selection is named after one of the selected files, and the test
        // accepts either name.
        File selection = new File(dir, new File(dir, "a.txt.zip").exists() ? "a.txt.zip" : "c.txt.zip");
        assertEquals("[a.txt, c.txt]", entries(selection));
        // Removed so the single-file compress below can create c.txt.zip.
        selection.delete();

        popup(activity, "c.txt", R.id.action_compress);
        yes();
        waitNames(activity, "[Pack, a.txt, c.txt, c.txt.zip]");
        assertEquals("[c.txt]", entries(new File(dir, "c.txt.zip")));

        popup(activity, "Pack", R.id.action_compress);
        yes();
        waitNames(activity, "[Pack, a.txt, c.txt, c.txt.zip, Pack.zip]");
        // A folder's entries keep the folder name as the first part of their path.
        assertEquals("[Pack/sub/b.bin]", entries(new File(dir, "Pack.zip")));
        // Emptied bottom-up because File.delete removes a folder only when it is empty.
        new File(dir, "Pack/sub/b.bin").delete();
        new File(dir, "Pack/sub").delete();
        new File(dir, "Pack").delete();
        // A null path reloads the folder already shown, as the expected names show.
        local(activity).loadData(null, false, true);
        waitNames(activity, "[a.txt, c.txt, c.txt.zip, Pack.zip]");
        popup(activity, "Pack.zip", R.id.action_decompress);
        yes();
        // Decompressing Pack.zip rebuilds Pack/sub/b.bin, and its bytes are checked below.
        waitNames(activity, "[Pack, a.txt, c.txt, c.txt.zip, Pack.zip]");
        assertEquals("beta", new String(java.nio.file.Files.readAllBytes(new File(dir, "Pack/sub/b.bin").toPath()), "UTF-8"));
    }

    /**
     * Clicks the row with exactly this name and returns the next activity the main activity
     * started. The result is null when the click shows a dialog or a toast instead.
     */
    private static Intent open(MainActivity activity, String name) {
        ListView list = activity.findViewById(R.id.listViewDir);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileData) list.getAdapter().getItem(i)).getName().equals(name)) list.performItemClick(null, i, 0);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensFilesByTypeInAFolderWithCapitals() throws Exception {
        File dir = Jobs.dir("DCIM");
        for (String name : new String[]{"Photo.JPG", "Notes.txt", "data.db", "x.rar", "doc.pdf", "blob.qqq"}) Jobs.file(dir, name, "x");
        // a.zip is a real archive holding Notes.txt, so opening it can show its contents.
        new net.lingala.zip4j.core.ZipFile(new File(dir, "a.zip")).addFile(new File(dir, "Notes.txt"), new net.lingala.zip4j.model.ZipParameters());
        MainActivity activity = Jobs.startOn(dir);
        // Names are ordered without regard to case, so Notes.txt and Photo.JPG fall between
        // doc.pdf and x.rar.
        waitNames(activity, "[a.zip, blob.qqq, data.db, doc.pdf, Notes.txt, Photo.JPG, x.rar]");

        Intent gallery = open(activity, "Photo.JPG");
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The upper-case JPG extension still selects the gallery.
        assertEquals(new File(dir, "Photo.JPG").getAbsolutePath(), gallery.getStringExtra("param_file"));
        GalleryActivity galleryActivity = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        shadowOf(galleryActivity).clickMenuItem(R.id.action_open);
        // From the gallery, action_open hands the image on as an intent with its file URI.
        assertEquals(Uri.fromFile(new File(dir, "Photo.JPG")), shadowOf(galleryActivity).getNextStartedActivity().getData());
        assertEquals(TextViewerActivity.class.getName(), open(activity, "Notes.txt").getComponent().getClassName());
        assertEquals(SqliteManagerActivityTab.class.getName(), open(activity, "data.db").getComponent().getClassName());
        Intent pdf = open(activity, "doc.pdf");
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(Uri.fromFile(new File(dir, "doc.pdf")), pdf.getData());

        open(activity, "x.rar");
        AlertDialog rar = ShadowAlertDialog.getLatestAlertDialog();
        // A .rar gets a confirm-unpack dialog that names the current folder; the negative button
        // closes it without unpacking.
        assertEquals(activity.getString(R.string.confirm_unpack_zip, dir.getAbsolutePath()), shadowOf(rar).getMessage());
        rar.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // From here Robolectric only starts intents that resolve to a known activity, so a type
        // with no viewer can be detected.
        shadowOf(activity.getApplication()).checkActivities(true);
        // no viewer for it, not even text/plain's: a toast says so
        open(activity, "blob.qqq");
        assertEquals(activity.getString(R.string.common_no_file_associate), ShadowToast.getTextOfLatestToast());

        open(activity, "a.zip");
        // Opening a zip replaces the content pane with ArchiveListFragment rather than starting an
        // activity.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof ArchiveListFragment);
    }

    @Test
    public void addsAFolderAndAFileToTheHomeScreen() throws Exception {
        File dir = Jobs.dir("Shortcut");
        Jobs.file(Jobs.dir("Shortcut", "Docs"), "inside.txt", "i");
        File notes = Jobs.file(dir, "notes.txt", "n");
        MainActivity activity = Jobs.startOn(dir);
        waitNames(activity, "[Docs, notes.txt]");
        popup(activity, "Docs", R.id.action_add_homescreen);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast sent is the shortcut request. Its inner intent is then launched to
        // check that it opens MainActivity on Docs.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("Docs", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        waitNames(Robolectric.buildActivity(MainActivity.class, shortcut).setup().get(), "[inside.txt]");

        popup(activity, "notes.txt", R.id.action_add_homescreen);
        shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // A file's shortcut is a plain ACTION_VIEW on its file URI.
        assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
        assertEquals(Uri.fromFile(notes), shortcut.getData());
    }

    @Test
    public void refusesToDeleteTheStorageRootOrToCopyAFolderIntoItself() throws Exception {
        File dir = Jobs.dir("Guard");
        Jobs.file(Jobs.dir("Guard", "A", "B"), "a.txt", "a");
        MainActivity activity = Jobs.startOn(dir);
        waitNames(activity, "[A]");
        FileDelete delete = new FileDelete(local(activity), false);
        // The test expects 0 for the storage root and -1 for a path that does not exist.
        assertEquals(0, delete.delDirectory(new File("/sdcard")));
        assertEquals(-1, delete.delDirectory(new File("/sdcard-missing")));

        // Pasting A into its own subfolder A/B must be refused: the dialog closes and no A/B/A
        // appears.
        popup(activity, "A", R.id.action_copy);
        local(activity).loadData(new File(dir, "A/B").getAbsolutePath(), false, true);
        waitNames(activity, "[a.txt]");
        activity.findViewById(R.id.fabClipBoard).performClick();
        Jobs.waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        waitNames(activity, "[a.txt]");
        assertFalse(new File(dir, "A/B/A").exists());

        File file = new File(dir, "A/B/a.txt");
        // A copy onto the file's own path must leave it intact, so its single byte is still there
        // afterwards.
        new FileCopy(activity).execute(file.getPath(), file.getPath()); // onto itself
        Jobs.waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, file.length());
    }
}
