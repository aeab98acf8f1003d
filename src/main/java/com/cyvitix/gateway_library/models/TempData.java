/*
 * An MX tag's temperature and humidity reading, filled only by DatabaseHandler.takeAll, which maps
 * each TempData column onto the field of the same name.
 */
package com.cyvitix.gateway_library.models;

/**
 * A temperature and humidity reading of an MX tag, sent as MXTempHum.
 */
public class TempData {

    private String deviceAddress;
    private String tempData;
    private String humidity;
    private String timestamp;
    /**
     * Unlike ProbeReading, this model also carries a battery level, so its table has that extra
     * TEXT column.
     */
    private String batteryLevel;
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
