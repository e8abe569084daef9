/*
 * Holds one weekly stat as a type string and its integer value.
 */
package readtv.ghs.tv.model;

public class WeeklyStatsEntry {

    private String type;
    private int value;

    public String getType() {
        return type;
    }

    public int getValue() {
        return value;
    }
}
