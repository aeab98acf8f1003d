package com.cyvitix.smartLink;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvitix.gateway_library.models.MTagData;
import com.cyvitix.gateway_library.models.TagLogData;
import com.cyvitix.gateway_library.utility.Utils;
import com.cyvitix.gateway_library.utility.database.DatabaseHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Decodes one advertisement from the scan and hands it on to the app's receivers.
 *
 * Advertisement layout (the device stand-ins in stubs/ use the same):
 * - a tag advertises service 0xAB2D with service data [type][temperature, int16 little-endian in
 *   1/100 degree C][battery %][record key, uint32 little-endian]; type 10 is a temperature tag.
 * - a bike, an SBM or a device in DFU mode advertises service 0xAB37 with service data [kind]:
 *   1 bike, 2 SBM, 0x0D DFU bootloader.
 */
public class ProcessScan extends AsyncTask<Void, Void, Void> {

    public static final ParcelUuid TAG_SERVICE = ParcelUuid.fromString("0000ab2d-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid DEVICE_SERVICE = ParcelUuid.fromString("0000ab37-0000-1000-8000-00805f9b34fb");
    public static final int KIND_BIKE = 1;
    public static final int KIND_DFU = 0x0D;

    private final ScanResult mResult;
    private final Context mContext;

    public ProcessScan(ScanResult result, Context context) {
        mResult = result;
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ScanRecord record = mResult.getScanRecord();
        if (record == null) {
            return null;
        }
        String address = mResult.getDevice().getAddress();
        byte[] tag = record.getServiceData(TAG_SERVICE);
        byte[] device = record.getServiceData(DEVICE_SERVICE);
        if (tag != null && tag.length >= 8) {
            tagReading(address, ByteBuffer.wrap(tag).order(ByteOrder.LITTLE_ENDIAN));
        } else if (device != null && device.length > 0 && device[0] == KIND_DFU) {
            send(new Intent("DfuAdv").putExtra("Address", address).putExtra("Name", record.getDeviceName()));
        } else if (device != null && device.length > 0 && device[0] == KIND_BIKE) {
            send(new Intent("BikeSeen").putExtra("mac", address));
            // the screens' range and status follow the connected bike alone
            if (address.equals(TagLinkService.connectedBike)) {
                send(new Intent("BikeRssi").putExtra("rssi", mResult.getRssi()).putExtra("mac", address));
                send(new Intent("BikeScanRssi").putExtra("rssi", mResult.getRssi()));
            }
        }
        return null;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /** A tag's reading: to the screens, stored for upload, and its record key marked for upload when it moved on. */
    private void tagReading(String address, ByteBuffer data) {
        int type = data.get() & 0xff;
        String temperature = String.format(Locale.US, "%.2f", data.getShort() / 100f);
        int battery = data.get() & 0xff;
        long recordKey = data.getInt() & 0xffffffffL;
        String name = clientId(address);
        send(new Intent("MtagProbeAdv").putExtra("MtagSensorExtra", new QTagData(address, name, type, temperature,
                0, battery, 0, "", ApplicationTaglink.Tag_State.ADVERTISING)));

        DatabaseHandler db = new DatabaseHandler(mContext);
        MTagData reading = new MTagData();
        reading.set_devAddress(address);
        reading.setTemperature(temperature);
        reading.set_dateTime(Utils.getUtcDatetimeAsString());
        reading.set_battery(String.valueOf(battery));
        reading.set_rssi(String.valueOf(mResult.getRssi()));
        reading.setRecordKey(recordKey);
        db.addMTagData(reading);
        TagLogData log = db.getTagLogData(address);
        if (log == null || recordKey > log.lastCounter) {
            db.addTagLogData(address, name, recordKey, System.currentTimeMillis() / 1000, 1);
        }
    }

    /** The tag's client id in the customer's tag list (the whitelist), or "". */
    private String clientId(String address) {
        String whitelist = new ApplicationSettings(mContext).getAppSettingString(ApplicationSettings.TAG_WHITELIST);
        try {
            JSONArray tags = new JSONArray(whitelist);
            for (int i = 0; i < tags.length(); i++) {
                if (address.equalsIgnoreCase(tags.getJSONObject(i).getString("deviceId"))) {
                    return tags.getJSONObject(i).getString("clientId");
                }
            }
        } catch (JSONException e) {
            Log.d("ProcessScanWhitelist", e.toString());
        }
        return "";
    }
}
