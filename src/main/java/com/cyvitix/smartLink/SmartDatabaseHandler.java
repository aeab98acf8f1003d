/*
 * Wraps one SQLite table of bikes keyed by MAC address. It stores a name, a preferred flag,
 * last-seen seconds, and three text columns for metrics, geofence JSON and an RSSI threshold. Each
 * handler takes the shared SQLiteOpenHelper from the nested singleton, opens the writable
 * database, holds its own reference and tries to turn on write-ahead logging. Writes are
 * single-row updates matched on the MAC. The per-MAC getters read the matching row into a
 * SmartBikeModel and return one field of it. Most methods catch exceptions and log or drop them,
 * so a failed call shows only as an unchanged row, an empty list or an unfilled model's value.
 */
package com.cyvitix.smartLink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvitix.smartLink.Model.SmartBikeModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartDatabaseHandler {

    private static final String TABLE_SMART_BIKE_DATA = "smartBikeData";

    private static final String KEY_SMART_BIKE_NAME = "name";
    private static final String KEY_SMART_BIKE_MAC = "mac";
    private static final String KEY_SMART_BIKE_LAST_SEEN_TIMESTAMP = "lastSeen";
    private static final String KEY_SMART_BIKE_METRICS = "metrics";
    private static final String KEY_SMART_BIKE_ID = "id";
    private static final String KEY_SMART_BIKE_PREFERRED = "preferred";
    /**
     * These two columns are read only by the per-MAC getters, and written only by
     * setGeofenceParameters and setRssiParameters.
     */
    private static final String KEY_SMART_BIKE_GEOFENCE_METRICS = "geofenceMetrics";
    private static final String KEY_SMART_BIKE_RSSI_METRICS = "rssiMetrics";


    /**
     * Set to null by close(); only addSmartBikeData reopens it, and the other methods use it as it
     * stands.
     */
    private SQLiteDatabase mDb;
    private Context context;
    /**
     * Static, so close() on any instance closes the shared helper and clears this field for every
     * instance; the database stays open for the other instances' own references.
     */
    private static SmartBikeDatabaseManager mDbManager;

    public SmartDatabaseHandler(Context context) {
        // getInstance returns the cached helper unless ApplicationSettings.SESSION_FLAG is set, in
        // which case it builds a new one.
        mDbManager = SmartBikeDatabaseManager.getInstance(context);
        mDb = mDbManager.getWritableDatabase();
        // Each handler holds its own reference, so another handler's close() leaves this one open.
        mDb.acquireReference();

        try {
            // enableWriteAheadLogging throws IllegalStateException while transactions are open;
            // that is logged, and the handler carries on in the current journal mode.
            if (!mDb.isWriteAheadLoggingEnabled())
                mDb.enableWriteAheadLogging();
        } catch (Exception e) {
            Log.e("dberror", e.toString());
        }

        this.context = context;
    }

    public boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    /**
     * After the first call mDb is null, so later calls do nothing. The static helper field is
     * cleared, so the next constructor or addSmartBikeData fetches a helper again from
     * getInstance.
     */
    public void close() {
        if (isOpen()) {
            mDb.close();
            mDb = null;
            if (mDbManager != null) {
                mDbManager.close();
                mDbManager = null;
            }
        }

    }

    private void checkDbState() {
        if (mDb == null || !mDb.isOpen()) {
            throw new IllegalStateException("The database has not been opened");
        }
    }


    /**
     * Inserts and never replaces. Because mac is the primary key, a second add for the same MAC
     * fails: insert logs the conflict and returns -1, and the first row stays.
     */
    public void addSmartBikeData(SmartBikeModel smartBikeModel) {
        try {
            ContentValues values = new ContentValues();

            values.put(KEY_SMART_BIKE_NAME, smartBikeModel.getName());
            values.put(KEY_SMART_BIKE_MAC, smartBikeModel.getMacId());
            // Stored as 1 or 0; the getters treat any non-zero value as preferred.
            values.put(KEY_SMART_BIKE_PREFERRED, smartBikeModel.isPrefered() ? 1 : 0);
            values.put(KEY_SMART_BIKE_LAST_SEEN_TIMESTAMP, smartBikeModel.getTimestamp());
            values.put(KEY_SMART_BIKE_METRICS, smartBikeModel.getMetrics());

            if (mDb != null) {
                mDb.insert(TABLE_SMART_BIKE_DATA, null, values);
            } else {
                // Reopens through the singleton after close(). Unlike the constructor, this path
                // takes no extra reference and makes no WAL call.
                Log.e("error", "recreating db");
                mDbManager = SmartBikeDatabaseManager.getInstance(context);
                mDb = mDbManager.getWritableDatabase();
                mDb.insert(TABLE_SMART_BIKE_DATA, null, values);
            }

        } catch (Exception ignored) {
        }
    }


    /**
     * An empty table gives an empty list. An exception part way through is swallowed and the rows
     * read so far are returned, and the cursor is closed in finally either way. A failure in
     * rawQuery itself, such as on a null mDb, is not caught.
     */
    public List<SmartBikeModel> getAllSmartBikeData() {
        List<SmartBikeModel> smartBikeModels = new ArrayList<SmartBikeModel>();

        // geofenceMetrics and rssiMetrics are not copied into these models.
        String selectQuery = "SELECT  * FROM " + TABLE_SMART_BIKE_DATA;
        Cursor cursor = mDb.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    SmartBikeModel model = new SmartBikeModel();
                    model.setName(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_NAME)));
                    model.setMacId(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_MAC)));
                    int preferredValue = cursor.getInt(cursor.getColumnIndex(KEY_SMART_BIKE_PREFERRED));
                    if (preferredValue == 0) {
                        model.setPrefered(false);
                    } else {
                        model.setPrefered(true);
                    }
                    model.setTimestamp(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_LAST_SEEN_TIMESTAMP)));
                    model.setMetrics(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_METRICS)));
                    smartBikeModels.add(model);
                } while (cursor.moveToNext());
            }


        } catch (Exception ignored) {
        } finally {
            cursor.close();
        }

        return smartBikeModels;
    }


    /**
     * A null where clause deletes every row; an error is logged and the table is left as it was.
     */
    public void deleteAllSmartBikeData() {
        try {
            mDb.delete(TABLE_SMART_BIKE_DATA, null, null);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Overwrites the metrics text and stamps lastSeen with whole Unix seconds, for example 12345
     * ms gives "12". An unknown MAC matches no row and changes nothing, without any error.
     */
    public void updateBikeLocationData(String mac_id, String metrics) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_SMART_BIKE_METRICS, metrics);
            // The value is put as text, but the INTEGER column's affinity stores numeric text as
            // an integer.
            values.put(KEY_SMART_BIKE_LAST_SEEN_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000));
            mDb.update(TABLE_SMART_BIKE_DATA, values, KEY_SMART_BIKE_MAC + "= ?", new String[]{mac_id});
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    public void updateBikeTimeStampData(String mac_id) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_SMART_BIKE_LAST_SEEN_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000));
            mDb.update(TABLE_SMART_BIKE_DATA, values, KEY_SMART_BIKE_MAC + "= ?", new String[]{mac_id});
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * mac is the primary key, so the loop sees at most one row. With no match, the result is
     * whatever metrics value a fresh SmartBikeModel holds.
     */
    public String getBikeLocation(String mac_id) {
        String selectQuery = "SELECT  * FROM " + TABLE_SMART_BIKE_DATA + " WHERE " + KEY_SMART_BIKE_MAC + " =?";

        String[] array = {mac_id};
        Cursor cursor = mDb.rawQuery(selectQuery, array);

        SmartBikeModel model = new SmartBikeModel();
        try {
            if (cursor.moveToFirst()) {
                do {

                    model.setName(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_NAME)));
                    model.setMacId(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_MAC)));
                    int preferredValue = cursor.getInt(cursor.getColumnIndex(KEY_SMART_BIKE_PREFERRED));
                    if (preferredValue == 0) {
                        model.setPrefered(false);
                    } else {
                        model.setPrefered(true);
                    }
                    model.setTimestamp(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_LAST_SEEN_TIMESTAMP)));
                    model.setMetrics(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_METRICS)));

                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            cursor.close();
        }

        return model.getMetrics();

    }


    /**
     * Returns the JSON text written by setGeofenceParameters, or the fresh model's value when the
     * MAC has no row.
     */
    public String getGeofenceParameters(String mac_id) {
        String selectQuery = "SELECT  * FROM " + TABLE_SMART_BIKE_DATA + " WHERE " + KEY_SMART_BIKE_MAC + " =?";

        String[] array = {mac_id};
        Cursor cursor = mDb.rawQuery(selectQuery, array);

        SmartBikeModel model = new SmartBikeModel();
        try {
            if (cursor.moveToFirst()) {
                do {

                    model.setName(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_NAME)));
                    model.setMacId(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_MAC)));
                    int preferredValue = cursor.getInt(cursor.getColumnIndex(KEY_SMART_BIKE_PREFERRED));
                    if (preferredValue == 0) {
                        model.setPrefered(false);
                    } else {
                        model.setPrefered(true);
                    }
                    model.setTimestamp(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_LAST_SEEN_TIMESTAMP)));
                    model.setMetrics(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_METRICS)));
                    model.setGeofenceMetrics(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_GEOFENCE_METRICS)));
                    model.setRssiMetrics(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_RSSI_METRICS)));

                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            cursor.close();
        }

        return model.getGeofenceMetrics();

    }


    /**
     * Returns the threshold as the decimal text written by setRssiParameters.
     */
    public String getBikeRssiParameters(String mac_id) {
        String selectQuery = "SELECT  * FROM " + TABLE_SMART_BIKE_DATA + " WHERE " + KEY_SMART_BIKE_MAC + " =?";

        String[] array = {mac_id};
        Cursor cursor = mDb.rawQuery(selectQuery, array);

        SmartBikeModel model = new SmartBikeModel();
        try {
            if (cursor.moveToFirst()) {
                do {

                    model.setName(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_NAME)));
                    model.setMacId(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_MAC)));
                    int preferredValue = cursor.getInt(cursor.getColumnIndex(KEY_SMART_BIKE_PREFERRED));
                    if (preferredValue == 0) {
                        model.setPrefered(false);
                    } else {
                        model.setPrefered(true);
                    }
                    model.setTimestamp(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_LAST_SEEN_TIMESTAMP)));
                    model.setMetrics(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_METRICS)));
                    model.setGeofenceMetrics(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_GEOFENCE_METRICS)));
                    model.setRssiMetrics(cursor.getString(cursor.getColumnIndex(KEY_SMART_BIKE_RSSI_METRICS)));

                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            cursor.close();
        }

        return model.getRssiMetrics();

    }

    /**
     * Only 1 and 0 put a value. Any other int leaves values empty, and update then throws
     * IllegalArgumentException, which is caught and logged, so the row stays as it was.
     */
    public void setPrefered(String mac_id, int value) {
        try {
            ContentValues values = new ContentValues();
            if (value == 1) {
                values.put(KEY_SMART_BIKE_PREFERRED, true);
            } else if (value == 0) {
                values.put(KEY_SMART_BIKE_PREFERRED, false);
            }
            mDb.update(TABLE_SMART_BIKE_DATA, values, KEY_SMART_BIKE_MAC + "= ?", new String[]{mac_id});
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }

    }


    /**
     * Stores each argument as a string under the keys lat, long, radius, validity and timestamp;
     * no key repeats, so accumulate acts like put. For example, radius "100" is stored as
     * "radius":"100". Unlike the other writers, JSON and database errors reach the caller.
     */
    public void setGeofenceParameters(String mac_id, String lat, String lon, String radius, String validity) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.accumulate("lat", lat);
        jsonObject.accumulate("long", lon);
        jsonObject.accumulate("radius", radius);
        jsonObject.accumulate("validity", validity);
        jsonObject.accumulate("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

        ContentValues values = new ContentValues();
        values.put(KEY_SMART_BIKE_GEOFENCE_METRICS, jsonObject.toString());
        mDb.update(TABLE_SMART_BIKE_DATA, values, KEY_SMART_BIKE_MAC + "= ?", new String[]{mac_id});

    }


    /**
     * Stored as decimal text, for example -70 becomes "-70". Database errors are not caught here.
     */
    public void setRssiParameters(String mac_id, int rssiThreshold) throws JSONException {

        ContentValues values = new ContentValues();
        values.put(KEY_SMART_BIKE_RSSI_METRICS, String.valueOf(rssiThreshold));
        mDb.update(TABLE_SMART_BIKE_DATA, values, KEY_SMART_BIKE_MAC + "= ?", new String[]{mac_id});

    }


    /**
     * A process-wide helper. getInstance replaces it whenever ApplicationSettings.SESSION_FLAG is
     * set, and clears that flag as it does so.
     */
    static class SmartBikeDatabaseManager extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        /**
         * getInstance assigns this before it builds the helper, so the super call below receives
         * it.
         */
        private static String DATABASE_NAME;

        private static SmartBikeDatabaseManager mInstance = null;

        public SmartBikeDatabaseManager(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            Log.d("databaseName", DATABASE_NAME);
            // Opening the database right away runs onCreate on a new file. The CREATE TABLE IF NOT
            // EXISTS call after it then has no effect on an existing table.
            SQLiteDatabase db = getWritableDatabase();
            db.enableWriteAheadLogging();
            createSmartBikeTable(db);
        }

        /**
         * synchronized so that concurrent callers can't build two helpers at once.
         */
        public static synchronized SmartBikeDatabaseManager getInstance(Context context) {
            DATABASE_NAME = "SmartBikeData";
            if (mInstance == null || ApplicationSettings.SESSION_FLAG) {
                ApplicationSettings.SESSION_FLAG = false;
                mInstance = new SmartBikeDatabaseManager(context.getApplicationContext());
            }
            return mInstance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createSmartBikeTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table with all its rows, then recreates it empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SMART_BIKE_DATA);
            onCreate(db);
        }


        private void createSmartBikeTable(SQLiteDatabase db) {


            // preferred is declared BOOLEAN, which SQLite stores with numeric affinity, so it
            // holds the 1 and 0 written by the add and update methods.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SMART_BIKE_DATA + "(name TEXT,mac TEXT PRIMARY KEY,preferred BOOLEAN,lastSeen INTEGER,geofenceMetrics TEXT,rssiMetrics TEXT,metrics TEXT)");

        }


    }
}
