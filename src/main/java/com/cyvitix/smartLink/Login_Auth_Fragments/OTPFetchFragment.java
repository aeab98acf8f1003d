/*
 * Collects a company name plus a mobile number with country code or an email address, checks them,
 * and passes them to the host activity to request a one-time password. The host must implement
 * OnCLickOTPListener, since onAttach casts the context to it. TextWatchers copy the fields into
 * customerInput, mobileOrEmail and userEmailId as the user types, and the send button reads those
 * strings, not the views. The login-mode dropdown switches between the mobile layout and the email
 * field, and each change clears both inputs.
 */
package com.cyvitix.smartLink.Login_Auth_Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.hbb20.CountryCodePicker;
import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class OTPFetchFragment extends Fragment {
    private AppCompatButton appCompatButton;
    private AppCompatEditText customerEditText, userEditText, mobileEditText, userChoiceTextField, userEmailTextField, emailEditText;
    /**
     * These start as empty strings, not null, so the length and equals checks in the send handler
     * work before anything is typed.
     */
    private String customerInput = "",  mobileOrEmail = "", userEmailId = "";
    ImageButton loginDropDown;
    AutoCompleteTextView loginUsingField;
    /**
     * Entry 0 is the mobile mode and entry 1 the email mode; the send handler and the mode watcher
     * compare the dropdown text with these entries.
     */
    List<String> userDropDownList;
    private CountryCodePicker ccp;
    private LinearLayout mobile_layout;
    private ApplicationSettings applicationSettings;

    /**
     * userChoice is the mode label joined to the dialing code, userInput is the number or the
     * lowercased email, and companyName is the trimmed, lowercased company name.
     */
    public interface OnCLickOTPListener {
        public void onSendOTPClick(String userChoice, String userInput, String companyName);
    }

    public interface OnCLickLoginListener {
        public void onLoginClick();
    }



    private String userName;
    private String mobileInput;
    private String emailID;
    public OnCLickOTPListener onCLickOTPListener;
    public OnCLickLoginListener onCLickLoginListener;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fetch_otp, container, false);

        appCompatButton = view.findViewById(R.id.otp_send);
        customerEditText = view.findViewById(R.id.customer_edit);
        loginUsingField = view.findViewById(R.id.login_using);
        loginDropDown = view.findViewById(R.id.login_dropDown);
        userChoiceTextField = view.findViewById(R.id.users_choice_for_login);
        userEmailTextField = view.findViewById(R.id.user_email_for_login);
        mobile_layout = view.findViewById(R.id.layout_user_input);
        ccp = view.findViewById(R.id.ccp);


        userDropDownList = new ArrayList<>();
        userDropDownList.add("Mobile No.");
        userDropDownList.add("Email ID");

        // Mobile mode is selected at start, and its label also serves as the input hint.
        loginUsingField.setText(userDropDownList.get(0));
        userChoiceTextField.setHint(loginUsingField.getText().toString());
        // requireNonNull throws if the fragment has no activity when its view is created.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(Objects.requireNonNull(getActivity()), android.R.layout.simple_dropdown_item_1line, userDropDownList);
        loginUsingField.setAdapter(adapter);
        loginDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginUsingField.showDropDown();
                // The mode watcher is attached when the dropdown opens, not at creation; each
                // opening attaches one more, and every one repeats the same hint, clear and
                // visibility updates.
                addLoginModeTextChangeListener();
            }
        });

        addCustomerEditTextChangeListener();
        addButtonListener();
        addEmailInputTextChangeListener();

        userName = "test";
        addUserInputTextChangeListener();
        return view;


    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnCLickOTPListener;
        // onCLickLoginListener is not set here.
        onCLickOTPListener = (OnCLickOTPListener) context;

    }

    public void addButtonListener() {
        appCompatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The company name is checked first; length counts spaces, so "  " passes here and
               // becomes "" after the trim below.
               if (customerInput.length() > 0) {
                   // Mobile mode needs only a non-blank entry; the format of the number is not
                   // checked.
                   if (loginUsingField.getText().toString().equals(userDropDownList.get(0)) && mobileOrEmail.trim().equals("")) {

                       userChoiceTextField.setError("Enter Valid Mobile No.");
                        return;
                   } else if (loginUsingField.getText().toString().equals(userDropDownList.get(1))) {
                       // Email mode needs a non-empty value that also matches the platform email
                       // pattern; both failures show the same error.
                       if (userEmailId.length() == 0) {
                           userEmailTextField.setError("Enter Valid Email ID");
                           return;
                       } else if (!validEmail(userEmailTextField.getText().toString().trim())) {

                           userEmailTextField.setError("Enter Valid Email ID");

                           return;
                       }

                   }


                   // In email mode the email field replaces mobileOrEmail; lowercasing with
                   // Locale.ROOT keeps the result the same whatever the device language.
                   if (loginUsingField.getText().toString().equals(userDropDownList.get(1))) {
                       mobileOrEmail = userEmailTextField.getText().toString().trim().toLowerCase(Locale.ROOT);
                   }
                   customerInput  = customerInput.trim().toLowerCase(Locale.ROOT);
                   mobileOrEmail = mobileOrEmail.trim();
                   String selectedCountryCode = ccp.getSelectedCountryCode();
                   // For example, mobile mode with India selected gives "Mobile No.-91"; the
                   // dialing code is appended in email mode too.
                   String userType = loginUsingField.getText().toString() + "-" + selectedCountryCode;
                   Log.d("OnClickOfSendOTP", userType + " " + mobileOrEmail + " " + customerInput + " " + selectedCountryCode);
                   onCLickOTPListener.onSendOTPClick(userType, mobileOrEmail, customerInput);

               } else if (customerInput.length() == 0) {
                   customerEditText.setError("Enter company name");
               }

           }
        });
    }

    private void addUserInputTextChangeListener() {

        userChoiceTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text resets the value to "", so the blank check in the send handler sees a
                // cleared field.
                if (s.length() != 0) {
                    mobileOrEmail = s.toString();
                } else {
                    mobileOrEmail = "";
                }
            }
        });
    }

    private void addEmailInputTextChangeListener() {
        userEmailTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() != 0) {
                    // Raw text is kept here; trimming and lowercasing happen only when the send
                    // button builds the value it passes on.
                    userEmailId = s.toString();
                } else {
                    userEmailId = "";
                }
            }
        });
    }

    public void addCustomerEditTextChangeListener() {
        customerEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() != 0) {
                    // Stored as typed; the send handler trims and lowercases it and writes the
                    // result back into this field.
                    customerInput = s.toString();
                } else {
                    customerInput = "";
                }
            }
        });
    }

    private void addLoginModeTextChangeListener() {
        loginUsingField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                userChoiceTextField.setHint(loginUsingField.getText().toString());
                // Clearing fires the watchers on both inputs, which reset mobileOrEmail and
                // userEmailId to "".
                if (userChoiceTextField.getText() != null && userChoiceTextField.getText().length() > 0) {
                    userChoiceTextField.getText().clear();
                }

                if (userEmailTextField.getText() != null && userEmailTextField.getText().length() > 0) {
                    userEmailTextField.getText().clear();
                }

                // The mobile entry shows the layout holding the country picker and the number
                // field; any other text shows the email field.
                if (loginUsingField.getText().toString().equals(userDropDownList.get(0))) {
                    mobile_layout.setVisibility(View.VISIBLE);
                    userEmailTextField.setVisibility(View.GONE);
                } else {
                    mobile_layout.setVisibility(View.GONE);
                    userEmailTextField.setVisibility(View.VISIBLE);
                }


            }
        });

    }

    private boolean validEmail(String email) {
        // matches() tests the whole string against the platform's email regex, so text around an
        // address fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    public void addMobileEditTextChangeListener() {
        mobileEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the watchers above, clearing the field leaves the last non-empty value in
                // mobileInput.
                if (s.length() != 0) {
                    mobileInput = s.toString();

                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void addUserEditTextChangeListener() {
        userEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the last non-empty value; clearing the field does not reset userName.
                if (s.length() != 0) {
                    userName = s.toString();

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void addEmaildEditTextChangeListener() {
        emailEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the last non-empty value; clearing the field does not reset emailID.
                if (s.length() != 0) {
                    emailID = s.toString();

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

}
