/*
 * Holds one event as read from the server: its id, name, end time, background colour and picture,
 * with the list of videos shown in it, each paired with its own picture.
 */
package readtv.ghs.tv.model;

import java.util.List;

public class Event {

    private int id;
    private String name;
    private String ends_at;
    private String bg_color;
    private Banner picture;
    private List<EventVideosBean> event_videos;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEnds_at() {
        return ends_at;
    }

    public String getBg_color() {
        return bg_color;
    }

    public Banner getPicture() {
        return picture;
    }

    public List<EventVideosBean> getEvent_videos() {
        return event_videos;
    }

    /**
     * One video of the event, paired with the picture shown for it; it has getters only.
     */
    public static class EventVideosBean {

        private Banner picture;
        private Video video;

        public Banner getPicture() {
            return picture;
        }

        public Video getVideo() {
            return video;
        }
    }
}
