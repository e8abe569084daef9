/*
 * Video widget that plays a stream through MyExoPlayer, built with an HLS renderer, on a
 * SurfaceView, and overlays it with a cover image, a loading background and a channel info panel.
 * setVideoPath only stores the URI; play and resume build and prepare the player lazily through
 * preparePlayer, which does nothing while the URI is null or empty. Player state changes arrive in
 * onStateChanged, which posts Runnables to the shared handler to show or hide the loading layout,
 * cover and control info, and rebuilds the player when it goes idle. stop releases the player, so
 * the next play builds a new one from the current URI.
 */
package readtv.ghs.tv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Banner;
import readtv.ghs.tv.model.Channel;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.UriManageUtil;

public class EPlayer extends BasePlayer implements SurfaceHolder.Callback, MyExoPlayer.Listener, MyExoPlayer.CaptionListener,MyExoPlayer.Id3MetadataListener{

	/**
	 * core of EPlayer
	 */
	private MyExoPlayer player;
	private SurfaceView surfaceView;

	/**
	 * Read only when getRendererBuilder runs inside preparePlayer, so it takes effect when a new
	 * player is built.
	 */
	private String playUri;

	/**
	 * True from the construction of a player until its first prepare call, so prepare runs once
	 * per player instance.
	 */
	private boolean playerNeedsPrepare;
	
