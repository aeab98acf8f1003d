/*
 * Stores one graph record: crate, sensor and device ids, start and end dates as long values, a
 * final temperature, a temperature trend, and start and end coordinates. It extends the library
 * GraphData and overrides its accessors to read and write this class's own private fields. Code
 * holding it as the library type therefore gets these values through the same methods.
 */
package com.cyvitix.smartLink.Model;

public class GraphData extends com.cyvitix.gateway_library.models.GraphData {

    private String crateId, sensorId, deviceId;
    private long startDate, endDate;
    private double finalTemp, tempTrend;
    private double startLocationLatitude, startLocationLongitude, endLocationLatitude, endLocationLongitude;

    /**
     * The last four doubles run start latitude, start longitude, end latitude, end longitude;
     * swapping any of them, or finalTemp and tempTrend, still compiles because they share a type.
     */
    public GraphData(String crateId, String sensorId, String deviceId, long startDate, long endDate, double finalTemp, double tempTrend, double startLocationLatitude, double startLocationLongitude, double endLocationLatitude, double endLocationLongitude) {
        this.crateId = crateId;
        this.sensorId = sensorId;
        this.deviceId = deviceId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.finalTemp = finalTemp;
        this.tempTrend = tempTrend;
        this.startLocationLatitude = startLocationLatitude;
        this.startLocationLongitude = startLocationLongitude;
        this.endLocationLatitude = endLocationLatitude;
        this.endLocationLongitude = endLocationLongitude;
    }

    /**
     * getCrate_id and setCrate_id keep the library's method names but store into the crateId
     * field.
     */
    @Override
    public String getCrate_id() {
        return crateId;
    }

    @Override
    public void setCrate_id(String crate_id) {
        this.crateId = crate_id;
    }

    @Override
    public String getSensorId() {
        return sensorId;
    }

    @Override
    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public long getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    @Override
    public long getEndDate() {
        return endDate;
    }

    @Override
    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    @Override
    public double getFinalTemp() {
        return finalTemp;
    }

    @Override
    public void setFinalTemp(double finalTemp) {
        this.finalTemp = finalTemp;
    }

    @Override
    public double getTempTrend() {
        return tempTrend;
    }

    @Override
    public void setTempTrend(double tempTrend) {
        this.tempTrend = tempTrend;
    }

    @Override
    public double getStartLocationLatitude() {
        return startLocationLatitude;
    }

    @Override
    public void setStartLocationLatitude(double startLocationLatitude) {
        this.startLocationLatitude = startLocationLatitude;
    }

    @Override
    public double getStartLocationLongitude() {
        return startLocationLongitude;
    }

    @Override
    public void setStartLocationLongitude(double startLocationLongitude) {
        this.startLocationLongitude = startLocationLongitude;
    }

    @Override
    public double getEndLocationLatitude() {
        return endLocationLatitude;
    }

    @Override
    public void setEndLocationLatitude(double endLocationLatitude) {
        this.endLocationLatitude = endLocationLatitude;
    }

    @Override
    public double getEndLocationLongitude() {
        return endLocationLongitude;
    }

    @Override
    public void setEndLocationLongitude(double endLocationLongitude) {
        this.endLocationLongitude = endLocationLongitude;
    }



    /**
     * Leaves the ids null and every number at 0, so coordinates of 0.0, 0.0 cannot be told apart
     * from an unset location.
     */
    public GraphData() {
    }
}
