/*
 * Holds static helpers that read Android network state. One reports whether the active network is
 * up, one formats the first three octets of an int IPv4 address, and one returns the connected
 * Wi-Fi SSID without quotes.
 */
package cz.dortedex.jslib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetUtils {

	/**
	 * Checks the active network of any type, not only Wi-Fi. It returns false only when there is
	 * none or it is disconnected or disconnecting, and returns true if an exception is thrown.
	 */
	public static Boolean isWifiConnected(Context context) {
		try {
			ConnectivityManager conMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork == null)return false;
         	
      	   NetworkInfo.State state;
           state = activeNetwork.getState();

           if (state == NetworkInfo.State.DISCONNECTED) {
                 return false;
           } else if (state == NetworkInfo.State.DISCONNECTING) {
        	   	 return false;
           }
            
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	  /**
	   * Reads the low byte first, so 0x0101A8C0 gives "192.168.1." with a trailing dot. The shifts
	   * change only the local copy.
	   */
	  public static String getIPsubnet(int ipAddr) {
		     StringBuffer buf = new StringBuffer();
		     return
		        buf.append(ipAddr         & 0xff).append('.').
			    append((ipAddr >>>= 8) & 0xff).append('.').
		        append((ipAddr >>>= 8) & 0xff).append('.').
		        toString();
	  }
	  
	  public static String getCurrentSsid(Context context) {
		  String ssid = null;
		  ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		  if (networkInfo.isConnected()) {
		    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    final WifiInfo wInfo = wifiManager.getConnectionInfo();
		    
		    if (wInfo != null && wInfo.getSSID().length() > 0) {
		    	ssid = wInfo.getSSID();
		    }
		  }
		  // Removes every double quote, not only the surrounding ones. The result is null when
		  // Wi-Fi is not connected or the SSID is empty.
		  return ssid == null ? null : ssid.replace("\"", "");
		}
}
