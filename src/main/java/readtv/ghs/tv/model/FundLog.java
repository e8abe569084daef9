/*
 * Represents one fund log row with an id, a type name, a fund amount, a logged-at string and a
 * resulting balance, and copies it into and out of an Android Parcel. The Parcel constructor and
 * writeToParcel share one field order (id, type_name, fund, loggedAt, balance), and the two must
 * stay in step.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FundLog  implements Parcelable{

    private int id;
    private String type_name;
    private double fund;
    private String loggedAt;
    private double balance;


    public FundLog() {
    }

    protected FundLog(Parcel in) {
        id = in.readInt();
        type_name = in.readString();
        // Doubles travel as raw 64-bit values, so a fund such as 12.5 comes back bit-for-bit
        // equal.
        fund = in.readDouble();
        loggedAt = in.readString();
        balance = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type_name);
        dest.writeDouble(fund);
        dest.writeString(loggedAt);
        dest.writeDouble(balance);
    }

    /**
     * Android finds this public static field by name when unparceling. newArray only sizes the
     * array and leaves every slot null.
     */
    public static final Creator<FundLog> CREATOR = new Creator<FundLog>() {
        @Override
        public FundLog createFromParcel(Parcel in) {
            return new FundLog(in);
        }

        @Override
        public FundLog[] newArray(int size) {
            return new FundLog[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public double getFund() {
        return fund;
    }

    public void setFund(double fund) {
        this.fund = fund;
    }

    public String getLoggedAt() {
        return loggedAt;
    }

    public void setLoggedAt(String loggedAt) {
        this.loggedAt = loggedAt;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
