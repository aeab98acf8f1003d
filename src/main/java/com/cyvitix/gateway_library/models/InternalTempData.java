/*
 * An MX tag's internal temperature reading, filled only by DatabaseHandler.takeAll, which maps
 * each column onto the field of the same name, so a renamed field no longer receives its column.
 */
package com.cyvitix.gateway_library.models;

/**
 * An internal temperature reading of an MX tag, sent as MXIntTemp.
 */
public class InternalTempData {

    private String deviceAddress;
    private String tempData;
    private String timestamp;
    private String batteryLevel;
    private String rssi;
    private long recordKey;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getTempData() {
        return tempData;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public String getRssi() {
        return rssi;
    }

    public long getRecordKey() {
        return recordKey;
    }
}
