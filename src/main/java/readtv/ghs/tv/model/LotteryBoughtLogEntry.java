/*
 * Records one lottery purchase: an entry id, an int price and the bought `Lottery`. Because the
 * ticket is written inline, this entry's parcel also carries the ticket's device and rule.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LotteryBoughtLogEntry implements Parcelable {

    public static final Parcelable.Creator<LotteryBoughtLogEntry> CREATOR
            = new Parcelable.Creator<LotteryBoughtLogEntry>() {
        public LotteryBoughtLogEntry createFromParcel(Parcel source) {
            return new LotteryBoughtLogEntry(source);
        }

        public LotteryBoughtLogEntry[] newArray(int size) {
            return new LotteryBoughtLogEntry[size];
        }
    };
    private int id;
    private Lottery lottery;
    private int price;

    /**
     * The empty constructor leaves id and price at 0 and lottery at null until the setters fill
     * them in.
     */
    public LotteryBoughtLogEntry() {
    }

    /**
     * The order is int, parcelable, int, mirroring `writeToParcel`. The price is read after the
     * nested ticket, so any change to the ticket's layout also moves where the price is read from.
     */
    protected LotteryBoughtLogEntry(Parcel in) {
        id = in.readInt();
        lottery = in.readParcelable(Lottery.class.getClassLoader());
        price = in.readInt();
    }

    public int getId() {
        return id;
    }

    public Lottery getLottery() {
        return lottery;
    }

    public int getPrice() {
        return price;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLottery(Lottery lottery) {
        this.lottery = lottery;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeParcelable(this.lottery, flags);
        // The price is written last, after the whole nested lottery.
        dest.writeInt(this.price);
    }
}
