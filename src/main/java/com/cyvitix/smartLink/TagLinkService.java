/*
 * Keeps a BLE scan running in a foreground service and holds at most one GATT link to a bike
 * (bikeGatt) and one to an SBM (sbmGatt). Screens send local broadcasts that mMessageReceiver
 * turns into GATT writes and reads. Both links share gattCallback, which tells them apart by
 * comparing the callback's gatt with the two fields and reports back as local broadcasts. A
 * successful write is followed by a read of the state characteristic, so a command's outcome
 * reaches the screens from onCharacteristicRead. Location fixes fill ApplicationSettings' static
 * last-known fields, which bikeSeen reads, and a separate HandlerThread reposts the upload every
 * post period.
 */
package com.cyvitix.smartLink;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvitix.gateway_library.models.GatewayInfo;
import com.cyvitix.gateway_library.utility.cloud.CloudInterface;
import com.cyvitix.gateway_library.utility.cloud.MessagingService;
import com.cyvitix.smartLink.dfu.DfuActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The app's BLE engine: a foreground service that screens bind to through its LocalBinder. It
 * scans for tags and bikes (BtDeviceScan; ProcessScan hands each advertisement on), connects to a
 * bike over GATT and commands it, keeps the phone's last known location, registers the geofence
 * and posts the stored readings to the cloud every post period.
 *
 * It also connects to an SBM and carries the SBM screens' commands to it.
 *
 * GATT layout of a bike and an SBM (the device stand-ins in stubs/ use the same): service 0xAB37
 * with characteristic 0xAB38 (write) taking a command, 0xAB39 (read) holding the state, and on an
 * SBM 0xAB3A (read) holding its firmware version as text. Commands: 0x01 start, 0x00 stop
 * (bike); 0x10 and a learn-mode digit, 0x20 and a key fob key (all zeros deletes the key fob)
 * (SBM). State: byte 0 is 1 while the engine or ignition is on; on an SBM, byte 1 is 1 while
 * smartness (immobilisation) is on and byte 2 is 0 when the last command succeeded.
 */
public class TagLinkService extends Service {

    /**
     * The four ids are the 16-bit values from the class comment set into the Bluetooth base UUID
     * form 0000xxxx-0000-1000-8000-00805f9b34fb, so 0xAB37 becomes
     * 0000ab37-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ab37-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_UUID = UUID.fromString("0000ab38-0000-1000-8000-00805f9b34fb");
    public static final UUID STATE_UUID = UUID.fromString("0000ab39-0000-1000-8000-00805f9b34fb");
    public static final UUID VERSION_UUID = UUID.fromString("0000ab3a-0000-1000-8000-00805f9b34fb");
    /**
     * LEARN_MODE and KEY_FOB are the first byte of their commands and also the values sbmCommand
     * holds, so sbmAnswer knows which reply the next state read is; sbmCommand 0 means none is
     * pending and the read is reported as ignition state.
     */
    private static final byte LEARN_MODE = 0x10;
    private static final byte KEY_FOB = 0x20;

    private static final String CHANNEL_ID = "taglink";
    /**
     * startForeground needs a non-zero id; the same id is reused for the one notification this
     * service posts.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Every fence is registered under this one request id.
     */
    private static final String GEOFENCE_ID = "bike";

