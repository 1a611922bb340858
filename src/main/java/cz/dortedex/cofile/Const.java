/*
 * Holds the app-wide constants: its name, notification ids, directory paths, preference, intent
 * and result keys, server settings and a color table. It also has three helpers that build
 * directory paths. Each helper creates its directory on disk and returns the path with a trailing
 * slash, so a caller can append a file name directly. The helpers read only APP_NAME and
 * DIRECTORY_APP_TMP, so they can be called in any order.
 */
package cz.dortedex.cofile;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Also inherits cz.dortedex.jslib.Const, so callers can reach both sets of constants through this
 * one class.
 */
public class Const extends cz.dortedex.jslib.Const {
    public final static String APP_NAME = "CoFile";
    public final static String APP_FONT_NAME = "SERIF";
    public final static String APP_FONT_PATH = "fonts/Roboto-Regular.ttf";
    public final static String APP_ADD_MOB_ID = "ca-app-pub-0000000000000000/0000000000";

    //Notification IDs
    public static int APP_NOTIFICATION_SERVICE_ID = 790627001;      //notification ID pre background service
    public static int APP_NOTIFICATION_MANUAL_ID = 790627002;       //notification ID pre manual update

    //Standard directories
    public static String DIRECTORY_ROOT = "/sdcard";				//root directory
    /**
     * DIRECTORY_DOWNLOAD, DIRECTORY_MUSIC and DIRECTORY_DCIM are built from DIRECTORY_ROOT once,
     * at class initialization. They start as "/sdcard/Download" and so on, and later assignments
     * to DIRECTORY_ROOT do not change them.
     */
    public static String DIRECTORY_DOWNLOAD = DIRECTORY_ROOT + "/Download";
    public static String DIRECTORY_MUSIC = DIRECTORY_ROOT + "/Music";
    public static String DIRECTORY_DCIM = DIRECTORY_ROOT + "/DCIM";
    /**
     * These three are bare names with no leading slash, meant to be appended to a parent path.
     * getAppTmpDir, for example, puts DIRECTORY_APP_TMP under the app directory.
     */
    public static String DIRECTORY_UPLOAD = "Upload";
    public static String DIRECTORY_APP_TMP = "_tmp";
    public static String DIRECTORY_APP_BACKUP = "AppBackup";

    public static final String SETTINGS_FILE_LIST_SORT_NAME = "name";
    public static final String SETTINGS_FILE_LIST_SORT_DATE = "date";
    public static final String SETTINGS_FILE_LIST_SORT_SIZE = "size";

	public static final String SETTINGS_MAIN_LIST_SORT_BY      = "main_file_sort_by";
	public static final String SETTINGS_MAIN_LIST_SORT_TYPE    = "main_file_sort_type";
	public static final String SETTINGS_MAIN_SHOW_LIST         = "main_show_list";

    //Ostatne definicie
    public final static String SMB_PREFIX = "smb://";           //prefix pre sharing
    public final static int DEFAULT_SERVER_PORT = 7989;         //port pre komunikaciu so serverom
    public static final int SMB_COPY_FILE_BUFFER = 204800;      //200KB buffer pre kopirovanie data na share (NAS)
    public final static int  CONNECT_RETRY_TIMEOUT = 50;
    public final static String RESULT_CURRENT_PATH = "current_path";
    public final static String RESULT_CURRENT_DIR = "current_dir";
    public final static String RESULT_SHARED_DIR = "shared_dir";
    public final static String SAVE_INSTANCE_CURRENT_DIR = "currentDir";

    //Intent parametre
    public final static String INTENT_PARAM_DIRECTORY = "param_directory";
    public final static String INTENT_PARAM_FILE = "param_file";
    public final static String INTENT_PARAM_TABLE_NAME = "param_table_name";
    public final static String INTENT_PARAM_SQL_COMMAND = "param_sql_command";
    public final static String INTENT_PARAM_SORT_BY = "sort_by";
    public final static String INTENT_PARAM_SORT_TYPE = "sort_type";

    //Preferences
    public static final String SETTINGS_SHOW_FAVORITE_LIST     = "show_favorite_list";
    public static final String SETTINGS_SHOW_HIDDEN_FILES      = "show_hidden_files";
    public static final String SETTINGS_WEBSERVER_AUTOSTART  = "webServerAutoStart";
    public static final String SETTINGS_WEBSERVER_PORT       = "webServerPort";
    public static final String SETTINGS_WEBSERVER_PASSWORD   = "webServerPassword";


    //Widget
    public static   int WIDGET_UPDATE_INTERVAL_SEC = 50;
    public static String WIDGET_ID_PREF = "widgetId";

	/**
	 * A table of 6 rows of 4 strings, each six hex digits with no leading '#'. Any code that
	 * parses them must add its own prefix.
	 */
	public static String[][] COLORS_PICKER_DIALG_SMALL = {
            {"f16364","67bf74","2093cd","e4c62e"},
            {"f1c40f","f39c12","16a085","1abc9c"},
            {"e67e22","d35400","27ae60","2ecc7f"},
            {"e74c3c","c0392b","2980b9","3498db"},
            {"ecf0f1","cbd0d3","8e44ad","9b59b6"},
            {"95a5a6","7f8c8d","34495e","2c3e50"}
    };

    /**
     * mkdirs creates the chosen cache directory if it is missing. The appended "/" lets a file
     * name follow directly, so a cache directory of /data/x/cache yields "/data/x/cache/".
     */
    public static String getCacheDir(Context context){
        File l_oFile = context.getExternalCacheDir();
        // null while external storage is unavailable: the internal cache serves then
        if (l_oFile == null) l_oFile = context.getCacheDir();
        l_oFile.mkdirs();
        String l_sPath = l_oFile.getAbsolutePath() + "/" ;
        return l_sPath;
    }

    /**
     * Builds <external storage root>/CoFile, creating it and any missing parents, and returns it
     * with a slash. A root of /storage/emulated/0 gives "/storage/emulated/0/CoFile/".
     */
    public static String getAppDir(){
        File l_oFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + APP_NAME);
        l_oFile.mkdirs();
        String l_sPath = l_oFile.getAbsolutePath() + "/" ;
        return l_sPath;
    }

    /**
     * Works like getAppDir one level deeper, giving for example
     * "/storage/emulated/0/CoFile/_tmp/". mkdirs also creates the CoFile directory when it is
     * missing, so this need not be preceded by getAppDir.
     */
    public static String getAppTmpDir(){
        File l_oFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + APP_NAME+ "/" + Const.DIRECTORY_APP_TMP);
        l_oFile.mkdirs();
        String l_sPath = l_oFile.getAbsolutePath() + "/" ;
        return l_sPath;
    }
}
