package readtv.ghs.tv.model;

/**
 * What a channel is playing: the Channel.playing object, with the programme name and banner.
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
