/*
 * Carries one exchange record (device, data rule, integer price and megabyte amount, plus order
 * id, status and mobile strings) and serializes it through an Android Parcel. writeToParcel emits
 * the seven fields in a fixed sequence, and the Parcel constructor reads them back in that same
 * sequence. CREATOR, the field the framework looks up by name, calls that constructor. Adding or
 * reordering a field means changing both methods together; otherwise later fields are read from
 * the wrong positions.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ExchangeFlowEntry implements Parcelable {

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
        // Nested objects go first. Each is written with its class name so readParcelable can
        // rebuild it, and a null one comes back as null.
        dest.writeParcelable(this.device, flags);
        dest.writeParcelable(this.mobile_data_rule, flags);
        dest.writeInt(this.price);
        dest.writeInt(this.megabyte);
        dest.writeString(this.order_id);
        dest.writeString(this.status);
        dest.writeString(this.mobile);
    }

    public ExchangeFlowEntry() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote: two parcelables, two ints, then three
     * strings.
     */
    protected ExchangeFlowEntry(Parcel in) {
        this.device = in.readParcelable(DeviceBean.class.getClassLoader());
        this.mobile_data_rule = in.readParcelable(MobileDataRuleBean.class.getClassLoader());
        this.price = in.readInt();
        this.megabyte = in.readInt();
        this.order_id = in.readString();
        this.status = in.readString();
        this.mobile = in.readString();
    }

    public static final Creator<ExchangeFlowEntry> CREATOR = new Creator<ExchangeFlowEntry>() {
        @Override
        public ExchangeFlowEntry createFromParcel(Parcel source) {
            return new ExchangeFlowEntry(source);
        }

        @Override
        public ExchangeFlowEntry[] newArray(int size) {
            return new ExchangeFlowEntry[size];
        }
    };
}
