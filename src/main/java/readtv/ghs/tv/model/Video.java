/*
 * Holds a video's id, name, description, URI, duration and reward, an optional product and
 * question, and the maxReward value the app sets. It parcels every field and nests Product and
 * QuestionEntry as Parcelables of their own, and this is how a Tile's video survives a parcel.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video: duration in seconds, reward for watching it to the end, an optional product and
 * question. maxReward is set by the app, not read from JSON.
 */
public class Video implements Parcelable {

    private int id;
    private String name;
    private String description;
    private String uri;
    private int duration;
    private int reward;
    private Product product;
    private QuestionEntry question;
    private int maxReward;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUri() {
        return uri;
    }

    public int getDuration() {
        return duration;
    }

    public int getReward() {
        return reward;
    }

    public Product getProduct() {
        return product;
    }

    public QuestionEntry getQuestion() {
        return question;
    }

    public int getMaxReward() {
        return maxReward;
    }

    public void setMaxReward(int maxReward) {
        this.maxReward = maxReward;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.uri);
        dest.writeInt(this.duration);
        dest.writeInt(this.reward);
        // writeParcelable writes each nested object's class name before its fields, so a null
        // product or question is written as a null marker and reads back as null.
        dest.writeParcelable(this.product, flags);
        dest.writeParcelable(this.question, flags);
        dest.writeInt(this.maxReward);
    }

    public Video() {
    }

    /**
     * The read order must match writeToParcel field by field, including the two nested objects;
     * maxReward is read last because it is written last.
     */
    protected Video(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.uri = in.readString();
        this.duration = in.readInt();
        this.reward = in.readInt();
        // Each class loader has to be able to load the nested class whose name was written into
        // the parcel.
        this.product = in.readParcelable(Product.class.getClassLoader());
        this.question = in.readParcelable(QuestionEntry.class.getClassLoader());
        this.maxReward = in.readInt();
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
