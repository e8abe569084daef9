/*
 * Carries one winning record and serializes it through an Android Parcel. It has the same seven
 * fields as the exchange model: device, data rule, price, megabyte, order id, status and mobile.
 * writeToParcel and the protected Parcel constructor walk the fields in one fixed order. CREATOR,
 * which Android looks up by that exact name, builds instances through that constructor. Any new
 * field must be added at the same position in both methods.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WiningEntry implements Parcelable {

    private DeviceBean device;
    private MobileDataRuleBean mobile_data_rule;
    private int price;
    private int megabyte;
    private String order_id;
    private String status;
    private String mobile;

    public DeviceBean getDevice() {
        return device;
    }

    public void setDevice(DeviceBean device) {
        this.device = device;
    }

    public MobileDataRuleBean getMobile_data_rule() {
        return mobile_data_rule;
    }

    public void setMobile_data_rule(MobileDataRuleBean mobile_data_rule) {
        this.mobile_data_rule = mobile_data_rule;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getMegabyte() {
        return megabyte;
    }

    public void setMegabyte(int megabyte) {
        this.megabyte = megabyte;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nested parcelables are written with their class names; null ones leave a marker that
        // readParcelable turns back into null.
        dest.writeParcelable(this.device, flags);
        dest.writeParcelable(this.mobile_data_rule, flags);
        dest.writeInt(this.price);
        dest.writeInt(this.megabyte);
        dest.writeString(this.order_id);
        dest.writeString(this.status);
        dest.writeString(this.mobile);
    }

    public WiningEntry() {
    }

    /**
     * Reads two parcelables, two ints and three strings, matching writeToParcel one for one. The
     * three strings carry no tags, so swapping two lines here would silently swap the values of
     * order_id, status and mobile.
     */
    protected WiningEntry(Parcel in) {
        this.device = in.readParcelable(DeviceBean.class.getClassLoader());
        this.mobile_data_rule = in.readParcelable(MobileDataRuleBean.class.getClassLoader());
        this.price = in.readInt();
        this.megabyte = in.readInt();
        this.order_id = in.readString();
        this.status = in.readString();
        this.mobile = in.readString();
    }

    public static final Creator<WiningEntry> CREATOR = new Creator<WiningEntry>() {
        @Override
        public WiningEntry createFromParcel(Parcel source) {
            return new WiningEntry(source);
        }

        @Override
        public WiningEntry[] newArray(int size) {
            return new WiningEntry[size];
        }
    };
}
