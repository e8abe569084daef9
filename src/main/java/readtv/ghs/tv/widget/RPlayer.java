/*
 * Wraps a VideoView with a cover image, a logo, a loading background and a buffering overlay, and
 * registers itself as the VideoView's completion, info, error and prepared listener. Callers set a
 * path with setVideoPath, which shows the loading background, then call play, which starts
 * playback and shows the overlay. The prepared and buffering-end events hide the overlay and
 * background, and buffering-start shows the overlay again. Start, pause, end and error are passed
 * on to an optional OnPlayerListener.
 */
package readtv.ghs.tv.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Banner;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.util.UriManageUtil;

public class RPlayer extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private VideoView mVideoView;
    private Context context;
    private ImageView cover;
    private FrameLayout loadingLayout;
    private ImageView bg;
    private OnPlayerListener onPlayerListener;
    private ImageView logo;

    /**
     * Created with the view, so it posts to the looper of the thread that built it; the three
     * runnables below do all overlay and background visibility changes there.
     */
    private Handler handler = new Handler();
    Runnable cacheStart = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    };
    Runnable cacheEnd = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            bg.setVisibility(View.GONE);
        }
    };
    /**
     * Restarts playback through resume, which only calls start when not already playing, and hides
     * the overlay; the loading background keeps whatever visibility it had.
     */
    Runnable playError = new Runnable() {
        @Override
        public void run() {
            resume();
            loadingLayout.setVisibility(View.GONE);
        }
    };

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

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.widget_r_player, this, true);
        mVideoView = (VideoView) findViewById(R.id.vv);
        loadingLayout = (FrameLayout) findViewById(R.id.fl_cache);
        cover = (ImageView) findViewById(R.id.iv_cover);
        bg = (ImageView) findViewById(R.id.iv_loading_bg);
        logo = (ImageView) findViewById(R.id.iv_logo);
        Picasso.with(context).load(UriManageUtil.getLoadingBgUri()).into(bg);
        initListener();
    }

    private void initListener() {
        mVideoView.setOnCompletionListener(this);
        // VideoView takes an info listener only from API 17, so on older devices buffering never
        // toggles the overlay and only onPrepared hides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mVideoView.setOnInfoListener(this);
        }
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);
    }

    public void play() {
        mVideoView.start();
        handler.post(cacheStart);
        if (onPlayerListener != null){
            onPlayerListener.onVideoStart();
        }
    }

    public void resume() {
        if (!mVideoView.isPlaying()) {
            mVideoView.start();
        }
    }

    /**
     * The pause callback fires even when canPause is false and the video keeps running.
     */
    public void pause() {
        if (mVideoView != null) {
            if (mVideoView.canPause()) {
                mVideoView.pause();
            }
            if (onPlayerListener != null) {
                onPlayerListener.onVideoPause();
            }
        }
    }

    public void stop() {
        // Only a playing video is stopped; a paused or still-preparing one is left as it is.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
    }

    public void setOnPlayerListenner(OnPlayerListener listener) {
        this.onPlayerListener = listener;
    }

    public void setVideoPath(String uri) {
        mVideoView.setVideoPath(uri);
        // Stays visible until onPrepared or a buffering-end event posts cacheEnd.
        bg.setVisibility(View.VISIBLE);
    }

    public void setCover(Banner banner) {
        // Sets the cover height so the banner keeps its aspect ratio at full screen width: a
        // 1920x1080 banner with screenWidth 1280 gives 1280 * 0.5625 = 720.
        RelativeLayout.LayoutParams lp = (LayoutParams) cover.getLayoutParams();
        int w = banner.getWidth();
        int h = banner.getHeight();
        lp.height = (int) (Constants.screenWidth * (h*1.0f/w));
        cover.setLayoutParams(lp);
        Picasso.with(context).load(banner.getUri()).into(cover);
    }

    public void setLogo(String uri) {
        Picasso.with(context).load(uri).into(logo);
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (onPlayerListener != null){
            onPlayerListener.onVideoEnd();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.e("onError", what + ":" + extra);
        handler.post(playError);
        if (onPlayerListener != null) {
            onPlayerListener.onVideoError();
        }
        ToastUtils.showToast(context, "播放出错");
        // Returning true marks the error handled, so VideoView skips its own error dialog and does
        // not go on to call onCompletion.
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
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback may not have started yet; the overlay and background are hidden once the media
        // is ready.
        handler.post(cacheEnd);
    }

    public interface OnPlayerListener {
        void onVideoError();

        void onVideoPause();
        
        void onVideoStart();

        void onVideoEnd();
    }
}
