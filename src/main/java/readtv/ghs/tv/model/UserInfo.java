/*
 * Implements Parcelable for the user_info object without any fields.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device's user_info object; none of its fields is read, so it parcels nothing.
 */
public class UserInfo implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public UserInfo() {
    }

    /**
     * Reads nothing, to match the empty writeToParcel; a field added later must be written and
     * read in the same order.
     */
    protected UserInfo(Parcel in) {
    }

    /**
     * Each rebuild from a parcel returns a fresh, empty instance.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
