/*
 * Abstract RelativeLayout base for video player widgets: it declares the playback, listener,
 * cover, logo, source and channel-info methods that a subclass must implement. It also holds view
 * fields, a context and a Handler that the subclass shares. None of these fields are set here, so
 * a subclass must assign them, usually after inflating its own layout. The OnPlayerListener
 * callbacks report start, pause, end and error to the owner.
 */
package readtv.ghs.tv.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import readtv.ghs.tv.model.Banner;
import readtv.ghs.tv.model.Channel;

public abstract class BasePlayer extends RelativeLayout{

	/**
	 * Not set by any constructor here; subclasses assign it before using it.
	 */
	Context context;
	
	/**
	 * UI组建
	 */
	FrameLayout loadingLayout;
	/**封面图*/
	ImageView cover;//封面图
	/**缓冲图(背景)*/
	ImageView bg;
	/**频道Logo*/
	ImageView logo;//频道Logo
	RelativeLayout controlInfo;
	TextView tvChannelNameBig, tvProductHot;
	
	/**action listener*/
	protected OnPlayerListener onPlayerListener;
	
	/**handler*/
	Handler handler = new Handler();
	
	public abstract void play();
	public abstract void pause();
	public abstract void resume();
	public abstract boolean isPlaying();
	public abstract void stop();
	
	public abstract void setOnPlayerListener(OnPlayerListener listener);
	public abstract void setCover(Banner uri);
	public abstract void setLogo(String uri);
	public abstract void setVideoPath(String uri);
	
	public abstract void showControlInfo(Channel channel);
	
	/**
	 * Both shorter constructors chain to the three-argument form with null attributes and a
	 * defStyle of 0.
	 */
	public BasePlayer(Context context) {
		this(context, null);
	}
	public BasePlayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public BasePlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnPlayerListener {
		public void onVideoStart();
		public void onVideoPause();
		public void onVideoEnd();
		public void onVideoError(int type);
	}

}
