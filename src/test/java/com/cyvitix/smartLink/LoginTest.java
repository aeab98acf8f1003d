/*
 * Drives the app's login flows end to end under Robolectric against a cloud stub that is started
 * once per class. The flows covered are OTP request, OTP entry, PIN creation, PIN re-entry after
 * logout, forced logouts and input errors. The static helpers chain in a fixed order: requestOtp
 * fills the fetch fragment and returns the input fragment's view, otpLogin types the OTP the stub
 * last sent, and createPin confirms the PIN and takes the MainActivity the OTP screen starts.
 * SbmTest reuses loggedIn to reach that state. Tests assert on toasts, field errors and the
 * settings the app stores.
 */
package com.cyvitix.smartLink;

import static com.cyvitix.smartLink.Screens.click;
import static com.cyvitix.smartLink.Screens.toast;
import static com.cyvitix.smartLink.Screens.type;
import static com.cyvitix.smartLink.Screens.waitFor;
import static com.cyvitix.smartLink.Screens.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.cyvitix.gateway_library.utility.Crypto;
import com.cyvitix.gateway_library.utility.cloud.CloudInterface;
import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Activity.OTPActivity;
import com.hbb20.CountryCodePicker;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Application context through which the tests read back what the app stored: settings, default
     * shared preferences and encrypted values.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Static and run once for the class, so every test shares one stub. Tests steer it through
     * lastOtpTo, control and expireAccessTokens.
     */
    @BeforeClass
    public static void cloud() throws Exception {
        CloudStub.start();
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    @Before
    public void phone() throws Exception {
        // Each test starts from a fresh process and device setup. Screens.closeAll in close()
        // tears the screens down again after each test.
        Screens.freshProcess();
        Screens.device();
    }

    /**
     * Launches MainActivity and takes the OTPActivity it starts, which is where every login flow
     * here begins.
     */
    private static OTPActivity start() {
        return Screens.next(Screens.launch(MainActivity.class), OTPActivity.class);
    }

    /** Requests an OTP on the OTP request screen; returns the OTP entry screen. */
    static View requestOtp(OTPActivity otp, String company, String phoneOrEmail, int countryCode) {
        // The fetch fragment must be showing before any field is typed into, so the helper waits
        // for its tag first.
        View fetch = waitForFragment(otp, "otp fetch fragment").requireView();
        type(fetch, R.id.customer_edit, company);
        if (phoneOrEmail.contains("@")) {
            click(fetch, R.id.login_dropDown);
            ((AutoCompleteTextView) fetch.findViewById(R.id.login_using)).setText("Email ID");
            type(fetch, R.id.user_email_for_login, phoneOrEmail);
        } else {
            ((CountryCodePicker) fetch.findViewById(R.id.ccp)).setCountryForPhoneCode(countryCode);
            type(fetch, R.id.users_choice_for_login, phoneOrEmail);
        }
        click(fetch, R.id.otp_send);
        // Returns the input fragment's view, which callers type the OTP into.
        return waitForFragment(otp, "otp input fragment").requireView();
    }

    /** Requests an OTP and enters it; returns on the PIN screen. */
    static void otpLogin(OTPActivity otp, String company, String phoneOrEmail, int countryCode) throws Exception {
        View input = requestOtp(otp, company, phoneOrEmail, countryCode);
        // The OTP is read from the stub's record of the last code sent to that same phone or
        // email, so no fixed code is needed.
        type(input, R.id.mobile_edit, CloudStub.lastOtpTo(phoneOrEmail));
        click(input, R.id.loginButton);
        // Only the arrival of the PIN fragment is awaited. createPin is the step that fills it.
        waitForFragment(otp, "pin fragment");
    }

    /**
     * Expects the PIN fragment to be showing. Types the same PIN into both fields and confirms. It
     * then waits until the OTP activity finishes and returns the MainActivity it started; the wait
     * is needed because the next activity exists only once the login completes.
     */
    static MainActivity createPin(OTPActivity otp, String pin) {
        View pinScreen = waitForFragment(otp, "pin fragment").requireView();
        type(pinScreen, R.id.enter_edit, pin);
        type(pinScreen, R.id.confirm_edit, pin);
        click(pinScreen, R.id.confirmButton);
        waitFor("login", otp::isFinishing);
        return Screens.next(otp, MainActivity.class);
    }

    /** A phone of the app's first user, fresh, with the given permissions granted, logged in. */
    static MainActivity loggedIn(String... permissions) throws Exception {
        // freshProcess and device are repeated here because callers such as SbmTest's setup do not
        // run this class's @Before.
        Screens.freshProcess();
        // Permissions are granted before the login so the logged-in screens already have them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        stubs.Radio.adapter(RuntimeEnvironment.getApplication());
        // Same company, number, country code and PIN as most tests here, so other test classes log
        // in as the same first user.
        return loginByMobile("acme", "9876543210", 91, "123456");
    }

    /** From a fresh start: OTP by mobile number, PIN created, MainActivity reached. */
    static MainActivity loginByMobile(String company, String phone, int countryCode, String pin) throws Exception {
        // device is called here too, so the helper works when called from another class's setup.
        Screens.device();
        OTPActivity otp = start();
        otpLogin(otp, company, phone, countryCode);
        return createPin(otp, pin);
    }

    /**
     * Logs out through the options menu and waits for MainActivity to finish. It returns the same
     * activity so the caller can take the screen it started.
     */
    private MainActivity logout(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.logout);
        waitFor("logout", main::isFinishing);
        return main;
    }

    @Test
    public void newUserLogsInWithOtpAndPinAndGetsTheCustomerConfig() throws Exception {
        // A mobile login, then checks of what it stored: PIN flag, encrypted PIN, user name, hub
        // host, customer config and session window.
        MainActivity main = loginByMobile("acme", "9876543210", 91, "123456");
        assertFalse(main.isFinishing());
        ApplicationSettings settings = new ApplicationSettings(ctx);
        assertTrue(settings.getAppSettingBoolean(ApplicationSettings.BOOL_PIN_CREATED));
        // The PIN is stored encrypted and only matches after Crypto.decrypt with the same context.
        assertEquals("123456", Crypto.decrypt(ctx, settings.getAppSettingString(ApplicationSettings.STRING_PIN)));
        assertEquals("Asha", settings.getAppSettingString(ApplicationSettings.STRING_LOGIN_USERNAME));
        assertEquals("hub.service.example", PreferenceManager.getDefaultSharedPreferences(ctx).getString("iotHost", ""));
        // L12: the customer's server address and config arrive after the login
        waitFor("customer config", () -> "customer.service.example".equals(ApplicationSettings.getSharedPref(ctx, "serverAddress")));
        assertEquals(7, settings.getAppSettingInt(ApplicationSettings.TENANT_ID));
        // The pager only reaches two pages once the customer config has been applied, so this
        // waits rather than asserts.
        waitFor("the shipments tab", () -> ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount() == 2);
        // the session lasts the customer's long_logout minutes: back three hours on, the user is still in
        waitFor("logout window", () -> settings.getAppSetting(ApplicationSettings.LONG_LOGOUT) == 7200);
        // Subtracts 3 * 3600 = 10800 from the stored last-login value, making the login three
        // hours older, which is inside the window checked just above.
        settings.setAppSetting(ApplicationSettings.LONG_LAST_LOGIN, settings.getAppSetting(ApplicationSettings.LONG_LAST_LOGIN) - 3 * 3600);
        // The pause and resume lets MainActivity see the older login time. The assertion is that
        // it does not finish.
        Screens.pauseAndResume(main);
        assertFalse(main.isFinishing());
    }

    @Test
    public void savedPinLogsInAfterLogoutAndAWrongPinIsRefused() throws Exception {
        MainActivity main = loginByMobile("acme", "9876543210", 91, "123456");
        // The token from the OTP login, compared at the end to show the PIN login obtained a new
        // one.
        String firstToken = new ApplicationSettings(ctx).getAppSettingString(ApplicationSettings.ACCESS_TOKEN);
        OTPActivity otp = Screens.next(logout(main), OTPActivity.class);
        // Logout resets the last-login value to 0.
        assertEquals(0L, (long) new ApplicationSettings(ctx).getAppSetting(ApplicationSettings.LONG_LAST_LOGIN));

        // With a PIN already created, the OTP screen reopens on the enter-PIN fragment instead of
        // the OTP request.
        View enter = waitForFragment(otp, "enter pin fragment").requireView();
        type(enter, R.id.enter_edit, "654321");
        click(enter, R.id.confirmButton);
        // A wrong PIN only shows a toast. The same view stays usable, so the right PIN is typed
        // into it next.
        assertEquals("Pin verification Failed", toast());
        type(enter, R.id.enter_edit, "123456");
        click(enter, R.id.confirmButton);
        waitFor("login", otp::isFinishing);
        Screens.next(otp, MainActivity.class);
        assertNotEquals(firstToken, new ApplicationSettings(ctx).getAppSettingString(ApplicationSettings.ACCESS_TOKEN));
    }

    @Test
    public void withStorageGrantedTheLoginsHubCredentialsAndGatewayServerCarryTheUploads() throws Exception {
        // The storage permission is granted before the login so the hub credentials and gateway
        // server reach the gateway library's settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loginByMobile("acme", "9876543210", 91, "123456");
        // the gateway settings load the credentials file over what they hold each time they start
        waitFor("the customer's gateway server", () -> "customer.service.example:8080".equals(Crypto.decrypt(ctx,
                new com.cyvitix.gateway_library.constants.ApplicationSettings(ctx).getAppSettingString("string_ip_address"))));
        // GwId carries a unique tag so the hub's recorded messages can be searched for this one
        // post.
        JSONObject message = new JSONObject().put("GwId", "storage-granted").put("Data", new JSONObject());
        // The post runs off the main thread through inBackground; its true result means the upload
        // went through.
        assertTrue(GatewayTest.inBackground(() -> new CloudInterface(ctx).postSynchronousToAzure(message)));
        assertTrue(GatewayTest.hubMessages(ctx).toString().contains("storage-granted"));
    }

    @Test
    public void differentUserLogsInByEmail() throws Exception {
        // Logs in, logs out and lands on the enter-PIN fragment. loginDiffButton then leads back
        // to the OTP request for another account.
        OTPActivity otp = Screens.next(logout(loginByMobile("acme", "9876543210", 91, "123456")), OTPActivity.class);
        click(waitForFragment(otp, "enter pin fragment").requireView(), R.id.loginDiffButton);
        // An email address, so requestOtp takes the email branch and the 44 is never used.
        otpLogin(otp, "acme", "ben@acme.example", 44);
        createPin(otp, "246810");
        // The stored user name now comes from the second account's login.
        assertEquals("Ben", new ApplicationSettings(ctx).getAppSettingString(ApplicationSettings.STRING_LOGIN_USERNAME));
    }

    @Test
    public void otpCanBeResentAfterTheTimer() throws Exception {
        OTPActivity otp = start();
        View input = requestOtp(otp, "acme", "9876543210", 91);
        String first = CloudStub.lastOtpTo("9876543210");
        // The resend button stays hidden while the timer runs. Advancing the main looper by 121
        // seconds lets it appear.
        assertFalse(input.findViewById(R.id.resendButton).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        click(input, R.id.resendButton);
        // Resending replaces the input fragment, so this waits for a view instance different from
        // the old one.
        waitFor("new otp screen", () -> Screens.fragment(otp, "otp input fragment").requireView() != input);
        // lastOtpTo may throw while the stub is still busy. That counts as no new code yet, and
        // the wait goes on.
        waitFor("new otp", () -> {
            try {
                return !first.equals(CloudStub.lastOtpTo("9876543210"));
            } catch (Exception e) {
                return false;
            }
        });
        // The new fragment's view is fetched again, because the old input view was replaced.
        View again = Screens.fragment(otp, "otp input fragment").requireView();
        type(again, R.id.mobile_edit, CloudStub.lastOtpTo("9876543210"));
        click(again, R.id.loginButton);
        waitForFragment(otp, "pin fragment");
    }

    /** The gateway posts a message to the hub, as its upload does. */
    private void postToHub() {
        GatewayTest.inBackground(() -> {
            new CloudInterface(ctx).postDataToCloud(List.of(new JSONObject().put("GwId", "session-test")));
            return true;
        });
    }

    @Test
    public void anExpiredHubTokenLogsOutAndThePinIsRecreated() throws Exception {
        MainActivity main = loginByMobile("acme", "9876543210", 91, "123456");
        // the hub refuses the gateway's SAS token once it has expired
        String sas = PreferenceManager.getDefaultSharedPreferences(ctx).getString("sasKey", "");
        new com.cyvitix.gateway_library.constants.ApplicationSettings(ctx).setAppSetting(
                com.cyvitix.gateway_library.constants.ApplicationSettings.STRING_IOTHUB_SAS_KEY, Crypto.encrypt(ctx, sas.replaceAll("se=\\d+", "se=1")));
        postToHub();
        waitFor("warning", () -> "Session will be logged out in 1min".equals(toast()));
        // Advances 70 seconds, past the one minute the warning announces, so the logout happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        waitFor("logged out", main::isFinishing);
        OTPActivity otp = Screens.next(main, OTPActivity.class);
        // After a session expiry the OTP screen opens straight on the PIN creation fragment, with
        // its own message.
        View pin = waitForFragment(otp, "pin fragment").requireView();
        assertEquals("Session expired. Please re-create pin", ((TextView) pin.findViewById(R.id.textIntent)).getText().toString());
        createPin(otp, "135790");
        // the re-created PIN brought a fresh hub token
        String renewed = Crypto.decrypt(ctx, new com.cyvitix.gateway_library.constants.ApplicationSettings(ctx).getAppSettingString(
                com.cyvitix.gateway_library.constants.ApplicationSettings.STRING_IOTHUB_SAS_KEY));
        // A renewed token must keep the SharedAccessSignature form and no longer carry se=1,
        // whether as a middle field or the last one.
        assertTrue(renewed.startsWith("SharedAccessSignature") && !renewed.contains("se=1&") && !renewed.endsWith("se=1"));
    }

    @Test
    public void aDeletedDeviceAndAnExpiredRefreshTokenLogOut() throws Exception {
        MainActivity main = loginByMobile("acme", "9876543210", 91, "123456");
        // A local broadcast with this action stands for the refresh token expiring. Idling the
        // main looper delivers it before the check.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("refresh_Token_Expired"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        OTPActivity otp = Screens.next(main, OTPActivity.class);
        View enter = waitForFragment(otp, "enter pin fragment").requireView();

        // logged in again with the saved PIN, the hub then deletes the device
        type(enter, R.id.enter_edit, "123456");
        click(enter, R.id.confirmButton);
        waitFor("login", otp::isFinishing);
        main = Screens.next(otp, MainActivity.class);
        // Tells the stub to delete this device from the hub, using the gateway id the login saved,
        // before the next upload.
        CloudStub.control("https://hub.service.example/stub/hub/delete/"
                + PreferenceManager.getDefaultSharedPreferences(ctx).getString("gatewayId", ""));
        postToHub();
        waitFor("warning", () -> "Session will be logged out in 1min".equals(toast()));
        // Advances 71 seconds past the warning. A deleted device then lands on the OTP request
        // rather than on PIN entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        waitForFragment(Screens.next(main, OTPActivity.class), "otp fetch fragment");
    }

    @Test
    public void otpRequestErrorsAreShown() throws Exception {
        OTPActivity otp = start();
        View fetch = waitForFragment(otp, "otp fetch fragment").requireView();
        // With the company field empty, the send only sets a field error, checked synchronously.
        click(fetch, R.id.otp_send);
        assertEquals("Enter company name", ((TextView) fetch.findViewById(R.id.customer_edit)).getError().toString());

        // A company the stub does not know is refused by the server, so its toast is awaited
        // rather than asserted.
        type(fetch, R.id.customer_edit, "globex");
        type(fetch, R.id.users_choice_for_login, "9876543210");
        click(fetch, R.id.otp_send);
        waitFor("unknown company", () -> "Invalid Company Name".equals(toast()));

        type(fetch, R.id.customer_edit, "acme");
        type(fetch, R.id.users_choice_for_login, "9000000000");
        click(fetch, R.id.otp_send);
        waitFor("unknown number", () -> "Invalid Mobile Number".equals(toast()));

        // Switches to email mode. The malformed address is caught on the field before any request.
        click(fetch, R.id.login_dropDown);
        ((AutoCompleteTextView) fetch.findViewById(R.id.login_using)).setText("Email ID");
        type(fetch, R.id.user_email_for_login, "not-an-email");
        click(fetch, R.id.otp_send);
        assertEquals("Enter Valid Email ID", ((TextView) fetch.findViewById(R.id.user_email_for_login)).getError().toString());

        // A null active network makes the device look offline for the valid address that follows.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(fetch, R.id.user_email_for_login, "asha@acme.example");
        click(fetch, R.id.otp_send);
        // toast() may still be null here, so it is checked before startsWith.
        waitFor("offline", () -> toast() != null && toast().startsWith("Please try again later!"));
    }

    @Test
    public void wrongOtpAndMismatchedPinAreRefused() throws Exception {
        OTPActivity otp = start();
        View input = requestOtp(otp, "acme", "9876543210", 91);
        String right = CloudStub.lastOtpTo("9876543210");
        // Chooses a six-digit code that differs from the real one, whatever the stub sent.
        type(input, R.id.mobile_edit, right.equals("000000") ? "111111" : "000000");
        click(input, R.id.loginButton);
        waitFor("mismatch", () -> "OTP Mismatch".equals(toast()));

        // Then the right code reaches the PIN fragment on the same input view.
        type(input, R.id.mobile_edit, right);
        click(input, R.id.loginButton);
        View pin = waitForFragment(otp, "pin fragment").requireView();
        type(pin, R.id.enter_edit, "123456");
        type(pin, R.id.confirm_edit, "123457");
        click(pin, R.id.confirmButton);
        assertEquals("Pin doesn't match", toast());
        // Clears the recorded toasts so the next assertion sees only the message produced by the
        // short PIN.
        ShadowToast.reset();
        // The entry field still holds 123456, and the three-digit confirmation gets the length
        // message rather than the mismatch.
        type(pin, R.id.confirm_edit, "123");
        click(pin, R.id.confirmButton);
        assertEquals("Pin should be of 6 digits", toast());
        // After both refusals the OTP screen is still open.
        assertFalse(otp.isFinishing());
    }
}
