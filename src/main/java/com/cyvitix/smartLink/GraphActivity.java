/*
 * Records the temperature of one tag during a trip. After Start, local "MtagProbeAdv" broadcasts
 * from the tag whose address matches the MACID extra are plotted against a sample counter, and an
 * exponential moving average flags when the reading has settled. Stop, Back or the settled prompt
 * end the trip by posting to the server's endTrip endpoint, and confirming Stop also stores a
 * GraphData record in the local database. On a success status RecordKeyFetch runs, and its
 * callback onWhitelistFetched returns to MainActivity. Closing the screen while recording also
 * ends the trip.
 */
package com.cyvitix.smartLink;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.Series;
import com.cyvitix.gateway_library.utility.cloud.CloudInterface;
import com.cyvitix.gateway_library.utility.database.DatabaseHandler;
import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Interface.GpsTracker;
import com.cyvitix.smartLink.Model.GraphData;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the whitelist callback so RecordKeyFetch can report back after the server accepts the
 * trip end.
 */
public class GraphActivity extends AppCompatActivity implements RecordKeyFetch.FetchWhitelistListener {

    private final Handler handler = new Handler();
    private TagLinkService mBoundService;
    private ApplicationSettings applicationSettings;
    private IntentFilter filter;
    private TextView mDeviceName, mTimestamp;
    private ImageButton mStart;
    private ImageButton mStop;
    private String Zone;
    private String TRIPID;
    private String CRATEID;
    private String NAME;
    private String mServerAddress;
    /**
     * Appended to the stored server address to form the authority of the endTrip URL.
     */
    private String mPort = ":9007";
    private String mPath;
    private SharedPreferences mPrefs;
    private String MACID;
    private String Endtripsurl;
    private String mUid;
    private String mUkey;
    private JSONObject jObj, EndjObj;
    private ProgressDialog progressDialog;
    private String SCANTYPE = "Graph";
    private LinearLayout mOverlay;
    private StringRequest EndTripRequest;
    private BroadcastReceiver receiver;
    private RequestQueue requestQueue;
    private CloudInterface ci;
    private GpsTracker gpsTracker;
    private double Start_latitude, Start_longitude, End_latitude, End_longitude;
    private Runnable mDataThread;
    private LineGraphSeries<DataPoint> series;
    private LineGraphSeries<DataPoint> trendSeries;
    private List<Series> seriesList;
    private LinearLayout mTempLayout;
    private TextView mTempTextView;
    private Snackbar endtripsnackbar;
    private Snackbar snackbar;
    private LinearLayout linearLayout;
    private Boolean scrolltoend;
    /**
     * Sample counter used as each point's x value; it only grows, by one per accepted reading.
     */
    private int GraphXaxisvalue = 0;
    private DatabaseHandler databaseHandler;
    /**
     * Latest reading, its moving average and their absolute gap; trend starts at 0, so it needs
     * many samples to climb toward the first readings.
     */
    private float trend = 0, temp = 0, difference = 0;
    private GraphData graphData;
    /**
     * True while the settled snackbar is on screen, so it is shown once per settling and dismissed
     * once when the gap widens.
     */
    private Boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_graph);

        databaseHandler = new DatabaseHandler(this);
        requestQueue = Volley.newRequestQueue(this);
        // Starts with nulls and zeros; the start date is set on Start and the remaining fields
        // when Stop is confirmed.
        graphData = new GraphData(null, null, null, 0, 0, 0, 0, 0, 0, 0, 0);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Loading...");
        applicationSettings = new ApplicationSettings(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mUid = applicationSettings.getAppSettingString(ApplicationSettings.STRING_UUID);
        mUkey = applicationSettings.getAppSettingString(ApplicationSettings.STRING_UKEY);
        mServerAddress = mPrefs.getString("serverAddress", "");
        // Server address plus the fixed port; endTrip uses it as an already-encoded authority.
        mPath = mServerAddress + mPort;

        mDeviceName = findViewById(R.id.Scanner_Toolbar_Device_Name);
        mTimestamp = findViewById(R.id.Scanner_Toolbar_Timestamp);
        mStart = findViewById(R.id.Scanner_Toolbar_Start);
        mStop = findViewById(R.id.Scanner_Toolbar_Stop);

        linearLayout = findViewById(R.id.GraphActivity_LinearLayout);
        mOverlay = findViewById(R.id.overlay);

        // The toolbar timestamp is taken once, when the screen is created.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy hh:mm a");
        String ts = format.format(new Date()); // Timestamp

        filter = new IntentFilter();
        filter.addAction("MtagProbeAdv");

        Intent intent = getIntent();
        if (intent != null) {
            // Extras name the tag address, its display name, the trip and the crate; any missing
            // extra stays null.
            MACID = intent.getStringExtra("MACID");
            NAME = intent.getStringExtra("NAME");
            TRIPID = intent.getStringExtra("TRIPID");
            CRATEID = intent.getStringExtra("CRATEID");

        } else {
            Log.d("clientId", "null");
        }
        Log.d("GraphActivity", "CloudInterface");

        ci = new CloudInterface(GraphActivity.this);

        jObj = new JSONObject();
        EndjObj = new JSONObject();

        try {
            // clientId goes into EndjObj only for a non-empty NAME; otherwise the user is told to
            // go back, but the screen stays open.
            if (NAME != null && !NAME.equals("")) {
                EndjObj.put("clientId", NAME);
            } else {
                Toast.makeText(getApplicationContext(), "Please go to previous screen and try again", Toast.LENGTH_LONG).show();
            }
            Log.d("barcodeObj", EndjObj + " ");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOverlay.setVisibility(View.GONE);
            }
        });

        mDeviceName.setText(NAME);
        mTimestamp.setText(ts);

        // Update the toolbar
        Toolbar toolbar = findViewById(R.id.Scanner_Toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Scanner");
        toolbar.setSubtitle(NAME);


        mTempLayout = findViewById(R.id.temperatureLayout);
        mTempTextView = findViewById(R.id.tempertureText);
        // Hidden until the first sample from the matching tag arrives.
        mTempLayout.setVisibility(View.GONE);

        NumberFormat numberFormat = NumberFormat.getInstance();
        // Axis labels show at most one decimal, so 12.34 is drawn as 12.3.
        numberFormat.setMaximumIntegerDigits(3);
        numberFormat.setMaximumFractionDigits(1);

        //initialise graph
        final GraphView graphView = findViewById(R.id.GraphActivity_graphview);
        graphView.getViewport().setScalable(true);
        graphView.getViewport().setScrollable(true);
        // The window is fixed at x 0 to 100 and y -20 to 60 instead of being fitted to the data;
        // scrolling and scaling let the user move it.
        graphView.getViewport().setXAxisBoundsManual(true);
        graphView.getViewport().setYAxisBoundsManual(true);
        graphView.getViewport().setMaxY(60);
        graphView.getViewport().setMinY(-20);
        graphView.getViewport().setMinX(0);
        graphView.getViewport().setMaxX(100);
        graphView.onDataChanged(false, false);
        graphView.getLegendRenderer().setMargin(10);
        graphView.getLegendRenderer().setTextSize(50f);
        graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(numberFormat, numberFormat));
        graphView.getGridLabelRenderer().setVerticalAxisTitleTextSize(3);
        graphView.getGridLabelRenderer().setHorizontalAxisTitleTextSize(20);
        graphView.getLegendRenderer().setVisible(true);
        graphView.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);
        graphView.getGridLabelRenderer().setPadding(40);
        graphView.getGridLabelRenderer().setTextSize(40f);
        series = new LineGraphSeries<>();
        series.setTitle("Temperature");
        series.setAnimated(true);
        series.setColor(Color.BLACK);
        series.setDrawBackground(true);
        series.setThickness(5);
        series.setDrawAsPath(true);
        trendSeries = new LineGraphSeries<>();
        trendSeries.setTitle("Trend");
        trendSeries.setAnimated(true);
        trendSeries.setColor(Color.GRAY);
        trendSeries.setThickness(3);
        trendSeries.setDrawAsPath(true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0.0f));

        graphView.addSeries(series);
        // Listens for the data to be updated
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("MtagProbeAdv".equals(intent.getAction())) {

                    QTagData tagsensor = intent.getParcelableExtra("MtagSensorExtra"); // Parcelable sensor data

                    if (tagsensor != null) {
                        Log.d("addressGraph", tagsensor.getDeviceAddress());
                        // Broadcasts from other tags are ignored; only the device chosen on the
                        // previous screen is plotted.
                        if (tagsensor.getDeviceAddress().equals(MACID)) {
                            mTempLayout.setVisibility(View.VISIBLE);

                            GraphXaxisvalue++;
                            // The temperature arrives as a string, and a non-numeric value makes
                            // parseFloat throw NumberFormatException out of onReceive.
                            temp = Float.parseFloat(tagsensor.getTemperature());
                            // Up to 100 samples fit the initial 0 to 100 window; from sample 101
                            // on, appendData scrolls to keep the newest point in view.
                            if (GraphXaxisvalue <= 100) {
                                scrolltoend = false;
                            } else {
                                scrolltoend = true;
                            }

                            mTempTextView.setText(temp + "°");

                            // 100000 is the number of points kept before the oldest are dropped.
                            series.appendData(new DataPoint(GraphXaxisvalue, temp), scrolltoend, 100000);
                            // Exponential moving average that gives each new reading a weight of
                            // 1/50: with trend 0 and temp 20 the result is 20/50 = 0.4, and a
                            // steady 20 then closes the remaining gap by 2% per sample.
                            trend = (temp + (49 * trend)) / 50;
                            difference = Math.abs(temp - trend);
                            trendSeries.appendData(new DataPoint(GraphXaxisvalue, trend), scrolltoend, 100000);
                            // Only the temperature is bold: the span starts after the fixed
                            // heading and ends at the builder's current length.
                            SpannableStringBuilder htmlAsSpanned = new SpannableStringBuilder();
                            htmlAsSpanned.append("TEMPERATURE HAS SETTLED AT");
                            int s = htmlAsSpanned.length();
                            htmlAsSpanned.append(" " + temp + "°");
                            htmlAsSpanned.setSpan(new StyleSpan(Typeface.BOLD), s, htmlAsSpanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            htmlAsSpanned.append("\nYOU CAN STOP THE RECORDING");
                            // Built for every sample but shown only when the reading has settled;
                            // its OK action stops listening and ends the trip without storing
                            // GraphData.
                            Snackbar settled = Snackbar.make(linearLayout, htmlAsSpanned, Snackbar.LENGTH_INDEFINITE)
                                    .setAction("OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LocalBroadcastManager.getInstance(GraphActivity.this).unregisterReceiver(receiver);
                                            Snackbar.make(linearLayout, "STOPPING SCAN...", Snackbar.LENGTH_LONG).show();
                                            mStop.setVisibility(View.GONE);
                                            mStart.setVisibility(View.VISIBLE);
                                            endTrip();
                                            progressDialog.show();
                                        }
                                    });
                            // Settled means within 0.5 of the average: temp 20.3 with trend 20.0
                            // gives 0.3 and shows the prompt, while 20.8 gives 0.8 and hides it.
                            if (difference <= 0.5) {
                                if (!isActive) {
                                    // the shown one, which the temperature moving away dismisses
                                    snackbar = settled;
                                    snackbar.show();
                                    isActive = true;
                                }
                            } else if (isActive) {
                                snackbar.dismiss();
                                isActive = false;

                            }
                        }
                    }
                }
            }
        };

        // Start of trip
        mStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStartLocation();
                // Arguments are evaluated left to right, so getDateTime sets Zone before Zone is
                // passed; intValue truncates the value Utils returns.
                graphData.setStartDate(Utils.tsToSec8601(getDateTime(), Zone).intValue());
                // Registering here starts the flow of samples into the receiver.
                LocalBroadcastManager.getInstance(GraphActivity.this).registerReceiver(receiver, filter);
                Snackbar.make(linearLayout, "STARTING SCAN...", Snackbar.LENGTH_LONG).show();

                mStart.setVisibility(View.GONE);
                mStop.setVisibility(View.VISIBLE);
            }
        });

        // End of trip
        mStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // End coordinates are read when Stop is tapped, before the user confirms.
                getEndLocation();
                endtripsnackbar = Snackbar.make(linearLayout, "Are you sure you want to end the shipment", Snackbar.LENGTH_INDEFINITE)
                        .setAction("YES", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                {
                                    // The fields are filled only when all three ids came in the
                                    // intent; otherwise the record keeps its start date and the
                                    // nulls and zeros it was built with.
                                    if (CRATEID != null && MACID != null && NAME != null) {
                                        graphData.setCrate_id(CRATEID);
                                        graphData.setDeviceId(MACID);
                                        graphData.setSensorId(NAME);
                                        graphData.setFinalTemp(temp);
                                        graphData.setTempTrend(trend);
                                        graphData.setStartLocationLatitude(Start_latitude);
                                        graphData.setStartLocationLongitude(Start_longitude);
                                        graphData.setEndLocationLatitude(End_latitude);
                                        graphData.setEndLocationLongitude(End_longitude);
                                        graphData.setEndDate(Utils.tsToSec8601(getDateTime(), Zone).intValue());


                                    }
                                    if (graphData != null) {
                                        // The record is stored locally before the server call, so
                                        // it is kept even if endTrip fails.
                                        databaseHandler.addGraphData(graphData, GraphActivity.this);
                                    }
                                    Snackbar.make(linearLayout, "STOPPING SCAN...", Snackbar.LENGTH_LONG).show();
                                    mStop.setVisibility(View.GONE);
                                    mStart.setVisibility(View.VISIBLE);
                                    endTrip();
                                    // The dialog stays up until onWhitelistFetched or
                                    // tripEndFailed dismisses it.
                                    progressDialog.show();
                                }
                            }
                        });
                endtripsnackbar.show();

            }
        });

    }

    /**
     * Returns local wall-clock time as yyyy-MM-dd'T'HH:mm:ss with no offset and stores the device
     * zone ID in Zone as a side effect, so callers that read Zone must call this first.
     */
    public String getDateTime() {

        Calendar calendar = Calendar.getInstance();

        java.util.TimeZone tz = calendar.getTimeZone();
        Zone = tz.getID();
        Date today = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        return df.format(today);

    }

    /**
     * Takes a fresh fix through a new GpsTracker; without location access it shows the settings
     * prompt, and the start coordinates keep their previous values, 0.0 if never set.
     */
    public void getStartLocation() {
        gpsTracker = new GpsTracker(GraphActivity.this);
        if (gpsTracker.canGetLocation()) {
            Start_latitude = gpsTracker.getLatitude();
            Start_longitude = gpsTracker.getLongitude();
        } else {
            gpsTracker.showSettingsAlert();
        }
    }

    /**
     * Same steps as getStartLocation, but it fills the end coordinates.
     */
    public void getEndLocation() {
        gpsTracker = new GpsTracker(GraphActivity.this);
        if (gpsTracker.canGetLocation()) {
            End_latitude = gpsTracker.getLatitude();
            End_longitude = gpsTracker.getLongitude();
        } else {
            gpsTracker.showSettingsAlert();
        }
    }

    public void endTrip() {

        Uri.Builder UrlBuilder = new Uri.Builder();
        // encodedAuthority inserts mPath as given, keeping its port suffix, while appendPath and
        // appendQueryParameter encode TRIPID and the credentials.
        UrlBuilder.scheme("https")
                .encodedAuthority(mPath)
                .appendPath("api")  // /api
                .appendPath("v1")  // /api/v1
                .appendPath("endTrip")  // /api/v1/endTrip
                .appendPath(TRIPID)  // /api/v1/endTrip/<tripId>
                .appendQueryParameter("uid", mUid)  // ?uid=<uid>
                .appendQueryParameter("ukey", mUkey);
        Endtripsurl = UrlBuilder.build().toString();

        // Volley errors, such as no connection or an HTTP error status, go to tripEndFailed, just
        // like a status other than success.
        EndTripRequest = new StringRequest(Request.Method.POST, Endtripsurl,
                response -> {

                    JSONObject jObj = null;
                    try {
                        jObj = new JSONObject(response);
                        String result = jObj.getString("status");

                        // Only a status equal to "success", ignoring case, ends the trip.
                        if (result.equalsIgnoreCase("success")) {

                            Snackbar.make(linearLayout, "TRIP ENDED", Snackbar.LENGTH_LONG).show();
                            // Stops further samples before leaving the screen.
                            LocalBroadcastManager.getInstance(GraphActivity.this).unregisterReceiver(receiver);
                            // Inside the lambda, this is the activity, which implements
                            // RecordKeyFetch.FetchWhitelistListener.
                            RecordKeyFetch recordKeyFetch = new RecordKeyFetch(this);
                            recordKeyFetch.execute((Void) null);

                        } else {
                            tripEndFailed();
                        }
                    } catch (JSONException e) {
                        // A response without valid JSON or a status field is only logged; the
                        // dialog and buttons stay as they are.
                        e.printStackTrace();
                    }

                }, error -> tripEndFailed());


        requestQueue.add(EndTripRequest); // Add request to queue
    }

    @Override
    public void onWhitelistFetched(boolean result) {
        if (result) {
            final Intent restartServicesIntent = new Intent("RestartServices");
            LocalBroadcastManager.getInstance(GraphActivity.this).sendBroadcast(restartServicesIntent);
            startActivity(new Intent(GraphActivity.this, MainActivity.class));
            progressDialog.dismiss();
            finish();
        } else {
            Toast.makeText(GraphActivity.this, "REFRESH FROM THE TAGLIST ", Toast.LENGTH_LONG).show();
            startActivity(new Intent(GraphActivity.this, MainActivity.class));
            progressDialog.dismiss();
            finish();
        }
    }

    /** The trip is still live: the user may end it again. */
    private void tripEndFailed() {
        // Showing Stop again means the next tap repeats the confirmation and endTrip.
        Snackbar.make(linearLayout, "FAILED TO END TRIP PLEASE TRY AGAIN", Snackbar.LENGTH_LONG).show();
        mStart.setVisibility(View.GONE);
        mStop.setVisibility(View.VISIBLE);
        progressDialog.dismiss();
    }

    /**
     * A recording still running when the screen closes ends its trip, once; a rotation or the home
     * key leaves it running.
     */
    private void endRunningTrip() {
        // onPause and onStop both call this; hiding Stop on the first call makes the second skip,
        // and isFinishing is false for rotation or going to the background.
        if (isFinishing() && mStop.getVisibility() == View.VISIBLE) {
            mStop.setVisibility(View.GONE);
            endTrip();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        endRunningTrip();
    }

    @Override
    protected void onStop() {
        super.onStop();
        endRunningTrip();
    }


    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so Back only asks for confirmation, and the screen
        // closes later through onWhitelistFetched; this path ends the trip without storing
        // GraphData.
        endtripsnackbar = Snackbar.make(linearLayout, "Are you sure you want to end trip at temp: " + temp + "°", Snackbar.LENGTH_INDEFINITE)
                .setAction("YES", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        {
                            Snackbar.make(linearLayout, "STOPPING SCAN...", Snackbar.LENGTH_LONG).show();
                            mStop.setVisibility(View.GONE);
                            mStart.setVisibility(View.VISIBLE);
                            endTrip();
                            progressDialog.show();
                        }
                    }
                });
        endtripsnackbar.show();
    }

    /**
     * Uploads the given JSON through CloudInterface on a background thread and, on success,
     * unregisters the receiver and runs RecordKeyFetch as endTrip's success branch does.
     */
    private class EndTripTask extends AsyncTask<Void, Void, Boolean> {


        JSONObject jsonObject;


        EndTripTask(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            return ci.uploadEndTripDetails(jsonObject);


        }


        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {

                Snackbar.make(linearLayout, "TRIP ENDED", Snackbar.LENGTH_LONG).show();
                LocalBroadcastManager.getInstance(GraphActivity.this).unregisterReceiver(receiver);
                RecordKeyFetch recordKeyFetch = new RecordKeyFetch(GraphActivity.this);
                recordKeyFetch.execute((Void) null);


            } else {
                tripEndFailed();
            }
        }
    }

    /**
     * Uploads tag barcode details in the background; success starts listening for samples, and
     * failure puts the buttons back in the not-recording state.
     */
    private class BarcodeUploadTask extends AsyncTask<Void, Void, Boolean> {


        JSONObject jsonObject;


        BarcodeUploadTask(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            return ci.uploadTagBarcodeDetails(jsonObject);


        }


        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {

                Snackbar.make(linearLayout, "SHIPMENT DETAILS SENT", Snackbar.LENGTH_LONG).show();
                // Registering the receiver here starts the sample flow, as the Start button does.
                LocalBroadcastManager.getInstance(GraphActivity.this).registerReceiver(receiver, filter);

            } else {
                Snackbar.make(linearLayout, "FAILED TO SEND TRIP DETAILS", Snackbar.LENGTH_LONG).show();
                mStop.setVisibility(View.GONE);
                mStart.setVisibility(View.VISIBLE);
            }
        }
    }
}
