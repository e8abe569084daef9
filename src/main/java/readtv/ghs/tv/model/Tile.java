/*
 * Holds one home tile: its size in rows and cols, a picture, and whichever of video, event,
 * category, channel or ads it carries, plus the type and cardCanUse values the app sets.
 * Parcelling keeps type, rows, cols, cardCanUse and video and nothing else, so a Tile rebuilt from
 * a parcel has a null picture, event, category, channel and ads list.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A home tile. type and cardCanUse are set by the app. The category is read from the key
 * category (or catetory, the spelling of its getter). The parcel carries type, size, card value
 * and video; the player reads only the video.
 */
public class Tile implements Parcelable {

    private int type;
    private int rows;
    private int cols;
    private Banner picture;
    private Video video;
    private EventEntry event;
    /**
     * When a JSON object holds both keys, Gson keeps the value of the one that comes last.
     */
    @SerializedName(value = "category", alternate = {"catetory"})
    private Category category;
    private Channel channel;
    private List<SpecialAD> ads;
    private int cardCanUse;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public Banner getPicture() {
        return picture;
    }

    public Video getVideo() {
        return video;
    }

    public EventEntry getEvent() {
        return event;
    }

    public Category getCatetory() {
        return category;
    }

    public Channel getChannel() {
        return channel;
    }

    public List<SpecialAD> getAds() {
        return ads;
    }

    public int getCardCanUse() {
        return cardCanUse;
    }

    public void setCardCanUse(int cardCanUse) {
        this.cardCanUse = cardCanUse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.rows);
        dest.writeInt(this.cols);
        dest.writeInt(this.cardCanUse);
        // writeParcelable writes the Video class name before the video's fields, so a null video
        // is written as a null marker and reads back as null.
        dest.writeParcelable(this.video, flags);
    }

    public Tile() {
    }

    /**
     * The reads follow writeToParcel exactly: four ints, then the video.
     */
    protected Tile(Parcel in) {
        this.type = in.readInt();
        this.rows = in.readInt();
        this.cols = in.readInt();
        this.cardCanUse = in.readInt();
        // The class loader has to be able to load Video, because readParcelable looks up the class
        // by the name written into the parcel.
        this.video = in.readParcelable(Video.class.getClassLoader());
    }

    public static final Creator<Tile> CREATOR = new Creator<Tile>() {
        @Override
        public Tile createFromParcel(Parcel source) {
            return new Tile(source);
        }

        @Override
        public Tile[] newArray(int size) {
            return new Tile[size];
        }
    };
}
