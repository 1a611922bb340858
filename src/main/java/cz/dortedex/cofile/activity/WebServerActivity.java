/*
 * Lets the user set a password, port and auto-start flag for the local HTTP service, and start or
 * stop that service with a toggle button. On creation the saved values are read from the default
 * shared preferences, and the stored password is decrypted into its field. Switching the toggle on
 * first checks Wi-Fi, then saves the fields through saveData and starts HTTPService only if saving
 * succeeded. Switching it off stops the service. After each change, updateState matches the
 * button, the URL labels and the field locks to whether the service is running and Wi-Fi is
 * connected.
 */
package cz.dortedex.cofile.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.service.HTTPService;
import cz.dortedex.cofile.webserver.Utility;
import cz.dortedex.jslib.crypt.CryptText;
import cz.dortedex.jslib.net.NetUtils;
import cz.dortedex.jslib.utils.PrefUtils;
import cz.dortedex.jslib.utils.Utils;

public class WebServerActivity extends AppCompatActivity{

    private ToggleButton btnStartStop;
    private EditText editTextPassword;
    private EditText editTextPort;
    private TextView textViewUrl;
    private TextView textViewUrlInfo;
    private CheckBox checkBoxRunAuto;

    /**
     * Default shared preferences, read in initComponents and updateState and written in saveData
     * under the keys webServerPassword, webServerPort and webServerAutoStart.
     */
    private SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_server);

        this.preference = PreferenceManager.getDefaultSharedPreferences(this);

        // Must come after the preferences are fetched, because initComponents reads them at once.
        this.initComponents();
    }

    private void initComponents() {
        this.editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        this.editTextPort = (EditText) findViewById(R.id.editTextPort);
        this.btnStartStop = (ToggleButton) findViewById(R.id.btnStartStop);
        this.textViewUrlInfo = (TextView) findViewById(R.id.textViewUrlInfo);
        this.textViewUrl = (TextView) findViewById(R.id.textViewUrl);
        this.checkBoxRunAuto = (CheckBox) findViewById(R.id.checkBoxRunAuto);

        // nacist data
        String password = preference.getString("webServerPassword", "");
        // The password is stored encrypted. If decryption throws, the field is filled with an
        // empty string.
        String decryptData = "";
        try {
            decryptData = CryptText.decrypt("cz.dortedex.cofile", null, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        editTextPassword.setText(decryptData);
        int port = Const.DEFAULT_SERVER_PORT;
        try {
            // The port is stored as text. A missing or non-numeric value falls back to
            // Const.DEFAULT_SERVER_PORT.
            port = Integer.parseInt(preference.getString("webServerPort", String.valueOf(Const.DEFAULT_SERVER_PORT)));
        }
        catch (Exception e) {
        }
        editTextPort.setText(String.valueOf(port));
        checkBoxRunAuto.setChecked(preference.getBoolean("webServerAutoStart", false));

        this.btnStartStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // zkontrolovat jestli je wifi pripojena,
                    // pokud není pripojena tak zobrazí hlášku a tlacitko se vypne
                    if (!NetUtils.isWifiConnected(WebServerActivity.this)) {
                        Toast.makeText(WebServerActivity.this, WebServerActivity.this.getString(R.string.webserver_no_wifi), Toast.LENGTH_LONG).show();
                        // Unchecking the button here fires this same listener again with isChecked
                        // false, which stops the service and runs updateState. The return then
                        // skips the second updateState call below.
                        WebServerActivity.this.btnStartStop.setChecked(false);
                        return;
                    }
                    // uložit data
                    if (WebServerActivity.this.saveData()) {
                        // spustit službu
                        Intent intentHTTP = new Intent(WebServerActivity.this, HTTPService.class);
                        startService(intentHTTP);
                    }
                } else {
                    // ukončit službu
                    Intent intentHTTP = new Intent(WebServerActivity.this, HTTPService.class);
                    stopService(intentHTTP);
                }
                WebServerActivity.this.updateState();
            }
        });

        // Sets the initial button and field state on screen creation, in case the service is
        // already running.
        this.updateState();
    }

    // Uložit data z polí
    private Boolean saveData() {
        // kontrola zda je zadaný platný port
        String sPort = this.editTextPort.getText().toString();
        // Non-numeric input leaves port at 0, so the range check below rejects it.
        int port = 0;
        try {
            port = Integer.parseInt(sPort);
        } catch (Exception e) {
            // zadane neco co neni číslo?
        }
        Boolean saved;
        // Only ports from 1024 to 65535 are accepted. For example, "80" or "abc" puts an error on
        // the field, while "8080" is saved.
        if (port == 0 || port < 1024 || port > 65535) {
            this.editTextPort.setError(this.getString(R.string.webserver_error_port));
            saved = false;
        }
        else {
            String password = this.editTextPassword.getText().toString();
            String cryptData = "";
            try {
                // An empty password is stored as an empty string without encryption. An encryption
                // failure also leaves an empty string stored.
                if (!password.equals("")) {
                    cryptData = CryptText.encrypt("cz.dortedex.cofile", null, password);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // uložit
            PrefUtils.writePrefString(this.preference, "webServerPassword", cryptData);
            // The port text is stored as entered. It has already been checked to parse, so
            // initComponents and updateState can read it back as an int.
            PrefUtils.writePrefString(this.preference, "webServerPort", this.editTextPort.getText().toString());
            PrefUtils.writePrefBool(this.preference, "webServerAutoStart", this.checkBoxRunAuto.isChecked());
            saved = true;
        }
        return saved;
    }

    /**
     * Brings the UI into line with the service state in one of three cases: running without Wi-Fi,
     * running with Wi-Fi, or not running.
     */
    private void updateState() {
        int port = Const.DEFAULT_SERVER_PORT;
        try {
            port = Integer.parseInt(this.preference.getString("webServerPort", String.valueOf(Const.DEFAULT_SERVER_PORT)));
        }
        catch (Exception e) {
        }

        String ip = Utility.getLocalIpAddressS();

        // Running without Wi-Fi: the service is stopped, but no views are changed in this branch.
        if (Utils.isServiceRunning(this, HTTPService.class.getName()) && !NetUtils.isWifiConnected(this)) {
            Intent intentHTTP = new Intent(this, HTTPService.class);
            stopService(intentHTTP);
        }
        else if (Utils.isServiceRunning(this, HTTPService.class.getName()) && NetUtils.isWifiConnected(this)) {
            this.btnStartStop.setChecked(true);
            // When no local IP is found, both labels are cleared instead of showing a URL.
            if (ip != null) {
                this.textViewUrlInfo.setText(this.getString(R.string.webserver_connected_info));
                this.textViewUrl.setText(Utility.getLocalIpAddressAsUrl(this, port));
            }
            else {
                this.textViewUrlInfo.setText("");
                this.textViewUrl.setText("");
            }
            this.editTextPassword.setEnabled(false);
            this.editTextPort.setEnabled(false);
            this.checkBoxRunAuto.setEnabled(false);
        }
        else {
            // If the button was checked, this fires the listener with isChecked false, which calls
            // stopService and then updateState once more.
            this.btnStartStop.setChecked(false);
            this.textViewUrlInfo.setText("");
            this.textViewUrl.setText("");
            this.editTextPassword.setEnabled(true);
            this.editTextPort.setEnabled(true);
            this.checkBoxRunAuto.setEnabled(true);
        }
    }
}
