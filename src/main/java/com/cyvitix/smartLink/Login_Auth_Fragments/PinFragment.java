/*
 * Collects a six-character PIN twice and hands it to the host, which must implement
 * OnPinConfirmListener because onAttach casts the context. onAttach also creates the
 * ApplicationSettings used by the second button, so that button relies on it having run.
 * onCreateView reads the company name and the auth_expired flag from the arguments, changes the
 * prompt when the flag is set, and wires two text watchers and two buttons. Each watcher copies
 * its field into enterPin or confirmPin, and the confirm button compares them before calling
 * onPinConfirm. The other button clears the stored settings and calls onLoginAsDifferentUser.
 */
package com.cyvitix.smartLink.Login_Auth_Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.R;

public class PinFragment extends Fragment {

    /**
     * Both PIN fields stay null until their text first changes.
     */
    private String confirmPin;
    private String enterPin;
    private String companyName;
    private AppCompatEditText enterEditText;
    private AppCompatEditText confirmEditText;
    private AppCompatButton confirmButton,loginDiffButton;
    private AppCompatTextView appCompatTextView;
    private ApplicationSettings applicationSettings;

    public OnPinConfirmListener onPinConfirmListener;
    private boolean authExpiredFlag;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin,container,false);
        Log.d("CheckingFragment","PinFragment");
        companyName = getArguments().getString("companyName");
        loginDiffButton = view.findViewById(R.id.loginDiffButton);
        // Bundle.getBoolean returns false when the key is absent, so the normal prompt is kept
        // unless auth_expired was set.
        authExpiredFlag = getArguments().getBoolean("auth_expired");
        confirmButton = view.findViewById(R.id.confirmButton);
        confirmEditText = view.findViewById(R.id.confirm_edit);
        enterEditText = view.findViewById(R.id.enter_edit);
        appCompatTextView = view.findViewById(R.id.textIntent);
        if(authExpiredFlag){
            appCompatTextView.setText("Session expired. Please re-create pin");
        }
        addConfirmEditTextChangeListener();
        addLoginButtonListener();
        addLoginDiffButtonListener();
        addEnterEditTextChangeListener();

        return  view;
    }

    @Override
    public void onAttach(@NonNull Context context){
        super.onAttach(context);
        this.onPinConfirmListener = (OnPinConfirmListener)context;
        this.applicationSettings = new ApplicationSettings(context);
    }

    public void addLoginButtonListener(){
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Length is checked on the raw text and counts characters, not digits. For
                // example, "123456" in both fields passes. A confirm value of "12345" gets the
                // six-digit toast, and "654321" against "123456" gets the mismatch toast.
                if(confirmPin !=null && confirmPin.equals(enterPin) && confirmPin.length() == 6 ) {
                    Log.d("pinC","pin confirmed");
                    enterPin = enterPin.trim();
                    confirmPin = confirmPin.trim();
                    onPinConfirmListener.onPinConfirm(companyName,confirmPin,authExpiredFlag);
                }
                else if(confirmPin == null || confirmPin.length() != 6) {
                    Toast.makeText(getContext(), "Pin should be of 6 digits", Toast.LENGTH_SHORT).show();
                }
                else if(!confirmPin.equals(enterPin)) {
                    Toast.makeText(getContext(), "Pin doesn't match", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public void addLoginDiffButtonListener(){
        loginDiffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings are cleared through the application context before the host is told to
                // switch users.
                applicationSettings.ClearApplicationSettings(getContext().getApplicationContext());
                onPinConfirmListener.onLoginAsDifferentUser();
            }
        });
    }
    public void addConfirmEditTextChangeListener(){
        confirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // A cleared field clears confirmPin, so the check sees what is typed.
                confirmPin = charSequence.toString();
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
    public void addEnterEditTextChangeListener(){
        enterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Same rule as the confirm field.
                enterPin = charSequence.toString();
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
    public interface OnPinConfirmListener{
        void onPinConfirm(String companyName,String pin,boolean authExpired);
        void onLoginAsDifferentUser();
    }
}
