/*
 * Pairs a device id with a `Stats` object and a `UserInfo` object, and lets the whole group travel
 * through a `Parcel`. Both nested objects are written inline through their own `Parcelable` code,
 * so their layout becomes part of this parcel's layout.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceEntry implements Parcelable {

    public static final Parcelable.Creator<DeviceEntry> CREATOR
            = new Parcelable.Creator<DeviceEntry>() {
        public DeviceEntry createFromParcel(Parcel source) {
            return new DeviceEntry(source);
        }

        public DeviceEntry[] newArray(int size) {
            return new DeviceEntry[size];
        }
    };
    private int id;
    private Stats stats;
    private UserInfo user_info;

    /**
     * The field order is id, then stats, then user_info, which must match `writeToParcel`. Each
     * nested read uses that type's class loader, and either value may come back null if null was
     * written.
     */
    protected DeviceEntry(Parcel in) {
        id = in.readInt();
        stats = in.readParcelable(Stats.class.getClassLoader());
        user_info = in.readParcelable(UserInfo.class.getClassLoader());
    }

    public int getId() {
        return id;
    }

    public Stats getStats() {
        return stats;
    }

    public UserInfo getUser_info() {
        return user_info;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public void setUser_info(UserInfo user_info) {
        this.user_info = user_info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeParcelable(this.stats, flags);
        // The parcel grows with whatever `Stats` and `UserInfo` write for themselves.
        dest.writeParcelable(this.user_info, flags);
    }
}
