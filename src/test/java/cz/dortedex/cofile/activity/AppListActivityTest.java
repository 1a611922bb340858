/*
 * Tests AppListActivity against two apps installed into Robolectric's package manager, each with a
 * real apk file of a known size and its own update time. Only Mail gets a launcher activity, so
 * the two apps differ when started from the row menu. setUp opens MainActivity, taps "App list" in
 * the drawer and builds AppListActivity from the intent that tap started. CoFile itself also shows
 * as a row, so every expected order and count includes it.
 */
package cz.dortedex.cofile.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.jslib.date.DateOper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    /**
     * The same package manager the activity under test queries, so packages installed through its
     * shadow appear in the list.
     */
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    /** Installs a user app whose apk is a real file of the given size, named base.apk as since Android 5. */
    private void install(String pkg, String label, int apkSize, long updated) throws Exception {
        // new char[apkSize] is all '\0'; replace makes apkSize 'x' characters, written as apkSize
        // bytes, so Zed's file is 10 bytes and Mail's 20.
        File apk = Jobs.file(Jobs.dir("apks", pkg), "base.apk", new String(new char[apkSize]).replace('\0', 'x'));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.0";
        // Zed gets 3000 and Mail 2000, so the date sort puts Mail before Zed.
        info.lastUpdateTime = updated;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_INSTALLED is the only flag; no system flag is set.
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        // Both source paths point at the file written above, which the size sort and the backup
        // read.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
    }

    private AppListActivity app;

    @Before
    public void setUp() throws Exception {
        install("com.example.zed", "Zed", 10, 3000L);
        install("com.example.mail", "Mail", 20, 2000L);
        // Only Mail gets an activity with a MAIN/LAUNCHER filter; Zed has none.
        ComponentName launcher = new ComponentName("com.example.mail", "com.example.mail.Start");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, main);

        MainActivity start = Jobs.startOn(Jobs.dir("Apps"));
        SettingsActivityTest.tapDrawer(start, "App list");
        // Robolectric records the started activity without creating it, so it is built here from
        // that intent.
        app = Robolectric.buildActivity(AppListActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    private List<String> rows() {
        ListView list = app.findViewById(R.id.listView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are ApplicationInfo objects; the label comes from the
            // nonLocalizedLabel set in install.
            labels.add(pm.getApplicationLabel((ApplicationInfo) list.getAdapter().getItem(i)).toString());
        }
        return labels;
    }

    @Test
    public void listsUserAppsAndSortsThem() {
        assertEquals("[CoFile, Mail, Zed]", rows().toString());
        shadowOf(app).clickMenuItem(R.id.action_sort_by_size);
        // By size Zed (10 bytes) comes before Mail (20 bytes).
        assertEquals("[Zed, Mail, CoFile]", rows().toString());
        shadowOf(app).clickMenuItem(R.id.action_sort_by_date);
        assertEquals("[CoFile, Mail, Zed]", rows().toString());
    }

    @Test
    public void rowMenuOpensDetailsAndRunsTheApp() {
        ListView list = app.findViewById(R.id.listView);
        // In the default order row 1 is Mail; item 0 of its menu opens the system's details screen
        // for its package.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewMenu).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.example.mail",
                detail.getAction() + " " + detail.getData());
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewMenu).performClick();
        // Item 1 starts Mail's launcher activity, registered in setUp.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("com.example.mail.Start", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        list.getAdapter().getView(2, null, list).findViewById(R.id.imageViewMenu).performClick();
        // Row 2 is Zed, which has no launcher activity, so item 1 only shows the toast.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("The application cannot be started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backsUpAllApksIntoTheDatedFolder() throws Exception {
        shadowOf(app).clickMenuItem(R.id.action_backup_all);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The folder name is today's date in dd_MM_yyyy under AppBackup in the app's folder.
        final File dir = new File(Const.getAppDir() + "AppBackup/" + DateOper.reformatDateTime(null, "dd_MM_yyyy"));
        // The copy runs off the main thread; waitFor idles until the finished toast is shown.
        Jobs.waitFor(() -> "Backup finished".equals(ShadowToast.getTextOfLatestToast()));
        // Each copy is named after its package and has the length of its source apk.
        assertEquals(20, new File(dir, "com.example.mail.apk").length());
        assertEquals(10, new File(dir, "com.example.zed.apk").length());
        // Three entries, one for each of the three rows the list shows.
        assertEquals(3, dir.list().length);
    }

    @Test
    public void aCopyThatFailsIsReported() throws Exception {
        // setUp has already listed Zed, so deleting its apk makes that copy fail while Mail's can
        // still be made.
        new File(Jobs.dir("apks", "com.example.zed"), "base.apk").delete(); // gone since the list was read
        shadowOf(app).clickMenuItem(R.id.action_backup_all);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failure toast is waited for in place of "Backup finished".
        Jobs.waitFor(() -> "Some applications could not be backed up".equals(ShadowToast.getTextOfLatestToast()));
    }
}
