package com.cyvitix.gateway_library.models;

/**
 * An exception code reported by a tag, sent as MXExc.
 */
public class MXException {

    private String tagAddress;
    private String exceptionValue;
    private String date_time;
    private long recordKey;

    public String getTagAddress() {
        return tagAddress;
    }

    public String getExceptionValue() {
        return exceptionValue;
    }

    public String getDate_time() {
        return date_time;
    }

    public long getRecordKey() {
        return recordKey;
    }
}
