/*
 * Shows the contents of one table from an SQLite file, 20 rows per page, in a grid built in code.
 * The table name and file path come from intent extras or from the saved instance state. onCreate
 * builds a "select all" query from the quoted table name. Each call to loadData opens the file
 * read-only, counts all rows through showInfoForDb, fetches one page with LIMIT, and rebuilds the
 * TableLayout as a header row plus data rows. Moving the seek bar reloads the chosen page and
 * updates the row-range labels. Tapping a cell shows its full value in a toast.
 */
package cz.dortedex.cofile.activity.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cz.dortedex.cofile.R;

import java.io.File;

public class SqliteCommandActivity extends AppCompatActivity {

    /**
     * Built once in onCreate. It serves both as the full count query and as the base of every
     * paged query.
     */
    private String sqlCommand = "";
    private String paramTable;
    private String dbFilePath;

    private TextView textViewCommand;
    private TextView textViewFileName;
    private TextView textViewAllInfo;
    private TextView textViewCurrentInfo;
    private SeekBar seekBarPager;
    private TableLayout tableLayoutData;
    /**
     * Page size. The seek bar position times this value gives the row offset of a page.
     */
    private final int ROWS_TO_PAGE = 20;
    /**
     * Total row count from the last showInfoForDb call. It is used for the seek bar range and the
     * row labels.
     */
    private int rowsAll = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        this.setContentView(R.layout.activity_sqlite_command);

        // On a fresh start the fields are still null, so processBundle fills them from the intent.
        // initInstance then overwrites them from saved state when there is one, so saved state
        // wins after a recreation.
        this.processBundle();
        this.initInstance(savedInstanceState);

        // nazev tabulky jako identifikator v uvozovkach
        this.sqlCommand = "Select * from \"" + String.valueOf(this.paramTable).replace("\"", "\"\"") + "\"";

