/*
 * Runnable that starts a Wi-Fi scan and then polls the results once per second for up to four
 * seconds. The constructor stores a snapshot taken before the scan, and run replaces it with the
 * first poll that lists more networks; getInfoList returns whichever list is current.
 */
package com.zaltatra.alpha.util;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.zaltatra.alpha.settings.WifiInformation;

import java.util.List;

public class WifiScanner implements Runnable
{
    private final String TAG = WifiScanner.class.toString();

    private WifiManager wifiManager;

    private List<WifiInformation> infoList;

    private static final int SCAN_INTERVAL_MILLIS = 1000;

    private static final int MAX_SCAN_INTERVALS = 4;

    public WifiScanner(WifiManager wifiManager)
    {
        this.wifiManager = wifiManager;
        infoList = WifiUtils.getLocalWifiInformation(wifiManager, false);
    }

    @Override
    public void run()
    {
        List<WifiInformation> temporaryInfoList = null;
        wifiManager.startScan();
        // The poll sits in finally so it also runs after an interrupt. Baseline 3, then polls of 3
        // and 5, stops after two seconds with 5; with no growth all four polls run and the
        // snapshot stays.
        for (int i = 0; i < MAX_SCAN_INTERVALS; i++)
        {
            try
            {
                Thread.sleep(SCAN_INTERVAL_MILLIS);
            }
            catch (InterruptedException e)
            {
                Log.d(TAG, "InterruptedException");
            }
            finally
            {
                temporaryInfoList = WifiUtils.getLocalWifiInformation(wifiManager, false);
                if (temporaryInfoList != null && temporaryInfoList.size() > infoList.size())
                {
                    infoList = temporaryInfoList;
                    Log.d(TAG, "Updated WiFi information");
                    break;
                }
            }
        }
    }

    public List<WifiInformation> getInfoList()
    {
        return infoList;
    }
}
