/*
 * Describes one flow card record and moves it through an Android Parcel. It has the same device,
 * data rule, price, megabyte, status and mobile fields as the exchange records, plus a flow id and
 * a creation time. The Parcel constructor restores fields in the exact order writeToParcel emits
 * them, so both must change together.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MyFlowCardEntry implements Parcelable {
    /**
     * created_at is declared first but travels last in the parcel; the declaration order here has
     * no effect on serialization.
     */
    private String created_at;
    private DeviceBean device;
    private MobileDataRuleBean mobile_data_rule;
    private int price;
    private int megabyte;
    private String flow_id;
    private String status;
    private String mobile;

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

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

    public Object getFlow_id() {
        return flow_id;
    }

    public void setFlow_id(String flow_id) {
        this.flow_id = flow_id;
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

    public MyFlowCardEntry() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel order is device, rule, price, megabyte, flow_id, status, mobile, created_at.
        // All four strings are read with readString and nothing marks which is which, so a reader
        // that expected created_at elsewhere would mix up the strings.
        dest.writeParcelable(this.device, flags);
        dest.writeParcelable(this.mobile_data_rule, flags);
        dest.writeInt(this.price);
        dest.writeInt(this.megabyte);
        dest.writeString(this.flow_id);
        dest.writeString(this.status);
        dest.writeString(this.mobile);
        dest.writeString(this.created_at);
    }

    protected MyFlowCardEntry(Parcel in) {
        // The class loaders of the nested types let readParcelable resolve the class name stored
        // ahead of each object. A nested object written as null restores as null.
        this.device = in.readParcelable(DeviceBean.class.getClassLoader());
        this.mobile_data_rule = in.readParcelable(MobileDataRuleBean.class.getClassLoader());
        this.price = in.readInt();
        this.megabyte = in.readInt();
        this.flow_id = in.readString();
        this.status = in.readString();
        this.mobile = in.readString();
        this.created_at = in.readString();
    }

    public static final Creator<MyFlowCardEntry> CREATOR = new Creator<MyFlowCardEntry>() {
        @Override
        public MyFlowCardEntry createFromParcel(Parcel source) {
            return new MyFlowCardEntry(source);
        }

        @Override
        public MyFlowCardEntry[] newArray(int size) {
            return new MyFlowCardEntry[size];
        }
    };
}
