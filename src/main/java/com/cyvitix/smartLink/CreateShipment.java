/*
 * Collects a shipment's route, product, gateway, departure and arrival times, and a list of
 * crate-to-sensor pairs, then posts them as JSON to the server's v2 trips endpoint. onCreate reads
 * the credentials and server host from settings and builds the five endpoint URLs. It then fills
 * default dates, queues Getdata's four lookups, whose replies feed the autocomplete lists bound by
 * Setdata, and wires every button. A sensor ID is accepted only if the tags lookup returned it.
 * After a successful post, the first attached sensor's MAC, ID, crate and the trip ID are kept,
 * RecordKeyFetch is started, and onWhitelistFetched picks the graph or main screen.
 */
package com.cyvitix.smartLink;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Adapter.SensorListAdapter;
import com.cyvitix.smartLink.Interface.GpsTracker;
import com.cyvitix.smartLink.Model.CrateSensors;
import com.cyvitix.smartLink.Model.Locations;
import com.cyvitix.smartLink.Model.SensorList;
import com.cyvitix.smartLink.Model.Shipments;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FetchWhitelistListener, so the RecordKeyFetch built with this activity after a
 * successful post can report back through onWhitelistFetched; until then the progress dialog shown
 * for the post stays open.
 */
public class CreateShipment extends AppCompatActivity implements RecordKeyFetch.FetchWhitelistListener {
    /**
     * Request codes given to the scanner activity; onActivityResult compares against them to put a
     * scan into the sensor field (9001) or the crate ID field (9002).
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private static final int RC_CRATE_BARCODE_CAPTURE = 9002;
    private static final String status = "success";
    /**
     * Host from the serverAddress preference, empty when unset, in which case every URL's
     * authority is just the port.
     */
    private String mServerAddress;
    private SharedPreferences mPrefs;
    /**
     * Pairs the user has added; the RecyclerView adapter is built over this list and is notified
     * after each add, and the post response also searches it to find the crate of the graphed
     * sensor.
     */
    List<CrateSensors> crateSensorsList;
    private String mGatewayString;
    private String mUid;
    private String mUkey;
    private String LocationUrl;
    private String ProductsUrl;
    private String GatewaysUrl;
    private String TagsUrl;
    private RequestQueue requestQueue;
    private List<String> LocationStrings;
    private List<String> ProductStrings;
    private List<String> GatewayStrings;
    /**
     * Filled with each tag's cid by the tags lookup; the add and save handlers refuse any sensor
     * ID not in this list, so until that reply arrives every typed sensor is reported as not
     * existing.
     */
    private List<String> TagStrings;
    private List<String> Whitelistedtags;
    /**
     * Sensors the post response reports as attached; its first entry supplies the MAC and ID
     * passed on to the graph screen.
     */
    private List<SensorList> sensorList;
    private AutoCompleteTextView mSource;
    private AutoCompleteTextView mDestination;
    private AutoCompleteTextView mProduct;
    private AutoCompleteTextView mGateway;
    private AutoCompleteTextView mBarcode;
    private TextView mStartDate;
    private TextView mEndDate;
    private TextView mStartTime;
    private TextView mEndTime;
    private String mSelectedStartdate, mSelectedEnddate;
    private String mSelectedSource, mSelectedDestination, mSelectedProduct, mSelectedGateway;
    /**
     * Placeholders only; onCreate overwrites both with the current time formatted as HH:mm:ss.
     */
    private String mSelectedStarttime = "8:00:00";
    private String mSelectedEndtime = "8:00:00";
    /**
     * Sent as container_id in every shipment; nothing on this screen changes it.
     */
    private String mSelectedContainer = "Container";
    private String SensorName ,SensorMac;
    private String TripId;
    private ImageButton mBarcodeButton;
    private Button mSave;

    /**
     * Hold the results of Utils.tsToSec8601 for the start and end stamps after narrowing through
     * intValue.
     */
    private long departureDate, arrivalDate;
    /**
     * Device time zone ID, read once in onCreate and passed alongside both timestamps when they
     * are converted.
     */
    private String Zone;
    private int mYear, mMonth, mDay, mHour, mMinute, mSecond;
    private ImageButton mBackButton;
    private LinearLayout linearLayout;

