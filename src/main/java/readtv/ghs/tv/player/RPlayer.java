/*
 * Wraps a VideoView in a player view that shows a loading overlay, a product bar and a reward view
 * over the video. The platform MediaPlayer callbacks post Runnables onto a Handler; these toggle
 * the overlay and forward events to the OnPlayerListener. play() posts cacheStart, which also
 * schedules a CACHE_TIME_OUT message 5 seconds out. cacheEnd or playError cancel that message, so
 * the analytics event is sent only when loading lasts that long. init must run before any other
 * method, since every view field is looked up there.
 */
package readtv.ghs.tv.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.umeng.analytics.MobclickAgent;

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

public class RPlayer extends BasePlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {


    /**
     * What-code of the delayed message that marks a loading stall; handleMessage and the Runnables
     * below match on it.
     */
    private static final int CACHE_TIME_OUT = 100;

    VideoView mVideoView;
    /**
     * Set by play() and cleared by stop(); resume() and pause() leave it unchanged, so it answers
     * hasStartPlay() across pauses.
     */
    private boolean hasStartPlay;

    public RPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public RPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RPlayer(Context context) {
        this(context, null);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the view, normally the main thread where the views may be touched. Only
     * CACHE_TIME_OUT is handled: it logs an analytics event, and an exception from that call is
     * logged instead of thrown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CACHE_TIME_OUT:
                    try {
                        MobclickAgent.onEvent(context, "cacheTimeOut");
                    }catch (Exception e){
                        e.printStackTrace();
                        LogUtil.d("LAG_ERROR", "rplayer_cacheTimeOut_error");
                    }
                    break;
            }
        }
    };

    /**
     * Inflates the layout into this view and binds the shared BasePlayer fields; setKeepScreenOn
     * keeps the display awake while the video view is shown.
     */
    protected void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.widget_r_player, this, true);
        mVideoView = (VideoView) findViewById(R.id.vv);
        loadingLayout = (FrameLayout) findViewById(R.id.fl_cache);
        bg = (ImageView) findViewById(R.id.iv_loading_bg);
        logo = (ImageView) findViewById(R.id.iv_logo);
        bar = (Bar) findViewById(R.id.eplayer_bar);
        rewardView = (ChanelRewardView) findViewById(R.id.reward);
        mVideoView.setKeepScreenOn(true);
        initListener();
    }

    protected void initListener() {
        mVideoView.setOnCompletionListener(this);
        // The info listener is attached only from API 17 on; below that, no buffering start or end
        // reaches onInfo, and only onPrepared or an error clears the overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            mVideoView.setOnInfoListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);
    }

    @Override
    public void play() {
        hasStartPlay = true;
        mVideoView.start();
        // Shows the overlay at once; it stays until onPrepared or a buffering end posts cacheEnd,
        // or an error posts playError.
        handler.post(cacheStart);
        if (null != onPlayerListener) {
            onPlayerListener.onVideoStart();
        }
    }

    @Override
    public void resume() {
        // Restarts the video view without touching hasStartPlay, the overlay or the listener,
        // unlike play().
        if (mVideoView != null)
            mVideoView.start();
    }

    @Override
    public void pause() {
        if (mVideoView != null){
            mVideoView.pause();
            if (null != onPlayerListener) {
                onPlayerListener.onVideoPause();
            }
        }
    }

    @Override
    public void stop() {
        hasStartPlay = false;
        if (mVideoView != null)
            mVideoView.stopPlayback();
        // The reward view is hidden only while the reward rules report an active reward.
        if(RewardRuleUtil.getInstance().isHasReward()){
            rewardView.hideView();
        }
    }

    @Override
    public void setOnPlayerListener(OnPlayerListener listener) {
        onPlayerListener = listener;
    }

    @Override
    public void setVideoPath(String uri) {
        mVideoView.setVideoPath(uri);
        bg.setVisibility(View.VISIBLE);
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
        // The scale is the share of the screen width the video covers; for example, a 960 px video
        // on a 1920 px screen gives 0.5 for the bar.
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
        if(rewardView != null) {
            if(hide){
                rewardView.hideView();
            }else {
                if(RewardRuleUtil.getInstance().isHasReward()){
                    // A width of 0 stands for a full-screen video, so the reward view is laid out
                    // against the full screen width.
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
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    Runnable cacheStart = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.VISIBLE);
            if (null != onPlayerListener) {
                onPlayerListener.onCacheStart();
            }
            // If neither cacheEnd nor playError runs within 5000 ms, the handler logs a
            // cacheTimeOut event.
            handler.sendEmptyMessageDelayed(CACHE_TIME_OUT, 5000);
        }
    };

    Runnable cacheEnd = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            // Hides the placeholder image that setVideoPath made visible, once playback is ready.
            bg.setVisibility(View.GONE);
            if (null != onPlayerListener) {
                onPlayerListener.onCacheEnd();
            }
            handler.removeMessages(CACHE_TIME_OUT);
        }
    };

    Runnable playError = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            handler.removeMessages(CACHE_TIME_OUT);
        }
    };

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (null != onPlayerListener) {
            onPlayerListener.onVideoEnd();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.e(Build.MODEL + "|" + Build.DEVICE + ":(" + what + "," + extra + ")");
        handler.post(playError);
        // Only code 100 (MEDIA_ERROR_SERVER_DIED) is handed to the listener. Any other code, or a
        // missing listener, restarts playback: the VideoView in its error state opens the video
        // again (resume), and play() starts it.
        if (null != onPlayerListener && what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            onPlayerListener.onVideoError(what);
        } else {
            mVideoView.resume();
            play();
        }
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion and the VideoView shows no error dialog.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                handler.post(cacheStart);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                handler.post(cacheEnd);
                break;
        }
        // Returns false, reporting the info as not handled; the overlay work is already queued on
        // the handler either way.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation ends the first load, so the overlay and background are cleared and the stall
        // timeout is cancelled.
        handler.post(cacheEnd);
    }

    @Override
    public void seekTo(int msec) {
        mVideoView.seekTo(msec);
    }

    @Override
    public int getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public int getCurrentPos() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public void setLoadingBgUri(String uri) {

    }

    @Override
    public boolean hasStartPlay() {
        return hasStartPlay;
    }

}
