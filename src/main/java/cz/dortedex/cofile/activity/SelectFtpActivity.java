/*
 * Lets the user browse directories on an FTP server and hand the chosen directory path back to the
 * calling activity. Host, port, credentials and starting directory come from intent extras, and a
 * saved instance state can override the directory. Each navigation updates currentDir and starts a
 * FillDirFtpThread on a new thread, passing it this activity and the directory. setDataToList,
 * showBackDir and showError are public and post their work to the UI thread, so they can be called
 * from that loader thread. getConnection keeps a single FTPClient for the activity and connects
 * and logs in only while it is not connected.
 */
package cz.dortedex.cofile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.adapters.FileFtpAdapter;
import cz.dortedex.cofile.net.FillDirFtpThread;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.net.NetUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;

public class SelectFtpActivity extends CoFileActivity {

    private ListView listViewDir;
    private LinearLayout linearLayoutGoParent;
    private TextView textViewParentFolder;
    private TextView textViewDataFound;
    private FileFtpAdapter fileFtpAdapter;
    /**
     * Holds the most recent loader thread. A new load replaces this reference, and nothing here
     * stops the earlier thread.
     */
    private Thread m_updateThread;

    String computerName = "";
    /**
     * The standard FTP control port, which is also used when the extra is missing, cannot be
     * parsed or is zero.
     */
    private int port = 21;
    String userName = "";
    String password = "";

