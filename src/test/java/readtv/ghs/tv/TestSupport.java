package readtv.ghs.tv;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: network answers arrive on the main looper, so waiting idles it; the
 * backend stand-in (stubs/backend) is expected on 127.0.0.1:8765.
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
        waitFor("config and device login", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(intent -> Constants.ACTION_USER_LOAD.equals(intent.getAction())));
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
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }
}
