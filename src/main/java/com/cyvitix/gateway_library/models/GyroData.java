/*
 * A gyroscope reading with one text value per axis, filled only by DatabaseHandler.takeAll, which
 * maps each GyroData column onto the field of the same name.
 */
package com.cyvitix.gateway_library.models;

/**
 * A gyroscope reading, sent as MXGyro.
 */
public class GyroData {

    private String deviceAddress;
    /**
     * Axis values stay strings, stored as TEXT and never parsed here.
     */
    private String gyroX;
    private String gyroY;
    private String gyroZ;
    private String timestamp;
    private String rssi;
    private long recordKey;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getGyroX() {
        return gyroX;
    }

    public String getGyroY() {
        return gyroY;
    }

    public String getGyroZ() {
        return gyroZ;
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
