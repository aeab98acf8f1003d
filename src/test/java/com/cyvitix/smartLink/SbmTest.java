/*
 * Exercises the SBM screens of a logged-in app against the cloud stub and a stubs.Sbm device. The
 * flows covered are lookup by barcode, connection and details, key fob deletion and mapping, VIN
 * updates under different ignition states, smartness toggling, forced disconnect, connection
 * timeout, token renewal and barcode scanning. Before each test the stub's SBM data is reset, the
 * app logs in through LoginTest.loggedIn with Bluetooth and camera permissions, and a device
 * holding one key fob is created. connect() is the shared path from the entry fragment to the
 * details fragment, and tests then check toasts, fields and the device stub's state.
 */
package com.cyvitix.smartLink;

import static com.cyvitix.smartLink.Screens.click;
import static com.cyvitix.smartLink.Screens.text;
import static com.cyvitix.smartLink.Screens.toast;
import static com.cyvitix.smartLink.Screens.type;
import static com.cyvitix.smartLink.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cyvitix.smartLink.Activity.AddKeyFob;
import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Activity.UpdateVIN;
import com.cyvitix.smartLink.SBMFragments.EnterSBmFragment;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Radio;
import stubs.Sbm;

@RunWith(RobolectricTestRunner.class)
public class SbmTest {

