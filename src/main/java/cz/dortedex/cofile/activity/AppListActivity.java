/*
 * Lists installed user apps with their name, APK size, package, version, last update time and
 * icon, and lets the user re-sort the list, open an app's settings, launch it, or copy every
 * listed APK into a dated backup folder. onCreate fills appInfoList once through loadData. The
 * three comparators sort that same list in place, and a fresh AppAdapter is then set to show it. A
 * backup runs AppBackupThread on a worker thread over the list; the thread reports progress and
 * its result only through mHandler messages and checks processRunning before each app, so the
 * progress dialog's cancel button can stop it.
 */
package cz.dortedex.cofile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.date.DateOper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity for installed application list
 */
public class AppListActivity extends AppCompatActivity {

    /**
     * Message codes handled by mHandler: SET_PROGRESS carries a status text in obj, and
     * FINISH_PROGRESS carries the failure flag in arg1.
     */
    private static final int SET_PROGRESS = 0;
    private static final int FINISH_PROGRESS = 1;
    /**
     * Filtered apps behind the list, shared by the adapter, the in-place sorts and the backup
     * thread, which reads it by index.
     */
    private ArrayList<ApplicationInfo> appInfoList;
    private PackageManager packageMager;
    private ListView listView;
    /**
     * A new dialog is built for each backup run, and the handler always updates the latest one.
     */
    private ProgressDialog progressDialog;
    /**
     * Cleared by the progress dialog's cancel button and set again when a backup starts; the
     * backup thread stops before its next app once it reads false.
     */
    private Boolean processRunning = true;

