package cz.dortedex.jslib.utils;

import android.content.SharedPreferences;

/**
 * Single-value writes to SharedPreferences. Each call edits, puts and applies, so the value is
 * readable from the same preferences object at once and reaches the disk in the background.
 */
public class PrefUtils {

    /**
     * A null value removes the key, so a later getString falls back to its default.
     */
    public static void writePrefString(SharedPreferences preference, String key, String value) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A null value is stored as false.
     */
    public static void writePrefBool(SharedPreferences preference, String key, Boolean value) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, Boolean.TRUE.equals(value));
        editor.apply();
    }

    public static void writePrefInt(SharedPreferences preference, String key, int value) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(key, value);
        editor.apply();
    }

}
