/*
 * Turns geofence transition events from Google Play services into a local broadcast with action
 * "intent_breach_geofence", whose int extra "value" is 0 for entering or dwelling inside and 1 for
 * exiting. Only receivers registered with LocalBroadcastManager for that action get it.
 */
package com.cyvitix.smartLink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An errored event carries no usable transition, so only its error code is logged and
        // nothing is broadcast.
        if(geofencingEvent.hasError()){
            Log.e("geofence",geofencingEvent.getErrorCode() +" ");
            return;

        }
        int transition = geofencingEvent.getGeofenceTransition();
        // Enter and dwell share one branch; any other transition value matches no case and sends
        // nothing.
        switch (transition){
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                Log.d("geofence",transition +" ");
                Toast.makeText(context,"Inside Geofence",Toast.LENGTH_SHORT).show();
                Intent inside=new Intent("intent_breach_geofence");
                inside.putExtra("value",0);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(inside);

                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                Log.i("geofenceExit",transition +" ");
                Intent outside=new Intent("intent_breach_geofence");
                outside.putExtra("value",1);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(outside);

        }
    }
}
