package com.cyvitix.gateway_library.models;

/**
 * A probe temperature reading, sent as MXProbeData.
 */
public class ProbeData {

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
