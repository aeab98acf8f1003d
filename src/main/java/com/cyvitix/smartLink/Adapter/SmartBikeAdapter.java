/*
 * Drives a RecyclerView list of smart bikes, with one row per SmartBikeModel, and connects each
 * row to the rest of the app only through LocalBroadcastManager intents. onBindViewHolder fills a
 * row and wires its buttons to dialogs, database writes, app settings and outgoing commands such
 * as BikeConnect, BikeStartStopStatus and intent_set_geofence. It then registers a new receiver
 * that turns incoming bike events into that row's text and visibility. Every row's receiver reads
 * and writes the same adapter fields, chiefly the RSSI threshold currentValue, the last reading
 * rssi and the last connected address, so one bike's event can change what other rows show and
 * allow. onCreateViewHolder must set applicationSettings before building the holder, because the
 * holder constructor reads it.
 */
package com.cyvitix.smartLink.Adapter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvitix.smartLink.Activity.AddKeyFob;
import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.Model.SmartBikeModel;
import com.cyvitix.smartLink.R;
import com.cyvitix.smartLink.SmartDatabaseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartBikeAdapter extends RecyclerView.Adapter<SmartBikeAdapter.SmartBikeListViewHolder> {
    /**
     * RSSI threshold in dBm used by every range check and by the START/STOP gate, starting at -90.
     * The holder constructor and BikeRssiUpdated events replace it with the stored setting.
     */
    long currentValue = -90;
    /**
     * Last bike status from a start or stop event, or read back from settings. The STOP button
     * asks for confirmation only when this is 2.
     */
    private int bikeOnStatus = -1;
    /**
     * Last RSSI reading from any row's event, shared by all rows. 1 marks "no reading", and it is
     * also the default when an event lacks the rssi extra.
     */
    int rssi =1 ;
    /**
     * MAC from the most recent BikeConnected event. The geofence, validity, threshold and scan
     * RSSI handlers act only on the row showing this address.
     */
    String address ="";
    private boolean connectedFlag =false;
    private boolean geofenceBreach;
    private boolean validityBreach;

    /**
     * Epoch seconds of the last BikeRssi event for any bike, refreshed by every row's receiver.
     */
    private long lastRssiTime = System.currentTimeMillis()/1000;
    /**
     * Built with the no-argument constructor, so checkRssi runs on the looper of the thread that
     * created the adapter.
     */
    private Handler handler = new Handler();
    /**
     * Matches an optional leading minus, one or more digits and an optional fraction. "-12.5" and
     * "30" match, while ".5", "+3" and "1e3" do not.
     */
    Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");


    /**
     * The caller's own list, not a copy. The click listeners, getItemCount and
     * getAssignedSmartBikeList all read this same object.
     */
    private List<SmartBikeModel> AssignedSmartBikeList;
    /**
     * Holds the receiver made by the latest bind. registerForLocalBroadcast registers whatever
     * instance this field holds, and each holder keeps its own reference so it can be unregistered
     * later.
     */
    private BroadcastReceiver mMessageReceiver;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * MACs of preferred bikes, sent as BikeConnectable. It is recreated empty in each
     * onCreateViewHolder and rebuilt from the whole list whenever a preferred box is clicked.
     */
    private ArrayList<String> mConnectableTags;
    /**
     * Threshold chosen in the RSSI dialog, shared between that dialog's picker listener and its
     * UPDATE listener.
     */
    Long pickedInteger;
    private Timer t;
    private Timer writeTimer;
    private Context context;
    private SmartDatabaseHandler smartDatabaseHandler;
    private ApplicationSettings applicationSettings;
    /**
     * Set to 1 or 0 by the start and stop handlers and by the START/STOP button.
     */
    int Bikestate;

    /**
     * Keeps the list and context and opens one database handler, used by the location button and
     * the preferred checkbox. Settings and the Bluetooth adapter are fetched later, in
     * onCreateViewHolder.
     */
    public SmartBikeAdapter(List<SmartBikeModel> assignedSmartBikeList , Context context) {
        AssignedSmartBikeList = assignedSmartBikeList;
        this.context = context;
        smartDatabaseHandler = new SmartDatabaseHandler(context);
    }

    // Register the local broadcast receiver
    private void registerForLocalBroadcast() {
        // Lists every action the row receiver tests for. An action left out of this filter never
        // reaches onReceive, even if onReceive checks for it.
        IntentFilter intentFilter = new IntentFilter();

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

        //manual registration to broadcast manager
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, intentFilter);
    }

    // Check for the connectable and scannable list of tags
    private void registerConnectableScanableTags(){
        // set connectable list
        ArrayList<String> mConnectableTags = new ArrayList<String>();
        // Builds two lists for sending: every bike's MAC goes out as BikeScanable, and only
        // preferred MACs go out as BikeConnectable. Both are local lists, so the mConnectableTags
        // field is left unchanged.
        ArrayList<String> mScanableTags = new ArrayList<String>();
        for(int i = 0; i < AssignedSmartBikeList.size(); i++){
            if(AssignedSmartBikeList.get(i).isPrefered()){
                mConnectableTags.add(AssignedSmartBikeList.get(i).getMacId());
            }
        }
        // set scanable list
        for(int i = 0; i < AssignedSmartBikeList.size(); i++){
            mScanableTags.add(AssignedSmartBikeList.get(i).getMacId());
        }

        //send scanable tag list
        Intent scanable = new Intent("BikeScanable");
        // Both broadcasts carry their list under the same "tags" extra, so only the action tells a
        // receiver which list it got.
        scanable.putStringArrayListExtra("tags", mScanableTags);
        LocalBroadcastManager.getInstance(context).sendBroadcast(scanable);

        //send preferred tag list
        Intent connectable = new Intent("BikeConnectable");
        connectable.putStringArrayListExtra("tags", mConnectableTags);
        LocalBroadcastManager.getInstance(context).sendBroadcast(connectable);
    }


    @Override
    public SmartBikeListViewHolder  onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_smart_bike,parent,false);
        // Each created holder resets this list. The preferred checkbox listener refills it from
        // the whole bike list before each send, so the reset does not lose preferred MACs.
        mConnectableTags = new ArrayList<String>();

        // Must come before the holder constructor below, which reads applicationSettings to load
        // the stored RSSI threshold.
        applicationSettings = new ApplicationSettings(context.getApplicationContext());
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService( Context.BLUETOOTH_SERVICE)).getAdapter();

        return new SmartBikeListViewHolder(view);
    }

    /**
     * Binds a bike row and registers the broadcast receiver for its updates
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder( final SmartBikeListViewHolder holder, final int position) {

        // Row text comes from the model at this position. The listeners below capture the same
        // position and look the model up again when clicked.
        SmartBikeModel smartBikeModel = AssignedSmartBikeList.get(position);
        holder.BikeName.setText(smartBikeModel.getName());
        holder.addressText.setText(smartBikeModel.getMacId());
        System.out.println("CHECKBOXNAME: " + smartBikeModel.isPrefered());
        // Opens the key fob screen. A BikeConnected event for this row makes the button visible,
        // and BikeDisconnected hides it.
        holder.AddKeyFob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(context,AddKeyFob.class);
                context.startActivity(intent);
            }
        });

        // Every bind resets the label to CONNECT, so the toggle below starts from the connect
        // branch whatever a recycled view showed before.
        holder.ConnectDisconnectBike.setText("CONNECT");

        //        Bike Map
        holder.bikeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored location is a JSON string with "lat" and "long" keys, looked up by
                // this position's MAC.
                String location = smartDatabaseHandler.getBikeLocation(AssignedSmartBikeList.get(position).getMacId());
                System.out.print(location+ "location");

                String lat="";
                String longi="";
                try {
                    JSONObject jsonObject = new JSONObject(location);
                    System.out.println(jsonObject);

                    lat = jsonObject.getString("lat");
                    longi = jsonObject.getString("long");
                } catch (JSONException e) {
                    // If parsing fails, lat and longi stay empty and the map opens with the URI
                    // "geo:,?z=21".
                    e.printStackTrace();
                }
                // For lat "10.5" and long "20.25" this gives "geo:10.5,20.25?z=21", which asks for
                // zoom level 21.
                String geoUri= "geo:"+lat+","+longi+"?z=21";
                Uri gmmIntentUri = Uri.parse(geoUri);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Setting the package sends the view intent only to the Google Maps app; no other
                // map app is offered.
                mapIntent.setPackage("com.google.android.apps.maps");
                context.startActivity(mapIntent);
            }
        });

        holder.bikeRssi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated with a null root because AlertDialog supplies the parent once setView
                // is called.
                View dialogView = inflater.inflate(R.layout.activity_reset_rssi, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);

                ApplicationSettings mAppSettings;
                mAppSettings= new ApplicationSettings(context);

                TextView valueText = dialogView.findViewById(R.id.BikeRssiValue);
                TextView valueInfo = dialogView.findViewById(R.id.BikeRssiInfo);
                valueInfo.setText("Note:\n" +
                        "    Set -75 for very close bikes\n" +
                        "    Set -100 for far away bikes");

                final SmartDatabaseHandler dbHandler = new SmartDatabaseHandler(context);
                // Shows the per-bike value stored in the database. The picker below starts from
                // the shared threshold currentValue instead, so the two can differ.
                String rssiValue = dbHandler.getBikeRssiParameters(holder.addressText.getText().toString());
                if ((rssiValue != null) && (rssiValue.length() > 0)){
                    try {
                        // A stored value that is not a whole number is ignored, and the label
                        // keeps its layout text.
                        long value = Long.parseLong(rssiValue);
                        valueText.setText(value+"");
                    } catch (Exception e){}
                }

                NumberPicker numberPicker = dialogView.findViewById(R.id.number_picker);
                // Indexes 0 to 5 map onto pickerVals, which run from -100 to -75 dBm in steps of
                // 5.
                numberPicker.setMaxValue(5);
                numberPicker.setMinValue(0);
                // Index = (threshold + 100) / 5. For example, -90 gives 10/5 = 2, shown as "-90",
                // and -75 gives 5. Integer division truncates values between steps: -88 gives 12/5
                // = 2, also shown as "-90".
                numberPicker.setValue((int)(currentValue+100)/5);


                final String[] pickerVals = new String[]{"-100","-95", "-90","-85","-80","-75"};
                numberPicker.setDisplayedValues(pickerVals);
                // Reads the starting index back, so pressing UPDATE without touching the picker
                // keeps the value shown.
                pickedInteger = Long.parseLong(pickerVals[numberPicker.getValue()]);
                Log.d("defaultValue",pickedInteger + "");


                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            // Reads the picker rather than newVal; at this point both hold the new
                            // index.
                            final int value = numberPicker.getValue();
                            pickedInteger = Long.parseLong(pickerVals[value]);
                            Log.d("picker value",pickerVals[value]);
                    }
                });

                // Add the buttons
                builder.setCancelable(true)
                        .setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Same value as previously set
                                if(pickedInteger == currentValue){
                                    // Even when the value is unchanged, it is written to the
                                    // database and broadcast again, but the shared app setting is
                                    // left as it is.
                                    Toast.makeText(context,"Same value as previously set. Writing to smartbike", Toast.LENGTH_SHORT).show();
                                    Intent sendRssi = new Intent("BikeRssiUpdated");
                                    sendRssi.putExtra("value", pickedInteger);

                                    SmartDatabaseHandler db = new SmartDatabaseHandler(context);
                                    try {
                                        db.setRssiParameters(holder.addressText.getText().toString(), pickedInteger.intValue());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(sendRssi);
                                } else {
                                    // For a new value the order matters: the setting must be
                                    // written before BikeRssiUpdated is sent, because that event's
                                    // handler reloads currentValue from the setting.
                                    Intent sendRssi = new Intent("BikeRssiUpdated");
                                    sendRssi.putExtra("value", pickedInteger);

                                    SmartDatabaseHandler db = new SmartDatabaseHandler(context);
                                    try {
                                        db.setRssiParameters(holder.addressText.getText().toString(), pickedInteger.intValue());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The range checks read the threshold from this setting.
                                    mAppSettings.setAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE, pickedInteger);

                                    // Every row's receiver gets this broadcast. Only the row whose
                                    // MAC equals the last connected address reloads currentValue,
                                    // and the others show UNCONNECTED. Because currentValue is an
                                    // adapter field, that single reload changes the threshold for
                                    // all rows.
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(sendRssi);
                                    Toast.makeText(context,"Bike Rssi threshold value updated to :"+pickedInteger,Toast.LENGTH_SHORT).show();
                                }

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                builder.create().show();
            }
        });


        holder.bikeGeofence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from(context);
                View dialogView = inflater.inflate(R.layout.activity_change_geofence, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);

                final AppCompatEditText latEdit = dialogView.findViewById(R.id.customer_edit);
                final AppCompatTextView prevValue = dialogView.findViewById(R.id.prevValue);
                // Prefills the latitude and longitude boxes with
                // ApplicationSettings.LAST_KNOWN_LATITUDE and LAST_KNOWN_LONGITUDE, used as they
                // are.
                latEdit.setText(ApplicationSettings.LAST_KNOWN_LATITUDE);

                final AppCompatEditText longEdit = dialogView.findViewById(R.id.user_edit);
                longEdit.setText(ApplicationSettings.LAST_KNOWN_LONGITUDE);

                Log.d("accuracy",ApplicationSettings.LAST_KNOWN_ACCURACY + "");

                final AppCompatEditText radiusEdit = dialogView.findViewById(R.id.staff_id_edit);

                final AppCompatEditText validityEdit = dialogView.findViewById(R.id.staff_id_edit1);

                final SmartDatabaseHandler dbHandler = new SmartDatabaseHandler(context);
                // The stored geofence for this bike is JSON with lat, long, radius and validity.
                // Validity is an absolute expiry time in epoch seconds.
                String gfParams = dbHandler.getGeofenceParameters(holder.addressText.getText().toString());
                if ((gfParams != null) && (gfParams.length() > 0)){
                    try {
                        JSONObject jsonObject = new JSONObject(gfParams);
                        String latitude = jsonObject.getString("lat");
                        String longitude = jsonObject.getString("long");
                        String radius = jsonObject.getString("radius");
                        long validity = Long.parseLong(jsonObject.getString("validity"));
                        long currentTime = System.currentTimeMillis()/1000;
                        // Minutes left, rounded toward zero. A validity 1800 seconds ahead gives
                        // 30, and one 90 seconds ahead gives 1.
                        long timeDiff = (validity - currentTime)/60;
                        long currentTimeSec = validity - System.currentTimeMillis()/1000;

                        // When there is no validity (0 or less), or it expires this very second,
                        // neither branch runs and the previous-values text keeps its layout
                        // content.
                        if((validity >0)&&((currentTimeSec) < 0)) {
                            prevValue.setText("Current Values: \n\n Latitude : " + latitude + " \n Longitude : " + longitude + " \n Radius:" + radius + " \n Validity has expired");
                        } else if ((validity >0)&&((currentTimeSec) > 0)) {
                            prevValue.setText("Current Values: \n\n Latitude : " + latitude + " \n Longitude : " + longitude + " \n Radius:" + radius + " \n Expiring in "+timeDiff+" minutes");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Add the buttons
                final DialogInterface.OnClickListener setGeofence;
                // The listener is also stored in setGeofence, so the positive button's own click
                // listener, set after show, can call it.
                builder.setCancelable(true)
                        .setPositiveButton("SET", setGeofence = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String latitude = latEdit.getText().toString().trim();
                                String longitude = longEdit.getText().toString().trim();
                                String radius = radiusEdit.getText().toString().trim();
                                String validity = validityEdit.getText().toString().trim();

                                // Fields are checked in the order latitude, longitude, radius,
                                // validity, and only the first empty one gets an error.
                                if((latitude == null) || (latitude.length() == 0)){
                                    latEdit.setError("Latitude is required");
                                } else if((longitude == null) || (longitude.length() == 0)){
                                    longEdit.setError("Longitude is required");
                                } else if((radius == null) || (radius.length() == 0)){
                                    radiusEdit.setError("Radius is required");
                                } else if((validity == null) || (validity.length() == 0)){
                                    validityEdit.setError("Validity is required");
                                } else {
                                    // If any value fails the number pattern, nothing is saved and
                                    // no error is shown. The dialog stays open because SET does
                                    // not close it by itself.
                                    if(isNumeric(latitude) && isNumeric(longitude) && isNumeric(validity) && isNumeric(radius)){
                                        // Only a radius of exactly zero is refused here. The
                                        // pattern accepts a leading minus sign.
                                        if(Double.parseDouble(radius) == 0){
                                            radiusEdit.setError("Radius cannot be zero");
                                        } else {
                                            // Validity is typed in minutes and stored as an
                                            // absolute expiry. "15" becomes now plus 900 seconds,
                                            // and "1.5" becomes now plus 90 seconds, because the
                                            // fraction is kept until the cast.
                                            long validity_time = System.currentTimeMillis()/1000;
                                            // add the minutes input to timestamp
                                            validity_time = validity_time + (long) (Double.parseDouble(validity)*60);

                                            ApplicationSettings mAppSettings= new ApplicationSettings(context);

                                            // These app settings hold a single geofence shared by
                                            // all bikes, which the START/STOP button checks. The
                                            // database write below keeps one geofence per MAC.
                                            mAppSettings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_LATITUDE, latitude);
                                            mAppSettings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_LONGITUDE, longitude);
                                            mAppSettings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_RADIUS, radius);
                                            mAppSettings.setAppSetting(ApplicationSettings.STRING_GEOFENCE_VALIDITY_TIME, validity_time);
                                            Intent geofenceSet = new Intent("intent_set_geofence");
                                            geofenceSet.putExtra("latitude", latitude);
                                            geofenceSet.putExtra("longitude", longitude);
                                            geofenceSet.putExtra("radius", radius);
                                            // The broadcast gets the raw minutes string as typed,
                                            // while the app setting and the database below hold
                                            // the absolute seconds value.
                                            geofenceSet.putExtra("validity", validity);

                                            // Every row's receiver gets intent_set_geofence. The
                                            // row matching the last connected address clears its
                                            // breach text, and the other rows show UNCONNECTED.
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(geofenceSet);

                                            SmartDatabaseHandler db = new SmartDatabaseHandler(context);

                                            try {
                                                db.setGeofenceParameters(holder.addressText.getText().toString(), latitude, longitude, radius, String.valueOf(validity_time));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // Closing the dialog only here keeps it open after any
                                            // refused input.
                                            dialog.cancel();
                                        }
                                    }
                                }

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                final AlertDialog geofenceDialog = builder.create();
                geofenceDialog.show();
                // SET closes the dialog only once the values are taken (the listener cancels it), so
                // a refused field keeps its error and what was typed.
                geofenceDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setGeofence.onClick(geofenceDialog, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
        });

        // A recycled row takes its box state from this bike's model, not from the bike it showed
        // before.
        holder.PreferredBike.setChecked(AssignedSmartBikeList.get(position).isPrefered());

        holder.PreferredBike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked gives the new state.
                boolean checked = ((CheckBox) v).isChecked();
                AssignedSmartBikeList.get(position).setPrefered(checked);

                // Update in database
                smartDatabaseHandler.setPrefered(AssignedSmartBikeList.get(position).getMacId(),(AssignedSmartBikeList.get(position).isPrefered()? 1:0));
                // Rebuilds the list from every bike: preferred MACs not yet listed are added and
                // all others are removed. Each preferred MAC then appears exactly once, whatever
                // the list held before.
                for (int i = 0; i < AssignedSmartBikeList.size(); i++) {
                    if (AssignedSmartBikeList.get(i).isPrefered()) {
                        if(!mConnectableTags.contains(AssignedSmartBikeList.get(i).getMacId())) {
                            mConnectableTags.add(AssignedSmartBikeList.get(i).getMacId());
                        }
                    } else {
                        mConnectableTags.remove(AssignedSmartBikeList.get(i).getMacId());
                    }
                }

                Intent connectable = new Intent("BikeConnectable");
                connectable.putStringArrayListExtra("tags", mConnectableTags);
                // Sends the whole connectable list after each click, not just the bike that
                // changed.
                LocalBroadcastManager.getInstance(context).sendBroadcast(connectable);
                System.out.println("Connectable list"+ String.valueOf(mConnectableTags));
            }
        });

        // Each bind builds a new receiver that captures this holder and position and replaces the
        // field. registerForLocalBroadcast then registers that new instance, in place of the one
        // of the holder's previous binding.
        unregisterRowReceiver(holder);
        // Every registered row receiver gets every matching broadcast. Each one compares its own
        // row's address text, or the shared address, to decide whether to update its row.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /**
                 * Handle the intents for Bike Connected
                 */
                if("BikeConnected".equals(intent.getAction())){
                    System.out.println("Bike Status called");
                    if(intent.hasExtra("address")) {
                        // Any connected bike's MAC overwrites the shared address. Later geofence,
                        // threshold and scan events therefore apply to whichever bike connected
                        // last.
                        address=intent.getStringExtra("address");
                        String mac = intent.getStringExtra("address");
                        if (holder.addressText.getText().equals(mac)) {
                            holder.BikeStatus.setText("CONNECTED");
                            holder.bikeGeofence.setVisibility(View.VISIBLE);
                            holder.bikeRssi.setVisibility(View.VISIBLE);
                            holder.AddKeyFob.setVisibility(View.VISIBLE);
                            // connectedFlag is an adapter field, so it tracks the latest event for
                            // any bike, not this row's bike.
                            connectedFlag = true;
                        }
                        System.out.println("MacId" + address);
                        System.out.println("address" + holder.addressText.getText());
                    }
                    Log.d("close", "9");
                }

                /**
                 * Handle the intents for Bike Disconnected
                 */
                if("BikeDisconnected".equals(intent.getAction())) {
                    System.out.println("Bike Status called: disconnected");
                    if (intent.hasExtra("address")) {
                        String mac = intent.getStringExtra("address");
                        // Cleared for any disconnect, including another bike's, before the MAC is
                        // checked.
                        connectedFlag = false;
                        if (holder.addressText.getText().equals(mac)) {
                            holder.BikeStatus.setText("DISCONNECTED");
                            holder.geofenceValidityText.setText("");
                            // Clears the status line and hides START/STOP and the key fob button.
                            // The geofence and RSSI buttons keep their visibility.
                            holder.StartStopBike.setVisibility(View.GONE);                           holder.AddKeyFob.setVisibility(View.GONE);

                        }
                    }
                }

                /**
                 * Handle the intents for Bike Started
                 */
                if("BikeStarted".equals(intent.getAction())){
                    if(intent.hasExtra("address")) {
                        String mac = intent.getStringExtra("address");
                        Log.d("smartBike_Status","started");
                        // A value of 2 reads as started and 1 as stopped. An event without the
                        // extra gives 8, which changes no text but is still stored.
                        bikeOnStatus = intent.getIntExtra("value", 8);
                        if (holder.addressText.getText().equals(mac)) {
                            if(bikeOnStatus == 2) {
                                holder.geofenceValidityText.setText("Bike Started");
                            } else if (bikeOnStatus == 1){
                                holder.geofenceValidityText.setText("Bike Stopped");
                            }
                            // Stored so the START/STOP button can tell whether a stop needs
                            // confirmation.
                            applicationSettings.setAppSetting(ApplicationSettings.STRING_BIKE_ON_STATUS, bikeOnStatus);
                            holder.BikeStatus.setText("CONNECTED");
                            holder.StartStopBike.setVisibility(View.VISIBLE);
                            holder.StartStopBike.setText("STOP");
                            Bikestate=1;
                        } else {
                            // A start event for another bike marks this row UNCONNECTED. The stop,
                            // RSSI, geofence and threshold handlers below do the same for rows
                            // that do not match.
                            holder.BikeStatus.setText("UNCONNECTED");
                        }
                    }
                }

                /**
                 * Handle the intents for Bike Stopped
                 */
                if("BikeStopped".equals(intent.getAction())){
                    if(intent.hasExtra("address")) {
                        String mac = intent.getStringExtra("address");
                        Log.d("smartBike Status","stopped");
                        // Both 0 and 1 read as stopped, and the stored status is always 0 whatever
                        // value arrived.
                        bikeOnStatus = intent.getIntExtra("value", 8);
                        if (holder.addressText.getText().equals(mac)) {
                            if(bikeOnStatus == 0) {
                                holder.geofenceValidityText.setText("Bike Stopped");
                            } else if (bikeOnStatus == 1){
                                holder.geofenceValidityText.setText("Bike Stopped");
                            }
                            applicationSettings.setAppSetting(ApplicationSettings.STRING_BIKE_ON_STATUS, 0);
                            holder.BikeStatus.setText("CONNECTED");
                            holder.StartStopBike.setVisibility(View.VISIBLE);
                            holder.StartStopBike.setText("START");
                            Bikestate=0;
                        } else {
                            holder.BikeStatus.setText("UNCONNECTED");
                        }
                    }
                }

                /**
                 * Handle the intents for Bike RSSI
                 */
                if("BikeRssi".equals(intent.getAction())){
                    rssi = intent.getIntExtra("rssi", 1);
                    // This event names its bike with the "mac" extra, unlike the "address" extra
                    // of the connection events. The shared rssi is updated even when the reading
                    // belongs to another row.
                    String mac = intent.getStringExtra("mac");
                    lastRssiTime = System.currentTimeMillis()/1000;
                    if (holder.addressText.getText().equals(mac)) {
                        // 1 is no reading (NOT SEEN). Otherwise the RSSI is compared strictly
                        // against the threshold: above it is IN RANGE, below it OUT OF RANGE, and
                        // a value equal to the threshold changes nothing.
                        if(rssi == 1){
                            holder.BikeRangeStatus.setText("NOT SEEN");
                        } else if(rssi > currentValue){
                            holder.BikeRangeStatus.setText("IN RANGE");
                        } else if(rssi < currentValue){
                            holder.BikeRangeStatus.setText("OUT OF RANGE");
                        }
                    } else {
                        holder.BikeStatus.setText("UNCONNECTED");
                    }
                }

                /**
                 * Handle the intents for Bike geofencing Breach
                 */
                if("intent_breach_geofence".equals(intent.getAction())){
                    // Compared with the last connected address rather than an extra, so breach
                    // state always goes to that bike's row.
                    if (holder.addressText.getText().equals(address)) {
                        // A value of 0 means inside and 1 means outside. A missing extra defaults
                        // to 2, which changes nothing.
                        if(intent.getIntExtra("value", 2) == 0){
                            Log.d("geofence","inside");
                            holder.geofenceBreachText.setText("Inside geofence");
                            geofenceBreach= false;
                        }
                        if(intent.getIntExtra("value", 2) == 1){
                            geofenceBreach = true;
                            holder.geofenceBreachText.setText("Outside geofence");
                        }
                    } else {
                        holder.BikeStatus.setText("UNCONNECTED");
                    }
                }
                if("intent_set_geofence".equals(intent.getAction())){
                    if (holder.addressText.getText().equals(address)) {
                        holder.geofenceBreachText.setText("");
                    } else {
                        holder.BikeStatus.setText("UNCONNECTED");
                    }
                }
                    /**
                     * Handle the intents for geofence validity breach
                     */
                    if("intent_validity_geofence".equals(intent.getAction())){
                        if (holder.addressText.getText().equals(address)) {

                            // Only the validityBreach flag changes here; no row text shows the
                            // validity state.
                            if(intent.getIntExtra("value", 0) == 0){
                                validityBreach= false;
                            }
                            if(intent.getIntExtra("value", 0) == 1){
                                validityBreach = true;
                            }
                        } else {
                            holder.BikeStatus.setText("UNCONNECTED");
                        }
                    }

                    if("BikeRssiUpdated".equals(intent.getAction())) {
                        if (holder.addressText.getText().equals(address)) {
                            // Here context is onReceive's parameter, which shadows the adapter's
                            // field of the same name.
                            if(context != null) {
                                ApplicationSettings settings = new ApplicationSettings(context.getApplicationContext());
                                // Replaces the shared threshold used by every row's range checks
                                // and by the START/STOP gate.
                                currentValue = settings.getAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE);
                                Log.d("currentBikeRssiUpdate",currentValue+"");
                            }
                        } else {
                            holder.BikeStatus.setText("UNCONNECTED");
                        }
                    }
                    // This event carries no MAC, so its reading is shown on the row of the last
                    // connected bike. It still overwrites the shared rssi.
                    if("BikeScanRssi".equals(intent.getAction())){
                        rssi = intent.getIntExtra("rssi", 1);
                        if (holder.addressText.getText().equals(address)){
                            // Uses the same mapping as BikeRssi: 1 shows NOT SEEN, above the
                            // threshold shows IN RANGE, below shows OUT OF RANGE, and equal leaves
                            // the text unchanged.
                            if(rssi == 1){
                                holder.BikeRangeStatus.setText("NOT SEEN");
                            } else if(rssi > currentValue){
                                holder.BikeRangeStatus.setText("IN RANGE");
                            } else if(rssi < currentValue){
                                holder.BikeRangeStatus.setText("OUT OF RANGE");
                            }
                        } else {
                            holder.BikeStatus.setText("UNCONNECTED");
                        }
                    }
            }
        };
        // Register the local broadcasts
        holder.receiver = mMessageReceiver;
        // Must follow the assignment above, because registerForLocalBroadcast registers whatever
        // mMessageReceiver holds at that moment.
        registerForLocalBroadcast();

        holder.ConnectDisconnectBike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("connected");
                // Toggles on the button's own label, which the bind resets to CONNECT. The first
                // click sends BikeConnect and the next sends BikeDisconnect.
                if (holder.ConnectDisconnectBike.getText() == "CONNECT") {
                    System.out.println("connected");
                    Intent connect = new Intent("BikeConnect");
                    holder.ConnectDisconnectBike.setText("DISCONNECT");
                    // Connect sends the displayed address text, while disconnect sends the model's
                    // MAC for the captured position.
                    connect.putExtra("mac", holder.addressText.getText());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(connect);
                } else {
                    Intent disconnect = new Intent("BikeDisconnect");
                    holder.ConnectDisconnectBike.setText("CONNECT");
                    disconnect.putExtra("mac", AssignedSmartBikeList.get(position).getMacId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(disconnect);
                }
            }
        });

        holder.StartStopBike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the status stored by the start and stop handlers, so the confirmation
                // choice follows the last event for any bike.
                bikeOnStatus = applicationSettings.getAppSettingInt(ApplicationSettings.STRING_BIKE_ON_STATUS);

                // Uses the single geofence validity from app settings, not this bike's database
                // entry.
                long validity = applicationSettings.getAppSetting(ApplicationSettings.STRING_GEOFENCE_VALIDITY_TIME);
                long currentTimeSec = validity - System.currentTimeMillis()/1000;
                // An expired geofence blocks both start and stop. When no validity is set (0 or
                // less), this check is skipped.
                if((validity > 0) && ((currentTimeSec) < 0)){
                    holder.geofenceBreachText.setText("Geofence validity expired");
                    Toast.makeText(context.getApplicationContext(),"Geofence validity has expired. No action performed",Toast.LENGTH_SHORT).show();
                } else if(rssi != 1 && rssi > currentValue)   {
                if (holder.StartStopBike.getText() == "START") {

                    Intent startCommand = new Intent("BikeStartStopStatus");
                    holder.StartStopBike.setText("STOP");
                    // The value extra is 1 to start and 0 to stop.
                    startCommand.putExtra("value", 1);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(startCommand);
                    Bikestate=0;

                } else if (holder.StartStopBike.getText() == "STOP") {
                    // Only a status of 2, as reported by BikeStarted, asks for confirmation. Any
                    // other status stops the bike at once.
                    if(bikeOnStatus == 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Are you sure you want to stop the bike?")
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                        Intent stopCommand = new Intent("BikeStartStopStatus");
                                        holder.StartStopBike.setText("START");
                                        stopCommand.putExtra("value", 0);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(stopCommand);
                                        Bikestate=1;
                                    }
                                })
                                .setNegativeButton("CANCEL", null);
                        // CANCEL has no listener, so it only dismisses the dialog and leaves the
                        // label on STOP.
                        builder.create().show();

                    }
                    else {
                        Intent stopCommand = new Intent("BikeStartStopStatus");
                        holder.StartStopBike.setText("START");
                        stopCommand.putExtra("value", 0);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(stopCommand);
                        Bikestate=1;
                    }
                }
            } else{
                    Log.d("bikerssi: ", rssi + " " + currentValue);

                    // Too far from the bike
                    if (context != null) {
                        Toast.makeText(context.getApplicationContext(), "OPERATION NOT ALLOWED , MOVE CLOSER TO BIKE", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Returns false for null. Otherwise it is true only when the whole string matches pattern, so
     * surrounding spaces fail; the geofence dialog passes trimmed text.
     */
    public boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        return pattern.matcher(strNum).matches();
    }

    public void startTimer(){
        // Schedules one run of checkRssi a minute from now. Each call adds another pending post,
        // so calling it twice leaves two repeating chains.
        handler.postDelayed(checkRssi, 60000);
    }

    Runnable checkRssi = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 60 seconds
            // Reposts itself before returning, so it runs every minute until cancelTimer removes
            // it.
            startTimer();
        }
    };

    public void cancelTimer(){
        // Removes every pending post of checkRssi. Because the chain reposts only from inside run,
        // nothing is scheduled after this.
        handler.removeCallbacks(checkRssi);
    }


    /**
     * Getting AssignedSmartBikeList
     */
    public List<SmartBikeModel> getAssignedSmartBikeList() {
        // Returns the same list object the adapter displays. Changes made through it show on
        // screen only after the adapter is notified.
        return AssignedSmartBikeList ;
    }

    @Override
    public int getItemCount() {
        // Row count follows the live size of the shared list.
        return AssignedSmartBikeList.size();
    }

    /** A recycled row shows no bike, so its receiver goes. */
    @Override
    public void onViewRecycled(SmartBikeListViewHolder holder) {
        super.onViewRecycled(holder);
        unregisterRowReceiver(holder);
    }

    private void unregisterRowReceiver(SmartBikeListViewHolder holder) {
        // The null check makes repeated calls harmless. A bind calls this before making a new
        // receiver, and recycling calls it again.
        if (holder.receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(holder.receiver);
            // Cleared so a later bind or recycle does not try to unregister the same receiver a
            // second time.
            holder.receiver = null;
        }
    }

    /**
     * View holder for a smart bike row
     */
    public class SmartBikeListViewHolder extends RecyclerView.ViewHolder{

        CheckBox PreferredBike;
        TextView BikeName;
        TextView BikeStatus;
        TextView BikeRangeStatus;
        TextView geofenceBreachText;
        TextView geofenceValidityText;
        TextView addressText;
        Button StartStopBike;
        Button AddKeyFob;

        Button ConnectDisconnectBike;
        ImageButton bikeLocation;
        ImageButton bikeGeofence;
        ImageButton bikeRssi;
        /**
         * Empty string used only by the constructor to blank addressText; each bind writes the
         * real MAC afterwards.
         */
        String address = "";
        /**
         * Receiver registered for this row's current binding, or null once it has been
         * unregistered.
         */
        BroadcastReceiver receiver;


        public SmartBikeListViewHolder(View view) {
            super(view);
            BikeName=view.findViewById(R.id.bikeName);
            BikeStatus = view.findViewById(R.id.bikeStatusTextView);
            BikeRangeStatus = view.findViewById(R.id.bikeRangeStatusTextView);
            geofenceBreachText = view.findViewById(R.id.geofenceBreachTextView);
            geofenceValidityText = view.findViewById(R.id.geofenceValidityTextView);
            addressText = view.findViewById(R.id.address);
            // A new row shows no address until it is bound, so receivers compare events against
            // empty text until then.
            addressText.setText(address);
            StartStopBike = view.findViewById(R.id.bikeStartStopButton);
            AddKeyFob = view.findViewById(R.id.addkeyfob);
            PreferredBike = view.findViewById(R.id.preferedbike);
            ConnectDisconnectBike= view.findViewById(R.id.connectBike);
            bikeLocation = view.findViewById(R.id.bikeLocation);
            bikeGeofence = view.findViewById(R.id.bikeGeofence);
            bikeRssi = view.findViewById(R.id.bikeRssi);

            // Reads the outer adapter's applicationSettings, which onCreateViewHolder sets just
            // before building the holder. A stored threshold of 0 counts as unset and keeps the
            // current value, -90 by default.
            if(context!=null){
                if (applicationSettings.getAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE) != 0){
                    currentValue=applicationSettings.getAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE);
                }
            }
        }
    }
}
