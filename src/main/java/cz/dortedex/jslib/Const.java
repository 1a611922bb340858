/*
 * Central store of app-wide constants: log file names, separators, date and time masks, backup and
 * file extensions, preference keys, a 4x4 palette of hex colour codes, and a helper that builds
 * and creates the app's folder on external storage. Most values are static final; the palette, the
 * FILE_*_EXT fields and WIDGET_ID_PREF are not final, so any caller can reassign them at runtime.
 */
package cz.dortedex.jslib;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import cz.dortedex.jslib.R;

public class Const {

    public static final String APP_NAME = "JsLib";
    public static final String APP_AUTHOR_EMAIL = "author@mail.example";

    public static final String APP_INFO_LOG = "log.txt";
    public static final String APP_ERR_LOG = "exception.txt";

    // ### Mobiles uuids
    public static final String DEVICE_NEXUS_2012 = "315C31F920AD77CF596D7A46C0A9E97C";
    public static final String DEVICE_NEXUS_2013 = "D6710403B769456A6B84E2E39E397200";
    public static final String DEVICE_SAMSUNG = "8BCB0B03B74AB232B2E14E022789D320";
    public static final String DEVICE_SONY = "5675F434331A3170268C329314CBCAFC";

    // ###Arrays:
    public static String[][] COLORS_PICKER_DIALG_SMALL = new String[][]{
            {"78909C", "E91E63", "9C27B0", "673AB7"},
            {"3F51B5", "2196F3", "03A9F4", "00BCD4"},
            {"009688", "4CAF50", "558B2F", "827717"},
            {"EF6C00", "FF5722", "795548", "757575"}
    };

    // ### Dirs
    public static String getAppDir(Context a_oContext) {
        // Builds the path as external storage root + "/" + the app_name string resource. For
        // example, a root of /storage/x and a name of JsLib give /storage/x/JsLib/.
        String l_sPath = null;
        File l_oFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/"
                + a_oContext.getResources().getString(
                R.string.app_name)
        );
        // The boolean result of mkdirs is ignored. The path is returned whether the folder already
        // existed, was just created, or could not be created.
        l_oFile.mkdirs();
        // The trailing slash lets callers append a file name directly, as in getAppDir(ctx) +
        // APP_INFO_LOG.
        l_sPath = l_oFile.getAbsolutePath() + "/";
        return l_sPath;
    }

    public static final String SEPARATOR_COLON = ":";
    public static final String SEPARATOR_COMMA = ",";
    public static final String SEPARATOR_DOT = ".";
    public static final String SEPARATOR_SEMICOLON = ";";
    public static final String SEPARATOR_PATH = "/";
    public static final String SEPARATOR_GAP = " ";
    public static final String SEPARATOR_DIS = "#";
    public static final String SEPARATOR_UNDERSCORE = "_";
    public static final String SEPARATOR_NONE = "";
    public static final String SEPARATOR_QUOTE = "\"";
    /**
     * Read once when the class loads; on Android this is "\n".
     */
    public static final String SEPARATOR_NEWLINE = System.getProperty("line.separator");
    public static final String CONTENT_PREFIX = "content://";

    public static final String SAVE_INSTANCE_MOFIDIED = "isModified";

    public static final String BACKUP_DIR = "backup";

    /**
     * The package name is appended to form a store details URI. AboutActivity builds the same
     * prefix from its own literal.
     */
    public static final String GOOGLE_PLAY_PATH = "market://details?id=";

    public static final String DATE_TIME_MASK = "dd.MM.yyyy HH:mm:ss";
    public static final String DATE_MASK = "dd.MM.yyyy";
    public static final String TIME_MASK = "HH:mm:ss";
    public static final String TIME_MASK_SHORT = "HH:mm";


    /**
     * Zero-padded hours, minutes and seconds; the values 1, 5, 9 give 01:05:09.
     */
    public static final String TIME_MEDIA_MASK = "%02d:%02d:%02d";
    /**
     * Variant with a day count in front, where only minutes and seconds are padded; the values 2,
     * 3, 4, 5 give 2-3:04:05.
     */
    public static final String TIME_MEDIA_MASK_DAY = "%d-%d:%02d:%02d";

    public static final String BACKUP_FILE_EXT_ZIP = ".zip";

    /**
     * Same value as FILE_DB_EXT.
     */
    public static final String BACKUP_FILE_EXT_NORMAL = ".db";
    public static final String BACKUP_FILE_EXT_CRYPT = ".bc";

    public static String FILE_ZIP_EXT = ".zip";
    public static String FILE_RAR_EXT = ".rar";
    public static String FILE_SVG_EXT = ".svg";
    public static String FILE_PNG_EXT = ".png";
    public static String FILE_JPG_EXT = ".jpg";
    public static String FILE_DB_EXT = ".db";
    public static String FILE_SQLITEDB_EXT = ".sqlitedb";
    public static String FILE_SQLITE_EXT = ".sqlite";
    public static String FILE_TXT_EXT = ".txt";
    public static String FILE_XML_EXT = ".xml";
    public static String FILE_CSS_EXT = ".css";
    public static String FILE_HTML_EXT = ".html";
    public static String FILE_LOG_EXT = ".log";
    public static String FILE_JAVA_EXT = ".java";
    public static String FILE_LIC_EXT = ".lic";

    public static final String SETTINGS_SHOW_DRAWER_ON_START = "show_drawer_on_start";
    public static final String SETTINGS_RUN_APP_CNT = "run_app_cnt";


    public static String WIDGET_ID_PREF = "widgetId";

}