    private SensorListAdapter mAdapter;
    private ImageButton mAddSensors;
    private ImageButton mSourceDropdown, mDestinationDropdown, mProductDropdown, mGatewayDropdown, mBarcodeDropdown;
    /**
     * mNewGateway is the prefilled gateway text; CrateId is set by the add button and set again
     * from the post response to the crate paired with the sensor sent to the graph screen.
     */
    private String mNewGateway, CrateId;
    private ApplicationSettings applicationSettings;
    private String Username, Phonenumber;
    private ProgressDialog CreateShipmentProgressDialog;
    /**
     * Current position from getLocation; stays null when the tracker cannot give a location, and
     * setLocation measures every stored location against it.
     */
    Location startpoint;
    private GpsTracker gpsTracker;
    private double Latitude, Longitude;
    private List<Locations> locationData;
    private String mPath;
    /**
     * Joined to the host to form the URL authority, so every endpoint is reached on port 9007.
     */
    private String mPort = ":9007";
    private String ShipmentUrl;
    private EditText mCrateBarcodeEdittext;
    /**
     * Set from the last trip entry's status in a non-success 500 reply and shown in that reply's
     * snackbar.
     */
    private String message;
    private ImageButton mCrateBarcodeButton;
    /**
     * The pairs actually sent in the current post; both the success and the error listener clear
     * it once a reply arrives.
     */
    List<CrateSensors> updatedSensorList;

