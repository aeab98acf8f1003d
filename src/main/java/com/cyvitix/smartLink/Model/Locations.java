/*
 * Holds a named point as a name string plus latitude and longitude doubles.
 */
package com.cyvitix.smartLink.Model;

public class Locations {
    /**
     * The capitalized fields are assigned through this. in the setters, whose parameter names
     * differ from them only in case.
     */
    private String Location_name;
    private double Location_latitude;
    private double Location_longitude;

    public String getLocation_name() {
        return Location_name;
    }

    public void setLocation_name(String location_name) {
        this.Location_name = location_name;
    }

    public double getLocation_latitude() {
        return Location_latitude;
    }

    public void setLocation_latitude(double location_latitude) {
        this.Location_latitude = location_latitude;
    }

    public double getLocation_longitude() {
        return Location_longitude;
    }

    public void setLocation_longitude(double location_longitude) {
        this.Location_longitude = location_longitude;
    }


    /**
     * Sets all three values at once; the no-arg constructor below leaves the name null and both
     * coordinates at 0.0.
     */
    public Locations(String location_name, double location_latitude, double location_longitude) {
        this.Location_name = location_name;
        this.Location_latitude = location_latitude;
        this.Location_longitude = location_longitude;
    }
    public Locations(){

    }

}
