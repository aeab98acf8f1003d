/*
 * Runs a Bluetooth LE scan for devices advertising either of two ProcessScan service UUIDs, and
 * hands each result to a ProcessScan task. The constructor sets up the adapter, the scan settings
 * and the UUID filters, and starts a HandlerThread whose looper backs both handlers, so delayed
 * starts and result processing run one at a time off the caller's thread. startBleScan turns the
 * adapter on if needed and runs startScan after 500 ms. On Android O and later, with the adapter
 * on, results go to StartupBroadcastReceiver; otherwise they go to mScanCallback.
 * stopBluetoothServices marks a stop as intended, and mReceiver checks that mark before restarting
 * the scan when the adapter turns off.
 */
package com.cyvitix.smartLink;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BtDeviceScan {

    /**
     * Static, so it is shared by every instance. mReceiver updates it on each adapter state
     * change, and a delayed start sets it to STATE_ON when it finds the adapter enabled.
     */
    private static int currBtStatus = BluetoothAdapter.STATE_OFF;
    private static final UUID BLE_SERVICE = UUID.fromString("0000b80d-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Every startScan call receives this whole list, and a result matching any one filter is
     * reported. Filters added while a scan is running only apply from the next start.
     */
    private List<ScanFilter> filters;
    boolean startStopScan = false;
    private ScanSettings settings;
    private BluetoothLeScanner mLEScanner;
    private boolean alwaysScanEnabled = true;
    private long scanTagOn, scanTagOff;
    /**
     * True only between stopBluetoothServices and the next startBleScan; it tells mReceiver that
     * an adapter-off state was expected.
     */
    private boolean bluetoothSwitchFlag = false;
    private List<String> qTagWhiteList = null;
    private List<String> scanWhiteList = null;
    private List<String> queueAndScanWhiteList = null;
    private Map<String, Integer> doorActivityTrack = new HashMap<>();
    private List<String> whitelistAM;
    private List<String> whitelistDoorActivity;

    /**
     * Used on the callback path. Each result is reposted to mCallBackHandler so that ProcessScan
     * runs on the BtCallbackThread looper, not on the thread that delivered the callback.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            Log.i("ScanResult - Results", result.toString());
            mCallBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    ProcessScan process = new ProcessScan(result,mContext);
                    process.execute();

                }
            });

        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            mCallBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ScanResult sr : results) {

                        ProcessScan process = new ProcessScan(sr,mContext);
                        process.execute();

                    }

                }
            });

        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("Scan Failed.", "Error code: "+errorCode);
        }
    };

    /**
     * Gets the adapter and scanner again on each run rather than reusing mLEScanner, which
     * stopBluetoothScan may have set to null.
     */
    private Runnable startScan = new Runnable() {
        @Override
        public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mBluetoothAdapter.isEnabled()) {
                    final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    // Results are delivered to StartupBroadcastReceiver via a PendingIntent
                    mLEScanner.startScan(filters, settings, getScanCallbackIntent());
                    Log.d("bleCode", 0+"");
                } else {
                    final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    mLEScanner.startScan(filters, settings, mScanCallback);
                    Log.d("bleCode1", 0+"");
                    return;
                }
            } catch (Exception ex) {
                Log.e("bleStart",ex.toString());
            }
        }
    };

    /**
     * Reacts only to ACTION_STATE_CHANGED, and reads the state from the adapter rather than from
     * the intent extras.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF){
                    Log.d("bluetooth flagM",""+bluetoothSwitchFlag);
                    // Bluetooth was turned off without stopBluetoothServices(): restart scanning
                    if(!bluetoothSwitchFlag){
                        Log.d("enabling bluetooth", "true");
                        stopBluetoothScan();
                        startBleScan();
                    }
                }

                // Recorded after the restart decision, for every state change and not only for
                // OFF.
                currBtStatus = mBluetoothAdapter.getState();

            }
        }

    };

    Context mContext;
    HandlerThread mHandlerThread;
    private Handler mHandler;
    private Handler mCallBackHandler;

    public BtDeviceScan(Context context) {
        mContext = context;
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        bluetoothSwitchFlag = false;
        qTagWhiteList = new ArrayList<>();
        scanWhiteList = new ArrayList<>();
        queueAndScanWhiteList = new ArrayList<>();
        getBluetoothSettings();
        // Both handlers share this one looper, so delayed starts and result processing never run
        // at the same time.
        mHandlerThread = new HandlerThread("BtCallbackThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mCallBackHandler = new Handler(mHandlerThread.getLooper());

        // On API 23 and later the settings also ask for every matching advertisement, in sticky
        // match mode. Below API 23 only the low-latency scan mode is set, because the
        // callback-type and match-mode setters arrived in that release.
        boolean isBatchingSupported = mBluetoothAdapter.isOffloadedScanBatchingSupported();
        if(!isBatchingSupported){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_STICKY).build();
            } else {
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            }
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_STICKY).build();
            } else {
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            }
        }

        // The list must exist before setQTagWhitelist appends the two UUID filters to it.
        filters = new ArrayList<ScanFilter>();
        setQTagWhitelist();

    }
    /**
     * Appends one address filter per value and does not remove duplicates, so repeated calls grow
     * the list. ScanFilter.Builder rejects a malformed address with IllegalArgumentException.
     */
    public void setScanFilter(ArrayList<String> filterValues) {
        for(int i=0; i < filterValues.size(); i++){
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(filterValues.get(i)).build();
            filters.add(scanFilter);
        }
    }

    public void setQTagWhitelist() {
        // Adds filters matching the two tag service UUIDs
        if(qTagWhiteList == null)
            qTagWhiteList = new ArrayList<String>();
        ScanFilter scanFilter = null;
        ScanFilter.Builder setScanFilterBuilder = new ScanFilter.Builder();
        setScanFilterBuilder.setServiceUuid(ProcessScan.TAG_SERVICE);
        scanFilter = setScanFilterBuilder.build();
        filters.add(scanFilter);
        setScanFilterBuilder = new ScanFilter.Builder();
        setScanFilterBuilder.setServiceUuid(ProcessScan.DEVICE_SERVICE);
        scanFilter = setScanFilterBuilder.build();
        filters.add(scanFilter);
    }

    /**
     * Stops the scan the same way startScan started it: through the PendingIntent on O and later
     * with the adapter on, and through mScanCallback otherwise.
     */
    public void stopBluetoothScan() {
        try {
            if (mLEScanner != null) {
                Log.d("stoppingBle", "true "+mBluetoothAdapter.getScanMode());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mBluetoothAdapter.isEnabled()) {
                    mLEScanner.stopScan(getScanCallbackIntentStop());
                    mLEScanner = null;
                } else {
                    mLEScanner.stopScan(mScanCallback);
                }
            }
            if(mHandler != null)
                mHandler.removeCallbacks(startScan);
            startStopScan = false;
        }catch (Exception e){
            Log.e("bleOff",e.toString());
        }
    }

    /**
     * The flag is set so that the adapter-off broadcast that may follow does not make mReceiver
     * restart the scan.
     */
    public void stopBluetoothServices(){
        stopBluetoothScan();
        bluetoothSwitchFlag = true;

    }

    /**
     * Clears the flag first, so a later adapter-off that was not requested restarts scanning.
     * enable() does not wait for the adapter; if it takes 800 ms to come on, the check at 500 ms
     * finds it disabled and no scan starts.
     */
    public void startBleScan(){
        bluetoothSwitchFlag = false;
        if(!mBluetoothAdapter.isEnabled()){
            Log.d("startingScan", "disabled");
            mBluetoothAdapter.enable();
        }
        // Give the adapter time to turn on before scanning
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mBluetoothAdapter.isEnabled()){
                    Log.d("startingScan", "enabling");
                    currBtStatus = BluetoothAdapter.STATE_ON;
                    scanLeDevice(true);
                }
            }
        },500);
    }

    /**
     * With true, startScan runs at once on the calling thread, which is BtCallbackThread when the
     * call comes from startBleScan.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            startScan.run();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mLEScanner.stopScan(getScanCallbackIntentStop());
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
            startStopScan = false;
        }
    }

    /**
     * Request code 0 and the StartupBroadcastReceiver component identify this PendingIntent. The
     * "o-scan" extra marks the broadcast as coming from a scan.
     */
    PendingIntent getScanCallbackIntent() {
        Intent startIntent = new Intent(mContext, StartupBroadcastReceiver.class);
        startIntent.putExtra("o-scan", true);
        Log.d("bleCodeIntent", "01");
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras; mutable, so
        // that the system can add the scan results.
        return PendingIntent.getBroadcast(mContext, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Uses the same component and request code as the start intent, which is what PendingIntent
     * matching compares; extras are not compared. FLAG_CANCEL_CURRENT cancels any existing match
     * before it creates a new one.
     */
    PendingIntent getScanCallbackIntentStop() {
        Intent startIntent = new Intent(mContext, StartupBroadcastReceiver.class);
        startIntent.putExtra("o-scan", true);
        return PendingIntent.getBroadcast(mContext, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private void getBluetoothSettings() {
    }

}
