/*
 * Tests the SQLite viewer: listing a database's tables, paging through a table's rows, leaving the
 * file's bytes unchanged, and a row too large to load. The table screen sends the chosen table
 * name to the row screen in its start intent, and the row screen shows pages of 20 rows under a
 * header row. The tests build each screen from its intent and read cells straight from the table
 * layout.
 */
package cz.dortedex.cofile.activity.sqlite;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.Rows;
import cz.dortedex.cofile.activity.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SqliteManagerActivityTabTest {

    private static List<String> tables(ListView list) {
        List<String> names = new ArrayList<>();
        // Copies every adapter item as a String, in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    private static String cell(TableLayout t, int row) {
        // Returns the text of column 1 of the given row; row 0 is the header, and for these tables
        // column 1 is name, since _id comes first.
        return ((TextView) ((android.view.ViewGroup) t.getChildAt(row)).getChildAt(1)).getText().toString();
    }

    @Test
    public void dbTappedInLocalListShowsTablesThenRowsTwentyAPage() throws Exception {
        File dir = Jobs.dir("Databases");
        File dbFile = new File(dir, "app.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, name TEXT)");
        // Forty-five rows: two full pages of 20 and a last page of 5.
        for (int i = 1; i <= 45; i++) {
            ContentValues v = new ContentValues();
            v.put("name", "p" + i);
            db.insert("people", null, v);
        }
        db.close();

        MainActivity main = Jobs.startOn(dir);
        ListView files = main.findViewById(R.id.listViewDir);
        Jobs.waitFor(() -> Rows.names(files).contains("app.db"));
        Rows.tap(files, "app.db");
        SqliteManagerActivityTab tab = Rows.start(SqliteManagerActivityTab.class, shadowOf(main).getNextStartedActivity());
        Jobs.waitFor(() -> tab.findViewById(R.id.listViewTables) != null);
        // openOrCreateDatabase adds android_metadata, so it is listed before people.
        List<String> expected = Arrays.asList("android_metadata", "people");
        assertEquals(expected, tables(tab.findViewById(R.id.listViewTables)));
        ((TabLayout) tab.findViewById(R.id.tabLayoutSqlite)).getTabAt(1).select();
        Jobs.waitFor(() -> tab.getSupportFragmentManager().findFragmentById(R.id.frameLayoutSqliteTab) instanceof SqliteManagerDetailTab2);
        // The second tab must show the same table list as the first.
        assertEquals(expected, tables(tab.findViewById(R.id.listViewTables)));
        ((TabLayout) tab.findViewById(R.id.tabLayoutSqlite)).getTabAt(0).select();
        Jobs.waitFor(() -> tab.getSupportFragmentManager().findFragmentById(R.id.frameLayoutSqliteTab) instanceof SqliteManagerDetailTab1);

        ListView list = tab.findViewById(R.id.listViewTables);
        // Position 1 is people, after android_metadata.
        list.performItemClick(null, 1, 1);
        Intent sent = shadowOf(tab).getNextStartedActivity();
        assertEquals("people", sent.getStringExtra("param_table_name"));
        SqliteCommandActivity rows = Rows.start(SqliteCommandActivity.class, sent);
        TableLayout table = rows.findViewById(R.id.tableLayoutData);
        assertEquals(21, table.getChildCount()); // the header and 20 rows
        assertEquals("p1", cell(table, 1));
        SeekBar pager = rows.findViewById(R.id.seekBarPager);
        // 45 rows at 20 per page give three pages, so the pager runs from 0 to 2.
        assertEquals(2, pager.getMax());
        pager.setProgress(2);
        // Page 2 holds rows 41 to 45: five rows plus the header make six children.
        assertEquals(6, table.getChildCount());
        assertEquals("p41", cell(table, 1));
        assertEquals(rows.getString(R.string.sqlite_man_rows_all_info, 45),
                ((TextView) rows.findViewById(R.id.textViewAllInfo)).getText().toString());
    }

    @Test
    public void viewingADatabaseLeavesTheFileAsItIs() throws Exception {
        File dbFile = new File(Jobs.dir("Databases"), "plain.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS); // made elsewhere: no android_metadata
        db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("INSERT INTO t (name) VALUES ('a')");
        db.close();
        // The bytes are captured before any screen opens the file.
        byte[] before = Files.readAllBytes(dbFile.toPath());
        SqliteManagerActivityTab tab = Rows.start(SqliteManagerActivityTab.class, new Intent().putExtra("param_file", dbFile.getPath()));
        Jobs.waitFor(() -> tab.findViewById(R.id.listViewTables) != null);
        assertEquals(Arrays.asList("t"), tables(tab.findViewById(R.id.listViewTables)));
        SqliteCommandActivity rows = Rows.start(SqliteCommandActivity.class,
                new Intent().putExtra("param_file", dbFile.getPath()).putExtra("param_table_name", "t"));
        assertEquals("a", cell(rows.findViewById(R.id.tableLayoutData), 1));
        // Equal bytes show that listing tables and rows wrote nothing, not even an
        // android_metadata table.
        assertArrayEquals(before, Files.readAllBytes(dbFile.toPath()));
    }

    @Test
    public void aRowTooBigForTheCursorEndsThePage() throws Exception {
        File dbFile = new File(Jobs.dir("Databases"), "big.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("INSERT INTO t (name) VALUES ('a')");
        // 3 << 20 is 3,145,728 characters, a row too large for one cursor window.
        db.execSQL("INSERT INTO t (name) VALUES (?)", new Object[] {new String(new char[3 << 20]).replace('\0', 'x')}); // 3 MB
        db.close();
        SqliteCommandActivity rows = Rows.start(SqliteCommandActivity.class,
                new Intent().putExtra("param_file", dbFile.getPath()).putExtra("param_table_name", "t"));
        TableLayout table = rows.findViewById(R.id.tableLayoutData);
        // Loading stops at the oversized row, so only the header and row "a" are shown.
        assertEquals(2, table.getChildCount()); // the header and the row before the big one
        assertEquals("a", cell(table, 1));
    }
}
