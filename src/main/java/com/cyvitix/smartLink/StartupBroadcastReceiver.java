package com.cyvitix.smartLink;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Receives the scan results that BtDeviceScan asks the system to deliver by PendingIntent
 * (extra "o-scan") and hands each one on as the scan callback does.
 */
public class StartupBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra("o-scan")) {
            return;
        }
        ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (results != null) {
            for (ScanResult result : results) {
                new ProcessScan(result, context).execute();
            }
        }
    }
}
