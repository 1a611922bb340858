package cz.dortedex.jslib.files;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Static file helpers: sizes for display, extensions and recursive file counts. Not final, so an
 * app can extend it with its own helpers and reach these through the subclass.
 */
public class FileUtils {

    /**
     * Size for display, such as "512 B", "1.5 kB" or "2 MB". With si the units step by 1000 (kB,
     * MB, GB), otherwise by 1024 (KB, MB, GB). Zero and negative sizes give "0 B".
     */
    public static String readableFileSize(long size, boolean si) {
        if (size <= 0) {
            return "0 B";
        }
        int unit = si ? 1000 : 1024;
        String[] units = si
                ? new String[] { "B", "kB", "MB", "GB", "TB", "PB", "EB" }
                : new String[] { "B", "KB", "MB", "GB", "TB", "PB", "EB" };
        double l_dValue = size;
        int l_iGroup = 0;
        while (l_dValue >= unit && l_iGroup < units.length - 1) {
            l_dValue /= unit;
            l_iGroup++;
        }
        // One decimal is shown, so 1023.96 KB would read "1024 KB": step up to "1 MB" instead.
        if (Math.round(l_dValue * 10) >= unit * 10L && l_iGroup < units.length - 1) {
            l_dValue /= unit;
            l_iGroup++;
        }
        return new DecimalFormat("0.#").format(l_dValue) + " " + units[l_iGroup];
    }

    /**
     * Lower-case extension without its dot: "Report.PDF" gives "pdf", "a.tar.gz" gives "gz". A name
     * with no dot, ending with a dot, or whose only dot leads (".bashrc") has none and gives "".
     */
    public static String extensionFromName(String name) {
        if (name == null) {
            return "";
        }
        int l_iDot = name.lastIndexOf('.');
        if (l_iDot <= 0 || l_iDot == name.length() - 1) {
            return "";
        }
        return name.substring(l_iDot + 1).toLowerCase(Locale.US);
    }

    /**
     * Number of files under a folder, counted recursively; folders themselves are not counted. A
     * file gives 1. A folder that cannot be listed (listFiles returns null) gives 0.
     */
    public static int getFilesCnt(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return 1;
        }
        File[] l_aFiles = file.listFiles();
        if (l_aFiles == null) {
            return 0;
        }
        int l_iCnt = 0;
        for (File l_oFile : l_aFiles) {
            l_iCnt += getFilesCnt(l_oFile);
        }
        return l_iCnt;
    }

}
