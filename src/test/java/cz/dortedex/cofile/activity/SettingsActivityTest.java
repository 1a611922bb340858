/*
 * Tests the settings, About and process list screens, each reached from the main screen or from
 * settings. Each test builds the launched activity from the intent the previous screen started,
 * because Robolectric only records started activities and does not run them. The hidden-files test
 * then delivers the settings result back to the main screen by hand and waits for its listing to
 * grow. Drawer and settings rows are found by title or position, so both helpers depend on the
 * order and text of those rows.
 */
package cz.dortedex.cofile.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.jslib.activity.AboutActivity;
import cz.dortedex.jslib.components.navigationdrawer.DrawerItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps the drawer row with the given title. */
    static void tapDrawer(Activity main, String title) {
        // Searches the drawer adapter for the row whose DrawerItem title matches and clicks the
        // first one found; a missing title fails the test with an AssertionError.
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((DrawerItem) drawer.getAdapter().getItem(i)).getTitle())) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** Taps the settings row at the position. */
    private static void tap(SettingsActivity settings, int position) {
        // Clicks through the ListView itself, so the preference screen's own item-click handling
        // runs for that position.
        settings.getListView().performItemClick(null, position, position);
    }

    @Test
    public void showHiddenFilesShowsDotFilesAfterReturning() throws Exception {
        File home = Jobs.dir("Hidden");
        Jobs.file(home, ".profile", "x");
        Jobs.file(home, "a.txt", "a");
        MainActivity main = Jobs.startOn(home);
        final ListView list = main.findViewById(R.id.listViewDir);
        // Only a.txt is counted here, since .profile starts with a dot and stays hidden while the
        // setting is off.
        Jobs.waitFor(() -> Jobs.count(list.getAdapter()) == 1);

        tapDrawer(main, "Settings");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        // Checks that row 0 is the hidden-files preference before tapping it, so a reordered
        // screen fails here and does not flip another setting.
        assertEquals("show_hidden_files", ((Preference) settings.getListView().getAdapter().getItem(0)).getKey());
        tap(settings, 0);
        settings.finish();
        // The result code is RESULT_CANCELED, yet the listing must still refresh, so the main
        // screen rereads the folder whatever code comes back.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Two rows mean .profile now appears beside a.txt.
        Jobs.waitFor(() -> Jobs.count(list.getAdapter()) == 2);
    }

    @Test
    public void aboutFromSettingsShowsVersionAuthorAndInstallDate() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Position 2 of the settings list is the row that opens About.
        tap(settings, 2);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // The package's lastUpdateTime is set before About is created, because About reads it
        // during setup to show the install date.
        shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).lastUpdateTime =
                cz.dortedex.jslib.date.DateOper.convertToDate(24, 12, 2024).getTime();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version: 1.0", ((TextView) about.findViewById(cz.dortedex.jslib.R.id.textViewVersion)).getText().toString());
        assertEquals("Dortedex", ((TextView) about.findViewById(cz.dortedex.jslib.R.id.textViewAuthor)).getText().toString());
        // The date set above, 24 December 2024 at midnight, is shown as day.month.year followed by
        // hours, minutes and seconds.
        assertEquals("Installed: 24.12.2024 00:00:00", ((TextView) about.findViewById(cz.dortedex.jslib.R.id.textViewInstallDate)).getText().toString());
        assertEquals("file:///android_res/raw/licence.html",
                shadowOf((android.webkit.WebView) about.findViewById(cz.dortedex.jslib.R.id.webViewLicence)).getLastLoadedUrl());
    }

    @Test
    public void processListFromTheDrawerListsProcesses() throws Exception {
        MainActivity main = Jobs.startOn(Jobs.dir("Proc"));
        tapDrawer(main, "Process list");
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example.mail", 4321, null);
        // The fake process list has to be in place before ProcessListActivity is built, since the
        // list is filled during setup.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(other));
        ProcessListActivity processes = Robolectric.buildActivity(ProcessListActivity.class, intent).setup().get();
        // The screen has no layout id for its list, so the ListView is taken as the first child of
        // the content view.
        ListView list = (ListView) ((ViewGroup) processes.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("com.example.mail", list.getAdapter().getItem(0));
    }
}
