/*
 * Plain holder for one shipment row. Every value, including dates, ETA, progress, coordinates and
 * risk, is kept as the text it was given.
 */
package com.cyvitix.smartLink.Model;

/**
 * A live shipment row of the shipment list.
 */
public class ShipmentItem {

    private String id;
    private String source;
    private String destination;
    private String departureDate;
    private String arrivalDate;
    private String status;
    private String eta;
    private String gateway;
    private String productFamily;
    private String progress;
    /**
     * Latitude and longitude are strings, so any map or distance use must parse them first and
     * handle bad text.
     */
    private String locationLat;
    private String locationLng;
    private String shipmentRisk;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Returns the departure date unparsed, in whatever format the setter received.
     */
    public String getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(String departureDate) {
        this.departureDate = departureDate;
    }

    public void setArrivalDate(String arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setProductFamily(String productFamily) {
        this.productFamily = productFamily;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public void setLocationLat(String locationLat) {
        this.locationLat = locationLat;
    }

    public void setLocationLng(String locationLng) {
        this.locationLng = locationLng;
    }

    public void setShipmentRisk(String shipmentRisk) {
        this.shipmentRisk = shipmentRisk;
    }
}
