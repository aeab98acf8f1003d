package com.cyvitix.smartLink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Drives the app's screens the way a user does, waiting for its background tasks. */
final class Screens {

    /** The phone's identity, battery and Bluetooth LE, as a device has them (Robolectric leaves them unset). */
    static void device() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850));
    }

    /**
     * A new process: the app's singletons that hold a context, a database or a request queue are
     * dropped and its static state is back at its start values, as when Android starts the app
     * anew (Robolectric keeps both between tests).
     */
    static void freshProcess() throws Exception {
        String[][] singletons = {
                {"com.cyvitix.gateway_library.utility.database.TaglogDBHandler", "mDbManager"},
                {"com.cyvitix.gateway_library.utility.database.TaglogDBHandler$DatabaseTaglogManager", "mInstance"},
                {"com.cyvitix.gateway_library.utility.database.MdbtScanHandler$MdbtDatabaseManager", "mInstance"},
                {"com.cyvitix.smartLink.SmartDatabaseHandler", "mDbManager"},
                {"com.cyvitix.smartLink.SmartDatabaseHandler$SmartBikeDatabaseManager", "mInstance"},
                {"com.cyvitix.gateway_library.utility.cloud.VolleySingleton", "mInstance"},
                {"com.cyvitix.smartLink.Interceptor.OkhttpSingletonAuthenticator", "ourInstance"},
                {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
                {"no.nordicsemi.android.dfu.DfuServiceListenerHelper", "mProgressBroadcastReceiver"},
                {"no.nordicsemi.android.dfu.DfuServiceListenerHelper", "mLogBroadcastReceiver"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field managers = Class.forName("com.cyvitix.gateway_library.utility.database.DatabaseHandler$DatabaseManager")
                .getDeclaredField("mInstances");
        managers.setAccessible(true);
        ((Map<?, ?>) managers.get(null)).clear();
        ApplicationSettings.PAIR_KEYFOB_AFTER_SBM_CONNECT = false;
        ApplicationSettings.BARCODE_SCAN = false;
        ApplicationSettings.FLAG_SHOW_LOCK_UNLOCK_MODE = false;
        ApplicationSettings.REFRESH_TOKEN_FLAG = false;
        ApplicationSettings.FLAG_FOR_RESTART_STOP_SERVICE = true;
        ApplicationSettings.FIRMWARE_VERSION = "";
        ApplicationSettings.SBM_ID = "sbmid";
        ApplicationSettings.SBM_BARCODE = "sbmBarcode";
        ApplicationSettings.LAST_KNOWN_LATITUDE = "";
        ApplicationSettings.LAST_KNOWN_LONGITUDE = "";
        ApplicationSettings.LAST_KNOWN_ACCURACY = "";
        TagLinkService.connectedBike = null;
    }

    /**
     * Runs the main looper, its clock going on with the wait, until the condition holds; the
     * app's tasks answer on other threads.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("Timed out waiting for " + what + "; last toast: " + toast());
    }

    /** A device keeps advertising until the app's scan hears it. */
    static void heard(java.util.concurrent.Callable<Integer> advertise) {
        waitFor("the scan to hear the device", () -> {
            try {
                return advertise.call() > 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static Fragment fragment(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isVisible() ? f : null;
    }

    static Fragment waitForFragment(FragmentActivity activity, String tag) {
        waitFor("fragment " + tag, () -> fragment(activity, tag) != null);
        return fragment(activity, tag);
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether a shown text of the screen (a snackbar's among them) holds the given words. */
    static boolean shows(View root, String words) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(words)) {
            return true;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) root).getChildAt(i), words)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void click(View root, int id) {
        View view = root.findViewById(id);
        assertTrue("clickable " + view, view.isShown());
        view.performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * Starts an activity as the system does (the services it starts run before it resumes and
     * binds them), and keeps its controller to end it later.
     */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        try {
            runStartedServices();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        controller.start().postCreate(null).resume().visible();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static final Map<String, ServiceController<?>> services = new HashMap<>();

    /**
     * The system's part for the app's tag service: once started, it is created and runs, binds
     * reach it, and the activity manager lists it as running. (The DFU service is the DFU
     * library's, driving a device: the tests play its part.)
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            String name = started.getComponent().getClassName();
            if (services.containsKey(name) || !name.equals(TagLinkService.class.getName())) {
                continue;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(name), started).create().startCommand(0, 1);
            services.put(name, controller);
            shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), controller.get().onBind(started));
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    static <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()).get());
    }

    /** The activity is paused and comes back, as when the user returns to it. */
    static void pauseAndResume(Activity activity) {
        controllers.get(activity).pause().resume();
    }

    /** Ends every activity and service still open, as the system does when the app goes; run after each test. */
    static void closeAll() {
        // the app's last background answers arrive while it is still up
        long settle = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < settle) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (ActivityController<?> controller : controllers.values()) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Starts the activity that the given one started last; a finished one is destroyed, as the system does. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + expected.getSimpleName(), intent != null
                && expected.getName().equals(intent.getComponent().getClassName()));
        ActivityController<?> finished = controllers.remove(from);
        if (from.isFinishing() && finished != null) {
            finished.pause().stop().destroy();
        }
        return launch(expected, intent);
    }
}
