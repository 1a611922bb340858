package cz.dortedex.cofile.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.ComputerDetailActivity;
import cz.dortedex.cofile.activity.ComputersScanerSelectActivity;
import cz.dortedex.cofile.adapters.ComputerScannerData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubnetScanThreadTest {

    @Test
    public void scanStaysOnLoopbackAndAFoundComputerFillsTheHostField() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        // The low byte 0x7F is the first octet, so reading the bytes from the low end gives 127,
        // 0, 0, 1.
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1 as Android stores it
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        ComputerDetailActivity detail = Robolectric.buildActivity(ComputerDetailActivity.class).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_scan_computer);
        // The scan activity is built from the intent that the menu click started, so it gets the
        // same extras a real launch would.
        Intent scanIntent = shadowOf(detail).getNextStartedActivity();
        ComputersScanerSelectActivity scan = Robolectric.buildActivity(ComputersScanerSelectActivity.class, scanIntent).setup().get();
        // The sweep probes ipSubnet + 0..255: it must stay inside 127.0.0.0/8.
        assertEquals("127.0.0.", new SubnetScanThread(scan).ipSubnet);

        shadowOf(scan).clickMenuItem(R.id.action_search);
        ListView list = scan.findViewById(R.id.listViewComputers);
        Jobs.waitFor(() -> position(list, "127.0.0.1") >= 0);
        // once the scan ends, a new search takes the old rows off the list at once
        Jobs.waitFor(() -> ReflectionHelpers.<MenuItem>getField(scan, "menuSearch").isVisible());
        shadowOf(scan).clickMenuItem(R.id.action_search);
        // This is checked right after the click, before any new scan result can arrive.
        assertEquals(0, list.getCount());
        Jobs.waitFor(() -> position(list, "127.0.0.1") >= 0);
        shadowOf(list).performItemClick(position(list, "127.0.0.1"));
        assertTrue(scan.isFinishing());
        // Picking a host also clears runningThread.
        assertEquals(false, scan.runningThread);

        // The scan's result code and intent are handed to detail by hand, and they reach its
        // onActivityResult.
        shadowOf(detail).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("127.0.0.1", ((TextView) detail.findViewById(R.id.editTextComputerName)).getText().toString());
    }

    /**
     * A linear search of the adapter rows by IP that returns -1 when the IP is absent, so waitFor
     * can poll until a row appears.
     */
    private static int position(ListView list, String ip) {
        for (int i = 0; i < Jobs.count(list.getAdapter()); i++) {
            if (ip.equals(((ComputerScannerData) list.getAdapter().getItem(i)).getIp())) return i;
        }
        return -1;
    }
}
