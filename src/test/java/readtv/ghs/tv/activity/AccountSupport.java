package readtv.ghs.tv.activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;

import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.model.DeviceInfo;
import readtv.ghs.tv.url.DeviceUriUtil;

import static readtv.ghs.tv.TestSupport.post;

/**
 * The account tests' part of a run: earning through the backend's own device URLs (then logging
 * in again so the app holds the new fund) and reading the backend's ledger.
 */
final class AccountSupport {

    private AccountSupport() {
    }

    /**
     * Gives the logged-in device more than 20 ledger rows and a few yuan: every video and question
     * of the day, the sign-in, a red packet, a channel-view reward and the day's five lucky bags.
     * A second call adds little (the backend refuses repeats), so tests may call it in any order.
     */
    static void earn() {
        for (int video = 1; video <= 9; video++) {
            post(DeviceUriUtil.getVod_view_log(), "video_id=" + video);
        }
        for (int answer : new int[]{11, 22, 31, 41}) {
            post(DeviceUriUtil.getDevice_answer_log(), "answer_id=" + answer);
        }
        post(DeviceUriUtil.getSign_in_log(), "");
        post(DeviceUriUtil.getDevice_red_packet_log(), "rule_id=1");
        post(DeviceUriUtil.getDevice_channel_view_log(), "rule_id=1");
        for (int bag = 0; bag < 5; bag++) {
            post(DeviceUriUtil.getDraw_video_log(), "rule_id=3&order=" + (bag % 4) + "&is_completed=true");
        }
        TestSupport.relogin();
    }

    /** The newest ledger rows, as the backend holds them. */
    static JsonArray ledger(int page) {
        return JsonParser.parseString(TestSupport.get(DeviceUriUtil.getDevice_fund_change_log()
                + "?page=" + page + "&pageSize=10")).getAsJsonArray();
    }

    /** Points one of the logged-in device's URLs (a DeviceInfo field) elsewhere; the old URL. */
    static String deviceUrl(String name, String url) throws ReflectiveOperationException {
        Field info = DeviceUriUtil.class.getDeclaredField("deviceInfo");
        info.setAccessible(true);
        Field field = DeviceInfo.class.getDeclaredField(name);
        field.setAccessible(true);
        String old = (String) field.get(info.get(null));
        field.set(info.get(null), url);
        return old;
    }
}
