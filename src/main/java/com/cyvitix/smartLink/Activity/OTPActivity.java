package com.cyvitix.smartLink.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvitix.gateway_library.utility.Crypto;
import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.FetchAddressTask;
import com.cyvitix.smartLink.Login_Auth_Fragments.EnterPinFragment;
import com.cyvitix.smartLink.Login_Auth_Fragments.OTPFetchFragment;
import com.cyvitix.smartLink.Login_Auth_Fragments.OTPInputFragment;
import com.cyvitix.smartLink.Login_Auth_Fragments.PinFragment;
import com.cyvitix.smartLink.Login_Auth_Tasks.OTPFetchTask;
import com.cyvitix.smartLink.Login_Auth_Tasks.OTPValidationTask;
import com.cyvitix.smartLink.Login_Auth_Tasks.PinCreationTask;
import com.cyvitix.smartLink.R;
import com.cyvitix.smartLink.RecordKeyFetch;

/**
 * OTPActivity class sets up the appropriate fragment to be displayed in this activity
 * for PIN creation and log in as well as for OTP authentication.
 */

public class OTPActivity extends AppCompatActivity implements
        PinFragment.OnPinConfirmListener,
        OTPFetchFragment.OnCLickOTPListener,
        OTPInputFragment.OnCLickLoginListener,
        OTPValidationTask.AuthenticationListener,
        PinCreationTask.PinCreationListener,
        EnterPinFragment.OnPinVerifiedListener,
        FetchAddressTask.FetchAddressListener,
        OTPFetchTask.OTPGeneratedListener,
        RecordKeyFetch.FetchWhitelistListener{
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("OTPActivityStarted", "onCreateOTP");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        progressDialog = new ProgressDialog(OTPActivity.this);
        // There are three start paths. With no pin yet, or after the IoT device was deleted, the
        // user requests an OTP even when a pin exists. With a pin and an expired auth, PinFragment
        // asks for the pin again. Otherwise EnterPinFragment checks the saved pin.
        ApplicationSettings appSetting = new ApplicationSettings(OTPActivity.this);

        // the flag is set to false until the user gets their first pin
        if (!appSetting.getAppSettingBoolean(ApplicationSettings.BOOL_PIN_CREATED) ||
                appSetting.getAppSettingBoolean(ApplicationSettings.BOOL_IOT_DEVICE_DELETED)) {

            // shows OTPFetchFragment so the user can request an OTP
            OTPFetchFragment otpFetchFragment = new OTPFetchFragment();

            FragmentManager fragmentManager;
            FragmentTransaction fragmentTransaction;

            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, otpFetchFragment , "otp fetch fragment");
            fragmentTransaction.commit();

        } else {

            if (appSetting.getAppSettingBoolean(ApplicationSettings.BOOL_AUTH_EXPIRED)) {

                FragmentManager fragmentManager;
                FragmentTransaction fragmentTransaction;

                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();

                String companyName = appSetting.getAppSettingString(ApplicationSettings.STRING_COMPANY_NAME);

                Bundle bundle = new Bundle();
                bundle.putBoolean("auth_expired", true);
                bundle.putString("companyName", companyName);

                PinFragment pinFragment = new PinFragment();
                pinFragment.setArguments(bundle);
                // The tag "pin fragment" is the one onBackPressed looks up, so it has to match
                // there and in onAuthenticated.
                fragmentTransaction.add(R.id.container, pinFragment, "pin fragment");

                // shows PinFragment for when BOOL_AUTH_EXPIRED flag is true, possible indication
                // that a user already has a pin but cannot log in because their access token has
                // expired
                fragmentTransaction.commit();

            } else {

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.container, new EnterPinFragment(), "enter pin fragment");
                transaction.commit();

            }

        }
    }

    /**
     * This method overrides the back button functionality. If the back button is pressed and
     * PinFragment is open then the fragment is removed and the log user out method is called
     * which then brings the user to the OTPFetch fragment to login as a different user.
     *  <p>
     */
    @Override
    public void onBackPressed() {
        // Back only acts while the PinFragment tagged "pin fragment" is visible. In every other
        // state the press is ignored, because super.onBackPressed is never called, so back neither
        // pops the back stack nor closes the activity.
        PinFragment pinFragment = (PinFragment) getSupportFragmentManager().findFragmentByTag("pin fragment");
        if (pinFragment != null && pinFragment.isVisible()) {
            // Every fragment is removed in its own transaction before OTPFetchFragment is put into
            // the container, so no earlier login screen stays behind it.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
            onLoginAsDifferentUser();
        }
    }

    /**
     * This method is a listener that listens to the send OTP button selected by the user from
     * OTPFetchFragment. The method then shows a progress dialog and executes a task to send an
     * OTP request given the parameters chosen by the user.
     * <p>
     *
     * @param userChoice checks if User enters a mobile number or device id as input from OTPFetchFragment
     * @param userInput A String of either all '*'s and digits or alphanumerics entered by the
     *                  The user in the input field
     * @param companyName the name of the company that the user selects on the UI of the input screen
     */

    @Override
    public void onSendOTPClick(String userChoice, String userInput, String companyName) {
        ApplicationSettings appSettings = new ApplicationSettings(OTPActivity.this);
        Integer attempt = 0;
        progressDialog.show();
        // The user cannot dismiss the dialog. It stays until onOTPGenerated, or
        // onOTPGenerationFailed with a non-empty error, cancels it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching OTP");
        new OTPFetchTask(userChoice, userInput, companyName, attempt, OTPActivity.this).execute();
    }

    /**
     * This method is a listener that listens to the login button selected by the user from
     * OTPInputFragment. The method then starts the validation of the entered OTP.
     * <p>
     *
     * @param otp The otp number entered by the user
     * @param transactionId the transaction id associated with the otp request
     * @param companyName the name of the company that the user selected
     */
    @Override
    public void onLoginClick(String otp, String transactionId, String companyName) {
        authenticateOTP(otp, transactionId, companyName);
    }

    /**
     * This method is a listener that listens to the resend OTP button selected by the user from
     * the OTPEntryFragment. The method then executes an async task which sends an OTP request
     * given the same parameters entered by the user and passed on through the headers in the request.
     * <p>
     *
     * @param userChoice checks if User enters a mobile number or device id as input from OTPFetchFragment
     * @param userInput A String of either all '*'s and digits or alphanumerics entered by the
     *                  The user in the input field
     * @param companyName the name of the company that the user selects on the UI of the input screen
     */
    @Override
    public void resendOTP(String userChoice, String userInput, String companyName) {
        Integer attempt = 0;
        // Uses the same attempt value of 0 as onSendOTPClick, but shows no progress dialog.
        new OTPFetchTask(userChoice, userInput, companyName, attempt, OTPActivity.this).execute();
    }

    /**
     * This method starts an async task to authenticate the OTP entered by the user
     * <p>
     *
     * @param otp The otp number entered by the user
     * @param transactionId A string of all the alphanumeric characters associated with the otp request
     *              in the OTPFetchTask, this value is received and used to authenticate user otp
     * @param companyName the name of the company that the user selected
     */

    public void authenticateOTP(String otp, String transactionId, String companyName){
        new OTPValidationTask(otp, transactionId, companyName, OTPActivity.this).execute();
    }

    /**
     * This method is a listener that listens if a user confirms their pin by re-entering the pin
     * that they chose. The method then starts a async task to create their pin object.
     * <p>
     *
     * @param companyName the name of the company the user logs in to.
     * @param pin entered by the user for the first time and confirmation time.
     * @param authExpired checks if the user re-creates the pin after the session expired.
     */
    @Override
    public void onPinConfirm(String companyName, String pin, boolean authExpired){
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The last argument false selects creation mode; onRefreshToken passes true for refresh
        // mode. The result arrives in onPinCreated or onPinCreationFailed, and both close the
        // dialog.
        new PinCreationTask(companyName, pin, androidId, authExpired, OTPActivity.this, false).execute();
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Creating pin");
    }

    /**
     * This method is a listener that listens if the user's tokens need to be refreshed.
     * The method then starts the pin creation async task in refresh mode to log the user in.
     * <p>
     *
     * @param companyName the name of the company the user logs in to.
     * @param pin entered by the user.
     * @param authExpired checks if the user re-creates the pin after the session expired.
     */
    @Override
    public void onRefreshToken(String companyName, String pin, boolean authExpired){
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Same task as onPinConfirm but in refresh mode, with its own dialog text.
        new PinCreationTask(companyName, pin, androidId, authExpired, OTPActivity.this, true).execute();
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Logging in");

    }

    /**
     * This method is a listener that listens if a user attempts to login a different user after
     * they logout of the current user.
     * This method then replaces the current fragment with OTPFetchFragment.
     * <p>
     *
     *
     */
    @Override
    public void onLoginAsDifferentUser(){
        OTPFetchFragment otpFetchFragment = new OTPFetchFragment();

        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, otpFetchFragment, "otp fetch fragment");
        fragmentTransaction.commit();
    }

    /**
     * This method is a listener that listens if a user passes the OTP authentication.
     * Once verified as valid user this method then replaces the current OTPInputFragment
     * with PinFragment.
     * <p>
     *
     * @param companyName the name of the company the user selected to allow them to register this
     *                    phone under.
     * @param userId the user id returned by the OTP validation, stored as the login user id
     */
    @Override
    public void onAuthenticated(String companyName, String userId){

            ApplicationSettings appSettings = new ApplicationSettings(OTPActivity.this);

            // Sending loginUserId to appSettings
            if(userId!=null && !userId.equals("")) {
                try {
                    appSettings.setAppSetting(ApplicationSettings.LOGIN_USER_ID,userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Bundle args = new Bundle();
            // auth_expired false marks this as a login right after OTP validation, unlike the
            // expired-auth path in onCreate, which passes true with the saved company name.
            args.putBoolean("auth_expired", false);
            args.putString("companyName", companyName);

            Fragment fragmentWithPin = new PinFragment();
            fragmentWithPin.setArguments(args);

            FragmentManager fragmentManager;
            FragmentTransaction fragmentTransaction;

            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            // sets and starts PinFragment
            fragmentTransaction.replace(R.id.container, fragmentWithPin , "pin fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

    }

    /**
     * This method is a listener that listens if the pin was created and confirmed by the user and
     * is valid. This method then stores the necessary application settings and tokens, and then
     * starts the MainActivity.
     * <p>
     *
     * @param companyName the name of the company the user selected to allow them to register this
     *                    phone under.
     * @param iotConnectionString The iothub connection string returned to the client device to be
     *                            stored in the application settings.
     * @param pin the pin the user created that they next time they sign in they must enter this
     *            in order to authenticate themselves.
     * @param accessToken the access token stored unless the authentication had expired.
     * @param refreshToken the refresh token stored unless the authentication had expired.
     * @param userName the login user name of the user
     * @param mobileNumber the mobile number of the user, also used to name the database
     */
    @Override
    public void onPinCreated(String companyName, String iotConnectionString, String pin, String accessToken,
                             String refreshToken, String userName, String mobileNumber) {

        // The login time is stored in whole seconds, so 12_345_678 ms becomes 12_345.
        long loginTime = System.currentTimeMillis()/1000;

        // REFRESH_TOKEN_FLAG is a shared static. A result in refresh mode suppresses the "Pin
        // Created" toast and resets the flag to false, so the next callback shows the toast unless
        // the flag is set again.
        if(!ApplicationSettings.REFRESH_TOKEN_FLAG) {
            Toast.makeText(OTPActivity.this, "Pin Created", Toast.LENGTH_LONG).show();
        } else {
            ApplicationSettings.REFRESH_TOKEN_FLAG = false;
        }


        ApplicationSettings appSettings = new ApplicationSettings(OTPActivity.this);
        appSettings.setAppSetting(ApplicationSettings.LONG_LAST_LOGIN, loginTime);


        appSettings.setAppSetting(ApplicationSettings.BOOL_PIN_CREATED, true);
        // The pin is stored only in the form returned by Crypto.encrypt.
        appSettings.setAppSetting(ApplicationSettings.STRING_PIN, Crypto.encrypt(
                OTPActivity.this, pin));
        appSettings.setAppSetting(ApplicationSettings.STRING_COMPANY_NAME,
                companyName);
        // BOOL_AUTH_EXPIRED has to be read before it is cleared at the end of this method. When it
        // is still set, the tokens passed in are not stored and the previously saved access and
        // refresh tokens are kept.
        if(!appSettings.getAppSettingBoolean(ApplicationSettings.BOOL_AUTH_EXPIRED)) {
            appSettings.setAppSetting(ApplicationSettings.ACCESS_TOKEN, accessToken);
            appSettings.setAppSetting(ApplicationSettings.REFRESH_TOKEN, refreshToken);
        }

        // sets the iothubSasKeyPref to the iot connection string

        if(iotConnectionString != null) {
            // Skips the first 25 characters and keeps the text before the first '&'. That text is
            // split on '/': piece 0 becomes the hub name and piece 2 the gateway id. For a remainder
            // of "a/b/c&d", the hub name is "a" and the gateway id is "c". A string shorter than 25
            // characters, or a first part with fewer than three '/'-separated pieces, throws an
            // exception here.
            String[] connectionStringSubstringArray = iotConnectionString.substring(25).split("&");
            String[] hubNameArray = connectionStringSubstringArray[0].split("/");
            String hubName = hubNameArray[0];
            String gatewayId = hubNameArray[2];
            ApplicationSettings.setIothubSasKeyPref(getApplicationContext(), iotConnectionString, gatewayId, hubName);
        }

        // Username, mobile number and database name are stored only when both values are non-null;
        // otherwise the earlier values stay. The database name is "iotNetworkData" followed by the
        // mobile number, so "12345" gives "iotNetworkData12345".
        if(userName != null && mobileNumber != null) {
            appSettings.setAppSetting(ApplicationSettings.STRING_LOGIN_USERNAME, userName);
            appSettings.setAppSetting(ApplicationSettings.STRING_MOBILE_NUMBER, mobileNumber);
            appSettings.setAppSetting(com.cyvitix.gateway_library.constants.ApplicationSettings.STRING_DATABASE_NAME,
                    "iotNetworkData" + mobileNumber);
        }
        // Clearing both flags, with BOOL_PIN_CREATED set above, makes the next onCreate of this
        // activity open EnterPinFragment instead of the OTP or expired-auth screens.
        appSettings.setAppSetting(ApplicationSettings.BOOL_AUTH_EXPIRED, false);
        appSettings.setAppSetting(ApplicationSettings.BOOL_IOT_DEVICE_DELETED, false);
        progressDialog.cancel();
        Intent mainActivityIntent = new Intent(OTPActivity.this, MainActivity.class);
        startActivity(mainActivityIntent);
        // finish removes this activity, so leaving MainActivity does not return to the login
        // screens.
        finish();
    }

    /**
     * This method is a listener that listens if the pin creation failed. If the message says the
     * user is registered on another device, a dialog with the message is shown and confirming it
     * opens OTPFetchFragment so the user can log in again; otherwise the message is shown in a toast.
     * <p>
     *
     * @param message returned from the pin creation async task indicating whether the pin creation
     *                was successful, and if it wasn't then the reason why indicating the
     *                credentials entered by the user were not correct or recognized.
     */
    @Override
    public void onPinCreationFailed(String message) {
        progressDialog.cancel();

        // message must not be null. The match is case-sensitive on the text "another device". Any
        // other message only shows a toast and leaves the current fragment on screen.
        if(message.contains("another device"))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(OTPActivity.this);

            builder.setMessage(message)
                    .setPositiveButton("Ok ", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            OTPFetchFragment otpFetchFragment = new OTPFetchFragment();

                            FragmentManager fragmentManager;
                            FragmentTransaction fragmentTransaction;

                            fragmentManager = getSupportFragmentManager();
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.container, otpFetchFragment, "otp fetch fragment");
                            fragmentTransaction.commit();
                        }

                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
            Toast.makeText(OTPActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * This method is a listener that listens if the pin was correct when entered by a user.
     * This method then stores the last login time and starts the MainActivity.
     * <p>
     *
     */
    @Override
    public void onPinVerified(){
        // Whole seconds, as in onPinCreated.
        long loginTime = System.currentTimeMillis()/1000;

        // Only the last login time is updated. Tokens, pin and flags stay as they were stored.
        ApplicationSettings appSettings = new ApplicationSettings(OTPActivity.this);
        appSettings.setAppSetting(ApplicationSettings.LONG_LAST_LOGIN, loginTime);
        progressDialog.cancel();
        Intent mainActivityIntent = new Intent(OTPActivity.this, MainActivity.class);
        startActivity(mainActivityIntent);
        finish();
    }

    /**
     * This method is a listerner that listens when the address of the mobile is fetched.
     * <p>
     *
     *  @param mobile String containing the mobile number associated with the company selected by
     *  the user.
     */
    @Override
    public void onAddressFetched(String mobile) {
        Bundle args = new Bundle();
        // Only the "mobile" key is set here, unlike onOTPGenerated, which also passes userChoice,
        // companyName and "txn-id".
        args.putString("mobile", mobile);
        Fragment fragmentWithUserInput = new OTPInputFragment();
        fragmentWithUserInput.setArguments(args);
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragmentWithUserInput, "otp input fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        Log.d("returnFetch", ""+ 0);
    }

    /**
     * This method does nothing.
     * <p>
     *
     * @param companyName the name of the company
     * @param phoneNumber the phone number
     */
    public void fetchAddress(String companyName, String phoneNumber) {
    }

    /**
     * This method is listener that listens to the Succesfull OTP push to user.
     * <p>
     *
     * @param userChoice checks if User enters a mobile number or device id as input from OTPFetchFragment
     * @param mobileOrDeviceId A String of either all '*'s and digits or alphanumerics entered by the
     *         the user in the input field.This value called again to send it and display to OTPInputFragment.
     * @param companyName the name of the company that the user selects on the UI of the input screen
     * @param txnID A string of all the alphanumeric characters associated with the otp request
     */
    @Override
    public void onOTPGenerated(String userChoice, String mobileOrDeviceId, String companyName, String txnID) {

        Bundle args = new Bundle();
        args.putString("userChoice", userChoice);
        args.putString("userInput", mobileOrDeviceId);
        args.putString("companyName", companyName);
        // These argument keys have to match the ones OTPInputFragment reads. The transaction id
        // key is written with a hyphen.
        args.putString("txn-id", txnID);
        progressDialog.cancel();
        Fragment fragmentWithUserInput = new OTPInputFragment();
        fragmentWithUserInput.setArguments(args);

        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Uses the same tag as onAddressFetched, which onValidationFailed looks up to decide
        // whether to show its toast.
        fragmentTransaction.replace(R.id.container, fragmentWithUserInput, "otp input fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * This method is listener that listens if OTP push is failed towards user.
     * <p>
     *
     * @param error returned from the OTP generation failed and passed into this method
     *              as a string to be displayed to the user in a Toast.
     */
    @Override
    public void onOTPGenerationFailed(String error) {
        // An empty error leaves the progress dialog showing, while the toast is shown in both
        // cases. error must not be null.
        if (!error.equals("")) {
             progressDialog.cancel();
        }
        Toast.makeText(OTPActivity.this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * This method is listener that listens if User enters wrong OTP
     * <p>
     *
     * @param error returned from the Authentication task when the user enters a wrong otp value
     */
    @Override
    public void onValidationFailed(String error) {
        // Nothing is shown for an empty error or when the screen tagged "otp input fragment" is
        // not visible. The progress dialog is not touched here. error must not be null.
        if (!error.equals("")) {
            OTPInputFragment fragment = (OTPInputFragment) getSupportFragmentManager().findFragmentByTag("otp input fragment");
            if (fragment != null && fragment.isVisible()) {
                Toast.makeText(OTPActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This method is a listener that listens when the whitelist has been fetched. In either case
     * the progress dialog is closed and the MainActivity is started.
     * <p>
     *
     * @param whitelisted boolean indicating whether or not the connected device is in the whitelist
     */
    @Override
    public void onWhitelistFetched(boolean whitelisted) {
        Log.d("whitelist", whitelisted + "");
        if(whitelisted)
        {
            progressDialog.cancel();
            Intent mainActivityIntent = new Intent(OTPActivity.this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();
        }
        else
        {
            progressDialog.cancel();
            Intent mainActivityIntent = new Intent(OTPActivity.this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();
        }
    }
}
