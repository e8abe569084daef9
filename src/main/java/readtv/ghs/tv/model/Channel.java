/*
 * Model of a TV channel: two names, a description, two logos and a banner as Banner picture
 * objects, the live stream URIs, and the current program and playing info. Fields mirror the JSON
 * keys and have only getters, so the parser fills them and the app only reads them.
 */
package readtv.ghs.tv.model;

import java.util.ArrayList;

public class Channel {

    private int id;
    private String name;
    private String name2;
    private String description;
    private Banner logo;
    private Banner logo2;
    /**
     * Several stream URIs can be listed; the list stays null when the key is absent.
     */
    private ArrayList<String> live_stream_uris;
    private CurrentProgram current_program;
    private PlayInfo playing;
    private Banner banner;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getName2() {
        return name2;
    }

    public String getDescription() {
        return description;
    }

    public Banner getLogo() {
        return logo;
    }

    public Banner getLogo2() {
        return logo2;
    }

    public ArrayList<String> getLive_stream_uris() {
        return live_stream_uris;
    }

    public CurrentProgram getCurrent_program() {
        return current_program;
    }

    public PlayInfo getPlaying() {
        return playing;
    }

    public Banner getBanner() {
        return banner;
    }
}
