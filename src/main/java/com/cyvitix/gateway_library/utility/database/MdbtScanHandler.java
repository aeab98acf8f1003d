package com.cyvitix.gateway_library.utility.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvitix.gateway_library.models.MTagData;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the scan-data table in a SQLite file named after the device model. Each instance holds one
 * writable handle until close() or getAllMTagData() closes it; a later query opens it again.
 */
public class MdbtScanHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DatabaseHandler.class);

    // Database Operations
    private SQLiteDatabase mDb;
    private MdbtDatabaseManager mDbManager;
    //MDBT data tables
    private static final String TABLE_LIGHT_DATA = "lightData";
    private static final String TABLE_MTAG_DATA = "mTagScanData";
    private static final String TABLE_MTAG_RAW_DATA = "mTagRawData";
    // Table Columns names
    private static final String KEY_SENSOR_ID = "id";
    private static final String KEY_NODE_ID = "nodeId";
    /**
     * Open Operations
     */

    public MdbtScanHandler(Context context, String deviceModel) {
        // getInstance builds a new manager on every call; each handler keeps and closes its own.
        mDbManager = MdbtScanHandler.MdbtDatabaseManager.getInstance(context,deviceModel);     //Creating database if not exist
        mDb = mDbManager.getWritableDatabase();
    }

    public boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    /**
     * This method closes the sqlite database and database manager, so always call this method after done working database.
     */
    public void close() {
        // Nothing happens unless the handle is still open. After getAllMTagData() has closed mDb,
        // the manager is left as it is.
        if (isOpen()) {
            mDb.close();
            mDb = null;
            if (mDbManager != null) {
                mDbManager.close();
                mDbManager = null;
            }
        }
    }

    private void reopen() {
        if (!isOpen()) {
            mDb = mDbManager.getWritableDatabase();
        }
    }

    /**
     * This method reads all mTag data tag list from db.
     *
     * @return List
     */
    public List<MTagData> getAllMTagData() {
        // An empty table gives an empty list. If any exception occurs while reading, the rows read
        // before it are returned.
        List<MTagData> scanList = new ArrayList<>();
        reopen();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_MTAG_DATA;
        Cursor cursor = mDb.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    MTagData scan = new MTagData();
                    scan.set_devAddress(cursor.getString(cursor.getColumnIndex("nodeId")));
                    scan.setTemperature(cursor.getString(cursor.getColumnIndex("Temp")));
                    scan.set_dateTime(cursor.getString(cursor.getColumnIndex("NdTs")));
                    scan.set_battery(cursor.getString(cursor.getColumnIndex("NdBat")));
                    scan.set_rssi(cursor.getString(cursor.getColumnIndex("NdRssi")));
                    scan.setRecordKey(cursor.getLong(cursor.getColumnIndex("recKey")));
                    scanList.add(scan);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
        } finally {
            cursor.close();
        }

        // The handle is closed after every read, so isOpen() is false afterwards; the next query
        // reopens it.
        mDb.close();
        return scanList;
    }

    /**
     * This method is used to delete all mTag data tag list.
     *
     */
    public void deleteAllMTagData() {
        reopen();
        try {
            // A null where clause removes every row. Failures are only logged.
            mDb.delete(TABLE_MTAG_DATA, null, null);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * This class is used to create database ans tables, and handle table structure updates.
     */
    public static class MdbtDatabaseManager extends SQLiteOpenHelper {
        // Database Version
        private static final int DATABASE_VERSION = 36;
        private static final String DATABASE_NAME = "iotNetworkData";
        private static MdbtDatabaseManager mInstance = null;

        public static synchronized MdbtDatabaseManager getInstance(Context ctx,String deviceModel) {
            return mInstance = new MdbtDatabaseManager(ctx.getApplicationContext(),deviceModel);
        }

        // The given name is used as the database name
        public MdbtDatabaseManager(Context context,String deviceModel) {
            // The file name is the device model rather than DATABASE_NAME, and the file is opened
            // at schema version 1.
            super(new DatabaseContext(context), deviceModel, null, 1);
            // CREATE TABLE IF NOT EXISTS also runs here, so the table exists even for a file whose
            // onCreate already ran before.
            createMTagDataTable(getWritableDatabase());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createMTagDataTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards all scan rows and recreates the table empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MTAG_DATA);
            onCreate(db);
        }

        // Create mTag Data Table
        private void createMTagDataTable(SQLiteDatabase db) {
            // These column names must match the literals read in getAllMTagData(): "nodeId",
            // "Temp", "NdTs", "NdBat", "NdRssi" and "recKey".
            final String MDBT_DEVICE_TABLE = "CREATE TABLE IF NOT EXISTS "
                    + TABLE_MTAG_DATA + "("
                    + KEY_SENSOR_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_NODE_ID + " TEXT,"
                    + "Temp" + " TEXT,"
                    + "NdTs" + " TEXT,"
                    + "recKey" + " INTEGER,"
                    + "NdBat" + " TEXT,"
                    + "NdRssi" + " TEXT"
                     + ")";

            db.execSQL(MDBT_DEVICE_TABLE);
        }
    }
}
