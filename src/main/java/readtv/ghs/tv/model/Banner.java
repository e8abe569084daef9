package readtv.ghs.tv.model;

/**
 * A picture object {uri, width, height}. Every {uri} picture in the JSON (picture, logo, logo2,
 * banner) is read into this class.
 */
public class Banner {

    private String uri;
    private int width;
    private int height;

    public String getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
