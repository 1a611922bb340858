/*
 * Tests the wireless transfer screen: checking the port range, saving its settings, and starting
 * and stopping the HTTP service. The screen is opened from the main screen's drawer. Robolectric
 * only records the service start, so the test fakes what ActivityManager reports, builds the
 * service from the recorded intent, and fetches a page from it. Changing the faked running-service
 * list before each click decides whether the toggle starts or stops the service.
 */
package cz.dortedex.cofile.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.util.Collections;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.service.HTTPService;
import cz.dortedex.cofile.webserver.Utility;
import cz.dortedex.cofile.webserver.WebTests;
import cz.dortedex.jslib.components.navigationdrawer.DrawerItem;
import cz.dortedex.jslib.crypt.CryptText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebServerActivityTest {

    /** Opens the screen from the drawer's "Wireless transfer" row. */
    private WebServerActivity open() {
        MainActivity main = Jobs.startOn(Jobs.dir("Web"));
        ListView drawer = main.findViewById(R.id.left_drawer);
        String title = main.getString(R.string.drawer_title_header_tools_wirelles_transfer);
        // Does not stop at the first match, so every row with the title is clicked; only the next
        // started activity is checked afterwards.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(((DrawerItem) drawer.getItemAtPosition(i)).getTitle())) drawer.performItemClick(null, i, i);
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebServerActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WebServerActivity.class, next).setup().get();
    }

    @Test
    public void portOutsideTheRangeIsRefused() {
        WebServerActivity a = open();
        EditText port = a.findViewById(R.id.editTextPort);
        ToggleButton button = a.findViewById(R.id.btnStartStop);
        // Values just outside and just inside the accepted range of 1024 to 65535.
        for (String p : new String[]{"1023", "65536", "1024", "65535"}) {
            // The error from the previous value is cleared so each check sees only this click's
            // result.
            port.setError(null);
            port.setText(p);
            button.performClick();
            boolean inRange = p.equals("1024") || p.equals("65535");
            assertEquals(p, inRange ? null : a.getString(R.string.webserver_error_port), port.getError() == null ? null : port.getError().toString());
            // The service is started only for an accepted port; a refused port starts nothing.
            assertEquals(p, inRange, shadowOf(a.getApplication()).getNextStartedService() != null);
        }
        // 65535 is the last accepted value, so it is the port left saved.
        assertEquals("65535", PreferenceManager.getDefaultSharedPreferences(a).getString("webServerPort", null));
    }

    @Test
    public void startSavesTheSettingsShowsTheAddressAndStopStops() throws Exception {
        WebServerActivity a = open();
        // A free port lets the real service bind during this test.
        int port = WebTests.freePort();
        EditText password = a.findViewById(R.id.editTextPassword);
        ((EditText) a.findViewById(R.id.editTextPort)).setText("" + port);
        password.setText("secret");
        ((CheckBox) a.findViewById(R.id.checkBoxRunAuto)).setChecked(true);
        // Gives the Wi-Fi connection a loopback address so the screen can show a URL.
        shadowOf(a.getSystemService(WifiManager.class).getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // what ActivityManager reports once startService has run
        ActivityManager am = a.getSystemService(ActivityManager.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(a, HTTPService.class);
        // Makes the service look as if it is already running once the toggle is pressed, so the
        // screen shows its running state.
        shadowOf(am).setServices(Collections.singletonList(running));
        ToggleButton button = a.findViewById(R.id.btnStartStop);
        button.performClick();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals("" + port, pref.getString("webServerPort", null));
        // The password is stored encrypted, so the raw value differs from "secret" but decrypts
        // back to it with the app id.
        assertNotEquals("secret", pref.getString("webServerPassword", null));
        assertEquals("secret", CryptText.decrypt("cz.dortedex.cofile", null, pref.getString("webServerPassword", null)));
        assertTrue(pref.getBoolean("webServerAutoStart", false));
        assertTrue(button.isChecked());
        assertFalse(password.isEnabled());
        String url = ((TextView) a.findViewById(R.id.textViewUrl)).getText().toString();
        // An empty URL is expected when Utility finds no local address.
        assertEquals(Utility.getLocalIpAddressS() == null ? "" : "http://127.0.0.1:" + port, url);

        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        // Builds and starts the service from the recorded intent; Robolectric does not start
        // services by itself.
        ServiceController<HTTPService> service = Robolectric.buildService(HTTPService.class, started).create().startCommand(0, 1);
        try {
            // the saved password guards the pages
            assertTrue(WebTests.get(port, "/").contains("name=\"x\""));
            // With no running service reported, the next click is taken as a stop.
            shadowOf(am).setServices(Collections.emptyList());
            button.performClick();
            assertEquals(HTTPService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
            assertTrue(password.isEnabled());
        } finally {
            // Destroyed in finally so the port is released even when an assertion fails.
            service.destroy();
        }
    }
}
