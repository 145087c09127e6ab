/*
 * Wraps the system WifiManager to turn Wi-Fi on, run a scan, and find the BSSID of the first
 * network whose SSID contains a given text. getMacFromSSID scans through the WifiMgr it is passed
 * and records a match in this object's public WifiAuthID and isFound fields.
 */
package com.fenrino.adas;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiMgr {

    private WifiManager mWifiManager;
    public List<ScanResult> mWifiList;

    public String WifiAuthID = null;
    public boolean isFound = false;

    public WifiMgr(Context context) {
        // Get a reference to the WifiManager
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void openWifi() {

        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public void getMacFromSSID(String authWifiSSID, WifiMgr wifiMgr) {

        wifiMgr.startScan();
        for(int i = 0; i < wifiMgr.mWifiList.size(); i ++) {

            // Uses contains, not equals, so a partial SSID matches, and the first match in scan
            // order wins.
            if(wifiMgr.mWifiList.get(i).SSID.contains(authWifiSSID)) {

                WifiAuthID = wifiMgr.mWifiList.get(i).BSSID;

                isFound = true;

                break;
            }
        }

    }

    public void startScan() {

        mWifiManager.startScan();
        mWifiList = mWifiManager.getScanResults();

        // Polls every 100 ms and returns only once at least one scan result is present; an
        // interrupted sleep simply retries.
        while(mWifiList == null || mWifiList.size() == 0) {

            try {
                Thread.currentThread().sleep(100);
                mWifiList = mWifiManager.getScanResults();
            } catch (InterruptedException e) {

            }
        }
    }
}
