/*
 * An energy monitor reading with three clamp currents, filled only by DatabaseHandler.takeAll,
 * which maps each column of the EMONData table onto the field of the same name.
 */
package com.cyvitix.gateway_library.models;

/**
 * An energy monitor reading, sent as MXEmon.
 */
public class EMONData {

    private String deviceAddress;
    /**
     * Text, stored in a TEXT column and read back unparsed, as are the other two clamps.
     */
    private String clampCurrent1;
    private String clampCurrent2;
    private String clampCurrent3;
    private String timestamp;
    private String rssi;
    private long recordKey;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getClampCurrent1() {
        return clampCurrent1;
    }

    public String getClampCurrent2() {
        return clampCurrent2;
    }

    public String getClampCurrent3() {
        return clampCurrent3;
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
