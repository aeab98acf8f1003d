/*
 * Plain holder for one bike row. The three metrics fields hold JSON text exactly as stored, so
 * anything reading location, geofence or RSSI values must parse them itself.
 */
package com.cyvitix.smartLink.Model;

/**
 * A bike as stored in the bikes table: name, tag MAC, preferred flag, last seen time and the JSON metrics of its location, geofence and RSSI threshold.
 */
public class SmartBikeModel {

    private String name;
    private String macId;
    /**
     * True for the bike the user marked as preferred.
     */
    private boolean prefered;
    /**
     * Last seen time, kept as text in whatever format the writer used.
     */
    private String timestamp;
    private String metrics;
    private String geofenceMetrics;
    private String rssiMetrics;

    /**
     * Empty constructor, for building a bike through the setters.
     */
    public SmartBikeModel() {
    }

    /**
     * Arguments follow the field order: name, MAC, preferred flag, timestamp, location metrics,
     * geofence metrics and RSSI metrics.
     */
    public SmartBikeModel(String name, String macId, boolean prefered, String timestamp, String metrics, String geofenceMetrics, String rssiMetrics) {
        this.name = name;
        this.macId = macId;
        this.prefered = prefered;
        this.timestamp = timestamp;
        this.metrics = metrics;
        this.geofenceMetrics = geofenceMetrics;
        this.rssiMetrics = rssiMetrics;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacId() {
        return macId;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }

    public boolean isPrefered() {
        return prefered;
    }

    public void setPrefered(boolean prefered) {
        this.prefered = prefered;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public String getGeofenceMetrics() {
        return geofenceMetrics;
    }

    public void setGeofenceMetrics(String geofenceMetrics) {
        this.geofenceMetrics = geofenceMetrics;
    }

    public String getRssiMetrics() {
        return rssiMetrics;
    }

    public void setRssiMetrics(String rssiMetrics) {
        this.rssiMetrics = rssiMetrics;
    }
}
