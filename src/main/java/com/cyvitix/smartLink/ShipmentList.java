/*
 * Fragment that fetches live shipments from the configured server and shows them in a RecyclerView
 * with swipe-to-refresh and a button that opens CreateShipment. onCreateView reads the phone
 * number, uid and ukey from ApplicationSettings and the server address from default
 * SharedPreferences. It then builds the adapter over a shared list and issues a first GET.
 * getshipmentList repeats that GET; it runs on swipe and in onResume, and each successful response
 * clears and refills the same list the adapter displays. It relies on onCreateView having set
 * mPath, requestQueue, mAdapter and swipeRefreshLayout first.
 */
package com.cyvitix.smartLink;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvitix.smartLink.Adapter.ShipmentListAdapter;
import com.cyvitix.smartLink.Model.ShipmentItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentList extends Fragment {
    /**
     * Appended to the stored server address to form the request authority.
     */
    private String mPort=":9007";
    private String mPath;
    private ShipmentListAdapter mAdapter;
    /**
     * The adapter holds this same list, so responses change it in place and then notify rather
     * than replacing the adapter.
     */
    private List<ShipmentItem> shipmentItems;
    public Context context;
    private FloatingActionButton mCreate_Shipment;
    private String mPhoneNumber,mUid,mUkey,mServeraddress;
    private RequestQueue requestQueue;
    private SharedPreferences mPrefs;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_shipmentlist, container, false);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        swipeRefreshLayout = view.findViewById(R.id.SwiperefreshLayout);

        ApplicationSettings applicationSettings = new ApplicationSettings(getActivity().getApplicationContext());

        //get user details from the app settings
        mPhoneNumber = applicationSettings.getAppSettingString(ApplicationSettings.STRING_MOBILE_NUMBER);
        mUid = applicationSettings.getAppSettingString(ApplicationSettings.STRING_UUID);
        mUkey = applicationSettings.getAppSettingString(ApplicationSettings.STRING_UKEY);
        // With no saved address the default "" leaves the authority as just ":9007".
        mServeraddress = mPrefs.getString("serverAddress", "");


        mPath = mServeraddress + mPort;


        mCreate_Shipment = view.findViewById(R.id.create_Shipment);

        // Kept as a field because the click listener below needs a Context to start
        // CreateShipment.
        context = getActivity();
        // One queue per created view; getshipmentList reuses it, so it must not run before
        // onCreateView.
        requestQueue = Volley.newRequestQueue(context);

        //fetch shipment list
        shipmentItems = new ArrayList<>();
        RecyclerView mRecyclerview = view.findViewById(R.id.ShipmentList_RecyclerView);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(context.getApplicationContext()));
        mAdapter = new ShipmentListAdapter(shipmentItems, getActivity());
        mRecyclerview.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        final ProgressDialog dialog;
        dialog = new ProgressDialog(context);
        dialog.setMessage("Updating shipment list");
        dialog.setCanceledOnTouchOutside(false);

        String ShipmentListURL;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").encodedAuthority(mPath).appendPath("api").appendPath("v1")
                .appendPath("livetrips")
                .appendQueryParameter("phoneNumber", mPhoneNumber)
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        ShipmentListURL = builder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, ShipmentListURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only a case-insensitive "success" status touches the list; any other
                            // status leaves the current rows unchanged.
                            if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                String data = jsonObject.getString("data");
                                // Clearing before parsing means a parse failure partway leaves
                                // only the rows read up to that point.
                                shipmentItems.clear();

                                // "data" is read as a string and parsed again, so it must hold
                                // JSON array text or an array value.
                                JSONArray jsonArray = new JSONArray(data);

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    Log.d("ShipmentList", "Entered For loop");
                                    ShipmentItem item = new ShipmentItem();
                                    // getString throws JSONException when a key is missing, ending
                                    // the loop for that element and all later ones; all thirteen
                                    // keys are required.
                                    item.setId(jsonArray.getJSONObject(i).getString("id"));
                                    item.setSource(jsonArray.getJSONObject(i).getString("source"));
                                    item.setDestination(jsonArray.getJSONObject(i).getString("destination"));
                                    item.setDepartureDate(jsonArray.getJSONObject(i).getString("departureDate"));
                                    item.setArrivalDate(jsonArray.getJSONObject(i).getString("arrivalDate"));
                                    item.setStatus(jsonArray.getJSONObject(i).getString("status"));
                                    item.setEta(jsonArray.getJSONObject(i).getString("eta"));
                                    item.setGateway(jsonArray.getJSONObject(i).getString("gateway"));
                                    item.setProductFamily(jsonArray.getJSONObject(i).getString("productFamily"));
                                    item.setProgress(jsonArray.getJSONObject(i).getString("progress"));
                                    item.setLocationLat(jsonArray.getJSONObject(i).getString("locationLat"));
                                    item.setLocationLng(jsonArray.getJSONObject(i).getString("locationLng"));
                                    item.setShipmentRisk(jsonArray.getJSONObject(i).getString("shipmentRisk"));
                                    shipmentItems.add(item);
                                    mAdapter.notifyDataSetChanged();

                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Only timeouts are logged; other network or HTTP errors produce no output.
                if (volleyError instanceof TimeoutError) {

                    volleyError.printStackTrace();

                    if (!TextUtils.isEmpty(volleyError.getMessage())) {
                        Log.d("SHIPMENTLIST", volleyError.getMessage());
                    }

                }
            }
        });
        // Volley starts with a 10 s timeout and allows 2 retries, each growing the timeout by
        // twice its current value: 10 s, then 30 s, then 90 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                2,
                2));
        requestQueue.add(stringRequest);


        // Pulling down issues a fresh request; the spinner stays until a success status or a
        // timeout clears it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getshipmentList();

            }
        });

        mCreate_Shipment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, CreateShipment.class));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getshipmentList();
    }

    /**
     * Builds the same URL and parsing as onCreateView, and also stops the swipe spinner on success
     * or timeout.
     */
    public void getshipmentList(){
        String ShipmentListURL;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").encodedAuthority(mPath).appendPath("api").appendPath("v1")
                .appendPath("livetrips")
                .appendQueryParameter("phoneNumber", mPhoneNumber)
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        ShipmentListURL = builder.build().toString();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, ShipmentListURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                String data = jsonObject.getString("data");
                                shipmentItems.clear();

                                JSONArray jsonArray = new JSONArray(data);

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    Log.d("ShipmentList", "Entered For loop");
                                    ShipmentItem item = new ShipmentItem();
                                    item.setId(jsonArray.getJSONObject(i).getString("id"));
                                    item.setSource(jsonArray.getJSONObject(i).getString("source"));
                                    item.setDestination(jsonArray.getJSONObject(i).getString("destination"));
                                    item.setDepartureDate(jsonArray.getJSONObject(i).getString("departureDate"));
                                    item.setArrivalDate(jsonArray.getJSONObject(i).getString("arrivalDate"));
                                    item.setStatus(jsonArray.getJSONObject(i).getString("status"));
                                    item.setEta(jsonArray.getJSONObject(i).getString("eta"));
                                    item.setGateway(jsonArray.getJSONObject(i).getString("gateway"));
                                    item.setProductFamily(jsonArray.getJSONObject(i).getString("productFamily"));
                                    item.setProgress(jsonArray.getJSONObject(i).getString("progress"));
                                    item.setLocationLat(jsonArray.getJSONObject(i).getString("locationLat"));
                                    item.setLocationLng(jsonArray.getJSONObject(i).getString("locationLng"));
                                    item.setShipmentRisk(jsonArray.getJSONObject(i).getString("shipmentRisk"));
                                    shipmentItems.add(item);
                                    mAdapter.notifyDataSetChanged();

                                }
                                // Placed after the loop so the spinner stops only once every row
                                // has been added.
                                swipeRefreshLayout.setRefreshing(false);
                                mAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (volleyError instanceof TimeoutError) {

                    volleyError.printStackTrace();

                    if (!TextUtils.isEmpty(volleyError.getMessage())) {
                        Log.d("SHIPMENTLIST", volleyError.getMessage());
                    }
                    // Clearing the spinner here also covers a timeout after all retries, which
                    // would otherwise leave it spinning.
                    swipeRefreshLayout.setRefreshing(false);

                }
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                2,
                2));
        requestQueue.add(stringRequest);
    }
}
