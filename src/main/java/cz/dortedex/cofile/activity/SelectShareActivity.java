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
import cz.dortedex.cofile.adapters.FileShareAdapter;
import cz.dortedex.cofile.net.FillDirShareThread;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.net.NetUtils;

import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SelectShareActivity extends CoFileActivity {

    private ListView listViewDir;
    private LinearLayout linearLayoutGoParent;
    private TextView textViewParentFolder;
    private TextView textViewDataFound;
    private FileShareAdapter fileShareAdapter;
    private Thread m_updateThread;

    String computerName = "";
    String domain = "";
    String userName = "";
    String password = "";

    /**
     * Replaced by every successful SmbFile construction in loadData. It stays null until the first
     * load, and it stays null when there is no Wi-Fi because no load runs.
     */
    private SmbFile currentSmbFile = null;
    /**
     * Built only when Wi-Fi is connected. If construction fails it stays null, and loading still
     * goes ahead with null credentials.
     */
    private NtlmPasswordAuthentication auth = null;
    private String currentDir = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_select_share);

        processBundle();
        initInstance(savedInstanceState);
        initComponents();

        if (!NetUtils.isWifiConnected(this)) {
            showInfoText(getString(R.string.common_wifi_not_connected), R.drawable.ic_state_error);
            showBackDir(currentDir);
        } else {
            try {
                // A failure here is reported, but it does not stop the load below.
                auth = new NtlmPasswordAuthentication(domain, userName, password);
            } catch(Exception e) {
                showError(e.getMessage());
            }
            loadData(currentDir);
        }
    }

    /**
     * Unlike the FTP variant there is no port; "domain" feeds the NTLM credentials.
     */
    public void processBundle() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("computer_name")) {
            this.computerName = extras.getString("computer_name");
        }
        if (extras != null && extras.containsKey("domain")) {
            this.domain = extras.getString("domain");
        }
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

    public void initInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("current_dir")) {
            String dirCurrent = savedInstanceState.getString("current_dir");
            this.currentDir = dirCurrent;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
                String dir = this.currentDir.replace("smb://", "");
                if (dir.startsWith(computerName)) {
                    dir = dir.substring(computerName.length());
                }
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

        this.linearLayoutGoParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (currentSmbFile.getParent() != null && (!currentSmbFile.getParent().equalsIgnoreCase("smb://"))) {
                        currentDir = currentSmbFile.getParent();
                        loadData(currentDir);
                    }
                } catch (Exception e) {

                }
            }
        });


        this.listViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only parent and folder entries navigate; the entry's path replaces currentDir.
                FileData fileData = fileShareAdapter.getItem(position);
                if(fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT || fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                    currentDir = fileData.getPath();
                    loadData(currentDir);
                }
            }
        });
    }

    // Handling data

    public void setDataToList(final ArrayList<FileData> fileDataList) {
        runOnUiThread(new Runnable() {
            public void run() {

                fileShareAdapter = new FileShareAdapter(SelectShareActivity.this, R.layout.comp_file_column_list_row, fileDataList, false, computerName);

                listViewDir.setAdapter(fileShareAdapter);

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
     * Reloads currentDir through the UI thread, so other threads can trigger a refresh.
     */
    public void loadDataExt() {
        runOnUiThread(new Runnable() {
            public void run() {
                loadData(currentDir);
            }
        });
    }

    public void loadData(String fileParent) {

        if (fileParent == null) {
            fileParent = currentDir;
        } else {
            currentDir = fileParent;
        }

        try {
            if (fileParent.startsWith("smb://")) {
                currentSmbFile = new SmbFile(fileParent, auth);
            } else {
                currentSmbFile = new SmbFile("smb://" + computerName + "/" + fileParent + "/", auth);
            }
        } catch(Exception e) {
        }

        m_updateThread = new Thread(new FillDirShareThread(this, currentSmbFile));
        m_updateThread.start();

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
