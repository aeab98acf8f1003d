/*
 * Stores sensor rows and unsent messages in one SQLite database opened through a shared
 * DatabaseManager per name. Rows go in through addMTagData, addGraphData and addPostMessage; the
 * getAll methods read a table oldest first and delete what they read, so each row is handed out
 * once. Table layouts come from the model classes: onCreate builds columns from field names and
 * types, and takeAll maps columns back onto fields through Gson, so a model and its table must
 * keep the same names.
 */
package com.cyvitix.gateway_library.utility.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvitix.gateway_library.constants.ApplicationSettings;
import com.cyvitix.gateway_library.models.BMPData;
import com.cyvitix.gateway_library.models.DoorStatus;
import com.cyvitix.gateway_library.models.EMONData;
import com.cyvitix.gateway_library.models.GraphData;
import com.cyvitix.gateway_library.models.GyroData;
import com.cyvitix.gateway_library.models.InternalTempData;
import com.cyvitix.gateway_library.models.LightData;
import com.cyvitix.gateway_library.models.LocationData;
import com.cyvitix.gateway_library.models.MTagData;
import com.cyvitix.gateway_library.models.MTagRawData;
import com.cyvitix.gateway_library.models.MXException;
import com.cyvitix.gateway_library.models.MXShockData;
import com.cyvitix.gateway_library.models.MXTempData;
import com.cyvitix.gateway_library.models.PostMessageData;
import com.cyvitix.gateway_library.models.ProbeData;
import com.cyvitix.gateway_library.models.RawShock;
import com.cyvitix.gateway_library.models.SensorData;
import com.cyvitix.gateway_library.models.ShockData;
import com.cyvitix.gateway_library.models.TempData;
import com.cyvitix.gateway_library.models.ZModData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The gateway's local store, in the database named by the string_database_name setting: one table
 * per sensor model (named after the class, a column per field, its superclasses' included), the backup of unsent messages,
 * and the tag log (TaglogDBHandler's). Reading a sensor table or the backup hands its rows over
 * for upload and removes them; what fails to upload comes back through addPostMessage.
 */
public class DatabaseHandler extends TaglogDBHandler {

    /**
     * The models that get a table in onCreate; a model read through takeAll must be listed here,
     * or its query finds no table.
     */
    private static final Class<?>[] SENSOR_MODELS = {SensorData.class, LocationData.class, DoorStatus.class,
            ShockData.class, MXShockData.class, LightData.class, InternalTempData.class, TempData.class,
            ProbeData.class, MTagData.class, MXException.class, MXTempData.class, MTagRawData.class,
            EMONData.class, RawShock.class, BMPData.class, GyroData.class, ZModData.class, GraphData.class};
    private static final String TABLE_POST_MESSAGE = "postMessageData";
    /**
     * Auto-increment key of every table; it orders reads oldest first and bounds the delete in
     * takeAll. Gson ignores it, as no model has an id field.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_POST_MESSAGE = "postMessage";

    private final SQLiteDatabase mDb;
    private final Gson gson = new Gson();

    public DatabaseHandler(Context context) {
        super(context);
        // The database name comes from the app preferences, falling back to iotNetworkData, and is
        // read once here; a later change only affects handlers built afterwards.
        String name = context.getSharedPreferences(ApplicationSettings.APP_PREFERENCES, Context.MODE_PRIVATE)
                .getString(ApplicationSettings.STRING_DATABASE_NAME, "iotNetworkData");
        mDb = DatabaseManager.getInstance(context, name).getWritableDatabase();
    }

    /**
     * Each getter below takes every row of its model's table and removes them; a second call right
     * after returns an empty list.
     */
    public List<SensorData> getAllSenseData() { return takeAll(SensorData.class); }
    public List<LocationData> getAllLocationData() { return takeAll(LocationData.class); }
    public List<DoorStatus> getAllDoorStatusData() { return takeAll(DoorStatus.class); }
    public List<ShockData> getAllShockData() { return takeAll(ShockData.class); }
    public List<MXShockData> getAllMXShockData() { return takeAll(MXShockData.class); }
    public List<LightData> getAllLightData() { return takeAll(LightData.class); }
    public List<InternalTempData> getAllInternalTempData() { return takeAll(InternalTempData.class); }
    public List<TempData> getAllTempData() { return takeAll(TempData.class); }
    public List<ProbeData> getAllProbeData() { return takeAll(ProbeData.class); }
    public List<MTagData> getAllMTagData() { return takeAll(MTagData.class); }
    public List<MXException> getAllMXException() { return takeAll(MXException.class); }
    public List<MXTempData> getAllMXTempData() { return takeAll(MXTempData.class); }
    public List<MTagRawData> getAllMTagRawData() { return takeAll(MTagRawData.class); }
    public List<EMONData> getAllEMONData() { return takeAll(EMONData.class); }
    public List<RawShock> getAllRawShock() { return takeAll(RawShock.class); }
    public List<BMPData> getAllBMPData() { return takeAll(BMPData.class); }
    public List<GyroData> getAllGyroData() { return takeAll(GyroData.class); }
    public List<ZModData> getAllZModData() { return takeAll(ZModData.class); }
    public List<GraphData> getAllGraphData() { return takeAll(GraphData.class); }

    /** Stores a tag's temperature reading for upload (MXScan). */
    public void addMTagData(MTagData data) {
        ContentValues values = new ContentValues();
        // Gson's tree holds one entry per non-null field, keyed by field name, which is also the
        // column name; getAsString turns numbers such as recordKey into text, which the INTEGER
        // column's affinity stores back as a number.
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> field : gson.toJsonTree(data).getAsJsonObject().entrySet()) {
            values.put(field.getKey(), field.getValue().getAsString());
        }
        // The table name is the class's simple name, as in onCreate.
        mDb.insert(MTagData.class.getSimpleName(), null, values);
    }

    /** Stores a trip summary through its accessors, so that subclasses keep their own fields. */
    public void addGraphData(GraphData graphData, Context context) {
        ContentValues values = new ContentValues();
        // Column names are literals here and must match the GraphData field names that onCreate
        // and takeAll use; a null string field is stored as NULL.
        values.put("crate_id", graphData.getCrate_id());
        values.put("sensorId", graphData.getSensorId());
        values.put("deviceId", graphData.getDeviceId());
        values.put("startDate", graphData.getStartDate());
        values.put("endDate", graphData.getEndDate());
        values.put("finalTemp", graphData.getFinalTemp());
        values.put("tempTrend", graphData.getTempTrend());
        values.put("startLocationLatitude", graphData.getStartLocationLatitude());
        values.put("startLocationLongitude", graphData.getStartLocationLongitude());
        values.put("endLocationLatitude", graphData.getEndLocationLatitude());
        values.put("endLocationLongitude", graphData.getEndLocationLongitude());
        mDb.insert(GraphData.class.getSimpleName(), null, values);
    }

    public void addPostMessage(PostMessageData postMessageData, Context context) {
        ContentValues values = new ContentValues();
        values.put(KEY_POST_MESSAGE, postMessageData.getPostMessage());
        mDb.insert(TABLE_POST_MESSAGE, null, values);
    }

    /** The backed-up messages, removed from the backup: each is posted again by the caller. */
    public List<PostMessageData> getAllPostMessageData() {
        // one transaction, so that a message backed up meanwhile is neither lost nor handed over twice
        mDb.beginTransaction();
        // If the read or delete throws, setTransactionSuccessful is never reached and
        // endTransaction rolls back, so the backup stays complete.
        try {
            List<PostMessageData> messages = getAllPostMessagesOnStop();
            mDb.delete(TABLE_POST_MESSAGE, null, null);
            mDb.setTransactionSuccessful();
            return messages;
        } finally {
            mDb.endTransaction();
        }
    }

    /** The backed-up messages, left in the backup. */
    public List<PostMessageData> getAllPostMessagesOnStop() {
        List<PostMessageData> messages = new ArrayList<>();
        // Ordered by id, so messages come back oldest first; an empty backup gives an empty list,
        // never null.
        try (Cursor cursor = mDb.query(TABLE_POST_MESSAGE, new String[]{KEY_POST_MESSAGE}, null, null, null, null, KEY_ID)) {
            while (cursor.moveToNext()) {
                messages.add(new PostMessageData(cursor.getString(0)));
            }
        }
        return messages;
    }

    public void deleteAllPostMessageData() {
        mDb.delete(TABLE_POST_MESSAGE, null, null);
    }

    // Reads every row of a model's table into the model and removes the rows read.
    private <T> List<T> takeAll(Class<T> model) {
        String table = model.getSimpleName();
        List<T> rows = new ArrayList<>();
        // -1 stays when the table is empty, and since ids start at 1 the delete below then removes
        // nothing.
        long lastId = -1;
        // Passing null for the columns selects every column, id included; ordering by id makes
        // lastId the highest id read.
        try (Cursor cursor = mDb.query(table, null, null, null, null, null, KEY_ID)) {
            while (cursor.moveToNext()) {
                JsonObject row = new JsonObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    // Each cell goes into the JSON row by its stored type; NULL cells and blobs
                    // are skipped, so the matching field keeps its default (null, 0 or 0.0).
                    switch (cursor.getType(i)) {
                        // Integers go in as longs; Gson narrows them for int fields, so a value
                        // like 3 fills an int isEvent and a long recordKey alike.
                        case Cursor.FIELD_TYPE_INTEGER: row.addProperty(column, cursor.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.addProperty(column, cursor.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_STRING: row.addProperty(column, cursor.getString(i)); break;
                        default: break;
                    }
                }
                lastId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID));
                // Gson matches properties to fields by name, inherited ones included, and ignores
                // the extra id property.
                rows.add(gson.fromJson(row, model));
            }
        }
        // Deleting up to the last id read, instead of the whole table, keeps rows inserted after
        // the query ran; with ids 1 to 5 read, a row added meanwhile as 6 survives.
        mDb.delete(table, KEY_ID + " <= ?", new String[]{String.valueOf(lastId)});
        return rows;
    }

    /**
     * One helper per database name.
     */
    public static class DatabaseManager extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        /**
         * Keyed by database name, so two names give two helpers and two database files; access is
         * guarded by the synchronized getInstance.
         */
        private static final Map<String, DatabaseManager> mInstances = new HashMap<>();

        public static synchronized DatabaseManager getInstance(Context ctx, String name) {
            DatabaseManager manager = mInstances.get(name);
            if (manager == null) {
                manager = new DatabaseManager(ctx.getApplicationContext(), name);
                mInstances.put(name, manager);
            }
            return manager;
        }

        private DatabaseManager(Context context, String name) {
            // Version 1 with a null cursor factory; onCreate runs only when the database file is
            // first created.
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Class<?> model : SENSOR_MODELS) {
                // For SensorData this starts "CREATE TABLE SensorData(id INTEGER PRIMARY KEY
                // AUTOINCREMENT" and each field then adds ",name TYPE".
                StringBuilder table = new StringBuilder("CREATE TABLE " + model.getSimpleName() + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
                // Walks from the model up to Object, so ShockData, which declares no fields, gets
                // ShockSummary's columns.
                for (Class<?> c = model; c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        // Static fields belong to the class, not a row, so they get no column.
                        if (Modifier.isStatic(field.getModifiers())) continue;
                        Class<?> type = field.getType();
                        // String maps to TEXT, double and float to REAL, and every other type,
                        // such as int, long or boolean, to INTEGER.
                        String column = type == String.class ? "TEXT" : (type == double.class || type == float.class) ? "REAL" : "INTEGER";
                        table.append(",").append(field.getName()).append(" ").append(column);
                    }
                }
                db.execSQL(table.append(")").toString());
            }
            // The backup table has just the key and one TEXT column for the JSON message.
            db.execSQL("CREATE TABLE " + TABLE_POST_MESSAGE + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_POST_MESSAGE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
