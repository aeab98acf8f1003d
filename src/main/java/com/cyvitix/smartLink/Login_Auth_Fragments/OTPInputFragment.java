/*
 * Shows the OTP entry screen and passes the entered code to the hosting context, which must
 * implement OnCLickLoginListener because onAttach casts it. onCreateView reads the choice, input,
 * company name and transaction id from the arguments, wires a text watcher and two buttons, then
 * starts a two-minute countdown that keeps the resend button hidden. Each edit copies the field
 * into otpInput, and the login button sends the trimmed value with the transaction id and company
 * name to the host. Resend restarts the countdown and asks the host to resend using the stored
 * choice and input, and onDestroy cancels any running countdown.
 */
package com.cyvitix.smartLink.Login_Auth_Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.cyvitix.smartLink.GeneralTextView;
import com.cyvitix.smartLink.R;

public class OTPInputFragment extends Fragment {

    private String otpInput,userInput,userChoice,transactionId,companyname;
    private AppCompatButton loginButton,resendButton;
    private GeneralTextView otpTimer;
    private AppCompatEditText appCompatEditText;
    public OnCLickLoginListener onCLickLoginListener;
    public OnCLickOTPListener onCLickOTPListener;
    /**
     * Holds the countdown most recently started so cancelTimer can stop it. Resend is clickable
     * only after onFinish, so a new timer is created only once the previous one has run out.
     */
    CountDownTimer cTimer = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_otp,container,false);

        // The arguments bundle must be set before the view is created. A missing key leaves the
        // matching field null, and transactionId is read from the key "txn-id".
        userChoice = getArguments().getString("userChoice");
        userInput = getArguments().getString("userInput");
        companyname = getArguments().getString("companyName");
        transactionId = getArguments().getString("txn-id");
        loginButton = view.findViewById(R.id.loginButton);
        resendButton = view.findViewById(R.id.resendButton);
        resendButton.setVisibility(View.GONE);
        appCompatEditText = view.findViewById(R.id.mobile_edit);
        otpTimer = view.findViewById(R.id.otp_timer_status);
        // The listeners use the view fields, so they are added only after every findViewById
        // above.
        addEditTextChangeListener();
        addLoginButtonListener();
        addResendButtonListener();
        startTimer();
        return view;
    }
    private void startTimer() {
        resendButton.setVisibility(View.GONE);
        // Counts 120000 ms in 1000 ms ticks. With 45500 ms left the label reads "Resend OTP in:
        // 45", because the integer division truncates.
        cTimer = new CountDownTimer(120000, 1000) {
            public void onTick(long millisUntilFinished) {
                String time = "Resend OTP in: " + millisUntilFinished/1000;
                otpTimer.setText(time);
            }
            public void onFinish() {
                resendButton.setVisibility(View.VISIBLE);
                otpTimer.setVisibility(View.GONE);
            }
        };
        cTimer.start();
    }

    //cancel timer
    void cancelTimer() {
        if (cTimer != null)
            cTimer.cancel();
    }

    /**
     * Listen for login button click events
     */
    public void addLoginButtonListener() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // otpInput is null until the first edit and becomes "" when the field is cleared.
                // Both cases show the error instead of calling the host.
                if (otpInput != null && userInput != null && !otpInput.equals("")) {
                    otpInput = otpInput.trim();
                    onCLickLoginListener.onLoginClick(otpInput,transactionId,companyname);
                } else {
                    appCompatEditText.setError("Enter valid Input");

                }
            }
        });
    }

    public void addResendButtonListener(){
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startTimer hides resend again, and the label must be shown here because onFinish
                // hid it.
                startTimer();
                otpTimer.setVisibility(View.VISIBLE);
                onCLickLoginListener.resendOTP(userChoice,userInput,companyname);
            }
        });
    }
    //listen for changes in edittext field for the OTP
    public void addEditTextChangeListener(){
        appCompatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // A cleared field clears otpInput, so the login asks for the OTP again.
                otpInput = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    //the context must implement the OnCLickLoginListener interface
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A host that does not implement the interface fails here with a ClassCastException.
        onCLickLoginListener = (OnCLickLoginListener) context;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so onTick and onFinish do not update the views after the fragment is
        // destroyed.
        cancelTimer();
    }

    /**
     * This is a call-back interface, which is implemented by the container
     */
    public interface OnCLickLoginListener {
        //method to be implemented by container to handle login button click
        void onLoginClick(String otp,String transactionId,String companyName);
        void resendOTP(String userChoice,String userInput,String companyName);
        }

    public interface OnCLickOTPListener {
        void onLoginOTP(String otp);
    }

}
