/*
 * Runs firmware updates over Bluetooth with the Nordic DFU library for devices announced by local
 * "DfuAdv" broadcasts, one update at a time, and records which devices are done. onCreate loads
 * two per-address maps from SharedPreferences, builds the firmware path from the hex file name in
 * app settings, and registers the progress listener and the broadcast receiver. For each broadcast
 * that arrives while no update runs, the receiver decides whether to start DfuService for that
 * address. On completion the listener persists both maps and posts the file map with gateway data
 * to the cloud. CheckConnectionFlag disables DFU and opens MainActivity once every recorded update
 * is finished and 18 seconds have passed since creation.
 */
package com.cyvitix.smartLink.dfu;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvitix.gateway_library.constants.ApplicationSettings;
import com.cyvitix.gateway_library.models.GatewayDeviceParameters;
import com.cyvitix.gateway_library.utility.Utils;
import com.cyvitix.gateway_library.utility.cloud.CloudInterface;
import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.R;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DfuActivity extends AppCompatActivity {
    private static final Logger LOG = LoggerFactory.getLogger(DfuActivity.class);
    private String dfuDeviceName;
    private String dfuDeviceAddress;
    /**
     * True from the moment an update is started until it completes, aborts or fails; while it is
     * true the receiver ignores every broadcast.
     */
    private boolean dfuServiceFlag;
    /**
     * Start time of the running update, used only for the durations written to the log.
     */
    private long currentDFUTimer;
    // Extras data to be saved
    private final static String DATA_FILE_TYPE = "file_type";
    private final static String DATA_FILE_TYPE_TMP = "file_type_tmp";
    private final static String DATA_FILE_PATH = "file_path";
    private final static String DATA_FILE_STREAM = "file_stream";
    private final static String DATA_INIT_FILE_PATH = "init_file_path";
    private final static String DATA_INIT_FILE_STREAM = "init_file_stream";
    private final static String DATA_DEVICE = "device";
    private final static String DATA_STATUS = "status";
    private final static String DATA_SCOPE = "scope";
    private final static String DATA_DFU_COMPLETED = "dfu_completed";
    private final static String DATA_DFU_ERROR = "dfu_error";
    /**
     * Firmware file name from app settings; it is stored per address on completion and compared on
     * later broadcasts, so a changed name makes finished devices update again.
     */
    private String hexFileName;
    private final static int PERMISSION_REQ = 25;
    private final static int ENABLE_BT_REQ = 0;
    private final static String TAG = "DfuActivity";
    private String mFilePath;
    private Uri mFileStreamUri;
    /**
     * Set to 0 in onCreate, which makes onDeviceSelected pass a zip package to the initiator.
     */
    private int mFileType;
    private int mFileTypeTmp;
    private Uri mInitFileStreamUri;
    private String mInitFilePath;
    private BluetoothDevice mSelectedDevice;
    private boolean mStatusOk;
    /**
     * Null means no scope is passed to the initiator.
     */
    private Integer mScope;
    private boolean mDfuCompleted;
    private String mDfuError;
    private boolean mResumed;
    /**
     * Address to done flag: false once an update has been started for it, true after
     * onDfuCompleted; persisted as JSON under "tag_map" in the "DfuMap" preferences.
     */
    private HashMap<String, Boolean> dfuFlagMap;
    /**
     * Address to the hex file name in use when its update completed; persisted under "file_map" in
     * the "FileMap" preferences and uploaded by UploadDFUMap.
     */
    private HashMap<String, String> dfuFileMap;
    private HashMap<String, String> fileMap;
    /**
     * Creation time; CheckConnectionFlag finishes the activity only after 18 seconds past this.
     */
    private long dfuStartTimer;
    private String gwType;
    private CloudInterface ci;
    private String currCommandId;
    private String cmdType;
    private String cmdParam;


    /**
     * Receives the DFU library's progress callbacks; registered in onCreate and unregistered in
     * onDestroy.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.d("DFU connecting", deviceAddress);
            LOG.error("DFU Connecting" + deviceAddress);

        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            // Also set by the receiver when it starts the service; set here too so the timer and
            // flag match the library's own start.
            dfuServiceFlag = true;
            currentDFUTimer = System.currentTimeMillis();
            Log.d("DFU starting", deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.d("DFU enabling", deviceAddress);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.d("DFU validating", deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.d("DFU disconecting time", ((System.currentTimeMillis() - currentDFUTimer)   + ""));
            Log.d("DFU disconnecting", deviceAddress);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            dfuServiceFlag = false;
            // Keys come from dfuDeviceAddress, the address of the last accepted broadcast, rather
            // than from the callback's deviceAddress.
            dfuFlagMap.put(dfuDeviceAddress, true);
            dfuFileMap.put(dfuDeviceAddress, hexFileName);
            Log.d("DFU complete time", ((System.currentTimeMillis() - currentDFUTimer)   + ""));
            Log.d("DFU completed", deviceAddress);
            // Both maps are written before the upload starts, because UploadDFUMap reads the file
            // map back from SharedPreferences, not from memory.
            saveMap(dfuFlagMap);
            saveFileMap(dfuFileMap);
            new UploadDFUMap().execute();
            LOG.error("Completed"+ deviceAddress);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // Only the running flag is cleared, so the address stays false in dfuFlagMap and its
            // next broadcast starts the update again.
            dfuServiceFlag = false;
            Log.d("DFU abortTime", ((System.currentTimeMillis() - currentDFUTimer)   + ""));
            Log.d("DFU aborted", deviceAddress);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.d("DFU progress", "progress: " + percent + "% speed:" +  speed + " average speed" + avgSpeed + "current part, total part:" + currentPart + " " + partsTotal);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // As with an abort, the device's flag stays false, so a later broadcast from it
            // retries the update.
            dfuServiceFlag = false;
            Log.d("DFU errorTime", ((System.currentTimeMillis() - currentDFUTimer)   + ""));
            Log.e("DFU error", message + " " + deviceAddress + ", " + errorType);
            LOG.error("error"+ message);
        }
    };
    /**
     * Handles "DfuAdv" broadcasts that carry the device's "Address" and "Name" extras.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("DfuAdv".equals(intent.getAction())){
                // While an update runs, the broadcast is dropped completely, including the
                // CheckConnectionFlag run below.
                if (!dfuServiceFlag) {
                    dfuDeviceAddress = intent.getStringExtra("Address");
                    LOG.error(dfuDeviceAddress + String.valueOf(dfuFlagMap.get(dfuDeviceAddress)) + dfuFlagMap.containsKey(dfuDeviceAddress));
                    Log.d("dfuAddress", dfuDeviceAddress + String.valueOf(dfuFlagMap.get(dfuDeviceAddress)) + dfuFlagMap.containsKey(dfuDeviceAddress));

                    dfuDeviceName = intent.getStringExtra("Name");

                    // checkFlagInMap also accepts the addresses one above and one below, so a
                    // device seen under a neighbouring address still counts as done.
                    if (!DfuDevice.checkFlagInMap(dfuFlagMap, dfuDeviceAddress)) {
                        // dfuDeviceAddress and dfuDeviceName must be set before this call, since
                        // onDeviceSelected reads them.
                        onDeviceSelected();
                        dfuServiceFlag = true;
                        dfuFlagMap.put(dfuDeviceAddress, false); // stays false until the DFU completes
                        LOG.error("dfu init1" + hexFileName);
                    } else {
                        // A finished device is updated again only if its stored file name differs;
                        // for example, stored "a.zip" with current "b.zip" restarts it. If the
                        // flag was found only under a neighbouring address and this exact address
                        // has no file entry, it is treated as done.
                        if (dfuFileMap.containsKey(dfuDeviceAddress) && !dfuFileMap.get(dfuDeviceAddress).equals(hexFileName)) {
                            onDeviceSelected();
                            dfuServiceFlag = true;
                            dfuFlagMap.put(dfuDeviceAddress, false);
                            LOG.error("dfu init2" + hexFileName);
                        } else {
                            Log.d("dfu", "already completed for " + dfuDeviceAddress);
                        }
                    }
                    // after the decision, so an update just started counts as still running
                    new CheckConnectionFlag().execute();
                }
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_dfu);
        mFileType = 0;
        dfuFlagMap = loadMap();
        dfuFileMap = loadFileMap();
        // Starts the 18 second minimum that CheckConnectionFlag waits before ending DFU.
        dfuStartTimer = System.currentTimeMillis();
        ci = new CloudInterface(this);

        // Hook up progress listener
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        showDeviceScanningDialog();

        File rootFolder = Environment.getExternalStorageDirectory();
        final ApplicationSettings as = new ApplicationSettings(this);
        hexFileName = as.getAppSettingString(ApplicationSettings.STRING_DFU_HEX_NAME);
        fileMap = new HashMap<>();
        // For example, a setting of "fw.zip" gives "<external storage root>/fw.zip" as mFilePath.
        File hexFile = new File(rootFolder, hexFileName);
        mFilePath = hexFile.getPath();
        Log.d("breakCreate", hexFile.getPath() );

        LOG.error("dfu started");

        registerForLocalBroadcast();

    }

    private void registerForLocalBroadcast() {
        // Only the "DfuAdv" action reaches the receiver.
        IntentFilter dfuIntentFilter = new IntentFilter("DfuAdv");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                dfuIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both unregistrations stop broadcasts and DFU callbacks from reaching a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DATA_FILE_TYPE, mFileType);
        outState.putInt(DATA_FILE_TYPE_TMP, mFileTypeTmp);
        outState.putString(DATA_FILE_PATH, mFilePath);
        outState.putParcelable(DATA_FILE_STREAM, mFileStreamUri);
        outState.putString(DATA_INIT_FILE_PATH, mInitFilePath);
        outState.putParcelable(DATA_INIT_FILE_STREAM, mInitFileStreamUri);
        outState.putParcelable(DATA_DEVICE, mSelectedDevice);
        outState.putBoolean(DATA_STATUS, mStatusOk);
        // Bundle.putInt takes a primitive int, so the key is left out when mScope is null.
        if (mScope != null)
            outState.putInt(DATA_SCOPE, mScope);
        outState.putBoolean(DATA_DFU_COMPLETED, mDfuCompleted);
        outState.putString(DATA_DFU_ERROR, mDfuError);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // The condition holds only when mDfuCompleted is true and mDfuError is non-null at the
        // same time; then the library's notification is cancelled and both are reset.
        if (mDfuCompleted && mDfuError != null && (mDfuCompleted || mDfuError != null)) {
            final NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(DfuBaseService.NOTIFICATION_ID);
            mDfuCompleted = false;
            mDfuError = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    public void onDeviceSelected() {
        // Bonds are not kept, DFU is not forced, and the device sends a packet receipt
        // notification every 12 packets; the experimental buttonless service in Secure DFU is
        // enabled.
        final DfuServiceInitiator starter = new DfuServiceInitiator(dfuDeviceAddress)
                .setDeviceName(dfuDeviceName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // file type 0: automatic (zip package)
        if (mFileType == 0) {
            Log.d("break3", "check" + dfuDeviceAddress + dfuDeviceName + mFilePath + mScope);
            // The library gets both the stream Uri and the file path built in onCreate.
            starter.setZip(mFileStreamUri, mFilePath);
            if (mScope != null) {
                starter.setScope(mScope);
            }
        }
        // Runs the transfer in DfuService; progress arrives through mDfuProgressListener.
        starter.start(DfuActivity.this, DfuService.class);
    }

    /**
     * Run by the receiver after each decision on a broadcast; it ends DFU mode when no recorded
     * update is still pending.
     */
    public class CheckConnectionFlag extends AsyncTask<Void, Void, Void> {
        // taken on the main thread, which alone changes the map
        private final HashMap<String, Boolean> flags = new HashMap<>(dfuFlagMap);

        @Override
        protected Void doInBackground(final Void... params) {
           // 1000 * 60 * 30 / 100 = 18,000 ms, that is 18 seconds.
           long checkPeriod = 1000 * 60 * 30/100;
            Log.d("checkPeriod",checkPeriod+"");
            final ApplicationSettings settings = new ApplicationSettings(getApplicationContext());
            boolean flagValue = true;
            // flagValue stays true when the map is empty or every value is true; one false entry,
            // meaning an update started but not completed, keeps the activity open.
            for( Map.Entry<String, Boolean> m : flags.entrySet()){
                if (!m.getValue())
                    flagValue = false;
            }
                if (flagValue){
                    // This is checked only when a broadcast arrives, so without further broadcasts
                    // the activity stays open past the 18 seconds.
                    if (System.currentTimeMillis()-dfuStartTimer> checkPeriod) {
                        Log.d("stopping DFU", String.valueOf(true));
                        // DFU is switched off in settings before MainActivity is opened and this
                        // activity finished.
                        settings.setAppSetting(ApplicationSettings.BOOL_DFU_ENABLED, false);
                        Intent intent = new Intent(DfuActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            return null;
        }
    }

    public class UploadDFUMap extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... params) {
            // The post runs on the background thread; onPostExecute only logs on success and
            // nothing is retried on failure.
            return ci.postSynchronousToAzure(loadJSONMap());
        }

        @Override
        protected void onPostExecute(final Boolean check) {
            if (check){
                Log.d("deletingBackup", String.valueOf(check));
            }
        }
    }

    /**
     * method to calculate gatewayInfo JsonObject containing low level network info.
     * @param context -> application context
     * @return JsonOBject
     */
    public JSONObject formNetworkInfoJsonObject(Context context){
        final JSONObject gatewayNetInfo = new JSONObject();
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // With no active network the type stays "N/A" and no signal fields are added.
        String netType = "N/A";

        if(networkInfo != null) {
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                netType = "WiFI";

            }else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                netType = "Mobile";
            }else{
                netType = "Unrecognized";
            }
        }

        try{
            gatewayNetInfo.put("NetType", netType);
            // "WiFI" matches "Wifi" here only because the comparison ignores case.
            if(netType.equalsIgnoreCase("Wifi")){
                gatewayNetInfo.put("dBWifiSig", GatewayDeviceParameters.getWifiSignalStrength(context));
            }else if(netType.equalsIgnoreCase("Mobile") && networkInfo != null)
            {
                // The mobile branch adds the subtype name under lowercase "netType" beside
                // "NetType"; cell strength is added only when it is non-null.
                gatewayNetInfo.put("netType", networkInfo.getSubtypeName());
                Integer cellSigStrengh = GatewayDeviceParameters.getCellSignalStrength(context);
                if (cellSigStrengh != null) {
                    gatewayNetInfo.put("dBCellSig", cellSigStrengh);
                }
            }
        }catch(Exception e) {

        }

        return gatewayNetInfo;
    }

    /**
     * method to determine current battery status of the mobile gateway, returns two values -> charging and level in % charged
     * @param context
     */
    public static Pair<Boolean, Integer> getBatteryStatus(Context context) {
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

// Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

// Get battery level
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

// level in percent
        level = (int) Math.floor(level * 100.0 / scale);
        return Pair.create(isCharging, level);
    }

    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showToast(final int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    private boolean isDfuServiceRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Compares each running service's class name with DfuService's.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

   /**
    * Writes the whole map as one JSON string, for example {"AA:BB:CC:DD:EE:FF":true}; commit
    * writes synchronously.
    */
   private void saveMap(HashMap<String, Boolean> inputMap){

       SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("DfuMap", Context.MODE_PRIVATE);
       if (pSharedPref != null){
           JSONObject jsonObject = new JSONObject(inputMap);
           String jsonString = jsonObject.toString();
           SharedPreferences.Editor editor = pSharedPref.edit();
           // Removing and committing first, then putting and committing again, leaves only the new
           // string under the key.
           editor.remove("tag_map").commit();
           editor.putString("tag_map", jsonString);
           editor.commit();

       }
   }

    /**
     * Same as saveMap, but for the file map, under "file_map" in the "FileMap" preferences.
     */
    private void saveFileMap(HashMap<String, String> inputMap){

        SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("FileMap", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.remove("file_map").commit();
            editor.putString("file_map", jsonString);
            editor.commit();

        }
    }


    /**
     * A missing key yields "{}" and so an empty map; a parse or cast failure is logged and returns
     * the entries read so far.
     */
    private HashMap<String, Boolean> loadMap(){
        HashMap<String,Boolean> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("DfuMap", Context.MODE_PRIVATE);
        try{
            if (pSharedPref != null){
                String jsonString = pSharedPref.getString("tag_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Log.d("jsonMap", jsonObject + "");
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    // Values written by saveMap are JSON booleans, so this cast matches them.
                    Boolean value = (Boolean) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return outputMap;
    }

    /**
     * Reverse of saveFileMap, with the same fallbacks as loadMap.
     */
    private HashMap<String, String> loadFileMap(){
        HashMap<String,String> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("FileMap", Context.MODE_PRIVATE);
        try{
            if (pSharedPref != null){
                String jsonString = pSharedPref.getString("file_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Log.d("jsonMap", jsonObject + "");
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = (String) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return outputMap;
    }

    /**
     * Builds the upload payload: GwId, a UTC time string as GwTs, the battery percent as GwBat,
     * the stored file map under Data.DfuData, and the network info as GwNetInfo.
     */
    private JSONObject loadJSONMap(){
        SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("DfuMap", Context.MODE_PRIVATE);
        SharedPreferences fileMapPref = getApplicationContext().getSharedPreferences("FileMap", Context.MODE_PRIVATE);
        JSONObject dfuJSONObject = new JSONObject();
        String gwId = new ApplicationSettings(this).getAppSettingString(ApplicationSettings.STRING_GATEWAY_ID);
        JSONObject gwNetInfoJson = formNetworkInfoJsonObject(getApplicationContext());
        Pair<Boolean, Integer> btStatus = getBatteryStatus(getApplicationContext());
        try{
            if (pSharedPref != null){
                dfuJSONObject.put("GwId", gwId);
                dfuJSONObject.put("GwTs", Utils.getUtcDatetimeAsString());
                // Only the battery level goes in the payload; the charging flag in the pair is not
                // sent.
                dfuJSONObject.put("GwBat", btStatus.second);
                // Read from preferences, so the payload holds the map as last saved by
                // saveFileMap.
                String fileMapString = fileMapPref.getString("file_map", (new JSONObject()).toString());
                JSONObject dfuData = new JSONObject(fileMapString);
                JSONObject dataJsonObject = new JSONObject();

                dataJsonObject.put("DfuData", dfuData);
                dfuJSONObject.put("Data", dataJsonObject);
                if(gwNetInfoJson == null) dfuJSONObject.put("GwNetInfo", JSONObject.NULL);
                else dfuJSONObject.put("GwNetInfo", gwNetInfoJson);
                Log.d("jsonMap", dfuJSONObject + "");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return dfuJSONObject;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showDeviceScanningDialog() {
    }

}
