/*
 * Runs the file-browser widget by building each widget's views, pointing its list at
 * FileListService, and turning every click into an ACTION_ROW_CLICK broadcast back to itself that
 * carries a path and a widget ID. Clicking a folder row, the parent bar or refresh stores that
 * path under "currentDir" plus the widget ID and rebuilds the views, while clicking a file opens
 * it. The same preference key is read here for the header and the open-app button, and by
 * FileListDataProvider for the rows. It is removed when the widget is deleted.
 */
package cz.dortedex.cofile.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.utils.PrefUtils;

import java.io.File;

public class WidgetFileListProvider extends AppWidgetProvider {

    /**
     * Extra key for the target path, shared by the row fill-in intents and the parent and refresh
     * buttons.
     */
    public static final String PARAM_DIRECTORY = "cz.dortedex.cofile.widget.EXTRA_STRING";
    public static final String ACTION_ROW_CLICK = "cz.dortedex.cofile.widget.row_clicked";

    /**
     * Distinct request codes keep the parent and refresh PendingIntents apart even within one
     * widget.
     */
    private static final int REQUEST_CODE_REFRESH = 5;
    private static final int REQUEST_CODE_PARENT = 1;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Each widget is rebuilt from its own stored folder.
        for (int widgetId : appWidgetIds) {
            RemoteViews remoteViews = initComponents(context, appWidgetManager, widgetId);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds the whole view tree for one widget from its stored folder; onUpdate and onReceive
     * both use it, so a folder change also redraws the header and buttons.
     */
    private RemoteViews initComponents(Context context, AppWidgetManager wm, int widgetId ){
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_file_list);

        // list data load
        Intent intentListLoad = new Intent(context, FileListService.class);
        intentListLoad.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Intent equality ignores extras, so encoding the intent, widget ID included, into its
        // data makes each widget's adapter intent distinct and gives each widget its own factory.
        intentListLoad.setData(Uri.parse(intentListLoad.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.listViewFiles, intentListLoad);


        // list item click
        Intent intentRowClick = new Intent(context, WidgetFileListProvider.class);
        intentRowClick.setAction(ACTION_ROW_CLICK);
        intentRowClick.setData(Uri.parse(intentRowClick.toUri(Intent.URI_INTENT_SCHEME)));

        // pending intent, which is trigerred on item click in listview
        PendingIntent pendingIntentItemClick = PendingIntent.getBroadcast(context, 0, intentRowClick, PendingIntent.FLAG_UPDATE_CURRENT);

        // One template serves all rows and carries no path or widget ID; each row's fill-in intent
        // supplies both.
        remoteViews.setPendingIntentTemplate(R.id.listViewFiles, pendingIntentItemClick);

        // current directory
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        String currentDir = preference.getString("currentDir" + widgetId, Const.DIRECTORY_ROOT);

        // open app btn
        Intent intentOpenApp = new Intent(context, MainActivity.class);
        intentOpenApp.putExtra("directory", currentDir);
        // Using widgetId as the request code keeps each widget's open-app PendingIntent separate,
        // so FLAG_UPDATE_CURRENT cannot overwrite another widget's directory extra.
        PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, widgetId, intentOpenApp, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.imageButtonOpenApp, pendingIntentOpenApp);

        // current folder
        remoteViews.setTextViewText(R.id.textViewParentFolder, currentDir);

        // parent open
        remoteViews.setOnClickPendingIntent(R.id.relativeLayoutParentFolder , getIntentForRefresh(context, widgetId, REQUEST_CODE_PARENT, new File(currentDir).getParent()));

        // refresh current
        remoteViews.setOnClickPendingIntent(R.id.imageButtonRefreshCurrent , getIntentForRefresh(context, widgetId, REQUEST_CODE_REFRESH, currentDir));

        return remoteViews;
    }

    /**
     * Builds a broadcast that onReceive handles exactly like a folder-row click for the given
     * path; a null directory, as getParent() gives at the root, ends in onReceive's catch.
     */
    protected PendingIntent getIntentForRefresh(Context context, int appWidgetId, int reguestCode, String directory) {

        Intent intent = new Intent(context, getClass());
        intent.setAction(ACTION_ROW_CLICK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_DIRECTORY, directory);
        intent.putExtras(bundle);
        // The data holds the extras, so each widget and folder gets its own PendingIntent.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // The data already differs per widget and path, so FLAG_UPDATE_CURRENT only refreshes the
        // extras of the same logical PendingIntent.
        return PendingIntent.getBroadcast(context, reguestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Row, parent and refresh clicks are handled alike; super.onReceive still dispatches the
        // standard update and delete broadcasts to onUpdate and onDeleted.
        if (intent.getAction().equals(ACTION_ROW_CLICK)) {
            try {
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
                // The path comes from either a row fill-in bundle or a parent or refresh bundle.
                String currentDir = intent.getExtras().getString(PARAM_DIRECTORY);
                int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

                File fileCurrent = new File(currentDir);

                // A directory becomes the widget's new folder, and anything else, including a path
                // that no longer exists, is passed to the file opener.
                if( fileCurrent.isDirectory()){
                    // store the widget's current directory
                    PrefUtils.writePrefString(preference, "currentDir" + widgetId, currentDir);

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                    // The preference is written before this call, so the data provider's loadData
                    // reads the new folder when the list reloads.
                    appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listViewFiles);

                    // the widget's views as its first update builds them, for the stored folder
                    RemoteViews remoteViews = initComponents(context, appWidgetManager, widgetId);

                    // update widget
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);

                }
                else{
                    FileUtilsEx.openFileEx(context, fileCurrent,true,0, true );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);

        for (int widgetId : appWidgetIds) {
            // Removes each deleted widget's stored folder so that no entry stays behind for it.
            preference.edit().remove("currentDir" + widgetId).apply();
        }

        super.onDeleted(context, appWidgetIds);
    }

}
