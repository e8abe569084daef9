package readtv.ghs.tv;

import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.http.StatisticsHttpClient;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.StatisticsUriUtil;
import readtv.ghs.tv.util.RewardRuleUtil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: network answers arrive on the main looper, so waiting idles it; the
 * backend stand-in (stubs/backend) is expected on 127.0.0.1:8765. Also what several test classes
 * share: the windows on screen, the device's fund on the backend, posts outside the app and small
 * servers standing in for backend URLs.
 */
public final class TestSupport {
    public static final String BACKEND = "http://127.0.0.1:8765";

    private TestSupport() {
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs what the main looper has due within the next millis of its clock. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits for this test's App start-up: the config loaded and the device logged in (the login's
     * broadcast; App's static flags stay set from an earlier test of the same class).
     */
    public static void awaitLogin() {
        waitFor("config and device login", () -> broadcast(Constants.ACTION_USER_LOAD));
    }

    /**
     * Waits for all of this test's App start: the login, the video map (told by its broadcast to
     * this test's application), the statistics map and the reward rules loaded, the start time App
     * clears and sets again, and the app's fund the backend's.
     */
    public static void awaitStart() {
        awaitLogin();
        waitFor("video map, statistics map and reward rules", () -> broadcast(Constants.ACTION_VIDEO_LOAD)
                && StatisticsUriUtil.getChannel_view_log() != null && RewardRuleUtil.getInstance().isHasReward());
        waitFor("this start", () -> PreferencesManager.getInstance().getString(Constants.APP_START_TIME, "").length() > 0
                && PreferencesManager.getInstance().getFund() == backendFund());
    }

    private static boolean broadcast(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    /** Logs in again as App does, so the stored fund is the backend's. */
    public static void relogin() {
        final int fund = backendFund();
        ((App) RuntimeEnvironment.getApplication()).loadUserInfo();
        awaitHttpIdle();
        waitFor("fund " + fund + " stored", () -> PreferencesManager.getInstance().getFund() == fund);
    }

    /** Idles the main looper until every call of the app's HTTP clients has answered there. */
    public static void awaitHttpIdle() {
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

    /** Tells the host's MediaPlayer each stream's length: the sum of its playlist's #EXTINF. */
    public static void mediaFromPlaylists() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(playlistMillis(uriOf(source)), 0));
    }

    private static String uriOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int playlistMillis(String uri) {
        Matcher m = Pattern.compile("#EXTINF:([0-9.]+)").matcher(get(uri));
        double seconds = 0;
        while (m.find()) {
            seconds += Double.parseDouble(m.group(1));
        }
        return (int) Math.round(seconds * 1000);
    }

    /** A plain GET outside the app, for reading what the backend holds. */
    public static String get(String url) {
        try {
            return answer((HttpURLConnection) new URL(url).openConnection());
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }

    /** A form POST outside the app (what the device or another client of the backend would do); the HTTP status. */
    public static int post(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            answer(c);
            return c.getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }

    /** The answer's body (the error's for a status of 400 or more), read to its end. */
    private static String answer(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return read(in);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The device's fund as the backend holds it: the newest row of its fund ledger, else 0. */
    public static int backendFund() {
        JsonArray rows = JsonParser.parseString(get(DeviceUriUtil.getDevice_fund_change_log())).getAsJsonArray();
        return rows.size() == 0 ? 0 : rows.get(0).getAsJsonObject().get("fund").getAsInt();
    }

    /** Every window's root view (activities, dialogs, popups), oldest first. */
    public static List<View> windows() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    /** The shown view with this id in the newest window that has one, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(int id) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                return (T) v;
            }
        }
        return null;
    }

    /**
     * A server on 127.0.0.1 standing in for backend URLs (url(name)): it keeps what is sent to it
     * and answers with the JSON in answer (200), or while that is null with an empty 201.
     */
    public static final class Spy implements AutoCloseable {
        /** Each request as "/name?body", the body URL-decoded, oldest first. */
        private final List<String> requests = new CopyOnWriteArrayList<>();
        /** The newest request's body as sent, or null. */
        public volatile String body;
        public volatile String answer;
        private final HttpServer server;

        public Spy(String answer) throws IOException {
            this.answer = answer;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    String sent = read(in);
                    requests.add(exchange.getRequestURI().getPath() + "?" + URLDecoder.decode(sent, "UTF-8"));
                    body = sent;
                }
                String reply = this.answer;
                if (reply == null) {
                    exchange.sendResponseHeaders(201, -1);
                } else {
                    byte[] bytes = reply.getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            });
            server.start();
        }

        public String url(String name) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        }

        /** The requests to one name, oldest first. */
        public List<String> to(String name) {
            List<String> out = new ArrayList<>();
            for (String request : requests) {
                if (request.startsWith("/" + name + "?")) {
                    out.add(request);
                }
            }
            return out;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
