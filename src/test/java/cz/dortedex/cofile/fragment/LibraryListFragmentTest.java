/*
 * Tests the library lists that the navigation drawer opens for images, videos and audio, which
 * take their rows from a media content provider. The nested Media provider serves one temporary
 * folder's files as MediaStore rows. library() fills that folder, registers the provider, starts
 * the main activity and taps a drawer row, and each test then acts on the list it shows.
 * Media.folder is static and query() lists it on every call, so library() sets it before anything
 * can query. Actions go through the fragment's popup handler and are confirmed with the latest
 * alert dialog's positive button.
 */
package cz.dortedex.cofile.fragment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import cz.dortedex.cofile.App;
import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.Rows;
import cz.dortedex.cofile.activity.FilePropertyActivity;
import cz.dortedex.cofile.activity.GalleryActivity;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.files.ClipboardData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryListFragmentTest {

    /** MediaStore for authority "media": the files of one folder, by kind, with their paths in _data. */
    public static class Media extends ContentProvider {
        /**
         * Shared with library(), which points it at the test folder before registering the
         * provider.
         */
        static File folder;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // Only _id and _data are returned, whatever projection is asked for; _id is the file's
            // index in listFiles order.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data"});
            String path = uri.getPath();
            // The URI path picks the accepted extensions: "/images/" gives jpg and png, "/video/"
            // gives mp4, and anything else gives mp3, so e.txt is never listed.
            String ext = path.contains("/images/") ? ".jpg .png" : path.contains("/video/") ? ".mp4" : ".mp3";
            File[] files = folder.listFiles();
            // Only external-volume URIs yield rows; any other URI gets an empty cursor.
            for (int i = 0; path.startsWith("/external/") && i < files.length; i++) {
                String name = files[i].getName();
                // The text from the last dot is looked up as a substring of the extension list:
                // for a.png, ".png" is found in ".jpg .png" and a row is added. Names without a
                // dot are skipped.
                if (name.contains(".") && ext.contains(name.substring(name.lastIndexOf('.')))) {
                    c.addRow(new Object[]{i, files[i].getPath()});
                }
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File lib;

    /**
     * Creates five files whose content is their own name, opens drawer row drawerRow and returns
     * once the list shows first. As the expected names show, row 2 gives images, row 3 video and
     * row 4 audio.
     */
    private MainActivity library(int drawerRow, String first) throws Exception {
        lib = Jobs.dir("lib");
        for (String n : new String[]{"b.jpg", "a.png", "c.mp3", "d.mp4", "e.txt"}) Jobs.file(lib, n, n);
        Media.folder = lib;
        // Registering under authority "media" sends the app's MediaStore queries to Media.
        Robolectric.setupContentProvider(Media.class, "media");
        MainActivity a = Jobs.startOn(Jobs.dir("home"));
        ListView drawer = a.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, drawerRow, drawerRow);
        Jobs.waitFor(() -> Rows.names(list(a)).contains(first));
        return a;
    }

    private static ListView list(MainActivity a) {
        return a.findViewById(R.id.listViewDir);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void drawerLibrariesListTheirMediaAndOpenThemByType() throws Exception {
        // Rows come out ordered by name, whatever order the provider returns them in.
        MainActivity a = library(2, "a.png");
        assertEquals(Arrays.asList("a.png", "b.jpg"), Rows.names(list(a)));
        // Tapping an image starts GalleryActivity with the file path in param_file, while audio
        // goes out as an ACTION_VIEW intent carrying a file URI.
        Rows.tap(list(a), "b.jpg");
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(new File(lib, "b.jpg").getPath(), gallery.getStringExtra("param_file"));

        ListView drawer = a.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 3, 3);
        Jobs.waitFor(() -> Rows.names(list(a)).equals(Arrays.asList("d.mp4")));
        drawer.performItemClick(null, 4, 4);
        Jobs.waitFor(() -> Rows.names(list(a)).equals(Arrays.asList("c.mp3")));
        Rows.tap(list(a), "c.mp3");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(lib, "c.mp3")), view.getData());
    }

    @Test
    public void aThumbnailArrivingAfterTheListIsLeftIsDropped() throws Exception {
        Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Collects an uncaught exception from any thread, such as a late thumbnail delivery, into
        // thrown[0]. The old handler is restored in finally so later tests behave normally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        try {
            MainActivity a = library(2, "a.png");
            a.recreate(); // rotated before the rows' thumbnails come
            // Runs queued main-thread work for one second of simulated time, and the real sleep
            // gives background threads time to reach the recreated activity's old fragment.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(500);
            assertEquals(null, thrown[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void renameAndDeleteChangeTheDiskAndTheList() throws Exception {
        MainActivity a = library(2, "a.png");
        LibraryListFragment f = (LibraryListFragment) Rows.shown(a);
        // a.png is renamed to z.png through the dialog's text field, and the sorted list then puts
        // it after b.jpg.
        f.processPopupMenuItemAction(Rows.row(list(a), "a.png"), R.id.action_rename);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("z.png");
        confirm();
        Jobs.waitFor(() -> Rows.names(list(a)).equals(Arrays.asList("b.jpg", "z.png")));
        assertTrue(new File(lib, "z.png").isFile());

        f.processPopupMenuItemAction(Rows.row(list(a), "b.jpg"), R.id.action_delete);
        confirm();
        Jobs.waitFor(() -> Rows.names(list(a)).equals(Arrays.asList("z.png")));
        assertFalse(new File(lib, "b.jpg").exists());
    }

    @Test
    public void copyCutCompressAndPropertiesActOnTheMediaFile() throws Exception {
        MainActivity a = library(4, "c.mp3");
        LibraryListFragment f = (LibraryListFragment) Rows.shown(a);
        // Copy puts the file on App.clipboardData and shows the paste button; cut then changes the
        // operation type on the same clipboard.
        f.processPopupMenuItemAction(Rows.row(list(a), "c.mp3"), R.id.action_copy);
        assertEquals(ClipboardData.OPERATION_COPY, App.clipboardData.getOperationType());
        assertEquals(new File(lib, "c.mp3").getPath(), App.clipboardData.getFiles().get(0).getPath());
        assertEquals(View.VISIBLE, ((FloatingActionButton) a.findViewById(R.id.fabClipBoard)).getVisibility());
        f.processPopupMenuItemAction(Rows.row(list(a), "c.mp3"), R.id.action_cut);
        assertEquals(ClipboardData.OPERATION_CUT, App.clipboardData.getOperationType());

        f.processPopupMenuItemAction(Rows.row(list(a), "c.mp3"), R.id.action_compress);
        confirm();
        // Compress writes c.mp3.zip next to the source in the library folder, so the test waits
        // for that file to have content rather than for a list change.
        Jobs.waitFor(() -> new File(lib, "c.mp3.zip").length() > 0);

        f.processPopupMenuItemAction(Rows.row(list(a), "c.mp3"), R.id.action_file_property);
        Intent props = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePropertyActivity.class.getName(), props.getComponent().getClassName());
        assertEquals(new File(lib, "c.mp3").getPath(), props.getStringExtra("param_file"));
    }
}
