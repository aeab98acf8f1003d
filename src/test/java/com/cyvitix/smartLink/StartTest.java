/*
 * Robolectric tests of what the app shows at start-up and on its main screen. They drive
 * MainActivity and OTPActivity, send system broadcasts, and then read views and started intents.
 * One test checks that the status texts follow Bluetooth, connectivity and location broadcasts,
 * and it also checks the toolbar menu. Another checks the tab count for a customer whose stored
 * tenant id is 9. The last checks that a start without a login leads to the OTP request screen.
 * Every broadcast is followed by idling the main looper, because Robolectric queues delivery
 * there, and without it the assertions would read the old text.
 */
package com.cyvitix.smartLink;

import static com.cyvitix.smartLink.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Activity.OTPActivity;
import com.cyvitix.smartLink.Login_Auth_Fragments.OTPFetchFragment;
import com.hbb20.CountryCodePicker;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit runs this once before any test in the class, so all three tests share one started
     * stub.
     */
    @BeforeClass
    public static void cloud() throws Exception {
        CloudStub.start();
    }

    /**
     * JUnit runs this after every test, whether the test passes or fails.
     */
    @After
    public void close() {
        Screens.closeAll();
    }

    @Test
    public void theStatusBarFollowsBluetoothNetworkAndLocationAndTheMenuOffersLogout() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MainActivity main = LoginTest.loggedIn();
        TextView bluetooth = main.findViewById(R.id.tv_bt_status);
        TextView network = main.findViewById(R.id.tv_net_status);
        // Robolectric's connectivity shadow starts with a connected active network, so the label
        // reads Up before any broadcast.
        assertEquals("Up", network.getText().toString());
        BluetoothAdapter adapter = stubs.Radio.adapter(ctx);
        // The intent carries no EXTRA_STATE. The same bare intent gives Off after
        // adapter.disable() below, so the label follows the adapter's state, not an extra.
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("On", bluetooth.getText().toString());
        adapter.disable();
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Off", bluetooth.getText().toString());

        // With no active network info the device counts as offline. The connectivity broadcast
        // then has to turn the label to Down.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Down", network.getText().toString());

        LocationManager locations = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // This literal is the value of LocationManager.PROVIDERS_CHANGED_ACTION.
        ctx.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        // isShown is true only if the view and all of its ancestors are visible and attached. The
        // hidden banner therefore has to appear once GPS is off.
        assertTrue(main.findViewById(R.id.location_disabled_view).isShown());
        click(main.getWindow().getDecorView(), R.id.location_enable);
        // getNextStartedActivity hands back and consumes the next intent that main started.
        // Tapping enable must open the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // logout is the one menu item offered, while the customer allows it
        Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.tool_bar)).getMenu();
        assertTrue(menu.findItem(R.id.logout).isVisible());
        assertFalse(menu.findItem(R.id.sync).isVisible());
    }

    @Test
    public void aCustomerWithoutTheShipmentViewSeesTheBikesTabAlone() throws Exception {
        Screens.freshProcess();
        MainActivity main = LoginTest.loginByMobile("initech", "9123456780", 91, "123456");
        ApplicationSettings settings = new ApplicationSettings(RuntimeEnvironment.getApplication());
        // The condition reads the stored tenant id. Idling the looper afterwards lets posted UI
        // work finish before the tabs are counted.
        Screens.waitFor("customer config", () -> settings.getAppSettingInt(ApplicationSettings.TENANT_ID) == 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void freshStartSendsTheUserToTheOtpRequestScreen() {
        // setup() takes the activity through create, start and resume. With no login it must start
        // OTPActivity at once and finish itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OTPActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // nothing of a session starts
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The intent MainActivity started is reused, so OTPActivity gets the same extras the app
        // would pass.
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, next).setup().get();
        // The tag must match the one used when the fragment was added. Otherwise the lookup gives
        // null and the instanceof check fails.
        Fragment shown = otp.getSupportFragmentManager().findFragmentByTag("otp fetch fragment");
        assertTrue(shown instanceof OTPFetchFragment);
        // requireView throws if the fragment's view was not created, which would fail the test
        // here.
        View view = shown.requireView();
        assertNotNull(view.findViewById(R.id.customer_edit));
        // Mobile number is the preselected login method in the dropdown.
        assertEquals("Mobile No.", ((AutoCompleteTextView) view.findViewById(R.id.login_using)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.users_choice_for_login).getVisibility());
        assertTrue(view.findViewById(R.id.ccp) instanceof CountryCodePicker);
        assertTrue(view.findViewById(R.id.otp_send).isShown());
    }
}
