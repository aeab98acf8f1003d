/*
 * One encoded accelerometer trace with its summary figures, filled only by
 * DatabaseHandler.takeAll, which maps each RawShock column onto the field of the same name.
 */
package com.cyvitix.gateway_library.models;

/**
 * An encoded accelerometer trace of a tag, sent as MXAccel.
 */
public class RawShock {

    private String tagAddress;
    /**
     * The encoded trace and lnEncoded stay strings in TEXT columns; nothing here decodes them.
     */
    private String accelEncodedData;
    private String date_time;
    /**
     * samples and isEvent are ints in INTEGER columns; isEvent is not a boolean, so it reads back
     * whatever integer the row holds.
     */
    private int samples;
    private int isEvent;
    private double stdDevAccel;
    private double ampAccelX;
    private double ampAccelY;
    private double ampAccelZ;
    private String lnEncoded;
    /**
     * The start and end accelerations are six separate REAL columns, one per axis.
     */
    private double startAccX;
    private double startAccY;
    private double startAccZ;
    private double endAccX;
    private double endAccY;
    private double endAccZ;
    /**
     * A NULL column is skipped by takeAll, leaving this at 0.
     */
    private long recordKey;

    public String getTagAddress() {
        return tagAddress;
    }

    public String getAccelEncodedData() {
        return accelEncodedData;
    }

    public String getDate_time() {
        return date_time;
    }

    public int getSamples() {
        return samples;
    }

    public int getIsEvent() {
        return isEvent;
    }

    public double getStdDevAccel() {
        return stdDevAccel;
    }

    public double getAmpAccelX() {
        return ampAccelX;
    }

    public double getAmpAccelY() {
        return ampAccelY;
    }

    public double getAmpAccelZ() {
        return ampAccelZ;
    }

    public String getLnEncoded() {
        return lnEncoded;
    }

    public double getStartAccX() {
        return startAccX;
    }

    public double getStartAccY() {
        return startAccY;
    }

    public double getStartAccZ() {
        return startAccZ;
    }

    public double getEndAccX() {
        return endAccX;
    }

    public double getEndAccY() {
        return endAccY;
    }

    public double getEndAccZ() {
        return endAccZ;
    }

    public long getRecordKey() {
        return recordKey;
    }
}
