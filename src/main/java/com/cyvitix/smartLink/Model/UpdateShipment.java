package com.cyvitix.smartLink.Model;

import java.util.List;

/**
 * The body of an edited shipment (trip) as the server takes it; departure and arrival in epoch seconds.
 */
public class UpdateShipment {

    private int id;
    private String source;
    private String destination;
    private long departureDate;
    private long arrivalDate;
    private String category;
    private String product_id;
    private String gateway;
    private String container_id;
    private List<CrateSensors> crateSensors;

    public void setId(int id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setDepartureDate(long departureDate) {
        this.departureDate = departureDate;
    }

    public void setArrivalDate(long arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setProduct(String product_id) {
        this.product_id = product_id;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setContainer_id(String container_id) {
        this.container_id = container_id;
    }

    public void setCrateSensors(List<CrateSensors> crateSensors) {
        this.crateSensors = crateSensors;
    }
}
