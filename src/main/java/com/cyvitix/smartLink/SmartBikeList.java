/*
 * Shows the bikes stored in the local SQLite table in a RecyclerView and keeps a bound connection
 * to TagLinkService. onCreateView reads every row once and builds two MAC lists: every bike for
 * scanning, and only the preferred ones for connecting. Both lists are sent as local broadcasts
 * when the service connects and again on each resume. onResume also rebuilds the adapter from a
 * fresh read, sends StopServices and possibly RestartScan, and binds the service. When a last
 * known position and a geofence radius are stored, it also posts a geofence check through the
 * handler. Swipe-to-refresh reloads the rows but leaves the two tag lists untouched.
 */
package com.cyvitix.smartLink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvitix.smartLink.Adapter.SmartBikeAdapter;
import com.cyvitix.smartLink.Model.SmartBikeModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fragment that lists the stored smart bikes and binds to the tag link service.
 */
public class SmartBikeList extends Fragment {
    /**
     * Set in onCreateView to the application context and used to build the layout manager.
     */
    public Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SmartDatabaseHandler smartDatabaseHandler;
    private List<SmartBikeModel> smartBikeList;
    private SmartBikeAdapter mAdapter;
    private RecyclerView recyclerView;
    private BluetoothAdapter mBluetoothAdapter;
    private SharedPreferences mPrefs;
    /**
     * Both lists are filled once in onCreateView, and every later broadcast sends them as they
     * are: mConnectionTags holds the MACs of preferred bikes, mScanTags the MACs of all bikes.
     */
    private ArrayList<String> mConnectionTags, mScanTags;
    /**
     * Set true as soon as bindService is called, whatever that call returns, and cleared only by
     * unbindTagLinkService.
     */
    boolean isServiceBound;
    /**
     * Defaults to false and is read only in onResume, where false allows the RestartScan
     * broadcast.
     */
    private boolean connectedFlag;
    ApplicationSettings applicationSettings;
    /**
     * Handler() uses the looper of the thread that builds the fragment; it runs the
     * toggleBluetooth loop and the deferred geofence check.
     */
    private Handler handler = new Handler();

