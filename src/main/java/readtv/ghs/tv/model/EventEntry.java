package readtv.ghs.tv.model;

/**
 * The event summary inside a tile; uri is where the full Event is fetched.
 */
public class EventEntry {

    private String uri;
    private String starts_at;
    private String ends_at;

    public String getUri() {
        return uri;
    }

    public String getStarts_at() {
        return starts_at;
    }

    public String getEnds_at() {
        return ends_at;
    }
}
