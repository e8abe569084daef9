/*
 * Plays an HLS stream through an ExoPlayer wrapper drawn onto a TextureView, with the same loading
 * overlay, product bar and reward view as the other player. setVideoPath only stores the address;
 * preparePlayer builds, prepares and starts a player from it on play() or resume(). The player is
 * torn down by stop(), by the surface going away, by an idle state or by an error. State and error
 * callbacks are posted to a Handler whose queue releasePlayer clears, so pending overlay updates
 * and rebuilds are dropped with the player. The surface is kept in a field so that a player built
 * later can still attach to it.
 */
package readtv.ghs.tv.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;

import java.util.List;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Product;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.util.RewardRuleUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.widget.Bar;
import readtv.ghs.tv.widget.ChanelRewardView;

public class TPlayer extends BasePlayer
        implements MyExoPlayer.Listener, MyExoPlayer.CaptionListener, MyExoPlayer.Id3MetadataListener, TextureView.SurfaceTextureListener {


    private boolean isCache;
    private MyExoPlayer player;
    /**
     * True while the current player has been built, or its surface lost, and prepare() must still
     * be called; preparePlayer clears it after preparing.
     */
    private boolean playerNeedsPrepare;
    /**
     * Read only when a player is built, so a new path takes effect at the next build, not on a
     * running player.
     */
    private String playUri;
    private TextureView textureView;
    private Handler handler = new Handler();
    /**
     * Last texture reported available; it lets a player built after the texture appeared attach to
     * it.
     */
    private SurfaceTexture surfaceTexture;
    private boolean hasStartPlay;

    public TPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TPlayer(Context context) {
        this(context, null);
    }

    protected void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.widget_t_player, this, true);
        textureView = (TextureView) findViewById(R.id.vv);
        loadingLayout = (FrameLayout) findViewById(R.id.fl_cache);
        bg = (ImageView) findViewById(R.id.iv_loading_bg);
        logo = (ImageView) findViewById(R.id.iv_logo);
        bar = (Bar) findViewById(R.id.eplayer_bar);
        rewardView = (ChanelRewardView) findViewById(R.id.reward);
        textureView.setKeepScreenOn(true);
    }

    /**
     * Does nothing while no path is set. With no player, it builds one from the current path,
     * hooks this view's listeners and surface, and marks it for preparing. An existing, already
     * prepared player only has its play-when-ready flag changed, which is how resume() and pause()
     * steer playback.
     */
    private void preparePlayer(boolean playWhenReady) {
        if(StringUtil.isNullOrEmpty(playUri)){
            return;
        }
        if (player == null) {
            player = new MyExoPlayer(getRendererBuilder());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            // If the texture is already up, the availability callback will not fire for the
            // listener set below, so it is called by hand to hand over the surface.
            if (textureView.isAvailable()) {
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(), getWidth(), getHeight());
            }
            textureView.setSurfaceTextureListener(this);
            if (surfaceTexture != null) {
                player.setSurface(new Surface(surfaceTexture));
            }
            playerNeedsPrepare = true;
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void play() {
        hasStartPlay = true;
        preparePlayer(true);
        if (null != onPlayerListener) {
            onPlayerListener.onVideoStart();
        }
    }

    @Override
    public void resume() {
        preparePlayer(true);
    }

    @Override
    public boolean isPlaying() {
        // Reports the play-when-ready flag, so it is also true while buffering, and false when no
        // player exists.
        return player != null ? player.getPlayWhenReady() : false;
    }

    @Override
    public void pause() {
        if (player != null) {
            // Pausing keeps the player and its buffer; resume() restarts it through preparePlayer.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void stop() {
        hasStartPlay = false;
        if (player != null) {
            releasePlayer();
        }
        if(RewardRuleUtil.getInstance().isHasReward()){
            rewardView.hideView();
        }
    }

    /**
     * Clears every pending post on the handler, including overlay updates and a queued playError
     * rebuild, before releasing, so none of them runs against a released or null player.
     */
    private void releasePlayer() {
        if (player != null) {
            handler.removeCallbacksAndMessages(null);
            playerNeedsPrepare = false;
            player.release();
            player = null;
        }
    }

    @Override
    public void setOnPlayerListener(OnPlayerListener listener) {
        onPlayerListener = listener;
    }

    @Override
    public void setVideoPath(String uri) {
        playUri = uri;
        bg.setVisibility(View.VISIBLE);
    }

    private MyExoPlayer.RendererBuilder getRendererBuilder() {
        // The user agent is built from the app context and the given application name and passed,
        // with the current path, to the HLS renderer builder.
        String userAgent = Util.getUserAgent(context, "readtv");
        return new HlsRendererBuilder(context, userAgent, playUri);

    }

    @Override
    public void setLogo(String uri) {
        if (StringUtil.isNullOrEmpty(uri)) {
            logo.setVisibility(View.INVISIBLE);
        } else {
            logo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setBar(String videoDescription, Product product, ShoppingCardEntry shoppingCardEntry,ShoppingCardRule scr, int videoWidth) {
        bar.setProduct(product,shoppingCardEntry,scr);
        // The bar is scaled by video width over screen width, giving 1.0 when the video spans the
        // screen.
        float scale = videoWidth * 1.0f / Constants.screenWidth;
        bar.setScale(scale);
        bar.setVisibility(View.VISIBLE);

        //bar内优先显示视频描述，不为空则显示视频描述
        if (!StringUtil.isNullOrEmpty(videoDescription)) {
            bar.setTvProductName(videoDescription);
        } else if (product != null) {
            bar.setTvProductName(product.getName());
        } else {
            bar.setTvProductName(null);
        }
    }

    @Override
    public void setReward(int videoWidth, boolean hide) {
        if(hide){
            rewardView.hideView();
        }else {
            if(RewardRuleUtil.getInstance().isHasReward()){
                // 0 stands for a full-screen video, so the reward view uses the screen width.
                if(videoWidth == 0){
                    rewardView.rewardStart(Constants.screenWidth);
                }else {
                    rewardView.rewardStart(videoWidth);
                }
                rewardView.setVisibility(View.VISIBLE);
            }else {
                rewardView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onCues(List<Cue> cues) {

    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                handler.post(cacheStart);
                break;
            case ExoPlayer.STATE_ENDED:
                // At the end the player is kept and only its flag is reapplied, since it is
                // already prepared; the owner is then told that the video ended.
                preparePlayer(playWhenReady);
                if(null != onPlayerListener){
                    onPlayerListener.onVideoEnd();
                }
                break;
            case ExoPlayer.STATE_IDLE:
                // An idle player is released and rebuilt from playUri with the same
                // play-when-ready flag.
                releasePlayer();
                preparePlayer(playWhenReady);
                break;
            case ExoPlayer.STATE_PREPARING:
                handler.post(cacheStart);
                break;
            case ExoPlayer.STATE_READY:
                // Ready ends any loading, clearing the overlay and the placeholder image.
                handler.post(cacheEnd);
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        // The rebuild in playError runs later on the handler, after the listener call below has
        // returned.
        handler.post(playError);
        // The owner hears of each error; its stop() drops the rebuild posted here.
        if (null != onPlayerListener) {
            onPlayerListener.onVideoError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    Runnable cacheStart = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.VISIBLE);
            if (!isCache) {
                isCache = true;
            }
            if (null != onPlayerListener) {
                onPlayerListener.onCacheStart();
            }
        }
    };

    Runnable cacheEnd = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            bg.setVisibility(View.GONE);
            if (null != onPlayerListener) {
                onPlayerListener.onCacheEnd();
            }
        }
    };

    Runnable playError = new Runnable() {
        @Override
        public void run() {
            // Recovers from an error: the failed player is dropped and a new one is built from
            // playUri and started; with no path set, only the release happens.
            releasePlayer();
            preparePlayer(true);
        }
    };

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {

    }

    @Override
    public int getCurrentPos() {
        // The player reports positions as longs, which are cast to int here; the result is 0 when
        // no player exists.
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        // Needs a built player; before play() and after stop(), player is null.
        player.seekTo(msec);
    }

    @Override
    public int getDuration() {
        return player != null ? (int) player.getDuration() : 0;
    }

    @Override
    public void setLoadingBgUri(String uri) {

    }

    @Override
    public boolean hasStartPlay() {
        return hasStartPlay;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Stored even with no player, so preparePlayer can attach it when one is built.
        surfaceTexture = surface;
        if (player != null) {
            player.setSurface(new Surface(surfaceTexture));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            // The surface is cleared and waited on before the release, and playerNeedsPrepare is
            // then set so the next preparePlayer prepares afresh; returning true lets the
            // TextureView release the texture.
            player.blockingClearSurface();
            releasePlayer();
        }
        playerNeedsPrepare = true;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

}
