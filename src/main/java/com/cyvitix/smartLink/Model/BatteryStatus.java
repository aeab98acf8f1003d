/*
 * Serializable holder for one battery reading: an int level, a client id, and strings for the
 * last-seen time and status.
 */
package com.cyvitix.smartLink.Model;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape, and adding or
 * renaming fields breaks reading older serialized copies.
 */
public class BatteryStatus implements java.io.Serializable {

    private int batteryLevel;
    private String client_id;
    private String lastSeenTime, batteryStatus;

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(String lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }
}
