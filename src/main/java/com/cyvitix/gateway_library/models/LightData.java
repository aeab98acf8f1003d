/*
 * A light sensor reading, filled only by DatabaseHandler.takeAll through Gson from columns named
 * after these fields.
 */
package com.cyvitix.gateway_library.models;

/**
 * A light sensor reading.
 */
public class LightData {

    private String deviceAddress;
    /**
     * isEvent, trigger and range are ints and go to INTEGER columns; voltage and intensity are
     * doubles in REAL columns; the rest are TEXT.
     */
    private int isEvent;
    private int trigger;
    private double voltage;
    private int range;
    private double intensity;
    private String timestamp;
    private String batteryLevel;
    private String rssi;
    /**
     * Copied from the row like every other column; a NULL column leaves it at 0.
     */
    private long recordKey;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getIsEvent() {
        return isEvent;
    }

    public int getTrigger() {
        return trigger;
    }

    public double getVoltage() {
        return voltage;
    }

    public int getRange() {
        return range;
    }

    public double getIntensity() {
        return intensity;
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
