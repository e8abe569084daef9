package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device object inside the flow entries; none of its fields is read (DeviceEntry is the
 * full device), so it parcels nothing.
 */
public class DeviceBean implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public DeviceBean() {
    }

    protected DeviceBean(Parcel in) {
    }

    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel source) {
            return new DeviceBean(source);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };
}
