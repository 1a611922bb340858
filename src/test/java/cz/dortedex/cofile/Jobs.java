/*
 * startOn calls grantStorage before building MainActivity, so the screen is created with storage
 * access already granted. dir and file build paths under Robolectric's external storage folder.
 * waitFor is for code that finishes on another thread and reports back through the main looper.
 */
package cz.dortedex.cofile;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Adapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import cz.dortedex.cofile.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: files under Robolectric's external storage, MainActivity started on a folder, and
 * waiting for the app's background threads.
 */
public final class Jobs {
    private Jobs() {}

    /**
     * Each argument nests one level: dir("apks", "com.example.zed") gives
     * <external>/apks/com.example.zed, created with any missing parents; an existing folder is
     * kept.
     */
    public static File dir(String... path) {
        File f = Environment.getExternalStorageDirectory();
        for (String p : path) f = new File(f, p);
        f.mkdirs();
        return f;
    }

    public static File file(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        // Creating the parent lets name hold subfolders, such as "a/b.txt".
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // With ASCII text the UTF-8 byte count equals the character count, so the file length
            // is text.length().
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    public static void grantStorage() {
        // GET_ACCOUNTS is granted together with the two storage permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
    }

    public static MainActivity startOn(File dir) {
        grantStorage();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("directory", dir.getAbsolutePath());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Idles the main looper until the condition holds, letting background threads run (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 400 sleeps of 25 ms give the 10 s, plus the time spent idling.
        for (int i = 0; i < 400; i++) {
            // Idling before each check runs the work that background threads have posted to the
            // main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }

    public static int count(Adapter adapter) {
        // A list with no adapter yet counts as 0 rows.
        return adapter == null ? 0 : adapter.getCount();
    }
}
