/*
 * Holds one device record together with its vehicle details and the KeyFobModel entries mapped to
 * it. Every value except that list is a String, including both battery levels and the mapping
 * date. Callers must parse them before any numeric or date use.
 */
package com.cyvitix.smartLink.Model;

import java.util.ArrayList;
import java.util.List;

public class SBMModel {

    /**
     * Capitalized fields such as BarcodeId and HardwareVersion are assigned without this. in their
     * setters, because the parameter names differ in case.
     */
    private String BarcodeId;
    private String HardwareVersion;
    private String firmwareVersion;
    private String batteryLevel;
    private String macAddress;
    private String VIN,dateOfMapping,vehicleBatteryLevel,vehicleId,SBMId,vehicleModel;
    /**
     * Starts as an empty list, so getKeyFobMapped returns non-null unless setKeyFobMapped is given
     * null.
     */
    private List<KeyFobModel> keyFobMapped = new ArrayList<>();
    public String getBarcodeId() {
        return BarcodeId;
    }

    public void setBarcodeId(String barcodeId) {
        BarcodeId = barcodeId;
    }

    public String getHardwareVersion() {
        return HardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        HardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getVIN() {
        return VIN;
    }
    public void setVIN(String VIN){
        this.VIN = VIN;
    }

    public String getDateOfMapping() {
        return dateOfMapping;
    }

    public void setDateOfMapping(String dateOfMapping) {
        this.dateOfMapping = dateOfMapping;
    }

    public String getVehicleBatteryLevel() {
        return vehicleBatteryLevel;
    }

    public void setVehicleBatteryLevel(String vehicleBatteryLevel) {
        this.vehicleBatteryLevel = vehicleBatteryLevel;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getSBMId() {
        return SBMId;
    }

    public void setSBMId(String SBMId) {
        this.SBMId = SBMId;
    }

    /**
     * Returns the stored list itself, so adding to it changes this model; the setter likewise
     * keeps the reference it is given.
     */
    public List<KeyFobModel> getKeyFobMapped() {
        return keyFobMapped;
    }

    public void setKeyFobMapped(List<KeyFobModel> keyFobMapped) {
        this.keyFobMapped = keyFobMapped;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }
}
