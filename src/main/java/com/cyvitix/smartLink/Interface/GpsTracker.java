/*
 * Takes one snapshot of the phone's last known position when constructed, trying GPS first and
 * then the network provider. It never updates afterwards, and callers read the result through the
 * getters.
 */
package com.cyvitix.smartLink.Interface;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The phone's last known position, from GPS or else the network provider.
 */
public class GpsTracker {

    private final Context mContext;
    private Location location;

    @SuppressLint("MissingPermission")
    public GpsTracker(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // The network provider is asked only when GPS is disabled or has no cached fix,
            // because location is still null.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            location = null;
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // Returns 0 when there is no position. Since 0,0 is a real coordinate, callers should
        // check canGetLocation first.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /** Offers the location settings when no position can be had. */
    public void showSettingsAlert() {
        // The stored context must be able to host a dialog, which in practice means an activity.
        new AlertDialog.Builder(mContext)
                .setTitle("Location is off")
                .setMessage("Enable location to record where the trip starts and ends.")
                .setPositiveButton("Settings", (dialog, which) ->
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .show();
    }
}
