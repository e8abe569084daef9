/*
 * Holds one node's location string and its gone value.
 */
package readtv.ghs.tv.model;

public class Node {

    private String location;
    private int gone;

    public String getLocation() {
        return location;
    }

    public int getGone() {
        return gone;
    }
}
