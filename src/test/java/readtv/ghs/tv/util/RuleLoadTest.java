/*
 * Checks what App's start-up loads besides the URI maps: the channel reward and shopping card
 * rules, and the clock taken from the config answer's Date header. Each rule is compared field by
 * field with the backend's own JSON, fetched directly. Two tests point the static Constants.Url
 * fields at a local socket. One is a hand-written server that returns the real config body with a
 * chosen Date header. The other is a port nothing listens on, used to check the network toasts.
 * Those static fields are restored in finally blocks so later tests still reach the real backend.
 */
package readtv.ghs.tv.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import readtv.ghs.tv.App;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.model.RewardRule;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static readtv.ghs.tv.TestSupport.BACKEND;
import static readtv.ghs.tv.TestSupport.waitFor;

/**
 * What App's start-up loads besides the URI maps: the channel reward and shopping card rules, and
 * the server's clock from the config answer's Date header.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleLoadTest {

    @Test
    public void startLoadsTheRulesAndLaterLoadsUseTheSavedUris() {
        TestSupport.awaitLogin();
        // Both rule sets load asynchronously after login, so the wait needs both to be present.
        waitFor("rules", () -> RewardRuleUtil.getInstance().isHasReward()
                && DataCenter.getInstance().getShoppingCardRules() != null);
        assertRules();

        // With no config in memory the login and the loaders read the URIs the last config load saved.
        VariantUriUtil.init(null);
        // Confirms the in-memory variant map is empty, so any rule load that follows has to use
        // the saved URIs.
        assertNull(VariantUriUtil.getChannel_view_rule());
        DeviceUriUtil.init(null);
        PreferencesManager.getInstance().saveString(DeviceUriUtil.sign_in_log, "");
        ((App) RuntimeEnvironment.getApplication()).loadUserInfo();
        // Nulling both rule sets first means the wait sees the new loads rather than the results
        // left from start-up.
        RewardRuleUtil.getInstance().setRewardRules(null);
        DataCenter.getInstance().setShoppingCardRules(null);
        RewardRuleUtil.getInstance().initRewardRule();
        DataCenter.getInstance().initCard();
        waitFor("login and rules again", () -> !DeviceUriUtil.getSign_in_log().isEmpty()
                && RewardRuleUtil.getInstance().getRewardRules() != null
                && DataCenter.getInstance().getShoppingCardRules() != null);
        assertRules();
    }

    private static void assertRules() {
        // Only the first reward rule is compared, against element 0 of the backend's array.
        JsonObject rule = JsonParser.parseString(TestSupport.get(BACKEND + "/api/channel_view_rule"))
                .getAsJsonArray().get(0).getAsJsonObject();
        RewardRule loaded = RewardRuleUtil.getInstance().getRewardRules().get(0);
        assertEquals(rule.get("start_time").getAsString(), loaded.getStart_time());
        assertEquals(rule.get("end_time").getAsString(), loaded.getEnd_time());
        assertEquals(rule.get("interval").getAsInt(), loaded.getInterval());
        assertEquals(rule.get("reward").getAsInt(), loaded.getReward());

        JsonArray cards = JsonParser.parseString(TestSupport.get(BACKEND + "/api/shopping_card_rule")).getAsJsonArray();
        List<ShoppingCardRule> cardRules = DataCenter.getInstance().getShoppingCardRules();
        // The sizes must match before the loop, so a missing or extra card fails here rather than
        // with an index error.
        assertEquals(cards.size(), cardRules.size());
        for (int i = 0; i < cards.size(); i++) {
            assertEquals(cards.get(i).getAsJsonObject().get("price").getAsInt(), cardRules.get(i).getPrice());
            assertEquals(cards.get(i).getAsJsonObject().get("min_product_price").getAsInt(),
                    cardRules.get(i).getMin_product_price());
        }
    }

    @Test
    public void theConfigAnswersDateHeaderSetsTheAppsClock() throws Exception {
        TestSupport.awaitLogin();
        // A config server whose clock is three days and an hour ahead of this machine's.
        long server = System.currentTimeMillis() + 3 * 24 * 3600 * 1000L + 3600 * 1000L;
        // HTTP Date header format, in GMT with US English day and month names whatever the default
        // locale is.
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The real config body is served unchanged, so only the Date header differs from a normal
        // start.
        String config = TestSupport.get(BACKEND + "/api/config");
        ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> serve(socket, http.format(server), config));
        thread.start();
        // BASE_URL is a shared static field, so the old value is saved and restored in finally.
        String baseUrl = Constants.Url.BASE_URL;
        try {
            Constants.Url.BASE_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/api/config";
            ((App) RuntimeEnvironment.getApplication()).onCreate();
            PreferencesManager prefs = PreferencesManager.getInstance();
            waitFor("start time", () -> !prefs.getString(Constants.APP_START_TIME, "").isEmpty());

            long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(prefs.getString(Constants.APP_START_TIME, "")).getTime();
            // Both this check and the delta-T check allow 5,000 ms for the time spent between
            // requesting and parsing.
            assertTrue(start + " vs " + server, Math.abs(start - server) < 5000);
            assertTrue(Math.abs(prefs.getLong("delta-T", 0) - (server - System.currentTimeMillis())) < 5000);
            TimeUtil time = TimeUtil.getInstance();
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(time.getWebTimeLong()), time.getDay());
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(server);
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes this array
            // with Sunday's name first.
            String[] weekdays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
            assertEquals(weekdays[day.get(Calendar.DAY_OF_WEEK) - 1], time.getWeek());
        } finally {
            Constants.Url.BASE_URL = baseUrl;
            // Closing the socket makes accept throw in serve, which ends its loop, so join
            // returns.
            socket.close();
            thread.join();
        }
    }

    /** Answers every request with the body and a fixed Date header, until the socket closes. */
    private static void serve(ServerSocket socket, String date, String body) {
        // Encoded once so the Content-Length below counts bytes, not chars, of the UTF-8 body.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        while (true) {
            // try-with-resources closes each connection after one reply, matching the Connection:
            // close header.
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                // Reads and drops the request line and headers up to the blank line; any request
                // body is never read.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // the request's headers
                }
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                        + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            } catch (Exception e) {
                // Any failure, including accept on the closed socket, ends the server thread.
                return;
            }
        }
    }

    @Test
    public void startWithoutAnAnsweringBackendShowsTheNetworkToast() throws Exception {
        // Same trick as the HTTP client test: a just-closed ephemeral port has nothing listening.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            deadPort = socket.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + deadPort;
        // All three URLs are static and shared, so they are saved here and put back in finally.
        String baseUrl = Constants.Url.BASE_URL;
        String videoUrl = Constants.Url.VIDEO_URL;
        String statisticsUrl = Constants.Url.STATISTICS_URL;
        try {
            Constants.Url.BASE_URL = dead + "/api/config";
            Constants.Url.VIDEO_URL = dead + "/api/video_config";
            Constants.Url.STATISTICS_URL = dead + "/api/statistics";
            ((App) RuntimeEnvironment.getApplication()).onCreate();
            // The config and video loads each tell the user; the statistics load stays silent.
            waitFor("two toasts", () -> ShadowToast.shownToastCount() == 2);
            // The two expected toasts come from the config and video loads; the latest one must
            // show this network message.
            assertEquals("出错了~检查下网络吧!", ShadowToast.getTextOfLatestToast());
        } finally {
            Constants.Url.BASE_URL = baseUrl;
            Constants.Url.VIDEO_URL = videoUrl;
            Constants.Url.STATISTICS_URL = statisticsUrl;
        }
    }
}
