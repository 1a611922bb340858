/*
 * Checks that a saved auto-start setting makes the application start HTTPService when it is
 * created. It saves a free port and the flag, runs App.onCreate again as the next launch would,
 * and takes the started intent. It then creates and starts HTTPService from that intent and
 * fetches "/" over HTTP to see a page served on that port.
 */
package cz.dortedex.cofile;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cz.dortedex.cofile.service.HTTPService;
import cz.dortedex.cofile.webserver.WebTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppAutoStartTest {
    @Test
    public void savedAutoStartStartsTheWebServerWithTheApp() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // this launch had no setting saved
        assertNull(shadowOf(app).getNextStartedService());
        int port = WebTests.freePort();
        // commit() writes at once, so onCreate below reads both values; the port is stored as a
        // string.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("webServerPort", "" + port).putBoolean("webServerAutoStart", true).commit();
        app.onCreate(); // the next launch
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HTTPService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start request but does not run the service, so it is built and
        // started here from that same intent.
        ServiceController<HTTPService> service = Robolectric.buildService(HTTPService.class, started).create().startCommand(0, 1);
        try {
            assertTrue(WebTests.get(port, "/").contains("<table>"));
        } finally {
            // Destroying the service in finally runs even when the request fails.
            service.destroy();
        }
    }
}
