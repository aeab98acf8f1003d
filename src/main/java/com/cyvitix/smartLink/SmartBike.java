/*
 * Shows the state of one bike in a fragment and lets the rider start or stop it over in-app
 * broadcasts. A receiver registered in onCreateView turns incoming events (connection, start and
 * stop, signal strength, geofence) into screen text and into fields such as rssi, currentValue and
 * bikeOnStatus. The start/stop button reads those fields when pressed. It can send a
 * "BikeStartStopStatus" broadcast (1 to start, 0 to stop) only when the stored geofence validity
 * time has not passed and the last signal reading is above the threshold. onResume asks other
 * components to stop services, restarts scanning while no bike is connected and binds
 * TagLinkService. It then checks the last known location against the stored geofence and reports
 * the result by a broadcast that this same receiver handles.
 */
package com.cyvitix.smartLink;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class SmartBike extends Fragment {

    private Timer writeTimer;
    TextView BikeStatus, BikeRangeStatus;
    TextView geofenceBreachText;
    TextView geofenceValidityText;
    /**
     * Set to true by an intent_breach_geofence event with value 1 and to false by value 0.
     */
    private boolean geofenceBreach;

    /**
     * Set by intent_validity_geofence: value 1 makes it true, value 0 or a missing extra makes it
     * false.
     */
    private boolean validityBreach;
    Button StartStopBike;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set to 1 by a BikeStarted event and to 0 by BikeStopped; the button handlers write the
     * opposite values after sending a command.
     */
    int Bikestate;
    Spinner mSpinner;
    /**
     * Address of the connected bike, taken from the BikeConnected extra and emptied on disconnect;
     * onCreateView writes it back into addressText when the view is rebuilt.
     */
    String address = "";
    TextView addressText;
    /**
     * Last signal strength from BikeRssi or BikeScanRssi, where 1 means no reading; starting at 1
     * makes the button refuse to act until a real reading arrives.
     */
    int rssi = 1;
    private TagLinkService mBoundService;
    boolean isServiceBound;
    /**
     * Fixed spinner entries, filled with the same three labels each time the view is created.
     */
    private ArrayList<String> mConnectableTags ;
    private ArrayList<String> mScanableTags;
    /**
     * Threshold that rssi is compared against, where above means in range and below means out of
     * range. It starts at -90, is replaced in onCreateView by the stored STRING_RSSI_SMARTBIKE
     * setting when that is non-zero, and is replaced unconditionally on BikeRssiUpdated.
     */
    long  currentValue = -90;

    ApplicationSettings applicationSettings;

    /**
     * -1 until an event or a button press sets it; the button reloads it from settings before
     * deciding whether to ask for confirmation.
     */
    private int bikeOnStatus = -1;
    /**
     * True between BikeConnected and BikeDisconnected; onResume sends RestartScan only while it is
     * false.
     */
    private boolean connectedFlag = false;
    /**
     * Seconds since the epoch; initialising it to the creation time keeps the first watchdog run
     * from clearing the range text.
     */
    private  long lastRssiTime = System.currentTimeMillis()/1000;
    /**
     * Bound to the looper of the thread that creates the fragment, normally the main thread, so
     * the posted runnables may update views.
     */
    private  Handler handler = new Handler();


    /**
     * Watchdog that runs 60 s after each startTimer call and queues itself again through
     * startTimer, so it repeats about once a minute until cancelTimer removes it.
     */
    Runnable checkRssi = new Runnable() {
        @Override
        public void run() {

            // Times are in whole seconds. If no BikeRssi arrives for over 60 s, the range text is
            // cleared. BikeScanRssi does not refresh lastRssiTime.
            if(System.currentTimeMillis()/1000 - lastRssiTime > 60) {
                BikeRangeStatus.setText("");
            }
            startTimer();
        }
    };

    Runnable toggleBluetooth = new Runnable() {
        @Override
        public void run() {
            // Reposts itself, so it runs every 60 s from onCreateView on, until onDestroyView
            // removes it.
            handler.postDelayed(this,60000);
        }
    };

    /**
     * Handles each action added in registerForLocalBroadcast. Every action has its own if, and an
     * intent carries one action, so at most one block runs per intent. The blocks write to views,
     * so they depend on onCreateView having looked those views up.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

         if ("BikeConnected".equals(intent.getAction()))
            {
                BikeStatus.setText("CONNECTED");

                // Without the extra the previously shown address is kept.
                if(intent.hasExtra("address"))
                {
                    address = intent.getStringExtra("address");
                    addressText.setText(address);
                }



                connectedFlag = true;

                Log.d("close","9");
            }

            if ("BikeDisconnected".equals(intent.getAction()))
            {
                address = "";
                addressText.setText(address);
                System.out.println("Bike Status called: disconnected");
                connectedFlag = false;
                BikeStatus.setText("DISCONNECTED");
                geofenceValidityText.setText("");
                // Hiding the button means no start or stop command can be sent until a start or
                // stop event shows it again.
                StartStopBike.setVisibility(View.GONE);

            }

            if("BikeStarted".equals(intent.getAction()))
            {
                Log.d("smartBike Status","started");
                // The extra defaults to 8, which matches neither 1 nor 2, so the text is left
                // unchanged. The value, including 8, is still stored and later read by the button.
                bikeOnStatus = intent.getIntExtra("value",8);
                if(bikeOnStatus == 2)
                geofenceValidityText.setText("Bike Started");
                else if(bikeOnStatus == 1)
                    geofenceValidityText.setText("Bike Stopped");
                applicationSettings.setAppSetting(ApplicationSettings.STRING_BIKE_ON_STATUS,bikeOnStatus);
                BikeStatus.setText("CONNECTED") ;
                // A STOP label means the next press sends a stop request.
                StartStopBike.setVisibility(View.VISIBLE);
                StartStopBike.setText("STOP");
                Bikestate = 1;

            }

            if("BikeStopped".equals(intent.getAction()))
            {
                Log.d("smartBike Status","stopped");
                bikeOnStatus = intent.getIntExtra("value",8);
                if(bikeOnStatus == 0)
                geofenceValidityText.setText("Bike Stopped");
                // Unlike BikeStarted, this always stores 0, whatever the extra holds.
                applicationSettings.setAppSetting(ApplicationSettings.STRING_BIKE_ON_STATUS,0);
                BikeStatus.setText("CONNECTED");
                StartStopBike.setVisibility(View.VISIBLE);
                StartStopBike.setText("START");
                Bikestate = 0;

            }

            // With the threshold at -90, a reading of -70 shows IN RANGE and -95 shows OUT OF
            // RANGE. Exactly -90 matches neither branch, so the previous text stays.
            if("BikeRssi".equals(intent.getAction()))
            {
                rssi = intent.getIntExtra("rssi",1);
                // This is the only place the watchdog time is refreshed.
                lastRssiTime = System.currentTimeMillis()/1000;
                // 1 is no reading
                if (rssi == 1)
                    BikeRangeStatus.setText("NOT SEEN");
                else if(rssi > currentValue)
                {
                    BikeRangeStatus.setText("IN RANGE");
                }
                else if ( rssi < currentValue)
                {
                    BikeRangeStatus.setText("OUT OF RANGE");
                }

            }

            if("intent_breach_geofence".equals(intent.getAction()))
            {
                // The extra defaults to 2, which matches neither branch, so an intent without it
                // changes neither the text nor the flag.
                if(intent.getIntExtra("value",2) == 0) {
                    Log.d("geofence", "inside");
                    geofenceBreachText.setText("Inside geofence");
                    geofenceBreach = false;
                }
                if(intent.getIntExtra("value",2) == 1) {
                    geofenceBreach = true;
                    geofenceBreachText.setText("Outside geofence");
                }

            }
            if("intent_set_geofence".equals(intent.getAction()))
            {

                // Clears the inside or outside text so an earlier result is not shown for the new
                // fence until the next check reports.
                geofenceBreachText.setText("");
            }

            if("intent_validity_geofence".equals(intent.getAction()))
            {
                if(intent.getIntExtra("value",0) == 0)
                    validityBreach = false;

                if(intent.getIntExtra("value",0)==1)
                    validityBreach = true;

            }

            if ("BikeRssiUpdated".equals(intent.getAction()))
            {
                if (getActivity() != null) {
                    // Reads the new threshold, even a 0, into currentValue. It affects the next
                    // reading and button press, but the range text already shown is not
                    // recomputed.
                    ApplicationSettings applicationSettings = new ApplicationSettings(getActivity().getApplicationContext());
                    currentValue = applicationSettings.getAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE);
                    Log.d("currentBikeRssiUpdate",""+currentValue);
                }


            }

            if("BikeScanRssi".equals(intent.getAction()))
            {
                // Same mapping as BikeRssi, so a reading from either source sets the rssi that
                // gates the button.
                rssi = intent.getIntExtra("rssi",1);
                if(rssi == 1 )
                    BikeRangeStatus.setText("NOT SEEN");
                else if(rssi > currentValue)
                {
                    BikeRangeStatus.setText("IN RANGE");
                }
                else if ( rssi < currentValue)
                {
                    BikeRangeStatus.setText("OUT OF RANGE");
                }
            }


        }
    };




    public SmartBike() {
        // Required empty public constructor
    }





    /**
     * Builds the view and wires up everything that the receiver, the watchdog and the button
     * depend on. The views are looked up before registerForLocalBroadcast, because the receiver
     * writes to them as soon as an event arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_smart_bike, container, false);

        BikeStatus = view.findViewById(R.id.bikeStatusTextView);
        BikeRangeStatus = view.findViewById(R.id.bikeRangeStatusTextView);
        geofenceBreachText = view.findViewById(R.id.geofenceBreachTextView);
        geofenceValidityText = view.findViewById(R.id.geofenceValidityTextView);
        addressText = view.findViewById(R.id.address);
        addressText.setText(address);
        mSpinner = view.findViewById(R.id.spinner);
        mConnectableTags = new ArrayList<>();
        mConnectableTags.add("BIKE 1");
        mConnectableTags.add("BIKE 2");
        mConnectableTags.add("BIKE 3");

        mScanableTags = new ArrayList<>();

        // requireNonNull throws if the fragment is not attached to an activity, so this needs an
        // attached fragment.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Objects.requireNonNull(getActivity()).getApplicationContext(), android.R.layout.simple_spinner_item, mConnectableTags);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);


        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        StartStopBike = view.findViewById(R.id.bikeStartStopButton);


        registerForLocalBroadcast();
        // Must be created here because the click handler and onResume both read settings through
        // this field.
        applicationSettings = new ApplicationSettings(getActivity().getApplicationContext());
        if (getActivity() != null) {
            long setting = applicationSettings.getAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE);
            // A stored 0 counts as not set, so the -90 default is kept.
            if (setting != 0) {
                currentValue = applicationSettings.getAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE);
            }

        }
        startTimer();
        // Hidden until a BikeStarted or BikeStopped event makes it visible.
        StartStopBike.setVisibility(View.GONE);

        BikeStatus.setText("UNCONNECTED");

        StartStopBike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                // Reloaded from settings because the receiver stores the latest start or stop
                // status there.
                bikeOnStatus = applicationSettings.getAppSettingInt(ApplicationSettings.STRING_BIKE_ON_STATUS);
                long validityTime = applicationSettings.getAppSetting(ApplicationSettings.STRING_GEOFENCE_VALIDITY_TIME);
                // Works in whole seconds since the epoch. For example, a stored 1000 with now at
                // 1200 gives -200, so the validity has expired and nothing is sent. A stored value
                // of 0 or less skips the expiry check.
                long timeDiffinSeconds = (validityTime - (System.currentTimeMillis()/1000));
                if(validityTime > 0 && timeDiffinSeconds < 0) {
                    geofenceBreachText.setText("Geofence validity expired");
                    Toast.makeText(getActivity().getApplicationContext(),"Geofence validity has expired. No action performed",Toast.LENGTH_SHORT).show();
                }
                else {

            // Start/stop is only allowed while the bike is in range
            if (rssi != 1 && rssi > currentValue) {

                // The label picks the command. START sends 1 and switches the label to STOP right
                // away, without waiting for the bike to answer.
                if (StartStopBike.getText() == "START") {
                    final Intent intent = new Intent("BikeStartStopStatus");

                    StartStopBike.setText("STOP");
                    intent.putExtra("value", 1);
                    LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
                    Bikestate = 0;

                }

                else if (StartStopBike.getText() == "STOP") {
                    // Status 2 is the value that the receiver shows as "Bike Started". Only in
                    // that case does stopping ask for confirmation; any other status sends the
                    // stop immediately.
                    if (bikeOnStatus == 2) {
                        AlertDialog.Builder builder = new AlertDialog
                                .Builder(getActivity());


                        builder.setMessage("Are you sure you want to stop the bike?")
                                .setPositiveButton(
                                        "YES",
                                        new DialogInterface
                                                .OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                final Intent intent = new Intent("BikeStartStopStatus");
                                                StartStopBike.setText("START");
                                                intent.putExtra("value", 0);
                                                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
                                                Bikestate = 1;

                                            }
                                        })

                                .setNegativeButton(
                                        "CANCEL", null);

                        // The stop broadcast goes out only when YES is pressed; CANCEL leaves the
                        // label at STOP.
                        builder.create().show();

                    } else {
                        final Intent intent = new Intent("BikeStartStopStatus");
                        StartStopBike.setText("START");
                        intent.putExtra("value", 0);
                        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
                        Bikestate = 1;

                    }
                }
            } else {
                // Reached when rssi is 1 (no reading) or is not above the threshold.
                Log.d("bikerssi: ", rssi + " " + currentValue);
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "OPERATION NOT ALLOWED , MOVE CLOSER TO BIKE", Toast.LENGTH_SHORT).show();
                }

            }
        }
            }
        });

        // Starts the callback that reposts itself until onDestroyView removes it.
        handler.postDelayed(toggleBluetooth,60000);
        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreateView and the binding made in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        unbindTagLinkService();
        // Removes only checkRssi. The toggleBluetooth callback goes with the view.
        cancelTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(toggleBluetooth);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("smartBike", "onresume called");

        // StopServices is sent first, before RestartScan and before the service is bound.
        final Intent stopServiceIntent = new Intent("StopServices");
        if (getActivity() != null)
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(stopServiceIntent);

        if(!connectedFlag )
        {
            Intent intent =  new Intent("RestartScan");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        // Uses bind flag 0, so this bind does not create the service; mBoundService is set only
        // once the service exists and the connection is made.
        bindTagLinkService();

        // The check runs only once a last known longitude has been recorded. Double.parseDouble
        // throws NumberFormatException on any value that is not a number, so the stored latitude
        // and accuracy must also hold numbers.
        if (!ApplicationSettings.LAST_KNOWN_LONGITUDE.equals("")) {
            String geofenceLatitude = applicationSettings.getAppSettingString(ApplicationSettings.STRING_GEOFENCE_LATITUDE);
            String geofenceLongitude = applicationSettings.getAppSettingString(ApplicationSettings.STRING_GEOFENCE_LONGITUDE);
            String geofenceRadius = applicationSettings.getAppSettingString(ApplicationSettings.STRING_GEOFENCE_RADIUS);

            String lastKnownLatitude = ApplicationSettings.LAST_KNOWN_LATITUDE;
            String lastKnownLongitude = ApplicationSettings.LAST_KNOWN_LONGITUDE;
            String accuracy = ApplicationSettings.LAST_KNOWN_ACCURACY;

            // Only the radius is checked as set; the fence latitude and longitude must then parse
            // as numbers too.
            if (geofenceRadius != null && !geofenceRadius.equals("")) {
                insideGeofence(Double.parseDouble(geofenceLatitude), Double.parseDouble(geofenceLongitude), Double.parseDouble(geofenceRadius),

                        Double.parseDouble(lastKnownLatitude), Double.parseDouble(lastKnownLongitude), Double.parseDouble(accuracy)
                );
            }

        }

    }

    public void  startTimer() {

        // Each call queues one more run; calling it again before cancelTimer leaves two runs
        // pending.
        handler.postDelayed(checkRssi,60000);

    }

    public void cancelTimer()
    {
        // Removes every pending checkRssi run, not just the most recent one.
        handler.removeCallbacks(checkRssi);
    }


    /**
     * Registers through LocalBroadcastManager, so only broadcasts sent within this app's process
     * reach the receiver.
     */
    private void registerForLocalBroadcast() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BikeConnected");
        intentFilter.addAction("BikeDisconnected");
        intentFilter.addAction("BikeStarted");
        intentFilter.addAction("BikeStopped");
        intentFilter.addAction("BikeRssi");
        intentFilter.addAction("intent_breach_geofence");
        intentFilter.addAction("intent_validity_geofence");
        intentFilter.addAction("intent_set_geofence");
        intentFilter.addAction("BikeScanRssi");
        intentFilter.addAction("BikeRssiUpdated");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);
    }

    /**
     * For BikeStarted or BikeStopped, starts a Timer that sends BikeStartStopStatus with 1 or 0 at
     * once and then every 500 ms on the timer's own thread; any other action does nothing. Each
     * call replaces writeTimer with the new Timer.
     */
    private void writevaluefor500(final String action) {

        if(action.equals("BikeStarted")) {
            writeTimer = new Timer();
            writeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final Intent intent = new Intent("BikeStartStopStatus");
                    intent.putExtra("value", 1);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }, 0, 500);
        }

        if(action.equals("BikeStopped")) {
            writeTimer = new Timer();
            writeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final Intent intent = new Intent("BikeStartStopStatus");
                    intent.putExtra("value",0);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }, 0, 500);

        }

    }





    //getting service handle
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Called when the connection with the service has been
            // established, giving us the service object.
            mBoundService = ((TagLinkService.LocalBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is lost.
            mBoundService = null;
        }
    };



    //Unbind service when the fragment is destroyed
    void unbindTagLinkService()
    {
        // The check keeps unbindService from being called when no bind has been made.
        if(isServiceBound)
        {
            getActivity().unbindService(mConnection);
            isServiceBound = false;
        }
    }

    //Bind service when the fragment resumes
    void bindTagLinkService()
    {
        getActivity().bindService(new Intent(getActivity(),
                TagLinkService.class), mConnection,0);
        // Set to true whatever bindService returns.
        isServiceBound = true;
    }

    /**
     * Compares the distance in metres from the fence centre to the current point, found by
     * Location.distanceBetween, with the radius plus the accuracy, so a less precise fix widens
     * the fence. For example, radius 100, accuracy 30 and distance 120 count as inside because 120
     * < 130.
     */
    public boolean insideGeofence(double fenceLatitude, double fenceLongitude, double fenceRadius, double currentLatitude, double currentLongitude,
                                  double accuracy) {

        float[] results = new float[3];
        Location.distanceBetween(fenceLatitude, fenceLongitude,
                currentLatitude, currentLongitude,
                results);

        boolean inside = false;
        if (results[0] < (fenceRadius + accuracy)) {
            inside = true;

        }

        Log.d("geofenceCalc", fenceLatitude + " " + fenceLongitude + " " + fenceRadius + " " + currentLatitude + " " + currentLongitude + " " + accuracy + " " + results[0] + " " + inside);

        // Fixes with accuracy 500 or more send nothing and store nothing, though the result is
        // still returned. Otherwise it broadcasts intent_breach_geofence with 0 for inside or 1
        // for outside, which this fragment's receiver turns into the geofence text, and stores the
        // result under "geofence".
        if (inside && accuracy < 500 && getActivity() != null) {
            Intent intent = new Intent("intent_breach_geofence");
            intent.putExtra("value", 0);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
            applicationSettings.setAppSetting("geofence",true);

        }
        else  if(accuracy < 500 && getActivity() != null)
        {
            Intent intent = new Intent("intent_breach_geofence");
            intent.putExtra("value",1);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
            applicationSettings.setAppSetting("geofence",false);

        }


        return inside;

    }

}
