/*
 * Carries a mobile data rule's id and parcels that single int, so the rule can be passed between
 * Android components.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The mobile_data_rule object inside the flow entries; only its id is read (CampaignEntry is the
 * full object).
 */
public class MobileDataRuleBean implements Parcelable {

    private int id;

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
    }

    public MobileDataRuleBean() {
    }

    /**
     * Reads back the one int that writeToParcel writes; a field added to one of them must be added
     * to the other in the same place.
     */
    protected MobileDataRuleBean(Parcel in) {
        this.id = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild the type from a parcel.
     */
    public static final Creator<MobileDataRuleBean> CREATOR = new Creator<MobileDataRuleBean>() {
        @Override
        public MobileDataRuleBean createFromParcel(Parcel source) {
            return new MobileDataRuleBean(source);
        }

        @Override
        public MobileDataRuleBean[] newArray(int size) {
            return new MobileDataRuleBean[size];
        }
    };
}
