/*
 * Wraps android.media.MediaPlayer behind an ExoPlayer-style interface. prepare() creates a fresh
 * MediaPlayer, reports STATE_PREPARING and asks the RendererBuilder for a source, and the builder
 * calls back into onRenderers, which sets the data source and starts an asynchronous prepare.
 * MediaPlayer's prepared, info, completion and error callbacks then drive playbackState, and every
 * change reaches the listeners through setPlaybackState. The surface, the play-when-ready flag and
 * any seek asked for before preparation are kept in fields and applied once a MediaPlayer exists
 * or is prepared. Errors reach the listeners through the handler after ERROR_DELAY, and release()
 * cancels those pending posts and frees the MediaPlayer.
 */
package readtv.ghs.tv.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's player wrapper for EPlayer and TPlayer. It plays through android.media.MediaPlayer and
 * reports ExoPlayer's playback states (STATE_IDLE..STATE_ENDED) to its listeners. Callbacks run on
 * the thread that builds it, which must have a Looper (the UI thread).
 */
public class MyExoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Builds the player's source; HlsRendererBuilder hands its stream to onRenderers.
     */
    public interface RendererBuilder {
        /**
         * Called from prepare() once the new MediaPlayer exists; an implementation must call
         * onRenderers, because nothing else gives the MediaPlayer a data source.
         */
        void buildRenderers(MyExoPlayer player);
    }

    public interface Listener {
        /**
         * Called only when the state really changes, with the playWhenReady value of that moment.
         */
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        /**
         * This wrapper always passes 0 for the rotation and 1 for the pixel ratio.
         */
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    /**
     * An error reaches the listeners this long after it happens, as ExoPlayer retries a failed
     * load before it gives up. The listeners rebuild the player on an error.
     */
    private static final long ERROR_DELAY = 1000;

    private final RendererBuilder rendererBuilder;
    /**
     * A CopyOnWriteArrayList lets a listener add another listener during a notification loop
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so constructing the
     * player on a thread without a Looper throws.
     */
    private final Handler handler = new Handler();

    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * Starting at STATE_IDLE means the first prepare() counts as a change to STATE_PREPARING.
     */
    private int playbackState = ExoPlayer.STATE_IDLE;
    private boolean playWhenReady;
    /**
     * True from onPrepared until the next prepare(), error or release; every call that needs a
     * prepared MediaPlayer checks it first.
     */
    private boolean prepared;
    /**
     * Set by release() and never cleared, so a released wrapper ignores every later MediaPlayer
     * callback.
     */
    private boolean released;
    /**
     * -1 means no seek is waiting; any value from 0 up is applied in onPrepared.
     */
    private long pendingSeek = -1;

    public MyExoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    public void prepare() {
        // A second prepare() frees the old MediaPlayer first; callbacks still queued from it fail
        // the mp != mediaPlayer checks and are dropped.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        prepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        // A new MediaPlayer starts with no surface, so the stored one is applied again here.
        applySurface();
        // Reported before the builder runs, so PREPARING comes before anything the source setup
        // may trigger.
        setPlaybackState(ExoPlayer.STATE_PREPARING);
        rendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the RendererBuilder with the stream to play.
     */
    void onRenderers(Context context, Uri uri, String userAgent) {
        // The user agent travels to the server as a request header through setDataSource's headers
        // map.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);
        // A failure in setDataSource or prepareAsync goes through postError like a playback error,
        // so the listeners see it after ERROR_DELAY.
        try {
            mediaPlayer.setDataSource(context, uri, headers);
            // prepareAsync returns at once; onPrepared comes later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            postError(e);
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        applySurface();
    }

    /**
     * Passes null through setSurface, which detaches the surface at once from any live
     * MediaPlayer.
     */
    public void blockingClearSurface() {
        setSurface(null);
    }

    /**
     * A surface that does not exist yet (a SurfaceView before surfaceCreated) is kept until it is
     * set again; MediaPlayer refuses it.
     */
    private void applySurface() {
        // Without a MediaPlayer the surface is only stored, and prepare() applies it later.
        if (mediaPlayer != null && (surface == null || surface.isValid())) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // Only a change does anything, so repeated calls neither restart nor pause again.
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            // Before preparation only the flag is stored and onPrepared starts playback; after
            // STATE_ENDED the flag changes but the MediaPlayer is not touched. Listeners are not
            // told of a toggle, because playbackState stays the same.
            if (prepared && playbackState != ExoPlayer.STATE_ENDED) {
                if (playWhenReady) {
                    mediaPlayer.start();
                } else {
                    mediaPlayer.pause();
                }
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void release() {
        // removeCallbacksAndMessages(null) drops every pending delayed error, so no onError
        // reaches the listeners after release.
        released = true;
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling mediaPlayer and clearing prepared keeps the prepared-guarded calls away from
            // the freed player.
            mediaPlayer = null;
        }
        prepared = false;
        // The surface is forgotten, so a later prepare() runs without one until setSurface is
        // called again.
        surface = null;
    }

    public long getCurrentPosition() {
        if (prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        // Before preparation this reports the waiting seek target, so seekTo(15000) gives 15000,
        // while seekTo(0) or no pending seek gives 0.
        return pendingSeek > 0 ? pendingSeek : 0;
    }

    /**
     * -1 (ExoPlayer's unknown time) until the stream is prepared.
     */
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * A seek before the stream is prepared is applied once it is.
     */
    public void seekTo(long positionMs) {
        if (prepared) {
            // MediaPlayer.seekTo takes int milliseconds, so positions above Integer.MAX_VALUE
            // (about 24.8 days) do not fit the cast.
            mediaPlayer.seekTo((int) positionMs);
        } else {
            // Only the latest target is kept; an earlier pending seek is overwritten.
            pendingSeek = positionMs;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a MediaPlayer that a later prepare() replaced, or that arrive after
        // release, are ignored; the same guard opens each callback below.
        if (released || mp != mediaPlayer) {
            return;
        }
        prepared = true;
        // The seek is applied before start so that playback begins at that point, then cleared
        // back to -1.
        if (pendingSeek >= 0) {
            mp.seekTo((int) pendingSeek);
            pendingSeek = -1;
        }
        if (playWhenReady) {
            mp.start();
        }
        // READY is reported after start, so listeners get the current playWhenReady together with
        // STATE_READY.
        setPlaybackState(ExoPlayer.STATE_READY);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (released || mp != mediaPlayer) {
            return false;
        }
        // Buffering start and end move the state between BUFFERING and READY; other info codes
        // change nothing.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setPlaybackState(ExoPlayer.STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setPlaybackState(ExoPlayer.STATE_READY);
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (released || mp != mediaPlayer) {
            return;
        }
        // After ENDED, setPlayWhenReady(true) no longer starts the MediaPlayer.
        setPlaybackState(ExoPlayer.STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (released || mp != mediaPlayer) {
            // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
            // for it as well.
            return true;
        }
        // For example, what 1 and extra -1004 give the message "MediaPlayer error 1, -1004".
        postError(new Exception("MediaPlayer error " + what + ", " + extra));
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (released || mp != mediaPlayer) {
            return;
        }
        for (Listener listener : listeners) {
            // MediaPlayer reports only width and height, so rotation 0 and pixel ratio 1 are
            // passed.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    /**
     * As ExoPlayer does, the error goes to the listeners first and the player then turns idle.
     */
    private void postError(final Exception e) {
        // Each error posts its own runnable, so two failures within ERROR_DELAY reach the
        // listeners twice.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // prepared goes false before the listeners run, so if they call getDuration it
                // answers -1, and setPlayWhenReady leaves the failed MediaPlayer alone.
                prepared = false;
                for (Listener listener : listeners) {
                    listener.onError(e);
                }
                // If a listener released the player inside onError, the state is left as it was
                // rather than set to IDLE.
                if (!released) {
                    setPlaybackState(ExoPlayer.STATE_IDLE);
                }
            }
        }, ERROR_DELAY);
    }

    private void setPlaybackState(int state) {
        // A repeated state is dropped, so a BUFFERING_END that arrives while already READY
        // notifies nobody.
        if (playbackState != state) {
            playbackState = state;
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, state);
            }
        }
    }
}
