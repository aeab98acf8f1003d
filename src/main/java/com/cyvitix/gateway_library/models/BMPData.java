/*
 * A barometer reading as read back from its table: with no setters or constructor, it is filled
 * only by DatabaseHandler.takeAll, which Gson-maps each column onto the field of the same name.
 */
package com.cyvitix.gateway_library.models;

/**
 * A barometer reading, sent as MXBmp.
 */
public class BMPData {

    private String deviceAddress;
    private String tempData;
    private String pressure;
    private String timestamp;
    private String rssi;
    private long recordKey;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getTempData() {
        return tempData;
    }

    public String getPressure() {
        return pressure;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getRssi() {
        return rssi;
    }

    public long getRecordKey() {
        return recordKey;
    }
}
