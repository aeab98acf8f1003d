/*
 * A tag's temperature and humidity reading, filled only by DatabaseHandler.takeAll, which maps
 * each SensorData column onto the field of the same name.
 */
package com.cyvitix.gateway_library.models;

/**
 * A temperature and humidity reading of a tag, sent as TempData and HumData.
 */
public class SensorData {

    private String deviceAddress;
    private String tempData;
    /**
     * Named humidityData here, unlike humidity in TempData and ProbeReading, so its column is
     * humidityData too.
     */
    private String humidityData;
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

    public String getHumidityData() {
        return humidityData;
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
