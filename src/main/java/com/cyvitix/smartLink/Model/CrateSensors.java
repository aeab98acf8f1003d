/*
 * Links one sensor id to one crate id; the no-arg constructor leaves both null for setter-based
 * filling, and the two-argument one sets both at once.
 */
package com.cyvitix.smartLink.Model;

public class CrateSensors {

    private String sensor_id;
    private String crate_id;

    public String getSensor_id() {
        return sensor_id;
    }

    public void setSensor_id(String sensor_id) {
        this.sensor_id = sensor_id;
    }

    public String getCrate_id() {
        return crate_id;
    }

    public void setCrate_id(String crate_id) {
        this.crate_id = crate_id;
    }

    public CrateSensors(){

    }

    public CrateSensors(String sensor_id, String crate_id) {
        this.sensor_id = sensor_id;
        this.crate_id = crate_id;
    }
}
