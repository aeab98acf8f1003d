package com.cyvitix.smartLink;

import static com.cyvitix.smartLink.Screens.click;
import static com.cyvitix.smartLink.Screens.heard;
import static com.cyvitix.smartLink.Screens.text;
import static com.cyvitix.smartLink.Screens.toast;
import static com.cyvitix.smartLink.Screens.type;
import static com.cyvitix.smartLink.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvitix.gateway_library.models.TagLogData;
import com.cyvitix.gateway_library.utility.database.DatabaseHandler;
import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Model.SmartBikeModel;
import com.google.android.gms.location.Geofence;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Bike;
import stubs.Radio;

@RunWith(RobolectricTestRunner.class)
public class BikeTest {

    /**
     * Two MACs so tests can tell the connected bike's row from another bike's row.
     */
    static final String BIKE = "C4:7C:8D:6A:10:01";
    static final String OTHER_BIKE = "C4:7C:8D:6A:10:02";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStub.start();
    }

    @Before
    public void start() throws Exception {
        // GPS is enabled so the service's GPS request succeeds and simulated fixes from phoneAt
        // reach its listener.
        LocationManager locations = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = LoginTest.loggedIn(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // the scan starts half a second after the service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The scan counts as started once the shadow LE scanner holds an active scan.
        waitFor("scan", () -> !org.robolectric.Shadows.shadowOf(Radio.adapter(ctx).getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    /** Adds a bike on the Add Bike screen, as the menu opens it, and comes back to the main screen. */
    private MainActivity addBike(MainActivity from, String name, String mac) throws Exception {
        // The Add Bike screen is opened through the menu item, and Screens.next returns the
        // activity the given one started.
        shadowOf(from).clickMenuItem(R.id.addBike);
        AddBike add = Screens.next(from, AddBike.class);
        View form = add.getWindow().getDecorView();
        type(form, R.id.BikeNameEditText, name);
        type(form, R.id.Add_Bike_Tagname_AutoCompleteTextview, mac);
        click(form, R.id.Add_Bike_Button);
        // Saving starts a new MainActivity, which the caller must use from then on instead of the
        // old one.
        MainActivity back = Screens.next(add, MainActivity.class);
        // the scan restarts half a second after the list asks for it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return back;
    }

    private static View row(MainActivity activity, String mac) {
        RecyclerView list = activity.findViewById(R.id.SmartBikeList_RecyclerView);
        // Robolectric lays nothing out on its own, so the list is measured and laid out at 1080 by
        // 5000, tall enough for every row, before its children are read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (mac.equals(((TextView) row.findViewById(R.id.address)).getText().toString())) {
                return row;
            }
        }
        // Null means no row shows this MAC.
        return null;
    }

    private MainActivity connectedBike(MainActivity from, Bike bike) throws Exception {
        MainActivity list = addBike(from, "Red bike", bike.mac);
        // Connecting alone is not enough: commands are refused until an advertisement puts the
        // bike in range, so connectedBike waits for both CONNECTED and IN RANGE.
        click(row(list, bike.mac), R.id.connectBike);
        waitFor("connected", () -> "CONNECTED".equals(text(row(list, bike.mac), R.id.bikeStatusTextView))
                && row(list, bike.mac).findViewById(R.id.bikeStartStopButton).isShown());
        // An advertisement at -70 dBm is above the default threshold these tests rely on, so the
        // row shows IN RANGE.
        heard(() -> bike.advertise(ctx, -70));
        waitFor("in range", () -> "IN RANGE".equals(text(row(list, bike.mac), R.id.bikeRangeStatusTextView)));
        return list;
    }

    /** The phone's position, as its location provider reports it to the tag service. */
    private void phoneAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // A fix with a set accuracy and the current time, like one from a real provider.
        here.setAccuracy(8);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @Test
    public void tagServiceRunsInTheForeground() {
        TagLinkService service = Screens.service(TagLinkService.class);
        // A foreground notification shows the service called startForeground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(main.isFinishing());
    }

    @Test
    public void bikesAreAddedListedMarkedPreferredAndRefreshed() throws Exception {
        MainActivity list = addBike(main, "Red bike", BIKE);
        list = addBike(list, "Blue bike", OTHER_BIKE);
        assertNotNull(row(list, BIKE));
        assertNotNull(row(list, OTHER_BIKE));

        click(row(list, BIKE), R.id.preferedbike);
        // The preferred flag is checked in the database rather than on the row.
        assertTrue(new SmartDatabaseHandler(ctx).getAllSmartBikeData().stream().anyMatch(b -> b.getMacId().equals(BIKE) && b.isPrefered()));

        // the same MAC again is not a second bike
        list = addBike(list, "Red bike again", BIKE);
        assertEquals(2, new SmartDatabaseHandler(ctx).getAllSmartBikeData().size());

        // pull to refresh shows rows stored meanwhile
        SmartBikeModel third = new SmartBikeModel("Green bike", "C4:7C:8D:6A:10:03", false, "", "", "", "");
        // The third bike is written straight to the database, so only a refresh can bring it onto
        // the list.
        new SmartDatabaseHandler(ctx).addSmartBikeData(third);
        SwipeRefreshLayout swipe = list.findViewById(R.id.SmartBikeSwiptorefreshLayout);
        // SwipeRefreshLayout has no public getter for its listener, so it is read by reflection
        // and called as a pull would call it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(row(list, "C4:7C:8D:6A:10:03"));

        // rows bound anew keep one receiver each
        RecyclerView rows = list.findViewById(R.id.SmartBikeList_RecyclerView);
        // The receiver count is read from LocalBroadcastManager's private map; three rebinds must
        // leave it unchanged.
        int receivers = receivers();
        for (int i = 0; i < 3; i++) {
            rows.getAdapter().notifyDataSetChanged();
            assertNotNull(row(list, BIKE));
        }
        assertEquals(receivers, receivers());
    }

    private int receivers() throws Exception {
        java.lang.reflect.Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        return ((java.util.Map<?, ?>) field.get(LocalBroadcastManager.getInstance(ctx))).size();
    }

    @Test
    public void aBikeIsConnectedStartedAndStoppedOverBle() throws Exception {
        Bike bike = new Bike(ctx, BIKE);
        MainActivity list = connectedBike(main, bike);
        // A connected bike that is not running offers START.
        assertEquals("START", text(row(list, BIKE), R.id.bikeStartStopButton));

        click(row(list, BIKE), R.id.bikeStartStopButton);
        waitFor("started", () -> "Bike Started".equals(text(row(list, BIKE), R.id.geofenceValidityTextView)));
        assertTrue(bike.running());
        // A started bike is recorded with on-status 2.
        assertEquals(2, new ApplicationSettings(ctx).getAppSettingInt(ApplicationSettings.STRING_BIKE_ON_STATUS));

        // stopping a running bike asks first
        click(row(list, BIKE), R.id.bikeStartStopButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("stopped", () -> "Bike Stopped".equals(text(row(list, BIKE), R.id.geofenceValidityTextView)));
        assertFalse(bike.running());

        // The connect button doubles as disconnect while a bike is linked.
        click(row(list, BIKE), R.id.connectBike);
        waitFor("disconnected", () -> "DISCONNECTED".equals(text(row(list, BIKE), R.id.bikeStatusTextView)));
    }

    @Test
    public void aThresholdAboveTheBikesSignalRefusesTheStartWhileAnotherBikeIsHeardClose() throws Exception {
        Bike bike = new Bike(ctx, BIKE);
        MainActivity list = connectedBike(addBike(main, "Blue bike", OTHER_BIKE), bike);
        click(row(list, BIKE), R.id.bikeRssi);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        // Picker value 5 sets the threshold to -75, as the assertion below checks; the change
        // listener is called by hand because setValue does not fire it.
        picker.setValue(5);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 2, 5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-75L, (long) new ApplicationSettings(ctx).getAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE));

        // At -80 the bike is below the -75 threshold, so the row switches to OUT OF RANGE.
        heard(() -> bike.advertise(ctx, -80));
        waitFor("out of range", () -> "OUT OF RANGE".equals(text(row(list, BIKE), R.id.bikeRangeStatusTextView)));

        // the other bike of the list is heard close by: the service notes where it was seen, and
        // the range and the start stay the connected bike's
        phoneAt(12.9716, 77.5946);
        Bike other = new Bike(ctx, OTHER_BIKE);
        // The other listed bike at -61 only updates its own seen place; the connected bike's
        // status and range stay as they were.
        heard(() -> other.advertise(ctx, -61));
        waitFor("the other bike seen", () -> new SmartDatabaseHandler(ctx).getBikeLocation(OTHER_BIKE).contains("12.9716"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONNECTED", text(row(list, BIKE), R.id.bikeStatusTextView));
        assertEquals("OUT OF RANGE", text(row(list, BIKE), R.id.bikeRangeStatusTextView));
        click(row(list, BIKE), R.id.bikeStartStopButton);
        // Out of range, the start is refused with a toast and the bike stays off.
        assertEquals("OPERATION NOT ALLOWED , MOVE CLOSER TO BIKE", toast());
        assertFalse(bike.running());
    }

    @Test
    public void theBikesTabsResumeShowsTheRunningBikeStillConnectedAndChecksItAgainstTheStoredFence() throws Exception {
        Bike bike = new Bike(ctx, BIKE);
        MainActivity first = connectedBike(main, bike);
        // The bike is running before the list is rebuilt, so the resumed screen must find it still
        // linked and running.
        click(row(first, BIKE), R.id.bikeStartStopButton);
        waitFor("started", () -> bike.running());
        MainActivity list = addBike(first, "Blue bike", OTHER_BIKE);
        ApplicationSettings settings = new ApplicationSettings(ctx);
        settings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_LATITUDE, "12.9716");
        settings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_LONGITUDE, "77.5946");
        // The fence is stored only in settings, as if set earlier, so the resume must check it
        // against the phone's position by itself.
        settings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_RADIUS, "200");
        // the phone is 4 km east of the fence when the main screen comes back
        phoneAt(12.9716, 77.6314);
        // The service's listener has stored the phone's longitude before the screen resumes.
        waitFor("the phone's position", () -> !ApplicationSettings.LAST_KNOWN_LONGITUDE.isEmpty());
        Screens.pauseAndResume(list);
        waitFor("the running bike's row", () -> "CONNECTED".equals(text(row(list, BIKE), R.id.bikeStatusTextView))
                && "STOP".equals(text(row(list, BIKE), R.id.bikeStartStopButton))
                && row(list, BIKE).findViewById(R.id.bikeStartStopButton).isShown()
                && "Outside geofence".equals(text(row(list, BIKE), R.id.geofenceBreachTextView)));
        // The resume also stores the breach as geofence false.
        assertTrue(settings.containsKey("geofence") && !settings.getAppSettingBoolean("geofence"));
        assertFalse("CONNECTED".equals(text(row(list, OTHER_BIKE), R.id.bikeStatusTextView)));
        // Only the linked bike's row shows CONNECTED and a start/stop button.
        assertFalse(row(list, OTHER_BIKE).findViewById(R.id.bikeStartStopButton).isShown());

        heard(() -> bike.advertise(ctx, -70));
        waitFor("in range", () -> "IN RANGE".equals(text(row(list, BIKE), R.id.bikeRangeStatusTextView)));
        click(row(list, BIKE), R.id.bikeStartStopButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("stopped", () -> !bike.running());
    }

    @Test
    public void aGeofenceIsSetItsExitShownAndItsExpiryRefusesTheStart() throws Exception {
        Bike bike = new Bike(ctx, BIKE);
        MainActivity list = connectedBike(main, bike);
        click(row(list, BIKE), R.id.bikeGeofence);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.customer_edit)).setText("12.9716");
        ((TextView) dialog.findViewById(R.id.user_edit)).setText("77.5946");
        ((TextView) dialog.findViewById(R.id.staff_id_edit1)).setText("30");
        // SET without a radius keeps the dialog, and what was typed, with the error shown
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals("Radius is required", ((TextView) dialog.findViewById(R.id.staff_id_edit)).getError().toString());
        ((TextView) dialog.findViewById(R.id.staff_id_edit)).setText("150.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject stored = new JSONObject(new SmartDatabaseHandler(ctx).getGeofenceParameters(BIKE));
        // A 30-minute validity is stored as epoch seconds, so it must lie more than 29 minutes
        // after now.
        assertTrue(stored.getLong("validity") > System.currentTimeMillis() / 1000 + 29 * 60);

        click(row(list, BIKE), R.id.bikeGeofence);
        TextView previous = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.prevValue);
        // Either 29 or 30 is accepted because a minute boundary can pass between storing and
        // showing.
        assertTrue(previous.getText().toString(), previous.getText().toString().matches("(?s).*Expiring in (29|30) minutes"));

        // Play services (the host) reports leaving the fence to the app's receiver
        Location outside = new Location(LocationManager.GPS_PROVIDER);
        outside.setLatitude(12.99);
        outside.setLongitude(77.62);
        // The extras use Play services' geofencing keys, and an empty geofence list is enough for
        // the receiver to read the exit.
        Intent exit = new Intent(ctx, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.triggering_location", outside)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<byte[]>());
        new GeofenceBroadcastReceiver().onReceive(ctx, exit);
        waitFor("breach", () -> "Outside geofence".equals(text(row(list, BIKE), R.id.geofenceBreachTextView)));

        // Validity set one second in the past makes the fence expired for the next start.
        new ApplicationSettings(ctx).setAppSetting(ApplicationSettings.STRING_GEOFENCE_VALIDITY_TIME, System.currentTimeMillis() / 1000 - 1);
        click(row(list, BIKE), R.id.bikeStartStopButton);
        assertEquals("Geofence validity has expired. No action performed", toast());
        assertFalse(bike.running());
    }

    @Test
    public void theLastLocationOfABikeOpensInAMapsApp() throws Exception {
        MainActivity list = addBike(main, "Red bike", BIKE);
        phoneAt(12.9716, 77.5946);
        Bike bike = new Bike(ctx, BIKE);
        heard(() -> bike.advertise(ctx, -70));
        waitFor("last location stored", () -> new SmartDatabaseHandler(ctx).getBikeLocation(BIKE).contains("12.9716"));

        click(row(list, BIKE), R.id.bikeLocation);
        Intent maps = shadowOf(list).getNextStartedActivity();
        // Zoom 21 and the maps package are what the row's location button asks for.
        assertEquals("geo:12.9716,77.5946?z=21", maps.getData().toString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }

    @Test
    public void appWideRssiThresholdAndGeofenceAreSet() throws Exception {
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new android.content.IntentFilter("intent_set_geofence"));

        ResetRssiActivity rssi = Screens.launch(ResetRssiActivity.class);
        NumberPicker picker = rssi.findViewById(R.id.number_picker);
        // Picker value 4 sets the threshold to -80, as asserted below.
        picker.setValue(4);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 2, 4);
        click(rssi.getWindow().getDecorView(), R.id.resetButton);
        assertEquals(-80L, (long) new ApplicationSettings(ctx).getAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE));

        SetGeofenceActivity geofence = Screens.launch(SetGeofenceActivity.class);
        View form = geofence.getWindow().getDecorView();
        type(form, R.id.customer_edit, "12.9716");
        type(form, R.id.user_edit, "77.5946");
        type(form, R.id.staff_id_edit, "200");
        type(form, R.id.staff_id_edit1, "45.5");
        // a radius typed and cleared again is asked for
        type(form, R.id.staff_id_edit, "");
        click(form, R.id.set_button);
        assertFalse(geofence.isFinishing());
        type(form, R.id.staff_id_edit, "200");
        click(form, R.id.set_button);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("200", new ApplicationSettings(ctx).getAppSettingString(ApplicationSettings.STRING_GEOFENCE_RADIUS));
        // Only the second SET broadcasts the fence, once.
        assertEquals(1, sent.size());
        assertTrue(geofence.isFinishing());
    }

    @Test
    public void tagAdvertisementsAreHandedOnStoredAndUploaded() throws Exception {
        List<QTagData> readings = new ArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                readings.add(intent.getParcelableExtra("MtagSensorExtra"));
            }
        }, new android.content.IntentFilter("MtagProbeAdv"));
        // Little-endian payload: a byte 10, a short 455, a byte 87 and an int 1042. The test
        // expects 455 read as temperature "4.55", 87 as battery and 1042 as the stored counter.
        byte[] data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put((byte) 10).putShort((short) 455)
                .put((byte) 87).putInt(1042).array();
        heard(() -> Radio.advertise(ctx, "E8:24:A8:80:0B:C1", "QTag", ProcessScan.TAG_SERVICE, data, -66));
        waitFor("tag reading", () -> !readings.isEmpty() && new DatabaseHandler(ctx).getTagLogData("E8:24:A8:80:0B:C1") != null);
        assertEquals("4.55", readings.get(0).getTemperature());
        assertEquals(87f, readings.get(0).getBattery(), 0);

        DatabaseHandler db = new DatabaseHandler(ctx);
        TagLogData log = db.getTagLogData("E8:24:A8:80:0B:C1");
        assertEquals(1042, log.lastCounter);
        // Upload flag 1 marks a reading stored but not yet uploaded; it must drop to 0 after the
        // post.
        assertEquals(1, log.tagUploadFlag);

        // the service posts what it stored once the post period has passed, with the record key
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("reading at the hub", () -> {
            try {
                return GatewayTest.hubMessages(ctx).toString().contains("\"Temp\":\"4.55\"");
            } catch (Exception e) {
                return false;
            }
        });
        waitFor("record key uploaded", () -> new DatabaseHandler(ctx).getTagLogData("E8:24:A8:80:0B:C1").tagUploadFlag == 0);

        // a device outside the scan's filters is not reported
        assertEquals(0, Radio.advertise(ctx, "11:22:33:44:55:66", "Other",
                android.os.ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"), new byte[]{1}, -50));
    }
}
