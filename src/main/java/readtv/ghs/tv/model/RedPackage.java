/*
 * Holds the schedule for one red package (an id, start and end strings, an interval, a countdown
 * and a reward) and serializes it through an Android Parcel. Every field is either an int or a
 * String, so writeToParcel and the Parcel constructor use only writeInt/readInt and
 * writeString/readString. Both methods keep one shared field order.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RedPackage implements Parcelable {

    private int id;
    private String starts_at;
    private String ends_at;
    private int interval;
    private int countdown;
    private int reward;


    /**
     * Reads id, starts_at, ends_at, interval, countdown and reward, mirroring writeToParcel. A
     * null string written there reads back as null here.
     */
    protected RedPackage(Parcel in) {
        id = in.readInt();
        starts_at = in.readString();
        ends_at = in.readString();
        interval = in.readInt();
        countdown = in.readInt();
        reward = in.readInt();
    }

    /**
     * The no-argument constructor leaves the ints at 0 and the strings null until the setters run.
     */
    public RedPackage() {

    }

    public static final Creator<RedPackage> CREATOR = new Creator<RedPackage>() {
        @Override
        public RedPackage createFromParcel(Parcel in) {
            return new RedPackage(in);
        }

        @Override
        public RedPackage[] newArray(int size) {
            return new RedPackage[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getStarts_at() {
        return starts_at;
    }

    public String getEnds_at() {
        return ends_at;
    }

    public int getInterval() {
        return interval;
    }

    public int getCountdown() {
        return countdown;
    }

    public int getReward() {
        return reward;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStarts_at(String starts_at) {
        this.starts_at = starts_at;
    }

    public void setEnds_at(String ends_at) {
        this.ends_at = ends_at;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setCountdown(int countdown) {
        this.countdown = countdown;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(starts_at);
        dest.writeString(ends_at);
        dest.writeInt(interval);
        dest.writeInt(countdown);
        dest.writeInt(reward);
    }
}
