package readtv.ghs.tv.activity;

import android.media.MediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.player.Player;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the video-screen tests look at: the stream a Player plays and the fields behind a screen;
 * and a channel list server of their own.
 */
final class VideoProbe {
    private VideoProbe() {
    }

    /**
     * The video tests' start: waits for all of this test's App start, then the host learns the
     * streams' lengths and the remote-control guide counts as seen.
     */
    static void awaitStartForVideos() {
        TestSupport.awaitStart();
        TestSupport.mediaFromPlaylists();
        PreferencesManager.getInstance().saveBoolean("IS_SHOW_REMOTE_GUIDE", false);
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

    /**
     * A channel list server on 127.0.0.1: every GET is counted and, once gate is open, answered
     * with body and the headers ("Name: value").
     */
    static final class Channels implements AutoCloseable {
        final CountDownLatch gate = new CountDownLatch(1);
        final AtomicInteger gets = new AtomicInteger();
        final List<String> headers = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        Channels(String body) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                gets.incrementAndGet();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (String header : headers) {
                    exchange.getResponseHeaders().set(header.split(": ")[0], header.split(": ")[1]);
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/channels";
        }

        @Override
        public void close() {
            gate.countDown();
            server.stop(0);
        }
    }
}