    private LinearLayout mNotagsLinearLayout, mEnterBarcodeLinearLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_shipment);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        try {
            // Asks for fine location with request code 101 when it is not yet granted; getLocation
            // below runs straight away, without waiting for the user's answer.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        101);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        getLocation();//to get Latitude and Longitude
        applicationSettings = new ApplicationSettings(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(CreateShipment.this);
        // uid and ukey come from app settings and are added to every endpoint as query parameters
        // rather than headers.
        mUid = applicationSettings.getAppSettingString(ApplicationSettings.STRING_UUID);
        mUkey = applicationSettings.getAppSettingString(ApplicationSettings.STRING_UKEY);
        mServerAddress = mPrefs.getString("serverAddress", "");
        // The host and port go in as an encoded authority, so serverAddress must be a bare host
        // with no scheme or path; for host h every endpoint is https with authority h:9007 and a
        // path under api.
        mPath = mServerAddress + mPort;
        mGatewayString = mPrefs.getString("gatewayId", "");
        Username = applicationSettings.getAppSettingString(ApplicationSettings.STRING_LOGIN_USERNAME);
        Phonenumber = applicationSettings.getAppSettingString(ApplicationSettings.STRING_MOBILE_NUMBER);
        // Default gateway text, the login username and mobile number joined by a hyphen; username
        // u and number n give u-n.
        mNewGateway = Username + "-" + Phonenumber;
        // One queue carries the four lookups and the shipment post.
        requestQueue = Volley.newRequestQueue(this);
        crateSensorsList = new ArrayList<>();
        updatedSensorList = new ArrayList<>();

        mSource = findViewById(R.id.Create_Shipment_Source_AutoCompleteTextview);
        mDestination = findViewById(R.id.Create_Shipment_Destination_AutoCompleteTextview);
        mStartDate = findViewById(R.id.Create_Shipment_Date_StartDate);
        mEndDate = findViewById(R.id.Create_Shipment_Date_EndDate);
        mStartTime = findViewById(R.id.Create_Shipment_Time_StartTime);
        mEndTime = findViewById(R.id.Create_Shipment_Time_EndTime);
        mProduct = findViewById(R.id.Create_Shipment_Product_AutoCompleteTextView);
        mGateway = findViewById(R.id.Create_Shipment_Gateway_AutoCompleteTextview);
        mBarcode = findViewById(R.id.Create_Shipment_Enterbarcode_AutoCompleteTextView);
        mBarcodeButton = findViewById(R.id.Create_Shipment_Enterbarcode_ImageButton);
        mBackButton = findViewById(R.id.Create_Shipment_Toolbar_Back);
        mSave = findViewById(R.id.Create_Shipment_Toolbar_Save);
        mAddSensors = findViewById(R.id.Create_Shipment_AddSensor);

        mSourceDropdown = findViewById(R.id.Create_Shipment_Source_ImageButton);
        mDestinationDropdown = findViewById(R.id.Create_Shipment_Destination_ImageButton);
        mProductDropdown = findViewById(R.id.Create_Shipment_Product_ImageButton);
        mGatewayDropdown = findViewById(R.id.Create_Shipment_Gateway_ImageButton);
        mBarcodeDropdown = findViewById(R.id.Create_Shipment_Barcode_ImageButton);

        mNotagsLinearLayout = findViewById(R.id.Create_Shipment_No_Barcode_Layout);
        mEnterBarcodeLinearLayout = findViewById(R.id.Create_Shipment_Enterbarcode_Layout);
        mCrateBarcodeButton = findViewById(R.id.Create_Shipment_EnterCrateID_ImageButton);
        mCrateBarcodeEdittext = findViewById(R.id.Create_Shipment_EnterCrateID_Edittext);
        // Prefilled before the gateway adapter is attached, so the field shows the username-number
        // text until the user types or picks a fetched gateway.
        mGateway.setText(mNewGateway);

        linearLayout = findViewById(R.id.Create_Shipment_Content);
        locationData = new ArrayList<>();
        sensorList = new ArrayList<>();

        LocationStrings = new ArrayList<>();
        ProductStrings = new ArrayList<>();
        GatewayStrings = new ArrayList<>();
        TagStrings = new ArrayList<>();
        Whitelistedtags = new ArrayList<>();
        // The five endpoints differ only in the last path segment and API version; only the trips
        // endpoint uses v2.
        Uri.Builder locationBuilder = new Uri.Builder();
        locationBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")
                .appendPath("v1")
                .appendPath("locations")
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        LocationUrl = locationBuilder.build().toString();

        Uri.Builder productsBuilder = new Uri.Builder();
        productsBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")
                .appendPath("v1")
                .appendPath("products")
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        ProductsUrl = productsBuilder.build().toString();
        Uri.Builder gatewaysBuilder = new Uri.Builder();
        gatewaysBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")
                .appendPath("v1")
                .appendPath("gateways")
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        GatewaysUrl = gatewaysBuilder.build().toString();
        Uri.Builder TagsBuilder = new Uri.Builder();
        TagsBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")
                .appendPath("v1")
                .appendPath("tags")
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        TagsUrl = TagsBuilder.build().toString();
        Uri.Builder shipmentBuilder = new Uri.Builder();
        shipmentBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")
                .appendPath("v2")
                .appendPath("trips")
                .appendQueryParameter("uid", mUid)
                .appendQueryParameter("ukey", mUkey);
        ShipmentUrl = shipmentBuilder.build().toString();

        RecyclerView recyclerView = findViewById(R.id.Create_Shipment_SensorList);

        // The adapter displays crateSensorsList, so any change to that list needs
        // notifyDataSetChanged before the screen matches it.
        mAdapter = new SensorListAdapter(crateSensorsList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Checks run in a fixed order: crate ID present, then sensor ID present, then sensor ID
        // among the fetched tags. An empty crate field is therefore reported even when the sensor
        // ID is also wrong. On success the pair is appended, the list is refreshed and both fields
        // are cleared for the next pair, so one crate ID must be typed again for each sensor.
        mAddSensors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrateSensors crateSensors = new CrateSensors();
                String SensorId = mBarcode.getText().toString();
                if (mCrateBarcodeEdittext.getText().toString().length() != 0) {
                    if (SensorId.length() != 0) {
                        if (TagStrings.contains(SensorId)) {
                            CrateId = mCrateBarcodeEdittext.getText().toString();
                            crateSensors.setSensor_id(mBarcode.getText().toString());
                            crateSensors.setCrate_id(mCrateBarcodeEdittext.getText().toString());
                            crateSensorsList.add(crateSensors);
                            mAdapter.notifyDataSetChanged();
                            mBarcode.setText("");
                            mCrateBarcodeEdittext.setText("");
                        } else {
                            // An unknown sensor clears only the sensor field; the crate ID stays
                            // so the user can scan or type another sensor against it.
                            mBarcode.setText("");
                            Snackbar.make(linearLayout, "SENSOR DOESNT EXIST", Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(linearLayout, "SENSOR ID IS BLANK", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(linearLayout, "CRATE ID IS BLANK", Snackbar.LENGTH_LONG).show();
                }

            }
        });
        // One dialog shared by the save flow and every reply handler; touches outside it do not
        // close it.
        CreateShipmentProgressDialog = new ProgressDialog(this);
        CreateShipmentProgressDialog.setCanceledOnTouchOutside(false);
        // Defaults are today as start date, tomorrow as end date, and the current time for both
        // times; at 14:30:10 both time fields read 14:30:10.
        Calendar calendar = Calendar.getInstance();
        Zone = calendar.getTimeZone().getID();
        Date currentDate = calendar.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        mSelectedStartdate = dateFormat.format(currentDate);
        mStartDate.setText(mSelectedStartdate);
        // Calendar.add rolls the month and year as needed, so on the last day of a month the end
        // date is the first of the next month.
        calendar.add(Calendar.DATE, 1);
        mSelectedEnddate = dateFormat.format(calendar.getTime());
        mEndDate.setText(mSelectedEnddate);
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        mSelectedStarttime = timeFormat.format(new Date());
        mSelectedEndtime = timeFormat.format(new Date());
        mStartTime.setText(mSelectedStarttime);
        mEndTime.setText(mSelectedEndtime);
        // Getdata only queues the requests, so Setdata runs while all four lists are still empty;
        // the adapters are created over those same list objects, which the replies fill later.
        Getdata();
        Setdata();

        mAdapter.notifyDataSetChanged();

        // Both scan buttons start the same scanner with autofocus and the camera scan type; only
        // the request code differs, and that code decides which field receives the result.
        mCrateBarcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // launch barcode activity.
                    Intent intent = new Intent(CreateShipment.this, BarcodeCaptureActivity.class);
                    intent.putExtra("AutoFocus", true);
                    intent.putExtra("scanType", "cam");
                    startActivityForResult(intent, RC_CRATE_BARCODE_CAPTURE);

                }
         });
        mBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launch barcode activity.
                Intent intent = new Intent(CreateShipment.this, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("scanType", "cam");
                startActivityForResult(intent, RC_BARCODE_CAPTURE);

            }
        });

        // Save first asks for confirmation. The progress dialog is only configured here;
        // SendShipmentData shows it once at least one pair is ready to post.
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateShipmentProgressDialog.setMessage("Loading...");
                CreateShipmentProgressDialog.setCanceledOnTouchOutside(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateShipment.this);
                builder.setMessage("Are you sure ?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CrateSensors crateSensors = new CrateSensors();
                        String SensorId = mBarcode.getText().toString();
                        // Pairs already added with "+" are saved as they are when no new pair is typed.
                        if (mCrateBarcodeEdittext.getText().toString().length() == 0 && SensorId.length() == 0 && !crateSensorsList.isEmpty()) {
                            // Posting here uses only the pairs already in the list, since the
                            // typed fields are empty.
                            SendShipmentData();
                        } else if (mCrateBarcodeEdittext.getText().toString().length() != 0) {
                            if (SensorId.length() != 0) {
                                if (TagStrings.contains(SensorId)) {
                                    // The typed pair is validated as the add button does and
                                    // appended to crateSensorsList before posting, but here the
                                    // fields are not cleared and the adapter is not notified.
                                    crateSensors.setSensor_id(mBarcode.getText().toString());
                                    crateSensors.setCrate_id(mCrateBarcodeEdittext.getText().toString());
                                    crateSensorsList.add(crateSensors);
                                    if (crateSensorsList != null || crateSensorsList.size() != 0) {
                                        SendShipmentData();
                                    }
                                } else {
                                    mBarcode.setText("");
                                    Snackbar.make(linearLayout, "SENSOR DOESNT EXIST", Snackbar.LENGTH_LONG).show();
                                }

                            } else {
                                Snackbar.make(linearLayout, "SENSOR ID IS BLANK", Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            // Also reached when both fields are empty and no pair has been added
                            // yet, because the first branch requires a non-empty list.
                            Snackbar.make(linearLayout, "CRATE ID IS BLANK", Snackbar.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton("CANCEL", null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The picker opens on today, not on the date already chosen.
        mStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                TimeZone tz = calendar.getTimeZone();
                Log.d("TimeZone", "" + tz.getID());
                mYear = calendar.get(Calendar.YEAR);
                mMonth = calendar.get(Calendar.MONTH);
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(CreateShipment.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, hence month + 1, and nothing is
                        // zero-padded: month index 2 with day 5 gives year-3-5, while the onCreate
                        // default uses yyyy-MM-dd padding.
                        mSelectedStartdate = year + "-" + (month + 1) + "-" + dayOfMonth;
                        mStartDate.setText(mSelectedStartdate, TextView.BufferType.EDITABLE);
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();

            }
        });
        mEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                mYear = calendar.get(Calendar.YEAR);
                mMonth = calendar.get(Calendar.MONTH);
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(CreateShipment.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        mSelectedEnddate = year + "-" + (month + 1) + "-" + dayOfMonth;
                        mEndDate.setText(mSelectedEnddate, TextView.BufferType.EDITABLE);
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();

            }
        });

        // The dialog is set to 12-hour display, yet onTimeSet still delivers hourOfDay as 0 to 23;
        // mSecond is read from the calendar, but the chosen time always ends in 00 seconds.
        mStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                mHour = calendar.get(Calendar.HOUR_OF_DAY);
                mMinute = calendar.get(Calendar.MINUTE);
                mSecond = calendar.get(Calendar.SECOND);

                TimePickerDialog timePickerDialog = new TimePickerDialog(CreateShipment.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
                        // Hours and minutes are not padded, so 9 and 5 give 9:5:00 instead of the
                        // 09:05:00 the onCreate default would show.
                        mSelectedStarttime = hourOfDay + ":" + minutes + ":00";
                        mStartTime.setText(mSelectedStarttime);
                    }
                }, mHour, mMinute, false);
                timePickerDialog.show();
            }
        });


        // Same as the start time: unpadded hour and minute, seconds fixed at 00, picker opening on
        // the current time.
        mEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                mHour = calendar.get(Calendar.HOUR_OF_DAY);
                mMinute = calendar.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(CreateShipment.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
                        mSelectedEndtime = hourOfDay + ":" + minutes + ":00";
                        mEndTime.setText(mSelectedEndtime);
                    }
                }, mHour, mMinute, false);
                timePickerDialog.show();

            }
        });
        // Leaving needs the snackbar's YES action while it is still shown; the action starts
        // MainActivity without calling finish, so this activity stays on the back stack.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar snackbar = Snackbar.make(linearLayout, "Are you sure you want to go back?", Snackbar.LENGTH_LONG).setAction("YES", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(CreateShipment.this, "NO SHIPMENT CREATED", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(CreateShipment.this, MainActivity.class));
                    }
                });
                snackbar.show();
            }
        });
    }

    /**
     * Returns the position of the smallest value, keeping the first one on ties because only a
     * strictly smaller value moves the index; {5.0, 2.0, 2.0} gives 1. An empty array throws on
     * number[0].
     */
    public int getIndex(double[] number) {
        double min = number[0];
        int index = 0;
        for (int i = 0; i < number.length; i++) {
            if (min > number[i]) {
                Log.d("inside", "" + i);
                index = i;
                min = number[i];
            }
        }

        return index;
    }

    /**
     * Finds the index in locationData of the location nearest to startpoint, using the
     * straight-line distance in metres from Location.distanceTo. Needs startpoint from a
     * successful getLocation and at least one entry in locationData, or the call throws.
     */
    public int setLocation() {
        double[] difference = new double[locationData.size()];
        for (int i = 0; i < locationData.size(); i++) {
            Locations locations = locationData.get(i);
            Location endpoint = new Location("EndPoint");
            endpoint.setLatitude(locations.getLocation_latitude());
            endpoint.setLongitude(locations.getLocation_longitude());
            difference[i] = startpoint.distanceTo(endpoint);
            Log.d("distance", "" + difference[i]);
        }

        return getIndex(difference);
    }

    /**
     * Reads the position once from GpsTracker. When it cannot get one it shows the tracker's
     * settings alert and leaves Latitude, Longitude and startpoint unchanged, so startpoint stays
     * null on a first failure.
     */
    public void getLocation() {
        gpsTracker = new GpsTracker(CreateShipment.this);
        if (gpsTracker.canGetLocation()) {
            Latitude = gpsTracker.getLatitude();
            Longitude = gpsTracker.getLongitude();
            startpoint = new Location("CurrentLocation");
            startpoint.setLatitude(Latitude);
            startpoint.setLongitude(Longitude);
            Log.d("location", "Latitude :" + Latitude + "Longitude :" + Longitude);
        } else {
            gpsTracker.showSettingsAlert();
        }

    }

    /**
     * Threshold 1 makes suggestions appear after one typed character, and each dropdown button
     * shows the whole list on demand. The lists are usually still empty when this runs, so what
     * the dropdowns offer depends on the lookups having answered by then.
     */
    private void Setdata() {
        // Source and destination get separate adapters over the same LocationStrings, so both
        // offer the same location names.
        ArrayAdapter<String> sourceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, LocationStrings);
        mSource.setAdapter(sourceAdapter);
        mSource.setThreshold(1);
        mSourceDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSource.showDropDown();
            }
        });

        ArrayAdapter<String> destinationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, LocationStrings);
        mDestination.setAdapter(destinationAdapter);
        mDestination.setThreshold(1);
        mDestinationDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDestination.showDropDown();
            }
        });

        ArrayAdapter<String> productAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, ProductStrings);
        mProduct.setAdapter(productAdapter);
        mProduct.setThreshold(1);
        mProductDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProduct.showDropDown();
            }
        });

        // Typing in the gateway field filters the fetched gateway_id values; the prefilled
        // username-number text is sent unless the user replaces it.
        ArrayAdapter<String> gatewayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, GatewayStrings);
        mGateway.setAdapter(gatewayAdapter);
        mGateway.setThreshold(1);
        mGatewayDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGateway.showDropDown();
            }
        });

        ArrayAdapter<String> barcodeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, TagStrings);
        mBarcode.setAdapter(barcodeAdapter);
        mBarcode.setThreshold(1);
        mBarcodeDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no tags fetched the dropdown would have nothing to show, so a snackbar says
                // so instead; a failed tags lookup also lands here.
                if (TagStrings.size() == 0) {
                    Snackbar.make(linearLayout, "NO TAGS AVAILABLE", Snackbar.LENGTH_LONG).show();
                } else {
                    mBarcode.showDropDown();
                }
            }
        });
    }


    /**
     * Builds a Shipments object from the form and the current pairs and posts it to the trips
     * endpoint. With no pairs it only shows a snackbar and sends nothing; the save handler calls
     * it only after a list check or after appending a pair.
     */
    private void SendShipmentData() {
        Shipments shipments = new Shipments();

        // Date and time are joined with T: year-3-5 with 9:5:00 gives year-3-5T9:5:00. This
        // string, with Zone, is what Utils.tsToSec8601 converts.
        String Starttime = mSelectedStartdate + "T" + mSelectedStarttime;
        String EndTime = mSelectedEnddate + "T" + mSelectedEndtime;

        mSelectedSource = mSource.getText().toString();
        mSelectedDestination = mDestination.getText().toString();
        // intValue narrows each converted value to int before it is stored in the long fields and
        // sent.
        departureDate = Utils.tsToSec8601(Starttime, Zone).intValue();
        arrivalDate = Utils.tsToSec8601(EndTime, Zone).intValue();
        mSelectedProduct = mProduct.getText().toString();
        mSelectedGateway = mGateway.getText().toString();
        // a copy: the user's pairs stay on the screen when the server refuses them
        updatedSensorList = new ArrayList<>(crateSensorsList);
        Log.d("CreateShipment", Starttime);
        Log.d("CreateShipment", EndTime);
        Log.d("CreateShipment", mSelectedStartdate);
        Log.d("CreateShipment", mSelectedEnddate);

        if (updatedSensorList.size() != 0) {
            // Shown here and closed by whichever reply handler runs; on the RecordKeyFetch path it
            // stays up until onWhitelistFetched.
            CreateShipmentProgressDialog.show();
            shipments.setSource(mSelectedSource);
            shipments.setDestination(mSelectedDestination);
            shipments.setDepartureDate(departureDate);
            shipments.setArrivalDate(arrivalDate);
            shipments.setProduct(mSelectedProduct);
            shipments.setGateway(mSelectedGateway);
            shipments.setContainer_id(mSelectedContainer);
            shipments.setCrateSensors(updatedSensorList);
            Log.d("shipList", updatedSensorList.size() + " ");

            // Gson turns the model into JSON text, so the Shipments field names become the JSON
            // keys; the text is parsed again into a JSONObject because JsonObjectRequest takes
            // one. A parse failure leaves the request body null.
            String jsonShipment = new Gson().toJson(shipments);
            JSONObject jsonObjectShipment = null;
            try {
                jsonObjectShipment = new JSONObject(jsonShipment);
                System.out.println(jsonObjectShipment);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Branches on the status string first and then on statusCode. Success with 200 goes on
            // to attach sensors; success with 500 shows the server message and keeps the form; any
            // other code returns to the main screen. A non-success status is handled in the else
            // branch further down.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ShipmentUrl, jsonObjectShipment, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("CreateShipment", "onResponse: " + response.toString());
                    // The posted snapshot has served its purpose once any reply arrives, whatever
                    // the outcome.
                    updatedSensorList.clear();

                    try {
                        String st = response.getString("status");
                        Log.d("CreateShipment", "onResponse: " + st);

                        if (st.equalsIgnoreCase("success")) {
                            int statusCode = response.getInt("statusCode");

                            if (statusCode == 200) {

                                // Kept for the graph screen, which receives it through
                                // onWhitelistFetched.
                                TripId = response.getString("tripId");
                                // The main screen's tabs show the new shipment.
                                LocalBroadcastManager.getInstance(CreateShipment.this).sendBroadcast(new Intent("Shipment_Created"));
                                if (response.has("trip")) {
                                    // trip is read as a string and parsed again, which works
                                    // whether the server sends an array or a string holding one.
                                    JSONArray trip = new JSONArray(response.getString("trip"));
                                    for (int i = 0; i < trip.length(); i++) {
                                        // An entry with sid -1 was not attached, and its status
                                        // text is shown instead; only entries with another sid go
                                        // into sensorList.
                                        if (!trip.getJSONObject(i).getString("sid").equals("-1")) {
                                            SensorList list = new SensorList();
                                            if (trip.getJSONObject(i).get("sensor_id") != null) {
                                                String id = trip.getJSONObject(i).getString("sensor_id");
                                                list.setSensor_Id(id);
                                            }
                                            if (trip.getJSONObject(i).get("sensor_mac_id") != null) {
                                                String mac = trip.getJSONObject(i).getString("sensor_mac_id");
                                                list.setSensor_Mac(mac);
                                            }
                                            sensorList.add(list);
                                        } else {
                                            String status = trip.getJSONObject(i).getString("status");
                                            if (status != null) {
                                                Snackbar.make(linearLayout, status, Snackbar.LENGTH_LONG).show();
                                            } else {
                                                Snackbar.make(linearLayout, "Sensor is already mapped to a trip ", Snackbar.LENGTH_LONG).show();
                                            }
                                        }

                                    }
                                    // Only the first attached sensor is used from here on; entries
                                    // [sid -1, sensor A, sensor B] give A.
                                    if (sensorList.size() != 0) {

                                        Log.d("CreateShipment", "inside the sensor list loop");
                                        SensorMac = sensorList.get(0).getSensor_Mac();
                                        SensorName = sensorList.get(0).getSensor_Id();
                                        // the graph's crate is the one this sensor was paired with
                                        for (CrateSensors pair : crateSensorsList) {
                                            // If that sensor appears in several pairs, the loop
                                            // does not stop early, so the last matching pair sets
                                            // CrateId.
                                            if (pair.getSensor_id().equals(SensorName)) CrateId = pair.getCrate_id();
                                        }
                                        // Both MAC and ID must be non-empty to start the fetch.
                                        // The return skips the failure toast below and leaves the
                                        // progress dialog open for onWhitelistFetched to close.
                                        if (!SensorMac.equals("") && !SensorName.equals("")) {
                                            new RecordKeyFetch(CreateShipment.this).execute((Void) null);
                                            return;
                                        }
                                    }
                                }
                                // no "trip", or none of its sensors could be attached
                                CreateShipmentProgressDialog.cancel();
                                Toast.makeText(CreateShipment.this, "Failed to Attach Sensor to the trip", Toast.LENGTH_LONG).show();
                                startActivity(new Intent(CreateShipment.this, MainActivity.class));
                                finish();

                            } else if (statusCode == 500) {
                                // Unlike the other failures, this one keeps the user on the form
                                // with the pairs list unchanged, so the pairs can be edited and
                                // saved again.
                                CreateShipmentProgressDialog.cancel();
                                String message = response.getString("message");
                                Snackbar.make(linearLayout, "Sensor " + message, Snackbar.LENGTH_LONG).show();
                            } else {
                                CreateShipmentProgressDialog.cancel();
                                Toast.makeText(CreateShipment.this, "Shipment creation failed. please retry later", Toast.LENGTH_LONG).show();
                                startActivity(new Intent(CreateShipment.this, MainActivity.class));
                                finish();

                            }
                        } else {
                            CreateShipmentProgressDialog.cancel();
                            int statusCode = response.getInt("statusCode");
                            // For a 500 with trip entries the loop keeps only the last entry's
                            // status, so two entries with statuses s1 and s2 show Sensor s2;
                            // without trip the app returns to the main screen.
                            if (statusCode == 500) {

                                if (response.has("trip")) {
                                    JSONArray trip = new JSONArray(response.getString("trip"));
                                    for (int i = 0; i < trip.length(); i++) {

                                        message = trip.getJSONObject(i).getString("status");

                                    }
                                    if (message != null) {
                                        Snackbar.make(linearLayout, "Sensor " + message, Snackbar.LENGTH_LONG).show();
                                    } else {
                                        String serverMessage = response.getString("message");
                                        Snackbar.make(linearLayout, "Sensor " + serverMessage, Snackbar.LENGTH_LONG).show();
                                    }

                                } else {
                                    CreateShipmentProgressDialog.cancel();
                                    Toast.makeText(CreateShipment.this, "Failed to Attach Sensor to the trip", Toast.LENGTH_LONG).show();
                                    startActivity(new Intent(CreateShipment.this, MainActivity.class));
                                    finish();
                                }
                            } else {
                                Toast.makeText(CreateShipment.this, "Shipment creation failed. please retry later", Toast.LENGTH_LONG).show();
                                startActivity(new Intent(CreateShipment.this, MainActivity.class));
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        // Any missing key or malformed trip lands here, including a missing status
                        // or statusCode, and the app returns to the main screen after a
                        // read-failure toast.
                        e.printStackTrace();
                        CreateShipmentProgressDialog.cancel();
                        Toast.makeText(CreateShipment.this, "Failed to Read Server data. please retry later", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(CreateShipment.this, MainActivity.class));
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Each error type leads back to the main screen. The general failure toast is
                    // queued first and the type-specific toast after it.
                    updatedSensorList.clear();
                    CreateShipmentProgressDialog.cancel();
                    Toast.makeText(CreateShipment.this.getApplicationContext(), "Shipment creation failed. Please retry", Toast.LENGTH_LONG).show();
                    // NetworkError also covers the no-connection case in this library, while
                    // TimeoutError is a separate class and is tested next.
                    if (error instanceof NetworkError) {
                        Toast.makeText(CreateShipment.this, "Unable to connect , please check your connection status", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(CreateShipment.this, MainActivity.class));
                        finish();

                    } else if (error instanceof TimeoutError) {
                        Toast.makeText(CreateShipment.this, "Connection Timed out , please check your connection status", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(CreateShipment.this, MainActivity.class));
                        finish();
                    } else {
                        Toast.makeText(CreateShipment.this.getApplicationContext(), "Shipment creation failed. Please retry", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(CreateShipment.this, MainActivity.class));
                        finish();
                    }

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }


                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };

            // 10 s first timeout, up to 2 retries, backoff 2.0: each retry adds the current
            // timeout times 2, giving 10 s, 30 s, then 90 s. So one save can send the POST up to
            // three times.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0f));
            requestQueue.add(jsonObjectRequest);
        } else {
            Snackbar.make(linearLayout, "NO TAGS ASSIGNED TO THIS SHIPMENT", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Queues four independent GET requests. Each success listener expects a status of success and
     * a data array, and appends one field per element to its list: lname, pname, gateway_id, cid.
     * A failed or non-success reply leaves its list empty; an error with a message shows that
     * message in a short toast.
     */
    private void Getdata() {

        StringRequest LocationStringRequest = new StringRequest(Request.Method.GET, LocationUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                            String data = jsonObject.getString("data");
                            JSONArray jsonArray = new JSONArray(data);
                            Log.d("LocationJsonArray", jsonArray.toString());
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    LocationStrings.add(jsonArray.getJSONObject(i).getString("lname"));

                                    Log.d("LocationStrings", LocationStrings.toString());
                                }
                                try {
                                    // The first location prefills Source and the second
                                    // Destination. With exactly one location, get(1) throws after
                                    // Source is set, and the outer catch logs it.
                                    if (LocationStrings.size() != 0) {
                                        Log.d("seed", "inside");
                                        mSource.setText(LocationStrings.get(0));
                                        mDestination.setText(LocationStrings.get(1));

                                    }

                                } catch (NullPointerException e) {
                                    e.printStackTrace();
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
                // An error whose message is null or empty shows nothing, so that lookup fails
                // without any notice.
                if (!TextUtils.isEmpty(error.getMessage())) {
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        StringRequest ProductStringRequest = new StringRequest(Request.Method.GET, ProductsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                            String data = jsonObject.getString("data");
                            JSONArray jsonArray = new JSONArray(data);
                            Log.d("ProductJsonArray", jsonArray.toString());
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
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
                if (!TextUtils.isEmpty(error.getMessage())) {
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        StringRequest GatewayStringRequest = new StringRequest(Request.Method.GET, GatewaysUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                            String data = jsonObject.getString("data");
                            JSONArray jsonArray = new JSONArray(data);
                            Log.d("GatewayJsonArray", jsonArray.toString());
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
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
                if (!TextUtils.isEmpty(error.getMessage())) {
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        StringRequest TagStringRequest = new StringRequest(Request.Method.GET, TagsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                            String data = jsonObject.getString("data");
                            JSONArray jsonArray = new JSONArray(data);
                            Log.d("TagJsonArray", jsonArray.toString());
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // These cid values are the only sensor IDs the add and save
                                    // handlers accept.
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
                if (!TextUtils.isEmpty(error.getMessage())) {
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The order in which requests are added does not fix the order of the replies; each
        // listener runs on the main thread when its own reply comes in.
        requestQueue.add(LocationStringRequest);
        requestQueue.add(ProductStringRequest);
        requestQueue.add(GatewayStringRequest);
        requestQueue.add(TagStringRequest);
    }

    /**
     * Routes a successful scan by request code: the sensor scanner fills the sensor field and the
     * crate scanner fills the crate ID field, and other codes go to the superclass. The scanner
     * must return CommonStatusCodes.SUCCESS with a Barcode parcelable stored under the key
     * Barcode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // displayValue is placed in the field as it is; the tag check runs only when
                    // the pair is added or saved.
                    final Barcode barcode = data.getParcelableExtra("Barcode");

                    Log.d("barcodeValue", barcode.displayValue);
                    mBarcode.setText(barcode.displayValue);
                } else Log.d("barcode", "No barcode captured, intent data is null");
            }
        } else if (requestCode == RC_CRATE_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    final Barcode barcode = data.getParcelableExtra("Barcode");

                    Log.d("barcodeValue", barcode.displayValue);
                    mCrateBarcodeEdittext.setText(barcode.displayValue);
                } else Log.d("barcode", "No barcode captured, intent data is null");
            } else Log.d("barcode", "No barcode captured, intent data is null");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Called once the key fetch finishes. True with the graph-view setting on opens GraphActivity;
     * true with the setting off, or false, returns to the main screen. Every branch closes the
     * progress dialog, and each one finishes this activity unless starting the graph screen
     * throws.
     */
    @Override
    public void onWhitelistFetched(boolean status) {
        if (status) {
            CreateShipmentProgressDialog.cancel();


            // The four extras come from the first attached sensor in the post response, its paired
            // crate and the new trip ID.
            if (applicationSettings.getAppSettingBoolean(ApplicationSettings.BOOL_GRAPH_VIEW)) {
                try {
                    Intent graphActivity = new Intent(CreateShipment.this, GraphActivity.class);
                    graphActivity.putExtra("MACID", SensorMac);
                    graphActivity.putExtra("NAME", SensorName);
                    graphActivity.putExtra("CRATEID", CrateId);
                    graphActivity.putExtra("TRIPID", TripId);

                    startActivity(graphActivity);
                    finish();

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                CreateShipmentProgressDialog.cancel();
                startActivity(new Intent(CreateShipment.this, MainActivity.class));
                finish();
            }
        } else {
            CreateShipmentProgressDialog.cancel();
            startActivity(new Intent(CreateShipment.this, MainActivity.class));
            finish();
        }


    }
}
