/*
 * Main screen of the app. It checks the stored login time and flags before letting a session
 * start; a passing session starts TagLinkService, shows an SBM fragment and the tab pager, and
 * keeps Bluetooth, network and location state visible in status views. The local-broadcast
 * receiver registered in onCreate is the hub: services and fragments send actions to it, and it
 * logs out, swaps fragments, opens DfuActivity, or uploads barcode and end-trip JSON through
 * CloudInterface on AsyncTasks. Three system receivers live from onResume to onPause, while the
 * local receiver and the Nordic DFU progress listener live from onCreate to onDestroy. Logout,
 * expired auth and device deletion all end in afterLogoutAPI, which stops the service, zeroes the
 * last-login time and opens OTPActivity.
 */
package com.cyvitix.smartLink.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.cyvitix.gateway_library.models.PostMessageData;
import com.cyvitix.gateway_library.utility.cloud.CloudInterface;
import com.cyvitix.gateway_library.utility.database.DatabaseHandler;
import com.cyvitix.smartLink.Adapter.TagAdapter;
import com.cyvitix.smartLink.AddBike;
import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.FetchAddressTask;
import com.cyvitix.smartLink.R;
import com.cyvitix.smartLink.RecordKeyFetch;
import com.cyvitix.smartLink.ResetRssiActivity;
import com.cyvitix.smartLink.SBMFragments.EnterSBmFragment;
import com.cyvitix.smartLink.SBMFragments.ShowSBMDetailsFragment;
import com.cyvitix.smartLink.SetGeofenceActivity;
import com.cyvitix.smartLink.TagLinkService;
import com.cyvitix.smartLink.Utils;
import com.cyvitix.smartLink.dfu.DfuActivity;
import com.cyvitix.smartLink.dfu.DfuService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the callback for RecordKeyFetch (started from the refresh menu item) and
 * FetchAddressTask (started in onCreate); each passes this activity in and later calls the
 * matching listener method.
 */
public class MainActivity extends AppCompatActivity implements RecordKeyFetch.FetchWhitelistListener, FetchAddressTask.FetchAddressListener {

