/*
 * Holds one sensor id and its MAC address string; the no-arg constructor leaves both null, and the
 * other sets both.
 */
package com.cyvitix.smartLink.Model;

public class SensorList {

    private String Sensor_Id, Sensor_Mac;

    public SensorList(){

    }

    public SensorList(String sensor_Id, String sensor_Mac) {
        Sensor_Id = sensor_Id;
        Sensor_Mac = sensor_Mac;
    }

    public String getSensor_Id() {
        return Sensor_Id;
    }

    public void setSensor_Id(String sensor_Id) {
        Sensor_Id = sensor_Id;
    }

    public String getSensor_Mac() {
        return Sensor_Mac;
    }

    public void setSensor_Mac(String sensor_Mac) {
        Sensor_Mac = sensor_Mac;
    }
}