    /** The MAC of the bike connected now, or null; ProcessScan reads it. */
    static volatile String connectedBike;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Main-looper handler for the delayed firmware-version read and the geofence expiry; onDestroy
     * clears all its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BtDeviceScan btDeviceScan;
    private BluetoothGatt bikeGatt;
    private BluetoothGatt sbmGatt;
    /**
     * True only once the current sbmGatt has reported STATE_CONNECTED; forcedisconnect uses it to
     * choose between disconnecting and closing at once.
     */
    private boolean sbmLinked;
    /**
     * Set by forcedisconnect and cleared only by connectSbm; it makes sbmDisconnected send
     * "forcedisconnectedsbm" instead of "disconnectsbm".
     */
    private boolean sbmDisconnectRequested;
    private boolean sbmTimedOut;
    private byte sbmCommand;
    /**
     * The learn-mode digit as received, kept so sbmAnswer can compare it with "1".
     */
    private String learnMode;
    /**
     * Both lists are replaced whole by the "BikeConnectable" and "BikeScanable" broadcasts and may
     * become null when the extra is missing, hence the null checks in bikeSeen.
     */
    private ArrayList<String> connectableTags = new ArrayList<>();
    private ArrayList<String> scanableTags = new ArrayList<>();
    private HandlerThread uploadThread;
    private Handler uploadHandler;
    private LocationManager locationManager;

