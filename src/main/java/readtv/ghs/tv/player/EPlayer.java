/*
 * Plays an HLS stream through MyExoPlayer on a SurfaceView, with a loading overlay, logo, product
 * bar and reward view on top. preparePlayer is the single path that builds, prepares and attaches
 * the player; play, resume, state changes and error recovery all go through it. Player callbacks
 * post Runnables to the handler, which show or hide the loading overlay and forward events to
 * onPlayerListener. A delayed CACHE_TIME_OUT message logs an analytics event when buffering lasts
 * five seconds. setVideoPath must come before play(), because preparePlayer does nothing while
 * playUri is empty.
 */
package readtv.ghs.tv.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Product;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.RewardRuleUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.widget.Bar;
import readtv.ghs.tv.widget.ChanelRewardView;

public class EPlayer extends BasePlayer implements SurfaceHolder.Callback,
        MyExoPlayer.Listener, MyExoPlayer.CaptionListener, MyExoPlayer.Id3MetadataListener {
    /**
     * Message code for the buffering timeout: cacheStart sends it with a 5000 ms delay, and
     * cacheEnd, pause, stop, playError and releasePlayer remove it.
     */
    private static final int CACHE_TIME_OUT = 100;
    private MyExoPlayer player;
    private SurfaceView surfaceView;
    /**
     * True only between building a player and its first prepare(), so a later preparePlayer call
     * from resume does not prepare the same player twice.
     */
    private boolean playerNeedsPrepare;
    private String playUri;
    private boolean hasStartPlay;
    /**
     * Set true by cacheStart and back to false when the timeout message arrives.
     */
    private boolean isCache;

    /**
     * A no-argument Handler runs on the looper of the thread that built this view, and the posted
     * Runnables run there too.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CACHE_TIME_OUT:
                    // The analytics call is wrapped so that a failure there is only logged and
                    // does not break message handling.
                    try {
                        MobclickAgent.onEvent(context, "cacheTimeOut");
                        isCache = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d("LAG_ERROR", "eplayer_cacheTimeOut_error");
                    }
                    break;
            }
        }
    };

    public EPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EPlayer(Context context) {
        this(context, null);
    }

    /**
     * Inflating must come before the lookups, which fill the fields inherited from BasePlayer. The
     * surface callback lets the player's output follow the SurfaceView as its surface is created
     * and destroyed.
     */
    protected void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.widget_e_player, this,
                true);

        surfaceView = (SurfaceView) findViewById(R.id.vv);
        loadingLayout = (FrameLayout) findViewById(R.id.fl_cache);
        bg = (ImageView) findViewById(R.id.iv_loading_bg);
        logo = (ImageView) findViewById(R.id.iv_logo);
        bar = (Bar) findViewById(R.id.eplayer_bar);
        rewardView = (ChanelRewardView) findViewById(R.id.reward);

        surfaceView.getHolder().addCallback(this);
        surfaceView.setKeepScreenOn(true);
    }


    /**
     * With a set URI and no player, the first call builds the player, registers this view for its
     * callbacks, prepares it, attaches the surface and applies playWhenReady. After a pause, the
     * player exists and is already prepared, so the call only reattaches the surface and sets the
     * flag. With an empty URI it does nothing at all.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (!StringUtil.isNullOrEmpty(playUri)) {
            if (player == null) {
                player = new MyExoPlayer(getRendererBuilder());
                player.addListener(this);
                player.setCaptionListener(this);
                player.setMetadataListener(this);
                playerNeedsPrepare = true;
            }
            if (playerNeedsPrepare) {
                player.prepare();
                playerNeedsPrepare = false;
            }
            // If the surface is not created yet, surfaceCreated attaches it again once it exists.
            player.setSurface(surfaceView.getHolder().getSurface());
            player.setPlayWhenReady(playWhenReady);
        }
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            player.blockingClearSurface();
        }
    }

    @Override
    public void play() {
        // This is set and onVideoStart fires even when playUri is empty and nothing starts.
        hasStartPlay = true;
        preparePlayer(true);
        if (onPlayerListener != null)
            onPlayerListener.onVideoStart();
    }

    @Override
    public void resume() {
        // Unlike play(), resume neither sets hasStartPlay nor notifies the listener.
        preparePlayer(true);
    }

    @Override
    public boolean isPlaying() {
        // This reports the play-when-ready flag, so it is true while buffering and false when no
        // player exists.
        return player != null ? player.getPlayWhenReady() : false;
    }

    @Override
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        // Dropping the timeout here keeps a buffering spell cut short by a pause from being
        // reported.
        handler.removeMessages(CACHE_TIME_OUT);
    }

    @Override
    public void stop() {
        hasStartPlay = false;
        if (player != null) {
            releasePlayer();
        }
        // The reward view is hidden only while RewardRuleUtil reports a reward.
        if (RewardRuleUtil.getInstance().isHasReward()) {
            rewardView.hideView();
        }
        handler.removeMessages(CACHE_TIME_OUT);
    }

    private void releasePlayer() {
        // This clears every pending Runnable (cacheStart, cacheEnd, playError) as well as the
        // timeout, and it runs even when there is no player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            playerNeedsPrepare = false;
            player.release();
            // With player null, the next preparePlayer builds a fresh instance from the current
            // playUri.
            player = null;
        }
    }

    @Override
    public void setOnPlayerListener(OnPlayerListener onPlayerListener) {
        this.onPlayerListener = onPlayerListener;
    }

    @Override
    public void setVideoPath(String playUri) {
        // The URI is read only when a player is built, so a new path reaches the screen only after
        // the current player is released, for example by stop() and then play().
        this.playUri = playUri;
        bg.setVisibility(View.VISIBLE);
    }

    private MyExoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(context, "readtv");
        return new HlsRendererBuilder(context, userAgent, playUri);
    }

    @Override
    public void setLogo(String logoUri) {
        if (StringUtil.isNullOrEmpty(logoUri)) {
            logo.setVisibility(View.INVISIBLE);
        } else {
            logo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setBar(String videoDescription, Product product, ShoppingCardEntry card, ShoppingCardRule rule, int width) {
        bar.setProduct(product, card, rule);
        // For example, width 960 on a 1920 screen gives a scale of 0.5.
        float scale = width * 1.0f / Constants.screenWidth;
        bar.setScale(scale);
        bar.setVisibility(View.VISIBLE);
        // The title comes from the description if it is non-empty, otherwise from the product
        // name, and otherwise it is cleared with null.
        if (!StringUtil.isNullOrEmpty(videoDescription)) {
            bar.setTvProductName(videoDescription);
        } else if (product != null) {
            bar.setTvProductName(product.getName());
        } else {
            bar.setTvProductName(null);
        }
    }

    @Override
    public void setReward(int width, boolean isHide) {
        if (rewardView != null) {
            if (isHide) {
                rewardView.hideView();
            } else {
                if (RewardRuleUtil.getInstance().isHasReward()) {
                    // A width of 0 falls back to the full screen width.
                    if (width == 0) {
                        rewardView.rewardStart(Constants.screenWidth);
                    } else {
                        rewardView.rewardStart(width);
                    }
                    rewardView.setVisibility(View.VISIBLE);
                } else {
                    rewardView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onCues(List<Cue> cues) {
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // IDLE tears the player down and rebuilds it with the same playWhenReady flag. ENDED keeps
        // the player, so preparePlayer only reapplies the surface and the flag, and onVideoEnd
        // leaves the next step to the owner.
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                releasePlayer();
                preparePlayer(playWhenReady);
                break;
            case ExoPlayer.STATE_BUFFERING:
                // The overlay and listener work is posted so that it runs on the handler's thread.
                handler.post(cacheStart);
                break;
            case ExoPlayer.STATE_PREPARING:
                handler.post(cacheStart);
                break;
            case ExoPlayer.STATE_READY:  //播放器准备好了
                handler.post(cacheEnd);
                break;
            case ExoPlayer.STATE_ENDED:
                preparePlayer(playWhenReady);
                if (onPlayerListener != null)
                    onPlayerListener.onVideoEnd();
                break;
        }
    }

    /**
     * Each run adds another timeout message; cacheEnd removes all of them at once.
     */
    Runnable cacheStart = new Runnable() {
        public void run() {
            loadingLayout.setVisibility(View.VISIBLE);
            if (!isCache) {
                isCache = true;
            }
            if (onPlayerListener != null) {
                onPlayerListener.onCacheStart();
            }
            handler.sendEmptyMessageDelayed(CACHE_TIME_OUT, 5000);
        }
    };

    /**
     * Also hides the loading background that setVideoPath made visible.
     */
    Runnable cacheEnd = new Runnable() {
        public void run() {
            handler.removeMessages(CACHE_TIME_OUT);
            loadingLayout.setVisibility(View.GONE);
            bg.setVisibility(View.GONE);
            if (onPlayerListener != null) {
                onPlayerListener.onCacheEnd();
            }
        }
    };

    /**
     * Recovers from an error by rebuilding the player from playUri and starting playback again.
     */
    Runnable playError = new Runnable() {
        public void run() {
            releasePlayer();
            preparePlayer(true);
            handler.removeMessages(CACHE_TIME_OUT);
        }
    };

    @Override
    public void onError(Exception e) {
        handler.post(playError);
        // The owner hears of each error; its stop() drops the rebuild posted here.
        if (onPlayerListener != null) {
            // The listener always gets MEDIA_ERROR_UNKNOWN; the Exception itself is not passed on.
            onPlayerListener.onVideoError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height,
                                   int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {

    }

    @Override
    public int getCurrentPos() {
        // The long position is cast to int, and the method returns 0 when no player exists.
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (player != null) {
            player.seekTo(pos);
        }
    }

    @Override
    public int getDuration() {
        // Returns 0 when no player exists, as before play() or after stop().
        return player != null ? (int) player.getDuration() : 0;
    }

    @Override
    public void setLoadingBgUri(String logoUri) {

    }

    @Override
    public boolean hasStartPlay() {
        return hasStartPlay;
    }
}
