package com.cyvitix.smartLink.Model;

/**
 * The body of an edited shipment (trip) as the server takes it: a new shipment's fields with the
 * trip's id and category.
 */
public class UpdateShipment extends Shipments {

    private int id;
    private String category;

    public void setId(int id) {
        this.id = id;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
