/*
 * Parcelable value pairing an ID string with an int status. The provider service returns it across
 * the binder, and the receiver reads it from a broadcast extra.
 */
package com.solmetro.gt.deviceid.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device ID and its status (1001: generated), as passed between the BBD apps of a device.
 */
public class BBDDeviceIDObject implements Parcelable {

    private final String deviceId;
    private final int status;

    public BBDDeviceIDObject(String deviceId, int status) {
        this.deviceId = deviceId;
        this.status = status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceIdStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        // The object holds no file descriptors, so it reports no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel: the string first, then the int.
        out.writeString(deviceId);
        out.writeInt(status);
    }

    public static final Creator<BBDDeviceIDObject> CREATOR = new Creator<BBDDeviceIDObject>() {
        @Override
        public BBDDeviceIDObject createFromParcel(Parcel in) {
            // Reads in the same order writeToParcel wrote, so the parcel must be positioned at
            // this object's first field.
            return new BBDDeviceIDObject(in.readString(), in.readInt());
        }

        @Override
        public BBDDeviceIDObject[] newArray(int size) {
            return new BBDDeviceIDObject[size];
        }
    };
}
