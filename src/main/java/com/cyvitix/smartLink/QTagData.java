/*
 * Immutable reading passed between components as a Parcelable, for example by ProcessScan in the
 * "MtagProbeAdv" broadcast. It is written field by field and rebuilt by the Parcel constructor in
 * the same order.
 */
package com.cyvitix.smartLink;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag's reading and sync state as the tag list and the temperature graph show them. Type 10 is
 * a temperature tag; temperature is in degrees Celsius as text, battery in percent.
 */
public class QTagData implements Parcelable {

    private final String deviceAddress;
    private final String tagAddress;
    private final String friendlyName;
    private final int type;
    private final String temperature;
    /**
     * Breach threshold in degrees Celsius; ProcessScan passes 0 for a live advertisement.
     */
    private final float breachTemperature;
    private final float battery;
    private final int completionStatus;
    private final String status;
    private final ApplicationTaglink.Tag_State state;

    public QTagData(String address, String friendlyName, int type, String temperature, float breachTemperature,
                    float battery, int completionStatus, String status, ApplicationTaglink.Tag_State state) {
        this.deviceAddress = address;
        // Both addresses come from the single address argument, so a freshly built object always
        // has them equal.
        this.tagAddress = address;
        this.friendlyName = friendlyName;
        this.type = type;
        this.temperature = temperature;
        this.breachTemperature = breachTemperature;
        this.battery = battery;
        this.completionStatus = completionStatus;
        this.status = status;
        this.state = state;
    }

    /**
     * The read order must match writeToParcel exactly. Inserting or moving a field on one side
     * only shifts every later value.
     */
    protected QTagData(Parcel in) {
        deviceAddress = in.readString();
        tagAddress = in.readString();
        friendlyName = in.readString();
        type = in.readInt();
        temperature = in.readString();
        breachTemperature = in.readFloat();
        battery = in.readFloat();
        completionStatus = in.readInt();
        status = in.readString();
        // valueOf throws IllegalArgumentException if the stored name is not an enum constant, for
        // example after one is renamed.
        state = ApplicationTaglink.Tag_State.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceAddress);
        dest.writeString(tagAddress);
        dest.writeString(friendlyName);
        dest.writeInt(type);
        dest.writeString(temperature);
        dest.writeFloat(breachTemperature);
        dest.writeFloat(battery);
        dest.writeInt(completionStatus);
        dest.writeString(status);
        // The state travels by name, so it must not be null when the object is parcelled.
        dest.writeString(state.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried.
        return 0;
    }

    /**
     * Used to rebuild the object when it is read back from an Intent extra, such as
     * "MtagSensorExtra".
     */
    public static final Creator<QTagData> CREATOR = new Creator<QTagData>() {
        @Override
        public QTagData createFromParcel(Parcel in) {
            return new QTagData(in);
        }

        @Override
        public QTagData[] newArray(int size) {
            return new QTagData[size];
        }
    };

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getTagAddress() {
        return tagAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public int getType() {
        return type;
    }

    public String getTemperature() {
        return temperature;
    }

    public float getBreachTemperature() {
        return breachTemperature;
    }

    public float getBattery() {
        return battery;
    }

    public int getCompletionStatus() {
        return completionStatus;
    }

    public String getStatus() {
        return status;
    }

    public ApplicationTaglink.Tag_State getState() {
        return state;
    }
}