	public EPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The other two constructors chain here, so every construction path inflates the layout
		// and binds the views.
		init(context);
	}
	
	public EPlayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public EPlayer(Context context) {
		this(context, null);
	}

	/**
	 * Method: initiate the current layout
	 */
	protected void init(Context context) {
		this.context = context;
		// attachToRoot is true, so the inflated children become children of this view and the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.widget_e_player, this, true);
		surfaceView = (SurfaceView) findViewById(R.id.vv);
		loadingLayout = (FrameLayout) findViewById(R.id.fl_cache);
		cover = (ImageView) findViewById(R.id.iv_cover);
		bg = (ImageView) findViewById(R.id.iv_loading_bg);
		logo = (ImageView) findViewById(R.id.iv_logo);
		controlInfo = (RelativeLayout)findViewById(R.id.rl_control_info);
		tvChannelNameBig = (TextView)findViewById(R.id.channel_name_big);
		tvProductHot = (TextView)findViewById(R.id.hot_product_name);
		
		// surfaceCreated and surfaceDestroyed hand the player the surface and take it back.
		surfaceView.getHolder().addCallback(this);
		surfaceView.setKeepScreenOn(true);
		
		Picasso.with(context).load(UriManageUtil.getLoadingBgUri()).into(bg);
		
	}
	
	// Internal methods
	private void preparePlayer(boolean playWhenReady) {
		// With a null or empty URI the whole call is a no-op, yet play still hides the cover and
		// reports start.
		if(!StringUtil.isNullOrEmpty(playUri)) {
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
			// Set on every call; if the surface is not created yet, surfaceCreated hands it to the
			// player once it is.
			player.setSurface(surfaceView.getHolder().getSurface());

			player.setPlayWhenReady(playWhenReady);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setSurface(holder.getSurface());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Do nothing.
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			// With no player there is no surface to take back.
			player.blockingClearSurface();
		}
	}
	
	@Override
	public void play() {
		preparePlayer(true);
		// The cover is shown again when the state reaches ready. Start is
		// reported before playback actually begins.
		cover.setVisibility(INVISIBLE);
		if (onPlayerListener != null) {
			onPlayerListener.onVideoStart();
		}
	}
	@Override
	public void resume() {
		// Unlike play, this neither hides the cover nor notifies the listener; with a live player
		// it only resets the surface and sets playWhenReady to true.
		preparePlayer(true);
	}
	
	@Override
	public boolean isPlaying() {
		if(player != null){
			// Reports the play-when-ready flag, so it is true while buffering as well as while
			// frames are playing.
			return player.getPlayWhenReady();
		}
		return false;
	}
	@Override
	public void pause() {
	}

	@Override
	public void stop() {
		if(player != null){
			// After release, the next play or resume builds a fresh player that uses the current
			// playUri.
			releasePlayer();
		}
	}
	private void releasePlayer() {
		if (player != null) {
			playerNeedsPrepare = false;
			player.release();
			// Nulling the field makes the next preparePlayer build a new instance instead of
			// reusing this one.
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
		// A running player keeps its old URI; the new one is used only after
		// the player is released and rebuilt.
		bg.setVisibility(VISIBLE);
	}

	@Override
	public void onCues(List<Cue> cues) {
	}
	@Override
	public void onId3Metadata(Map<String, Object> metadata) {
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		switch(playbackState) {
	         case ExoPlayer.STATE_IDLE:
	             // Going idle discards this instance and builds a fresh one from playUri, keeping
	             // the caller's playWhenReady.
	             releasePlayer();
	             preparePlayer(playWhenReady);
	             break;
	         case ExoPlayer.STATE_PREPARING:
	        	 // Visibility changes go through the handler, which is bound to the thread that
	        	 // constructed this view.
	        	 handler.post(cacheStart);
	             break;
	         case ExoPlayer.STATE_BUFFERING:
	            // 缓冲
	        	 handler.post(cacheStart);
	             break;
	         case ExoPlayer.STATE_READY:
	             handler.post(cacheEnd);
	             // This restores the cover that play hid.
	             if(cover.getVisibility() == INVISIBLE){
	        	 	handler.post(showCover);
	         	}
	             
	             if(controlInfo.getVisibility() == VISIBLE){
	            	 hideControlInfo();
	             }
	             break;
	         case ExoPlayer.STATE_ENDED:
	             // The existing player has playerNeedsPrepare false, so this only resets the
	             // surface and playWhenReady and does not prepare again.
	             preparePlayer(playWhenReady);
	             break;
	         default:
	             break;
		}
	}

	@Override
	public void onError(Exception e) {
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
			float pixelWidthHeightRatio) {
	}

	private MyExoPlayer.RendererBuilder getRendererBuilder() {
		String userAgent = Util.getUserAgent(context, "readtv");
		return new HlsRendererBuilder(context, userAgent, playUri);
	}

	/**
	 * setCover of video
	 * @param banner -- banner holding the cover uri and size.
	 */
	@Override
	public void setCover(Banner banner){
		LayoutParams lp = (LayoutParams)cover.getLayoutParams();
		int w = banner.getWidth();
		int h = banner.getHeight();
		// The height keeps the banner's aspect ratio at full screen width; for example, a 1280×720
		// banner on a 1920-wide screen gives 1920 × 0.5625 = 1080.
		lp.height = (int) (Constants.screenWidth * ((h * 1.0f)/w));
		cover.setLayoutParams(lp);
		Picasso.with(context).load(banner.getUri()).into(cover);
	}
	
	/**
	 * set Logo of video
	 * @param uri -- Uri of logo
	 */
	@Override
	public void setLogo(String uri){
		Picasso.with(context).load(uri).into(logo);
	}
	
	public void hideControlInfo(){
		handler.post(hideControlInfo);
	}

	@Override
	public void showControlInfo(Channel channel) {
		tvChannelNameBig.setText(channel.getName2());		
		// Channel id 7 takes the first label prefix and every other id takes the second;
		// getPlaying must not return null here.
		if(7 == channel.getId()){
			tvProductHot.setText("正在热播:" + channel.getPlaying().getProgram_name());
		}else{
			tvProductHot.setText("正在热销:" + channel.getPlaying().getProgram_name());
		}
		handler.post(showControlInfo);
	}
	
	//--------handle UI view update-----------
	Runnable cacheStart = new Runnable(){
		@Override
		public void run() {
			loadingLayout.setVisibility(VISIBLE);
		}
	};
	Runnable cacheEnd = new Runnable(){
		@Override
		public void run() {
			loadingLayout.setVisibility(GONE);
			bg.setVisibility(GONE);
		}
	};
	Runnable playError = new Runnable(){
		@Override
		public void run() {
			releasePlayer();
			preparePlayer(true);
		}
	};
	Runnable showCover = new Runnable(){

		@Override
		public void run() {
			cover.setVisibility(VISIBLE);
		}
		
	};
	Runnable showControlInfo = new Runnable(){

		@Override
		public void run() {
			controlInfo.setVisibility(VISIBLE);
		}
		
	};
	Runnable hideControlInfo = new Runnable(){

		@Override
		public void run() {
			// INVISIBLE keeps the panel's layout space, unlike the GONE used for the loading
			// layout.
			controlInfo.setVisibility(INVISIBLE);
		}
		
	};
	
}
