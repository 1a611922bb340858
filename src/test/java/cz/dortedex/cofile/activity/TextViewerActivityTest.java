/*
 * Tests the text viewer: opening a file from the local listing, editing and saving it, handing it
 * to other apps, saving during the load, and a missing file. The text is loaded off the main
 * thread and put into the field through the main looper, so each test waits for the field or the
 * file before it checks.
 */
package cz.dortedex.cofile.activity;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.Rows;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextViewerActivityTest {

    private static String read(File f) throws Exception {
        // Decodes as UTF-8 so the saved "ž" compares equal to the Java string.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void textTappedInLocalListIsShownEditedAndSaved() throws Exception {
        File dir = Jobs.dir("Documents");
        // The file uses CRLF line breaks and has no final newline.
        File notes = Jobs.file(dir, "Notes.txt", "first\r\nsecond");
        MainActivity main = Jobs.startOn(dir);
        ListView list = main.findViewById(R.id.listViewDir);
        Jobs.waitFor(() -> Rows.names(list).contains("Notes.txt"));
        Rows.tap(list, "Notes.txt");
        TextViewerActivity t = Rows.start(TextViewerActivity.class, shadowOf(main).getNextStartedActivity());
        EditText text = t.findViewById(R.id.editTextData);
        Jobs.waitFor(() -> text.getText().length() > 0);
        // The viewer shows every line ending with a single \n, so "first\r\nsecond" appears as
        // "first\nsecond\n".
        assertEquals("first\nsecond\n", text.getText().toString());
        text.setText("changed ž");
        shadowOf(t).clickMenuItem(R.id.action_save);
        // The save writes the field's text exactly as typed, with no newline added.
        Jobs.waitFor(() -> read(notes).equals("changed ž"));
    }

    @Test
    public void shareAndOpenOutsideHandOnTheFile() throws Exception {
        File notes = Jobs.file(Jobs.dir("share"), "a.txt", "a");
        TextViewerActivity t = Robolectric.buildActivity(TextViewerActivity.class,
                new Intent().putExtra("param_file", notes.getPath())).setup().get();
        shadowOf(t).clickMenuItem(R.id.action_share);
        // Share starts a chooser, so the ACTION_SEND intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent send = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.fromFile(notes), send.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(t).clickMenuItem(R.id.action_open);
        Intent view = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(notes), view.getData());
    }

    @Test
    public void saveTappedWhileLoadingLeavesTheFile() throws Exception {
        File notes = Jobs.file(Jobs.dir("early"), "b.txt", "keep\n");
        TextViewerActivity t = Robolectric.buildActivity(TextViewerActivity.class,
                new Intent().putExtra("param_file", notes.getPath())).create().start().resume().get();
        Thread.sleep(300); // read, but not yet in the field: that waits on the main looper
        shadowOf(t).clickMenuItem(R.id.action_save);
        Thread.sleep(500);
        Jobs.waitFor(() -> ((EditText) t.findViewById(R.id.editTextData)).getText().length() > 0);
        // Saving before the text arrived leaves the file with its original content instead of
        // writing an empty field over it.
        assertEquals("keep\n", read(notes));
    }

    @Test
    public void missingFileClosesTheViewer() throws Exception {
        TextViewerActivity t = Robolectric.buildActivity(TextViewerActivity.class,
                new Intent().putExtra("param_file", new File(Jobs.dir("gone"), "no.txt").getPath())).setup().get();
        // With no file at the path, the viewer ends up finishing itself.
        Jobs.waitFor(t::isFinishing);
    }
}
