/*
 * Shows a local text file, named by the "param_file" extra, in an editable field and lets the user
 * save edits back, open the file in another app, or share it. Reading and writing each run on
 * their own background thread, and view changes are posted back to the UI thread. The loaded flag
 * links the two: saveData does nothing until loadData has put the complete file into the field.
 */
package cz.dortedex.cofile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import cz.dortedex.cofile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.Locale;

public class TextViewerActivity extends AppCompatActivity {

    private EditText editTextData;

    /**
     * Stays empty if the extra is missing. loadData then finds no such file and closes the
     * activity.
     */
    private String filePath = "";

    // Set once the whole file is in the field; until then saving would overwrite the file.
    private boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_text_viewer);

        processBundle();
        initComponents();
        loadData();
    }

    public void processBundle() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("param_file")) {
            this.filePath = extras.getString("param_file");
        }
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.text_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case except home falls through to the superclass call at the end, and its result
        // is returned.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_open:
                File fileToOpen = new File(this.filePath);
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    // The extension is taken from the file URI and lowercased. For example,
                    // "/sdcard/a.TXT" gives "txt", which maps to "text/plain". An unknown
                    // extension gives a null MIME type, and the intent is sent with only the URI.
                    // A failure to start a viewer is caught and only printed.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(fileToOpen).toString()).toLowerCase(Locale.getDefault());
                    String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    intent.setDataAndType(Uri.fromFile(fileToOpen), mimetype);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_save:
                saveData();
                break;
            case R.id.action_share:
                File fileImageSend = new File(this.filePath);
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                String contentType = URLConnection.guessContentTypeFromName(fileImageSend.getAbsolutePath());
                Uri uri = Uri.parse("file://" + fileImageSend);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType(contentType);
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.action_share)));
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initComponents() {
        this.editTextData = (EditText) findViewById(R.id.editTextData);
    }

    /**
     * true hides the editor and shows the progress view; false does the reverse.
     */
    private void setProgress(boolean show) {
        this.editTextData.setVisibility(show ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reading runs off the UI thread behind the progress indicator. A missing file closes the
     * activity without showing anything; a file too large for memory or a read error shows no
     * text and cannot be saved. Each line gets '\n' appended, so CRLF endings become LF, and a
     * file without a final newline gains one when saved.
     */
    private void loadData() {
        setProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File mFile = new File(filePath);
                if (!mFile.exists()) {
                    finish();
                } else {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mFile), "UTF-8"));
                        final StringBuilder text = new StringBuilder();
                        // Stays false if OutOfMemoryError cuts the read short, and the partial
                        // text is then discarded.
                        boolean whole = false;
                        try {
                            String line;
                            while ((line = br.readLine()) != null) {
                                text.append(line);
                                text.append('\n');
                            }
                            whole = true;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                        br.close();
                        final boolean complete = whole;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (complete) {
                                        editTextData.setText(text.toString());
                                        // Set on the UI thread only after setText succeeds.
                                        // saveData also runs on the UI thread, so it sees the flag
                                        // only once the field holds the whole file.
                                        loaded = true;
                                    }
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                                setProgress(false);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                e.printStackTrace();
                                setProgress(false);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Overwrites the whole file with the field's text as UTF-8, once the file has been loaded
     * whole; before that, save does nothing. The non-cancelable dialog blocks
     * the UI until the write ends. It is dismissed on success and on failure, and a failure leaves
     * only a stack trace.
     */
    private void saveData() {
        if (!loaded) return;

        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        // The dialog's message is the app name.
        mDialog.setMessage(getString(R.string.app_name));
        mDialog.setCancelable(false);
        mDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opening the stream truncates the existing file, so the field's text replaces
                    // the whole content.
                    FileOutputStream os = new FileOutputStream(new File(filePath));
                    os.write(editTextData.getText().toString().getBytes("UTF-8"));
                    os.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            e.printStackTrace();
                            mDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }
}
