/*
 * Model of the login answer: the DeviceEntry itself plus one URL string for each kind of device
 * record. Every field has a getter only, and its name serves as its JSON key, so renaming a field
 * breaks the mapping and leaves that value null.
 */
package readtv.ghs.tv.model;

/**
 * The login answer: the device and the URLs of its own resources.
 */
public class DeviceInfo {

    /**
     * Null when the answer has no device object; the other fields are only strings, so this is the
     * one nested object.
     */
    private DeviceEntry device;
    private String device_answer_log;
    private String device_channel_view_log;
    private String draw_video_log;
    private String device_fund_change_log;
    private String device_red_packet_log;
    private String device_shopping_card;
    private String sign_in_log;
    private String weekly_task_log;
    private String vod_view_log;
    private String weekly_stats;
    private String davice_mobile_data;

    public DeviceEntry getDevice() {
        return device;
    }

    public String getDevice_answer_log() {
        return device_answer_log;
    }

    public String getDevice_channel_view_log() {
        return device_channel_view_log;
    }

    public String getDraw_video_log() {
        return draw_video_log;
    }

    public String getDevice_fund_change_log() {
        return device_fund_change_log;
    }

    public String getDevice_red_packet_log() {
        return device_red_packet_log;
    }

    public String getDevice_shopping_card() {
        return device_shopping_card;
    }

    public String getSign_in_log() {
        return sign_in_log;
    }

    public String getWeekly_task_log() {
        return weekly_task_log;
    }

    public String getVod_view_log() {
        return vod_view_log;
    }

    public String getWeekly_stats() {
        return weekly_stats;
    }

    public String getDavice_mobile_data() {
        return davice_mobile_data;
    }
}
