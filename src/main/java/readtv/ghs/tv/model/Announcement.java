/*
 * Gson model of an announcement; each date string is read from either its snake_case or its
 * camelCase key, and the snake_case name is the one written when serializing.
 */
package readtv.ghs.tv.model;

import com.google.gson.annotations.SerializedName;

public class Announcement {

    private String content;
    @SerializedName(value = "starts_at", alternate = {"startsAt"})
    private String startsAt;
    @SerializedName(value = "ends_at", alternate = {"endsAt"})
    private String endsAt;

    public String getContent() {
        return content;
    }

    public String getStartsAt() {
        return startsAt;
    }

    public String getEndsAt() {
        return endsAt;
    }
}
