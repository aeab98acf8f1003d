package com.cyvitix.gateway_library.models;

/**
 * A door open or close event of a tag.
 */
public class DoorStatus {

    private String tagAddress;
    private String doorStatus;
    private String timestamp;

    public String getTagAddress() {
        return tagAddress;
    }

    public String getDoorStatus() {
        return doorStatus;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
