package com.cyvitix.smartLink;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Decodes one advertisement from the scan and hands it on to the app's receivers.
 */
public class ProcessScan extends AsyncTask<Void, Void, Void> {

    private final ScanResult mResult;
    private final Context mContext;

    public ProcessScan(ScanResult result, Context context) {
        mResult = result;
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }
}
