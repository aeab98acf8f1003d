/*
 * A location fix, filled only by DatabaseHandler.takeAll through Gson; the underscore fields are
 * columns named _accuracy and _provider, so the underscores are part of the stored schema.
 */
package com.cyvitix.gateway_library.models;

/**
 * A location fix of the phone, sent as LocData.
 */
public class LocationData {

    private double latitude;
    private double longitude;
    private String timestamp;
    private double _accuracy;
    private double speed;
    private String _provider;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public double get_accuracy() {
        return _accuracy;
    }

    public double getSpeed() {
        return speed;
    }

    public String get_provider() {
        return _provider;
    }
}