    /**
     * Handler for message
     */
    private Handler mHandler = new Handler() {
        // The Handler is created with the activity, so these messages run on the main thread and
        // touch the dialog there rather than from the worker.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_PROGRESS: {
                    // obj is a text such as "3/12 com.example.app", built by the backup thread
                    // after each copy.
                    progressDialog.setMessage((String) msg.obj);
                    break;
                }
                case FINISH_PROGRESS: {
                    // arg1 is 1 when any app's file failed to copy.
                    progressDialog.cancel();
                    // Releases the orientation lock that was set when the backup started.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    Toast toast = Toast.makeText(AppListActivity.this, getString(msg.arg1 == 0 ? R.string.app_list_process_backup_success : R.string.app_list_process_backup_error), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        appInfoList = new ArrayList<>();
        packageMager = this.getPackageManager();

        // initComponents must come first because loadData sets the adapter on listView.
        initComponents();
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sort_by_name:
                // Each sort reorders appInfoList in place, and a new adapter is set so the rows
                // are drawn again in the new order.
                Collections.sort(appInfoList, new AppOrderByName());
                listView.setAdapter(new AppAdapter());
                break;
            case R.id.action_sort_by_date:
                Collections.sort(appInfoList, new AppOrderByDate());
                listView.setAdapter(new AppAdapter());
                break;
            case R.id.action_sort_by_size:
                Collections.sort(appInfoList, new AppOrderBySize());
                listView.setAdapter(new AppAdapter());
                break;
            case R.id.action_backup_all:
                // The formatted date, with its dots replaced by underscores (pattern dd.MM.yyyy
                // becomes dd_MM_yyyy), becomes one folder name inside the backup directory.
                String date = cz.dortedex.jslib.date.DateOper.reformatDateTime(null, "dd.MM.yyyy").replaceAll("\\.","_");
                // The path ends with "/" because AppBackupThread appends file names straight onto
                // it.
                final String backupDir = Const.getAppDir()+Const.DIRECTORY_APP_BACKUP+"/"+date+"/";

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.confirm_backup_all,backupDir));
                builder.setPositiveButton(getString(R.string.default_buttons_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog and worker are only created after the user confirms with the
                        // positive button.
                        progressDialog = new ProgressDialog(AppListActivity.this);
                        progressDialog.setTitle(getString(R.string.app_list_process_backup));
                        // Back and outside touches are ignored, so the negative button, through
                        // ProgressDialogOnClickListener, is the only way to stop the run.
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getString(R.string.default_buttons_cancel), new ProgressDialogOnClickListener());
                        progressDialog.show();

                        // The current orientation
                        // is locked while the backup runs so a rotation does not recreate the
                        // activity under the open progress dialog; FINISH_PROGRESS sets it back to
                        // sensor.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        else
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                        // Reset here because a cancelled earlier run leaves it false.
                        processRunning = true;
                        // The worker gets the list the adapter shows, in its current sort order.
                        Thread all = new Thread(new AppBackupThread(appInfoList,backupDir));
                        all.start();
                    }
                });

                builder.setNegativeButton(getString(R.string.default_buttons_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog alert = builder.create();
                alert.show();

                break;
            default:
                break;
        }

        // Every case, including the handled ones, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    //initialize components
    private void initComponents() {
        listView = (ListView) findViewById(R.id.listView);
    }

    /**
     * Load data to list
     */
    private void loadData() {
        // GET_UNINSTALLED_PACKAGES also returns packages that were removed but kept their data;
        // the flag test below decides which ones are listed.
        List<ApplicationInfo> all_apps = packageMager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        // Updated system apps, apps with the system bit set and apps whose flags are all zero
        // are left out of the list.

        for (ApplicationInfo appInfo : all_apps) {
            // Worked case: an app with FLAG_SYSTEM set fails the first test, while a downloaded
            // app with, say, only FLAG_HAS_CODE set passes all three tests.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                    (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 &&
                    appInfo.flags != 0
                    ) {
                appInfoList.add(appInfo);
            }
        }
        // Name order is the order the list opens with.
        Collections.sort(appInfoList, new AppOrderByName());
        listView.setAdapter(new AppAdapter());
    }

    /**
     * Adapter for installed application
     */
    private class AppAdapter extends ArrayAdapter<ApplicationInfo> {

        /**
         * The adapter wraps appInfoList itself, so getView reads each row's app from that list by
         * position.
         */
        private AppAdapter() {
            super(AppListActivity.this, R.layout.comp_app_list_row, appInfoList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ApplicationInfo info = appInfoList.get(position);
            AppViewHolder holder;

            // Rows are recycled: a row is inflated and its views cached in an AppViewHolder only
            // when convertView is null; otherwise the holder stored in the tag is reused.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();

                row = inflater.inflate(R.layout.comp_app_list_row, parent, false);
                holder = new AppViewHolder();

                holder.textViewName = (TextView) row.findViewById(R.id.textViewName);
                holder.textViewSize = (TextView) row.findViewById(R.id.textViewSize);
                holder.textViewPackage = (TextView) row.findViewById(R.id.textViewPackage);
                holder.textViewVersion = (TextView) row.findViewById(R.id.textViewVersion);
                holder.textViewDateInstall = (TextView) row.findViewById(R.id.textViewDateInstall);
                holder.imageViewApp = (ImageView) row.findViewById(R.id.imageViewApp);
                holder.imageViewApp.setAdjustViewBounds(true);

                row.setTag(holder);
            } else {
                holder = (AppViewHolder) row.getTag();
            }

            // The menu icon is looked up on every call and gets a new listener bound to this row's
            // info, so a recycled row acts on the app it now shows.
            ImageView imageViewMenu = (ImageView) row.findViewById(R.id.imageViewMenu);

            String versionInfo = "", dateInfo = "";
            try {
                // The version text joins versionName and versionCode, e.g. "1.2/12", inside the
                // about_version string. Any exception in this block leaves the version or date
                // text empty instead of failing the row.
                versionInfo = getString(R.string.about_version, packageMager.getPackageInfo(info.packageName, 0).versionName.toString() + "/" + packageMager.getPackageInfo(info.packageName, 0).versionCode);
                PackageInfo packageInfo = null;
                try {
                    packageInfo = packageMager.getPackageInfo(info.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // lastUpdateTime is in milliseconds since the epoch, and it is shown under the
                // install date label.
                String appInstallDate = cz.dortedex.jslib.date.DateOper.reformatDateTime(packageInfo.lastUpdateTime, "dd.MM.yyyy HH:mm:ss");
                dateInfo += getString(R.string.about_install_date, appInstallDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The size shown is the APK's length at publicSourceDir; File.length gives 0 when the
            // file does not exist.
            File file = new File(info.publicSourceDir);

            holder.textViewName.setText(packageMager.getApplicationLabel(info));
            holder.textViewSize.setText(FileUtilsEx.readableFileSize(file.length(),true));
            holder.textViewPackage.setText(info.packageName);
            holder.textViewVersion.setText(versionInfo);
            holder.textViewDateInstall.setText(dateInfo);

            try {
                // A bundled default icon is used when the package can no longer be found.
                holder.imageViewApp.setImageDrawable(packageMager.getApplicationIcon(info.packageName));
            } catch (PackageManager.NameNotFoundException e) {
                holder.imageViewApp.setImageResource(R.drawable.ic_application_default);
            }

            imageViewMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Show menu in alertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppListActivity.this);
                    // The position of each option is the choice value tested below: 0 opens the
                    // system app details screen, 1 launches the app.
                    final CharSequence[] options = {getString(R.string.app_list_dialog_detail),
                            getString(R.string.app_list_dialog_run)};
                    builder.setTitle(packageMager.getApplicationLabel(info));
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            Intent intentDetail;
                            switch (choice) {
                                case 0:
                                    // Show detail of application
                                    intentDetail = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intentDetail.setData(Uri.parse("package:" + info.packageName));
                                    startActivity(intentDetail);

                                    break;
                                case 1:
                                    // run application
                                    Intent appStartIntent = packageMager.getLaunchIntentForPackage(info.packageName);
                                    if (appStartIntent != null) {
                                        startActivity(appStartIntent);
                                    } else {
                                        Toast toast = Toast.makeText(AppListActivity.this, getString(R.string.app_list_application_not_run), Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            return row;
        }
    }

    /**
     * View Holder
     */
    private static class AppViewHolder {
        TextView textViewName;
        TextView textViewSize;
        TextView textViewPackage;
        TextView textViewVersion;
        TextView textViewDateInstall;
        ImageView imageViewApp;
    }

    /**
     * Sort application by size
     */
    public class AppOrderBySize implements Comparator<ApplicationInfo> {

        /**
         * Orders by APK length, smaller first; the long difference is cast to int, so e.g. 3000000
         * and 1000000 bytes give 2000000, which places the larger file later.
         */
        public int compare(ApplicationInfo o1, ApplicationInfo o2) {
            int result = 0;
            try {
                File file1 = new File(o1.publicSourceDir);
                File file2 = new File(o2.publicSourceDir);

                result = (int) (file1.length() - file2.length());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    }

    /**
     * Sort application by last update date
     */
    public class AppOrderByDate implements Comparator<ApplicationInfo> {

        /**
         * Orders by lastUpdateTime, older first, returning -1, 0 or 1 instead of subtracting. If a
         * lookup fails, the null info throws in the comparison and the outer catch makes the pair
         * compare equal.
         */
        public int compare(ApplicationInfo o1, ApplicationInfo o2) {
            int result = 0;
            PackageInfo packageInfo1, packageInfo2 = null;
            packageInfo1 = packageInfo2 = null;
            try {
                try {
                    packageInfo1 = packageMager.getPackageInfo(o1.packageName, 0);
                    packageInfo2 = packageMager.getPackageInfo(o2.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                result = packageInfo1.lastUpdateTime < packageInfo2.lastUpdateTime ? -1
                        : (packageInfo1.lastUpdateTime > packageInfo2.lastUpdateTime ? 1 : 0);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    }

    /**
     * Sort application by application name
     */
    public class AppOrderByName implements Comparator<ApplicationInfo> {

        /**
         * String.compareTo compares character codes, so it is case-sensitive: "Zebra" sorts before
         * "apple" because uppercase letters come first.
         */
        public int compare(ApplicationInfo o1, ApplicationInfo o2) {
            int result = 0;
            try {
                result = packageMager.getApplicationLabel(o1).toString().compareTo(packageMager.getApplicationLabel(o2).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    }

    /**
     * Listener for the progress dialog's cancel button.
     */
    private class ProgressDialogOnClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // This only clears the flag; the worker sees it at the start of its next app, so
                // the file being copied is finished first.
                case DialogInterface.BUTTON_NEGATIVE:
                    // cancel operation
                    processRunning = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Backup all applications
     */
    private class AppBackupThread implements Runnable {

        /**
         * Copy chunk size in bytes; one buffer of this size is reused for every file.
         */
        private static final int BUFFER = 5120;
        private ArrayList<ApplicationInfo> mDataSource;
        private byte[] mData;
        private String backupDir = null;
        private File mDir;

        /**
         * The whole backup folder path is created here in the constructor, which runs on the main
         * thread when the user confirms.
         */
        public AppBackupThread(ArrayList<ApplicationInfo> data, String backupDir) {
            this.mDataSource = data;
            this.mData = new byte[BUFFER];
            this.backupDir = backupDir;
            this.mDir = new File(backupDir);
            mDir.mkdirs();
        }

        public void run() {
            // The app count is read once before the loop and also forms the "of" part of the
            // progress text.
            int len = mDataSource.size();
            int failed = 0;
            for (int i = 0; i < len; i++) {
                // On cancel the loop returns at once, and no FINISH_PROGRESS message is sent.
                if (!processRunning) return;

                //point to selected information
                ApplicationInfo appInfo = mDataSource.get(i);
                // The copy reads sourceDir, while the row size and the size sort use
                // publicSourceDir.
                String source_dir = appInfo.sourceDir;
                // The output name is the package's, e.g. "com.example.apk" (sourceDir ends in
                // "base.apk" for every app), written straight into backupDir, which ends with "/".
                String out_file=appInfo.packageName + ".apk";
                BufferedInputStream mBuffIn;
                try {
                    mBuffIn = new BufferedInputStream(new FileInputStream(source_dir));


                    // An existing file with the same name in that folder is overwritten.
                    BufferedOutputStream mBuffOut=new BufferedOutputStream(new FileOutputStream(backupDir+out_file));

                    int read;
                    // read returns how many bytes it filled, up to BUFFER, and -1 at end of file;
                    // only that count is written, so a last chunk of e.g. 100 bytes writes exactly
                    // 100.
                    while ((read = mBuffIn.read(this.mData, 0, BUFFER)) != -1) {
                        mBuffOut.write(this.mData, 0, read);
                    }
                    mBuffOut.flush();
                    mBuffIn.close();
                    mBuffOut.close();

                    // Progress text is posted only after a successful copy; a failed app sends no
                    // text but marks the run as failed.
                    Message msg = new Message();
                    // sets actual progress and package name
                    msg.what = SET_PROGRESS;
                    msg.obj = (i+1) + "/" + len + " " + appInfo.packageName;
                    mHandler.sendMessage(msg);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    // Once set, failed stays 1, and later successful copies do not clear it.
                    failed = 1;
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = 1;
                }

            }
            // operation async copy done
            mHandler.obtainMessage(FINISH_PROGRESS, failed, 0).sendToTarget();
        }
    }    
}
