/*
 * Turns stored sensor records into JSON upload messages, each a copy of one gateway header object
 * plus a "Data" object. formMessages and formMdbtMessages read records from a database handler and
 * hand them to addDataToNode. That method sorts the records by type and, pass after pass, calls
 * one form method per type. Each form method moves up to MAX_PACKET_LENGTH records from its list
 * into a JSON array and removes them, so the packing loop ends once every list is empty.
 * formTagLogData separately posts flagged tag log entries, and checkInternetConnection pairs an
 * Android connectivity check with a probe call.
 */
package com.cyvitix.gateway_library.utility.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.cyvitix.gateway_library.models.BMPData;
import com.cyvitix.gateway_library.models.DoorStatus;
import com.cyvitix.gateway_library.models.EMONData;
import com.cyvitix.gateway_library.models.GatewayInfo;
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
import com.cyvitix.gateway_library.models.ProbeData;
import com.cyvitix.gateway_library.models.RawShock;
import com.cyvitix.gateway_library.models.SensorData;
import com.cyvitix.gateway_library.models.ShockData;
import com.cyvitix.gateway_library.models.TagLogData;
import com.cyvitix.gateway_library.models.TempData;
import com.cyvitix.gateway_library.models.ZModData;
import com.cyvitix.gateway_library.utility.CheckNetworkAccess;
import com.cyvitix.gateway_library.utility.Utils;
import com.cyvitix.gateway_library.utility.database.DatabaseHandler;
import com.cyvitix.gateway_library.utility.database.MdbtScanHandler;
import com.cyvitix.gateway_library.utility.database.TaglogDBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so no instance state is kept; the one shared mutable value is
 * MAX_PACKET_LENGTH, which every packing method reads.
 */
public class MessagingService {

    private final static Logger LOG = LoggerFactory.getLogger(MessagingService.class);
    /**
     * Caps the records one packet pass takes per type. It is public and not final, so a change at
     * runtime affects every later call. formRawData divides it by 100, so the default 200 lets two
     * raw records through per pass. Any value under 100 gives a raw cap of zero, which still takes
     * one record, because the check runs after the first record.
     */
    public static int MAX_PACKET_LENGTH = 200;

