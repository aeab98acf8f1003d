/*
 * Plain mutable body of a new trip, filled through setters. The protected fields let subclasses
 * extend the same body.
 */
package com.cyvitix.smartLink.Model;

import java.util.List;

/**
 * The body of a new shipment (trip) as the server takes it; departure and arrival in epoch seconds.
 */
public class Shipments {

    protected String source;
    protected String destination;
    /**
     * Epoch seconds, not milliseconds; for example, a System.currentTimeMillis() value must be
     * divided by 1000 first.
     */
    protected long departureDate;
    protected long arrivalDate;
    protected String product_id;
    protected String gateway;
    protected String container_id;
    /**
     * Holds the caller's list as passed.
     */
    protected List<CrateSensors> crateSensors;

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

    /**
     * Writes product_id, despite the shorter setter name.
     */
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
