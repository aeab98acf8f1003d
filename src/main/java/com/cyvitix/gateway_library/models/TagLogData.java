package com.cyvitix.gateway_library.models;

/**
 * One tag log row: the last record key synced from a tag, when it was uploaded, and whether it
 * still waits for upload (flag 1).
 */
public class TagLogData {

    public String nodeId;
    public String friendlyName;
    public int lastCounter;
    public long uploadTimestamp;
    public int tagUploadFlag;

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setLastCounter(int lastCounter) {
        this.lastCounter = lastCounter;
    }

    public void setUploadTimestamp(long uploadTimestamp) {
        this.uploadTimestamp = uploadTimestamp;
    }

    public void setTagUploadFlag(int tagUploadFlag) {
        this.tagUploadFlag = tagUploadFlag;
    }

    public int getTagUploadFlag() {
        return tagUploadFlag;
    }
}
