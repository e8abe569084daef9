/*
 * Holds one welfare item: its id, a reward and the video that goes with it.
 */
package readtv.ghs.tv.model;

public class Welfare {

    private int id;
    private int reward;
    private Video video;

    public int getId() {
        return id;
    }

    public int getReward() {
        return reward;
    }

    public Video getVideo() {
        return video;
    }
}
