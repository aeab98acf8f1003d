package com.cyvitix.gateway_library.models;

/**
 * One JSON message kept in the backup table until it is posted.
 */
public class PostMessageData {

    private String postMessage;

    public PostMessageData(String postMessage) {
        this.postMessage = postMessage;
    }

    public String getPostMessage() {
        return postMessage;
    }
}
