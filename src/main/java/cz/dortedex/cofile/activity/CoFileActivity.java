/*
 * Base screen that tracks whether the user changed data on it and asks before closing with unsaved
 * changes. Text watchers and setUpdateState set isModified, saveData clears it, and the back key
 * shows a save, discard or cancel dialog while it is set. The flag survives recreation through the
 * saved state, and after the first resume a delayed task resets it so values loaded into watched
 * fields do not count. isModifiedValue compares a cursor column with an edited value, and
 * showInfoText drives a status panel that shows a spinner or an icon.
 */
package cz.dortedex.cofile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.dortedex.cofile.R;
import cz.dortedex.jslib.components.AnimationShowHide;

public class CoFileActivity extends AppCompatActivity {
    /**
     * One flag per screen, so a screen opened from this one cannot clear its unsaved changes.
     */
    private Boolean isModified = false;

    /**
     * Kept from onCreate so onResume can hand it to the delayed reset.
     */
    Bundle savedInstanceState;
    /**
     * Non-null once the reset has been scheduled, which is how onResume runs it only once.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so the fade-in plays on entry.
        overridePendingTransition(R.anim.activity_fadein, R.anim.hold);

        // A recreated screen takes back its unsaved-changes flag.
        if (savedInstanceState != null  && savedInstanceState.containsKey("isModified")) {
            isModified = savedInstanceState.getBoolean("isModified");
        }

        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;

        initComponents();
    }

    @Override
    protected void onResume() {
        // The flag is reset 500 ms after the first resume, to the saved value or to false, so
        // text set into watched fields while the screen loads does not count as a change. Later
        // resumes keep the user's changes.
        if (mHandler == null) resetModify(savedInstanceState);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The fade-out plays when leaving.
        overridePendingTransition(R.anim.hold, R.anim.activity_fadeout);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // isModified is a Boolean, so a null value is not written.
        if (isModified != null) {
            outState.putBoolean("isModified", isModified);
        }
    }

    /**
     * Delay reset isModified statement.
     * */
    public void resetModify(Bundle savedInstanceState) {
        // Created from onResume on the UI thread, so the reset runs on the same thread as the key
        // and text callbacks that read and write the flag.
        mHandler = new Handler();
        ResetModify resetModify = new ResetModify(savedInstanceState);
        mHandler.postDelayed(resetModify, 500); //Run resetModify, after 500 millisecond
    }

    /**
     * Restores the saved flag or clears it; the bundle is the one from onCreate, which is null on
     * a fresh start.
     */
    private class ResetModify implements Runnable {
        Bundle savedInstanceState;

        public ResetModify(Bundle savedInstanceState) {
            this.savedInstanceState =  savedInstanceState;
        }

        @Override
        public void run() {
            if (savedInstanceState != null  && savedInstanceState.containsKey("isModified")) {
                isModified = savedInstanceState.getBoolean("isModified");
            } else {
                isModified = false;
            }
        }
    }

    private void initComponents() {

    }

    /**
     * The base version only clears the flag and confirms with a toast; being protected, subclasses
     * can extend it.
     */
    protected void saveData() {
        isModified = false;
        Toast.makeText(this, getString(R.string.confirm_save_success), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Yes saves and then closes, No closes without saving, and the neutral button only
            // dismisses the dialog.
            if (isModified) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.confirm_close)
                        .setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveData();
                                CoFileActivity.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.default_buttons_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CoFileActivity.this.finish();
                            }
                        })
                        .setNeutralButton(R.string.default_buttons_storno, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                // super is not called, so the default back handling does not run and the screen
                // stays open until a button is chosen.
                return false;
                // Otherwise defer to system default behavior.
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void initTextWatcher(TextView textView) {
        textView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Any edit, including text set from code after the 500 ms window, marks the screen as
            // modified.
            public void afterTextChanged(Editable s) {
                isModified = true;
            }
        });
    }

    public void setUpdateState() {
        isModified = true;
    }

    public Boolean isModified() {
        return isModified;
    }

    /**
     * Returns true when the column's value differs from compareValue. Null in the database equals
     * null or "0"; otherwise each null becomes an empty string and the comparison is exact and
     * case-sensitive: null against "" gives false, and "5" against "05" gives true.
     */
    protected Boolean isModifiedValue(Cursor cursor, String colName, String compareValue) {
        Boolean isModified = false;

        String valdb = cursor.getString(cursor.getColumnIndex(colName));

        if (valdb == null && compareValue == null) {
            isModified = false;
        } else if (valdb == null && compareValue.equalsIgnoreCase("0")) {
            isModified = false;
        } else {
            if (valdb == null) {
                valdb = "";
            }
            if (compareValue == null) {
                compareValue = "";
            }

            if (valdb.equals(compareValue)) {
                isModified = false;
            } else {
                isModified = true;
            }
        }

        return isModified;
    }

    protected Boolean isModifiedValue(Cursor cursor, String colName, Boolean compareValue) {
        String compareValueStr = "";

        if (compareValue != null) {
            // Booleans are compared in the 1 and 0 form, so false against a null column counts as
            // unchanged through the "0" rule; null becomes an empty string.
            if (compareValue) {
                compareValueStr = "1";
            } else {
                compareValueStr = "0";
            }
        }

        return isModifiedValue(cursor, colName, compareValueStr);
    }

    protected Boolean isModifiedValue(Cursor cursor, String colName, Long compareValue) {
        String compareValueStr = "";

        if (compareValue != null) {
            // A Long compares through its decimal text, so 42 matches a column read as "42"; null
            // becomes an empty string.
            compareValueStr = compareValue.toString();
        }

        return isModifiedValue(cursor, colName, compareValueStr);
    }

    protected void showInfoText(String text, Integer imageResId) {
        final LinearLayout linearLayoutStateConnect = (LinearLayout)findViewById(R.id.linearLayoutStateConnect);
        ImageView imageViewState = (ImageView)findViewById(R.id.imageViewState);
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        TextView textViewStateConnect = (TextView)findViewById(R.id.textViewStateConnect);

        // The panel is optional in layouts; tapping it hides it again.
        if (linearLayoutStateConnect != null) {
            linearLayoutStateConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationShowHide.hideView(CoFileActivity.this, linearLayoutStateConnect);
                }
            });
        }

        if (linearLayoutStateConnect != null) {
            AnimationShowHide.showView(this, linearLayoutStateConnect);
        }

        // No image means work in progress, so the spinner shows and the icon hides; with an image
        // the spinner hides and the icon shows it.
        if (imageResId == null) {
            progressBar.setVisibility(View.VISIBLE);
            imageViewState.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);

            if (imageViewState != null) {
                imageViewState.setVisibility(View.VISIBLE);
                imageViewState.setImageResource(imageResId);
            }
        }

        if (textViewStateConnect != null) {
            textViewStateConnect.setText(text);
        }
    }
}
