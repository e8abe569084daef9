/*
 * Holds a host string and the list of nodes that go with it.
 */
package readtv.ghs.tv.model;

import java.util.ArrayList;

public class NetInfo {

    private ArrayList<Node> nodelist;
    private String host;

    public ArrayList<Node> getNodelist() {
        return nodelist;
    }

    public String getHost() {
        return host;
    }
}
