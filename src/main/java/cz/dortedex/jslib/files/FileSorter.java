package cz.dortedex.jslib.files;

import java.util.Comparator;
import java.util.Locale;

/**
 * Ascending comparators for file lists. Callers reverse the sorted list for descending order. A
 * null name, date or size sorts first.
 */
public class FileSorter {

    /**
     * Name order ignoring case, as FileData.compareTo sorts.
     */
    public static class OrderByName implements Comparator<FileData> {
        @Override
        public int compare(FileData o1, FileData o2) {
            String l_sName1 = (o1.getName() == null) ? "" : o1.getName().toLowerCase(Locale.getDefault());
            String l_sName2 = (o2.getName() == null) ? "" : o2.getName().toLowerCase(Locale.getDefault());
            return l_sName1.compareTo(l_sName2);
        }
    }

    /**
     * Order by FileData.getCreated(), oldest first.
     */
    public static class OrderByDate implements Comparator<FileData> {
        @Override
        public int compare(FileData o1, FileData o2) {
            return compareLong(o1.getCreated(), o2.getCreated());
        }
    }

    /**
     * Order by FileData.getSize(), smallest first.
     */
    public static class OrderBySize implements Comparator<FileData> {
        @Override
        public int compare(FileData o1, FileData o2) {
            return compareLong(o1.getSize(), o2.getSize());
        }
    }

    private static int compareLong(Long l1, Long l2) {
        long l_lValue1 = (l1 == null) ? Long.MIN_VALUE : l1.longValue();
        long l_lValue2 = (l2 == null) ? Long.MIN_VALUE : l2.longValue();
        return (l_lValue1 < l_lValue2) ? -1 : ((l_lValue1 == l_lValue2) ? 0 : 1);
    }

}
