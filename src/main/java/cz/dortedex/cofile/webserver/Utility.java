/*
 * Static helpers for the web server. They build the device's LAN address and URL from Wi-Fi info
 * or from the network interfaces, read assets and raw resources into UTF-8 strings, and turn a
 * stream into a ByteArrayEntity for serving. Failures are reported by returning "", null or a
 * partial result instead of throwing.
 */
package cz.dortedex.cofile.webserver;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.http.entity.ByteArrayEntity;

public class Utility {
	
	public static String getLocalIpAddressAsUrl(Context context, int serverPort) {
		return "http://" + getLocalIpAddress(context) + ":" + serverPort;		
	}

	/**
	 * Returns the Wi-Fi IPv4 address in dotted form, or "" if writing or building the address
	 * fails.
	 */
	public static String getLocalIpAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		String retVal = "";
		byte [] b;
		try 
		{
		    dos.writeInt(wifiInfo.getIpAddress());
		    dos.flush();
		    b = bos.toByteArray();
		} catch (IOException e) 
		{
		    return retVal;
		}

		// reverse the byte order of the address
		byte[] arrayB = new byte[b.length];

		for(int i =0; i<b.length;i++)
		{
		    arrayB[i] = b[b.length - 1 -i];
		}
		InetAddress myaddr = null;
		try {
		    myaddr = InetAddress.getByAddress(arrayB);
		} catch (UnknownHostException e1) 
		{
		    return retVal;        
		}
		retVal = myaddr.getHostAddress();
		return retVal;
	}
	
	/**
	 * Returns the first non-loopback address in interface enumeration order, which may be an IPv6
	 * address. It returns null when none is found or the interfaces cannot be listed.
	 */
	public static String getLocalIpAddressS() 
	{
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return null;
    }
	
    /**
     * Decodes the stream as UTF-8 in chunks of 1024 chars and closes it in every case. A null
     * stream gives "", and a read error returns the text read up to that point.
     */
    public static String convertStreamToString(InputStream is) {
        String s  = "";
    	
    	if (is != null) {
    		Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
                try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            s = writer.toString();
		}
    	
    	return s;
    }
    
    public static String openHTMLString(Context context, int htmlID) {
    	
		InputStream is = context.getResources().openRawResource(htmlID);

		return Utility.convertStreamToString(is);
    }

    /**
     * Returns null when the asset cannot be opened, because the exception is swallowed.
     */
    public static String getAssetsString(Context context, String fileName) {
    	String htmlString = null;
		
		AssetManager assetManager = context.getAssets();
		try {
			InputStream ims = assetManager.open(fileName);
			htmlString = Utility.convertStreamToString(ims); 
		} catch (Exception e) {
		}
    	
    	return htmlString;
    }
    
    /**
     * Reads the stream into a ByteArrayEntity and closes it. Returns null on any exception.
     */
    public static ByteArrayEntity convertIs(InputStream is) {
    	ByteArrayEntity bae = null;
    	try {
			// The buffer size comes from available(), and a single read() call fills it.
			byte[] buffer = new byte[is.available()];
    		is.read(buffer);
    		is.close();
    		bae = new ByteArrayEntity(buffer);
		} catch (Exception e) {
			
		}
    	return bae;
    }
    
}
