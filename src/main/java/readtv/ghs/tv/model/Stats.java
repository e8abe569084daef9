/*
 * Holds a fund value as a single int and parcels just that int, so it can be passed between
 * Android components.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Stats implements Parcelable {

    private int fund;

    public int getFund() {
        return fund;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.fund);
    }

    public Stats() {
    }

    /**
     * Reads back the one int that writeToParcel writes; a new field has to be added to both in the
     * same place.
     */
    protected Stats(Parcel in) {
        this.fund = in.readInt();
    }

    public static final Creator<Stats> CREATOR = new Creator<Stats>() {
        @Override
        public Stats createFromParcel(Parcel source) {
            return new Stats(source);
        }

        @Override
        public Stats[] newArray(int size) {
            return new Stats[size];
        }
    };
}
