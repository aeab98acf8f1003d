/*
 * An MX tag scan that is both written and read by field name: DatabaseHandler.addMTagData turns it
 * into columns through Gson's toJsonTree, and takeAll turns rows back into it.
 */
package com.cyvitix.gateway_library.models;

/**
 * A temperature scan of an MX tag, sent as MXScan.
 */
public class MTagData {

    private String _devAddress;
    private String temperature;
    /**
     * A null field such as this is left out by toJsonTree, so its column stays NULL and reads back
     * as null.
     */
    private String _dateTime;
    private String _battery;
    private String _rssi;
    private long recordKey;

    public String get_devAddress() {
        return _devAddress;
    }

    public void set_devAddress(String devAddress) {
        this._devAddress = devAddress;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String get_dateTime() {
        return _dateTime;
    }

    public void set_dateTime(String dateTime) {
        this._dateTime = dateTime;
    }

    public String get_battery() {
        return _battery;
    }

    public void set_battery(String battery) {
        this._battery = battery;
    }

    public String get_rssi() {
        return _rssi;
    }

    public void set_rssi(String rssi) {
        this._rssi = rssi;
    }

    public long getRecordKey() {
        return recordKey;
    }

    public void setRecordKey(long recordKey) {
        this.recordKey = recordKey;
    }
}