    /**
     * MAC address the Sbm stub answers on.
     */
    static final String SBM_MAC = "E0:F4:63:7C:F9:60";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private Sbm sbm;

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStub.start();
    }

    @Before
    public void start() throws Exception {
        // Reset before the login, so each test starts from the same cloud SBM data whatever the
        // previous test changed.
        CloudStub.control("https://api.cloud-service.example/stub/sbm/reset");
        main = LoginTest.loggedIn(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA);
        // The firmware version given here is the one the details screen later shows and sends to
        // the cloud.
        sbm = new Sbm(ctx, SBM_MAC, "1.4.2");
        // The key fob the device holds at the start. The same hex, a1 b2 c3 d4 e5 f6, is compared
        // byte by byte after remapping.
        sbm.holdKeyFob("a1b2c3d4e5f6");
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    /**
     * Waits until the fragment with this tag is attached to main, then returns its view.
     */
    private View fragmentView(String tag) {
        return Screens.waitForFragment(main, tag).requireView();
    }

    /** Looks the SBM up by barcode on the SBM entry and connects to it; returns the details screen. */
    private View connect(String barcode) {
        // Types the barcode and submits it, then waits for the details fragment, whose view is
        // returned for the caller's checks.
        View entry = fragmentView("enter sbm fragment");
        type(entry, R.id.enter_sbm, barcode);
        click(entry, R.id.submit_detail);
        waitFor("SBM details", () -> Screens.fragment(main, "show sbm fragment") != null);
        return fragmentView("show sbm fragment");
    }

    @Test
    public void anSbmIsFoundConnectedAndItsDetailsAndBatteriesShown() {
        View details = connect("SBM-0501");
        assertEquals("SBM-0501", text(details, R.id.barcode_api));
        assertEquals("KF-601", text(details, R.id.keyfob_name));
        assertEquals("MA3EWDE1S00123456", text(details, R.id.vin_api));
        // Battery levels arrive after the connection, so this waits for their layout before
        // reading the level.
        waitFor("batteries", () -> details.findViewById(R.id.sbm_battery_level_layout).isShown());
        assertEquals("88%", text(details, R.id.battery_level_api));
        assertTrue(details.findViewById(R.id.keyfob_battery_level_layout).isShown());
        // the key fob battery bottom sheet
        click(details, R.id.keyfob_battery_level);
        // The bottom sheet is a child of the details fragment, so it is looked up through that
        // fragment's child manager.
        Fragment shown = main.getSupportFragmentManager().findFragmentByTag("show sbm fragment");
        waitFor("bottom sheet", () -> shown.getChildFragmentManager().findFragmentByTag("show bottom sheet") != null);
        java.util.ArrayList<com.cyvitix.smartLink.Model.BatteryStatus> fobs = new java.util.ArrayList<>();
        // Two rows, the first with the text "null" as last-seen time and the second with a
        // timestamp.
        for (String seen : new String[]{"null", "2026-12-17T08:00:00"}) {
            com.cyvitix.smartLink.Model.BatteryStatus fob = new com.cyvitix.smartLink.Model.BatteryStatus();
            fob.setClient_id("KF-601");
            fob.setLastSeenTime(seen);
            fobs.add(fob);
        }
        com.cyvitix.smartLink.Adapter.BottomSheetAdapter sheet = new com.cyvitix.smartLink.Adapter.BottomSheetAdapter(main, fobs);
        // The row built for position 0 is passed back as the convertView for position 1. This
        // checks that a recycled row shows the last-seen layout again.
        View recycled = sheet.getView(1, sheet.getView(0, null, new android.widget.FrameLayout(main)), new android.widget.FrameLayout(main));
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.last_seen_time_layout).getVisibility());
        // the SBM reports its firmware, which goes to the cloud
        waitFor("firmware", () -> "1.4.2".equals(text(details, R.id.firmware_version_api))
                && "Updated Firmware Version on Cloud".equals(toast()));
        // Once connected, the force-disconnect control in the activity's own layout is shown.
        assertTrue(main.findViewById(R.id.force_disconnect).isShown());
    }

    @Test
    public void aKeyFobIsDeletedThenANewOneMappedToTheSbm() throws Exception {
        View details = connect("SBM-0501");
        waitFor("batteries loaded", () -> details.findViewById(R.id.keyfob_battery_level_layout).isShown());
        // a name no listed key fob has: nothing to delete on the cloud, and the screen is free again
        type(details, R.id.keyfob_name, "KF-999");
        click(details, R.id.keyfob_delete);
        waitFor("not found", () -> "Keyfob not found on Cloud".equals(toast()));
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        type(details, R.id.keyfob_name, "KF-601");
        click(details, R.id.keyfob_delete);
        waitFor("deleted and refreshed", () -> "Page Refreshed".equals(toast()));
        // Deleting the listed fob also clears it from the device stub, and the refreshed screen
        // shows no fob attached.
        assertNull(sbm.keyFob());
        View refreshed = fragmentView("show sbm fragment");
        assertEquals("NO KEYFOB ATTACHED", text(refreshed, R.id.keyfob_mapping));

        click(refreshed, R.id.add_new_keyfob);
        // The add button starts AddKeyFob, taken here from main's started activities.
        AddKeyFob add = Screens.next(main, AddKeyFob.class);
        EditText name = add.findViewById(R.id.enter_newkeyFob);
        name.setText("KF-601");
        // The Done action on the name field starts the lookup that the "Details Fetched" toast
        // confirms.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("looked up", () -> "Details Fetched".equals(toast()));
        click(add.getWindow().getDecorView(), R.id.add_keyfob);
        // A started activity from AddKeyFob marks the end of the mapping. The device then holds
        // the fob bytes again.
        waitFor("mapped", () -> shadowOf(add).getNextStartedActivity() != null);
        assertArrayEquals(new byte[]{(byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4, (byte) 0xe5, (byte) 0xf6}, sbm.keyFob());
    }

    @Test
    public void aKeyFobOnAnotherSbmOrRefusedByTheSbmIsNotMapped() {
        connect("SBM-0501");
        // Launched directly while SBM-0501 is connected. KF-601 is already mapped to it, so the
        // lookup refuses it as attached elsewhere.
        AddKeyFob add = Screens.launch(AddKeyFob.class);
        EditText name = add.findViewById(R.id.enter_newkeyFob);
        name.setText("KF-601");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("attached elsewhere", () -> "Keyfob is already attached to another SBM".equals(toast()));

        // KF-602 passes the lookup, but the device still holds KF-601's key and refuses the
        // pairing.
        name.setText("KF-602");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("looked up", () -> "Details Fetched".equals(toast()));
        click(add.getWindow().getDecorView(), R.id.add_keyfob);
        // the SBM still holds KF-601's key
        waitFor("refused", () -> "KEYFOB DID NOT PAIR".equals(toast()));
    }

    @Test
    public void theVinIsUpdatedWithTheIgnitionOnAndRefusedWithItOff() {
        View details = connect("SBM-0501");
        // The ignition starts off, so the first learn-mode request only warns.
        click(details, R.id.send_learn_mode);
        waitFor("ignition off", () -> toast().startsWith("Please TURN ON the Ignition"));

        sbm.ignition(true);
        click(details, R.id.send_learn_mode);
        // Peeks so that the started VIN screen stays queued for Screens.next.
        waitFor("VIN screen", () -> shadowOf(main).peekNextStartedActivity() != null
                && UpdateVIN.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        UpdateVIN vin = Screens.next(main, UpdateVIN.class);
        // the ignition goes off before the write; the retry with a blank field leaves the cloud's VIN
        sbm.ignition(false);
        type(vin.getWindow().getDecorView(), R.id.add_vin, "MA3EWDE1S00999999");
        click(vin.getWindow().getDecorView(), R.id.submit_vin);
        waitFor("refused", () -> org.robolectric.shadows.ShadowToast.showedToast("Failed to Map VIN"));
        sbm.ignition(true);
        // Empties the queue of started activities, so the next peek sees only what the retry
        // starts.
        while (shadowOf(vin).getNextStartedActivity() != null) {
            // screens started before
        }
        // A blank VIN leads home and leaves the cloud's stored VIN in place.
        type(vin.getWindow().getDecorView(), R.id.add_vin, "");
        click(vin.getWindow().getDecorView(), R.id.submit_vin);
        waitFor("home", () -> shadowOf(vin).peekNextStartedActivity() != null
                && MainActivity.class.getName().equals(shadowOf(vin).peekNextStartedActivity().getComponent().getClassName()));
        assertTrue(ApplicationSettings.getSharedPref(ctx, "sbdatalist").contains("MA3EWDE1S00123456"));

        // A filled VIN with the ignition on is written to the cloud. The wait then reads it back
        // from the stored list.
        type(vin.getWindow().getDecorView(), R.id.add_vin, "MA3EWDE1S00999999");
        click(vin.getWindow().getDecorView(), R.id.submit_vin);
        waitFor("VIN on the cloud", () -> ApplicationSettings.getSharedPref(ctx, "sbdatalist").contains("MA3EWDE1S00999999"));
        assertTrue(ApplicationSettings.FLAG_SHOW_LOCK_UNLOCK_MODE);
    }

    @Test
    public void smartnessIsSwitchedOnAndOff() {
        // The static flag is set before connecting, the same value the VIN test leaves after a
        // successful update.
        ApplicationSettings.FLAG_SHOW_LOCK_UNLOCK_MODE = true;
        View details = connect("SBM-0501");
        // Each press toggles smartness on the cloud and the device. The test waits for both the
        // label and the toast before checking the stub.
        assertEquals("NO", text(details, R.id.smartness_value_api));
        click(details, R.id.unlock_lock_learnmode_button);
        waitFor("smartness on", () -> "YES".equals(text(details, R.id.smartness_value_api))
                && "Smartness Updated on Cloud".equals(toast()));
        assertTrue(sbm.smartness());
        click(details, R.id.unlock_lock_learnmode_button);
        waitFor("smartness off", () -> "NO".equals(text(details, R.id.smartness_value_api))
                && "Smartness Updated on Cloud".equals(toast()));
        assertFalse(sbm.smartness());
    }

    @Test
    public void theSbmIsForceDisconnected() {
        connect("SBM-0501");
        // force_disconnect lives in main's window rather than in the details fragment.
        click(main.getWindow().getDecorView(), R.id.force_disconnect);
        waitFor("disconnected", () -> "SBM DISCONNECTED".equals(toast()));
        waitFor("entry again", () -> Screens.fragment(main, "enter sbm fragment") != null);
        assertFalse(ApplicationSettings.PAIR_KEYFOB_AFTER_SBM_CONNECT);

        // the main screen opened on a disconnect (as the VIN and key fob screens open it) keeps a
        // later connection's details over a resume
        main = Screens.launch(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("sbm_disconnected", ""));
        connect("SBM-0501");
        Screens.pauseAndResume(main);
        waitFor("details kept", () -> Screens.fragment(main, "show sbm fragment") != null);
    }

    @Test
    public void anSbmOutOfReachTimesOut() {
        // The device cannot be reached. The cloud lookup still succeeds, and only the connection
        // fails after the looper is advanced 61 seconds.
        sbm.outOfReach();
        View entry = fragmentView("enter sbm fragment");
        type(entry, R.id.enter_sbm, "SBM-0501");
        click(entry, R.id.submit_detail);
        waitFor("connecting", () -> "Details Fetched".equals(toast()));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        waitFor("timed out", () -> "Failed to connect to SBM.Please try Again".equals(toast()));
    }

    @Test
    public void anUnknownSbmIsRefusedAndAnExpiredTokenIsRenewed() throws Exception {
        String before = new ApplicationSettings(ctx).getAppSettingString(ApplicationSettings.ACCESS_TOKEN);
        // Expires the tokens, so the unknown-SBM lookup first meets a 401 and renews the access
        // token.
        CloudStub.expireAccessTokens();
        View entry = fragmentView("enter sbm fragment");
        type(entry, R.id.enter_sbm, "SBM-9999");
        click(entry, R.id.submit_detail);
        waitFor("refused", () -> "Failed to fetch the details of SBM".equals(toast()));
        // the lookup met a 401, renewed the token and was retried
        assertFalse(before.equals(new ApplicationSettings(ctx).getAppSettingString(ApplicationSettings.ACCESS_TOKEN)));

        // a refresh the server does not answer hands the 401 back
        CloudStub.expireAccessTokens();
        // An empty refresh token leaves the authenticator nothing to renew with.
        new ApplicationSettings(ctx).setAppSetting(ApplicationSettings.REFRESH_TOKEN, "");
        // The request goes straight through the authenticator's client, so the 401 comes back as
        // the response code. It runs through inBackground to keep the network call off the main
        // thread.
        okhttp3.Request lookup = new okhttp3.Request.Builder().url("https://api.sbm-portal.example/external/sbm/sbmTree?barcode=SBM-0501").build();
        assertEquals(401, (int) GatewayTest.inBackground(() -> {
            try (okhttp3.Response answer = com.cyvitix.smartLink.Interceptor.OkhttpSingletonAuthenticator.getInstanceTemp(ctx)
                    .getOkHttpClient().newCall(lookup).execute()) {
                return answer.code();
            }
        }));
    }

    @Test
    public void aScannedBarcodeFillsTheSbmField() {
        View entry = fragmentView("enter sbm fragment");
        click(entry, R.id.scan_sbm);
        // The scan button starts the capture activity for a result. Its intent is reused to launch
        // the scanner here.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        BarcodeCaptureActivity scanner = Screens.launch(BarcodeCaptureActivity.class, scan);
        // the camera's detector (the host) reports what it read
        Barcode barcode = new Barcode();
        barcode.displayValue = "SBM-0501";
        barcode.rawValue = "SBM-0501";
        SparseArray<Barcode> found = new SparseArray<>();
        found.put(0, barcode);
        // Hands the scanner one detected barcode directly, and the scanner finishes with SUCCESS.
        scanner.receiveDetections(new Detector.Detections<>(found, null, true));
        waitFor("scan done", scanner::isFinishing);
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());
        Fragment enterFragment = main.getSupportFragmentManager().findFragmentByTag("enter sbm fragment");
        // The scanner was launched by the test rather than by the fragment, so its result is
        // passed to the fragment by hand with request code 9001.
        enterFragment.onActivityResult(9001, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("SBM-0501", text(entry, R.id.enter_sbm));
    }
}
