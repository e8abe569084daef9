/*
 * Represents one lottery ticket. It holds the owning device entry, the rule it belongs to, the
 * chosen blue and red numbers as strings, won, bought and prize-sent flags with their time
 * strings, a prize string and a code. Its `Parcelable` form nests a full `DeviceEntry` and
 * `LotteryRule`, so one ticket parcel also carries the device's stats and user info and the rule's
 * fields. The constructor and `writeToParcel` walk the same twelve fields in the same order.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Lottery implements Parcelable {

    public static final Parcelable.Creator<Lottery> CREATOR
            = new Parcelable.Creator<Lottery>() {
        public Lottery createFromParcel(Parcel source) {
            return new Lottery(source);
        }

        public Lottery[] newArray(int size) {
            return new Lottery[size];
        }
    };
    private int id;
    private DeviceEntry device;
    private LotteryRule lottery_rule;
    private String blue_number;
    private String red_numbers;
    private boolean is_won;
    private String prize;
    private boolean is_bought;
    private String bought_at;
    private String prize_sent_at;
    private boolean is_prize_sent;
    private String code;

    /**
     * The reads must follow the write sequence exactly: int, device, rule, two strings, flag,
     * string, flag, two strings, flag, string.
     */
    protected Lottery(Parcel in) {
        id = in.readInt();
        device = in.readParcelable(DeviceEntry.class.getClassLoader());
        lottery_rule = in.readParcelable(LotteryRule.class.getClassLoader());
        blue_number = in.readString();
        red_numbers = in.readString();
        // Booleans travel as a single byte. `writeToParcel` writes 1 or 0, and any nonzero byte
        // reads back as true.
        is_won = in.readByte() != 0;
        prize = in.readString();
        is_bought = in.readByte() != 0;
        bought_at = in.readString();
        prize_sent_at = in.readString();
        is_prize_sent = in.readByte() != 0;
        code = in.readString();
    }

    public String getBlue_number() {
        return blue_number;
    }

    public String getBought_at() {
        return bought_at;
    }

    public String getCode() {
        return code;
    }

    public DeviceEntry getDevice() {
        return device;
    }

    public int getId() {
        return id;
    }

    public LotteryRule getLottery_rule() {
        return lottery_rule;
    }

    public String getPrize() {
        return prize;
    }

    public String getPrize_sent_at() {
        return prize_sent_at;
    }

    public String getRed_numbers() {
        return red_numbers;
    }

    /**
     * The boolean accessors use the field names directly, while the setters use a `setIs_` prefix.
     */
    public boolean is_bought() {
        return is_bought;
    }

    public boolean is_prize_sent() {
        return is_prize_sent;
    }

    public boolean is_won() {
        return is_won;
    }

    public void setBlue_number(String blue_number) {
        this.blue_number = blue_number;
    }

    public void setBought_at(String bought_at) {
        this.bought_at = bought_at;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDevice(DeviceEntry device) {
        this.device = device;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIs_bought(boolean is_bought) {
        this.is_bought = is_bought;
    }

    public void setIs_prize_sent(boolean is_prize_sent) {
        this.is_prize_sent = is_prize_sent;
    }

    public void setIs_won(boolean is_won) {
        this.is_won = is_won;
    }

    public void setLottery_rule(LotteryRule lottery_rule) {
        this.lottery_rule = lottery_rule;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public void setPrize_sent_at(String prize_sent_at) {
        this.prize_sent_at = prize_sent_at;
    }

    public void setRed_numbers(String red_numbers) {
        this.red_numbers = red_numbers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A layout change here needs the matching change in the `Parcel` constructor above.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // `device` and `lottery_rule` are written recursively through their own `writeToParcel`,
        // and `flags` is passed through unchanged.
        dest.writeParcelable(this.device, flags);
        dest.writeParcelable(this.lottery_rule, flags);
        dest.writeString(this.blue_number);
        dest.writeString(this.red_numbers);
        // For example, a won ticket writes byte 1 here, which the constructor's `readByte() != 0`
        // turns back into true.
        dest.writeByte(this.is_won ? (byte) 1 : (byte) 0);
        dest.writeString(this.prize);
        dest.writeByte(this.is_bought ? (byte) 1 : (byte) 0);
        dest.writeString(this.bought_at);
        dest.writeString(this.prize_sent_at);
        dest.writeByte(this.is_prize_sent ? (byte) 1 : (byte) 0);
        dest.writeString(this.code);
    }
}
