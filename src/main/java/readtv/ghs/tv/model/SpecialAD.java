/*
 * Pairs an ad's picture with its video, one entry of a tile's ads list.
 */
package readtv.ghs.tv.model;

public class SpecialAD {

    private Banner picture;
    private Video video;

    public Banner getPicture() {
        return picture;
    }

    public Video getVideo() {
        return video;
    }
}
