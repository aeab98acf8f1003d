/*
 * Keeps one row of upload state per node id in a tagLogData table of a SQLite database and reads
 * it back as TagLogData objects. Each handler takes the shared DatabaseTaglogManager and opens the
 * writable database once in the constructor. Every method then runs on that one handle, so close()
 * has to be the last call. The two add methods look a node up by id and either update its counters
 * or insert a new row, so nodeId works as a key by convention rather than by a constraint. The
 * whitelist flag is cleared for all rows by resetTaglogWhiteListFlag and set back to 1 by
 * addTagLogDataWhitelist.
 */
package com.cyvitix.gateway_library.utility.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvitix.gateway_library.models.TagLogData;

import java.util.ArrayList;
import java.util.List;

public class TaglogDBHandler {

    // Database Operations
    private SQLiteDatabase mDb;
    /**
     * This manager is shared by every instance. Closing a handler closes it and clears this field;
     * each handler holds its own reference to the database, so the others keep working with it.
     */
    private static DatabaseTaglogManager mDbManager;

    private static final String TABLE_TAG_LOG_DATA = "tagLogData";
    // Table Columns names
    private static final String KEY_TAG_LOG_ID = "id";
    private static final String KEY_NODE_ID = "nodeId";
    private static final String KEY_TAG_NAME = "friendlyName";
    private static final String KEY_LAST_COUNTER = "lastCounter";
    private static final String KEY_UPLOAD_TIMESTAMP = "uploadTimestamp";
    private static final String KEY_TAG_FLAG = "tagUploadFlag";
    private static final String KEY_WHITELIST_FLAG = "whitelistFlag";

    public TaglogDBHandler(Context context) {
        mDbManager = DatabaseTaglogManager.getInstance(context);     //Creating database if not exist
        mDb = mDbManager.getWritableDatabase();
        mDb.acquireReference();     //released by close()
    }

    public boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    /**
     * This method closes the sqlite database and database manager, so always call this method after done working database.
     */
    public void close() {
        // The check makes a second close() a no-op, so the shared manager is closed only by a
        // handler whose own handle was still open.
        if (isOpen()) {
            mDb.close();
            mDb = null;
            if (mDbManager != null) {
                mDbManager.close();
                mDbManager = null;
            }
        }
    }

    /**
     * Resets the whitelist flag of all taglog rows
     */
    public void resetTaglogWhiteListFlag() {
        try {
            ContentValues values = new ContentValues();
            // The update has no where clause, so it sets 0 on every row, including rows that were
            // never marked; a failure is only logged.
            values.put(KEY_WHITELIST_FLAG, 0);
            mDb.update(TABLE_TAG_LOG_DATA, values , null, null);
        } catch (SQLException e) {
            Log.d("db exception", e.toString());
        }
    }

    /**
     * This method inserts or updates taglog data of a node and marks it whitelisted.
     *
     */

    public void addTagLogDataWhitelist(String nNodeId, String nTagName, long nlastCounter, long nuploadTimestamp, int nTagFlag) {
        // Because of LIMIT 1, if duplicate rows for one node exist, only the first one found is
        // updated.
        String selectQuery = "SELECT * FROM " + TABLE_TAG_LOG_DATA + " WHERE " + KEY_NODE_ID + " = ?" + " LIMIT 1";

        Cursor cursor = mDb.rawQuery(selectQuery, new String[]{String.valueOf(nNodeId)});

        try {
            if(cursor.moveToFirst()) {
                long taglogID  = cursor.getLong(cursor.getColumnIndex(KEY_TAG_LOG_ID));
                //update taglog data
                ContentValues values = new ContentValues();
                values.put(KEY_LAST_COUNTER, nlastCounter);
                values.put(KEY_UPLOAD_TIMESTAMP, nuploadTimestamp);
                values.put(KEY_TAG_FLAG, nTagFlag);
                values.put(KEY_WHITELIST_FLAG, 1);
                // On an existing row the friendly name keeps its stored value; only the counter,
                // timestamp, upload flag and whitelist flag change.
                mDb.update(TABLE_TAG_LOG_DATA, values, KEY_TAG_LOG_ID + "=" + taglogID, null);
            } else {
                //add new taglog data
                ContentValues values = new ContentValues();
                values.put(KEY_NODE_ID, nNodeId);
                values.put(KEY_TAG_NAME, nTagName);
                values.put(KEY_LAST_COUNTER, nlastCounter);
                values.put(KEY_UPLOAD_TIMESTAMP, nuploadTimestamp);
                values.put(KEY_TAG_FLAG, nTagFlag);
                // New rows start whitelisted just like updated ones, so after a successful call
                // the node's row has whitelistFlag 1 either way.
                values.put(KEY_WHITELIST_FLAG, 1);
                mDb.insert(TABLE_TAG_LOG_DATA, null, values);
            }
        } catch (SQLException e) {
            Log.d("db exception", e.toString());
        } finally {
            cursor.close();
        }
    }

    /**
     * This method inserts or updates taglog data of a node.
     *
     */

