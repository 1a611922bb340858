/*
 * Record for one backup file: name, path, size and creation time; only the time can be changed
 * after construction. Entries sort by name, ignoring case, through either the natural compareTo or
 * the OrderByName comparator.
 */
package cz.dortedex.jslib.adapters;

import java.util.Comparator;
import java.util.Locale;

public class BackupData implements Comparable<BackupData> {

    private String fileName;
    private String path;
    private long fileSize;
    private long dateCreated;


    public BackupData(String fileName, String path, long fileSize, long dateCreated) {
        this.fileName = fileName;
        this.path = path;
        this.fileSize = fileSize;
        this.dateCreated = dateCreated;
    }


    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    /**
     * Lowercases with the default locale before comparing. The result can therefore depend on the
     * locale, for example for dotted and dotless i, while compareTo folds case character by
     * character.
     */
    public static class OrderByName implements Comparator<BackupData> {
        @Override
        public int compare(BackupData o1, BackupData o2) {
            return String.valueOf(o1.getFileName().toLowerCase(Locale.getDefault())).compareTo(o2.getFileName().toLowerCase(Locale.getDefault()));
        }
    }

    @Override
    public int compareTo(BackupData o) {
        return fileName.compareToIgnoreCase(o.fileName);
    }

    /**
     * Lets a caller replace the creation time given at construction; name, path and size stay
     * fixed.
     */
    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }
}
