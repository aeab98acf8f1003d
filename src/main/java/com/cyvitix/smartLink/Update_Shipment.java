/*
 * Edits an existing shipment trip: it loads the trip from the server, fills a form with it, lets
 * the user change the fields and the crate/sensor pairs, and posts the edited trip back as JSON.
 * onCreate builds every endpoint URL from the saved server address, port 9007 and the uid/ukey
 * credentials. It then queues the trip-detail GET, and Getdata queues four lookup GETs whose
 * results fill the lists behind the autocomplete fields and the sensor check. The mSelected* date
 * and time strings are written by the loaded trip and by the pickers, and SendShipmentData joins
 * them. crateSensorsList is the list the RecyclerView adapter shows and is read back from that
 * adapter at save time.
 */
package com.cyvitix.smartLink;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Adapter.UpdateSensorListAdapter;
import com.cyvitix.smartLink.Model.CrateSensors;
import com.cyvitix.smartLink.Model.UpdateShipment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-screen activity; all network work goes through one Volley queue, and every callback
 * updates views or the shared lists directly.
 */
public class Update_Shipment extends AppCompatActivity {

    /**
     * Autocomplete inputs; source and destination share the location list, product, gateway and
     * barcode each have their own list.
     */
    private AutoCompleteTextView mSource,mDestination,mProduct,mGateway,mBarcode;
    /**
     * The *Dropdown buttons force the full suggestion list open; mCrateidBarcode and
     * mBarcodeButton start a camera scan for the crate and sensor fields.
     */
    private ImageButton mSourceDropdown,mDestinationDropdown,mProductDropdown,mGatewayDropdown,mBarcodeDropdown,
            mBackButton,mCrateidBarcode,mBarcodeButton,mAddSensors;
    private Button mSave;
    private TextView mStartDate,mEndDate,
            mStartTime,mEndTime;
    private EditText mCrateid;
    /**
     * mSelectedCategory and mSelectedContainer are never changed by the form, so these defaults
     * are what every save sends; the other mSelected* values are read from the fields at save
     * time.
     */
    private String mUid,mUkey,mSelectedCategory="Cat 1",mSelectedContainer="Container",mSelectedProduct,mSelectedGateway,mSelectedSource,mSelectedDestination;
    /**
     * Filled only in SendShipmentData from the joined date and time strings; they hold an
     * int-narrowed result stored in a long.
     */
    private long departureDate,arrivalDate;
    /**
     * Scratch values that seed the date and time pickers; each picker click overwrites them with
     * the current moment.
     */
    private int mDay,mHour,mMinute,mMonth,mYear,mSecond;
    /**
     * Date and time halves kept apart so either picker can change one half; the loaded trip sets
     * all four before any picker is used.
     */
    private String mSelectedStartdate,mSelectedStarttime,mSelectedEnddate,mSelectedEndtime;
    /**
     * mPath is the server address with mPort appended and becomes the URL authority; Zone is the
     * device time-zone ID used to convert the form's dates.
     */
    private String mPath,mPort= ":9007",mServeraddress, Zone;
    /**
     * Lookup results: location names, product names, gateway ids and tag ids; TagStrings also
     * decides which sensor ids the Add button accepts.
     */
    private List<String> LocationStrings,ProductStrings,GatewayStrings,TagStrings;
    /**
     * ShipmentUrl is the POST target without an id, while ShipmentDetailsUrl adds TripId as a path
     * segment for the GET.
     */
    private String LocationUrl, GatewaysUrl, ShipmentUrl,ShipmentDetailsUrl, ProductsUrl, TagsUrl,TripId;
    private RequestQueue requestQueue;
    private LinearLayout linearLayout;
    /**
     * crateSensorsList is handed to the adapter and mutated in place; updatedSensorList is
     * replaced by the adapter's list when saving.
     */
    List<CrateSensors> crateSensorsList,updatedSensorList;
    private UpdateSensorListAdapter mAdapter;
    /**
     * Request codes let onActivityResult tell whether a scan result belongs to the sensor field or
     * the crate-id field.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private static final int RC_BARCODE_CRATEID_CAPTURE = 9002;
    private static final String status = "success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update__shipment);
        linearLayout=findViewById(R.id.Update_Shipment_Content);
        // Keeps the soft keyboard closed when the screen opens, even though text fields are
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ApplicationSettings applicationSettings = new ApplicationSettings(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // One queue serves the detail load, the four lookups and the save request.
        requestQueue = Volley.newRequestQueue(this);
        crateSensorsList = new ArrayList<>();
        updatedSensorList = new ArrayList<>();
        // Captured once; all later date conversions use this zone, not the zone of the loaded
        // trip.
        Zone = Calendar.getInstance().getTimeZone().getID();
        mSource = findViewById(R.id.Update_Shipment_Source_AutoCompleteTextview);
        mDestination = findViewById(R.id.Update_Shipment_Destination_AutoCompleteTextview);
        mStartDate = findViewById(R.id.Update_Shipment_Date_StartDate);
        mEndDate = findViewById(R.id.Update_Shipment_Date_EndDate);
        mStartTime= findViewById(R.id.Update_Shipment_Time_StartTime);
        mEndTime= findViewById(R.id.Update_Shipment_Time_EndTime);
        mProduct = findViewById(R.id.Update_Shipment_Product_AutoCompleteTextView);
        mGateway = findViewById(R.id.Update_Shipment_Gateway_AutoCompleteTextview);
        mBarcode =findViewById(R.id.Update_Shipment_Enterbarcode_AutoCompleteTextView);
        mBarcodeButton = findViewById(R.id.Update_Shipment_Enterbarcode_ImageButton);
        mBackButton = findViewById(R.id.Update_Shipment_Toolbar_Back);
        mSave=findViewById(R.id.Update_Shipment_Toolbar_Save);
        mAddSensors=findViewById(R.id.Update_Shipment_AddSensor);
        mSourceDropdown=findViewById(R.id.Update_Shipment_Source_DropDownImageButton);
        mDestinationDropdown=findViewById(R.id.Update_Shipment_Destination_DropDownImageButton);
        mProductDropdown=findViewById(R.id.Update_Shipment_Product_DropDownImageButton);
        mGatewayDropdown=findViewById(R.id.Update_Shipment_Gateway_DropDownImageButton);
        mBarcodeDropdown=findViewById(R.id.Update_Shipment_Barcode_DropDownImageButton);
        mCrateid=findViewById(R.id.Update_Shipment_EnterCrateID_Edittext);
        mCrateidBarcode=findViewById(R.id.Update_Shipment_EnterCrateID_ImageButton);

        LocationStrings=new ArrayList<String>();
        ProductStrings = new ArrayList<String>();
        GatewayStrings=new ArrayList<String>();
        TagStrings=new ArrayList<String>();
        mUid = applicationSettings.getAppSettingString(ApplicationSettings.STRING_UUID);
        mUkey = applicationSettings.getAppSettingString(ApplicationSettings.STRING_UKEY);
        // With no saved address the default is empty, giving an authority of just ":9007"; a
        // stored value of host gives host:9007.
        mServeraddress = sharedPref.getString("serverAddress", "");
        mPath = mServeraddress + mPort;

        Uri.Builder LocationBuilder = new Uri.Builder();
        LocationBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")
                .appendPath("v1")
                .appendPath("locations")
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        LocationUrl = LocationBuilder.build().toString();

        Uri.Builder productsBuilder = new Uri.Builder();
        productsBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")
                .appendPath("v1")
                .appendPath("products")
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        ProductsUrl = productsBuilder.build().toString();

        Uri.Builder gatewayBuilder = new Uri.Builder();
        gatewayBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")
                .appendPath("v1")
                .appendPath("gateways")
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        GatewaysUrl = gatewayBuilder.build().toString();

        Uri.Builder TagBuilder = new Uri.Builder();
        TagBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")
                .appendPath("v1")
                .appendPath("tags")
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        TagsUrl = TagBuilder.build().toString();

        // The same editTrip path serves both calls: here without an id for the POST, and below
        // with the trip id for the GET.
        Uri.Builder ShipmentBuilder = new Uri.Builder();
        ShipmentBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")
                .appendPath("v1")
                .appendPath("editTrip")
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        ShipmentUrl = ShipmentBuilder.build().toString();

        RecyclerView recyclerView = findViewById(R.id.Update_Shipment_SensorList);
        // The adapter is built around crateSensorsList itself, so adding to that list plus
        // notifyDataSetChanged is how rows appear.
        mAdapter=new UpdateSensorListAdapter(crateSensorsList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);


        Intent intent = getIntent();
        if (intent != null) {
            // TripId comes from the "id" extra; it must be a numeric string, because
            // SendShipmentData parses it with Integer.parseInt.
            TripId = intent.getStringExtra("id");

            Uri.Builder ShipmentDetailsBuilder = new Uri.Builder();
            ShipmentDetailsBuilder.scheme("https")
                    .encodedAuthority(mPath)
                    .appendPath("api")
                    .appendPath("v1")
                    .appendPath("editTrip")
                    .appendPath(TripId)
                    .appendQueryParameter("uid", mUid)
                    .appendQueryParameter("ukey", mUkey);
            // If there is no intent this URL stays null, and the GET below is built with a null
            // URL.
            ShipmentDetailsUrl = ShipmentDetailsBuilder.build().toString();
        }

        // Load the existing trip and fill the form with it
        StringRequest request = new StringRequest(Request.Method.GET, ShipmentDetailsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // The reply is expected as an object with "status" and "data"; any
                            // other status leaves the form empty, with no message.
                            JSONObject mainObject = new JSONObject(response);
                            String status = mainObject.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                // getString returns the value as text whether "data" is a nested
                                // object or a JSON string, and it is then parsed again into an
                                // object.
                                String data = mainObject.getString("data");
                                JSONObject jsonObject = new JSONObject(data);
                                mSource.setText(jsonObject.getString("source"));
                                mDestination.setText(jsonObject.getString("destination"));
                                mProduct.setText(jsonObject.getString("product_id"));
                                mGateway.setText(jsonObject.getString("gateway"));
                                String startdate=jsonObject.getString("departureDate");
                                // Splits the value on whitespace: a "<date> <time>" value gives
                                // the date at index 0 and the time at index 1; the value needs
                                // that separator for index 1 to exist.
                                String[] startarray = startdate.split("\\s");
                                mSelectedStartdate = startarray[0];
                                mSelectedStarttime = startarray[1];
                                String enddate=jsonObject.getString("arrivalDate");
                                String[] endarray = enddate.split("\\s");
                                mSelectedEnddate = endarray[0];
                                mSelectedEndtime = endarray[1];
                                mStartDate.setText(mSelectedStartdate);
                                mStartTime.setText(mSelectedStarttime);
                                mEndDate.setText(mSelectedEnddate);
                                mEndTime.setText(mSelectedEndtime);
                                // crateSensors is read as text and reparsed like "data"; each
                                // element adds one crate_id/sensor_id pair after any pairs already
                                // in the list.
                                JSONArray crateArray = new JSONArray(jsonObject.getString("crateSensors"));
                                for (int i = 0; i < crateArray.length(); i++) {
                                    CrateSensors crateSensors = new CrateSensors();
                                    crateSensors.setCrate_id(crateArray.getJSONObject(i).getString("crate_id"));
                                    crateSensors.setSensor_id(crateArray.getJSONObject(i).getString("sensor_id"));
                                    crateSensorsList.add(crateSensors);
                                }
                                // Redraws the list once after every loaded pair has been added,
                                // rather than once per row.
                                mAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null error message into "null" instead of throwing.
                Log.d("UPDATE SHIPMENT", String.valueOf(error.getMessage()));
                Snackbar snackbar = Snackbar.make(linearLayout,"FAILED TO UPDATE SHIPMENT",Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }) {

            // Volley dispatches pending requests by priority, so this load is taken ahead of the
            // NORMAL-priority lookups queued by Getdata.
            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };

        requestQueue.add(request);

        // Adds one pair only if the crate id is non-empty, the sensor id is non-empty, and the
        // sensor id is an exact, case-sensitive entry of TagStrings; checks run in that order and
        // the first failure shows its message.
        mAddSensors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrateSensors crateSensors = new CrateSensors();
                String sensorid = mBarcode.getText().toString();
                if (mCrateid.getText().toString().length() != 0) {
                    if (sensorid.length() != 0) {
                        // TagStrings fills asynchronously, so until the tag lookup succeeds every
                        // sensor id is rejected; no duplicate check is made, so the same pair can
                        // be added twice.
                        if (TagStrings.contains(sensorid)) {
                            crateSensors.setSensor_id(mBarcode.getText().toString());
                            crateSensors.setCrate_id(mCrateid.getText().toString());
                            crateSensorsList.add(crateSensors);
                            mAdapter.notifyDataSetChanged();
                            // Both inputs clear only after a successful add; an unknown sensor
                            // clears just the sensor field and keeps the crate id for another try.
                            mBarcode.setText("");
                            mCrateid.setText("");
                        } else {
                            mBarcode.setText("");
                            Snackbar snackbar = Snackbar.make(linearLayout,"SENSOR DOESNT EXIST",Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    } else {
                        Snackbar snackbar = Snackbar.make(linearLayout,"SENSOR ID IS BLANK",Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } else {
                    Snackbar snackbar = Snackbar.make(linearLayout,"CRATE ID IS BLANK",Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        });

        // Getdata only queues the lookups, so Setdata binds adapters to lists that are still empty
        // and fill later when the responses arrive.
        Getdata();
        Setdata();
        mAdapter.notifyDataSetChanged();

        // Both scan buttons launch the same scanner; only the request code differs, and it decides
        // which field receives the result.
        mCrateidBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent barintent = new Intent(Update_Shipment.this, BarcodeCaptureActivity.class);
                // These extras are handed to the scanner activity to configure the capture.
                barintent.putExtra("AutoFocus", true);
                barintent.putExtra("scanType","cam");
                startActivityForResult(barintent, RC_BARCODE_CRATEID_CAPTURE);
            }
        });

        mBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent barintent = new Intent(Update_Shipment.this, BarcodeCaptureActivity.class);
                barintent.putExtra("AutoFocus", true);
                barintent.putExtra("scanType","cam");
                startActivityForResult(barintent, RC_BARCODE_CAPTURE);
            }
        });

        // Saving needs a confirmation; only YES calls SendShipmentData, and CANCEL just dismisses
        // the dialog.
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb=new AlertDialog.Builder(Update_Shipment.this);
                adb.setMessage("Are you sure ?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SendShipmentData();
                            }
                        })
                        .setNegativeButton("CANCEL",null);
                AlertDialog dialog=adb.create();
                dialog.show();
            }
        });


        // The picker opens on today's date, not on the loaded departure date.
        mStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar mCalendar = Calendar.getInstance();
                mYear = mCalendar.get(Calendar.YEAR);
                mMonth = mCalendar.get(Calendar.MONTH);
                mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog mDatePicker = new DatePickerDialog(Update_Shipment.this,new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // The month from the picker is zero-based, hence +1, and no part is
                        // zero-padded: year Y, month index 2, day 5 gives "Y-3-5", unlike the
                        // padded form a loaded date may have.
                        mSelectedStartdate = selectedyear + "-" + (selectedmonth + 1) + "-" + selectedday;
                        mStartDate.setText(mSelectedStartdate, TextView.BufferType.EDITABLE);

                    }
                }, mYear, mMonth, mDay);
                mDatePicker.show();
            }
        });

        // Same as the start date picker but writes the arrival date half.
        mEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar mCalendar = Calendar.getInstance();
                mYear = mCalendar.get(Calendar.YEAR);
                mMonth = mCalendar.get(Calendar.MONTH);
                mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog mDatePicker = new DatePickerDialog(Update_Shipment.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        mSelectedEnddate = selectedyear + "-" + (selectedmonth + 1) + "-" + selectedday;
                        mEndDate.setText(mSelectedEnddate, TextView.BufferType.EDITABLE);

                    }
                }, mYear, mMonth, mDay);
                mDatePicker.show();
            }
        });

        // The false flag shows the 12-hour picker, but the callback still gets a 0–23 hour.
        mStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar mCalendar = Calendar.getInstance();
                mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
                mMinute = mCalendar.get(Calendar.MINUTE);
                mSecond = mCalendar.get(Calendar.SECOND);
                TimePickerDialog mTimePicker = new TimePickerDialog(Update_Shipment.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int selectedhour, int selectedminute) {
                        // Builds an unpadded H:M string with seconds fixed at 00, so 9:05 PM
                        // becomes "21:5:00"; only hour and minute are taken from the picker.
                        mSelectedStarttime = selectedhour + ":" + selectedminute + ":" + "00";
                        mStartTime.setText(mSelectedStarttime);
                    }

                }, mHour, mMinute, false);
                mTimePicker.show();
            }
        });

        // Same as the start time picker but writes the arrival time half.
        mEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar mCalendar = Calendar.getInstance();
                mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
                mMinute = mCalendar.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker = new TimePickerDialog(Update_Shipment.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int selectedhour, int selectedminute) {
                        mSelectedEndtime = selectedhour + ":" + selectedminute + ":" + "00";
                        mEndTime.setText(mSelectedEndtime);
                    }
                }, mHour, mMinute, false);
                mTimePicker.show();
            }
        });

        // Leaving needs the snackbar's YES action; without it the snackbar just times out and the
        // screen stays.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar snackbar = Snackbar.make(linearLayout,"Are you sure you want to go back?", Snackbar.LENGTH_LONG).setAction("YES", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Snackbar snackbar1 = Snackbar.make(linearLayout,"NO SHIPMENT CREATED", Snackbar.LENGTH_LONG);
                        snackbar1.show();
                        // Opens MainActivity with no request sent, so any unsaved edits are
                        // dropped.
                        startActivity(new Intent(Update_Shipment.this, MainActivity.class));
                    }
                });
                snackbar.show();

            }
        });

    }


    /**
     * Binds each autocomplete field to its lookup list and wires its dropdown button; the adapters
     * are given the same list objects that the lookup callbacks fill afterwards.
     */
    private void Setdata() {

        ArrayAdapter<String> SourceAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, LocationStrings);
        mSource.setAdapter(SourceAdapter);
        // Typed suggestions appear only after five characters; the dropdown button below shows the
        // list regardless of how much is typed.
        mSource.setThreshold(5);
        mSourceDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSource.showDropDown();
            }
        });

        // Destination shares LocationStrings with source, so both offer the same place names.
        ArrayAdapter<String> DestinationAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, LocationStrings);
        mDestination.setAdapter(DestinationAdapter);
        mDestination.setThreshold(5);
        mDestinationDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDestination.showDropDown();
            }
        });

        ArrayAdapter<String> ProductAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, ProductStrings);
        mProduct.setAdapter(ProductAdapter);
        mProduct.setThreshold(5);
        mProductDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProduct.showDropDown();
            }
        });

        ArrayAdapter<String> GatewayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, GatewayStrings);
        mGateway.setAdapter(GatewayAdapter);
        mGateway.setThreshold(5);
        mGatewayDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGateway.showDropDown();
            }
        });

        ArrayAdapter<String> BarcodeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, TagStrings);
        mBarcode.setAdapter(BarcodeAdapter);
        mBarcode.setThreshold(5);
        mBarcodeDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty tag list gives a message instead of an empty dropdown; this happens
                // before the tag lookup returns or when it fails.
                if (TagStrings.size() == 0) {
                    Snackbar snackbar1 = Snackbar.make(linearLayout, "NO TAGS AVAILABLE", Snackbar.LENGTH_LONG);
                    snackbar1.show();
                } else {
                    mBarcode.showDropDown();
                }
            }
        });

    }


    /**
     * Collects the form into an UpdateShipment and POSTs it to ShipmentUrl; an empty pair list
     * stops the save before any request is built.
     */
    private void SendShipmentData() {
        UpdateShipment shipment = new UpdateShipment();
        // Joins each date and time with "T", for example "Y-3-5" and "21:5:00" give
        // "Y-3-5T21:5:00", which Utils.tsToSec8601 converts using the device zone.
        String Startdate = mSelectedStartdate + "T" + mSelectedStarttime;
        String Enddate = mSelectedEnddate + "T" + mSelectedEndtime;
        mSelectedSource = mSource.getText().toString();
        mSelectedDestination = mDestination.getText().toString();
        // The converted value is narrowed with intValue before it is stored in the long field.
        departureDate = Utils.tsToSec8601(Startdate,Zone).intValue();
        arrivalDate = Utils.tsToSec8601(Enddate,Zone).intValue();
        mSelectedProduct = mProduct.getText().toString();
        mSelectedGateway = mGateway.getText().toString();
        // Reads the pairs back from the adapter, so whatever the adapter holds at save time is
        // what gets sent.
        updatedSensorList=mAdapter.getCrateSensorsList();

        if(updatedSensorList.size()!=0) {
            // parseInt throws NumberFormatException if TripId is null or not numeric.
            shipment.setId(Integer.parseInt(TripId));
            shipment.setSource(mSelectedSource);
            shipment.setDestination(mSelectedDestination);
            shipment.setDepartureDate(departureDate);
            shipment.setArrivalDate(arrivalDate);
            // Category and container are the fixed field defaults, not values taken from the form.
            shipment.setCategory(mSelectedCategory);
            shipment.setProduct(mSelectedProduct);
            shipment.setGateway(mSelectedGateway);
            shipment.setContainer_id(mSelectedContainer);
            shipment.setCrateSensors(updatedSensorList);

            // Gson turns the model into a JSON string, whose keys come from the UpdateShipment
            // field names, and that string is parsed into the JSONObject the Volley request needs.
            Gson gSon = new Gson();
            String UpdateshipmentJson = gSon.toJson(shipment);
            JSONObject shipmentJson = null;
            try {
                shipmentJson = new JSONObject(UpdateshipmentJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, ShipmentUrl, shipmentJson, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String status = response.getString("status");
                                // Only a "success" status, in any letter case, counts as saved and
                                // opens MainActivity; any other status keeps the user on the form.
                                if (status.equalsIgnoreCase("success")) {
                                    Snackbar snackbar1 = Snackbar.make(linearLayout,"SHIPMENT UPDATED", 1);
                                    snackbar1.show();
                                    startActivity(new Intent(Update_Shipment.this, MainActivity.class));
                                } else {
                                    Snackbar.make(linearLayout,"FAILED TO UPDATE SHIPMENT",Snackbar.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Snackbar.make(linearLayout,"FAILED TO UPDATE SHIPMENT",Snackbar.LENGTH_LONG).show();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };
            requestQueue.add(jsonObjectRequest);
        }
        else {
            // Saving is refused when no crate/sensor pairs are left.
            Snackbar snackbar = Snackbar.make(linearLayout,"NO TAGS ASSIGNED TO THIS SHIPMENT",Snackbar.LENGTH_LONG);
            snackbar.show();
        }

    }


    /**
     * Queues four GETs; each reads the same {status, data} envelope and appends one field per
     * element to its own list: lname for locations, pname for products, gateway_id for gateways
     * and cid for tags.
     */
    private void Getdata() {

        StringRequest LocationRequest = new StringRequest(Request.Method.GET, LocationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null body skips parsing; a non-success status leaves the list
                        // unchanged and shows nothing.
                        if (response != null) {
                            try {
                                JSONObject mainObject = new JSONObject(response);
                                String status = mainObject.getString("status");
                                if (status.equalsIgnoreCase("success")) {
                                    String data = mainObject.getString("data");
                                    JSONArray jsonArray = new JSONArray(data);
                                    Log.d("LocationJsonArray", jsonArray.toString());
                                    // A bad element stops the loop, but elements already added
                                    // stay in the list.
                                    try {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            LocationStrings.add(jsonArray.getJSONObject(i).getString("lname"));
                                            // Logs the whole list on each pass, so the log grows
                                            // with every element added.
                                            Log.d("LocationStrings", LocationStrings.toString());
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // "" + message turns a null error message into the text "null" in the toast.
                Toast.makeText(getApplicationContext(), "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });


        StringRequest ProductRequest = new StringRequest(Request.Method.GET, ProductsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject mainObject = new JSONObject(response);
                                String status = mainObject.getString("status");
                                if (status.equalsIgnoreCase("success")) {
                                    String data = mainObject.getString("data");
                                    JSONArray jsonArray = new JSONArray(data);
                                    Log.d("ProductJsonArray", jsonArray.toString());
                                    try {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Same parsing as locations, taking each product's
                                            // pname.
                                            ProductStrings.add(jsonArray.getJSONObject(i).getString("pname"));
                                            Log.d("ProductStrings", ProductStrings.toString());
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });


        StringRequest GatewayRequest = new StringRequest(Request.Method.GET, GatewaysUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject mainObject = new JSONObject(response);
                                String status = mainObject.getString("status");
                                if (status.equalsIgnoreCase("success")) {
                                    String data = mainObject.getString("data");
                                    JSONArray jsonArray = new JSONArray(data);
                                    Log.d("GatewayJsonArray", jsonArray.toString());
                                    try {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Same parsing, taking each gateway's gateway_id.
                                            GatewayStrings.add(jsonArray.getJSONObject(i).getString("gateway_id"));
                                            Log.d("GatewayStrings", GatewayStrings.toString());
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        StringRequest TagRequest = new StringRequest(Request.Method.GET, TagsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject mainObject = new JSONObject(response);
                                String status = mainObject.getString("status");
                                if (status.equalsIgnoreCase("success")) {
                                    String data = mainObject.getString("data");
                                    JSONArray jsonArray = new JSONArray(data);
                                    Log.d("TagJsonArray", jsonArray.toString());
                                    try {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Tag ids collected here are the only sensor ids the
                                            // Add button accepts.
                                            TagStrings.add(jsonArray.getJSONObject(i).getString("cid"));
                                            Log.d("TagStrings", TagStrings.toString());
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // All four run concurrently and may finish in any order; each callback writes only its own
        // list, so the order does not matter.
        requestQueue.add(LocationRequest);
        requestQueue.add(ProductRequest);
        requestQueue.add(GatewayRequest);
        requestQueue.add(TagRequest);

    }


    /**
     * Routes a scan result by request code; codes not handled here go to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == RC_BARCODE_CAPTURE) {
            // Only CommonStatusCodes.SUCCESS with non-null data reads the "Barcode" extra; every
            // other case just logs.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Log.d("barcodeValue", barcode.displayValue);
                    // A scanned sensor id only fills the field; it still has to pass the
                    // TagStrings check when Add is pressed.
                    mBarcode.setText(barcode.displayValue);
                } else Log.d("barcode", "No barcode captured, intent data is null");
            } else
                Log.d("barcode", "No barcode captured, intent data is null");
        }

        else if (requestCode == RC_BARCODE_CRATEID_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Log.d("barcodeValue", barcode.displayValue);
                    // A scanned crate id goes straight into the crate field, with no lookup check.
                    mCrateid.setText(barcode.displayValue);
                } else Log.d("barcode", "No barcode captured, intent data is null");
            } else
                Log.d("barcode", "No barcode captured, intent data is null");
        }

        else
            super.onActivityResult(requestCode, resultCode, data);
    }

}
