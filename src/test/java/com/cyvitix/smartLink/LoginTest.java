package com.cyvitix.smartLink;

import static com.cyvitix.smartLink.Screens.click;
import static com.cyvitix.smartLink.Screens.type;
import static com.cyvitix.smartLink.Screens.waitFor;
import static com.cyvitix.smartLink.Screens.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.cyvitix.gateway_library.utility.Crypto;
import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Activity.OTPActivity;
import com.hbb20.CountryCodePicker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStub.start();
    }

    /** From a fresh start: OTP by mobile number, PIN created, MainActivity reached. */
    static MainActivity loginByMobile(String company, String phone, int countryCode, String pin) throws Exception {
        Screens.device();
        OTPActivity otp = Screens.next(Robolectric.buildActivity(MainActivity.class).setup().get(), OTPActivity.class);
        View fetch = waitForFragment(otp, "otp fetch fragment").requireView();
        type(fetch, R.id.customer_edit, company);
        ((CountryCodePicker) fetch.findViewById(R.id.ccp)).setCountryForPhoneCode(countryCode);
        type(fetch, R.id.users_choice_for_login, phone);
        click(fetch, R.id.otp_send);
        View input = waitForFragment(otp, "otp input fragment").requireView();
        type(input, R.id.mobile_edit, CloudStub.lastOtpTo(phone));
        click(input, R.id.loginButton);
        View pinScreen = waitForFragment(otp, "pin fragment").requireView();
        type(pinScreen, R.id.enter_edit, pin);
        type(pinScreen, R.id.confirm_edit, pin);
        click(pinScreen, R.id.confirmButton);
        waitFor("login", otp::isFinishing);
        return Screens.next(otp, MainActivity.class);
    }

    @Test
    public void newUserLogsInWithOtpAndCreatesPin() throws Exception {
        MainActivity main = loginByMobile("acme", "9876543210", 91, "123456");
        assertFalse(main.isFinishing());

        Context ctx = RuntimeEnvironment.getApplication();
        ApplicationSettings settings = new ApplicationSettings(ctx);
        assertTrue(settings.getAppSettingBoolean(ApplicationSettings.BOOL_PIN_CREATED));
        assertEquals("123456", Crypto.decrypt(ctx, settings.getAppSettingString(ApplicationSettings.STRING_PIN)));
        assertEquals("Asha", settings.getAppSettingString(ApplicationSettings.STRING_LOGIN_USERNAME));
        assertFalse(settings.getAppSettingString(ApplicationSettings.ACCESS_TOKEN).isEmpty());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(ctx).getString("iotHost", null));
    }
}