    // Runs every minute and reschedules itself, from onCreateView until onDestroyView
    Runnable toggleBluetooth = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 60000L);
        }
    };

    public SmartBikeList() {


    }

    /**
     * Once the binder arrives, repeats the two tag broadcasts that onResume sends.
     * Objects.requireNonNull throws NullPointerException if the fragment has no context by then.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("SmartBikeList", "onServiceConnected: called");
            mBoundService = ((TagLinkService.LocalBinder) service).getService();
            Intent connectable = new Intent("BikeConnectable");
            connectable.putStringArrayListExtra("tags", mConnectionTags);
            LocalBroadcastManager.getInstance(Objects.requireNonNull(getContext())).sendBroadcast(connectable);
            Intent scanable = new Intent("BikeScanable");
            scanable.putStringArrayListExtra("tags", mScanTags);
            LocalBroadcastManager.getInstance(Objects.requireNonNull(getContext())).sendBroadcast(scanable);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the service reference is cleared; isServiceBound stays true, so onDestroy still
            // calls unbindService.
            mBoundService = null;
        }
    };
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private TagLinkService mBoundService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_smartbikelist, viewGroup, false);

        swipeRefreshLayout = view.findViewById(R.id.SmartBikeSwiptorefreshLayout);
        mConnectionTags = new ArrayList<>();
        mScanTags = new ArrayList<>();

        smartBikeList = new ArrayList<>();
        // getActivity() must be non-null here; the same holds for every later getActivity() call
        // in this method.
        context = getActivity().getApplicationContext();
        smartDatabaseHandler = new SmartDatabaseHandler(getActivity().getApplicationContext());
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Replaces the empty list made above with the stored rows; the two tag loops below depend
        // on this read.
        smartBikeList = smartDatabaseHandler.getAllSmartBikeData();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the bike list and calls setRefreshing(false) when it's finished.
                smartBikeList = smartDatabaseHandler.getAllSmartBikeData();
                mAdapter = new SmartBikeAdapter(smartBikeList, getActivity());
                recyclerView.setAdapter(mAdapter);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Example: rows A (preferred), B and C give mConnectionTags [A] and mScanTags [A, B, C].
        for (int i = 0; i < smartBikeList.size(); i++) {


            if (smartBikeList.get(i).isPrefered()) {
                mConnectionTags.add(smartBikeList.get(i).getMacId());
            }

        }
        for (int i = 0; i < smartBikeList.size(); i++) {

            mScanTags.add(smartBikeList.get(i).getMacId());

        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();


        applicationSettings = new ApplicationSettings(getActivity().getApplicationContext());

        recyclerView = view.findViewById(R.id.SmartBikeList_RecyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new SmartBikeAdapter(smartBikeList, getActivity());

        recyclerView.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();

        // The first run comes one minute after the view is created.
        handler.postDelayed(toggleBluetooth, 60000L);


        return view;
    }

    void unbindTagLinkService() {
        // The flag guards unbindService, which throws IllegalArgumentException for a connection
        // that isn't registered.
        if (isServiceBound) {
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            isServiceBound = false;
        }
    }

    void bindTagLinkService() {
        Intent intent = new Intent(getActivity(), TagLinkService.class);
        // Flag 0 omits BIND_AUTO_CREATE, so onServiceConnected fires only once TagLinkService is
        // running, which this call doesn't bring about.
        getActivity().bindService(intent, mConnection, 0);
        // Set even when bindService returns false.
        isServiceBound = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending run so the one-minute loop ends with the view.
        handler.removeCallbacks(toggleBluetooth);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Binding happens on every resume, but unbinding happens only here.
        unbindTagLinkService();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("smartBikeList", "onresume called");
        // A new handler on each resume; each one takes its own database reference.
        smartDatabaseHandler = new SmartDatabaseHandler(getActivity().getApplicationContext());

        // This read feeds only the adapter; smartBikeList and both tag lists keep what
        // onCreateView loaded.
        List<SmartBikeModel> bikes = smartDatabaseHandler.getAllSmartBikeData();


        mAdapter = new SmartBikeAdapter(bikes, getActivity());

        recyclerView.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();

        Intent connectable = new Intent("BikeConnectable");
        connectable.putStringArrayListExtra("tags", mConnectionTags);
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getContext())).sendBroadcast(connectable);
        Intent scanable = new Intent("BikeScanable");
        scanable.putStringArrayListExtra("tags", mScanTags);
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getContext())).sendBroadcast(scanable);

        // StopServices goes out on every resume, whatever the flags hold.
        Intent intent = new Intent("StopServices");
        if (getActivity() != null && ApplicationSettings.FLAG_FOR_RESTART_STOP_SERVICE) {
            Log.d("Bike_Connection_Stop", "" + connectedFlag);
        }
        Context context = getActivity().getApplicationContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


        Log.d("Bike_Connection_FlagLi", "" + connectedFlag);
        // RestartScan follows StopServices only while connectedFlag is false and the shared
        // restart flag was already true on entry; the flag is set true just below, after binding.
        if (!connectedFlag && ApplicationSettings.FLAG_FOR_RESTART_STOP_SERVICE) {
            Intent newIntent = new Intent("RestartScan");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(newIntent);
            Log.d("Bike_Connection_Restart", "" + connectedFlag);
        }
        bindTagLinkService();
        ApplicationSettings.FLAG_FOR_RESTART_STOP_SERVICE = true;

        // The phone's last known position against the stored geofence, as SmartBike checks it,
        // once the service has told the rebuilt rows of the bike it still links.
        String geofenceRadius = applicationSettings.getAppSettingString(ApplicationSettings.STRING_GEOFENCE_RADIUS);
        // Needs a stored longitude and a non-empty radius. The fence latitude and longitude and
        // the last known latitude and accuracy are parsed without a check, so an empty or
        // non-numeric value throws NumberFormatException inside the posted task. Posting runs the
        // check after onResume returns.
        if (!ApplicationSettings.LAST_KNOWN_LONGITUDE.equals("") && geofenceRadius != null && !geofenceRadius.equals("")) {
            handler.post(() -> insideGeofence(Double.parseDouble(applicationSettings.getAppSettingString(ApplicationSettings.STRING_GEOFENCE_LATITUDE)),
                    Double.parseDouble(applicationSettings.getAppSettingString(ApplicationSettings.STRING_GEOFENCE_LONGITUDE)),
                    Double.parseDouble(geofenceRadius), Double.parseDouble(ApplicationSettings.LAST_KNOWN_LATITUDE),
                    Double.parseDouble(ApplicationSettings.LAST_KNOWN_LONGITUDE), Double.parseDouble(ApplicationSettings.LAST_KNOWN_ACCURACY)));
        }
    }


    /**
     * distanceBetween writes the distance in metres to results[0]. Inside means strictly less than
     * fenceRadius + accuracy, e.g. radius 100 and accuracy 50 give inside for 120 m and outside for
     * 150 m.
     */
    public boolean insideGeofence(double fenceLatitude, double fenceLongitude, double fenceRadius, double currentLatitude, double currentLongitude, double accuracy) {
        boolean inside = false;
        float[] results = new float[3];

        // results holds three floats because distanceBetween also writes the initial and final
        // bearings into results[1] and results[2] when the array has room.
        Location.distanceBetween(fenceLatitude, fenceLongitude, currentLatitude, currentLongitude, results);

            if (results[0] < (fenceRadius + accuracy)) {
                inside = true;
            } else {
            inside = false;
            }

        Log.d("geofenceCalc", fenceLatitude + " " + fenceLongitude + " " + fenceRadius + " " + currentLatitude + " " + currentLongitude + " " + accuracy + " " + results[0] + " " + inside);
        // The breach broadcast and stored setting happen only when the accuracy is under 500.
        // Value 0 means inside and 1 outside. At 500 or more only the result is returned.
        if ((inside) && (accuracy < 500) && getActivity() != null) {
            {
                Intent intent = new Intent("intent_breach_geofence");
                intent.putExtra("value", 0);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                applicationSettings.setAppSetting("geofence", true);
            }
        } else if ((accuracy < 500) && getActivity() != null) {
            {
                Intent intent = new Intent("intent_breach_geofence");
                intent.putExtra("value", 1);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                applicationSettings.setAppSetting("geofence", false);
            }
        }
        // The result is the same whether or not a broadcast went out; the task posted from
        // onResume discards it.
        return inside;
    }
}