        this.initComponents();
        this.loadData(0);
    }

    /**
     * Each field is taken from the intent extras only if it has not been set yet.
     */
    public void processBundle() {
        if(this.paramTable == null){
            Bundle extras = this.getIntent().getExtras();
            if(extras != null && extras.containsKey("param_table_name")){
                this.paramTable = extras.getString("param_table_name");
            }
        }
        if(this.dbFilePath == null){
            Bundle extras = this.getIntent().getExtras();
            if(extras != null && extras.containsKey("param_file")){
                this.dbFilePath = extras.getString("param_file");
            }
        }
    }

    public void initInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("param_table_name")) {
                this.paramTable = savedInstanceState.getString("param_table_name");
            }
            if (savedInstanceState.containsKey("param_file")) {
                this.dbFilePath = savedInstanceState.getString("param_file");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the table and file so a recreated activity reopens the same data.
        outState.putString("param_table_name", this.paramTable);
        outState.putString("param_file", this.dbFilePath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sqlite_command, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar up arrow, enabled in onCreate, simply closes this screen.
            case android.R.id.home:
                finish();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    private void initComponents() {
        this.textViewCommand = (TextView) findViewById(R.id.textViewCommand);
        this.textViewFileName = (TextView) findViewById(R.id.textViewFileName);
        this.textViewAllInfo = (TextView) findViewById(R.id.textViewAllInfo);
        this.textViewCurrentInfo = (TextView) findViewById(R.id.textViewCurrentInfo);
        this.seekBarPager = (SeekBar) findViewById(R.id.seekBarPager);
        this.tableLayoutData = (TableLayout) findViewById(R.id.tableLayoutData);

        this.seekBarPager.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Every change of position, including programmatic ones, reopens the database and
                // reruns both the count and the page query.
                SqliteCommandActivity.this.loadData(progress);
                // rowsAll has just been refreshed by loadData, so the labels use the current
                // count.
                SqliteCommandActivity.this.textViewAllInfo.setText(SqliteCommandActivity.this.getString(R.string.sqlite_man_rows_all_info, SqliteCommandActivity.this.rowsAll));
                int maxItems = SqliteCommandActivity.this.rowsAll;
                // Page 0 shows 1 to min(rowsAll, 20); page 2 of 45 rows shows 41 to 45.
                if (progress == 0) {
                    if (maxItems > SqliteCommandActivity.this.ROWS_TO_PAGE) maxItems = SqliteCommandActivity.this.ROWS_TO_PAGE;
                    SqliteCommandActivity.this.textViewCurrentInfo.setText(SqliteCommandActivity.this.getString(R.string.sqlite_man_rows_current_info, 1, maxItems));
                } else {
                    SqliteCommandActivity.this.textViewCurrentInfo.setText(SqliteCommandActivity.this.getString(R.string.sqlite_man_rows_current_info, progress*SqliteCommandActivity.this.ROWS_TO_PAGE + 1, Math.min(maxItems, progress*SqliteCommandActivity.this.ROWS_TO_PAGE + SqliteCommandActivity.this.ROWS_TO_PAGE)));
                }
            }
        });
    }

    // nastavit textview
    private void showInfoForDb(SQLiteDatabase activeDatabase) {
        // dbFilePath is non-null here, because the only caller, loadData, checks it first.
        File dbFile = new File(this.dbFilePath);
        this.textViewFileName.setText(dbFile.getName());
        this.textViewCommand.setText(this.sqlCommand);
        // Counts the rows by running the unlimited query and reading the cursor count.
        Cursor cursor = activeDatabase.rawQuery(this.sqlCommand, null);
        this.rowsAll = cursor.getCount();
        cursor.close();
        // rowsAll/ROWS_TO_PAGE is integer division and is done before Math.ceil. For example, 45
        // rows give a max of 2, which allows pages 0, 1 and 2.
        this.seekBarPager.setMax((int)Math.ceil(this.rowsAll/this.ROWS_TO_PAGE));
    }

    private void loadData(int page) {
        if (this.dbFilePath != null) {
            // Opened read-only on every call and closed at the end of this method.
            SQLiteDatabase activeDatabase = SQLiteDatabase.openDatabase(this.dbFilePath, null, SQLiteDatabase.OPEN_READONLY);
            // nastavit textview
            this.showInfoForDb(activeDatabase);
            // smazat data v tabulce aby se znovu nacetly
            this.tableLayoutData.removeAllViews();
            // spustit vykonavani prikazu a vratit kurzor
            Cursor cursor = activeDatabase.rawQuery(this.sqlCommand + " LIMIT " + (page * this.ROWS_TO_PAGE) + ", " + this.ROWS_TO_PAGE, null);
            // Insert position for the next row in the table. The header takes index 0, so data
            // rows start at 1. The value also drives the alternating cell backgrounds.
            int cntRows = 0;
            String[] columnNames = cursor.getColumnNames();              // sloupce vysledku
            TableRow rowHeader = new TableRow(this);
            rowHeader.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

            // naplnit hlavicku radku z nazvu solopcu dotazu
            int i;
            for (i = 0; i < columnNames.length; i++) {
                TextView tvHeader = new TextView(this);   // vytvorit View
                tvHeader.setText(columnNames[i]);         // nastavit text ktery ma prvek zobrazovat podle nazvu sloupce
                tvHeader.setTextSize(15);
                tvHeader.setPadding(20, 20, 20, 20);
                tvHeader.setTypeface(Typeface.DEFAULT_BOLD);
                tvHeader.setTextColor(getResources().getColor(R.color.text_primary));
                tvHeader.setBackground(getResources().getDrawable(R.drawable.cell_shape));

                rowHeader.addView(tvHeader);
            }

            this.tableLayoutData.addView(rowHeader, cntRows++);

            // nazvy sloupcu nactene, pridat data
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    try {
                        TableRow row = new TableRow(this);                                                                               //create table rows
                        row.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

                        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);             //make new params for each entry
                        row.setLayoutParams(lp);

                        for (i = 0; i < columnNames.length; i++) {
                            // ziskat nebo prevest na string
                            String valueString = "", valueTrim = "";
                            try {
                                // A failure here leaves the cell showing "". An SQL NULL gives
                                // null, which also leaves the shown text as "".
                                valueString = cursor.getString(cursor.getColumnIndex(columnNames[i]));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (valueString != null) {
                                // Newlines are flattened to spaces. Values longer than 100
                                // characters are cut to their first 90 plus " ... ". For example,
                                // 150 characters display as 95.
                                valueTrim = valueString.replaceAll("\n", " ");
                                if (valueTrim.length() > 100) {
                                    valueTrim = valueTrim.substring(0, 90) + " ... ";
                                }
                            }

                            // vytvorit TextView
                            TextView tvValue = new TextView(this);                                          // vytvorit View
                            tvValue.setText(valueTrim);                                                     // nastavit text ktery ma prvek zobrazovat podle typu pole
                            tvValue.setTextSize(15);
                            tvValue.setPadding(10, 10, 10, 10);
                            tvValue.setTextColor(getResources().getColor(R.color.text_detail_label));
                            // The untrimmed value is captured, so the toast shows the full text.
                            // Null or empty values make the tap do nothing.
                            final String finalValueStringAll = valueString;
                            tvValue.setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (finalValueStringAll != null && finalValueStringAll.length() != 0) {
                                                Toast.makeText(SqliteCommandActivity.this, finalValueStringAll, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                            // The first data row has cntRows 1, which is odd, so it gets
                            // cell_shape_two. After that the rows alternate.
                            if (cntRows % 2 != 0) tvValue.setBackground(getResources().getDrawable(R.drawable.cell_shape_two));
                            else tvValue.setBackground(getResources().getDrawable(R.drawable.cell_shape));

                            row.addView(tvValue);
                        }

                        this.tableLayoutData.addView(row, cntRows++);

                        try {
                            cursor.moveToNext();
                        }
                        catch(Exception ex) {
                            // The cursor stays on this row (e.g. the next one is too big for it),
                            // so the page ends here rather than repeating the row forever.
                            ex.printStackTrace();
                            break;
                        }

                    } catch (Exception e) {
                        // Any other failure while building a row ends the page. Rows already added
                        // stay visible.
                        e.printStackTrace();
                        break;
                    }
                }
            }
            cursor.close();
            activeDatabase.close();
        }
    }
}
