package readtv.ghs.tv.activity;

import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.url.StatisticsUriUtil;
import readtv.ghs.tv.util.RewardRuleUtil;
import readtv.ghs.tv.player.Player;
import readtv.ghs.tv.url.DeviceUriUtil;

import static org.robolectric.Shadows.shadowOf;
import static readtv.ghs.tv.TestSupport.waitFor;

/**
 * What the video-screen tests look at: the windows on screen (activities, dialogs, popups), the
 * stream a Player plays, the device's fund on the backend, and statistics posts caught by a spy.
 */
final class VideoProbe {
    private VideoProbe() {
    }

    /**
     * Waits for this test's App start: config, login (its fund written) and video map loaded, each
     * told by its broadcast to this test's application; then the host learns the streams' lengths.
     */
    static void awaitStart() {
        TestSupport.awaitLogin();
        waitFor("start-up broadcasts", () -> {
            List<String> actions = new ArrayList<>();
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                actions.add(i.getAction());
            }
            return actions.contains(Constants.ACTION_USER_LOAD) && actions.contains(Constants.ACTION_VIDEO_LOAD);
        });
        waitFor("statistics map and reward rules", () -> StatisticsUriUtil.getChannel_view_log() != null
                && RewardRuleUtil.getInstance().isHasReward());
        TestSupport.mediaFromPlaylists();
    }

    /** Every window's root view, oldest first (WindowManagerGlobal's list). */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            Field field = WindowManagerGlobal.class.getDeclaredField("mViews");
            field.setAccessible(true);
            return new ArrayList<>((List<View>) field.get(WindowManagerGlobal.getInstance()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown view with this id in the newest window that has one, or null. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(int id) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                return (T) v;
            }
        }
        return null;
    }

    /** The MediaPlayer behind a Player (Player -> EPlayer -> MyExoPlayer -> MediaPlayer), or null. */
    static MediaPlayer mediaPlayer(Player player) {
        Object exo = field(field(player, "basePlayer"), "player");
        return exo == null ? null : (MediaPlayer) field(exo, "mediaPlayer");
    }

    /** The stream a Player has open, or null. */
    static String stream(Player player) {
        MediaPlayer mp = mediaPlayer(player);
        if (mp == null || shadowOf(mp).getDataSource() == null) {
            return null;
        }
        return (String) field(shadowOf(mp).getDataSource(), "dataSource");
    }

    static Object field(Object owner, String name) {
        try {
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's fund as the backend holds it: the newest ledger row's balance, else 0. */
    static int backendFund() {
        Matcher m = Pattern.compile("\"fund\": (-?\\d+)").matcher(TestSupport.get(DeviceUriUtil.getDevice_fund_change_log()));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** A form POST outside the app (what the device did before the test), returning the status. */
    static int post(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            c.disconnect();
            return code;
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }

    /** Catches statistics posts: point a DataStatisticsTools URL at url(name). */
    static final class Spy implements AutoCloseable {
        final List<String> posts = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        Spy() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) >= 0; ) {
                        out.write(b);
                    }
                    posts.add(exchange.getRequestURI().getPath() + "?" + URLDecoder.decode(out.toString("UTF-8"), "UTF-8"));
                }
                exchange.sendResponseHeaders(201, -1);
                exchange.close();
            });
            server.start();
        }

        String url(String name) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        }

        /** The posts to one name, oldest first. */
        List<String> to(String name) {
            List<String> out = new ArrayList<>();
            for (String p : posts) {
                if (p.startsWith("/" + name + "?")) {
                    out.add(p);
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
