package cz.dortedex.cofile;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import cz.dortedex.cofile.files.ClipboardData;
import cz.dortedex.cofile.service.HTTPService;

/**
 * Application class: holds the shared clipboard and the analytics tracker, and starts the web
 * server at launch when the user asked for it.
 */
public class App extends Application {

    /**
     * The one clipboard of the app. Created here, so it is never null.
     */
    public static ClipboardData clipboardData = new ClipboardData();

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Auto start of the web server (saved by WebServerActivity).
        SharedPreferences l_oPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (l_oPref.getBoolean(Const.SETTINGS_WEBSERVER_AUTOSTART, false)) {
            try {
                startService(new Intent(this, HTTPService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the default Tracker for this Application, created at the first call.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics l_oAnalytics = GoogleAnalytics.getInstance(this);
            mTracker = l_oAnalytics.newTracker(Const.APP_NAME);
        }
        return mTracker;
    }
}
