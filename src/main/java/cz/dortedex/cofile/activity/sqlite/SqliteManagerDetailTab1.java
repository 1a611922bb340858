/*
 * A fragment that lists the table names of an SQLite file and opens a selected table in
 * SqliteCommandActivity. The file path comes from setData or from saved state. onCreateView sets
 * up the list and its click handler, then calls loadData. loadData reads the names from
 * sqlite_master, closes the database, and binds the names to the list.
 */
package cz.dortedex.cofile.activity.sqlite;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.dortedex.cofile.R;

import java.util.ArrayList;
import java.util.List;

public class SqliteManagerDetailTab1 extends Fragment {
    /**
     * Path of the database file. While it is null, loadData does nothing and the list stays empty.
     */
    private String dbFile;
    private ListView listViewTables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // nastaveni pokud je zmena orientace
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("param_file")) {
                this.dbFile = savedInstanceState.getString("param_file");
            }
        }
        super.onCreate(savedInstanceState);
    }

    // uložení stavu
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do ulozeneho stavu pridat dbFile
        if (this.dbFile != null) outState.putString("param_file", this.dbFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_sqlite_detail_tab1, container, false);

        this.listViewTables = (ListView)mainView.findViewById(R.id.listViewTables);
        this.listViewTables.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter holds the table name strings themselves, so the clicked item is the
                // name.
                String tableName = (String)parent.getItemAtPosition(position);

                // zobrazit obsah
                Intent intentTable = new Intent(SqliteManagerDetailTab1.this.getActivity(), SqliteCommandActivity.class);
                intentTable.putExtra("param_table_name", tableName);
                // Uses the same extra keys that SqliteCommandActivity.processBundle reads.
                intentTable.putExtra("param_file", SqliteManagerDetailTab1.this.dbFile);
                startActivity(intentTable);
            }
        });

        // Called after listViewTables is assigned, because loadData sets that view's adapter.
        this.loadData();
        return mainView;
    }

    public void setData(String dbFile) {
        this.dbFile = dbFile;
    }

    private void loadData() {
        if (this.dbFile != null) {
            // nacist tabulky a data

            SQLiteDatabase activeDatabase = SQLiteDatabase.openDatabase(this.dbFile, null, SQLiteDatabase.OPEN_READONLY);

            List<String> arrTblNames = new ArrayList<String>();

            // sqlite_master lists the schema objects of the file. Filtering on type 'table' keeps
            // only tables, not indexes, views or triggers.
            Cursor c = activeDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null); // spustit prikaz
            if (c.moveToFirst()) { // přesunout kurzor na prvni zaznam
                while (!c.isAfterLast()) {
                    arrTblNames.add( c.getString( c.getColumnIndex("name")) );
                    c.moveToNext();
                }
            }
            c.close();

            // Closed before the adapter is built. The names have already been copied into
            // arrTblNames.
            activeDatabase.close();

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_1, arrTblNames);
            listViewTables.setAdapter(arrayAdapter);
        }
    }
}
