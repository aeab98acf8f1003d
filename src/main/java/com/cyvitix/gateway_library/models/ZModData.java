/*
 * A z-modulus reading filled only by DatabaseHandler.takeAll through Gson; its value sits in a
 * column named zModValue, the field's name, while the getter is getzModValue.
 */
package com.cyvitix.gateway_library.models;

/**
 * A z-modulus reading, sent as MXZmod.
 */
public class ZModData {

    private String deviceAddress;
    private String zModValue;
    private String timestamp;
    private String rssi;
    private long recordKey;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getzModValue() {
        return zModValue;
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
