/*
 * Links a week number string and a WeeklyTaskEntry with a reward, and serializes the three through
 * an Android Parcel in the order week_number, task, reward.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WeeklyTaskLogEntry implements Parcelable {

    private String week_number;
    private WeeklyTaskEntry task;
    /**
     * This is a boxed Integer, unlike the plain ints in the sibling models. After unparceling it
     * always holds a value, because the constructor reads it with readInt.
     */
    private Integer reward;

    public String getWeek_number() {
        return week_number;
    }

    public void setWeek_number(String week_number) {
        this.week_number = week_number;
    }

    public WeeklyTaskEntry getTask() {
        return task;
    }

    public void setTask(WeeklyTaskEntry task) {
        this.task = task;
    }

    public Integer getReward() {
        return reward;
    }

    public void setReward(Integer reward) {
        this.reward = reward;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.week_number);
        dest.writeParcelable(this.task, flags);
        dest.writeInt(this.reward);
    }

    public WeeklyTaskLogEntry() {
    }

    protected WeeklyTaskLogEntry(Parcel in) {
        this.week_number = in.readString();
        // The task's class loader lets readParcelable locate WeeklyTaskEntry's CREATOR; a null
        // task restores as null.
        this.task = in.readParcelable(WeeklyTaskEntry.class.getClassLoader());
        this.reward = in.readInt();
    }

    public static final Creator<WeeklyTaskLogEntry> CREATOR = new Creator<WeeklyTaskLogEntry>() {
        @Override
        public WeeklyTaskLogEntry createFromParcel(Parcel source) {
            return new WeeklyTaskLogEntry(source);
        }

        @Override
        public WeeklyTaskLogEntry[] newArray(int size) {
            return new WeeklyTaskLogEntry[size];
        }
    };
}
