package cz.dortedex.jslib.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup and restore of an SQLite database file while the app keeps it open.
 */
public class DbOper {

    /**
     * Copies the database file at dbPath to outPath (folders created as needed, an existing file
     * replaced). A write-ahead log is checkpointed into the file first, so the copy holds every
     * committed row. True when the copy was written.
     */
    public static boolean dbBackup(String dbPath, String outPath) {
        File l_oDbFile = new File(dbPath);
        if (!l_oDbFile.isFile()) {
            return false;
        }
        SQLiteDatabase l_oDb = null;
        Cursor l_oCursor = null;
        try {
            l_oDb = SQLiteDatabase.openDatabase(dbPath, null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            l_oCursor = l_oDb.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            l_oCursor.moveToFirst();
        } catch (Exception e) {
            // Not in WAL mode or not openable here: the plain copy below is still made.
            e.printStackTrace();
        } finally {
            if (l_oCursor != null) l_oCursor.close();
            if (l_oDb != null) l_oDb.close();
        }

        File l_oOutFile = new File(outPath);
        if (l_oOutFile.getParentFile() != null) {
            l_oOutFile.getParentFile().mkdirs();
        }
        InputStream l_oIn = null;
        OutputStream l_oOut = null;
        try {
            l_oIn = new FileInputStream(l_oDbFile);
            l_oOut = new FileOutputStream(l_oOutFile);
            byte[] l_aBuffer = new byte[8192];
            int l_iRead;
            while ((l_iRead = l_oIn.read(l_aBuffer)) != -1) {
                l_oOut.write(l_aBuffer, 0, l_iRead);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try { if (l_oIn != null) l_oIn.close(); } catch (Exception e) { e.printStackTrace(); }
            try { if (l_oOut != null) l_oOut.close(); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Puts the content of the backup database back into the database at dbPath. Each table is
     * emptied and refilled with the backup's rows (the columns both have), all in one transaction,
     * through SQLite itself, so connections the app still holds open see the restored data.
     * An empty (or null) tables list restores every table the backup and the database share;
     * otherwise only the named ones, and a named table missing on either side fails the restore.
     * True when at least one table was restored and the transaction committed; on false the
     * database is left as it was. The context is not needed for this.
     */
    public static boolean dbRestore(Context context, String dbPath, String backupPath, List<String> tables) {
        if (backupPath == null || !new File(backupPath).isFile()) {
            return false;
        }
        SQLiteDatabase l_oBackup = null;
        SQLiteDatabase l_oDb = null;
        boolean l_bInTransaction = false;
        try {
            l_oBackup = SQLiteDatabase.openDatabase(backupPath, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            l_oDb = SQLiteDatabase.openDatabase(dbPath, null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            List<String> l_oBackupTables = getTables(l_oBackup);
            List<String> l_oDbTables = getTables(l_oDb);
            boolean l_bAll = (tables == null || tables.isEmpty());
            List<String> l_oRestore = l_bAll ? l_oBackupTables : tables;

            l_oDb.beginTransaction();
            l_bInTransaction = true;
            int l_iRestored = 0;
            for (String l_sTable : l_oRestore) {
                if (!l_oBackupTables.contains(l_sTable) || !l_oDbTables.contains(l_sTable)) {
                    if (l_bAll) continue;
                    return false;
                }
                List<String> l_oColumns = getColumns(l_oBackup, l_sTable);
                l_oColumns.retainAll(getColumns(l_oDb, l_sTable));
                if (l_oColumns.isEmpty()) {
                    continue;
                }
                l_oDb.delete(quote(l_sTable), null, null);
                copyRows(l_oBackup, l_oDb, l_sTable, l_oColumns);
                l_iRestored++;
            }
            if (l_iRestored == 0) {
                return false;
            }
            l_oDb.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (l_bInTransaction) l_oDb.endTransaction();
            if (l_oDb != null) l_oDb.close();
            if (l_oBackup != null) l_oBackup.close();
        }
    }

    /**
     * The user tables, without SQLite's own and Android's android_metadata.
     */
    private static List<String> getTables(SQLiteDatabase db) {
        List<String> l_oTables = new ArrayList<String>();
        Cursor l_oCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name <> 'android_metadata'", null);
        try {
            while (l_oCursor.moveToNext()) {
                l_oTables.add(l_oCursor.getString(0));
            }
        } finally {
            l_oCursor.close();
        }
        return l_oTables;
    }

    private static List<String> getColumns(SQLiteDatabase db, String table) {
        List<String> l_oColumns = new ArrayList<String>();
        Cursor l_oCursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int l_iName = l_oCursor.getColumnIndexOrThrow("name");
            while (l_oCursor.moveToNext()) {
                l_oColumns.add(l_oCursor.getString(l_iName));
            }
        } finally {
            l_oCursor.close();
        }
        return l_oColumns;
    }

    private static void copyRows(SQLiteDatabase from, SQLiteDatabase to, String table, List<String> columns) {
        String[] l_aColumns = new String[columns.size()];
        for (int i = 0; i < l_aColumns.length; i++) {
            l_aColumns[i] = quote(columns.get(i));
        }
        Cursor l_oCursor = from.query(quote(table), l_aColumns, null, null, null, null, null);
        try {
            while (l_oCursor.moveToNext()) {
                ContentValues l_oValues = new ContentValues();
                for (int i = 0; i < l_aColumns.length; i++) {
                    String l_sColumn = l_aColumns[i];
                    switch (l_oCursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            l_oValues.putNull(l_sColumn);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            l_oValues.put(l_sColumn, l_oCursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            l_oValues.put(l_sColumn, l_oCursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            l_oValues.put(l_sColumn, l_oCursor.getBlob(i));
                            break;
                        default:
                            l_oValues.put(l_sColumn, l_oCursor.getString(i));
                            break;
                    }
                }
                to.insertOrThrow(quote(table), null, l_oValues);
            }
        } finally {
            l_oCursor.close();
        }
    }

    /**
     * SQL identifier in double quotes, inner quotes doubled.
     */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

}
