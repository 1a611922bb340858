/*
 * Fills the About screen once in onCreate: author, contact, version, build time and install time
 * come from string resources and the package manager. The market icon is made to open this app's
 * store listing, and a bundled licence HTML page is loaded into a WebView. Failures in the version
 * and date lookups are caught, so the screen still opens with those texts left unset.
 */
package cz.dortedex.jslib.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dortedex.jslib.Const;
import cz.dortedex.jslib.R;
import cz.dortedex.jslib.date.DateOper;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_about);

        ImageView imageViewMarket = (ImageView) findViewById(R.id.imageViewMarket);
        TextView textViewAuthor = (TextView) findViewById(R.id.textViewAuthor);
        TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        TextView textViewEmail = (TextView) findViewById(R.id.textViewEmail);

        TextView textViewBuildDate = (TextView) findViewById(R.id.textViewBuildDate);
        TextView textViewInstallDate = (TextView) findViewById(R.id.textViewInstallDate);

        textViewAuthor.setText(getString(R.string.app_author));
        // app_contact is a format string; the email constant fills its placeholder.
        textViewEmail.setText(getString(R.string.app_contact, Const.APP_AUTHOR_EMAIL));

        try {
            // If getPackageInfo throws NameNotFoundException, the version text stays unset and the
            // market click listener below is never attached.
            textViewVersion.setText(getString(
                    R.string.about_version,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName
            ));
            // The market icon is optional; if the layout lacks it, no listener is set.
            if (imageViewMarket != null) {
                imageViewMarket.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // If no installed app handles a market: URI, startActivity throws
                            // ActivityNotFoundException, which the catch below absorbs.
                            Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
                            startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        try {
            PackageInfo packageInfoInstall = null;
            PackageManager packageManagerInstall = getPackageManager();
            try {
                packageInfoInstall = packageManagerInstall.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // lastUpdateTime is in epoch milliseconds and changes on every update, not only on
            // first install. If the lookup above failed, packageInfoInstall is null, this line
            // throws, and the outer catch leaves both date views empty.
            String appInstallDate = DateOper.reformatDateTime(packageInfoInstall.lastUpdateTime, Const.DATE_TIME_MASK);
            // The build time is a fixed millisecond literal in the code, not read from the
            // package. It changes only when this literal is edited.
            String appBuildDate = DateOper.reformatDateTime(1485350476774L, Const.DATE_TIME_MASK);

            textViewBuildDate.setText(getString(
                    R.string.about_build_date,
                    appBuildDate
            ));

            textViewInstallDate.setText(getString(
                    R.string.about_install_date,
                    appInstallDate
            ));
        } catch (Exception e) {
        }


        WebView webViewLicence = (WebView) findViewById(R.id.webViewLicence);
        webViewLicence.setBackgroundColor(Color.TRANSPARENT);

        webViewLicence.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webViewLicence.loadUrl("file:///android_res/raw/licence.html");

    }

}
