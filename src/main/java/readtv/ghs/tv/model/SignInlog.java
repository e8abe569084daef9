/*
 * Stores one sign-in log record (an id, a logged-at string, a reward and a week number) and lets
 * it pass through an Android Parcel via writeToParcel, the Parcel constructor and CREATOR.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SignInlog implements Parcelable {

    private int id;
    private String loggedAt;
    private int reward;
    private String week_number;

    public SignInlog() {

    }

    /**
     * The parcel order is id, reward, loggedAt, week_number, not the declaration order, with the
     * two ints first. This reader must match writeToParcel exactly, or the strings and ints are
     * misread.
     */
    protected SignInlog(Parcel in) {
        id = in.readInt();
        reward = in.readInt();
        loggedAt = in.readString();
        week_number = in.readString();
    }

    public static final Creator<SignInlog> CREATOR = new Creator<SignInlog>() {
        @Override
        public SignInlog createFromParcel(Parcel in) {
            return new SignInlog(in);
        }

        @Override
        public SignInlog[] newArray(int size) {
            return new SignInlog[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    public void setLoggedAt(String loggedAt) {
        this.loggedAt = loggedAt;
    }

    public int getId() {
        return id;
    }

    public String getLoggedAt() {
        return loggedAt;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public void setWeek_number(String week_number) {
        this.week_number = week_number;
    }

    public String getWeek_number() {
        return week_number;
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
        // Keep this sequence in step with the Parcel constructor above.
        dest.writeInt(id);
        dest.writeInt(reward);
        dest.writeString(loggedAt);
        dest.writeString(week_number);
    }
}
