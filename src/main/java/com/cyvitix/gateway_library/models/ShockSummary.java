/*
 * Fields shared by ShockData and MXShockData: each subclass gets its own table with these columns,
 * because DatabaseManager.onCreate walks up the superclasses, and takeAll fills them back through
 * Gson, which sets inherited fields too.
 */
package com.cyvitix.gateway_library.models;

/**
 * The fields of a shock (jerk) summary of a tag.
 */
public abstract class ShockSummary {

    private String tagAddress;
    /**
     * samples and isEvent are ints stored in INTEGER columns.
     */
    private int samples;
    private int isEvent;
    /**
     * The overall figure and the three per-axis ones are separate REAL columns.
     */
    private double stdDev;
    private double stdDevX;
    private double stdDevY;
    private double stdDevZ;
    private double ampJerkX;
    private double ampJerkY;
    private double ampJerkZ;
    /**
     * Time, battery and RSSI are kept as text in TEXT columns, unparsed.
     */
    private String date_time;
    private String battery;
    private String rssi;
    /**
     * The start and end accelerations take one REAL column per axis.
     */
    private double startAccX;
    private double startAccY;
    private double startAccZ;
    private double endAccX;
    private double endAccY;
    private double endAccZ;
    /**
     * Left at 0 when the row's column is NULL, since takeAll skips NULL values.
     */
    private long recordKey;

    public String getTagAddress() {
        return tagAddress;
    }

    public int getSamples() {
        return samples;
    }

    public int getIsEvent() {
        return isEvent;
    }

    public double getStdDev() {
        return stdDev;
    }

    public double getStdDevX() {
        return stdDevX;
    }

    public double getStdDevY() {
        return stdDevY;
    }

    public double getStdDevZ() {
        return stdDevZ;
    }

    public double getAmpJerkX() {
        return ampJerkX;
    }

    public double getAmpJerkY() {
        return ampJerkY;
    }

    public double getAmpJerkZ() {
        return ampJerkZ;
    }

    public String getDate_time() {
        return date_time;
    }

    public String getBattery() {
        return battery;
    }

    public String getRssi() {
        return rssi;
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
