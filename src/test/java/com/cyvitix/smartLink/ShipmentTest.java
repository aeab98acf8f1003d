/*
 * Tests of the shipment screens, driven as a user would: creating a shipment from typed and
 * scanned crate and sensor pairs, following its tag's temperature on the graph until the trip
 * ends, refusing bad sensors, reporting an unreachable server, editing and ending listed trips,
 * and the tag rows' barcode, trip-end and photo actions. Each test starts logged in with a main
 * screen, works through the Screens helpers and checks the outcome on screen, in toasts and
 * against the shipment API by calling it directly through call(). After each test, closeAll ends
 * every activity and service it still tracks.
 */
package com.cyvitix.smartLink;

import static com.cyvitix.smartLink.Screens.click;
import static com.cyvitix.smartLink.Screens.toast;
import static com.cyvitix.smartLink.Screens.type;
import static com.cyvitix.smartLink.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvitix.gateway_library.models.GraphData;
import com.cyvitix.gateway_library.utility.database.DatabaseHandler;
import com.cyvitix.smartLink.Activity.MainActivity;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Radio;

@RunWith(RobolectricTestRunner.class)
public class ShipmentTest {

    /**
     * Base address of the shipment API; call() appends the path and then KEYS, so a path must
     * neither begin with a slash nor carry its own query.
     */
    static final String SHIPMENTS = "https://customer.service.example:9007/api/";
    /**
     * Query string that call() adds after every path, used as it stands.
     */
    static final String KEYS = "?uid=acme-7&ukey=9f2c41d7e0b35a68";
    /**
     * The application context, used for settings, the database and radio advertising in every
     * test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The main screen launched in start(); some tests replace it with a newer launch so its list
     * fetches trips they create.
     */
    private MainActivity main;

    /**
     * Runs once for the class, before the first test's start().
     */
    @BeforeClass
    public static void cloud() throws Exception {
        CloudStub.start();
    }