    public void addTagLogData(String nNodeId, String nTagName, long nlastCounter, long nuploadTimestamp, int nTagFlag) {
        String selectQuery = "SELECT * FROM " + TABLE_TAG_LOG_DATA + " WHERE " + KEY_NODE_ID + " = ?" + " LIMIT 1";

        Cursor cursor = mDb.rawQuery(selectQuery, new String[]{String.valueOf(nNodeId)});

        try {
            if(cursor.moveToFirst()) {
                long taglogID  = cursor.getLong(cursor.getColumnIndex(KEY_TAG_LOG_ID));
                //update taglog data
                ContentValues values = new ContentValues();
                values.put(KEY_LAST_COUNTER, nlastCounter);
                values.put(KEY_UPLOAD_TIMESTAMP, nuploadTimestamp);
                values.put(KEY_TAG_FLAG, nTagFlag);
                // Unlike the whitelist variant, this update leaves whitelistFlag untouched, so the
                // row keeps its earlier value.
                mDb.update(TABLE_TAG_LOG_DATA, values, KEY_TAG_LOG_ID + "=" + taglogID, null);
            } else {
                //add new taglog data
                ContentValues values = new ContentValues();
                values.put(KEY_NODE_ID, nNodeId);
                values.put(KEY_TAG_NAME, nTagName);
                values.put(KEY_LAST_COUNTER, nlastCounter);
                values.put(KEY_UPLOAD_TIMESTAMP, nuploadTimestamp);
                values.put(KEY_TAG_FLAG, nTagFlag);
                // A row inserted here gets no whitelistFlag value, so that column stays NULL
                // rather than 0 until a reset or a whitelist call sets it.
                mDb.insert(TABLE_TAG_LOG_DATA, null, values);
            }
        } catch (SQLException e) {
            Log.d("db exception", e.toString());
        } finally {
            cursor.close();
        }
    }


    /**
     * This method reads all taglog data and returns list of object.
     * @return
     */

    public List<TagLogData> getAllTagLogData() {
        List<TagLogData> taglogList = new ArrayList<TagLogData>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_TAG_LOG_DATA;
        Cursor cursor = mDb.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    TagLogData taglog = new TagLogData();
                    taglog.setNodeId(cursor.getString(cursor.getColumnIndex(KEY_NODE_ID)));
                    // Numeric columns are read as text and parsed. If a value is NULL or not a
                    // number, the parse throws, the catch ends the loop, and the list holds only
                    // the rows read before it. The friendly name and the whitelist flag are not
                    // copied.
                    taglog.setLastCounter(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_LAST_COUNTER))));
                    taglog.setUploadTimestamp(Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_UPLOAD_TIMESTAMP))));
                    taglog.setTagUploadFlag(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_TAG_FLAG))));
                    taglogList.add(taglog);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("taglistEx", taglogList.size() + "");
        } finally {
            Log.d("taglist", taglogList.size() + "");
            cursor.close();
        }

        return taglogList;
    }

    /**
     * Get single taglog data from nodeID
     * @param nNodeId
     * @return
     */
    public TagLogData getTagLogData(String nNodeId) {
        // There is no LIMIT here, but only the first matching row is read; the method returns null
        // when the node has no row.
        String selectQuery = "SELECT * FROM " + TABLE_TAG_LOG_DATA + " WHERE " + KEY_NODE_ID + " = ?";
        TagLogData  taglog = null;
        Cursor cursor = mDb.rawQuery(selectQuery, new String[]{String.valueOf(nNodeId)});
        try {
            if(cursor.moveToFirst()) {
                taglog = new TagLogData();
                taglog.nodeId = cursor.getString(cursor.getColumnIndex(KEY_NODE_ID));
                // Numbers are read with the typed cursor getters here, rather than parsed from
                // text as in getAllTagLogData.
                taglog.lastCounter = cursor.getInt(cursor.getColumnIndex(KEY_LAST_COUNTER));
                taglog.uploadTimestamp = cursor.getLong(cursor.getColumnIndex(KEY_UPLOAD_TIMESTAMP));
                taglog.tagUploadFlag = cursor.getInt(cursor.getColumnIndex(KEY_TAG_FLAG));
            }
            cursor.close();
        } catch (SQLException e) {
            Log.d("db exception", e.toString());
        } finally {
            cursor.close();
        }

        return taglog;
    }

    /**
     * This class is used to create database ans tables, and handle table structure updates.
     */
    public static class DatabaseTaglogManager extends SQLiteOpenHelper {
        // Database Version
        private static final int DATABASE_VERSION = 27;
        private static final String DATABASE_NAME = "iotTaglogData";
        private static DatabaseTaglogManager mInstance = null;

        /**
         * Builds the manager once and then always returns the same one. A handler's close() clears
         * only the handler's static field, so a later handler gets this same, already closed
         * instance back and opens it again through getWritableDatabase.
         */
        public static synchronized DatabaseTaglogManager getInstance(Context ctx) {
            if (mInstance == null) {
                mInstance = new DatabaseTaglogManager(ctx.getApplicationContext());
            }
            return mInstance;
        }

        public DatabaseTaglogManager(Context context) {
            // When the stored database has a lower version than this, opening it runs onUpgrade,
            // which drops and recreates the table and discards all rows.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // getWritableDatabase runs onCreate or onUpgrade first when needed. This extra create
            // does no harm because of IF NOT EXISTS, and it makes sure the table exists even when
            // the stored version already matches.
            createTagLogTable(getWritableDatabase());        //Create a tag table intially to read taglist
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTagLogTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAG_LOG_DATA);
            onCreate(db);
        }

        // Create tag log Data Table
        private void createTagLogTable(SQLiteDatabase db) {
            // nodeId has no unique constraint; one row per node holds only because the add methods
            // look a node up before they insert.
            final String TAG_LOG_TABLE = "CREATE TABLE IF NOT EXISTS "
                    + TABLE_TAG_LOG_DATA + "("
                    + KEY_TAG_LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_NODE_ID + " TEXT,"
                    + KEY_TAG_NAME + " TEXT,"
                    + KEY_LAST_COUNTER + " INTEGER,"
                    + KEY_UPLOAD_TIMESTAMP + " INTEGER,"
                    + KEY_WHITELIST_FLAG + " INTEGER,"
                    + KEY_TAG_FLAG + " INTEGER"
                    + ")";

            db.execSQL(TAG_LOG_TABLE);
        }
    }


}
