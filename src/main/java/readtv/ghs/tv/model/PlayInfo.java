package readtv.ghs.tv.model;

/**
 * What a channel is playing: the legacy Channel.playing object.
 */
public class PlayInfo {

    private Banner banner;
    private String program_name;

    public Banner getBanner() {
        return banner;
    }

    public String getProgram_name() {
        return program_name;
    }
}
