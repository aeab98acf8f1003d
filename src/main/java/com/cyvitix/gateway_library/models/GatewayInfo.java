/*
 * Holds the gateway's own state for a message header; every value is set once through the
 * constructor and only read afterwards, as the class has no setters.
 */
package com.cyvitix.gateway_library.models;

import org.json.JSONObject;

/**
 * The gateway (phone) header of every upload message: id, battery, charging state, app version,
 * voltage and current in milli units, and the network info.
 */
public class GatewayInfo {

    private String gatewayId;
    /**
     * Battery level as a plain int; the constructor takes it as given, with no range check.
     */
    private int batLevel;
    private boolean isCharging;
    private String version;
    private long voltage;
    private long currentNow;
    /**
     * The constructor stores this JSONObject reference and getNetworkInfo returns that same
     * reference, so later changes to it by either side show up here.
     */
    private JSONObject networkInfo;

    public GatewayInfo(String gatewayId, int batLevel, boolean isCharging, String version, long voltage, long currentNow, JSONObject networkInfo) {
        this.gatewayId = gatewayId;
        this.batLevel = batLevel;
        this.isCharging = isCharging;
        this.version = version;
        this.voltage = voltage;
        this.currentNow = currentNow;
        this.networkInfo = networkInfo;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public int getBatLevel() {
        return batLevel;
    }

    public boolean getIsCharging() {
        return isCharging;
    }

    public String getVersion() {
        return version;
    }

    public long getVoltage() {
        return voltage;
    }

    public long getCurrentNow() {
        return currentNow;
    }

    public JSONObject getNetworkInfo() {
        return networkInfo;
    }
}
