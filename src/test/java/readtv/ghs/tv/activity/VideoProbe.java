package readtv.ghs.tv.activity;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.player.Player;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the video-screen tests look at: the stream a Player plays and the fields behind a screen.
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
}
