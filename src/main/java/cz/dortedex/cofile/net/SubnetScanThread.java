/*
 * Finds computers on the local network and adds each one, by NetBIOS host name and address, to a
 * ComputersScanerSelectActivity. run first asks jCIFS for the network's domains and the servers in
 * each. If any of that listing fails, it sweeps the 256 addresses built from the Wi-Fi subnet
 * prefix, pinging each and looking up the ones that answer. Both loops read the activity's
 * runningThread flag, so clearing it stops the scan early. The activity's progress indicator is
 * switched on at the start, advanced during the sweep and switched off at the end.
 */
package cz.dortedex.cofile.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.Window;

import cz.dortedex.cofile.activity.ComputersScanerSelectActivity;
import cz.dortedex.jslib.net.NetUtils;

import java.net.InetAddress;

import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SubnetScanThread implements Runnable {

	/**
	 * Strips one trailing slash, as on SmbFile server and domain names ("PC1/" becomes "PC1"),
	 * then resolves the name via NetBIOS; a failed lookup is printed and that computer is skipped.
	 * The sweep passes plain address strings here too.
	 */
	private void listShares(String name) {
        String host = name;
        try {
            if (host.endsWith("/"))
                host = host.substring(0, host.length() - 1);
                        
            NbtAddress addrs = NbtAddress.getByName(host);
            
            activity.addComputer(addrs.getHostName(), addrs.getHostAddress());        
            activity.ForceUpdate();

        } catch (Exception e) {
            e.printStackTrace();
        }                
    }
	
	ComputersScanerSelectActivity activity;
	String ipSubnet = "";
	
	/**
	 * Counts addresses tried in the sweep and drives the progress value.
	 */
	int serversScanned = 0;
	
	public SubnetScanThread(ComputersScanerSelectActivity activity) {
        super();
        this.activity = activity;
                
        // The device's own IP from DHCP is reduced by NetUtils.getIPsubnet to the prefix that the
        // sweep appends 0 to 255 to.
        WifiManager wifi =(WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
        
        DhcpInfo info = wifi.getDhcpInfo();
       
        ipSubnet = NetUtils.getIPsubnet(info.ipAddress);
    }
	

    @Override
    public void run() {
        SmbFile[] domains;
        boolean loadIpServer = false;
        
        activity.updateVisibilityProgress(Window.PROGRESS_VISIBILITY_ON);
        
        try {
            domains = null;
            
            try{
                domains = new SmbFile("smb://").listFiles();
            }catch(SmbException e1) {
                e1.printStackTrace();
                loadIpServer=true;
            }
            
                        
            for (int i = 0; i < domains.length && activity.runningThread; i++) {                
                SmbFile servers[] = null;
                try {
                    servers = domains[i].listFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                    loadIpServer = true;
                }

                // When a domain's server list failed or is empty, the domain entry itself is
                // passed to listShares as a host name.
                if (servers != null) {
                    if (servers.length > 0) {
                        for (int j = 0; j < servers.length; j++) {
                            listShares(servers[j].getName());
                        }
                    } else {
                        listShares(domains[i].getName());
                    }
                } else {
                    listShares(domains[i].getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadIpServer = true;
        }
        
        if (loadIpServer) {            
            for (int i = 0; i <= 255 && activity.runningThread; i++) {
                String serverName = new String(ipSubnet + String.valueOf(i));

                serversScanned++;
                try {
                    InetAddress inetAddress = InetAddress.getByName(serverName);                    
                    // update the window progress bar, on the UI thread
                    activity.updateVisibilityProgress((int)(9999.0 * ((1.0 + serversScanned) / 256)));
                
                    // Only hosts that answer within 50 ms are looked up by name.
                    if (inetAddress.isReachable(50)) {
                        listShares(serverName);
                    } 
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }            
        }
        
        // Final refresh of the list before the indicator is hidden.
        activity.ForceUpdate();
        
        activity.updateVisibilityProgress(Window.PROGRESS_VISIBILITY_OFF);
    }

}
