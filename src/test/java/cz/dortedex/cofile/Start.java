/*
 * Runs as a single test: it grants storage permissions, picks the folder, builds MainActivity on
 * it, and waits until the directory list has rows. It then lays out the window's whole view tree
 * at a fixed 1080 x 1920 pixels, draws it into a bitmap and writes that as a PNG. Last, it prints
 * the folder and the name shown in each list row.
 */
package cz.dortedex.cofile;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import cz.dortedex.cofile.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part of launching CoFile here. Run by the README's start command
 * (mvn -q test-compile exec:java). It starts MainActivity on the folder given by the system
 * property "directory" (by default a folder it fills under external storage), saves the screen as
 * target/screenshots/main.png (NATIVE graphics where Robolectric has them, set by the pom) and
 * prints the names in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Granted before the activity is built, as it lists the folder when set up; unlike
        // Jobs.grantStorage, GET_ACCOUNTS is not granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String dir = System.getProperty("directory");
        // An empty property counts as unset, so the sample folder is used.
        if (dir == null || dir.isEmpty()) {
            File home = new File(Environment.getExternalStorageDirectory(), "Documents");
            // The empty Photos folder gives a folder row next to the three files.
            new File(home, "Photos").mkdirs();
            for (String name : new String[]{"notes.txt", "report.pdf", "archive.zip"}) {
                try (FileOutputStream out = new FileOutputStream(new File(home, name))) {
                    // Each file gets a short text body, so its size is not zero.
                    out.write(("CoFile " + name).getBytes());
                }
            }
            dir = home.getAbsolutePath();
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("directory", dir);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listViewDir);
        // Up to 100 rounds of 50 ms, about 5 s; the loop stops at the first non-empty adapter. If
        // the list stays empty, the run goes on, draws the screen and prints no names.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // With no real display there is no window size, so EXACTLY specs force 1080 x 1920 before
        // layout and draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the JVM's working folder.
        File shot = new File("target/screenshots/main.png");
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("CoFile started on " + dir);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView inflates a new row each time, so rows that would sit off screen
            // are printed as well.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.textViewName)).getText());
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
