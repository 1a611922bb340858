package cz.dortedex.cofile.activity.sqlite;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import cz.dortedex.cofile.R;

import java.io.File;

/**
 * Shows the SQLite file given by the extra "param_file" in two tabs, SqliteManagerDetailTab1 and
 * SqliteManagerDetailTab2. Only the selected tab's fragment is in the container.
 */
public class SqliteManagerActivityTab extends AppCompatActivity {

    private static final String TAG_TAB1 = "sqlite_tab1";
    private static final String TAG_TAB2 = "sqlite_tab2";
    private static final String SAVE_INSTANCE_TAB = "selected_tab";

    private String dbFilePath;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        setContentView(R.layout.activity_sqlite_manager_tab);

        processBundle();
        if (dbFilePath != null) {
            setTitle(new File(dbFilePath).getName());
        }

        tabLayout = (TabLayout) findViewById(R.id.tabLayoutSqlite);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.sqlite_man_tab_data));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.sqlite_man_tab_tables));

        if (savedInstanceState != null) {
            // The fragment manager has already put the selected tab's fragment back (it keeps its
            // own file path), so only the tab strip follows it.
            TabLayout.Tab tab = tabLayout.getTabAt(savedInstanceState.getInt(SAVE_INSTANCE_TAB, 0));
            if (tab != null) {
                tab.select();
            }
        } else {
            showTab(0);
        }

        // Set after the tabs are added, so adding and restoring do not replace fragments again.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    public void processBundle() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("param_file")) {
            this.dbFilePath = extras.getString("param_file");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_INSTANCE_TAB, tabLayout.getSelectedTabPosition());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar back button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the fragment of the tab at position into the container. Each fragment gets the file
     * through setData before it is added, so before its view (and its data) is created.
     */
    private void showTab(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment;
        String tag;
        if (position == 0) {
            tag = TAG_TAB1;
            SqliteManagerDetailTab1 tab1 = new SqliteManagerDetailTab1();
            tab1.setData(dbFilePath);
            fragment = tab1;
        } else {
            tag = TAG_TAB2;
            SqliteManagerDetailTab2 tab2 = new SqliteManagerDetailTab2();
            tab2.setData(dbFilePath);
            fragment = tab2;
        }
        fragmentManager.beginTransaction()
                .replace(R.id.frameLayoutSqliteTab, fragment, tag)
                .commit();
    }
}
