/*
 * Edits one stored FTP connection (label, host, port, directory, user name and password) through
 * the app's content provider. The record id comes from the launching intent or from saved instance
 * state. loadData fills the fields and decrypts the password, and saveData encrypts it and then
 * either updates the row or inserts a new one. The menu can also test the typed settings with an
 * FTPClient on a background thread, and the result is posted back to the UI through
 * displayConnectionStatus. Tapping the directory field opens SelectFtpActivity with the current
 * settings, and the chosen directory is copied back in onActivityResult.
 */
package cz.dortedex.cofile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.jslib.crypt.CryptText;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.net.NetUtils;

import java.net.MalformedURLException;

import jcifs.smb.SmbException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpConnectionDetailActivity extends CoFileActivity {

    /**
     * Request code used when opening the directory picker; onActivityResult copies its
     * "shared_dir" extra into the directory field.
     */
    private final static int RESULT_EDIT_DIRECORY = 20;
    /**
     * Request code whose OK result copies a "computer_name" extra into the host field.
     */
    private final static int RESULT_SELECT_COMPUTER = 30;
    private TextView editTextName,editTextComputerName,editTextPort,editTextSharedDir,editTextUserName,
            editTextUserPassw,textViewDateInfoCreated,textViewDateInfoModified;
    /**
     * Null means the record is not stored yet, and saveData then inserts instead of updating.
     * After the first insert it holds the new row id, so later saves update that same row.
     */
    private Long mFTPId = null;
    /**
     * Created fresh for each connection test and dismissed by displayConnectionStatus.
     */
    private ProgressDialog progressDialogState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftp_connection_detail);
        // processBundle runs before initInstance, so an id from saved state overrides the
        // intent's. After a new record is inserted and the activity is recreated, the saved id
        // keeps the next save an update rather than a second insert.
        processBundle();
        initInstance(savedInstanceState);
        // Views must be looked up before the watchers are attached and before loadData writes into
        // them, or these fields are still null.
        initComponents();
        initTextWatcher(editTextName);
        initTextWatcher(editTextComputerName);
        initTextWatcher(editTextPort);
        initTextWatcher(editTextSharedDir);
        initTextWatcher(editTextUserName);
        initTextWatcher(editTextUserPassw);
        loadData();
        // For an existing record the keyboard is kept hidden on entry; a new record leaves the
        // default input mode.
        if(mFTPId!=null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    public void processBundle() {
        Bundle extras = getIntent().getExtras();
        if (extras != null
                && extras.containsKey("_id")) {
            mFTPId = extras.getLong("_id");
        }
    }

    public void initInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null
                && savedInstanceState.containsKey("_id")) {
            mFTPId = savedInstanceState.getLong("_id");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no id yet nothing is stored, so a recreated activity for an unsaved record still
        // starts as a new one.
        if (mFTPId != null) {
            outState.putLong("_id", mFTPId);

        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ftp_connection_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                saveData();
                break;
            case R.id.action_check_connection:
                // The dialog is shown on the UI thread before the worker starts; the worker closes
                // it only by calling displayConnectionStatus.
                progressDialogState = new ProgressDialog(this);
                progressDialogState.setMessage(getString(R.string.common_testing_state));
                progressDialogState.show();
                // The connection test runs off the main thread, since Android does not allow
                // network I/O there.
                new Thread(new Runnable() {
                    public void run() {

                        try {
                            // Only a Wi-Fi connection is accepted; other connectivity reports "not
                            // connected" without trying the server.
                            if (!NetUtils.isWifiConnected(FtpConnectionDetailActivity.this)) {
                                displayConnectionStatus(getString(R.string.common_not_connect), true);
                            } else {
                                if (editTextComputerName.getText().toString().length() == 0) {
                                    displayConnectionStatus(getString(R.string.common_not_connect), true);
                                } else {
                                    FTPClient ftpClient = new FTPClient();

                                    // An empty or non-numeric port keeps 21. For example "abc"
                                    // gives 21, while "2121" gives 2121.
                                    int port = 21;
                                    try {
                                        port = Integer.parseInt(editTextPort.getText().toString());
                                    } catch (Exception e) { }
                                    // Connect, login and changing to the directory run in this
                                    // order. The reply code read next belongs to the last command
                                    // sent, the directory change, so a positive code means the
                                    // directory was reachable.
                                    ftpClient.connect(editTextComputerName.getText().toString(),port);
                                    ftpClient.login(editTextUserName.getText().toString(),editTextUserPassw.getText().toString());
                                    ftpClient.changeWorkingDirectory(editTextSharedDir.getText().toString());
                                    int reply = ftpClient.getReplyCode();

                                    // A positive completion is a 2xx reply; anything else is
                                    // reported as a refusal.
                                    if(!FTPReply.isPositiveCompletion(reply)) {
                                        displayConnectionStatus("FTP server refused connection.", true);
                                    } else if(ftpClient.isConnected() && ftpClient .isAvailable()){
                                        displayConnectionStatus(getString(R.string.common_connect), false);
                                    }
                                    // Runs after either outcome above, so the socket is closed
                                    // once the test has got this far.
                                    ftpClient.disconnect();
                                }
                            }
                        } catch (SmbException e) {
                            displayConnectionStatus(e.getMessage(), true);
                            e.printStackTrace();
                        } catch (MalformedURLException e) {
                            displayConnectionStatus(e.getMessage(), true);
                            e.printStackTrace();
                        } catch (Exception e) {
                            displayConnectionStatus(e.getMessage(), true);
                            e.printStackTrace();
                        }

                    }
                }).start();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Called from the worker thread, so the dialog and info text are updated through
     * runOnUiThread. isError only decides which state icon accompanies the text.
     */
    private void displayConnectionStatus(final String state, final Boolean isError){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialogState.dismiss();
                if (isError) {
                    showInfoText(state, R.drawable.ic_state_error);
                } else {
                    showInfoText(state, R.drawable.ic_state_ready);
                }

            }
        });
    }
    private void initComponents(){
        editTextName = (TextView) findViewById(R.id.editTextName);
        editTextComputerName = (TextView) findViewById(R.id.editTextComputerName);
        editTextPort = (TextView) findViewById(R.id.editTextPort);
        editTextSharedDir = (TextView) findViewById(R.id.editTextSharedDir);
        editTextUserName = (TextView) findViewById(R.id.editTextUserName);
        editTextUserPassw = (TextView) findViewById(R.id.editTextUserPassw);
        textViewDateInfoCreated = (TextView) findViewById(R.id.textViewDateInfoCreated);
        textViewDateInfoModified = (TextView) findViewById(R.id.textViewDateInfoModified);
        // Set Click listener events
        editTextSharedDir.setOnClickListener(new View.OnClickListener() {
            // The picker receives the unsaved field values, so it browses with what is currently
            // typed rather than with the stored record.
            public void onClick(View v) {
                Intent intent = new Intent(FtpConnectionDetailActivity.this, SelectFtpActivity.class);
                intent.putExtra("computer_name",editTextComputerName.getText().toString());
                intent.putExtra("port",editTextPort.getText().toString());
                intent.putExtra("shared_dir",editTextSharedDir.getText().toString());
                intent.putExtra("user_name",editTextUserName.getText().toString());
                intent.putExtra("user_passw",editTextUserPassw.getText().toString());
                startActivityForResult(intent, RESULT_EDIT_DIRECORY);
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK changes a field; a cancelled picker leaves the current text as it is.
        switch (requestCode) {
            case (RESULT_EDIT_DIRECORY):
                if (resultCode == Activity.RESULT_OK) {
                    editTextSharedDir.setText(intent.getStringExtra("shared_dir"));
                }
                break;
            case (RESULT_SELECT_COMPUTER):
                if (resultCode == Activity.RESULT_OK) {
                    editTextComputerName.setText(intent.getStringExtra("computer_name"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing for a new record. Otherwise it reads the row matching mFTPId and uses only the
     * first row returned. getColumnIndexOrThrow throws if a column is missing from the projection,
     * and if no row matches the fields stay empty.
     */
    public void loadData() {
        if(mFTPId!=null) {
            Cursor computerCursor = getContentResolver().query(
                    DbContract.CONTENT_URI_SELECT_FTP,
                    DbAdapter.colsFtp,
                    "_id = " + mFTPId,
                    null,
                    null);
            if (computerCursor.moveToFirst()) {
                String name = computerCursor.getString(computerCursor.getColumnIndexOrThrow("name"));
                editTextName.setText(name);
                String computerName = computerCursor.getString(computerCursor.getColumnIndexOrThrow("computer_name"));
                editTextComputerName.setText(computerName);
                int port = computerCursor.getInt(computerCursor.getColumnIndexOrThrow("port"));
                // The integer port is shown as text, for example 2121 becomes "2121".
                editTextPort.setText(port+"");
                String sharedDir = computerCursor.getString(computerCursor.getColumnIndexOrThrow("shared_dir"));
                editTextSharedDir.setText(sharedDir);
                String userName = computerCursor.getString(computerCursor.getColumnIndexOrThrow("user_name"));
                editTextUserName.setText(userName);
                String passw = computerCursor.getString(computerCursor.getColumnIndexOrThrow("user_passw"));
                // The stored password is decrypted with the same arguments that saveData encrypts
                // with, so both calls must change together.
                passw = CryptText.decrypt("cz.dortedex.cofile",null,passw);
                editTextUserPassw.setText(passw);
                long date = computerCursor.getLong(computerCursor.getColumnIndexOrThrow("created"));
                // Timestamps are shown as day.month.year hours:minutes:seconds.
                textViewDateInfoCreated.setText(DateOper.reformatDateTime(date,"dd.MM.yyyy HH:mm:ss"));
                date = computerCursor.getLong(computerCursor.getColumnIndexOrThrow("modified"));
                textViewDateInfoModified.setText(DateOper.reformatDateTime(date,"dd.MM.yyyy HH:mm:ss"));
            }
            // The cursor is closed whether or not a row was found.
            computerCursor.close();
        }
    }

    @Override
    public void saveData() {
        // The port is parsed as in the connection test, but an explicit 0 also falls back to 21.
        // So "" gives 21, "0" gives 21 and "990" gives 990.
        int port = 21;
        try {
            port = Integer.parseInt(editTextPort.getText().toString());
        } catch (Exception e) { }

        if(port==0){
            port = 21;
        }
        ContentValues values = new ContentValues();
        values.put("name",editTextName.getText().toString());
        values.put("computer_name",editTextComputerName.getText().toString());
        values.put("port",port);
        values.put("shared_dir",editTextSharedDir.getText().toString());
        values.put("user_name",editTextUserName.getText().toString());
        String passw = editTextUserPassw.getText().toString();
        // Only the encrypted form is written; loadData reverses it.
        passw = CryptText.encrypt("cz.dortedex.cofile",null,passw);
        values.put("user_passw",passw);
        // An update only writes the columns put above, and the "created" and "modified" columns
        // are not set here.
        if(mFTPId!=null){
            getContentResolver().update(DbContract.CONTENT_URI_UPDATE_FTP, values, "_id=" + mFTPId, null);
        }else{
            Uri uriRet = getContentResolver().insert(DbContract.CONTENT_URI_INSERT_FTP, values);
            // The provider returns a URI whose last path segment is the new row id, for example
            // ".../15" gives 15, which is then kept in mFTPId.
            String retPk = uriRet.getLastPathSegment();
            mFTPId = Long.parseLong(retPk);
        }
        // The base class step runs only after the row has been written.
        super.saveData();

    }

}