    /**
     * One client per activity instance, reused by getConnection across loads so that each listing
     * does not reconnect.
     */
    private FTPClient ftpClient = new FTPClient();
    /**
     * Path of the directory being listed, sent back as the result. It stays empty until extras or
     * saved state set it.
     */
    private String currentDir = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_select_ftp);

        // processBundle must run before initInstance so that a saved directory overrides the one
        // from the extras. initComponents must run before showBackDir, which writes to a view it
        // looks up.
        processBundle();
        initInstance(savedInstanceState);
        initComponents();

        // Without Wi-Fi no listing is started; only the error and the starting path are shown.
        if (!NetUtils.isWifiConnected(this)) {
            showInfoText(getString(R.string.common_wifi_not_connected), R.drawable.ic_state_error);
            showBackDir(currentDir);
        } else {
            loadData(currentDir);
        }
    }

    /**
     * The port arrives as a string. For example, "2121" gives 2121, "abc" or a missing string
     * makes parseInt throw and falls back to 21, and "0" is reset to 21 by the check below.
     */
    public void processBundle() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("computer_name")) {
            this.computerName = extras.getString("computer_name");
        }
        if (extras != null && extras.containsKey("port")) {
            try {
                this.port = Integer.parseInt(extras.getString("port"));
            } catch (Exception e) {
                this.port = 21;
            }
        }
        if (this.port == 0) this.port = 21;
        if (extras != null && extras.containsKey("shared_dir")) {
            this.currentDir = extras.getString("shared_dir");
        }
        if (extras != null && extras.containsKey("user_name")) {
            this.userName = extras.getString("user_name");
        }
        if (extras != null && extras.containsKey("user_passw")) {
            this.password = extras.getString("user_passw");
        }
        if (extras != null && extras.containsKey("shared_dir")) {
            String dirTmp = extras.getString("shared_dir");
            try {
                this.currentDir = dirTmp;
            } catch (Exception e) {

            }
        }

    }

    /**
     * Restores the directory written by onSaveInstanceState, so recreating the activity (for
     * example on rotation) keeps the browsed location instead of the extra's start path.
     */
    public void initInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("current_dir")) {
            String dirCurrent = savedInstanceState.getString("current_dir");
            this.currentDir = dirCurrent;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one initInstance reads.
        outState.putString("current_dir", this.currentDir);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_select, menu);
        return true;
    }

    /**
     * Home closes without setting a result. Select returns currentDir unchanged, for example
     * "/pub/docs/", under "shared_dir" with RESULT_OK.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean retVal = true;
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_select:
                Intent resultIntent = new Intent();
                String dir = this.currentDir;
                resultIntent.putExtra("shared_dir", dir);
                setResult(RESULT_OK, resultIntent);
                finish();
                // falls through to the default handling
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    private void initComponents() {

        this.linearLayoutGoParent = (LinearLayout) findViewById(R.id.linearLayoutGoParent);
        this.textViewParentFolder = (TextView) findViewById(R.id.textViewParentFolder);
        this.textViewDataFound = (TextView) findViewById(R.id.textViewDataFound);
        this.listViewDir = (ListView) findViewById(R.id.listViewDir);
        listViewDir.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(this.listViewDir);

        // Going up removes one trailing slash and keeps everything up to and including the
        // previous slash. "/pub/docs/" becomes "/pub/docs" and then "/pub/". "/pub" becomes "/".
        // Both "/" and a path with no slash become "", because lastIndexOf returns -1 and
        // substring(0, 0) is empty. Any exception is swallowed, and the click then does nothing.
        this.linearLayoutGoParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String path = currentDir;
                    if (path.endsWith("/")) {
                        path = path.substring(0,path.length()-1);
                    }
                    String filePath = path.substring(0, path.lastIndexOf("/") + 1);
                    currentDir = filePath;
                    loadData(currentDir);
                } catch (Exception e) {

                }
            }
        });


        this.listViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only parent and folder entries navigate, and a tap on a file is ignored. The
                // entry's path becomes the new currentDir as it is.
                FileData fileData = fileFtpAdapter.getItem(position);
                if(fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT || fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                    currentDir = fileData.getPath();
                    loadData(currentDir);
                }
            }
        });
    }

    // Handling FTP connection

    public FTPClient getConnection(String directory) {

        // Setup runs only on an unconnected client. If connecting or changing directory throws
        // IOException, it retries once with just connect, login and change directory, without the
        // other settings. The same client is returned in every case, whether or not the retry
        // worked.
        try {
            if(!ftpClient.isConnected()) {
                // The connect and data timeouts are in milliseconds (6 s and 300 s), while the
                // keep-alive timeout is in seconds.
                ftpClient.setConnectTimeout(6000);
                ftpClient.connect(computerName, port);
                ftpClient.login(userName, password);
                ftpClient.setControlKeepAliveTimeout(300);
                ftpClient.setDataTimeout(300 * 1000);
                ftpClient.setBufferSize(1024 * 1024);
                ftpClient.enterLocalPassiveMode();
                ftpClient.setAutodetectUTF8(true);
                ftpClient.enterLocalPassiveMode();
            }
            // A null directory leaves the server's working directory where it is.
            if (directory != null)
                ftpClient.changeWorkingDirectory(directory);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                ftpClient.setConnectTimeout(6000);
                ftpClient.connect(computerName, port);
                ftpClient.login(userName, password);
                if (directory != null)
                    ftpClient.changeWorkingDirectory(directory);
            } catch(Exception ex) {
                e.printStackTrace();
            }
        }
        return ftpClient;
    }

    // Handling data

    public void loadData(String fileParent) {

        // A null argument reloads currentDir; any other value becomes the new currentDir before
        // loading. Each call starts a fresh thread.
        if (fileParent == null) {
            fileParent = currentDir;
        } else {
            currentDir = fileParent;
        }

        m_updateThread = new Thread(new FillDirFtpThread(this, currentDir));
        m_updateThread.start();

    }

    /**
     * A new adapter is built for every list, so item clicks read from the latest entries. An empty
     * list shows the "no data" text and hides the list.
     */
    public void setDataToList(final ArrayList<FileData> fileDataList) {
        runOnUiThread(new Runnable() {
            public void run() {

                fileFtpAdapter = new FileFtpAdapter(SelectFtpActivity.this, R.layout.comp_file_column_list_row, fileDataList, false, computerName);

                listViewDir.setAdapter(fileFtpAdapter);

                if (fileDataList.size() == 0) {
                    textViewDataFound.setVisibility(View.VISIBLE);
                    listViewDir.setVisibility(View.GONE);
                } else {
                    textViewDataFound.setVisibility(View.GONE);
                    listViewDir.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Posted to the UI thread, so any thread may call it.
     */
    public void showBackDir(final String publicPath) {
        runOnUiThread(new Runnable() {
            public void run() {
                textViewParentFolder.setText(publicPath);
            }
        });
    }

    public void showError(final String errorMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                showInfoText(errorMsg, R.drawable.ic_state_error);
            }
        });
    }

}