    @Before
    public void start() throws Exception {
        // The reset control request is sent before login and before any screen reads shipments.
        CloudStub.control("https://api.service.example/stub/shipments/reset");
        // The camera permission is needed by the barcode scanner; the two Bluetooth permissions
        // are needed by the tag scans.
        LoginTest.loggedIn(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        // A non-empty user key is taken as the sign that login has fetched the customer's
        // settings; waitFor polls for up to 20 seconds and then fails.
        waitFor("customer config", () -> !new ApplicationSettings(ctx).getAppSettingString(ApplicationSettings.STRING_UKEY).isEmpty());
        // the next start of the main screen has the customer's server
        main = Screens.launch(MainActivity.class);
    }

    @After
    public void close() {
        // closeAll first lets late background answers land for half a second, then destroys the
        // tracked activities and services so the next test starts without them.
        Screens.closeAll();
    }

    /**
     * Sends one request to the shipment API on the calling thread and parses the answer as a JSON
     * object; for example, call("POST", "v1/endTrip/7", null) posts a zero-byte body to SHIPMENTS
     * + "v1/endTrip/7" + KEYS.
     */
    static JSONObject call(String method, String path, String body) throws Exception {
        Request.Builder request = new Request.Builder().url(SHIPMENTS + path + KEYS);
        // OkHttp refuses a body on GET and requires one on POST, so a GET without a body gets
        // null, any other method without a body gets an empty one, and a given body is sent as
        // JSON.
        request.method(method, body == null ? (method.equals("GET") ? null : RequestBody.create(null, new byte[0]))
                : RequestBody.create(MediaType.parse("application/json"), body));
        // try-with-resources closes the response once its body has been read into a string.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A trip put on the server by another user of the customer. */
    static String trip(String sensor, String crate) throws Exception {
        // Dates are in whole seconds; arrival is set 86400 seconds, one day, after departure.
        long now = System.currentTimeMillis() / 1000;
        // Posts a trip with a single crate and sensor pair and returns the tripId the server gives
        // back.
        return call("POST", "v2/trips", new JSONObject().put("source", "Bengaluru DC").put("destination", "Chennai Port")
                .put("departureDate", now).put("arrivalDate", now + 86400).put("product_id", "Vaccines").put("gateway", "GW-100")
                .put("container_id", "Container").put("crateSensors", new JSONArray().put(new JSONObject()
                        .put("sensor_id", sensor).put("crate_id", crate))).toString()).getString("tripId");
    }

    /**
     * Plain text match on the serialized data array; the closing quote is part of the match, so
     * trip "12" is not reported live because of a trip "123".
     */
    static boolean live(String tripId) throws Exception {
        return call("GET", "v1/livetrips", null).getJSONArray("data").toString().contains("\"id\":\"" + tripId + "\"");
    }

    /**
     * Counts running Volley network dispatcher threads; each request queue that is started adds
     * its own dispatchers (four by default in Volley).
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /**
     * Returns the list row showing the given trip id, or null when none does; tests use null both
     * to wait for a row to appear and to wait for it to go.
     */
    private View shipmentRow(String tripId) {
        RecyclerView list = main.findViewById(R.id.ShipmentList_RecyclerView);
        // Without a window the RecyclerView never lays itself out, so measuring and laying it out
        // on a tall 1080 by 5000 area binds the rows before the search.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (tripId.equals(((TextView) list.getChildAt(i).findViewById(R.id.shipmentitem_id)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Opens the scanner with the screen's own request intent, hands it a single barcode with both
     * value fields set, and waits until it finishes; the caller decides whether its result reaches
     * the requesting screen.
     */
    private BarcodeCaptureActivity scan(Intent scan, String value) {
        BarcodeCaptureActivity scanner = Screens.launch(BarcodeCaptureActivity.class, scan);
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        barcode.rawValue = value;
        SparseArray<Barcode> found = new SparseArray<>();
        found.put(0, barcode);
        // The last argument tells the scanner that the detector is operational.
        scanner.receiveDetections(new Detector.Detections<>(found, null, true));
        waitFor("scanned", scanner::isFinishing);
        return scanner;
    }

    @Test
    public void aShipmentIsCreatedWithATypedAndAScannedPairAndItsGraphEndsTheTrip() throws Exception {
        // Everything after creation runs on the screens the app itself opens, each reached through
        // Screens.next.
        click(main.getWindow().getDecorView(), R.id.create_Shipment);
        CreateShipment create = Screens.next(main, CreateShipment.class);
        View form = create.getWindow().getDecorView();
        // The destination field being filled with "Chennai Port" shows that the locations have
        // arrived.
        waitFor("locations", () -> "Chennai Port".equals(((TextView) form.findViewById(R.id.Create_Shipment_Destination_AutoCompleteTextview)).getText().toString()));
        type(form, R.id.Create_Shipment_Product_AutoCompleteTextView, "Vaccines");
        type(form, R.id.Create_Shipment_Gateway_AutoCompleteTextview, "GW-100");
        // The tag list arrives in the background and an add made before it is refused and clears
        // the barcode field, so the pair is retyped on every poll until the list holds exactly one
        // entry.
        waitFor("tags", () -> {
            type(form, R.id.Create_Shipment_EnterCrateID_Edittext, "BOX-1");
            type(form, R.id.Create_Shipment_Enterbarcode_AutoCompleteTextView, "CRATE-1");
            click(form, R.id.Create_Shipment_AddSensor);
            return ((RecyclerView) form.findViewById(R.id.Create_Shipment_SensorList)).getAdapter().getItemCount() == 1;
        });
        // the second sensor is scanned
        type(form, R.id.Create_Shipment_EnterCrateID_Edittext, "BOX-2");
        // The barcode button starts the scanner for a result; its request is captured so the same
        // request code can be answered below.
        click(form, R.id.Create_Shipment_Enterbarcode_ImageButton);
        org.robolectric.shadows.ShadowActivity.IntentForResult scanRequest = shadowOf(create).getNextStartedActivityForResult();
        scan(scanRequest.intent, "CRATE-2");
        // The result is delivered by hand with code 0, which equals RESULT_CANCELED; the screen is
        // expected to take the Barcode extra anyway.
        create.onActivityResult(scanRequest.requestCode, 0, new Intent().putExtra("Barcode", barcodeOf("CRATE-2")));
        click(form, R.id.Create_Shipment_AddSensor);
        click(form, R.id.Create_Shipment_Toolbar_Save);
        // Saving asks for confirmation first; the latest dialog's positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The form finishes once the server has accepted the shipment, which is also when it
        // starts the graph.
        waitFor("graph", create::isFinishing);
        GraphActivity graph = Screens.next(create, GraphActivity.class);
        // the graph follows the first sensor, CRATE-1, in its crate
        assertEquals("BOX-1", graph.getIntent().getStringExtra("CRATEID"));
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("SHIPMENT CREATED"));
        String tripId = graph.getIntent().getStringExtra("TRIPID");
        assertTrue(live(tripId));

        // the graph follows the tag's temperature until the trip ends; a pause leaves the trip running
        click(graph.getWindow().getDecorView(), R.id.Scanner_Toolbar_Start);
        // The pause comes after Start, so the trip must stay live across it, as checked further
        // down.
        Screens.pauseAndResume(graph);
        String mac = graph.getIntent().getStringExtra("MACID");
        // The settled note is kept in a private field, read by reflection.
        java.lang.reflect.Field settled = GraphActivity.class.getDeclaredField("snackbar");
        settled.setAccessible(true);
        com.google.android.material.snackbar.Snackbar shown = null;
        // Four readings in turn; each advertisement is 8 little-endian bytes: a byte 10, the
        // reading t as a short, a byte 90 and t + 1 as an int. For t = 455 the bytes are 0A C7 01
        // 5A C8 01 00 00, and the screen shows 4.55, so t is read in hundredths.
        for (int t : new int[]{0, 510, 480, 455}) {
            byte[] data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put((byte) 10).putShort((short) t)
                    .put((byte) 90).putInt(t + 1).array();
            // Keeps advertising until Radio.advertise returns a count above zero.
            Screens.heard(() -> Radio.advertise(ctx, mac, "QTag", ProcessScan.TAG_SERVICE, data, -60));
            // Only the first reading brings the note; the reference kept here is checked again
            // after the later readings.
            if (t == 0) {
                // at the trend: "TEMPERATURE HAS SETTLED", until it moves away again
                waitFor("settled", () -> settled(settled, graph) != null && settled(settled, graph).isShown());
                shown = settled(settled, graph);
            }
        }
        TextView temperature = graph.findViewById(R.id.tempertureText);
        // The last reading, 455, is the one shown.
        waitFor("temperature", () -> temperature.isShown() && temperature.getText().toString().contains("4.55"));
        com.google.android.material.snackbar.Snackbar dismissed = shown;
        // The same note object must be neither shown nor queued once the temperatures have moved.
        waitFor("the settled note dismissed", () -> !dismissed.isShownOrQueued());
        assertTrue(live(tripId));
        // Waits over a second so the stored end is later than the start even if both are kept in
        // whole seconds.
        Thread.sleep(1100);
        click(graph.getWindow().getDecorView(), R.id.Scanner_Toolbar_Stop);
        confirmEnd(graph);
        // A failed live() call counts as not yet done, so polling goes on until the trip is gone
        // and the graph is finishing.
        waitFor("trip ended", () -> {
            try {
                return !live(tripId) && graph.isFinishing();
            } catch (Exception e) {
                return false;
            }
        });
        // The stopped trip leaves its summary in the app's local database; the first stored entry
        // is the one checked.
        List<GraphData> summaries = new DatabaseHandler(ctx).getAllGraphData();
        assertEquals("BOX-1", summaries.get(0).getCrate_id());
        // The final temperature is the last reading heard, compared with a tolerance of 1e-6.
        assertEquals(4.55, summaries.get(0).getFinalTemp(), 1e-6);
        assertTrue("recorded from start to stop", summaries.get(0).getEndDate() > summaries.get(0).getStartDate());
    }

    /** "Are you sure you want to end the shipment": YES */
    private static void confirmEnd(GraphActivity graph) throws Exception {
        // Reads the end-trip confirmation snackbar by reflection and clicks its action; it must
        // already exist, so this is called only after Stop.
        java.lang.reflect.Field confirm = GraphActivity.class.getDeclaredField("endtripsnackbar");
        confirm.setAccessible(true);
        ((com.google.android.material.snackbar.Snackbar) confirm.get(graph)).getView()
                .findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    /**
     * Reflective read of the given field that may return null before the note is built; the
     * checked exception is wrapped so lambdas can call it.
     */
    private static com.google.android.material.snackbar.Snackbar settled(java.lang.reflect.Field field, GraphActivity graph) {
        try {
            return (com.google.android.material.snackbar.Snackbar) field.get(graph);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android resolves an implicit intent for startActivity only to filters that carry
     * CATEGORY_DEFAULT, so the camera's filter gets it.
     */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Sets only displayValue, while scan() sets rawValue as well.
     */
    private static Barcode barcodeOf(String value) {
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        return barcode;
    }

    @Test
    public void aSensorOutsideTheTagListIsRefused() {
        CreateShipment create = Screens.launch(CreateShipment.class);
        View form = create.getWindow().getDecorView();
        waitFor("tags", () -> {
            type(form, R.id.Create_Shipment_EnterCrateID_Edittext, "BOX-9");
            type(form, R.id.Create_Shipment_Enterbarcode_AutoCompleteTextView, "NOT-A-TAG");
            click(form, R.id.Create_Shipment_AddSensor);
            return ((TextView) form.findViewById(R.id.Create_Shipment_Enterbarcode_AutoCompleteTextView)).getText().length() == 0;
        });
        assertEquals(0, ((RecyclerView) form.findViewById(R.id.Create_Shipment_SensorList)).getAdapter().getItemCount());
    }

    @Test
    public void aShipmentWhoseSensorIsOnAnotherTripIsRefusedAndKeepsItsPairs() throws Exception {
        // Another user's trip already holds CRATE-1, so the local add succeeds and only the save
        // is refused.
        trip("CRATE-1", "BOX-7");
        CreateShipment create = Screens.launch(CreateShipment.class);
        View form = create.getWindow().getDecorView();
        RecyclerView pairs = form.findViewById(R.id.Create_Shipment_SensorList);
        waitFor("tags", () -> {
            type(form, R.id.Create_Shipment_EnterCrateID_Edittext, "BOX-3");
            type(form, R.id.Create_Shipment_Enterbarcode_AutoCompleteTextView, "CRATE-1");
            click(form, R.id.Create_Shipment_AddSensor);
            return pairs.getAdapter().getItemCount() == 1;
        });
        click(form, R.id.Create_Shipment_Toolbar_Save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal is a snackbar; Screens.shows looks through the shown text views under the
        // form.
        waitFor("refused", () -> Screens.shows(form, "is already mapped to a trip"));
        assertEquals(1, pairs.getAdapter().getItemCount());
    }

    @Test
    public void anUnreachableShipmentServerIsReported() throws Exception {
        // The server address setting now names a host the app cannot reach.
        ApplicationSettings.setServerAddressPref(ctx, "offline.example");
        Screens.launch(CreateShipment.class);
        waitFor("error shown", () -> toast() != null && toast().contains("offline.example"));
        // a graph's trip end that cannot reach the server lets the user try again
        GraphActivity graph = Screens.launch(GraphActivity.class, new Intent(ctx, GraphActivity.class)
                .putExtra("MACID", "E8:24:A8:80:0B:C1").putExtra("NAME", "CRATE-1").putExtra("CRATEID", "BOX-1").putExtra("TRIPID", "1001"));
        click(graph.getWindow().getDecorView(), R.id.Scanner_Toolbar_Start);
        click(graph.getWindow().getDecorView(), R.id.Scanner_Toolbar_Stop);
        confirmEnd(graph);
        waitFor("failure shown", () -> Screens.shows(graph.getWindow().getDecorView(), "FAILED TO END TRIP"));
        // Stop is still shown after the failure, so the user can end the trip again.
        assertTrue(graph.findViewById(R.id.Scanner_Toolbar_Stop).isShown());
    }

    @Test
    public void liveShipmentsAreListedEditedAndEnded() throws Exception {
        String tripId = trip("CRATE-1", "BOX-7");
        // A new main screen is needed for its list to fetch the trip created above.
        main = Screens.launch(MainActivity.class);
        waitFor("listed", () -> shipmentRow(tripId) != null);
        // the rows share one request queue
        RecyclerView list = main.findViewById(R.id.ShipmentList_RecyclerView);
        // Three holders that each started their own queue would add twelve dispatchers, so fewer
        // than ten new ones means the rows share one queue.
        long queues = dispatchers();
        for (int i = 0; i < 3; i++) {
            list.getAdapter().onCreateViewHolder(list, 0);
        }
        assertTrue(dispatchers() - queues < 10);

        click(shipmentRow(tripId), R.id.shipmentitem_edittrip);
        Update_Shipment edit = Screens.next(main, Update_Shipment.class);
        View form = edit.getWindow().getDecorView();
        // Waits for the trip's stored destination before changing it, so the loaded value does not
        // overwrite the typed one.
        waitFor("loaded", () -> "Chennai Port".equals(((TextView) form.findViewById(R.id.Update_Shipment_Destination_AutoCompleteTextview)).getText().toString()));
        type(form, R.id.Update_Shipment_Destination_AutoCompleteTextview, "Hyderabad Hub");
        click(form, R.id.Update_Shipment_Toolbar_Save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The edit is checked on the server; failed requests return false so polling goes on.
        waitFor("saved", () -> {
            try {
                return call("GET", "v1/editTrip/" + tripId, null).toString().contains("Hyderabad Hub");
            } catch (Exception e) {
                return false;
            }
        });

        click(shipmentRow(tripId), R.id.shipmentitem_endtrip);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast text is compared exactly as the app writes it.
        waitFor("ended and the tag list refreshed", () -> shipmentRow(tripId) == null && "Fetched tag list succesfully".equals(toast()));
        assertTrue(!live(tripId));
    }

    @Test
    public void editingOrEndingATripTheServerRefusesIsReportedAndKeepsItListed() throws Exception {
        String tripId = trip("CRATE-2", "BOX-8");
        main = Screens.launch(MainActivity.class);
        waitFor("listed", () -> shipmentRow(tripId) != null);
        click(shipmentRow(tripId), R.id.shipmentitem_edittrip);
        Update_Shipment edit = Screens.next(main, Update_Shipment.class);
        View form = edit.getWindow().getDecorView();
        waitFor("loaded", () -> "Chennai Port".equals(((TextView) form.findViewById(R.id.Update_Shipment_Destination_AutoCompleteTextview)).getText().toString()));
        // another user ends the trip meanwhile
        call("POST", "v1/endTrip/" + tripId, null);
        click(form, R.id.Update_Shipment_Toolbar_Save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("edit refused", () -> Screens.shows(form, "FAILED TO UPDATE SHIPMENT"));

        // The main screen was not finishing when the form opened, so next() left it alive and its
        // list can still be used.
        click(shipmentRow(tripId), R.id.shipmentitem_endtrip);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("refused", () -> "COULD NOT END TRIP".equals(toast()));
        assertNotNull(shipmentRow(tripId));
    }

    @Test
    public void tagRowsShowTheirStateAndTakeABarcodeAndATripEnd() throws Exception {
        // the customer ends a tag's trip without a delivery scan
        new ApplicationSettings(ctx).setAppSetting(ApplicationSettings.BOOL_ENDTAG_BARCODESCAN, false);
        // Rows are built directly for the adapter; the synced row's 90 is shown as the battery
        // text "90%".
        ArrayList<QTagData> rows = new ArrayList<>();
        rows.add(new QTagData("E8:24:A8:80:0B:C1", "CRATE-1", 10, "4.50", 0, 90, 100, "", ApplicationTaglink.Tag_State.SYNCED));
        rows.add(new QTagData("E8:24:A8:80:0B:C2", "CRATE-2", 10, "7.25", 0, 40, 35, "", ApplicationTaglink.Tag_State.ADVERTISING));
        // getView with no view to reuse inflates a new row each time.
        QTagDataAdapter adapter = new QTagDataAdapter(main, rows);
        FrameLayout parent = new FrameLayout(main);
        View synced = adapter.getView(0, null, parent);
        View syncing = adapter.getView(1, null, parent);
        assertTrue(synced.findViewById(R.id.tv_temp).getVisibility() == View.VISIBLE);
        assertEquals("90%", ((TextView) synced.findViewById(R.id.tv_node_battery)).getText().toString());
        assertEquals(View.VISIBLE, syncing.findViewById(R.id.progress_layout).getVisibility());

        // a barcode is attached to the first tag and uploaded
        syncing.findViewById(R.id.barcode_layout).setVisibility(View.VISIBLE);
        // The scanner is started for a result by the main screen; the upload is seen both by the
        // toast and by the hub messages holding the scanned value.
        synced.findViewById(R.id.barcode_button).performClick();
        scan(shadowOf(main).getNextStartedActivityForResult().intent, "PKG-7781");
        waitFor("barcode upload", () -> "Tag Barcode Uploaded".equals(toast()));
        assertTrue(GatewayTest.hubMessages(ctx).toString().contains("PKG-7781"));

        // the second tag's trip ends
        syncing.findViewById(R.id.click_icon).performClick();
        // With the delivery scan turned off, the confirmation alone ends the trip.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The end message is recognised by its clientId closing the JSON object; failed reads
        // return false so polling goes on.
        waitFor("trip end upload", () -> {
            try {
                return GatewayTest.hubMessages(ctx).toString().contains("\"clientId\":\"CRATE-2\"}");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theEndTripScanEndsTheTagsTripOnceAndABackedOutScanNothing() throws Exception {
        ArrayList<QTagData> rows = new ArrayList<>();
        rows.add(new QTagData("E8:24:A8:80:0B:C2", "CRATE-2", 10, "7.25", 0, 40, 100, "", ApplicationTaglink.Tag_State.SYNCED));
        View row = new QTagDataAdapter(main, rows).getView(0, null, new FrameLayout(main));
        String ended = "{\"clientId\":\"CRATE-2\"}";
        // Counts end messages by splitting: limit -1 keeps trailing empty pieces, so n occurrences
        // always give n + 1 pieces; none gives 1, one gives 2.
        int before = GatewayTest.hubMessages(ctx).toString().split(Pattern.quote(ended), -1).length;
        // First press: the scanner request is answered with RESULT_CANCELED and no data, as when
        // the user backs out, and nothing may be sent.
        row.findViewById(R.id.click_icon).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Second press: a real scan, whose own result code and intent are handed back to the main
        // screen.
        row.findViewById(R.id.click_icon).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        BarcodeCaptureActivity scanner = scan(request, "DLV-PF-7001");
        shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitFor("trip end upload", () -> ShadowToast.showedToast("End Trip Details Sent"));
        // Exactly one more end message than before, so the backed-out scan sent none.
        assertEquals(before + 1, GatewayTest.hubMessages(ctx).toString().split(Pattern.quote(ended), -1).length);
    }

    @Test
    public void aDeliveryPhotoIsTakenWithTheCameraApp() {
        // the phone's camera app
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registers a default camera activity, so resolving the capture intent finds an app to
        // start.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        camera.filter = filter(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.isDefault = true;
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(capture, camera);
        ArrayList<QTagData> rows = new ArrayList<>();
        rows.add(new QTagData("E8:24:A8:80:0B:C1", "CRATE-1", 10, "4.50", 0, 90, 100, "", ApplicationTaglink.Tag_State.SYNCED));
        View row = new QTagDataAdapter(main, rows).getView(0, null, new FrameLayout(main));
        row.findViewById(R.id.click_icon).performClick();
        // the scanner is started with the camera app; the camera app's request is the photo
        Intent photo = null;
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        // Drains every request the main screen started for a result; only the one with request
        // code 123 is kept as the photo request.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == 123) {
                photo = started.intent;
            }
        }
        assertEquals(capture.getAction(), photo.getAction());
        android.net.Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to a file-provider address, and the same address is stored as the upload
        // setting.
        assertEquals("com.example.android.fileprovider", output.getAuthority());
        assertEquals(output.toString(), new ApplicationSettings(ctx).getAppSettingString(ApplicationSettings.STRING_UPLOAD_URI));
    }
}
