/*
 * Robolectric tests for the gateway's data path, run against the stub cloud. Rows written straight
 * into the gateway database are formed into hub messages by MessagingService and posted by
 * CloudInterface. Messages are kept in a backup table when the hub refuses them or the network is
 * down, and the tests read back what the stub hub received. Further tests cover the local stores,
 * the tag list and record key exchange, barcode and end-trip broadcasts, hub authorization,
 * version posts and the credentials file. Each test starts from a logged-in main screen, and
 * blocking network calls run through inBackground.
 */
package com.cyvitix.smartLink;

import static com.cyvitix.smartLink.Screens.toast;
import static com.cyvitix.smartLink.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvitix.gateway_library.models.GatewayInfo;
import com.cyvitix.gateway_library.models.TagLogData;
import com.cyvitix.gateway_library.utility.Crypto;
import com.cyvitix.gateway_library.utility.cloud.CloudInterface;
import com.cyvitix.gateway_library.utility.cloud.MessagingService;
import com.cyvitix.gateway_library.utility.database.DatabaseHandler;
import com.cyvitix.gateway_library.utility.database.MdbtScanHandler;
import com.cyvitix.gateway_library.utility.database.TaglogDBHandler;
import com.cyvitix.smartLink.Activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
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

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStub.start();
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    @Before
    public void login() throws Exception {
        main = LoginTest.loggedIn();
        // Waits until the customer configuration has filled serverAddress, because the tests below
        // need it before they post or fetch anything.
        waitFor("customer config", () -> !ApplicationSettings.getSharedPref(ctx, "serverAddress").isEmpty());
    }

    static JSONArray hubMessages(Context ctx) throws Exception {
        // Uses the gateway id the login stored in the default preferences. With none stored, the
        // request path ends in an empty id.
        String device = PreferenceManager.getDefaultSharedPreferences(ctx).getString("gatewayId", "");
        Request request = new Request.Builder().url("https://hub.service.example/stub/hub/messages/" + device).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The stub answers with a JSON array of every message the hub received for this
            // device. Callers either search its text or count its entries.
            return new JSONArray(response.body().string());
        }
    }

    /** Runs a blocking gateway call off the main thread, as the app does, while the main looper runs. */
    static <T> T inBackground(java.util.concurrent.Callable<T> call) {
        // One slot carries either the call's return value or the exception it threw. A null return
        // would never be noticed, so every call must return something non-null, which is why the
        // lambdas here return true.
        AtomicReference<Object> result = new AtomicReference<>();
        new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                result.set(e);
            }
        }).start();
        // Polls until the slot is filled. An exception from the call is then rethrown as an
        // AssertionError, which fails the test.
        waitFor("background call", () -> result.get() != null);
        if (result.get() instanceof Exception) throw new AssertionError(result.get());
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    private SQLiteDatabase gatewayDb() {
        // Opens the database named in the app's ApplicationPreference file; the name is empty if
        // it was never set.
        String name = ctx.getSharedPreferences("ApplicationPreference", Context.MODE_PRIVATE).getString("string_database_name", "");
        return DatabaseHandler.DatabaseManager.getInstance(ctx, name).getWritableDatabase();
    }

    private void row(String table, Object... keysAndValues) {
        ContentValues values = new ContentValues();
        // Arguments come in key, value pairs, and each value is stored as its String.valueOf text.
        // For example, 11 is stored as "11" and 12.97 as "12.97". With an odd number of arguments,
        // the last key reads past the end of the array and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        gatewayDb().insert(table, null, values);
    }

    private GatewayInfo gateway() {
        // The 3850 passed here appears in the formed message as GwV 3.85, which is 3850 / 1000.
        return new GatewayInfo(PreferenceManager.getDefaultSharedPreferences(ctx).getString("gatewayId", ""),
                80, true, "SmartLink 4.22", 3850, 120, null);
    }

    private int backupSize() {
        // Counts the messages waiting in the backup table for a later upload.
        return new DatabaseHandler(ctx).getAllPostMessagesOnStop().size();
    }

    @Test
    public void storedReadingsAreFormedIntoMessagesAndReachTheHub() throws Exception {
        // Writes one row into each of three tables. formMessages merges them into a single message
        // whose Data holds TempData, HumData, LocData and MXScan arrays.
        row("SensorData", "deviceAddress", "E8:24:A8:80:0B:C1", "tempData", "4.5", "humidityData", "61",
                "timestamp", "2026-12-17 02:00:00", "batteryLevel", "90", "rssi", "-60", "recordKey", 11);
        row("LocationData", "latitude", 12.97, "longitude", 77.59, "timestamp", "2026-12-17 02:00:01",
                "_accuracy", 5, "speed", 0, "_provider", "gps");
        row("MTagData", "_devAddress", "E8:24:A8:80:0B:C2", "temperature", "5.1", "_dateTime", "2026-12-17 02:00:02",
                "_battery", "80", "_rssi", "-70", "recordKey", 12);

        List<JSONObject> messages = MessagingService.formMessages(ctx, gateway());
        assertEquals(1, messages.size());
        JSONObject data = messages.get(0).getJSONObject("Data");
        assertEquals("4.5", data.getJSONArray("TempData").getJSONObject(0).getString("Temp"));
        assertEquals("61", data.getJSONArray("HumData").getJSONObject(0).getString("Hum"));
        assertEquals("gps", data.getJSONArray("LocData").getJSONObject(0).getString("Prov"));
        assertEquals(12, data.getJSONArray("MXScan").getJSONObject(0).getInt("recKey"));
        assertEquals(3.85, messages.get(0).getDouble("GwV"), 1e-9);
        // A second call returns no messages, because the first call consumed the rows.
        assertTrue("rows are handed over once", MessagingService.formMessages(ctx, gateway()).isEmpty());

        // postDataToCloud blocks on the network, so it runs on a worker thread while the looper
        // keeps turning.
        inBackground(() -> {
            new CloudInterface(ctx).postDataToCloud(messages);
            return true;
        });
        // The upload is confirmed by finding the second table's device address in the stub hub's
        // record.
        waitFor("hub message", () -> {
            try {
                return hubMessages(ctx).toString().contains("E8:24:A8:80:0B:C2");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aRecordThatCannotBeSentIsDroppedAndRawPayloadsStayWithTheirDevice() throws Exception {
        // a reading without its tag's address cannot be sent
        row("TempData", "tempData", "3.0", "humidity", "50", "timestamp", "2026-12-17 02:00:00", "recordKey", 1);
        row("TempData", "deviceAddress", "E8:24:A8:80:0B:C1", "tempData", "3.5", "humidity", "51",
                "timestamp", "2026-12-17 02:00:05", "recordKey", 2);
        row("MTagRawData", "_devAddress", "E8:24:A8:80:0B:C1", "gwEpoch", 1765936800, "rawData", "AAAA", "ticks", 1, "tagType", 3);
        row("MTagRawData", "_devAddress", "E8:24:A8:80:0B:C2", "gwEpoch", 1765936800, "rawData", "BBBB", "ticks", 1, "tagType", 3);

        List<JSONObject> messages = MessagingService.formMessages(ctx, gateway());
        JSONObject data = messages.get(0).getJSONObject("Data");
        // Only the row with an address, recordKey 2, reaches MXTempHum. The row without one is
        // dropped, and the message is still formed.
        assertEquals(1, data.getJSONArray("MXTempHum").length());
        assertEquals("E8:24:A8:80:0B:C1", data.getJSONArray("MXTempHum").getJSONObject(0).getString("NdId"));
        JSONArray raw = data.getJSONArray("MXRaw");
        // Each device gets its own MXRaw entry holding only its own payload, in the order the rows
        // were inserted.
        assertEquals("[\"AAAA\"]", raw.getJSONObject(0).getJSONArray("NdRw").toString());
        assertEquals("[\"BBBB\"]", raw.getJSONObject(1).getJSONArray("NdRw").toString());
    }

    @Test
    public void aRefusedMessageIsKeptAndUploadedFromTheBacklogOnTheNextStart() throws Exception {
        // Uses the stub hub's refuse control, so the post below fails and the message is stored in
        // the backup table.
        CloudStub.control("https://hub.service.example/stub/hub/refuse/1");
        JSONObject message = new JSONObject().put("GwId", "backlog-test").put("Data", new JSONObject());
        inBackground(() -> {
            new CloudInterface(ctx).postDataToCloud(List.of(message));
            return true;
        });
        // The backup write is awaited rather than checked at once, and exactly one message must be
        // stored.
        waitFor("backup", () -> backupSize() == 1);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location permissions are granted before the main screen is launched again. On this
        // launch the backlog is uploaded, and success is reported in tv_notification.
        MainActivity restarted = Screens.launch(MainActivity.class);
        TextView notification = restarted.findViewById(R.id.tv_notification);
        waitFor("backlog upload", () -> "Successfully uploaded data".equals(notification.getText().toString()));
        waitFor("hub message", () -> {
            try {
                return hubMessages(ctx).toString().contains("backlog-test");
            } catch (Exception e) {
                return false;
            }
        });
        // After the backlog upload, the backup table is empty again.
        assertEquals(0, backupSize());
    }

    @Test
    public void offlineMessagesGoToTheBackupAndNotToTheHub() throws Exception {
        int before = hubMessages(ctx).length();
        // With no active network, the post stores the message without blocking. That is why the
        // backup size is checked immediately, on the test thread.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new CloudInterface(ctx).postDataToCloud(List.of(new JSONObject().put("GwId", "offline")));
        assertEquals(1, backupSize());
        assertEquals(before, hubMessages(ctx).length());
        // While offline, postBackupToCloud returns false, and the hub's message count stays what
        // it was before.
        assertFalse(inBackground(() -> new CloudInterface(ctx).postBackupToCloud()));
    }

    @Test
    public void aStoreStaysOpenForAHandlerWhenAnotherClosesAndAScanStoreIsReadAgain() throws Exception {
        // Two handlers share one store. Closing the second must leave the store usable for the
        // first, which then writes a tag log entry with counter 7 and reads it back.
        TaglogDBHandler log = new TaglogDBHandler(ctx);
        new TaglogDBHandler(ctx).close();
        log.addTagLogData("E8:24:A8:80:0B:C1", "CRATE-1", 7, 1765936800L, 1);
        assertEquals(7, log.getTagLogData("E8:24:A8:80:0B:C1").lastCounter);

        // The same check as above, for the bike store.
        SmartDatabaseHandler bikes = new SmartDatabaseHandler(ctx);
        new SmartDatabaseHandler(ctx).close();
        com.cyvitix.smartLink.Model.SmartBikeModel bike = new com.cyvitix.smartLink.Model.SmartBikeModel();
        bike.setName("Red bike");
        bike.setMacId("C4:7C:8D:6A:10:01");
        bikes.addSmartBikeData(bike);
        assertEquals(1, bikes.getAllSmartBikeData().size());

        // Two scan handlers use the same store name. After the first closes, the second must still
        // read its empty table, twice.
        MdbtScanHandler first = new MdbtScanHandler(ctx, "mdbt-scans");
        MdbtScanHandler scans = new MdbtScanHandler(ctx, "mdbt-scans");
        first.close();
        assertTrue(scans.getAllMTagData().isEmpty());
        assertTrue("read again", scans.getAllMTagData().isEmpty());
        scans.deleteAllMTagData();
    }

    @Test
    public void tagListIsFetchedAndRecordKeysAreUploaded() throws Exception {
        // The refresh menu item fetches the tag list from the stub, and the toast text is compared
        // verbatim.
        shadowOf(main).clickMenuItem(R.id.refresh);
        waitFor("tag list", () -> "Fetched tag list succesfully".equals(toast()));
        // the main screen is started anew in place of this one
        assertTrue(main.isFinishing());
        DatabaseHandler db = new DatabaseHandler(ctx);
        // The fetched whitelist contains CRATE-1, and that tag's log starts with counter 0.
        assertTrue(new ApplicationSettings(ctx).getAppSettingString(ApplicationSettings.TAG_WHITELIST).contains("CRATE-1"));
        assertEquals(0, db.getTagLogData("E8:24:A8:80:0B:C1").lastCounter);

        // a tag read further: its record key waits for upload
        db.addTagLogData("E8:24:A8:80:0B:C1", "CRATE-1", 42, 1765936800L, 1);
        inBackground(() -> {
            new CloudInterface(ctx).postDataToCloud(new ArrayList<>());
            return true;
        });
        TagLogData uploaded = db.getTagLogData("E8:24:A8:80:0B:C1");
        assertEquals(0, uploaded.tagUploadFlag);

        // Worked example: the local counter is reset to 0, then RecordKeyFetch brings back 42 from
        // the cloud, the value uploaded above.
        db.addTagLogData("E8:24:A8:80:0B:C1", "CRATE-1", 0, 0, 0);
        assertTrue(inBackground(() -> {
            // Calls doInBackground directly on a worker thread instead of executing the task.
            new RecordKeyFetch(main).doInBackground();
            return true;
        }));
        assertEquals(42, db.getTagLogData("E8:24:A8:80:0B:C1").lastCounter);
    }

    @Test
    public void tagBarcodeAndEndTripBroadcastsAreUploaded() throws Exception {
        // the user has refused the phone-state permission: the barcode goes without the IMEI
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // These are the extras the barcode receiver reads. The barcode PKG-0042 must later appear
        // in the hub's record.
        Intent barcode = new Intent("BarcodeIntent").putExtra("address", "E8:24:A8:80:0B:C1")
                .putExtra("clientId", "CRATE-1").putExtra("scanType", "cam").putExtra("barcode", "PKG-0042").putExtra("position", 0);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(barcode);
        waitFor("barcode upload", () -> "Tag Barcode Uploaded".equals(toast()));
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("EndTripIntent").putExtra("clientId", "CRATE-1"));
        waitFor("end trip upload", () -> "End Trip Details Sent".equals(toast()));
        // Both uploads are checked in the hub's record: the barcode and the fixed identifier
        // asserted next.
        String hub = hubMessages(ctx).toString();
        assertTrue(hub.contains("PKG-0042"));
        assertTrue(hub.contains("taglink-a1b2c3d4e5f60718-9876543210"));
    }

    @Test
    public void hubAuthorizationIsCheckedAndTheGatewayVersionPosted() throws Exception {
        // The hub host, SAS key and gateway id come from the default preferences the login wrote.
        String host = PreferenceManager.getDefaultSharedPreferences(ctx).getString("iotHost", "");
        String sas = PreferenceManager.getDefaultSharedPreferences(ctx).getString("sasKey", "");
        String device = PreferenceManager.getDefaultSharedPreferences(ctx).getString("gatewayId", "");
        CloudInterface ci = new CloudInterface(ctx);
        // The stored SAS key gives 204. Inserting x after "sig=" changes the signature, so
        // "sig=abc" becomes "sig=xabc", and the check gives 401.
        assertEquals(204, (int) inBackground(() -> ci.checkAuthorization(host, sas, device)));
        assertEquals(401, (int) inBackground(() -> ci.checkAuthorization(host, sas.replace("sig=", "sig=x"), device)));

        // The post's result is checked by polling the stub's list of gateway versions until the
        // gateway id appears.
        ci.postGatewayVersion(new JSONObject().put("GwId", device).put("GwVer", "SmartLink 4.22"));
        waitFor("version", () -> {
            try (Response r = new OkHttpClient().newCall(new Request.Builder()
                    .url("https://api.service.example/stub/gateway/versions").build()).execute()) {
                return r.body().string().contains(device);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void credentialsFileIsLoadedEncryptedAndMadeAnewWhenMissing() throws Exception {
        // Write permission lets the settings rewrite the credentials file in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File creds = new File(Environment.getExternalStorageDirectory(), "azure_creds.txt");
        creds.getParentFile().mkdirs();
        // Writes a plain JSON credentials file to external storage, using the keys the settings
        // read.
        Files.writeString(creds.toPath(), new JSONObject().put("string_gateway_id", "gw-file")
                .put("string_iothub_host", "hub.service.example").put("string_iothub_sas_key", "SharedAccessSignature sr=x")
                .put("string_ip_address", "customer.service.example:8080").toString());

        // Constructing the settings loads the file. The gateway id is stored as is, the hub host
        // is stored encrypted, and the file itself is rewritten encrypted.
        com.cyvitix.gateway_library.constants.ApplicationSettings settings = new com.cyvitix.gateway_library.constants.ApplicationSettings(ctx);
        assertEquals("gw-file", settings.getAppSettingString("string_gateway_id"));
        assertEquals("hub.service.example", Crypto.decrypt(ctx, settings.getAppSettingString("string_iothub_host")));
        String stored = Files.readString(creds.toPath());
        assertFalse("encrypted in place", stored.contains("string_gateway_id"));
        assertTrue(Crypto.decrypt(ctx, stored).contains("gw-file"));

        // After the file is deleted, constructing the settings again writes a new file that holds
        // the customer address loaded before.
        assertTrue(creds.delete());
        new com.cyvitix.gateway_library.constants.ApplicationSettings(ctx);
        assertTrue("made anew", creds.exists());
        assertTrue(Files.readString(creds.toPath()).contains("customer.service.example:8080"));
    }
}
