/*
 * Robolectric tests for the firmware update flow. Each test starts from a logged-in main screen,
 * with DFU enabled in the gateway settings and a firmware file on external storage. The tests
 * simulate a device advertising in DFU mode and check that the update service is started for it.
 * They then fake the DFU library's progress and error broadcasts and check what the app records,
 * posts to the hub and shows. The helpers dfuStart, progress and dfuAdvertisement read
 * Robolectric's list of started services and inject the local broadcasts the app listens to.
 */
package com.cyvitix.smartLink;

import static com.cyvitix.smartLink.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.dfu.DfuActivity;
import com.cyvitix.smartLink.dfu.DfuService;

import java.io.File;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Radio;

@RunWith(RobolectricTestRunner.class)
public class DfuTest {

    /**
     * The device address used for every advertisement and every injected progress or error
     * broadcast in these tests.
     */
    static final String TARGET = "D5:6C:DE:E7:B0:A9";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStub.start();
    }

    @Before
    public void start() throws Exception {
        // Logs in with the Bluetooth connect and scan permissions granted, so the app's scan can
        // run.
        main = LoginTest.loggedIn(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // DFU switched on for this gateway, with the firmware where the setting names it
        new com.cyvitix.gateway_library.constants.ApplicationSettings(ctx)
                .setAppSetting(com.cyvitix.gateway_library.constants.ApplicationSettings.BOOL_DFU_ENABLED, true);
        // The file name must match what the first test expects at the end of the file path in the
        // service start intent.
        File firmware = new File(Environment.getExternalStorageDirectory(), "sbmzip.zip");
        firmware.getParentFile().mkdirs();
        // These fixed bytes only give the file some content. The transfer's outcome is injected
        // later through progress().
        Files.write(firmware.toPath(), new byte[]{0x50, 0x4b, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Runs one second of main-looper work queued by the login and the setting change before
        // each test body starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    /** The target advertises in DFU mode until the app's scan hears it. */
    private void advertiseInDfuMode() {
        // Screens.heard returns once the app's scan has picked up this advertisement. The
        // advertisement carries the device service, the DFU kind byte and a signal of -55.
        Screens.heard(() -> Radio.advertise(ctx, TARGET, "DfuTarg", ProcessScan.DEVICE_SERVICE, new byte[]{ProcessScan.KIND_DFU}, -55));
    }

    private Intent dfuStart() {
        // Checks every service start the application has recorded and returns the first one aimed
        // at DfuService, or null when there is none.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (DfuService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private void progress(int value) {
        // Mimics the DFU library's progress broadcast for TARGET. The value is either a plain
        // number, such as 40, or a library constant such as PROGRESS_COMPLETED.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, TARGET).putExtra(DfuBaseService.EXTRA_DATA, value));
    }

    @Test
    public void anAdvertisedDeviceIsUpdatedAndTheCompletionRecorded() throws Exception {
        // On the main screen, the first advertisement makes the app ask for the DFU screen. The
        // test waits for that request and then launches the screen itself.
        advertiseInDfuMode();
        waitFor("DFU screen", () -> shadowOf(main).peekNextStartedActivity() != null
                && DfuActivity.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        DfuActivity dfu = Screens.next(main, DfuActivity.class);
        // The device advertises again once the DFU screen is up. The update start is only awaited
        // after this second advertisement.
        advertiseInDfuMode();
        waitFor("update started", () -> dfuStart() != null);
        Intent update = dfuStart();
        assertEquals(TARGET, update.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertTrue(update.getStringExtra(DfuBaseService.EXTRA_FILE_PATH).endsWith("sbmzip.zip"));

        // the DFU library reports the transfer's end
        progress(DfuBaseService.PROGRESS_COMPLETED);
        // Completion is checked in three places: the device address in the DfuMap preferences
        // under tag_map, the firmware name in FileMap, and a hub message containing DfuData.
        waitFor("recorded", () -> ctx.getSharedPreferences("DfuMap", Context.MODE_PRIVATE).getString("tag_map", "").contains(TARGET));
        assertTrue(ctx.getSharedPreferences("FileMap", Context.MODE_PRIVATE).getString("file_map", "").contains("sbmzip.zip"));
        // hubMessages may throw while the stub is not answering as expected. A throw counts as not
        // yet, so waitFor keeps polling.
        waitFor("map posted", () -> {
            try {
                return GatewayTest.hubMessages(ctx).toString().contains("DfuData");
            } catch (Exception e) {
                return false;
            }
        });
        assertNotNull(dfu);
    }

    /** A device in DFU mode, as the scan hands it on. */
    private void dfuAdvertisement(String address) {
        // Bypasses the real scan by sending the local broadcast the scan emits for a DFU-mode
        // device, then runs the main looper so the receivers handle it at once.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("DfuAdv").putExtra("Address", address).putExtra("Name", "DfuTarg"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aDeviceUpdatedBeforeIsKnownAtItsOtherAddressAndTheScreenClosesOnceAllAreDone() throws Exception {
        // updated before at its application address, one below its DFU address, which starts with a zero digit
        ctx.getSharedPreferences("DfuMap", Context.MODE_PRIVATE).edit()
                .putString("tag_map", new org.json.JSONObject().put("05:6C:DE:E7:B0:A8", true).toString()).commit();
        DfuActivity dfu = Screens.launch(DfuActivity.class);
        // Sets the screen's private dfuStartTimer to 0 through reflection before any advertisement
        // arrives, so the screen's timing state starts from a known value.
        java.lang.reflect.Field opened = DfuActivity.class.getDeclaredField("dfuStartTimer");
        opened.setAccessible(true);
        opened.set(dfu, 0L);

        // a new device is updated, and the screen stays for it
        dfuAdvertisement(TARGET);
        assertNotNull(dfuStart());
        // Lets real time pass and drains the looper, to show the screen does not finish while an
        // update is still pending.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dfu.isFinishing());
        progress(DfuBaseService.PROGRESS_COMPLETED);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Clears the recorded service starts, so a later dfuStart only sees starts caused by the
        // next advertisement.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        dfuAdvertisement("05:6C:DE:E7:B0:A9");
        // TARGET is done and the other device is known from the stored map, so nothing is left to
        // update. No service is started, the screen finishes and the DFU setting is switched off.
        waitFor("all updated: the screen closes", dfu::isFinishing);
        assertNull(dfuStart());
        assertFalse(new com.cyvitix.gateway_library.constants.ApplicationSettings(ctx)
                .getAppSettingBoolean(com.cyvitix.gateway_library.constants.ApplicationSettings.BOOL_DFU_ENABLED));
    }

    @Test
    public void anUpdateErrorClosesTheProgressDialog() {
        // A progress broadcast makes the app show a progress dialog, which the test takes as the
        // latest dialog shown.
        progress(40);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An error broadcast with the device-disconnected code and the communication-state error
        // type must dismiss that dialog.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, TARGET).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
