/*
 * Wraps a BVideoView in an inflated layout with a loading overlay, a background image, a cover
 * image, a logo and a control-info panel, and carries out BasePlayer's playback calls on it. The
 * video view's prepared, info, completion and error callbacks drive the overlay by posting
 * runnables to a Handler, which runs them on the thread that built the player. play() waits on the
 * SYNC_PLAYING monitor while playStatus is playing. onCompletion and onError set the status back
 * to idle and notify that monitor. A delayed CACHE_TIME_OUT message reports a "cacheTimeOut"
 * analytics event when buffering is still in progress after 5 seconds.
 */
package readtv.ghs.tv.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Banner;
import readtv.ghs.tv.model.Channel;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.UriManageUtil;

/**
 * 百度云视频播放器
 *
 */
public class BPlayer extends BasePlayer implements BVideoView.OnCompletionListener, BVideoView.OnInfoListener, BVideoView.OnErrorListener, BVideoView.OnPreparedListener {

    /**
     * Passed to BVideoView.setAK in init, which runs before the layout holding the video view is
     * inflated.
     */
    private static final String AK = "YOUR_BAIDU_AK";

    /**
     * Message code for the buffering timeout. cacheStart sends it with a delay, and cacheEnd,
     * playError, pause, stop and onError remove it, so the event fires only when none of these
     * runs within the delay.
     */
    private static final int CACHE_TIME_OUT = 100;
    //播放状态
    private static final int PLAY_IDLE = 1;
    private static final int PLAY_PLAYING = 2;
    /**
     * Each BPlayer's own state. onPrepared sets it to playing, and onCompletion or onError set it
     * back to idle while holding SYNC_PLAYING.
     */
    private int playStatus = PLAY_IDLE;
    private final Object SYNC_PLAYING = new Object();
    BVideoView mVideoView;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the player, so
     * callbacks that post here get their view changes run on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reached only when no removal of CACHE_TIME_OUT ran between cacheStart and the
                // end of the delay.
                case CACHE_TIME_OUT:
                    MobclickAgent.onEvent(context, "cacheTimeOut");
                    break;
            }
        }
    };

    /**
     * Posted by play() and by onInfo code 701. Each post queues another delayed message, and a
     * single removeMessages call clears all of them.
     */
    Runnable cacheStart = new Runnable() {
        @Override
        public void run() {
            cover.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            //5秒内缓冲未结束则上报缓冲超时
            handler.sendEmptyMessageDelayed(CACHE_TIME_OUT, 5000);
        }
    };

    /**
     * Posted by onInfo code 702 and by onPrepared. It hides the background that setVideoPath made
     * visible.
     */
    Runnable cacheEnd = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            bg.setVisibility(View.GONE);
            handler.removeMessages(CACHE_TIME_OUT);//移除之前的超时推送
        }
    };

    /**
     * Unlike cacheEnd, this leaves the background image visible.
     */
    Runnable playError = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            handler.removeMessages(CACHE_TIME_OUT);//移除之前的超时推送
        }
    };
    /**
     * onPrepared posts this after cacheEnd, so the cover appears once the stream is ready.
     * cacheStart hides it again when buffering restarts.
     */
    Runnable showCover = new Runnable() {
        @Override
        public void run() {
            cover.setVisibility(View.VISIBLE);//显示封面
        }
    };
    Runnable showControlInfo = new Runnable() {
        @Override
        public void run() {
            controlInfo.setVisibility(View.VISIBLE);
        }
    };
    Runnable hideControlInfo = new Runnable() {
        @Override
        public void run() {
            controlInfo.setVisibility(INVISIBLE);
        }
    };

    /**
     * The other two constructors chain here, so init runs exactly once for each instance.
     */
    public BPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BPlayer(Context context) {
        this(context, null);
    }

    protected void init(Context context) {
        this.context = context;
        // 设置AK
        BVideoView.setAK(AK);
        // Attaching to this view puts the layout's children into the hierarchy, which is why the
        // findViewById lookups below must come after this call.
        LayoutInflater.from(context).inflate(R.layout.widget_b_player, this, true);
        mVideoView = (BVideoView) findViewById(R.id.vv);

        mVideoView.showCacheInfo(false);//不显示缓存信息
        mVideoView.setDecodeMode(1);//设置解码模式
        mVideoView.setCacheTime(4);//设置播放过程中最大的缓冲时间
        mVideoView.setVideoScalingMode(1);//设置视频画面的缩放模式
        loadingLayout = (FrameLayout) findViewById(R.id.fl_cache);
        cover = (ImageView) findViewById(R.id.iv_cover);
        bg = (ImageView) findViewById(R.id.iv_loading_bg);
        logo = (ImageView) findViewById(R.id.iv_logo);
        controlInfo = (RelativeLayout) findViewById(R.id.rl_control_info);
        tvChannelNameBig = (TextView) findViewById(R.id.channel_name_big);
        tvProductHot = (TextView) findViewById(R.id.hot_product_name);

        mVideoView.setKeepScreenOn(true);//保持亮屏
        // Picasso loads the image asynchronously. setVideoPath shows it and cacheEnd hides it.
        Picasso.with(context).load(UriManageUtil.getLoadingBgUri()).into(bg);
        initListener();
    }

    protected void initListener() {
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);
    }


    /**
     * The loading overlay is posted before any wait, so it is queued even when the call blocks.
     */
    @Override
    public void play() {
        //显示loading
        handler.post(cacheStart);
        // While status is playing, the calling thread blocks until onCompletion or onError
        // sets it back to idle. An interrupt skips the wait and starts anyway.
        synchronized (SYNC_PLAYING) {
            while (playStatus != PLAY_IDLE) {
                try {
                    //线程等待播放完成
                    SYNC_PLAYING.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        // This runs whether the wait ended through a notify or was cut short by an interrupt.
        mVideoView.start();
        if (onPlayerListener != null) onPlayerListener.onVideoStart();
    }

    /**
     * Restarts the video without the loading overlay and without onVideoStart, unlike play().
     */
    @Override
    public void resume() {
        if (mVideoView != null) mVideoView.start();
    }

    /**
     * Removing the timeout means buffering that was cut short by a pause is not reported.
     */
    @Override
    public void pause() {
        if (mVideoView != null) {
            mVideoView.pause();
            if (onPlayerListener != null) onPlayerListener.onVideoPause();
        }
        //移除超时消息
        handler.removeMessages(CACHE_TIME_OUT);
    }

    @Override
    public void stop() {
        if (mVideoView != null) mVideoView.stopPlayback();
        handler.removeMessages(CACHE_TIME_OUT);
    }

    @Override
    public void setOnPlayerListener(OnPlayerListener onPlayerListener) {
        this.onPlayerListener = onPlayerListener;
    }

    /**
     * The background stays visible until cacheEnd runs after buffering or preparation.
     */
    @Override
    public void setVideoPath(String path) {
        mVideoView.setVideoPath(path);
        bg.setVisibility(View.VISIBLE);
    }

    @Override
    public void setCover(final Banner banner) {
        // With no usable URI the method returns early, and the previous cover stays in place.
        if (banner == null || StringUtil.isNullOrEmpty(banner.getUri())) return;
        //拼接当前时间戳，禁止picasso缓存
        String uri = banner.getUri();

        // For example, "a.jpg" becomes "a.jpg?<millis>" and "a.jpg?x=1" becomes
        // "a.jpg?x=1&<millis>".
        if (uri.contains("?")) {
            uri += ("&" + System.currentTimeMillis());
        } else {
            uri += ("?" + System.currentTimeMillis());
        }
        Picasso.with(context).load(uri)
                .into(cover, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cover.getLayoutParams();
                        int w = banner.getWidth();
                        int h = banner.getHeight();
                        //与父容器同宽，等比变化
                        lp.height = (int) (getMeasuredWidth() * (h * 1.0f / w));
                        cover.setLayoutParams(lp);
                    }

                    @Override
                    public void onError() {
                        MobclickAgent.onEvent(context, "exceptionBanner");
                    }
                });
    }

    @Override
    public void setLogo(String uri) {
        if (StringUtil.isNullOrEmpty(uri)) {
            // INVISIBLE hides the logo but still keeps its layout space.
            logo.setVisibility(View.INVISIBLE);
        } else {
            logo.setVisibility(View.VISIBLE);
            Picasso.with(context).load(uri).into(logo, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logo.getLayoutParams();
                    /** 设计中logo大小
                     * 413*107
                     * 左上边距 60*60
                     */
                    int w = 413;
                    int h = 107;
                    int mw = getMeasuredWidth();
                    // Scales the design size by player width over screen width. For example, 960 /
                    // 1920 = 0.5 gives a 206x53 logo with 30-pixel margins.
                    float scale = mw * 1.0f / Constants.screenWidth;

                    lp.height = (int) (h * scale);
                    lp.width = (int) (w * scale);
                    lp.setMargins((int) (60 * scale), (int) (60 * scale), 0, 0);
                    logo.setLayoutParams(lp);
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public void onCompletion() {
        // The listener hears about the end before the status is reset and a waiting play()
        // resumes.
        if (onPlayerListener != null) onPlayerListener.onVideoEnd();
        // The status goes back to idle, then the thread waiting in play() wakes.
        synchronized (SYNC_PLAYING) {
            playStatus = PLAY_IDLE;
            SYNC_PLAYING.notify();
        }
    }

    @Override
    public boolean onError(int what, int extra) {
        // Logs the device model, the device and the two error codes.
        LogUtil.e(Build.MODEL + "|" + Build.DEVICE + ":" + "(" + what + "," + extra + ")");
        // Hides the loading state, sets the status back to idle and wakes any thread waiting in
        // play(), then calls play() again, which therefore does not wait.
        handler.post(playError);
        synchronized (SYNC_PLAYING) {
            playStatus = PLAY_IDLE;
            SYNC_PLAYING.notify();
        }
        handler.removeMessages(CACHE_TIME_OUT);//移除之前的超时推送
        play();
        return true;
    }

    @Override
    public boolean onInfo(int what, int extra) {
        switch (what) {
            case 701://开始缓冲
                handler.post(cacheStart);
                break;
            case 702://缓冲结束
                handler.post(cacheEnd);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPrepared() {
        playStatus = PLAY_PLAYING;
        handler.post(cacheEnd);
        handler.post(showCover);
        //default hide controlInfo
        hideControlInfo();
    }

    /**
     * Sets only the text. The panel's visibility does not change.
     */
    public void setControlInfo(String channelName, String productName) {
        tvChannelNameBig.setText(channelName);
        tvProductHot.setText(productName);
    }

    @Override
    public void hideControlInfo() {
        handler.post(hideControlInfo);
    }

    @Override
    public void showControlInfo(Channel channel) {
        // The channel and its current program must be non-null. The texts are updated even when
        // the panel is not shown.
        tvChannelNameBig.setText(channel.getName2());
        // Channel id 7 gets the "正在热播" label, and every other id gets "正在热销".
        if (7 == channel.getId()) {
            tvProductHot.setText("正在热播:" + channel.getCurrent_program().getName());
        } else {
            tvProductHot.setText("正在热销:" + channel.getCurrent_program().getName());
        }
        if (isShowControlInfo) {
            handler.post(showControlInfo);
        }
    }

    @Override
    public int getCurrentPos() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        mVideoView.seekTo(position);
    }
}
