/*
 * Describes one bought shopping card: its id, value, minimum product price, code, creation and
 * expiry time strings, and whether it has been used. The card parcels all seven fields in a fixed
 * order that the parcel constructor reads back, with the consumed flag as one byte. id is the only
 * field with a setter; the rest come from parsing or from a parcel.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A shopping card this device bought. The server's key for the consumed flag is read under either
 * spelling, consumed or is_consumed.
 */
public class ShoppingCardEntry implements Parcelable {

    private int id;
    private int price;
    private int min_product_price;
    private String code;
    private String created_at;
    private String expiry_date;
    /**
     * When a JSON object holds both consumed and is_consumed, Gson keeps the value of the one that
     * comes last.
     */
    @SerializedName(value = "consumed", alternate = {"is_consumed"})
    private boolean consumed;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPrice() {
        return price;
    }

    public int getMin_product_price() {
        return min_product_price;
    }

    public String getCode() {
        return code;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public boolean isConsumed() {
        return consumed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.price);
        dest.writeInt(this.min_product_price);
        dest.writeString(this.code);
        dest.writeString(this.created_at);
        dest.writeString(this.expiry_date);
        // Stored as one byte, 1 for a used card and 0 for an unused one.
        dest.writeByte(this.consumed ? (byte) 1 : (byte) 0);
    }

    public ShoppingCardEntry() {
    }

    /**
     * The reads follow writeToParcel exactly (three ints, three strings, then the byte); any
     * change to one side must be mirrored on the other.
     */
    protected ShoppingCardEntry(Parcel in) {
        this.id = in.readInt();
        this.price = in.readInt();
        this.min_product_price = in.readInt();
        this.code = in.readString();
        this.created_at = in.readString();
        this.expiry_date = in.readString();
        // Any non-zero byte reads back as consumed.
        this.consumed = in.readByte() != 0;
    }

    public static final Creator<ShoppingCardEntry> CREATOR = new Creator<ShoppingCardEntry>() {
        @Override
        public ShoppingCardEntry createFromParcel(Parcel source) {
            return new ShoppingCardEntry(source);
        }

        @Override
        public ShoppingCardEntry[] newArray(int size) {
            return new ShoppingCardEntry[size];
        }
    };
}
