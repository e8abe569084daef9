/*
 * Holds one watch reward rule: its id, a daily window given as two time strings, an interval and
 * the reward paid per interval. Setters let the window, interval and reward be changed after
 * parsing.
 */
package readtv.ghs.tv.model;

/**
 * A live-TV watch reward rule: between start_time and end_time ("HH:mm:ss") every interval
 * seconds earns reward.
 */
public class RewardRule {

    private int id;
    private String start_time;
    private String end_time;
    /**
     * With interval 600 and reward 5, a one-hour window of 3600 seconds holds six intervals and
     * pays 30 in all.
     */
    private int interval;
    private int reward;

    public int getId() {
        return id;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }
}
