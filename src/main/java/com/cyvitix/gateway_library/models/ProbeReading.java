/*
 * Fields shared by ProbeData and MXTempData: each subclass gets its own table with these columns,
 * because DatabaseManager.onCreate walks up the superclasses and Gson fills inherited fields in
 * takeAll.
 */
package com.cyvitix.gateway_library.models;

/**
 * The fields of a probe-style temperature reading.
 */
public abstract class ProbeReading {

    private String deviceAddress;
    private String tempData;
    private String humidity;
    private String timestamp;
    private String rssi;
    private long recordKey;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getTempData() {
        return tempData;
    }

    public String getHumidity() {
        return humidity;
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
