/*
 * Holds one shopping card offer, its id, price and minimum product price, and parcels exactly
 * those three ints in that order.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shopping card on sale: price is what it costs and is worth, min_product_price the lowest
 * product price it can be used on.
 */
public class ShoppingCardRule implements Parcelable {

    private int id;
    private int price;
    /**
     * With price 50 and min_product_price 200, the card costs and is worth 50 and can be used on a
     * product priced 200 or more.
     */
    private int min_product_price;

    public int getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }

    public int getMin_product_price() {
        return min_product_price;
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
    }

    public ShoppingCardRule() {
    }

    /**
     * Reads id, price and min_product_price in the order writeToParcel writes them; reordering
     * only one side swaps the values.
     */
    protected ShoppingCardRule(Parcel in) {
        this.id = in.readInt();
        this.price = in.readInt();
        this.min_product_price = in.readInt();
    }

    public static final Creator<ShoppingCardRule> CREATOR = new Creator<ShoppingCardRule>() {
        @Override
        public ShoppingCardRule createFromParcel(Parcel source) {
            return new ShoppingCardRule(source);
        }

        @Override
        public ShoppingCardRule[] newArray(int size) {
            return new ShoppingCardRule[size];
        }
    };
}
