/*
 * Drives the home-screen file-list widget end to end under Robolectric. It creates a widget
 * through the shadow AppWidgetManager, stores its folder preference and sends the first update
 * broadcast, then builds FileListService's factory to render rows as a launcher would. Taps go
 * either to the widget's own views or to a ListView that carries the widget's click template. Each
 * tap idles the main looper so the provider handles the broadcast before the header is read. The
 * id and factory fields are set inside the test and shared by the helpers, so rows, tapRow and
 * header only work after addWidget and the factory build.
 */
package cz.dortedex.cofile.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.activity.TextViewerActivity;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Id of the first widget. header, tap and tapRow all read this one, so a second widget added
     * later is never the one they inspect.
     */
    private int id;
    /**
     * Built once for the first widget from FileListService. rows queries it again on every call.
     */
    private RemoteViewsService.RemoteViewsFactory factory;

    /** The widget's rows as the launcher gets them from FileListService, applied to views. */
    private List<View> rows() {
        // Reloads the data before counting, so rows read after a tap show the folder that the tap
        // switched to.
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Flags the row as a collection child, as a launcher does, before it is applied.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // Each row is wrapped in its own frame, which is also the parent that apply inflates
            // against.
            FrameLayout frame = new FrameLayout(app);
            frame.addView(row.apply(app, frame));
            rows.add(frame);
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String header() {
        return text(widgets.getViewFor(id), R.id.textViewParentFolder);
    }

    /** Taps a view of the widget, or a row of its list, and lets the broadcast arrive. */
    private void tap(int viewId) {
        widgets.getViewFor(id).findViewById(viewId).performClick();
        // Idling lets the broadcast sent by the click reach the provider before the caller reads
        // the header.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row as the launcher shows it: inside the widget's list, under the list's click template. */
    private void tapRow(int position) {
        final List<View> rows = rows();
        ListView list = widgets.getViewFor(id).findViewById(R.id.listViewFiles);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convert, ViewGroup parent) { return rows.get(i); }
        });
        // Measuring and laying out at a fixed 480 by 1600 makes the list create its child views.
        // Without this, getChildAt has no view to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // The position doubles as the id, matching getItemId in the adapter above.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a widget on the home screen showing dir, as the launcher does with its first update. */
    private int addWidget(File dir) {
        int widgetId = widgets.createWidget(WidgetFileListProvider.class, R.layout.widget_file_list);
        // The folder is stored under "currentDir" plus the widget id before the update, so the
        // first update already shows dir. commit writes it synchronously, before the broadcast is
        // sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("currentDir" + widgetId, dir.getPath()).commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, WidgetFileListProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        shadowOf(Looper.getMainLooper()).idle();
        return widgetId;
    }

    @Test
    public void widgetBrowsesItsFolderOpensFilesAndTheApp() throws Exception {
        // Home holds a subfolder with one file, two visible files and a dot file.
        File home = Jobs.dir("Widget");
        Jobs.file(Jobs.dir("Widget", "Sub"), "x.txt", "x");
        Jobs.file(home, "b.txt", "bb");
        Jobs.file(home, "A.txt", "a");
        Jobs.file(home, ".hidden", "h");
        id = addWidget(home);
        assertEquals(home.getPath(), header());

        Intent service = new Intent(app, FileListService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        factory = Robolectric.buildService(FileListService.class, service).create().get().onGetViewFactory(service);
        List<View> rows = rows();
        // Three rows, not four: the dot file is left out. The folder comes first, then files by
        // name ignoring case, so A.txt precedes b.txt.
        assertEquals(3, rows.size());
        View sub = rows.get(0);
        // A folder row shows its name, its file count (Sub holds only x.txt, so 1) and its
        // modification time in the dd.MM.yyyy HH:mm:ss mask. Its size field is hidden.
        assertEquals("Sub 1 " + DateOper.reformatDateTime(new File(home, "Sub").lastModified(), "dd.MM.yyyy HH:mm:ss"),
                text(sub, R.id.textViewName) + " " + text(sub, R.id.textViewFilesCnt) + " " + text(sub, R.id.textViewDate));
        assertEquals(View.GONE, sub.findViewById(R.id.textViewSize).getVisibility());
        // A.txt holds one byte, so its size reads "1 B".
        assertEquals("A.txt 1 B", text(rows.get(1), R.id.textViewName) + " " + text(rows.get(1), R.id.textViewSize));
        assertEquals("b.txt", text(rows.get(2), R.id.textViewName));

        // Tapping the folder row moves this widget into Sub. The parent-folder bar then goes back
        // up, and refresh keeps the folder unchanged.
        tapRow(0);
        assertEquals(new File(home, "Sub").getPath(), header());
        assertEquals("x.txt", text(rows().get(0), R.id.textViewName));
        tap(R.id.relativeLayoutParentFolder);
        assertEquals(home.getPath(), header());
        tap(R.id.imageButtonRefreshCurrent);
        assertEquals(home.getPath(), header());

        // Row 2 is b.txt. Tapping it starts TextViewerActivity with the file's path in param_file.
        tapRow(2);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(new File(home, "b.txt").getPath(), opened.getStringExtra("param_file"));

        // A second widget on another folder leaves the first widget's buttons on its own folder.
        addWidget(new File(home, "Sub"));
        // The open-app button of the first widget still starts MainActivity on home, not on the
        // second widget's Sub.
        tap(R.id.imageButtonOpenApp);
        Intent openApp = shadowOf(app).getNextStartedActivity();
        // Storage access is granted before MainActivity is built. Its list fills asynchronously,
        // so waitFor polls until it holds three entries.
        Jobs.grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, openApp).setup().get();
        ListView list = main.findViewById(R.id.listViewDir);
        Jobs.waitFor(() -> Jobs.count(list.getAdapter()) == 3);
        assertEquals("Sub", ((FileData) list.getAdapter().getItem(0)).getName());
        // The first widget still goes up from home to home's parent, so adding the second widget
        // did not change its folder.
        tap(R.id.relativeLayoutParentFolder);
        assertEquals(home.getParent(), header());
    }
}
