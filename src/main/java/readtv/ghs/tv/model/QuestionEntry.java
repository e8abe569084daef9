/*
 * Holds a question's id, text, view reward and answers, and parcels the whole tree. writeToParcel
 * writes the answers as a typed list, and the parcel constructor rebuilds that list through
 * AnswersBean.CREATOR, so each answer parcels its own id, text, reward and right flag. The setters
 * let callers replace the text, reward and answers after parsing. A QuestionEntry travels nested
 * inside a parcelled Video.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The question after a video, with its answers. An answer's right flag is read under either
 * spelling, right or is_right.
 */
public class QuestionEntry implements Parcelable {

    private int id;
    private String content;
    private int video_view_reward;
    private List<AnswersBean> answers;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getVideo_view_reward() {
        return video_view_reward;
    }

    public void setVideo_view_reward(int video_view_reward) {
        this.video_view_reward = video_view_reward;
    }

    public List<AnswersBean> getAnswers() {
        return answers;
    }

    public void setAnswers(List<AnswersBean> answers) {
        this.answers = answers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.content);
        dest.writeInt(this.video_view_reward);
        // writeTypedList writes a count and then each answer's fields; a null list is written as a
        // count of -1 and comes back as null.
        dest.writeTypedList(this.answers);
    }

    public QuestionEntry() {
    }

    /**
     * The fields are read in the order writeToParcel writes them, with the answer list last on
     * both sides.
     */
    protected QuestionEntry(Parcel in) {
        this.id = in.readInt();
        this.content = in.readString();
        this.video_view_reward = in.readInt();
        // createTypedArrayList reads the count that writeTypedList wrote and builds each element
        // with AnswersBean.CREATOR.
        this.answers = in.createTypedArrayList(AnswersBean.CREATOR);
    }

    public static final Creator<QuestionEntry> CREATOR = new Creator<QuestionEntry>() {
        @Override
        public QuestionEntry createFromParcel(Parcel source) {
            return new QuestionEntry(source);
        }

        @Override
        public QuestionEntry[] newArray(int size) {
            return new QuestionEntry[size];
        }
    };

    /**
     * One answer: its id, text, the reward it gives and whether it is the right one.
     */
    public static class AnswersBean implements Parcelable {

        private int id;
        private String content;
        private int reward;
        /**
         * When a JSON object holds both keys, Gson keeps the value of the one that comes last.
         */
        @SerializedName(value = "right", alternate = {"is_right"})
        private boolean right;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getReward() {
            return reward;
        }

        public void setReward(int reward) {
            this.reward = reward;
        }

        public boolean isRight() {
            return right;
        }

        public void setRight(boolean right) {
            this.right = right;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.content);
            dest.writeInt(this.reward);
            // The flag goes into the parcel as one byte, 1 for true and 0 for false.
            dest.writeByte(this.right ? (byte) 1 : (byte) 0);
        }

        public AnswersBean() {
        }

        /**
         * The read order must match writeToParcel: id, content, reward, then the flag byte.
         */
        protected AnswersBean(Parcel in) {
            this.id = in.readInt();
            this.content = in.readString();
            this.reward = in.readInt();
            // Any non-zero byte reads back as true; writeToParcel only writes 1 or 0.
            this.right = in.readByte() != 0;
        }

        public static final Creator<AnswersBean> CREATOR = new Creator<AnswersBean>() {
            @Override
            public AnswersBean createFromParcel(Parcel source) {
                return new AnswersBean(source);
            }

            @Override
            public AnswersBean[] newArray(int size) {
                return new AnswersBean[size];
            }
        };
    }
}
