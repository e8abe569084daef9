/*
 * Holds one card reward rule: an id, start and end strings, two int values `appear_at` and
 * `stay_time`, and a nested `ShoppingCardRule`. It implements Android's `Parcelable` so the object
 * can be flattened into a `Parcel` and rebuilt from one. The constructor reads fields in exactly
 * the order `writeToParcel` writes them, so the two must always be changed together.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CardRewardRule implements Parcelable {

    /**
     * `Parcel.readParcelable` and similar calls look up this public static `CREATOR` to rebuild
     * instances. `newArray` only allocates an array of nulls for the platform to fill.
     */
    public static final Parcelable.Creator<CardRewardRule> CREATOR
            = new Parcelable.Creator<CardRewardRule>() {
        public CardRewardRule createFromParcel(Parcel source) {
            return new CardRewardRule(source);
        }

        public CardRewardRule[] newArray(int size) {
            return new CardRewardRule[size];
        }
    };
    private int id;
    private String starts_at;

    private String ends_at;

    private int appear_at;

    private int stay_time;

    private ShoppingCardRule shopping_card_rule;

    /**
     * This is the only constructor, so every instance here starts from a parcel. The read order is
     * int, string, string, int, int, parcelable; swapping any two reads shifts every later field
     * and corrupts the object.
     */
    protected CardRewardRule(Parcel in) {
        id = in.readInt();
        starts_at = in.readString();
        ends_at = in.readString();
        appear_at = in.readInt();
        stay_time = in.readInt();
        // The `ShoppingCardRule` class loader is passed so the nested object's class can be
        // resolved. A null rule written by `writeParcelable` comes back as null here.
        shopping_card_rule = in.readParcelable(ShoppingCardRule.class.getClassLoader());
    }

    public int getAppear_at() {
        return appear_at;
    }

    public String getEnds_at() {
        return ends_at;
    }

    public int getId() {
        return id;
    }

    public ShoppingCardRule getShopping_card_rule() {
        return shopping_card_rule;
    }

    public String getStarts_at() {
        return starts_at;
    }

    public int getStay_time() {
        return stay_time;
    }

    public void setAppear_at(int appear_at) {
        this.appear_at = appear_at;
    }

    public void setEnds_at(String ends_at) {
        this.ends_at = ends_at;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setShopping_card_rule(ShoppingCardRule shopping_card_rule) {
        this.shopping_card_rule = shopping_card_rule;
    }

    public void setStarts_at(String starts_at) {
        this.starts_at = starts_at;
    }

    public void setStay_time(int stay_time) {
        this.stay_time = stay_time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.starts_at);
        dest.writeString(this.ends_at);
        dest.writeInt(this.appear_at);
        dest.writeInt(this.stay_time);
        // `writeParcelable` records the nested object's class name before its own fields, or a
        // null marker when the rule is null.
        dest.writeParcelable(this.shopping_card_rule, flags);
    }
}
