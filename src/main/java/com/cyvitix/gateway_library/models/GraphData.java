/*
 * A trip summary that, unlike the read-only models, has setters: callers fill it and
 * DatabaseHandler.addGraphData writes it column by column through the getters, while
 * DatabaseHandler.takeAll reads rows back into it by field name through Gson.
 */
package com.cyvitix.gateway_library.models;

/**
 * The summary of a shipment's temperature graph, sent as GphData.
 */
public class GraphData {

    /**
     * The underscore name is also the column name, written as a literal in addGraphData and
     * matched by field name in takeAll, so both must change together.
     */
    private String crate_id;
    private String sensorId;
    private String deviceId;
    /**
     * Start and end are longs and go to INTEGER columns; their unit is whatever the caller sets.
     */
    private long startDate;
    private long endDate;
    /**
     * Doubles such as these are stored in REAL columns and read back as doubles.
     */
    private double finalTemp;
    private double tempTrend;
    /**
     * Each coordinate is its own REAL column; a location never set stays 0.0 and is stored as 0.0.
     */
    private double startLocationLatitude;
    private double startLocationLongitude;
    private double endLocationLatitude;
    private double endLocationLongitude;

    public String getCrate_id() {
        return crate_id;
    }

    public void setCrate_id(String crate_id) {
        this.crate_id = crate_id;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public double getFinalTemp() {
        return finalTemp;
    }

    public void setFinalTemp(double finalTemp) {
        this.finalTemp = finalTemp;
    }

    public double getTempTrend() {
        return tempTrend;
    }

    public void setTempTrend(double tempTrend) {
        this.tempTrend = tempTrend;
    }

    public double getStartLocationLatitude() {
        return startLocationLatitude;
    }

    public void setStartLocationLatitude(double startLocationLatitude) {
        this.startLocationLatitude = startLocationLatitude;
    }

    public double getStartLocationLongitude() {
        return startLocationLongitude;
    }

    public void setStartLocationLongitude(double startLocationLongitude) {
        this.startLocationLongitude = startLocationLongitude;
    }

    public double getEndLocationLatitude() {
        return endLocationLatitude;
    }

    public void setEndLocationLatitude(double endLocationLatitude) {
        this.endLocationLatitude = endLocationLatitude;
    }

    public double getEndLocationLongitude() {
        return endLocationLongitude;
    }

    public void setEndLocationLongitude(double endLocationLongitude) {
        this.endLocationLongitude = endLocationLongitude;
    }
}
