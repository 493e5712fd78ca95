package com.dalvevex.visu;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telrano.lib.WiFiConnectionReceiver;

import java.util.ArrayList;
import java.util.List;

import app.util.BooleanCallback;

/**
 * The WiFi receiver that the web server view and the web client view share: it hands each WiFi
 * broadcast (WiFi on or off) to every listener, and gives this device's WiFi address.
 */
public class CustomReceiverWiFi extends WiFiConnectionReceiver {
    public Context context = null;
    public List<BooleanCallback> listeners = new ArrayList<BooleanCallback>();

    public CustomReceiverWiFi(Context context) {
        this.context = context;
        listener = new BooleanCallback() {
            @Override
            public void onFinished(boolean wifi_is_on) {
                for (BooleanCallback l : new ArrayList<BooleanCallback>(listeners)) {
                    l.onFinished(wifi_is_on);
                }
            }
        };
    }

    /** Adds a listener; every listener gets each WiFi broadcast. */
    public void setConnectionListener(BooleanCallback callback) {
        listeners.add(callback);
    }

    public WifiManager wifiManager() {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** This device's WiFi IPv4 address as a dotted string, or null while WiFi has none. */
    public String getIpAddress() {
        WifiManager wm = wifiManager();
        WifiInfo info = wm.isWifiEnabled() ? wm.getConnectionInfo() : null;
        int ip = (info == null) ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        // WifiInfo holds the address with its first byte lowest.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /** The WiFi MAC address; "02:00:00:00:00:00" (what newer Android reports) when none is known. */
    public String getMacAddress() {
        WifiInfo info = wifiManager().getConnectionInfo();
        String mac = (info == null) ? null : info.getMacAddress();
        return (mac == null) ? "02:00:00:00:00:00" : mac;
    }
}
