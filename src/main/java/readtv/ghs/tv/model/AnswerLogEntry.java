/*
 * Holds an integer id paired with one QuestionEntry.AnswersBean, and flattens both into an Android
 * Parcel so the pair can pass between components. writeToParcel and the Parcel constructor must
 * visit the fields in the same order: id, then answer.
 */
package readtv.ghs.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AnswerLogEntry implements Parcelable {
    private int id;
    private QuestionEntry.AnswersBean answer;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public QuestionEntry.AnswersBean getAnswersBean() {
        return answer;
    }

    public void setAnswersBean(QuestionEntry.AnswersBean answer) {
        this.answer = answer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // A null answer is written as a null marker, and readParcelable reads it back as null.
        dest.writeParcelable(this.answer, flags);
    }

    public AnswerLogEntry() {
    }

    protected AnswerLogEntry(Parcel in) {
        this.id = in.readInt();
        // The nested bean's class loader is passed so that its own CREATOR can be found.
        this.answer = in.readParcelable(QuestionEntry.AnswersBean.class.getClassLoader());
    }

    public static final Creator<AnswerLogEntry> CREATOR = new Creator<AnswerLogEntry>() {
        @Override
        public AnswerLogEntry createFromParcel(Parcel source) {
            return new AnswerLogEntry(source);
        }

        @Override
        public AnswerLogEntry[] newArray(int size) {
            return new AnswerLogEntry[size];
        }
    };
}
