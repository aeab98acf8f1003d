/*
 * Holds a tag's MAC ID and RSSI, both as strings, and lets them travel between Android components
 * as a Parcelable. writeToParcel writes macID and then rssi, and the Parcel constructor reads them
 * back in that same order. Any new field must therefore sit at the same position in both.
 */
package com.cyvitix.smartLink;

import android.os.Parcel;
import android.os.Parcelable;

public class SmartTagData implements Parcelable, Comparable {
    private String macID;
    private String rssi;

    public SmartTagData(String macID, String rssi) {
        this.macID = macID;
        this.rssi = rssi;
    }

    public SmartTagData() {

    }

    protected SmartTagData(Parcel in) {
        macID = in.readString();
        rssi = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<SmartTagData> CREATOR = new Creator<SmartTagData>() {
        @Override
        public SmartTagData createFromParcel(Parcel in) {
            return new SmartTagData(in);
        }

        @Override
        public SmartTagData[] newArray(int size) {
            return new SmartTagData[size];
        }
    };

    public String getMacID() {
        return macID;
    }

    public void setMacID(String macID) {
        this.macID = macID;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(macID);
        dest.writeString(rssi);
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }
}
