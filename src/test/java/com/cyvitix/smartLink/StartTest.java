package com.cyvitix.smartLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.Fragment;

import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Activity.OTPActivity;
import com.cyvitix.smartLink.Login_Auth_Fragments.OTPFetchFragment;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshStartSendsTheUserToTheOtpRequestScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OTPActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, next).setup().get();
        Fragment shown = otp.getSupportFragmentManager().findFragmentByTag("otp fetch fragment");
        assertTrue(shown instanceof OTPFetchFragment);
        View view = shown.requireView();
        assertNotNull(view.findViewById(R.id.customer_edit));
        assertEquals("Mobile No.", ((AutoCompleteTextView) view.findViewById(R.id.login_using)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.users_choice_for_login).getVisibility());
        assertTrue(view.findViewById(R.id.ccp) instanceof CountryCodePicker);
        assertTrue(view.findViewById(R.id.otp_send).isShown());
    }
}
