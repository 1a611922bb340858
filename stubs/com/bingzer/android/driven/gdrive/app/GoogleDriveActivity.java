/*
 * Stand-in for com.bingzer.android.driven.gdrive.app.GoogleDriveActivity (the Driven Google Drive
 * client), which no registry here serves: the sign-in screen. There is no account to ask for; it
 * records the signed-in state (the marker file GoogleDrive.isAuthenticated looks for) and finishes.
 */
package com.bingzer.android.driven.gdrive.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.bingzer.android.driven.gdrive.GoogleDrive;

import java.io.File;
import java.io.IOException;

public class GoogleDriveActivity extends Activity {

    /**
     * Starts the sign-in screen from the given activity.
     */
    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, GoogleDriveActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            new File(Environment.getExternalStorageDirectory(), GoogleDrive.ACCOUNT_FILE_NAME).createNewFile();
            setResult(RESULT_OK);
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
