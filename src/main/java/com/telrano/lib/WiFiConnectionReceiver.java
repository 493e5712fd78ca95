/*
 * On each broadcast, asks WifiManager whether Wi-Fi is enabled, logs the answer and passes that
 * boolean to the listener when one is set.
 */
package com.telrano.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.util.BooleanCallback;

public class WiFiConnectionReceiver extends BroadcastReceiver {
	/**
	 * Set per instance, unlike the static listener in ExternalRequestsReceiver.
	 */
	public BooleanCallback listener = null;
	
	 public void onReceive(Context context, Intent intent) {
			Log.e("WiFiStatusListener","entered  wifimonitor");

         WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
         if(wifiManager.isWifiEnabled())
         {
        	 Log.d("WiFiStatusListener", "You are connected to WIFI " + wifiManager.getConnectionInfo() );
         }else 
        	 Log.e("WiFiStatusListener", "You are NOT connected to WIFI"  );
         
         if ( this.listener != null ){
        	 // The value passed is the radio's enabled state, read again here rather than reusing
        	 // the check above.
        	 listener.onFinished( (wifiManager.isWifiEnabled())  );
         }
	 }
}
