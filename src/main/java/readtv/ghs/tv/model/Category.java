/*
 * Model of a video category: a name, a picture and its list of entries, each entry pairing a Video
 * with the picture shown for it.
 */
package readtv.ghs.tv.model;

import java.util.List;

public class Category {

    private int id;
    private String name;
    private Banner picture;
    /**
     * Stays null unless the parser fills it, so callers cannot assume an empty list.
     */
    private List<CategoryVideo> category_videos;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Banner getPicture() {
        return picture;
    }

    public List<CategoryVideo> getCategory_videos() {
        return category_videos;
    }

    public static class CategoryVideo {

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
