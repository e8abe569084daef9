/*
 * Declares the abstract video view that the wrapper views drive: playback control, seek and
 * position queries, and setters for the logo, product bar, reward view and loading background. The
 * package-private view fields are left null by these constructors, so each subclass fills them
 * after inflating its own layout. OnPlayerListener is how a subclass reports start, end,
 * buffering, pause and error events to the owner.
 */
package readtv.ghs.tv.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import readtv.ghs.tv.model.Product;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.widget.Bar;
import readtv.ghs.tv.widget.ChanelRewardView;

public abstract class BasePlayer extends RelativeLayout {
    protected OnPlayerListener onPlayerListener;
    int width;
    /**
     * Assigned by the subclass from its inflated layout; a setter that runs before that assignment
     * would hit a null view.
     */
    FrameLayout loadingLayout;
    ImageView bg, logo;
    Bar bar;
    ChanelRewardView rewardView;
    Context context;

    public BasePlayer(Context context) {
        this(context, null);
    }

    public BasePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * In EPlayer this turns true in play() and false in stop(), whatever the stream actually did
     * in between.
     */
    public abstract boolean hasStartPlay();

    public abstract void pause();

    public abstract void resume();

    public abstract boolean isPlaying();

    public abstract void play();

    public abstract void stop();

    public abstract void setOnPlayerListener(OnPlayerListener onPlayerListener);

    public abstract void setVideoPath(String playUri);

    public abstract void setLogo(String logoUri);

    /**
     * In EPlayer, width is divided by the screen width to scale the bar.
     */
    public abstract void setBar(String videoDescription, Product product, ShoppingCardEntry card, ShoppingCardRule rule, int width);

    public abstract int getCurrentPos();

    public abstract void seekTo(int pos);

    public abstract int getDuration();

    public abstract void setLoadingBgUri(String logoUri);

    /**
     * In EPlayer a width of 0 means the full screen width, and isHide wins over the reward rule.
     */
    public abstract void setReward(int width, boolean isHide);

    public interface OnPlayerListener {
        // 视频开始播放
        void onVideoStart();

        // 视频播放结束
        void onVideoEnd();

        // 正在缓冲视频
        void onCacheStart();

        // 缓冲成功
        void onCacheEnd();

        // 视频播放错误
        void onVideoError(int code);

        // 播放暂停
        void onVideoPause();
    }
}
