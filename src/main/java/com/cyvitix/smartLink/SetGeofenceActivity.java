/*
 * Lets the user enter a geofence (latitude, longitude, radius and validity in minutes), then
 * validates, saves and broadcasts it. onCreate pre-fills latitude and longitude from the last
 * known location, shows any previously saved geofence with its remaining time, and attaches one
 * TextWatcher per field. Each watcher keeps the matching String field in step with its box, and
 * the button handler reads only those fields. On valid input the values go into
 * ApplicationSettings, an "intent_set_geofence" local broadcast is sent and the activity closes.
 */
package com.cyvitix.smartLink;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.regex.Pattern;

public class SetGeofenceActivity extends AppCompatActivity {

    private AppCompatEditText latEdit;
    /**
     * Each String mirrors its edit box through the watchers; radius and validity stay null until
     * the user types, and the click handler treats null and empty alike.
     */
    private String latitude;
    private AppCompatEditText longEdit;
    private String longitude;
    private AppCompatEditText radiusEdit;
    private String radius;
    private AppCompatEditText validityEdit;
    private String validity;
    private Button setButton;
    private AppCompatTextView prevValue;

    /**
     * Accepts an optional leading minus, one or more digits and an optional fraction with at least
     * one digit: "12.5" and "-3" match, while ".5", "1." and "+3" do not.
     */
    private Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_geofence);

        latEdit = findViewById(R.id.customer_edit);
        prevValue = findViewById(R.id.prevValue);
        // These are assigned before the watchers are attached at the end of onCreate, so the
        // fields are set directly instead of through the watchers.
        latEdit.setText(ApplicationSettings.LAST_KNOWN_LATITUDE);
        latitude = ApplicationSettings.LAST_KNOWN_LATITUDE;
        longEdit = findViewById(R.id.user_edit);
        longEdit.setText(ApplicationSettings.LAST_KNOWN_LONGITUDE);
        longitude = ApplicationSettings.LAST_KNOWN_LONGITUDE;
        Log.d("accuracy", "" + ApplicationSettings.LAST_KNOWN_ACCURACY);
        radiusEdit = findViewById(R.id.staff_id_edit);
        validityEdit = findViewById(R.id.staff_id_edit1);
        setButton = findViewById(R.id.set_button);

        ApplicationSettings applicationSettings = new ApplicationSettings(getApplicationContext());

        // These locals shadow the fields and only describe the saved geofence, so the fields keep
        // the last-known location for submission.
        String latitude = applicationSettings.getAppSettingString(ApplicationSettings.STRING_GEOFENCE_LATITUDE);
        String longitude = applicationSettings.getAppSettingString(ApplicationSettings.STRING_GEOFENCE_LONGITUDE);
        String radius = applicationSettings.getAppSettingString(ApplicationSettings.STRING_GEOFENCE_RADIUS);
        long validity = applicationSettings.getAppSetting(ApplicationSettings.STRING_GEOFENCE_VALIDITY_TIME);


        // The stored validity is an absolute time in seconds; for example, stored 1,000,150 with
        // now at 1,000,000 leaves 150 seconds, and integer division shows 2 minutes.
        long minutes = (validity - System.currentTimeMillis() / 1000) / 60;
        long secondsDifference = (validity - System.currentTimeMillis() / 1000);

        // A positive stored time selects expired or expiring text; when it is zero or below, or
        // exactly zero seconds remain, prevValue keeps its layout text.
        if (validity > 0 && secondsDifference < 0) {
            prevValue.setText("Current Values: \n\n Latitude : " + latitude + " \n Longitude : " + longitude + " \n Radius:" + radius + " \n Validity has expired");

        } else if (validity > 0 && secondsDifference > 0) {
            prevValue.setText("Current Values: \n\n Latitude : " + latitude + " \n Longitude : " + longitude + " \n Radius:" + radius + " \n Expiring in " + minutes + " minutes");
        }
        addLatEditTextListener();
        addLongEditTextListener();
        addRadiusEditTextListener();
        addValidityEditTextListener();
        addButtonListener();
    }

    public void addLatEditTextListener(){
        latEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Every edit rewrites the field with the full current text; clearing the box
                // stores "" and flags the box at once, before any submit.
                if(charSequence.length() != 0){

                    latitude = charSequence.toString();
                }else {
                    latitude = "";
                    latEdit.setError("Enter latitude");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void addLongEditTextListener(){
        longEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                if(charSequence.length() != 0){

                    longitude = charSequence.toString();
                }else {
                    longitude = "";
                    longEdit.setError("Enter longitude");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void addRadiusEditTextListener(){
        radiusEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                if(charSequence.length() != 0){

                    radius = charSequence.toString();
                }else {
                    radius = "";
                    radiusEdit.setError("Enter radius");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void addValidityEditTextListener(){
        validityEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Validity is taken as minutes and is converted to an absolute time only on
                // submit.
                if(charSequence.length() != 0){

                    validity = charSequence.toString();
                }else {
                    validity = "";
                    validityEdit.setError("Enter validity");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void addButtonListener(){
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Validate input, store the geofence settings and broadcast them
                if(latitude == null || latitude.length() == 0){

                    latEdit.setError("Latitude is required");
                }else {
                    if(longitude == null || longitude.length() == 0){

                        longEdit.setError("Longitude is required");
                    }else {
                        if(radius == null || radius.length() == 0){

                            radiusEdit.setError("Radius is required");
                        }else {
                            if(validity == null || validity.length() == 0){

                                validityEdit.setError("Validity is required");
                            }else {

                                // If any value fails the pattern, the click leaves everything as
                                // it is and shows no error.
                                if(isNumeric(latitude) && isNumeric(longitude) && isNumeric(validity) && isNumeric(radius)){

                                    // Any value that parses to zero, such as "0", "0.00" or "-0",
                                    // is rejected, while negative radii pass.
                                    if(Double.parseDouble(radius) == 0){
                                        radiusEdit.setError("Radius cannot be zero");
                                    }else {
                                        long currentTime = System.currentTimeMillis() / 1000;

                                        // Minutes become an absolute expiry in seconds: "2.5" at
                                        // now 1,000,000 gives 1,000,000 + 150 = 1,000,150, the
                                        // form onCreate reads back.
                                        long validityTime = currentTime + (long) (Double.parseDouble(validity) * 60);

                                        ApplicationSettings applicationSettings = new ApplicationSettings(getApplicationContext());
                                        applicationSettings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_LATITUDE, latitude);
                                        applicationSettings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_LONGITUDE, longitude);
                                        applicationSettings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_RADIUS, radius);
                                        applicationSettings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_VALIDITY_TIME, validityTime);

                                        Intent intent = new Intent("intent_set_geofence");
                                        intent.putExtra("latitude", latitude);
                                        intent.putExtra("longitude", longitude);
                                        intent.putExtra("radius", radius);
                                        // The broadcast carries the typed minutes string, not the
                                        // absolute expiry that was saved.
                                        intent.putExtra("validity", validity);

                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                        // Finishing only after saving and sending means a rejected
                                        // input keeps the screen open for correction.
                                        finish();
                                    }
                                }

                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Null is rejected here because Pattern.matcher would throw on it.
     */
    public boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        return pattern.matcher(strNum).matches();
    }



}
