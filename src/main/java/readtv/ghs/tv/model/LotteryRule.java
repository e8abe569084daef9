/*
 * Describes one lottery issue. It holds an id and an issue number as ints, and six strings for the
 * announce date, winning number, description, start, end and `nb_left`. The rule travels by itself
 * or nested inside a `Lottery` parcel, using the same field order in both directions.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LotteryRule implements Parcelable {

    public static final Parcelable.Creator<LotteryRule> CREATOR
            = new Parcelable.Creator<LotteryRule>() {
        public LotteryRule createFromParcel(Parcel source) {
            return new LotteryRule(source);
        }

        public LotteryRule[] newArray(int size) {
            return new LotteryRule[size];
        }
    };
    private int id;
    private int issue_number;
    private String announces_date;
    private String win_number;
    private String description;

    private String starts_at;

    private String ends_at;

    /**
     * The value is kept as a string and copied unchanged. No parsing or range check happens in
     * this class.
     */
    private String nb_left;

    /**
     * The no-argument constructor leaves both ints at 0 and every string null, so callers must use
     * the setters to populate a rule.
     */
    public LotteryRule() {
    }

    /**
     * The reads go int, int, then six strings in the same order as the fields are declared. That
     * order is shared with `writeToParcel`.
     */
    protected LotteryRule(Parcel in) {
        id = in.readInt();
        issue_number = in.readInt();
        announces_date = in.readString();
        win_number = in.readString();
        description = in.readString();
        starts_at = in.readString();
        ends_at = in.readString();
        nb_left = in.readString();
    }

    public String getAnnounces_date() {
        return announces_date;
    }

    public String getDescription() {
        return description;
    }

    public String getEnds_at() {
        return ends_at;
    }

    public int getId() {
        return id;
    }

    public int getIssue_number() {
        return issue_number;
    }

    public String getNb_left() {
        return nb_left;
    }

    public String getStarts_at() {
        return starts_at;
    }

    public String getWin_number() {
        return win_number;
    }

    public void setAnnounces_date(String announces_date) {
        this.announces_date = announces_date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnds_at(String ends_at) {
        this.ends_at = ends_at;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIssue_number(int issue_number) {
        this.issue_number = issue_number;
    }

    public void setNb_left(String nb_left) {
        this.nb_left = nb_left;
    }

    public void setStarts_at(String starts_at) {
        this.starts_at = starts_at;
    }

    public void setWin_number(String win_number) {
        this.win_number = win_number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * `writeString` accepts null, and the matching `readString` gives back null. For example, a
     * rule whose `win_number` is still null round-trips with `win_number` still null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.issue_number);
        dest.writeString(this.announces_date);
        dest.writeString(this.win_number);
        dest.writeString(this.description);
        dest.writeString(this.starts_at);
        dest.writeString(this.ends_at);
        dest.writeString(this.nb_left);
    }
}