    /**
     * Only usable in the same process: getService hands back the running instance itself.
     */
    public class LocalBinder extends Binder {
        public TagLinkService getService() {
            return TagLinkService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26; the channel must exist before startForeground
        // posts a notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "SmartLink", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("SmartLink")
                .setContentText("Scanning for tags and bikes")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .build();
        startForeground(NOTIFICATION_ID, notification);

        IntentFilter filter = new IntentFilter();
        // Each action here must match a case in mMessageReceiver; an action left out of the filter
        // never reaches the switch.
        for (String action : new String[]{"BikeConnectable", "BikeScanable", "StopServices", "RestartScan", "RestartServices",
                "BikeConnect", "BikeDisconnect", "BikeStartStopStatus", "BikeSeen", "intent_set_geofence",
                "connect_sbm", "forcedisconnect", "sendlearnmode", "add_keyfob", "checkIgnition"}) {
            filter.addAction(action);
        }
        // The receiver is registered before the scan starts, so broadcasts triggered by the first
        // scan results already find it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        btDeviceScan = new BtDeviceScan(this);
        btDeviceScan.startBleScan();
        startLocationUpdates();

        // The upload runs on its own thread so posting to the cloud does not occupy the main
        // looper that the receiver and location listener use.
        uploadThread = new HandlerThread("TagLinkUpload");
        uploadThread.start();
        uploadHandler = new Handler(uploadThread.getLooper());
        // The first upload waits one full post period; with a setting of 60 it runs 60,000 ms
        // after onCreate.
        uploadHandler.postDelayed(upload, postPeriodMillis());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after a kill; the intent, which is
        // then null, is never read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The receiver goes first so no broadcast can reach a GATT object that is being closed
        // below.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        btDeviceScan.stopBluetoothServices();
        if (bikeGatt != null) {
            bikeGatt.close();
            bikeGatt = null;
        }
        if (sbmGatt != null) {
            sbmGatt.close();
            sbmGatt = null;
        }
        // connectedBike is static and outlives this instance, so it is reset here or ProcessScan
        // would still see a bike as linked.
        connectedBike = null;
        locationManager.removeUpdates(locationListener);
        // quit drops the pending upload callback together with the thread's looper.
        uploadThread.quit();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The setting is in seconds and is read again at each reschedule, so a changed period applies
     * from the next pass; 30 gives 30,000 ms, and 1000L makes the product a long.
     */
    private long postPeriodMillis() {
        return new ApplicationSettings(this).getAppSettingInt(ApplicationSettings.INT_POST_TAG_DATA) * 1000L;
    }

    // Forms messages from the stored readings and posts them, with the backlog and the tag record keys.
    private final Runnable upload = new Runnable() {
        @Override
        public void run() {
            new CloudInterface(TagLinkService.this).postDataToCloud(MessagingService.formMessages(TagLinkService.this, gatewayInfo()));
            // Rescheduling after the post keeps the upload repeating until uploadThread quits, and
            // the interval counts from the end of the call.
            uploadHandler.postDelayed(this, postPeriodMillis());
        }
    };

    private GatewayInfo gatewayInfo() {
        Pair<Boolean, Integer> battery = DfuActivity.getBatteryStatus(this);
        // Registering a null receiver for the sticky battery action only returns the last
        // ACTION_BATTERY_CHANGED intent and registers nothing.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        // The gateway id comes from the gateway library's ApplicationSettings, a different class
        // from this package's ApplicationSettings, hence the full name.
        String gatewayId = new com.cyvitix.gateway_library.constants.ApplicationSettings(this)
                .getAppSettingString(com.cyvitix.gateway_library.constants.ApplicationSettings.STRING_GATEWAY_ID);
        // The pair is passed second-then-first: the Integer before the Boolean. Voltage falls back
        // to 0 when the extra is missing, and CURRENT_NOW is in microamperes.
        return new GatewayInfo(gatewayId, battery.second, battery.first, ApplicationSettings.APP_VERSION,
                batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0),
                batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW), null);
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            ApplicationSettings.LAST_KNOWN_LATITUDE = String.valueOf(location.getLatitude());
            ApplicationSettings.LAST_KNOWN_LONGITUDE = String.valueOf(location.getLongitude());
            ApplicationSettings.LAST_KNOWN_ACCURACY = String.valueOf(location.getAccuracy());
            ApplicationSettings.LAST_KNOWN_PROVIDER = location.getProvider();
            // Fix time is in milliseconds and is stored as whole seconds, so 12,345,678 becomes
            // "12345".
            ApplicationSettings.LAST_KNOWN_LOC_TIMESTAMP = String.valueOf(location.getTime() / 1000);
        }
    };

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Each provider has its own try, so a provider that is missing or not permitted does not
        // stop the other from being requested.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Updates come at most every 10 s with no minimum distance and are delivered on
                // the main looper; onDestroy removes both providers at once because they share one
                // listener.
                locationManager.requestLocationUpdates(provider, 10_000L, 0f, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d("TagLinkLocation", provider + " " + e);
            }
        }
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside the app process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BikeConnectable":
                    connectableTags = intent.getStringArrayListExtra("tags");
                    // the bikes list tells of itself as its rows are built: they learn the bike still linked
                    if (connectedBike != null) {
                        // The bike is announced again and its state is read; the read's result
                        // reaches the rows through onCharacteristicRead and engineState.
                        send(new Intent("BikeConnected").putExtra("address", connectedBike));
                        readState(bikeGatt);
                    }
                    break;
                case "BikeScanable":
                    scanableTags = intent.getStringArrayListExtra("tags");
                    break;
                case "StopServices":
                    // Only the scan stops; any bike or SBM link stays up.
                    btDeviceScan.stopBluetoothScan();
                    break;
                case "RestartScan":
                case "RestartServices":
                    btDeviceScan.startBleScan();
                    break;
                case "BikeConnect":
                    connectBike(intent.getCharSequenceExtra("mac").toString());
                    break;
                case "BikeDisconnect":
                    if (bikeGatt != null) {
                        // bikeGatt is cleared later, when onConnectionStateChange reports
                        // STATE_DISCONNECTED.
                        bikeGatt.disconnect();
                    }
                    break;
                case "BikeStartStopStatus":
                    // An extra value of 1 sends 0x01 (start) and any other value sends 0x00
                    // (stop), so 2 stops the bike; the result arrives through the state read after
                    // the write.
                    writeCommand(bikeGatt, new byte[]{(byte) (intent.getIntExtra("value", 0) == 1 ? 0x01 : 0x00)});
                    break;
                case "connect_sbm":
                    connectSbm(intent.getStringExtra("sbmTag"));
                    break;
                case "forcedisconnect":
                    // The timeout flag is stored first because sbmDisconnected, whether it runs
                    // now or from the callback, reads it to choose the action and extra.
                    sbmTimedOut = intent.getBooleanExtra("timeout_disconnect", false);
                    sbmDisconnectRequested = true;
                    if (sbmLinked) {
                        // While linked, the disconnect callback later closes the link, clears
                        // sbmGatt and calls sbmDisconnected.
                        sbmGatt.disconnect();
                    } else {
                        // still connecting (or not at all): the attempt is dropped
                        if (sbmGatt != null) {
                            // A closed GATT delivers no more callbacks, so sbmDisconnected is
                            // called directly to tell the screens.
                            sbmGatt.close();
                            sbmGatt = null;
                        }
                        sbmDisconnected();
                    }
                    break;
                case "sendlearnmode":
                    learnMode = intent.getStringExtra("learnWrite");
                    // sbmCommand is set before the write so the state read that follows is treated
                    // as the learn-mode answer.
                    sbmCommand = LEARN_MODE;
                    // The digit is parsed as decimal: "3" sends {0x10, 0x03}.
                    writeCommand(sbmGatt, new byte[]{LEARN_MODE, (byte) Integer.parseInt(learnMode)});
                    break;
                case "add_keyfob":
                    String key = intent.getStringExtra("Keyfob");
                    // Hex digits are taken in pairs after the 0x20 byte: "0A1B" makes {0x20, 0x0A,
                    // 0x1B}. An odd trailing digit is dropped, so "0A1B2" gives the same three
                    // bytes, and an empty key sends {0x20} alone.
                    byte[] command = new byte[1 + key.length() / 2];
                    command[0] = KEY_FOB;
                    for (int i = 0; i + 1 < key.length(); i += 2) {
                        command[1 + i / 2] = (byte) Integer.parseInt(key.substring(i, i + 2), 16);
                    }
                    sbmCommand = KEY_FOB;
                    writeCommand(sbmGatt, command);
                    break;
                case "checkIgnition":
                    // With no pending command the state read is reported as ignition on or off.
                    sbmCommand = 0;
                    readState(sbmGatt);
                    break;
                case "BikeSeen":
                    bikeSeen(intent.getStringExtra("mac"));
                    break;
                case "intent_set_geofence":
                    // All four values arrive as strings; validity is in minutes.
                    setGeofence(Double.parseDouble(intent.getStringExtra("latitude")), Double.parseDouble(intent.getStringExtra("longitude")),
                            Float.parseFloat(intent.getStringExtra("radius")), Double.parseDouble(intent.getStringExtra("validity")));
                    break;
                default:
                    break;
            }
        }
    };

    /** A bike of the user's list was seen: its last-seen time and place, and a preferred one is connected. */
    private void bikeSeen(String mac) {
        // Only bikes on the user's list are handled; a null list counts as empty.
        if (scanableTags == null || !scanableTags.contains(mac)) {
            return;
        }
        SmartDatabaseHandler db = new SmartDatabaseHandler(this);
        // The seen time is stored on every sighting, the place only once a fix has filled the
        // last-known latitude, e.g. {"lat":"12.9716","long":"77.5946"}.
        db.updateBikeTimeStampData(mac);
        if (!ApplicationSettings.LAST_KNOWN_LATITUDE.isEmpty()) {
            db.updateBikeLocationData(mac, "{\"lat\":\"" + ApplicationSettings.LAST_KNOWN_LATITUDE
                    + "\",\"long\":\"" + ApplicationSettings.LAST_KNOWN_LONGITUDE + "\"}");
        }
        // Auto-connect happens only while no bike GATT exists; bikeGatt is set from connectGatt
        // until the disconnect callback, so a connection still in progress also blocks a second
        // one.
        if (bikeGatt == null && connectableTags != null && connectableTags.contains(mac)) {
            connectBike(mac);
        }
    }

    @SuppressLint("MissingPermission")
    private void connectBike(String mac) {
        if (bikeGatt != null) {
            // The old GATT is closed without waiting for a disconnect, so it sends no
            // BikeDisconnected.
            bikeGatt.close();
        }
        BluetoothDevice device = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(mac);
        // autoConnect false asks for a direct connection, and TRANSPORT_LE keeps it on LE.
        bikeGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    @SuppressLint("MissingPermission")
    private void connectSbm(String mac) {
        if (sbmGatt != null) {
            sbmGatt.close();
        }
        // Fresh flags mean a later link loss on this connection is reported as "disconnectsbm"
        // unless a forced disconnect comes first.
        sbmDisconnectRequested = false;
        sbmLinked = false;
        BluetoothDevice device = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(mac);
        sbmGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /** The SBM link is down: the SBM screens go back to the SBM entry. */
    private void sbmDisconnected() {
        // Clears the flag that onServicesDiscovered set for the new SBM link.
        ApplicationSettings.PAIR_KEYFOB_AFTER_SBM_CONNECT = false;
        // A timed-out forced disconnect sends "forcedisconnectedsbm" with timeout_disconnect true;
        // a link that simply drops sends "disconnectsbm".
        Intent intent = new Intent(sbmDisconnectRequested || sbmTimedOut ? "forcedisconnectedsbm" : "disconnectsbm");
        if (sbmTimedOut) {
            intent.putExtra("timeout_disconnect", true);
        }
        sbmTimedOut = false;
        send(intent);
    }

    @SuppressLint("MissingPermission")
    private void writeCommand(BluetoothGatt gatt, byte[] command) {
        // getService returns null until discovery has completed, so commands sent while connecting
        // or with no link are only logged.
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        if (service == null) {
            Log.d("TagLinkGatt", "no device connected");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(COMMAND_UUID);
        characteristic.setValue(command);
        gatt.writeCharacteristic(characteristic);
    }

    @SuppressLint("MissingPermission")
    private void readState(BluetoothGatt gatt) {
        // With no link or no discovered service the read is skipped silently and no state
        // broadcast follows.
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        if (service != null) {
            gatt.readCharacteristic(service.getCharacteristic(STATE_UUID));
        }
    }

    /** The SBM's answer to the last command, read from its state. */
    private void sbmAnswer(byte[] state) {
        // Success needs at least three bytes with byte 2 at 0: {1,0,0} is ok, while {1,0} and
        // {0,0,1} are not.
        boolean ok = state.length > 2 && state[2] == 0;
        if (sbmCommand == LEARN_MODE) {
            Intent written = new Intent("vinwritten");
            if (!ok) {
                written.putExtra("failed_VIN", true);
            } else if (state[1] == 1 && !"1".equals(learnMode)) {
                written.putExtra("locked", true);
            }
            send(written);
        } else if (sbmCommand == KEY_FOB) {
            send(new Intent(ok ? "keyfob_paired" : "keyfobNotPaired"));
        } else {
            engineState(state[0], sbmGatt.getDevice().getAddress());
        }
        // Resetting makes the next read without a new command count as ignition state.
        sbmCommand = 0;
    }

    /** The engine (bike) or ignition (SBM) is on or off. */
    private void engineState(byte on, String address) {
        // Only a first byte of exactly 1 means on; 0 or 2 both send BikeStopped.
        send(on == 1 ? new Intent("BikeStarted").putExtra("value", 2).putExtra("address", address)
                : new Intent("BikeStopped").putExtra("value", 0).putExtra("address", address));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The address is taken before close, since it is still needed for the BikeDisconnected
            // broadcast.
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The OR keeps the flag once set, and a bike connection leaves it as it was.
                sbmLinked |= gatt == sbmGatt;
                // Services must be discovered before getService can find the command and state
                // characteristics.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every disconnected GATT is closed; a link already replaced by connectBike or
                // connectSbm matches neither field below, so nothing is broadcast for it.
                gatt.close();
                if (gatt == sbmGatt) {
                    sbmGatt = null;
                    sbmLinked = false;
                    sbmDisconnected();
                } else if (gatt == bikeGatt) {
                    bikeGatt = null;
                    connectedBike = null;
                    send(new Intent("BikeDisconnected").putExtra("address", address));
                }
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                // Disconnecting instead of closing lets the STATE_DISCONNECTED branch clear the
                // field and send the usual disconnect broadcast.
                gatt.disconnect();
                return;
            }
            if (gatt == sbmGatt) {
                // Set only once the SBM exposes its service; sbmDisconnected clears it.
                ApplicationSettings.PAIR_KEYFOB_AFTER_SBM_CONNECT = true;
                send(new Intent("connected_sbm"));
                // the version is read once the SBM screens are up
                handler.postDelayed(() -> gatt.readCharacteristic(service.getCharacteristic(VERSION_UUID)), 1000);
                return;
            }
            // connectedBike is set only after discovery, so ProcessScan sees a bike as linked only
            // once it can take commands; the state read that follows shows whether it runs.
            connectedBike = gatt.getDevice().getAddress();
            send(new Intent("BikeConnected").putExtra("address", connectedBike));
            gatt.readCharacteristic(service.getCharacteristic(STATE_UUID));
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The state is read from the same service that took the write, so the command's
            // outcome reaches the screens from onCharacteristicRead.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.readCharacteristic(characteristic.getService().getCharacteristic(STATE_UUID));
            } else if (gatt == sbmGatt) {
                // A failed SBM write is answered with byte 2 non-zero, which sbmAnswer reports as
                // a failure for the pending command, or as ignition off when none is pending; a
                // failed bike write sends nothing.
                sbmAnswer(new byte[]{0, 0, 1});
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] state = characteristic.getValue();
            // A failed or empty read is dropped and sbmCommand stays set, so the next state read
            // is taken as that command's answer.
            if (status != BluetoothGatt.GATT_SUCCESS || state == null || state.length == 0) {
                return;
            }
            if (gatt == sbmGatt && VERSION_UUID.equals(characteristic.getUuid())) {
                // The version bytes are decoded as UTF-8 text.
                ApplicationSettings.FIRMWARE_VERSION = new String(state, java.nio.charset.StandardCharsets.UTF_8);
                send(new Intent("firmwareversionreceieved"));
                return;
            }
            if (gatt == sbmGatt) {
                sbmAnswer(state);
                return;
            }
            // For a bike only byte 0 counts.
            engineState(state[0], gatt.getDevice().getAddress());
        }
    };

    /**
     * Registers the geofence with Play services' geofencing, whose enter and exit events reach
     * GeofenceBroadcastReceiver, and tells the screens when its validity (minutes) runs out.
     */
    @SuppressLint("MissingPermission")
    private void setGeofence(double latitude, double longitude, float radius, double validityMinutes) {
        // Minutes become milliseconds with any fraction of a millisecond cut off: 30 gives
        // 1,800,000 and 45.5 gives 2,730,000.
        long validityMillis = (long) (validityMinutes * 60_000);
        // INITIAL_TRIGGER_ENTER fires an enter event at once when the phone is already inside; the
        // fence expires after validityMillis.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(new Geofence.Builder().setRequestId(GEOFENCE_ID)
                        .setCircularRegion(latitude, longitude, radius)
                        .setExpirationDuration(validityMillis)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build())
                .build();
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and it is mutable so
        // Play services can add the transition extras.
        PendingIntent events = PendingIntent.getBroadcast(this, 0, new Intent(this, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The catch handles errors thrown at the call and the listener handles errors that come
        // later; both are only logged, and the validity broadcast and timer below run either way.
        try {
            LocationServices.getGeofencingClient(this).addGeofences(request, events)
                    .addOnFailureListener(e -> Log.d("TagLinkGeofence", e.toString()));
        } catch (RuntimeException e) {
            Log.d("TagLinkGeofence", e.toString());
        }
        // An earlier expiry timer is dropped so only the latest fence's expiry is reported.
        handler.removeCallbacks(geofenceExpired);
        // Value 0 tells the screens the fence is valid now; geofenceExpired later sends 1.
        send(new Intent("intent_validity_geofence").putExtra("value", 0));
        handler.postDelayed(geofenceExpired, validityMillis);
    }

    private final Runnable geofenceExpired = () -> send(new Intent("intent_validity_geofence").putExtra("value", 1));
}
