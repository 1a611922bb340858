package cz.dortedex.cofile.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the running processes ActivityManager reports, one row with the process name each.
 * Started from MainActivity's drawer (DRAWER_PROCESS_LIST).
 */
public class ProcessListActivity extends AppCompatActivity {

    private ListView listViewProcess;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listViewProcess = new ListView(this);
        setContentView(listViewProcess);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, as processes come and go.
        listViewProcess.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getProcessNames()));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The names of the running app processes; empty when the system reports none (null).
     */
    private ArrayList<String> getProcessNames() {
        final ArrayList<String> names = new ArrayList<String>();
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                names.add(process.processName);
            }
        }
        return names;
    }
}
