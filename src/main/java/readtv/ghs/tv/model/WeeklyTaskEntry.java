/*
 * Holds one weekly task (string id, name, goal and reward) and parcels those four fields in that
 * order.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A weekly task. id is a string such as "VOD_VIEW_COUNT"; goal is reached when the weekly stat of
 * the same type gets to it.
 */
public class WeeklyTaskEntry implements Parcelable {

    private String id;
    private String name;
    /**
     * With goal 5 and id VOD_VIEW_COUNT, the task is reached once the weekly stat whose type is
     * VOD_VIEW_COUNT reaches the value 5.
     */
    private int goal;
    private int reward;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getGoal() {
        return goal;
    }

    public int getReward() {
        return reward;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.goal);
        dest.writeInt(this.reward);
    }

    public WeeklyTaskEntry() {
    }

    /**
     * Reads two strings and then two ints, in the order writeToParcel writes them; swapping goal
     * and reward on only one side would exchange their values.
     */
    protected WeeklyTaskEntry(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.goal = in.readInt();
        this.reward = in.readInt();
    }

    public static final Creator<WeeklyTaskEntry> CREATOR = new Creator<WeeklyTaskEntry>() {
        @Override
        public WeeklyTaskEntry createFromParcel(Parcel source) {
            return new WeeklyTaskEntry(source);
        }

        @Override
        public WeeklyTaskEntry[] newArray(int size) {
            return new WeeklyTaskEntry[size];
        }
    };
}
