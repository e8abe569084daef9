/*
 * Describes a product by sku, name and integer price, and parcels those three fields so it can
 * travel nested inside a parcelled Video.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable {

    private String sku;
    private String name;
    private int price;

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sku);
        dest.writeString(this.name);
        dest.writeInt(this.price);
    }

    public Product() {
    }

    /**
     * Reads sku, name and price in the order writeToParcel writes them; if one order changes and
     * the other does not, every later field is read from the wrong place.
     */
    protected Product(Parcel in) {
        this.sku = in.readString();
        this.name = in.readString();
        this.price = in.readInt();
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
