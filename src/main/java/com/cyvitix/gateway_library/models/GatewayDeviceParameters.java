package com.cyvitix.gateway_library.models;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Signal strengths of the phone (the gateway) for the GwNetInfo part of a message.
 */
public class GatewayDeviceParameters {

    /** The RSSI of the connected Wi-Fi network in dBm. */
    public static int getWifiSignalStrength(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getRssi();
    }

    /** The cell signal in dBm, or null when the phone does not report one. */
    public static Integer getCellSignalStrength(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength signalStrength = telephonyManager.getSignalStrength();
        if (signalStrength == null) {
            return null;
        }
        List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
        return strengths.isEmpty() ? null : strengths.get(0).getDbm();
    }
}
