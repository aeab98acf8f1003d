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

        if(geofencingEvent.hasError()){
            Log.e("geofence",geofencingEvent.getErrorCode() +" ");
            return;

        }
        int Enter_Exit = geofencingEvent.getGeofenceTransition();
        switch (Enter_Exit){
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                Log.d("geofence",Enter_Exit +" ");
                Toast.makeText(context,"Inside Geofence",Toast.LENGTH_SHORT).show();
                Intent intentA=new Intent("intent_breach_geofence");
                intentA.putExtra("value",0);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intentA);

                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                Log.i("geofenceExit",Enter_Exit +" ");
                Intent intentB=new Intent("intent_breach_geofence");
                intentB.putExtra("value",1);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intentB);

        }
    }
}
