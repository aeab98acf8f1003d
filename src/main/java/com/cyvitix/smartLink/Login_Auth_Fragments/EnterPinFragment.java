/*
 * Shows a six-digit PIN prompt for a returning user and checks the entry against the encrypted PIN
 * stored in ApplicationSettings. The hosting activity must implement OnPinVerifiedListener,
 * because onAttach casts the context to it. A TextWatcher copies the field into enterPin on every
 * change, and the confirm button compares that value with the decrypted PIN. A match passes the
 * stored company name and the PIN to the host so it can renew tokens. The other button wipes the
 * settings and hands control back to the host to log in as a different user.
 */
package com.cyvitix.smartLink.Login_Auth_Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.cyvitix.gateway_library.utility.Crypto;
import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.R;

public class EnterPinFragment extends Fragment {

    private AppCompatEditText enterEditText;
    private AppCompatButton loginButton, loginDiffButton;

    private String enterPin;
    private String mobileNumber;
    private ApplicationSettings applicationSettings;

    public OnPinVerifiedListener onPinVerifiedListener;
    private AppCompatTextView appCompatTextView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_enter_pin, container, false);

        enterEditText = view.findViewById(R.id.enter_edit);
        loginButton = view.findViewById(R.id.confirmButton);
        loginDiffButton = view.findViewById(R.id.loginDiffButton);
        appCompatTextView = view.findViewById(R.id.textIntent);
        addLoginButtonListener();
        addLoginDiffButtonListener();
        addEnterEditTextChangeListener();



        ApplicationSettings applicationSettings = new ApplicationSettings(getActivity());
        // The prompt text is followed directly by the stored login username.
        appCompatTextView.setText("Enter pin to login "+applicationSettings.getAppSettingString(ApplicationSettings.STRING_LOGIN_USERNAME));

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the fragment attaches if the activity does not implement
        // the listener.
        onPinVerifiedListener = (OnPinVerifiedListener) context;
        // The different-user button uses this settings object; the other methods create their own.
        applicationSettings = new ApplicationSettings(context);
    }

    /**
     * Only onRefreshToken and onLoginAsDifferentUser are called from this fragment.
     */
    public interface OnPinVerifiedListener {
        public void onPinVerified();
        public void onLoginAsDifferentUser();
        public void onRefreshToken(String companyName, String pin, boolean authExpired);

    }

    public void addEnterEditTextChangeListener() {
        enterEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Holds the full current text, so enterPin matches the field after each edit.
                enterPin = s.toString();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void addLoginButtonListener() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Null means nothing was ever typed; the check counts characters and does not test
                // that they are digits, so "12a456" passes it.
                if (enterPin == null || enterPin.length() != 6) {

                    Toast.makeText(getContext(), "Pin should be of 6 digits", Toast.LENGTH_LONG).show();
                } else {
                    ApplicationSettings applicationSettings = new ApplicationSettings(getActivity());
                    String loginPIN = applicationSettings.getAppSettingString(applicationSettings.STRING_PIN);
                    // The stored ciphertext is decrypted with the activity as context and compared
                    // to the typed PIN as an exact string.
                    String decryptedPin = Crypto.decrypt(getActivity(), loginPIN);
                    if (decryptedPin.equals(enterPin)) {

                        // The fragment does no network work itself; the host uses the company name
                        // and PIN to renew tokens.
                        String companyName = applicationSettings.getAppSettingString(applicationSettings.STRING_COMPANY_NAME);
                        // authExpired is false on this path.
                        onPinVerifiedListener.onRefreshToken(companyName, enterPin, false);
                    } else {
                        Toast.makeText(getContext(), "Pin verification Failed", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
    }

    public void addLoginDiffButtonListener() {
        loginDiffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings are cleared before the host switches screens, and the refresh-expired
                // flag is reset after that.
                applicationSettings.ClearApplicationSettings(getContext().getApplicationContext());
                onPinVerifiedListener.onLoginAsDifferentUser();
                ApplicationSettings.REFRESH_TOKEN_FLAG = false;
            }
        });
    }
}
