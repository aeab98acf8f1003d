/*
 * A raw tag advertisement, filled only by DatabaseHandler.takeAll through Gson; gwEpoch and ticks
 * are longs in INTEGER columns, tagType an int, and the rest TEXT.
 */
package com.cyvitix.gateway_library.models;

/**
 * A raw advertisement payload of a tag, sent as MXRaw.
 */
public class MTagRawData {

    private String _devAddress;
    private long gwEpoch;
    private String rawData;
    private long ticks;
    private int tagType;
    private String _dateTime;

    public String get_devAddress() {
        return _devAddress;
    }

    public long getGwEpoch() {
        return gwEpoch;
    }

    public String getRawData() {
        return rawData;
    }

    public long getTicks() {
        return ticks;
    }

    public int getTagType() {
        return tagType;
    }

    public String get_dateTime() {
        return _dateTime;
    }
}
