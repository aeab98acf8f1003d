/*
 * Lists shipments in a RecyclerView and lets the user edit a trip or end it on the server.
 * onCreateViewHolder loads the settings, the stored user id and key, and the server address before
 * each holder is built. onBindViewHolder fills the row and wires two buttons: Edit opens
 * Update_Shipment with the shipment id. End asks for confirmation and POSTs to an https endTrip
 * URL built from those settings; on a "success" status it removes the shipment from the shared
 * list and starts a RecordKeyFetch.
 */
package com.cyvitix.smartLink.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.Model.ShipmentItem;
import com.cyvitix.smartLink.R;
import com.cyvitix.smartLink.RecordKeyFetch;
import com.cyvitix.smartLink.Update_Shipment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentListAdapter extends RecyclerView.Adapter<ShipmentListAdapter.ShipmentListViewHolder> implements RecordKeyFetch.FetchWhitelistListener {


    /**
     * The End Trip button's visibility is decided once per holder from an app setting, so a later
     * change to that setting reaches only newly created rows.
     */
    public class ShipmentListViewHolder extends RecyclerView.ViewHolder {
        public TextView shipment_id;
        public TextView shipment_source;
        public TextView shipment_DepartureDate;
        public Button editTrip;

        public Button endTrip;

        public ShipmentListViewHolder(View view) {
            super(view);

            shipment_id = view.findViewById(R.id.shipmentitem_id);
            shipment_source = view.findViewById(R.id.shipmentitem_source);
            shipment_DepartureDate = view.findViewById(R.id.shipmentitem_depatureDate);
            editTrip = view.findViewById(R.id.shipmentitem_edittrip);
            endTrip = view.findViewById(R.id.shipmentitem_endtrip);

            // Reads the adapter's applicationSettings field, which onCreateViewHolder must assign
            // before calling this constructor; otherwise the field is still null.
            if (applicationSettings.getAppSettingBoolean(ApplicationSettings.BOOL_ENDTRIP_VIEW)) {
                endTrip.setVisibility(View.VISIBLE);
            } else {
                endTrip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Backing list shared with the caller; a successful end-trip removes items from it directly.
     */
    private List<ShipmentItem> shipmentItemList;
    private Context context;

    /**
     * A single Volley queue, created in the constructor, carries every end-trip request from this
     * adapter.
     */
    private RequestQueue requestQueue;

    private StringRequest EndTripRequest;
    private StringRequest GetTripDetailsRequest;
    private String ShipmentDetailsUrl;
    private String Endtripsurl;


    private List<String> AssignedSensorList;


    private ApplicationSettings applicationSettings;

    private SharedPreferences mPrefs;

    private String mUid, mUkey;
    /**
     * Appended to the stored server host to form the URL authority; for example, a stored host abc
     * becomes abc:9007.
     */
    private String mPort = ":9007";
    private String mServerAddress;
    private String mPath;

    public ShipmentListAdapter(List<ShipmentItem> shipmentItemList, Context context) {
        this.shipmentItemList = shipmentItemList;
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }


    @Override
    public ShipmentListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shipment_item, parent, false);

        // These values are reread for each new holder, and these assignments must stay above the
        // holder construction at the end of this method.
        applicationSettings = new ApplicationSettings(context);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        mUid = applicationSettings.getAppSettingString(ApplicationSettings.STRING_UUID);
        mUkey = applicationSettings.getAppSettingString(ApplicationSettings.STRING_UKEY);

        // An unset address yields an empty host, leaving mPath as just ":9007".
        mServerAddress = mPrefs.getString("serverAddress", "");
        mPath = mServerAddress + mPort;

        return new ShipmentListViewHolder(view);
    }

    /*
    * getItemCount returns the number of shipments in the list.
    * */
    @Override
    public int getItemCount() {
        return shipmentItemList.size();
    }

    /*
     * onBindViewHolder is used to update the textviews and control the granular events for each individual shipment item.
     * */
    @Override
    public void onBindViewHolder(ShipmentListViewHolder holder, int position) {

        // Declared final so the click listeners capture this exact item rather than a row
        // position, which can change before they fire.
        final ShipmentItem shipmentItem = shipmentItemList.get(position);

        holder.shipment_id.setText(shipmentItem.getId());
        holder.shipment_source.setText(shipmentItem.getSource());
        holder.shipment_DepartureDate.setText(shipmentItem.getDepartureDate());

        holder.endTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Are you sure you want to end the trip?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String shipmentId = shipmentItem.getId();

                                Uri.Builder builder = new Uri.Builder();

                                    builder.scheme("https")
                                            .encodedAuthority(mPath)
                                            .appendPath("api")
                                            .appendPath("v1")
                                            .appendPath("endTrip")
                                            .appendPath(shipmentId)
                                            .appendQueryParameter("uid", mUid)
                                            .appendQueryParameter("ukey", mUkey);


                                Endtripsurl = builder.build().toString();

                                // The POST has no body; the shipment id, user id and key travel
                                // only in the URL.
                                EndTripRequest = new StringRequest(Request.Method.POST, Endtripsurl, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        //This code is executed if the server responds, whether or not the response contains data.
                                        //The String 'response' contains the server's response.
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);

                                            // getString throws JSONException if "status" is
                                            // missing or the body is not JSON; the catch only
                                            // prints the trace, so no toast appears in that case.
                                            String tripApproved_status = jsonObject.getString("status");

                                            if (tripApproved_status.equalsIgnoreCase("success")) {
                                                // the row may have been rebound to another shipment meanwhile
                                                int index = shipmentItemList.indexOf(shipmentItem);
                                                // The item is looked up again because positions may
                                                // have shifted while the request ran. An index of -1
                                                // means the item is already gone, so nothing is
                                                // removed or notified.
                                                if (index >= 0) {
                                                    shipmentItemList.remove(index);
                                                    notifyItemRemoved(index);
                                                }
                                                // A RecordKeyFetch runs only after a successful end;
                                                // any other status just shows a toast.
                                                new RecordKeyFetch(context).execute((Void) null);
                                            } else {
                                                Toast.makeText(context, "COULD NOT END TRIP", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        //This code is executed if there is an error.
                                        Toast.makeText(context, "COULD NOT END TRIP", Toast.LENGTH_LONG).show();
                                    }
                                });

                                // The request is queued asynchronously, and Volley delivers the
                                // listeners above on the main thread after the dialog has closed.
                                requestQueue.add(EndTripRequest);
                            }
                        })
                        .setNegativeButton("CANCEL", null);
                // CANCEL has no listener, so it only dismisses the dialog.
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        holder.editTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Only the shipment id is passed, under the key "id".
                Intent intent = new Intent(context, Update_Shipment.class);
                intent.putExtra("id", shipmentItem.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onWhitelistFetched(boolean success) {
    }
}
