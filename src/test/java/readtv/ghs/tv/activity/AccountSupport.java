package readtv.ghs.tv.activity;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import readtv.ghs.tv.App;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.http.StatisticsHttpClient;
import readtv.ghs.tv.url.DeviceUriUtil;

import static org.robolectric.Shadows.shadowOf;
import static readtv.ghs.tv.TestSupport.waitFor;

/**
 * The account tests' part of a run: earning through the backend's own device URLs, logging in again
 * so the app holds the new fund, and waiting until the app's HTTP calls have answered.
 */
final class AccountSupport {

    private AccountSupport() {
    }

    /** A form POST outside the app; returns the HTTP status. */
    static int post(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            int status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream sink = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    sink.write(buffer, 0, n);
                }
            }
            return status;
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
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
        relogin();
    }

    /** The newest ledger rows, as the backend holds them. */
    static JsonArray ledger(int page) {
        return JsonParser.parseString(TestSupport.get(DeviceUriUtil.getDevice_fund_change_log()
                + "?page=" + page + "&pageSize=10")).getAsJsonArray();
    }

    static int backendFund() {
        JsonArray rows = ledger(1);
        return rows.size() == 0 ? 0 : rows.get(0).getAsJsonObject().get("fund").getAsInt();
    }

    /** Logs in again as App does, so the stored fund is the backend's. */
    static void relogin() {
        final int fund = backendFund();
        ((App) RuntimeEnvironment.getApplication()).loadUserInfo();
        awaitHttpIdle();
        waitFor("fund " + fund + " stored", () -> PreferencesManager.getInstance().getFund() == fund);
    }

    /** Idles the main looper until every call of the app's HTTP clients has answered there. */
    static void awaitHttpIdle() {
        for (int round = 0; round < 3; round++) {
            waitFor("HTTP calls answered", () -> busy(AsyncHttpClient.getInstance()) + busy(StatisticsHttpClient.getInstance()) == 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int busy(AsyncHttpClient client) {
        try {
            Field field = AsyncHttpClient.class.getDeclaredField("okHttpClient");
            field.setAccessible(true);
            OkHttpClient ok = (OkHttpClient) field.get(client);
            return ok.dispatcher().runningCallsCount() + ok.dispatcher().queuedCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
