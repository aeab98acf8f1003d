/*
 * Renders each BatteryStatus entry as a row of the fragment_battery_status layout in an
 * ArrayAdapter-backed list. getView reuses or inflates a row and fills in the client id, the
 * health text and the level as a percentage. It hides the last-seen block when that value is the
 * text "null", and it picks a text colour for the level from fixed thresholds.
 */
package com.cyvitix.smartLink.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitix.smartLink.Model.BatteryStatus;
import com.cyvitix.smartLink.R;

import java.util.ArrayList;

public class BottomSheetAdapter extends ArrayAdapter <BatteryStatus>
{

   /**
    * Used to reach the Activity's inflater in getView, so the constructor must be given an
    * Activity context or the cast there throws ClassCastException.
    */
   Context context;

    public BottomSheetAdapter(Context context, ArrayList<BatteryStatus> list)
    {
        // Resource id 0 is passed because getView is overridden and inflates its own layout, so
        // ArrayAdapter's default row inflation is never used.
        super(context,0, list);
        this.context = context;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        BatteryStatus batteryStatusInfo = getItem(position);
        // Inflation happens only when no recycled row is offered. A reused row keeps its old
        // state, so each branch below must set visibility and colour explicitly.
        if (convertView == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.fragment_battery_status, parent, false);
        }

        Log.d("DataAdapter", "Inside Adapter");

        LinearLayout batteryStatusLayout = convertView.findViewById(R.id.battery_status_layout);
        LinearLayout lastSeenTimeLayout = convertView.findViewById(R.id.last_seen_time_layout);
        LinearLayout batteryHealthLayout = convertView.findViewById(R.id.battery_health_layout);

        TextView batteryBarcode = convertView.findViewById(R.id.battery_barcode);
        TextView batteryLevel = convertView.findViewById(R.id.battery_level);
        TextView lastSeenTime = convertView.findViewById(R.id.battery_last_seen_time);
        TextView batteryHealth = convertView.findViewById(R.id.battery_health);

        batteryBarcode.setText(batteryStatusInfo.getClient_id());
        // An absent time is represented by the literal text "null" in any case, not by Java null;
        // getLastSeenTime must return a non-null string or equalsIgnoreCase throws.
        if(!batteryStatusInfo.getLastSeenTime().equalsIgnoreCase("null"))
        {
            lastSeenTime.setText(batteryStatusInfo.getLastSeenTime());
            // a recycled row may have hidden it
            lastSeenTimeLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            lastSeenTimeLayout.setVisibility(View.GONE);
        }
        batteryHealth.setText(batteryStatusInfo.getBatteryStatus());

        // The thresholds are 90 and up, 50 to 89, 11 to 49, and 10 and below, each with its own
        // RGB colour. For example, 95 takes the first branch, 50 the second, 30 the third and 10
        // the last. For integer levels every value lands in one branch, so a recycled row never
        // keeps an old colour.
        if (batteryStatusInfo.getBatteryLevel() >= 90)
        {
            batteryLevel.setTextColor(Color.rgb(94,198,57));
        }
        else if(batteryStatusInfo.getBatteryLevel() >= 50 && batteryStatusInfo.getBatteryLevel() < 90  )
        {
            batteryLevel.setTextColor(Color.rgb(255,99,71) );
        }
        else if(batteryStatusInfo.getBatteryLevel() >  10 && batteryStatusInfo.getBatteryLevel() < 50)
        {
            batteryLevel.setTextColor(Color.rgb(255,215,0));
        }
        else if(batteryStatusInfo.getBatteryLevel() <= 10)
        {
            batteryLevel.setTextColor(Color.rgb(255,69,0));
        }

        batteryLevel.setText(batteryStatusInfo.getBatteryLevel() + "%");

        return convertView;
    }
}