    /**
     * Returns one message per packet built by addDataToNode. The list is empty when no header can
     * be built or when no records are stored.
     */
    public static List<JSONObject> formMessages(Context ctx, GatewayInfo gatewayInfo) {
        List<JSONObject> mMessages = new ArrayList<>();
        try {
            // A null header means the timestamp helper gave an empty string; then no database
            // handler is opened and the empty list is returned.
            JSONObject mGwData = addGatewayParameters(gatewayInfo);

            if (mGwData != null) {
                DatabaseHandler db = new DatabaseHandler(ctx);

                // Each list holds every stored record of one type, in the order the handler
                // returns them, and that order is kept inside each type's arrays in the packets.
                List<SensorData> mSData = db.getAllSenseData();
                List<LocationData> mLocData = db.getAllLocationData();
                List<DoorStatus> mDoorData = db.getAllDoorStatusData();
                List<ShockData> mShockData = db.getAllShockData();
                List<MXShockData> mMXShockData = db.getAllMXShockData();
                List<LightData> mLightData = db.getAllLightData();
                List<InternalTempData> mInternalTempData = db.getAllInternalTempData();
                List<TempData> mTempData = db.getAllTempData();
                List<ProbeData> mProbeData = db.getAllProbeData();
                List<MTagData> mMTag = db.getAllMTagData();
                List<MXException> mMXException = db.getAllMXException();
                List<MXTempData> mMXTempData = db.getAllMXTempData();
                List<MTagRawData> mRawData = db.getAllMTagRawData();
                List<EMONData> mEMonData = db.getAllEMONData();
                List<RawShock> mRawShock = db.getAllRawShock();
                List<BMPData> mBMPData = db.getAllBMPData();
                List<GyroData> mGyroData = db.getAllGyroData();
                List<ZModData> mZModData = db.getAllZModData();
                List<GraphData> mGraphData = db.getAllGraphData();
                // The types are merged into one untyped list only so addDataToNode can take a
                // single argument. It splits them again with instanceof, so the add order below
                // does not change which packet a record lands in.
                List<Object> mSenseData = new ArrayList<>();

                mSenseData.addAll(mSData);
                mSenseData.addAll(mLocData);
                mSenseData.addAll(mDoorData);
                mSenseData.addAll(mShockData);
                mSenseData.addAll(mLightData);
                mSenseData.addAll(mInternalTempData);
                mSenseData.addAll(mTempData);
                mSenseData.addAll(mMXShockData);
                mSenseData.addAll(mProbeData);
                mSenseData.addAll(mMTag);
                mSenseData.addAll(mMXException);
                mSenseData.addAll(mMXTempData);
                mSenseData.addAll(mBMPData);
                mSenseData.addAll(mRawData);
                mSenseData.addAll(mEMonData);
                mSenseData.addAll(mRawShock);
                mSenseData.addAll(mGyroData);
                mSenseData.addAll(mZModData);
                mSenseData.addAll(mGraphData);

                // Example with no failed records: 450 SensorData and 30 DoorStatus records give
                // three packets, holding 200 plus 30, then 200, then 50 records.
                List<JSONObject> mDataJSON = addDataToNode(mSenseData);

                for (JSONObject mData : mDataJSON) {

                    try {
                        // put replaces the previous packet's Data, so the single header object is
                        // reused on every iteration.
                        mGwData.put("Data", mData);
                    } catch (Exception mException) {
                        LOG.error("{}", mException);
                    }

                    // The copy through toString freezes this packet's Data. Adding mGwData itself
                    // would leave every list entry pointing at one object that ends up holding
                    // only the last packet.
                    mMessages.add(new JSONObject(mGwData.toString()));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a database error or a bad copy, ends the build, and the
            // messages formed so far are returned.
            Log.d("Exception", e.toString());
        }

        return mMessages;
    }

    /**
     * Follows the same flow as formMessages, but reads only MTag records from the scan store at
     * filePath, so each packet's Data holds just an MXScan array of up to MAX_PACKET_LENGTH
     * entries.
     */
    public static List<JSONObject> formMdbtMessages(Context ctx, GatewayInfo gatewayInfo, String filePath) {
        List<JSONObject> mMessages = new ArrayList<>();
        try {
            JSONObject mGwData = addGatewayParameters(gatewayInfo);

            if (mGwData != null) {
                MdbtScanHandler db = new MdbtScanHandler(ctx, filePath);
                List<MTagData> mMTag = db.getAllMTagData();
                // The record count is logged before packing; with no failed records the packet
                // count is the count divided by MAX_PACKET_LENGTH, rounded up, so 450 records make
                // 3.
                Log.d("mdbtsize", mMTag.size() + "");
                List<Object> mSenseData = new ArrayList<>();
                mSenseData.addAll(mMTag);
                List<JSONObject> mDataJSON = addDataToNode(mSenseData);
                for (JSONObject mData : mDataJSON) {

                    try {
                        mGwData.put("Data", mData);
                    } catch (Exception mException) {
                        LOG.error("{}", mException);
                    }
                    // Copied for the same reason as in formMessages, because the header object is
                    // reused for the next packet.
                    mMessages.add(new JSONObject(mGwData.toString()));
                }
            }
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }

        return mMessages;
    }

    /**
     * Splits the mixed list into one list per type, then builds packets until every list is empty.
     * Each packet is a JSONObject with one key per type that still had records in that pass. An
     * empty input returns an empty list, because the while condition is false at once.
     */
    private static List<JSONObject> addDataToNode(List<Object> mSenseData) {

        List<SensorData> mSData = new ArrayList<>();
        List<LocationData> mLocList = new ArrayList<>();
        List<DoorStatus> mDoorList = new ArrayList<>();
        List<JSONObject> mDataJSON = new ArrayList<>();
        List<ShockData> mShockList = new ArrayList<>();
        List<MXShockData> mMXShockList = new ArrayList<>();
        List<InternalTempData> mIntTempList = new ArrayList<>();
        List<TempData> mTagTempData = new ArrayList<TempData>();
        List<ProbeData> mProbeData = new ArrayList<ProbeData>();
        List<LightData> mLightData = new ArrayList<LightData>();
        List<MTagData> mTagData = new ArrayList<MTagData>();
        List<MXException> mMXException = new ArrayList<MXException>();
        List<MXTempData> mMXTempData = new ArrayList<MXTempData>();
        List<BMPData> mBMPData = new ArrayList<BMPData>();
        List<EMONData> mEMONData = new ArrayList<EMONData>();
        List<MTagRawData> mRawData = new ArrayList<MTagRawData>();
        List<RawShock> mRawShock = new ArrayList<RawShock>();
        List<GyroData> mGyroData = new ArrayList<GyroData>();
        List<ZModData> mZModData = new ArrayList<ZModData>();
        List<GraphData> mGraphData = new ArrayList<GraphData>();

        try {
            // The else-if chain puts each record into the first matching list only. A record of a
            // type not tested here goes into no list and so into no packet.
            for (Object record : mSenseData) {
                if (record instanceof SensorData) {
                    mSData.add((SensorData) record);
                } else if (record instanceof LocationData) {
                    mLocList.add((LocationData) record);
                } else if (record instanceof DoorStatus) {
                    mDoorList.add((DoorStatus) record);
                } else if (record instanceof ShockData) {
                    mShockList.add((ShockData) record);
                } else if (record instanceof MXShockData) {
                    mMXShockList.add((MXShockData) record);
                } else if (record instanceof LightData) {
                    mLightData.add((LightData) record);
                } else if (record instanceof TempData) {
                    mTagTempData.add((TempData) record);
                } else if (record instanceof ProbeData) {
                    mProbeData.add((ProbeData) record);
                } else if (record instanceof InternalTempData) {
                    mIntTempList.add((InternalTempData) record);
                } else if (record instanceof MTagData) {
                    mTagData.add((MTagData) record);
                } else if (record instanceof MXException) {
                    mMXException.add((MXException) record);
                } else if (record instanceof MXTempData) {
                    mMXTempData.add((MXTempData) record);
                } else if (record instanceof BMPData) {
                    mBMPData.add((BMPData) record);
                } else if (record instanceof EMONData) {
                    mEMONData.add((EMONData) record);
                } else if (record instanceof MTagRawData) {
                    mRawData.add((MTagRawData) record);
                } else if (record instanceof RawShock) {
                    mRawShock.add((RawShock) record);
                } else if (record instanceof GyroData) {
                    mGyroData.add((GyroData) record);
                } else if (record instanceof ZModData) {
                    mZModData.add((ZModData) record);
                } else if (record instanceof GraphData) {
                    mGraphData.add((GraphData) record);
                }
            }

            // Each pass takes up to MAX_PACKET_LENGTH records of every type and builds one packet
            while ((mRawData.size() > 0) || (mBMPData.size() > 0)
                    || (mShockList.size() > 0) || (mSData.size() > 0)
                    || (mLocList.size() > 0) || (mDoorList.size() > 0)
                    || (mMXTempData.size() > 0) || (mIntTempList.size() > 0) || (mProbeData.size() > 0) || (mMXException.size() > 0)
                    || (mTagTempData.size() > 0) || (mLightData.size() > 0) || (mMXShockList.size() > 0) || (mTagData.size() > 0)
                    || (mEMONData.size() > 0) || (mRawShock.size() > 0) || (mGyroData.size() > 0) || (mZModData.size() > 0)
                    || (mGraphData.size() > 0)) {

                // Every array starts null on each pass, so a type whose list is already drained
                // adds no key. A type that still has records gets a fresh array, which its form
                // method fills.
                JSONArray mTempData = null;
                JSONArray mHumData = null;
                JSONArray mLocData = null;
                JSONArray mDoorData = null;
                JSONArray mJerkData = null;
                JSONArray mShockData = null;
                JSONArray mLightArray = null;
                JSONArray mTempHumArray = null;
                JSONArray mProbeArray = null;
                JSONArray mMTagData = null;
                JSONArray mException = null;
                JSONArray mMXTempArray = null;
                JSONArray mMXIntTempData = null;
                JSONArray mBMPArray = null;
                JSONArray mEMONArray = null;
                JSONArray mRawArray = null;
                JSONArray mRawShockData = null;
                JSONArray mGyroArray = null;
                JSONArray mZModArray = null;
                JSONArray mGraphArray = null;

                // The null checks always pass, because these lists are created above and each form
                // method returns the list it was given; size() > 0 is what skips drained types.
                if (mSData != null && mSData.size() > 0) {
                    mTempData = new JSONArray();
                    mHumData = new JSONArray();
                    // One SensorData list feeds two arrays: each record yields one TempData entry
                    // and one HumData entry.
                    mSData = formSenseData(mTempData, mHumData, mSData, 0);
                }

                if (mRawShock != null && mRawShock.size() > 0) {
                    mRawShockData = new JSONArray();
                    mRawShock = formRawShockData(mRawShockData, mRawShock, 0);
                }

                if (mLocList != null && mLocList.size() > 0) {
                    mLocData = new JSONArray();
                    mLocList = formLocData(mLocData, mLocList, 0);
                }

                if (mLightData != null && mLightData.size() > 0) {
                    mLightArray = new JSONArray();
                    mLightData = formLightData(mLightArray, mLightData, 0);
                }

                if (mTagTempData != null && mTagTempData.size() > 0) {
                    mTempHumArray = new JSONArray();
                    mTagTempData = formTempData(mTempHumArray, mTagTempData, 0);
                }

                if (mProbeData != null && mProbeData.size() > 0) {
                    mProbeArray = new JSONArray();
                    mProbeData = formProbeData(mProbeArray, mProbeData, 0);
                }

                if (mMXTempData != null && mMXTempData.size() > 0) {
                    mMXTempArray = new JSONArray();
                    mMXTempData = formMXTempData(mMXTempArray, mMXTempData, 0);
                }

                if (mBMPData != null && mBMPData.size() > 0) {
                    mBMPArray = new JSONArray();
                    mBMPData = formBMPData(mBMPArray, mBMPData, 0);
                }

                if (mEMONData != null && mEMONData.size() > 0) {
                    mEMONArray = new JSONArray();
                    mEMONData = formEMONData(mEMONArray, mEMONData, 0);
                }

                if (mIntTempList != null && mIntTempList.size() > 0) {
                    mMXIntTempData = new JSONArray();
                    mIntTempList = formInternalTempData(mMXIntTempData, mIntTempList, 0);
                }

                if (mDoorList != null && mDoorList.size() > 0) {
                    mDoorData = new JSONArray();
                    mDoorList = formDoorStatusData(mDoorData, mDoorList, 0);
                }

                if (mShockList != null && mShockList.size() > 0) {
                    // Note the pairing: mJerkData holds ShockData, sent as JerkData, while
                    // mShockData holds MXShockData, sent as MXShockData. Check the put block below
                    // when changing either.
                    mJerkData = new JSONArray();
                    mShockList = formShockData(mJerkData, mShockList, 0);
                }

                if (mMXShockList != null && mMXShockList.size() > 0) {
                    mShockData = new JSONArray();
                    mMXShockList = formMXShockData(mShockData, mMXShockList, 0);
                }

                if (mTagData != null && mTagData.size() > 0) {
                    mMTagData = new JSONArray();
                    mTagData = formMTagData(mMTagData, mTagData, 0);
                }

                if (mRawData != null && mRawData.size() > 0) {
                    mRawArray = new JSONArray();
                    // Raw records are grouped and capped at MAX_PACKET_LENGTH / 100 per pass, so
                    // this list drains slowly: 10 raw records at the default cap need 5 passes. It
                    // can alone keep the loop running for extra packets that carry only MXRaw.
                    mRawData = formRawData(mRawArray, mRawData, 0);
                }

                if (mMXException != null && mMXException.size() > 0) {
                    mException = new JSONArray();
                    mMXException = formMXExceptionData(mException, mMXException, 0);
                }

                if (mGyroData != null && mGyroData.size() > 0) {
                    mGyroArray = new JSONArray();
                    mGyroData = formGyroData(mGyroArray, mGyroData, 0);
                }

                if (mZModData != null && mZModData.size() > 0) {
                    mZModArray = new JSONArray();
                    mZModData = formZModData(mZModArray, mZModData, 0);
                }

                if (mGraphData != null && mGraphData.size() > 0) {
                    mGraphArray = new JSONArray();
                    mGraphData = formGraphData(mGraphArray, mGraphData, 0);
                }

                // Keys are added only for non-empty arrays, so a packet never carries an empty
                // array. A type whose records all failed conversion in this pass leaves no key.
                JSONObject mData = new JSONObject();

                try {

                    if (mTempData != null && mTempData.length() > 0) {
                        mData.put("TempData", mTempData);
                    }

                    if (mHumData != null && mHumData.length() > 0) {
                        mData.put("HumData", mHumData);
                    }

                    if (mLocData != null && mLocData.length() > 0) {
                        mData.put("LocData", mLocData);
                    }
                    if (mDoorData != null && mDoorData.length() > 0) {
                        mData.put("DoorActData", mDoorData);
                    }
                    if (mJerkData != null && mJerkData.length() > 0) {
                        mData.put("JerkData", mJerkData);
                    }
                    if (mShockData != null && mShockData.length() > 0) {
                        mData.put("MXShockData", mShockData);
                    }
                    if (mLightArray != null && mLightArray.length() > 0) {
                        mData.put("MXLightData", mLightArray);
                    }
                    if (mTempHumArray != null && mTempHumArray.length() > 0) {
                        mData.put("MXTempHum", mTempHumArray);
                    }
                    if (mProbeArray != null && mProbeArray.length() > 0) {
                        mData.put("MXProbeData", mProbeArray);
                    }
                    if (mMXTempArray != null && mMXTempArray.length() > 0) {
                        mData.put("MXTempData", mMXTempArray);
                    }
                    if (mMXIntTempData != null && mMXIntTempData.length() > 0) {
                        mData.put("MXIntTemp", mMXIntTempData);
                    }

                    if (mMTagData != null && mMTagData.length() > 0) {
                        // MTagData entries are sent under MXScan.
                        mData.put("MXScan", mMTagData);
                    }

                    if (mRawArray != null && mRawArray.length() > 0) {
                        // MXRaw entries are the grouped objects from formRawData, not one entry
                        // per record.
                        mData.put("MXRaw", mRawArray);
                    }

                    if (mException != null && mException.length() > 0) {
                        mData.put("MXExc", mException);
                    }

                    if (mBMPArray != null && mBMPArray.length() > 0) {
                        mData.put("MXBmp", mBMPArray);
                    }

                    if (mEMONArray != null && mEMONArray.length() > 0) {
                        mData.put("MXEmon", mEMONArray);
                    }

                    if (mRawShockData != null && mRawShockData.length() > 0) {
                        // RawShock entries are sent under MXAccel.
                        mData.put("MXAccel", mRawShockData);
                    }

                    if (mGyroArray != null && mGyroArray.length() > 0) {
                        mData.put("MXGyro", mGyroArray);
                    }

                    if (mZModArray != null && mZModArray.length() > 0) {
                        mData.put("MXZmod", mZModArray);
                    }

                    if (mGraphArray != null && mGraphArray.length() > 0) {
                        // GraphData entries are sent under GphData.
                        mData.put("GphData", mGraphArray);
                    }
                } catch (Exception e) {
                    // A put failure is logged, and the packet is still added with the keys set
                    // before the failure.
                    LOG.error("{}", e);
                }

                // The packet is appended even when no key was set, for example when every record
                // taken in this pass failed conversion. In that case it is an empty object.
                mDataJSON.add(mData);
            }
        } catch (Exception e) {
            // the packets built so far are still returned
        }
        return mDataJSON;
    }

    /**
     * Moves ShockData records from the front of the list into mJerkData until the cap is reached.
     * Each visited record is removed through the iterator, and the same, shorter list is returned
     * for the next pass.
     */
    private static List<ShockData> formShockData(JSONArray mJerkData, List<ShockData> mShockList, int mMaxPack) {
        int total = 0;
        try {
            // The caller's lists are ArrayLists; removing through the iterator is what allows
            // deletion while walking the list without a ConcurrentModificationException.
            Iterator<ShockData> shockS = mShockList.listIterator();
            while (shockS.hasNext()) {
                // total counts every record visited, dropped ones included, but the cap is tested
                // only after a successful put. So if the 200th record fails, the 201st is still
                // taken, and the pass stops with 201 visited.
                total = total + 1;
                ShockData shock = shockS.next();
                JSONObject shockSingle = new JSONObject();
                try {
                    shockSingle.put("NdId", shock.getTagAddress());
                    shockSingle.put("Samples", shock.getSamples());
                    shockSingle.put("isEvt", shock.getIsEvent());
                    shockSingle.put("StdDev", shock.getStdDev());
                    shockSingle.put("StdDevX", shock.getStdDevX());
                    shockSingle.put("StdDevY", shock.getStdDevY());
                    shockSingle.put("StdDevZ", shock.getStdDevZ());
                    shockSingle.put("AmpJerkX", shock.getAmpJerkX());
                    shockSingle.put("AmpJerkY", shock.getAmpJerkY());
                    shockSingle.put("AmpJerkZ", shock.getAmpJerkZ());
                    shockSingle.put("NdTs", shock.getDate_time());
                    shockSingle.put("NdBat", shock.getBattery());
                    shockSingle.put("NdRssi", shock.getRssi());
                    shockSingle.put("StAccX", shock.getStartAccX());
                    shockSingle.put("StAccY", shock.getStartAccY());
                    shockSingle.put("StAccZ", shock.getStartAccZ());
                    shockSingle.put("EnAccX", shock.getEndAccX());
                    shockSingle.put("EnAccY", shock.getEndAccY());
                    shockSingle.put("EnAccZ", shock.getEndAccZ());
                    shockSingle.put("recKey", shock.getRecordKey());
                } catch (Exception e) {
                    // A record that fails here is dropped, so the packing loop still ends.
                    shockS.remove();
                    continue;
                }
                mJerkData.put(shockSingle);
                // The record leaves the list only after it is in the array, so it is consumed by
                // this pass whether or not the packet is sent later.
                shockS.remove();
                // With the default 200, a list of 450 has 250 left after the first pass, 50 after
                // the second and none after the third.
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            // An error outside the per-record try ends the pass early. Records already moved stay
            // in the array, and the rest stay in the list for the next pass.
            Log.d("MShockException", e.toString());
        }
        return mShockList;
    }

    /**
     * Uses the same keys and take-and-remove rules as formShockData, for MXShockData records that
     * the caller files under MXShockData.
     */
    private static List<MXShockData> formMXShockData(JSONArray mShockData, List<MXShockData> mShockList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<MXShockData> shockS = mShockList.listIterator();
            while (shockS.hasNext()) {
                total = total + 1;
                MXShockData shock = shockS.next();
                JSONObject shockSingle = new JSONObject();
                try {
                    shockSingle.put("NdId", shock.getTagAddress());
                    shockSingle.put("Samples", shock.getSamples());
                    shockSingle.put("isEvt", shock.getIsEvent());
                    shockSingle.put("StdDev", shock.getStdDev());
                    shockSingle.put("StdDevX", shock.getStdDevX());
                    shockSingle.put("StdDevY", shock.getStdDevY());
                    shockSingle.put("StdDevZ", shock.getStdDevZ());
                    shockSingle.put("AmpJerkX", shock.getAmpJerkX());
                    shockSingle.put("AmpJerkY", shock.getAmpJerkY());
                    shockSingle.put("AmpJerkZ", shock.getAmpJerkZ());
                    shockSingle.put("NdTs", shock.getDate_time());
                    shockSingle.put("NdBat", shock.getBattery());
                    shockSingle.put("NdRssi", shock.getRssi());
                    shockSingle.put("StAccX", shock.getStartAccX());
                    shockSingle.put("StAccY", shock.getStartAccY());
                    shockSingle.put("StAccZ", shock.getStartAccZ());
                    shockSingle.put("EnAccX", shock.getEndAccX());
                    shockSingle.put("EnAccY", shock.getEndAccY());
                    shockSingle.put("EnAccZ", shock.getEndAccZ());
                    shockSingle.put("recKey", shock.getRecordKey());
                } catch (Exception e) {
                    shockS.remove();
                    continue;
                }
                mShockData.put(shockSingle);
                shockS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MShockException", e.toString());
        }
        return mShockList;
    }

    /**
     * Splits each SensorData into a temperature entry and a humidity entry that share NdId, NdTs,
     * NdBat, NdRssi and recKey, so the two arrays can be matched by recKey.
     */
    private static List<SensorData> formSenseData(JSONArray mTempData, JSONArray mHumData, List<SensorData> senseDataList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<SensorData> senseS = senseDataList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                SensorData senseData = senseS.next();
                JSONObject mAData = new JSONObject();
                JSONObject mHData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getDeviceAddress());
                    mAData.put("Temp", senseData.getTempData());
                    mAData.put("NdTs", senseData.getTimestamp());
                    mAData.put("NdBat", senseData.getBatteryLevel());
                    mAData.put("NdRssi", senseData.getRssi());
                    mAData.put("recKey", senseData.getRecordKey());

                    // Both objects are filled before either is added to its array. A failure in
                    // either drops the record from both, which keeps the TempData and HumData
                    // arrays the same length.
                    try {
                        mHData.put("NdId", senseData.getDeviceAddress());
                        mHData.put("Hum", senseData.getHumidityData());
                        mHData.put("NdTs", senseData.getTimestamp());
                        mHData.put("NdBat", senseData.getBatteryLevel());
                        mHData.put("NdRssi", senseData.getRssi());
                        mHData.put("recKey", senseData.getRecordKey());
                    } catch (Exception mException) {
                        LOG.warn("{}", mException);
                        senseS.remove();
                        continue;
                    }

                } catch (Exception e) {
                    LOG.warn("{}", e);
                    senseS.remove();
                    continue;
                }
                mTempData.put(mAData);
                mHumData.put(mHData);

                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return senseDataList;
    }

    /**
     * Writes one entry per ProbeData, with temperature and humidity together and no battery field.
     * It follows the same take, remove and cap rules as formShockData.
     */
    private static List<ProbeData> formProbeData(JSONArray probeData, List<ProbeData> probeList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<ProbeData> senseS = probeList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                ProbeData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getDeviceAddress());
                    mAData.put("Temp", senseData.getTempData());
                    mAData.put("Hum", senseData.getHumidity());
                    mAData.put("NdTs", senseData.getTimestamp());
                    mAData.put("NdRssi", senseData.getRssi());
                    mAData.put("recKey", senseData.getRecordKey());
                } catch (Exception e) {
                    senseS.remove();
                    continue;
                }
                probeData.put(mAData);
                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return probeList;
    }

    /**
     * Uses the same fields and rules as formProbeData, for MXTempData records filed under
     * MXTempData.
     */
    private static List<MXTempData> formMXTempData(JSONArray probeData, List<MXTempData> probeList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<MXTempData> senseS = probeList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                MXTempData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getDeviceAddress());
                    mAData.put("Temp", senseData.getTempData());
                    mAData.put("Hum", senseData.getHumidity());
                    mAData.put("NdTs", senseData.getTimestamp());
                    mAData.put("NdRssi", senseData.getRssi());
                    mAData.put("recKey", senseData.getRecordKey());
                } catch (Exception e) {
                    senseS.remove();
                    continue;
                }
                probeData.put(mAData);
                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return probeList;
    }

    /**
     * Same pattern, with temperature and Pressure for each BMPData record, filed under MXBmp.
     */
    private static List<BMPData> formBMPData(JSONArray probeData, List<BMPData> probeList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<BMPData> senseS = probeList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                BMPData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getDeviceAddress());
                    mAData.put("Temp", senseData.getTempData());
                    mAData.put("Pressure", senseData.getPressure());
                    mAData.put("NdTs", senseData.getTimestamp());
                    mAData.put("NdRssi", senseData.getRssi());
                    mAData.put("recKey", senseData.getRecordKey());
                } catch (Exception e) {
                    senseS.remove();
                    continue;
                }
                probeData.put(mAData);
                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return probeList;
    }

    /**
     * Same pattern, with three clamp current readings, ClAmp1 to ClAmp3, for each record, filed
     * under MXEmon.
     */
    private static List<EMONData> formEMONData(JSONArray probeData, List<EMONData> probeList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<EMONData> senseS = probeList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                EMONData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getDeviceAddress());
                    mAData.put("ClAmp1", senseData.getClampCurrent1());
                    mAData.put("ClAmp2", senseData.getClampCurrent2());
                    mAData.put("ClAmp3", senseData.getClampCurrent3());
                    mAData.put("NdTs", senseData.getTimestamp());
                    mAData.put("NdRssi", senseData.getRssi());
                    mAData.put("recKey", senseData.getRecordKey());
                } catch (Exception e) {
                    senseS.remove();
                    continue;
                }
                probeData.put(mAData);
                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return probeList;
    }

    /**
     * Same pattern, with one value per gyro axis for each record, filed under MXGyro.
     */
    private static List<GyroData> formGyroData(JSONArray probeData, List<GyroData> probeList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<GyroData> senseS = probeList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                GyroData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getDeviceAddress());
                    mAData.put("GyroX", senseData.getGyroX());
                    mAData.put("GyroY", senseData.getGyroY());
                    mAData.put("GyroZ", senseData.getGyroZ());
                    mAData.put("NdTs", senseData.getTimestamp());
                    mAData.put("NdRssi", senseData.getRssi());
                    mAData.put("recKey", senseData.getRecordKey());
                } catch (Exception e) {
                    senseS.remove();
                    continue;
                }
                probeData.put(mAData);
                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return probeList;
    }

    /**
     * Same pattern, with one zMod value for each record, filed under MXZmod.
     */
    private static List<ZModData> formZModData(JSONArray probeData, List<ZModData> probeList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<ZModData> senseS = probeList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                ZModData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getDeviceAddress());
                    mAData.put("zMod", senseData.getzModValue());
                    mAData.put("NdTs", senseData.getTimestamp());
                    mAData.put("NdRssi", senseData.getRssi());
                    mAData.put("recKey", senseData.getRecordKey());
                } catch (Exception e) {
                    senseS.remove();
                    continue;
                }
                probeData.put(mAData);
                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return probeList;
    }

    /**
     * Same pattern, but the keys are camelCase and there is no NdId, NdTs or recKey. Each entry
     * holds the crate and device ids, the start and end dates and positions, the final temperature
     * and the trend.
     */
    private static List<GraphData> formGraphData(JSONArray probeData, List<GraphData> probeList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<GraphData> senseS = probeList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                GraphData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("crateId", senseData.getCrate_id());
                    mAData.put("deviceId", senseData.getDeviceId());
                    mAData.put("endDate", senseData.getEndDate());
                    mAData.put("endLatitude", senseData.getEndLocationLatitude());
                    mAData.put("endLongitude", senseData.getEndLocationLongitude());
                    mAData.put("startDate", senseData.getStartDate());
                    mAData.put("startLatitude", senseData.getStartLocationLatitude());
                    mAData.put("startLongitude", senseData.getStartLocationLongitude());
                    mAData.put("finalTemp", senseData.getFinalTemp());
                    mAData.put("tempTrend", senseData.getTempTrend());
                } catch (Exception e) {
                    senseS.remove();
                    continue;
                }
                probeData.put(mAData);

                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return probeList;
    }

    /**
     * Packs MTagRawData records into grouped objects: adjacent records with the same device
     * address and gateway epoch share one object, whose NdRw array lists their raw payloads in
     * order. A pass stops after MAX_PACKET_LENGTH / 100 records, 2 by default, appending the open
     * group first, and returns the same list minus the records taken.
     */
    private static List<MTagRawData> formRawData(JSONArray probeData, List<MTagRawData> probeList, int mMaxPack) {
        try {
            int total = 0;
            Iterator<MTagRawData> senseS = probeList.listIterator();
            JSONObject mMTagObj = new JSONObject();
            // A null prevMac marks that no group is open yet. prevEpoch starts at 0 but is only
            // compared once prevMac is set, because the null test short-circuits.
            String prevMac = null;
            long prevEpoch = 0;
            JSONArray devArray = new JSONArray();

            while (senseS.hasNext()) {
                total = total + 1;
                // Each record is compared only with the group before it, so two runs with the same
                // address and epoch, split by another key, become separate objects.
                MTagRawData senseData = senseS.next();

                // Raw readings are grouped per device address and gateway epoch
                if (prevMac == null || (!prevMac.equals(senseData.get_devAddress())) || (prevEpoch != senseData.getGwEpoch())) {
                    // A key change closes the open group: its payload array is attached as NdRw
                    // and the object is appended before a new group starts with this record.
                    if (prevMac != null) {
                        try {
                            mMTagObj.put("NdRw", devArray);
                            probeData.put(mMTagObj);
                            mMTagObj = new JSONObject();
                            devArray = new JSONArray();

                            prevMac = senseData.get_devAddress();
                            prevEpoch = senseData.getGwEpoch();
                            devArray.put(senseData.getRawData());

                            // The new group's header is taken from its first record. Later records
                            // of the same group overwrite it in the branch below.
                            mMTagObj.put("NdId", senseData.get_devAddress());
                            mMTagObj.put("NdTk", senseData.getTicks());
                            mMTagObj.put("GwEp", senseData.getGwEpoch());
                            mMTagObj.put("TgTp", senseData.getTagType());
                            mMTagObj.put("NdTs", senseData.get_dateTime());
                            Log.d("rawArray1", devArray + " || " + mMTagObj + " " + probeData);
                        } catch (Exception ex) {
                            LOG.warn("{}", ex);
                            senseS.remove();
                            continue;
                        }
                    } else {
                        prevMac = senseData.get_devAddress();
                        prevEpoch = senseData.getGwEpoch();
                        devArray.put(senseData.getRawData());
                        mMTagObj.put("NdId", senseData.get_devAddress());
                        mMTagObj.put("NdTk", senseData.getTicks());
                        mMTagObj.put("GwEp", senseData.getGwEpoch());
                        mMTagObj.put("TgTp", senseData.getTagType());
                        mMTagObj.put("NdTs", senseData.get_dateTime());

                    }
                } else {
                    // Same key: the payload is appended, and the header puts repeat with this
                    // record's values, so NdTk, TgTp and NdTs end up as the last record's values.
                    devArray.put(senseData.getRawData());
                    mMTagObj.put("NdId", senseData.get_devAddress());
                    mMTagObj.put("NdTk", senseData.getTicks());
                    mMTagObj.put("GwEp", senseData.getGwEpoch());
                    mMTagObj.put("TgTp", senseData.getTagType());
                    mMTagObj.put("NdTs", senseData.get_dateTime());
                }

                senseS.remove();
                // Example at the default cap of 2: records A/e1, A/e1, B/e1 give one object
                // holding two A payloads this pass, and B next pass. Records A/e1, B/e1 give two
                // objects this pass, because the key change closes A and the cap then closes B.
                if (total >= MAX_PACKET_LENGTH / 100 && total != 0) {
                    mMTagObj.put("NdRw", devArray);
                    probeData.put(mMTagObj);
                    return probeList;
                }
            }
            // Reached when the list runs out before the cap; the open group is appended only if it
            // holds at least one payload.
            if (devArray.length() != 0) {
                mMTagObj.put("NdRw", devArray);
                probeData.put(mMTagObj);
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return probeList;
    }

    /**
     * Same take-and-remove pattern, with one entry per TempData carrying temperature, humidity,
     * battery and rssi, filed under MXTempHum by the caller.
     */
    private static List<TempData> formTempData(JSONArray mTempData, List<TempData> senseDataList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<TempData> senseS = senseDataList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                TempData senseData = senseS.next();
                JSONObject mAData = new JSONObject();
                JSONObject mHData = new JSONObject();

                try {
                    // throws on a missing address, which skips the record
                    senseData.getDeviceAddress().equals("");
                    mAData.put("NdId", senseData.getDeviceAddress());
                    mAData.put("Temp", senseData.getTempData());
                    mAData.put("Hum", senseData.getHumidity());
                    mAData.put("NdTs", senseData.getTimestamp());
                    mAData.put("NdBat", senseData.getBatteryLevel());
                    mAData.put("NdRssi", senseData.getRssi());
                    mAData.put("recKey", senseData.getRecordKey());
                } catch (Exception e) {
                    LOG.warn("{}", e);
                    senseS.remove();
                    continue;
                }
                mTempData.put(mAData);

                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return senseDataList;
    }

    /**
     * Same pattern for InternalTempData, filed under MXIntTemp.
     */
    private static List<InternalTempData> formInternalTempData(JSONArray mTempData, List<InternalTempData> senseDataList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<InternalTempData> senseS = senseDataList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                InternalTempData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getDeviceAddress());
                    mAData.put("Temp", senseData.getTempData());
                    mAData.put("NdTs", senseData.getTimestamp());
                    mAData.put("NdBat", senseData.getBatteryLevel());
                    mAData.put("NdRssi", senseData.getRssi());
                    mAData.put("recKey", senseData.getRecordKey());
                } catch (Exception e) {
                    LOG.warn("{}", e);
                    senseS.remove();
                    continue;
                }
                mTempData.put(mAData);

                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return senseDataList;
    }

    /**
     * Same pattern for MTagData, filed under MXScan; this is the only type that formMdbtMessages
     * sends.
     */
    private static List<MTagData> formMTagData(JSONArray mTempData, List<MTagData> senseDataList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<MTagData> senseS = senseDataList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                MTagData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.get_devAddress());
                    mAData.put("Temp", senseData.getTemperature());
                    mAData.put("NdTs", senseData.get_dateTime());
                    mAData.put("NdBat", senseData.get_battery());
                    mAData.put("NdRssi", senseData.get_rssi());
                    mAData.put("recKey", senseData.getRecordKey());
                } catch (Exception e) {
                    LOG.warn("{}", e);
                    senseS.remove();
                    continue;
                }
                mTempData.put(mAData);

                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return senseDataList;
    }

    private static List<MTagRawData> formMTagRawData(JSONArray mTempData, List<MTagRawData> senseDataList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<MTagRawData> senseS = senseDataList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                MTagRawData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.get_devAddress());
                    mAData.put("NdTk", senseData.getTicks());
                    mAData.put("GwEp", senseData.getGwEpoch());
                    mAData.put("NdRw", senseData.getRawData());
                    mAData.put("TgTp", senseData.getTagType());
                } catch (Exception e) {
                    LOG.warn("{}", e);
                    senseS.remove();
                    continue;
                }
                mTempData.put(mAData);

                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return senseDataList;
    }

    /**
     * Same pattern for MXException records, filed under MXExc.
     */
    private static List<MXException> formMXExceptionData(JSONArray mTempData, List<MXException> senseDataList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<MXException> senseS = senseDataList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                MXException senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getTagAddress());
                    // Concatenating with an empty string sends the value as a string, so 5 becomes
                    // "5" and a null object becomes the text null.
                    mAData.put("Exception", "" + senseData.getExceptionValue());
                    mAData.put("NdTs", senseData.getDate_time());
                    mAData.put("recKey", senseData.getRecordKey());

                } catch (Exception e) {
                    LOG.warn("{}", e);
                    senseS.remove();
                    continue;
                }
                mTempData.put(mAData);

                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return senseDataList;
    }

    /**
     * Same pattern, filed under MXAccel. Each entry carries the encoded acceleration as a string,
     * plus sample count, event flag, deviation, amplitudes and start and end acceleration per
     * axis.
     */
    private static List<RawShock> formRawShockData(JSONArray mTempData, List<RawShock> senseDataList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<RawShock> senseS = senseDataList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                RawShock senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getTagAddress());

                    // As with Exception above, the concatenation stores the value's toString text,
                    // or the text null for a null reference.
                    mAData.put("AccEnc", "" + senseData.getAccelEncodedData());

                    mAData.put("NdTs", senseData.getDate_time());
                    mAData.put("recKey", senseData.getRecordKey());

                    mAData.put("Samples", senseData.getSamples());
                    mAData.put("isEvt", senseData.getIsEvent());
                    mAData.put("StdDevAccel", senseData.getStdDevAccel());
                    mAData.put("AmpAccelX", senseData.getAmpAccelX());
                    mAData.put("AmpAccelY", senseData.getAmpAccelY());
                    mAData.put("AmpAccelZ", senseData.getAmpAccelZ());
                    mAData.put("LnEnc", senseData.getLnEncoded());

                    mAData.put("StAccX", senseData.getStartAccX());
                    mAData.put("StAccY", senseData.getStartAccY());
                    mAData.put("StAccZ", senseData.getStartAccZ());
                    mAData.put("EnAccX", senseData.getEndAccX());
                    mAData.put("EnAccY", senseData.getEndAccY());
                    mAData.put("EnAccZ", senseData.getEndAccZ());

                } catch (Exception e) {
                    LOG.warn("{}", e);
                    senseS.remove();
                    continue;
                }
                mTempData.put(mAData);

                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return senseDataList;
    }

    /**
     * Same pattern, filed under MXLightData, with event flag, trigger, voltage as Vth, range and
     * intensity for each record.
     */
    private static List<LightData> formLightData(JSONArray mTempData, List<LightData> senseDataList, int mMaxPack) {
        int total = 0;
        try {
            Iterator<LightData> senseS = senseDataList.listIterator();
            while (senseS.hasNext()) {
                total = total + 1;
                LightData senseData = senseS.next();
                JSONObject mAData = new JSONObject();

                try {
                    mAData.put("NdId", senseData.getDeviceAddress());
                    mAData.put("isEvt", senseData.getIsEvent());
                    mAData.put("trigger", senseData.getTrigger());
                    mAData.put("Vth", senseData.getVoltage());
                    mAData.put("range", senseData.getRange());
                    mAData.put("Intensity", senseData.getIntensity());
                    mAData.put("NdTs", senseData.getTimestamp());
                    mAData.put("NdBat", senseData.getBatteryLevel());
                    mAData.put("NdBat", senseData.getBatteryLevel());
                    mAData.put("NdRssi", senseData.getRssi());
                    mAData.put("recKey", senseData.getRecordKey());

                } catch (Exception e) {
                    LOG.warn("{}", e);
                    senseS.remove();
                    continue;
                }
                mTempData.put(mAData);

                senseS.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSScanException", e.toString());
        }
        return senseDataList;
    }

    /**
     * Posts tag log entries one request at a time, rewrites those that succeed, and returns the
     * packets built for the entries it attempted.
     */
    public static JSONArray formTagLogData(Context ctx) {
        JSONArray mTagLogData = new JSONArray();
        TaglogDBHandler taglogdb = new TaglogDBHandler(ctx);
        try {
            List<TagLogData> allTagsLog = taglogdb.getAllTagLogData();
            // With no stored entries, nothing is posted and an empty array is returned.
            if (allTagsLog.size() > 0) {
                Iterator<TagLogData> allTag = allTagsLog.iterator();
                while (allTag.hasNext()) {
                    if (allTagsLog.size() > 0) {
                        TagLogData tagLog = allTag.next();
                        // Only entries with upload flag 1 are posted; null entries and other flags
                        // are passed over. After a successful post the entry is written back with
                        // flag 0, so a later call skips it.
                        if (tagLog != null && tagLog.getTagUploadFlag() == 1) {
                            JSONObject taglogPacket = new JSONObject();
                            boolean success;
                            try {
                                // Fields are read directly rather than through getters, and these
                                // keys differ from the NdId and recKey style of the sensor
                                // packets.
                                taglogPacket.put("deviceId", tagLog.nodeId);
                                taglogPacket.put("recordKey", tagLog.lastCounter);
                                taglogPacket.put("unixTimestamp", tagLog.uploadTimestamp);
                                // A new CloudInterface is built for each entry, and each post must
                                // return before the next entry is handled, so this method waits on
                                // one network call per flagged entry.
                                CloudInterface cloudinterface = new CloudInterface(ctx);
                                success = cloudinterface.postDataRecordKey(taglogPacket);
                            } catch (Exception e) {
                                Log.d("taglog exc", e.toString());
                                // A failed build or post skips the entry entirely. This code
                                // leaves its flag at 1 and adds no packet, so a later call picks
                                // it up again.
                                continue;
                            }

                            // A null friendly name is stored as an empty string. When the post
                            // returns false, neither branch runs and the flag stays 1.
                            if (tagLog.friendlyName != null && success) {
                                Log.d("taglogDB", tagLog.uploadTimestamp + " " + tagLog.getTagUploadFlag());
                                taglogdb.addTagLogData(tagLog.nodeId, tagLog.friendlyName, tagLog.lastCounter, tagLog.uploadTimestamp, 0);
                            } else if (success) {
                                taglogdb.addTagLogData(tagLog.nodeId, "", tagLog.lastCounter, tagLog.uploadTimestamp, 0);
                            }
                            // The packet is added whether or not the post succeeded, so the array
                            // lists every flagged entry whose post returned without throwing, not
                            // only those sent.
                            mTagLogData.put(taglogPacket);
                        }
                    }
                }
                allTag.remove();
            }
        } catch (Exception e) {
            // An exception from the handler or the iterator ends the loop, and the packets already
            // built are returned.
            Log.e("MSTaglogException", e.toString());
        }
        return mTagLogData;
    }


    /**
     * Returns true only when an active network exists and the CheckNetworkAccess probe reports
     * success; the probe is skipped when there is no network.
     */
    public static Boolean checkInternetConnection(Context ctx) {

        if (isConnectedToNetwork(ctx)) {
            CheckNetworkAccess s = new CheckNetworkAccess();
            // doInBackground is called directly, so it runs on the calling thread, and this method
            // waits for its result.
            boolean success = s.doInBackground();
            Log.d("success", success + "");
            if (success) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the active network: getActiveNetworkInfo returns null when there is none,
     * which gives false. A network that is still connecting counts as connected.
     */
    private static Boolean isConnectedToNetwork(Context ctx) {
        Boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
            isConnected = true;
        return isConnected;
    }

    /**
     * Same take-and-remove pattern for LocationData, filed under LocData. Entries carry position,
     * accuracy, speed and provider, but no NdId, battery or recKey.
     */
    private static List<LocationData> formLocData(JSONArray mLocData, List<LocationData> mLocList, int mMaxPack) {
        int total = 0;
        JSONObject mLData;
        try {
            Iterator<LocationData> mLoc = mLocList.listIterator();
            while (mLoc.hasNext()) {
                total = total + 1;
                LocationData mLocItem = mLoc.next();
                mLData = new JSONObject();
                try {
                    mLData.put("Lat", mLocItem.getLatitude());
                    mLData.put("Long", mLocItem.getLongitude());
                    mLData.put("NdTs", mLocItem.getTimestamp());
                    mLData.put("Accu", mLocItem.get_accuracy());
                    mLData.put("Spd", mLocItem.getSpeed());
                    mLData.put("Prov", mLocItem.get_provider());
                } catch (Exception e) {
                    LOG.warn("{}", e);
                    mLoc.remove();
                    continue;
                }
                mLocData.put(mLData);
                Log.d("loc", mLData + "");
                mLoc.remove();
                if (total >= MAX_PACKET_LENGTH && total != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("MSLocException", e.toString());
        }
        return mLocList;
    }

    /**
     * Same take-and-remove pattern, but with no outer try. An exception from the iterator itself
     * is not caught here; it reaches addDataToNode, which then stops building packets.
     */
    private static List<DoorStatus> formDoorStatusData(JSONArray mDoorList, List<DoorStatus> doorList, int mMaxPack) {
        int total = 0;
        ListIterator<DoorStatus> door = doorList.listIterator();
        while (door.hasNext()) {
            total = total + 1;
            DoorStatus doorSingle = door.next();
            JSONObject doorDataSingle = new JSONObject();
            try {
                doorDataSingle.put("NdId", doorSingle.getTagAddress());
                doorDataSingle.put("DoorSts", doorSingle.getDoorStatus());
                doorDataSingle.put("NdTs", doorSingle.getTimestamp());
            } catch (Exception e) {
                LOG.warn("{}", e);
                door.remove();
                continue;
            }
            mDoorList.put(doorDataSingle);
            door.remove();
            if (total >= MAX_PACKET_LENGTH && total != 0) {
                break;
            }
        }
        return doorList;
    }

    /**
     * Builds the header shared by every packet of one call. GwTs is read once, so all packets from
     * a single formMessages call carry the same gateway timestamp.
     */
    private static JSONObject addGatewayParameters(GatewayInfo gatewayInfo) {
        JSONObject gwData = new JSONObject();
        try {
            String date_time = Utils.getUtcDatetimeAsString();
            // An empty timestamp string makes the method return null, and callers then form no
            // messages.
            if (date_time.equals(""))
                return null;

            try {
                gwData.put("GwId", gatewayInfo.getGatewayId());
                gwData.put("GwBat", gatewayInfo.getBatLevel());
                gwData.put("GwTs", date_time);
                gwData.put("GwIsPwr", gatewayInfo.getIsCharging());
                gwData.put("GwVer", gatewayInfo.getVersion());
                // Scaled by 1000 after a cast to double, so 4150 gives 4.15 rather than an integer
                // 4; the current on the next line is scaled the same way.
                gwData.put("GwV", (double) gatewayInfo.getVoltage() / 1000);
                gwData.put("GwA", (double) gatewayInfo.getCurrentNow() / 1000);
                JSONObject network = gatewayInfo.getNetworkInfo();
                // JSONObject.NULL keeps the GwNetInfo key present with a JSON null value; putting
                // a plain null would remove the key instead.
                if (network == null) {
                    gwData.put("GwNetInfo", JSONObject.NULL);
                } else {
                    gwData.put("GwNetInfo", gatewayInfo.getNetworkInfo());
                }
            } catch (Exception e) {
                // A failed put leaves the header with only the keys set so far, and that header is
                // still returned and used.
                LOG.error("{}", e);
            }

        } catch (Exception e) {
            // If the timestamp helper throws, the empty header object is returned rather than
            // null, so messages are still built, but without any gateway fields.
            Log.d("ms gateway exception", e.toString());
        }
        return gwData;
    }

}