    private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);
    /**
     * Public and mutable; each handled EndTripIntent swaps in a new empty map.
     */
    public HashMap<String, ArrayList<String>> ORDER_LIST = new HashMap<String, ArrayList<String>>();
    /**
     * Request codes for activity results; onActivityResult acts only on
     * RC_BARCODE_CAPTURE_END_TRIP.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private static final int RC_BARCODE_CAPTURE_END_TRIP = 9002;
    private static final int RC_BARCODE_ADD_ORDERS = 9003;
    private static final int RC_BARCODE_CAPTURE_KEYFOB = 9004;
    /**
     * Set again on each checkBluetoothStatus call. mBtReceiver reads its state, and
     * setPhoneSettings in onCreate sets it before onResume registers that receiver.
     */
    private BluetoothAdapter mBluetoothAdapter;

    private TextView  tvBluetoothStatus, tvNetworkStatus, title, tvNotification;
    private AppCompatImageView llBluetooth, llNetwork;
    private AppCompatButton locationEnableButton;
    private LinearLayout location_disabled_view;
    Button force_disconnect_button;
    private Menu menu;
    private ProgressDialog progressDialog;
    private ApplicationSettings applicationSettings;
    private CloudInterface ci;
    /**
     * mScope, mFileType, mFileStreamUri and mFilePath are read by onDeviceSelected; mScope is
     * applied only when non-null, and mFileType 0 selects the zip branch.
     */
    private Integer mScope;
    private int mFileType;
    private Uri mFileStreamUri;
    private String mFilePath;
    private String dfuDeviceAddress;
    /**
     * Wall-clock milliseconds at the moment the DFU process started; the listener logs elapsed
     * time against it on disconnect, completion, abort and error.
     */
    private long currentDFUTimer;
    /**
     * showTabs builds a new adapter only when the tab count changes; the Shipment_Created handler
     * sets the existing adapter on the pager again.
     */
    private TagAdapter tabsAdapter;
    private ViewPager viewPager;
    private HashMap<String, String> dfuFileMap;
    private HashMap<String,Boolean> dfuFlagMap;


    /**
     * Registered for connectivity changes in onResume. Both labels are refreshed, so every network
     * change also re-runs the Bluetooth check and its toast.
     */
    private final BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkStatus();
            checkBluetoothStatus();
        }
    };


    /**
     * Only the OFF and ON end states act; the TURNING_ON and TURNING_OFF broadcasts match neither
     * check. On ON it sends the in-process RestartServices broadcast through
     * LocalBroadcastManager.
     */
    private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    setBluetoothStatusOff();
                    Toast.makeText(MainActivity.this, "Require bluetooth connection for uploading Tag Data", Toast.LENGTH_SHORT).show();
                }
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
                    setBluetoothStatusOn();
                    Intent restartServices = new Intent("RestartServices");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(restartServices);
                    Log.d("BluetoothMain","MainActivity");
                }

            }
        }
    };

    /**
     * Looks at the GPS provider alone, whereas the onCreate and onResume checks accept either GPS
     * or network location as enabled.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // String.matches takes a regular expression; the exact action string still matches
            // because each dot there matches any character, including a dot.
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED"))
            {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    Toast.makeText(getApplicationContext(), "Turn on location to scan sensors", Toast.LENGTH_LONG).show();
                    location_disabled_view.setVisibility(View.VISIBLE);

                }
                else
                {
                    location_disabled_view.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Order matters. Views are bound and the status checks run first. The session gate may then
     * finish the activity, and the early return stops that case before the service start, the
     * receivers and the DFU listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Only a toast is shown; the activity keeps running without BLE.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE Not Supported. Shutting down", Toast.LENGTH_LONG).show();
        }

        title = findViewById(R.id.application_title);
        title.setText("SmartLink 4.22");

        tvBluetoothStatus = findViewById(R.id.tv_bt_status);
        tvNetworkStatus = findViewById(R.id.tv_net_status);
        tvNotification=findViewById(R.id.tv_notification);
        locationEnableButton=findViewById(R.id.location_enable);
        location_disabled_view=findViewById(R.id.location_disabled_view);
        llBluetooth = findViewById(R.id.ll_bluetooth_icon);
        llNetwork = findViewById(R.id.ll_network_icon);
        force_disconnect_button = findViewById(R.id.force_disconnect);
        progressDialog = new ProgressDialog(this);
        // Runs before applicationSettings exists, and it can finish the activity when the device
        // has no Bluetooth adapter.
        setPhoneSettings();

        applicationSettings = new ApplicationSettings(this);

        // LONG_LOGOUT is stored in minutes; multiplying by 60 gives seconds, matching currentTime.
        // Example: 30 gives 1800, and a last login at 1000 with now at 2900 gives 1900 > 1800, so
        // the OTP screen opens.
        long newLogout = applicationSettings.getAppSetting(ApplicationSettings.LONG_LOGOUT)*60L;
        long currentTime = System.currentTimeMillis()/1000L;
        long lastLogin = applicationSettings.getAppSetting(ApplicationSettings.LONG_LAST_LOGIN);

        Log.d("currentTime", ""+currentTime);
        Log.d("last login", lastLogin+" "+currentTime);

        // Three separate reasons send the user to OTPActivity: idle time beyond the logout window
        // (checked here without BOOL_LOGOUT, unlike onResume), an expired auth flag, or a
        // deleted-device flag.
        if(currentTime - lastLogin > newLogout) {
            Intent intent = new Intent(MainActivity.this, OTPActivity.class);
            // CLEAR_TOP removes activities above an existing OTPActivity in the task; the finish()
            // that follows removes this one too.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Log.d("MainActivity", "ToStartOTPActivity1");
            finish();
        }
        else if(applicationSettings.getAppSettingBoolean(ApplicationSettings.BOOL_AUTH_EXPIRED)){
            Intent intent = new Intent(MainActivity.this, OTPActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Log.d("MainActivity", "ToStartOTPActivity2");
            finish();
        }
        else if(applicationSettings.getAppSettingBoolean(ApplicationSettings.BOOL_IOT_DEVICE_DELETED)){
            Intent intent = new Intent(MainActivity.this, OTPActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Log.d("MainActivity", "ToStartOTPActivity3");
            finish();
        }
        else{
            // Sliding window: each pass moves the last-login time to now, so the timeout counts
            // from the latest visit rather than from the OTP login.
            applicationSettings.setAppSetting(ApplicationSettings.LONG_LAST_LOGIN,currentTime);
            Toolbar toolbar = findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            viewPager = findViewById(R.id.view_pager);
            // Uses the tab setting stored now; onAddressFetched calls showTabs again once
            // FetchAddressTask reports back.
            showTabs();

            Log.d("MainActivityCloud", "CloudInterface");

            // ci must exist before onClickRetry, whose DataUploadTask reads stored post messages
            // through it on a pool thread.
            ci = new CloudInterface(this);
            onClickRetry();
            // The customer's server address and config are stored by the task on each session start.
            new FetchAddressTask(applicationSettings.getAppSettingString(ApplicationSettings.STRING_COMPANY_NAME),
                    applicationSettings.getAppSettingString(ApplicationSettings.STRING_MOBILE_NUMBER),
                    applicationSettings.getAppSettingString(ApplicationSettings.STRING_LOGIN_USERNAME), "", 0, this).execute();

            if (applicationSettings.getAppSettingBoolean(ApplicationSettings.BOOL_BARCODE_MATCH_ENABLED)){
                Log.d("serviceCheck","true");
            }

            // Location counts as off only when both GPS and network providers are disabled; a
            // provider check that throws leaves that provider counted as disabled.
            LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                System.out.println(gps_enabled+"gps"+" "+" call");
            } catch (Exception ex) {
            }
            try {
               network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
               System.out.println(network_enabled+"network"+" call");
            } catch (Exception ex) {
            }

            if(!gps_enabled && !network_enabled){
                Toast.makeText(this, "turn on location to scan sensors", Toast.LENGTH_LONG).show();
                location_disabled_view.setVisibility(View.VISIBLE);
            }
            else{
                location_disabled_view.setVisibility(View.GONE);
            }
        }
        // The user was just sent to OTPActivity: nothing of the session starts.
        if (isFinishing()) {
            return;
        }
        // 0 selects the zip branch in onDeviceSelected.
        mFileType = 0;


        // Starts TagLinkService and adds an SBM fragment; one second later the activity finishes
        // if the service is not running.
        onClickSync();
        locationEnableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        // Registered once per creation and removed in onDestroy, so local broadcasts are handled
        // even while the activity is paused.
        registerForLocalBroadcast();
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        Log.d("onCreate", "true");

        // Hidden at start; SBM views and the visibledisconnectbutton action show it. A tap puts up
        // a non-cancelable dialog that stays until the forcedisconnectedsbm handler cancels it.
        force_disconnect_button.setVisibility(View.GONE);
        force_disconnect_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage("Disconnecting");
                progressDialog.setCancelable(false);
                force_disconnect_button.setVisibility(View.GONE);
                Intent intent = new Intent("forcedisconnect");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });

        // The firmware archive is looked up where DfuActivity reads it (the external storage
        // root). Only its path is kept, and a missing file is merely logged.
        File newFile = new File(Environment.getExternalStorageDirectory(), hexFileName);
        Log.d("FilePath", getFilesDir().getAbsolutePath());
        // Only the path is stored; onDeviceSelected hands it to the DFU starter.
        mFilePath = newFile.getAbsolutePath();
        if(newFile.isFile()){
            Log.d("Absolute path", newFile.getAbsolutePath() +" File.getPath() -> "+newFile.getPath());
        }else{
            Log.d("Absolute path", "Not found");
        }
    }



    /**
     * Unlike onCreate, the idle timeout applies here only when BOOL_LOGOUT is set, and the
     * auth-expired and device-deleted flags are not checked. The receivers are registered even
     * when finish() was just called, keeping them paired with the unregister calls in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A local instance shadows the field; both read the same stored settings.
        ApplicationSettings applicationSettings = new ApplicationSettings(this);
        Log.d("ShipmentList","resumed");
        Log.d("onResume","true");

        long currentTime = System.currentTimeMillis()/1000L;
        long lastLogin = applicationSettings.getAppSetting(ApplicationSettings.LONG_LAST_LOGIN);
        // minutes, in seconds as onCreate counts them
        long newLogout = applicationSettings.getAppSetting(ApplicationSettings.LONG_LOGOUT)*60L;
        boolean logoutEnabled = applicationSettings.getAppSettingBoolean(ApplicationSettings.BOOL_LOGOUT);

        Log.d("currentTime", currentTime+"");
        Log.d("last login", lastLogin+"");

        if(currentTime - lastLogin > newLogout && logoutEnabled) {
            Intent intent = new Intent(MainActivity.this, OTPActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.d("OTPActivity", "onResume1");
            startActivity(intent);
            finish();
        }
        else{
            applicationSettings.setAppSetting(ApplicationSettings.LONG_LAST_LOGIN,currentTime);
            Toolbar toolbar = findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);

            Log.d("MainActivityCloud", "CloudInterface");

            // A new CloudInterface replaces the field on every resume. Background tasks read the
            // field when they run, so they use whichever instance is current at that moment.
            ci = new CloudInterface(this);

            // Same rule as onCreate: off only when both providers are disabled or their checks
            // throw.
            LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                System.out.println(gps_enabled+"gps"+" call");
            } catch (Exception ex) {
            }
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                System.out.println(network_enabled+"network"+" call");
            } catch (Exception ex) {
            }

            if(!gps_enabled && !network_enabled){
                Toast.makeText(this, "turn on location to scan sensors", Toast.LENGTH_LONG).show();
                location_disabled_view.setVisibility(View.VISIBLE);
            }
            else{
                location_disabled_view.setVisibility(View.GONE);
            }
        }

        // Registered here and unregistered in onPause, so system broadcasts are handled only while
        // the screen is in front.
        registerReceiver(mBtReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));

        Log.d("PAIR_KEYFOB_",""+ApplicationSettings.PAIR_KEYFOB_AFTER_SBM_CONNECT);
        // getIntent() returns the intent that started this activity; the extra is removed once
        // handled, so a later resume shows the SBM as it is then.
        if(getIntent().hasExtra("sbm_disconnected")){
            // Removing the extra keeps a later resume from repeating this reset.
            getIntent().removeExtra("sbm_disconnected");
            // Every current fragment is removed, each in its own transaction, before the entry
            // fragment replaces the container.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for(Fragment fragment : fragments){
                if(fragment != null){
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
            EnterSBmFragment esbm = new EnterSBmFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_fragment, esbm,"enter sbm fragment");
            transaction.commit();
        }
        else {

            // With pairing pending and no barcode scan, SBM details and the disconnect button are
            // shown; with no pairing and no scan, the entry fragment is shown; while a barcode
            // scan is flagged, the fragments are left as they are.
            if (ApplicationSettings.PAIR_KEYFOB_AFTER_SBM_CONNECT && !ApplicationSettings.BARCODE_SCAN) {
                Log.d("onResume", "ShowSBM");
                force_disconnect_button.setVisibility(View.VISIBLE);
                ShowSBMDetailsFragment sbmDetails = new ShowSBMDetailsFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container_fragment, sbmDetails, "show sbm fragment");
                transaction.commit();
            } else {
                Log.d("onResume", "EnterSBM");
                if (!ApplicationSettings.BARCODE_SCAN) {
                    force_disconnect_button.setVisibility(View.GONE);
                    EnterSBmFragment esbm = new EnterSBmFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container_fragment, esbm, "enter sbm fragment");
                    transaction.commit();
                }
            }
        }
        // BARCODE_SCAN is a one-shot static flag: it skips the fragment swap on one resume and is
        // cleared here, so the next resume swaps again.
        if(ApplicationSettings.BARCODE_SCAN){
            ApplicationSettings.BARCODE_SCAN = false;
        }

    }

    /**
     * Must mirror the three registerReceiver calls in onResume; unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(mBtReceiver);
        unregisterReceiver(mNetReceiver);
        unregisterReceiver(gpsReceiver);
        super.onPause();
    }

    /**
     * Removes the local receiver and DFU listener added in onCreate, which registers them only
     * when the session check passes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    /**
     * Items are addressed by position in menu_main, so reordering that menu changes which entries
     * are hidden. Only index 3 can be shown, when BOOL_LOGOUT is set; every other index touched
     * here ends up hidden in every case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        Log.d("onMenu","show");
        boolean barcodeMode = applicationSettings.getAppSettingBoolean(ApplicationSettings.BOOL_BARCODE);
        boolean isUnderUI = applicationSettings.getAppSettingBoolean(ApplicationSettings.BOOL_UI);
        boolean logout = applicationSettings.getAppSettingBoolean(ApplicationSettings.BOOL_LOGOUT);
        if(barcodeMode) {
            menu.getItem(1).setVisible(false);
            menu.getItem(0).setVisible(false);
        }
        else{
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        }

        // Kept for the delayed callbacks in onOptionsItemSelected, which look items up by id.
        this.menu = menu;

        if(logout) {
            menu.getItem(3).setVisible(true);
        }
        else{
            menu.getItem(3).setVisible(false);
        }
        menu.getItem(4).setVisible(false);
        menu.getItem(2).setVisible(false);
        menu.getItem(5).setVisible(false);
        menu.getItem(6).setVisible(false);
        menu.getItem(7).setVisible(false);
        // May put a location-permission notice into tvNotification.
        setMenuItems();
        return true;
    }


    /**
     * The sync and barcode items store the opposite BOOL_BARCODE mode, then after Utils.delay(1,
     * ...) start a fresh MainActivity and finish this one, so onCreate and the menu are rebuilt
     * for that mode.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sync:
                applicationSettings.setAppSetting(ApplicationSettings.BOOL_BARCODE,false);
                // Sync mode starts TagLinkService again and adds the SBM fragment before the
                // restart.
                onClickSync();
                Utils.delay(1, new Utils.DelayCallback() {
                    @Override
                    public void afterDelay() {

                        menu.findItem(R.id.barcode).setVisible(true);
                        item.setVisible(false);
                        startActivity(new Intent(getApplicationContext(),MainActivity.class));
                        finish();
                    }
                });
                break;

            case R.id.barcode:
            {
                applicationSettings.setAppSetting(ApplicationSettings.BOOL_BARCODE,true);
                // Barcode mode stops the tag service before the restart.
                stopService(new Intent(this, TagLinkService.class));
                Utils.delay(1, new Utils.DelayCallback() {
                    @Override
                    public void afterDelay() {
                        menu.findItem(R.id.sync).setVisible(true);
                        item.setVisible(false);
                        startActivity(new Intent(getApplicationContext(),MainActivity.class));
                        finish();
                    }
                });
            }

            break;

            case R.id.refresh:
                // The result arrives in onWhitelistFetched, which restarts this activity whatever
                // the outcome.
                new RecordKeyFetch(this).execute((Void) null);
                break;

            case R.id.retry:
                // The retry item hides itself; DataUploadTask writes the result into
                // tvNotification.
                item.setVisible(false);
                onClickRetry();
                break;

            case R.id.addBike:
                Intent addBike =new Intent(this, AddBike.class);
                startActivity(addBike);
                break;

            case R.id.logout:
                onClickLogout();
                break;

            case R.id.resetRssi:
                Intent resetRssi =new Intent(this, ResetRssiActivity.class);
                startActivity(resetRssi);
                break;

            case R.id.setGeofence:
                Intent setGeofence =new Intent(this, SetGeofenceActivity.class);
                startActivity(setGeofence);
                break;


        }
        // Every case ends here, so handled items also return the superclass result.
        return super.onOptionsItemSelected(item);
    }



    /**
     * REFRESH_TOKEN_FLAG is set before the dialog and the network call. OnLogoutCall ends in
     * afterLogoutAPI whether the server call completes or throws.
     */
    private void onClickLogout() {
        ApplicationSettings.REFRESH_TOKEN_FLAG = true;
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Logging Out");
        new OnLogoutCall().execute((Void) null);
    }

    /**
     * Common end of every logout path. Writing 0 to LONG_LAST_LOGIN makes currentTime - 0 exceed
     * any logout window shorter than the current epoch seconds, so the next onCreate goes to
     * OTPActivity even when no flag is set.
     */
    private void afterLogoutAPI(){

        stopService(new Intent(this, TagLinkService.class));
        Intent intent = new Intent(MainActivity.this, OTPActivity.class);
        Log.d("OTPActivity", "onClickLogout");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ApplicationSettings applicationSettings = new ApplicationSettings(this);
        applicationSettings.setAppSetting(ApplicationSettings.LONG_LAST_LOGIN,0L);
        finish();
    }



    // Handles the local broadcasts registered in registerForLocalBroadcast().
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Each branch tests a different action, so at most one branch acts on a given intent.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Restarts the screen with the intent it was launched with.
            if ("ServiceStopMessage".equals(intent.getAction())){
                finish();
                startActivity(getIntent());
            }

            if("Auth_Expired".equals(intent.getAction())){
                // The next login re-creates the PIN (OTPActivity's expired-auth path).
                applicationSettings.setAppSetting(ApplicationSettings.BOOL_AUTH_EXPIRED, true);
                Toast.makeText(getApplicationContext(),"Session will be logged out in 1min",Toast.LENGTH_LONG).show();
                Log.d("logging_out", "auth_expired");

               // afterLogoutAPI runs once Utils.delay(70, ...) calls back; the toast warns about
               // it beforehand.
               Utils.delay(70, new Utils.DelayCallback() {
                    @Override
                    public void afterDelay() {
                        afterLogoutAPI();
                    }
                });
            }

            // A refresh-token expiry logs out at once, with no flag and no delay.
            if("refresh_Token_Expired".equals(intent.getAction())){
                afterLogoutAPI();
            }

            if("Shipment_Created".equals(intent.getAction())){
                // Setting the adapter again makes the pager populate its pages anew.
                viewPager.setAdapter(tabsAdapter);
                Toast.makeText(getApplicationContext(),"SHIPMENT CREATED",Toast.LENGTH_SHORT).show();
            }

            if("Device_deleted".equals(intent.getAction())){
                // The next login starts again from the OTP.
                applicationSettings.setAppSetting(ApplicationSettings.BOOL_IOT_DEVICE_DELETED, true);
                Toast.makeText(getApplicationContext(),"Session will be logged out in 1min",Toast.LENGTH_LONG).show();
                Log.d("logging_out", "device_deleted");
                Utils.delay(70, new Utils.DelayCallback() {
                    @Override
                    public void afterDelay() {
                        afterLogoutAPI();
                    }
                });
            }
            if("visibledisconnectbutton".equals(intent.getAction())){
                // Only the presence of hide_button matters, not its value: present hides the
                // button, absent shows it.
                if(intent.hasExtra("hide_button")){
                    force_disconnect_button.setVisibility(View.GONE);
                }else{
                    force_disconnect_button.setVisibility(View.VISIBLE);
                }

            }

            if("startTaglinkService".equals(intent.getAction())){
                Log.d("TagLinkStarting","cameHere");
                // The service is started only when Utils.isServiceRunning reports it stopped; from
                // Android O on it is started as a foreground service.
                boolean serviceRunning = Utils.isServiceRunning(MainActivity.this, TagLinkService.class);
                Intent taglinkService = new Intent(MainActivity.this,TagLinkService.class);
                if (!serviceRunning) {
                    Log.d("TagLinkStarting","startedTaglink");
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(taglinkService);
                    } else {
                        startService(taglinkService);
                    }
                }


            }

            if("forcedisconnectedsbm".equals(intent.getAction())){
                // Either outcome cancels the disconnect dialog; the timeout_disconnect extra only
                // chooses the toast text.
                progressDialog.cancel();
                if(intent.hasExtra("timeout_disconnect")){
                    Toast.makeText(getApplicationContext(), "Failed to connect to SBM.Please try Again", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getApplicationContext(), "SBM DISCONNECTED", Toast.LENGTH_LONG).show();
                }
                // Every fragment is removed, then the entry fragment is added rather than
                // replaced.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();

                for(Fragment fragment : fragments){
                    if(fragment != null){
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                }
                EnterSBmFragment esbm = new EnterSBmFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container_fragment, esbm,"enter sbm fragment");
                transaction.commit();
            }

            // A device in DFU mode is updated when DFU is enabled and a firmware file is named.
            if("DfuAdv".equals(intent.getAction()) && !dfuServiceFlag
                    && applicationSettings.getAppSettingBoolean(com.cyvitix.gateway_library.constants.ApplicationSettings.BOOL_DFU_ENABLED)
                    && !applicationSettings.getAppSettingString(com.cyvitix.gateway_library.constants.ApplicationSettings.STRING_DFU_HEX_NAME).isEmpty()) {
                // dfuServiceFlag, true while a DFU runs, keeps further DfuAdv broadcasts from
                // opening DfuActivity again; SINGLE_TOP reuses that activity when it is already on
                // top.
                startActivity(new Intent(MainActivity.this, DfuActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }

            if("UploadIntent".equals(intent.getAction())){
                // Only logs; the flag is looked at only while some view holds focus.
                boolean uploadFlag = intent.getBooleanExtra("UPLOAD_FLAG",false);
                if(uploadFlag && getCurrentFocus() != null){
                    Log.d("datauploadS","true");
                }
                else{
                    if(getCurrentFocus() != null){
                        Log.d("datauploadS","false");
                    }
                }
            }

            if("BarcodeIntent".equals(intent.getAction())){
                Log.d("index","true");
                // -1 when no position extra was sent; the value is only logged.
                int index = intent.getIntExtra("position",-1);
                Log.d("barAddress",intent.getStringExtra("address"));
                Log.d("index", index+"");

                // The upload JSON combines the intent extras with the last known location fields
                // held statically in ApplicationSettings. If any step throws, the fields added so
                // far are still uploaded.
                JSONObject jsonObject = new JSONObject();
                try{
                    String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    String mMob = applicationSettings.getAppSettingString(ApplicationSettings.STRING_MOBILE_NUMBER);
                    long unxTimestamp = System.currentTimeMillis()/1000L;
                    jsonObject.put("unixTimestamp", unxTimestamp);
                    // Formed as taglink-, the ANDROID_ID, a dash, then the stored mobile number.
                    jsonObject.put("android_id", "taglink-" + android_id + "-" + mMob);
                    jsonObject.put("deviceId", intent.getStringExtra("address"));
                    jsonObject.put("clientId", intent.getStringExtra("clientId"));

                    jsonObject.put("scanType",intent.getStringExtra("scanType"));
                    jsonObject.put("Accu", ApplicationSettings.LAST_KNOWN_ACCURACY);
                    jsonObject.put("Prov", ApplicationSettings.LAST_KNOWN_PROVIDER);
                    // A missing barcode extra is sent as JSON null rather than being left out.
                    if(intent.hasExtra("barcode"))
                        jsonObject.put("barcode",intent.getStringExtra("barcode"));
                    else
                        jsonObject.put("barcode",JSONObject.NULL);
                    jsonObject.put("Lat", ApplicationSettings.LAST_KNOWN_LATITUDE);
                    jsonObject.put("Long", ApplicationSettings.LAST_KNOWN_LONGITUDE);
                    jsonObject.put("locUnixTimestamp", ApplicationSettings.LAST_KNOWN_LOC_TIMESTAMP);

                    TelephonyManager tMgr =(TelephonyManager)MainActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                    // The IMEI goes along only with READ_PHONE_STATE; the upload runs either way.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        String imei = tMgr.getDeviceId();
                        if (imei != null) {
                            jsonObject.put("imeiId",imei);
                        }
                    }
                    Log.d("barcodeObj",jsonObject+" ");
                }
                catch (Exception ex){

                }
                new BarcodeUploadTask(jsonObject).execute();
            }

            // Only clientId is sent. ORDER_LIST is replaced by an empty map before the upload
            // starts, so it is empty whatever the upload returns.
            if("EndTripIntent".equals(intent.getAction())){
                Log.d("index","true");

                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("clientId",intent.getStringExtra("clientId"));

                    Log.d("barcodeObj",jsonObject+" ");
                }
                catch (Exception ex){

                }
                ORDER_LIST = new HashMap<>();
                new EndTripTask(jsonObject).execute();
            }
        }
    };

    /**
     * True from onDfuProcessStarting until completion, abort or error; the DfuAdv handler checks
     * it.
     */
    private boolean dfuServiceFlag = false;
    /**
     * Archive name at the external storage root; field initializers run before onCreate, which
     * builds mFilePath from it.
     */
    private String hexFileName = "sbmzip.zip";
    /**
     * Registered through DfuServiceListenerHelper in onCreate and removed in onDestroy. The
     * progress dialog is shown on each progress update and cancelled on completion, abort or
     * error.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {

            Log.d("DFU_connecting", deviceAddress);

            LOG.error("DFU_Connecting" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            // Set before any progress arrives, so a DfuAdv broadcast during the update does not
            // open DfuActivity again.
            dfuServiceFlag = true;
            currentDFUTimer = System.currentTimeMillis();
            Log.d("DFU_starting", deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {

            Log.d("DFU_enabling", deviceAddress);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {

            Log.d("DFU_validating", deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.d("DFU_disconecting time", (System.currentTimeMillis()-currentDFUTimer)+"");
            Log.d("DFU_disconnecting", deviceAddress);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {

            // Clearing the flag allows the next DfuAdv broadcast to start DfuActivity again.
            dfuServiceFlag = false;
            progressDialog.cancel();
            Toast.makeText(getApplicationContext(), "DFU Completed", Toast.LENGTH_LONG).show();
            Log.d("DFU_complete time", (System.currentTimeMillis()-currentDFUTimer)+"");
            Log.d("DFU_completed", deviceAddress);
            LOG.error("Completed" + deviceAddress);

        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            dfuServiceFlag = false;
            progressDialog.cancel();
            Log.d("DFU_abortTime", (System.currentTimeMillis()-currentDFUTimer)+"");
            Log.d("DFU_aborted", deviceAddress);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Called on every percentage change; showing an already visible dialog keeps the same
            // dialog, and only the message is updated.
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(percent+"% In Progress");
            Log.d("DFU_progress", "progress: " + percent + "% speed:" + speed + " average speed" + avgSpeed + "current part, total part:" + currentPart + " " + partsTotal);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Errors clear the flag like an abort does, so a later DfuAdv broadcast can try again.
            dfuServiceFlag = false;
            progressDialog.cancel();
            Log.d("DFU_errorTime", (System.currentTimeMillis()-currentDFUTimer)+"");
            Log.e("DFU_error", message + " " + deviceAddress + ", " + errorType);
            LOG.error("error" + message);

        }

    };

    /**
     * Registers the local broadcast actions handled by mMessageReceiver.
     */
    private void registerForLocalBroadcast(){
        // Each action tested in mMessageReceiver has to be added here, or its branch never runs.
        IntentFilter messageFilter = new IntentFilter("ServiceStopMessage");
        messageFilter.addAction("BarcodeIntent");
        messageFilter.addAction("Auth_Expired");
        messageFilter.addAction("refresh_Token_Expired");
        messageFilter.addAction("Shipment_Created");
        messageFilter.addAction("Device_deleted");
        messageFilter.addAction("UploadIntent");
        messageFilter.addAction("EndTripIntent");
        messageFilter.addAction("visibledisconnectbutton");
        messageFilter.addAction("forcedisconnectedsbm");
        messageFilter.addAction("startTaglinkService");
        messageFilter.addAction("DfuAdv");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, messageFilter);
    }


    // Updates the bluetooth and network status views.
    private void setPhoneSettings() {
        checkBluetoothStatus();
        checkNetworkStatus();
        System.out.println("SetPhoneSettingsCalled");
    }

    /**
     * Reads the adapter again on every call. A null adapter finishes the activity and returns
     * before any label is set.
     */
    private void checkBluetoothStatus() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth Not Supported. Shutting down", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (mBluetoothAdapter.isEnabled()) {
            setBluetoothStatusOn();
        }
        else {
            setBluetoothStatusOff();
            Toast.makeText(MainActivity.this, "Require bluetooth connection for uploading Tag Data", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the legacy NetworkInfo API; a connection that is still connecting counts as up. No
     * active network counts as down and shows a toast, including on every connectivity broadcast.
     */
    private void checkNetworkStatus() {

        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connected = info != null && info.isConnectedOrConnecting();

        if (connected) {
            setNetworkOn();
        }
        else {
            setNetworkOff();
            Toast.makeText(MainActivity.this, "Require network connection for uploading Tag Data", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Its only effect: when Utils.hasPermissions reports the fine and coarse location permissions
     * are not both granted, a notice goes into tvNotification.
     */
    public void setMenuItems(){

        boolean locationPermission;
        locationPermission = Utils.hasPermissions(this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

            if(!Utils.isServiceRunning(this, TagLinkService.class) && locationPermission){

            }
                 else{
                     if(!locationPermission)
               {
                 tvNotification.setText("Application requires location permission to function. Enable permission and restart the application");

               }
            }
    }

    /**
     * Starts the service, then adds a fragment chosen by PAIR_KEYFOB_AFTER_SBM_CONNECT. It uses
     * add rather than replace, so each call puts one more fragment into the container.
     */
    public void  onClickSync(){
        Log.d("onClickSync","started");
        Log.d("PAIR_KEYFOB_onCreate", "" + ApplicationSettings.PAIR_KEYFOB_AFTER_SBM_CONNECT);
        Intent taglinkService = new Intent(this,TagLinkService.class);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(taglinkService);
        } else {
            startService(taglinkService);
        }

        if(ApplicationSettings.PAIR_KEYFOB_AFTER_SBM_CONNECT){
            Log.d("onResumeClick", "SBMFragmnet123");
            ShowSBMDetailsFragment sbmDetails = new ShowSBMDetailsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container_fragment, sbmDetails,"show sbm fragment");
            transaction.commit();
        }
        else{
            Log.d("onResumeClick", "EnterSbm123");
            EnterSBmFragment esbm = new EnterSBmFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container_fragment, esbm,"enter sbm fragment");
            transaction.commit();
        }
           // A Handler built on the main thread posts back to it, so the toast and finish run on
           // the UI thread.
           Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.isServiceRunning(MainActivity.this, TagLinkService.class))
                    {
                        Toast.makeText(MainActivity.this, "Unable to start service", Toast.LENGTH_LONG).show();
                        finish();
                    }

                }
            }, 1000);


    }

    /**
     * executeOnExecutor with the thread pool runs this task in parallel with other AsyncTasks
     * instead of on the default serial executor.
     */
    public void onClickRetry() {
        new MainActivity.DataUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setBluetoothStatusOff() {
        tvBluetoothStatus.setText("Off");
    }

    private void setBluetoothStatusOn() {
        tvBluetoothStatus.setText("On");
    }

    private void setNetworkOff() {tvNetworkStatus.setText("Down"); }

    private void setNetworkOn() { tvNetworkStatus.setText("Up"); }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A tag row's end-trip scan hands back the tag's extras; a backed-out scan has none. This
        // screen's own receiver ends the trip, once, whatever other main screens are open.
        if (requestCode == RC_BARCODE_CAPTURE_END_TRIP && data != null) {
            // The scan result's extras become the EndTripIntent extras, so clientId reaches the
            // end-trip JSON.
            mMessageReceiver.onReceive(this, new Intent("EndTripIntent").putExtras(data));
        }
    }


    /**
     * Holds the JSON built in the BarcodeIntent handler; the upload runs off the UI thread, and
     * the toast reflects its Boolean result.
     */
    private class BarcodeUploadTask extends AsyncTask<Void, Void, Boolean>{
        JSONObject jsonObject;

        BarcodeUploadTask(JSONObject jsonObject){
            this.jsonObject = jsonObject;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            return ci.uploadTagBarcodeDetails(this.jsonObject);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result) {
                    Toast.makeText(getApplicationContext(), "Tag Barcode Uploaded", Toast.LENGTH_SHORT).show();
            }
            else {
                    Toast.makeText(getApplicationContext(), "Tag Barcode Upload Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the clientId-only JSON off the UI thread and toasts whether the end-trip upload
     * returned true.
     */
    private class EndTripTask extends AsyncTask<Void, Void, Boolean>{
        JSONObject jsonObject;

        EndTripTask(JSONObject jsonObject){
            this.jsonObject = jsonObject;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            return ci.uploadEndTripDetails(this.jsonObject);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result) {
                Toast.makeText(getApplicationContext(), "End Trip Details Sent", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "End Trip Failed", Toast.LENGTH_SHORT).show();        }
        }
    }

    /**
     * Deletes all stored post messages only after postBackupToCloud returns true, so a failed
     * backup keeps the local rows.
     */
    public class UploadBackup  extends AsyncTask<Void,Void,Boolean> {
        private DatabaseHandler databaseHandler;
        private Context context;

        public UploadBackup(Context context){
            this.context = context;

            // The handler is created on the calling thread in the constructor and used later in
            // onPostExecute.
            databaseHandler = new DatabaseHandler(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            return ci.postBackupToCloud();
        }

        @Override
        protected void onPostExecute(Boolean result){
            if(result){

                Log.d("deletingBackup",""+result);
                databaseHandler.deleteAllPostMessageData();
            }
        }



    }

    /**
     * Parses each stored message string as JSON and skips any that fail, then posts the rest in
     * one synchronous call. Example: three stored rows with one malformed give a list of two. A
     * null list from getAllPostMessages still posts an empty list.
     */
    private class DataUploadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            List<PostMessageData> postMessages = ci.getAllPostMessages();
            List<JSONObject> messages = new ArrayList<>();
            if(postMessages!=null) {
                for (PostMessageData messageData : postMessages) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(messageData.getPostMessage());
                        messages.add(jsonObject);
                    }
                    catch (JSONException e){

                    }

                }
            }

            return ci.postSynchronousToCloud(messages);

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                 tvNotification.setText("Successfully uploaded data");
            }
            else {
                tvNotification.setText("Failed to upload data");
            }

        }
    }

    @Override
    public void onAddressFetched(String mobileNumber) {
        Log.d("addressFetched", mobileNumber);
        showTabs();
    }

    /** The bikes tab (0) always, the shipments tab (1) while the customer's config shows it. */
    private void showTabs() {
        // Example: BOOL_SHIPMENT_VIEW true gives 2; if the adapter already has 2 tabs nothing is
        // rebuilt. The isDestroyed check covers a callback that arrives after the activity is
        // gone.
        int tabs = applicationSettings.getAppSettingBoolean(ApplicationSettings.BOOL_SHIPMENT_VIEW) ? 2 : 1;
        if (!isDestroyed() && (tabsAdapter == null || tabsAdapter.getCount() != tabs)) {
            tabsAdapter = new TagAdapter(getSupportFragmentManager(), tabs);
            viewPager.setAdapter(tabsAdapter);
        }
    }

    @Override
    public void onWhitelistFetched(boolean result) {
        // The result is ignored: a new MainActivity is started in either case, in place of this one.
        MainActivity.this.startActivity(new Intent(MainActivity.this, MainActivity.class));
        // finish() after startActivity leaves the new instance in place of this one in the task.
        finish();
        Log.d("TestWhite","true");
    }

    /**
     * Posts to the logout endpoint with the refresh token in the path and the access token as a
     * Bearer header. It returns 2 for every completed call, whatever the status code or JSON, and
     * 3 when the request or parsing throws; onPostExecute logs out locally in both cases and
     * differs only in the toast.
     */
    private class OnLogoutCall extends AsyncTask<Void, Void, Integer> {
        private final OkHttpClient client = new OkHttpClient.Builder().build();

        @Override
        protected Integer doInBackground(Void... params) {

            String refToken = applicationSettings.getAppSettingString(ApplicationSettings.REFRESH_TOKEN);
            String accToken = applicationSettings.getAppSettingString(ApplicationSettings.ACCESS_TOKEN);
            // A zero-length body with no media type; OkHttp requires a non-null body for POST.
            RequestBody formBody = RequestBody.create(null, new byte[0]);
            Request request = new Request.Builder()
                    .url("https://api.fleet-gateway.example/external/auth/logout/"+refToken)
                    .addHeader("Authorization", "Bearer "+accToken)
                    .method("POST", formBody)
                    .build();

            // try-with-resources closes the response on every path, including the early returns.
            try (Response response = client.newCall(request).execute()) {
                Log.d("ResponseLogout","status code: "+response.code());
                if(response.code() == 200) {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Log.d("ResponseBodyLogout",""+jsonObject);
                    String status = jsonObject.get("status").toString();
                    if(status.equals("202")){
                        return 2;
                    }
                    if(status.equals("401")){
                        return 2;
                    }
                    else {
                        return 2;

                    }

                }
            }
            catch(Exception ex){
                Log.d("Logout exception",ex.toString());
                return 3;
            }
            return 2;
        }
        @Override
        protected void onPostExecute(Integer result) {
            if(result == 2){
                progressDialog.cancel();
                afterLogoutAPI();

                Toast.makeText(getApplicationContext(),"Logged Out",Toast.LENGTH_LONG).show();
            }
            else{
                progressDialog.cancel();
                afterLogoutAPI();

                Toast.makeText(getApplicationContext(),"Error in Logging out",Toast.LENGTH_LONG).show();
            }

        }

    }



    /**
     * Starts a Nordic DFU for a fixed device address and name, with packet receipt notifications
     * every 12 packets and the bond not kept. Progress and results arrive in mDfuProgressListener.
     * When mFileType is not 0, no firmware file is set before start.
     */
    public void onDeviceSelected() {
        dfuDeviceAddress = "D5:6C:DE:E7:B0:A8";

        Log.d("starting_dfu", "check" + " " + dfuDeviceAddress+" "+mFilePath +" "+mScope);
        DfuServiceInitiator starter = new DfuServiceInitiator(dfuDeviceAddress)
                .setDeviceName("MXb0a8")
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        if (mFileType == 0) {
            Log.d("break3","check"+dfuDeviceAddress+mFilePath+mScope);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O the library's notification channel has to exist before the DFU
                // service posts its foreground notification.
                DfuServiceInitiator.createDfuNotificationChannel(getApplicationContext());
            }
            starter.setZip(mFileStreamUri, mFilePath);
            if (mScope != null) {
                starter.setScope(mScope);
            }
        }
        starter.start(getApplicationContext(), DfuService.class);

    }

    /**
     * Empty override: the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }


}
