/*
 * Runs the main live-TV playback screen: it picks a CDN node by speed test, fetches the channel
 * list, plays one channel and keeps its cover banner refreshed. initView starts the node test,
 * whose result stores perfectUri and then fetches the list with autoplay. The HTTP callbacks parse
 * on the response thread and hand each change to chanelList, the player and the menu to the
 * handler, which runs them in the order they were posted. The server's Refresh header sets a delay
 * and a next link that drive a chain of updateBanner calls through one shared runnable, cancelled
 * in onDestroy. Menu picks, player clicks and the centre or enter keys switch or refetch channels,
 * and a version check may offer a download-and-install dialog.
 */
package readtv.ghs.tv.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import readtv.ghs.tv.App;
import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Banner;
import readtv.ghs.tv.model.Channel;
import readtv.ghs.tv.model.Version;
import readtv.ghs.tv.util.InstallAppTask;
import readtv.ghs.tv.util.NetNodeHelper;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.util.UriManageUtil;
import readtv.ghs.tv.util.VersionUtil;
import readtv.ghs.tv.variant.Variant;
import readtv.ghs.tv.widget.MenuPopupWindow;
import readtv.ghs.tv.widget.RPlayer;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	private MenuPopupWindow menuPopupWindow;
	private RPlayer mRPlayer;
	private Gson gson = new Gson();
	/**
	 * Replaced as a whole, never edited in place, and only on the handler's thread; the menu and
	 * the playback code read it from there.
	 */
	private ArrayList<Channel> chanelList = new ArrayList<Channel>();
	private Handler handler = new Handler();
	/**
	 * Node chosen by the speed test; it is appended to every stream URI as the cdn query
	 * parameter, so playback only starts after the test has answered.
	 */
	private String perfectUri;
	/**
	 * Index into chanelList of the current channel, shared by menu selection, autoplay and banner
	 * refresh; it is not reset when a new list arrives.
	 */
	private int chanelPos = 0; 
	/**
	 * Delay in milliseconds before the next banner refresh, taken from the Refresh header; it
	 * keeps its last value when a response has no such header.
	 */
	private long refreshTime;
	private String nextLink;
	/**
	 * A single instance, so that removeCallbacks can drop any pending refresh before a new one is
	 * scheduled and no two chains run at once.
	 */
	private Runnable updateBannerRunnable = new Runnable() {
		public void run() {
			// A refresh answered after destroy may still have posted this.
			if (!isDestroyed) {
				updateBanner(nextLink);
			}
		}
	};
	
	protected PowerManager.WakeLock mWakeLock;

	/**
	 * Builds the screen, reads the requested channel id and starts the speed test, the float view
	 * and the version check; channel loading waits for the speed-test callback.
	 */
	@Override
	public void initView() {
		setContentView(R.layout.activity_main);
		App.getCurrentApp().setMainActivityStarted(true);
		// 手机下屏幕不暗
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause, so the lock is held only while the screen
		// is in the foreground.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "main");

		mRPlayer = (RPlayer) findViewById(R.id.r_player);
		menuPopupWindow = new MenuPopupWindow(this);
		// An id that is missing leaves id at -1, and one that does not parse sets it to -1; either
		// way autoplay keeps chanelPos instead of searching for a channel.
		String channelId = getIntent().getStringExtra("id");
		if (!StringUtil.isNullOrEmpty(channelId)) {
			try {
				id = Integer.parseInt(channelId);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				id = -1;
			}
		}
		new NetNodeHelper(new NetNodeHelper.OnResultListener() {
			@Override
			public void result(String perfect, long d500) {
				perfectUri = perfect;
				if (StringUtil.isNullOrEmpty(perfect)) {
					ToastUtils.showToast(MainActivity.this, "测速异常");
				}
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						getChannelList(true);
						
					}
				};
				// Posted rather than run directly so the fetch starts on the handler's thread,
				// whatever thread the speed-test result arrives on.
				handler.post(r);

			}
		}, getApplicationContext());
		// 启动悬浮窗
		addFloatView();
		checkVersion();
	}

	@Override
	public void initListener() {
		menuPopupWindow.setOnItemClickListener(new MenuPopupWindow.OnItemClickListener() {

			@Override
			public void onSelect(int position) {
				// Stored at once, before the posted runnable runs, so a banner refresh that lands
				// in between already uses the new index.
				chanelPos = position;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (mRPlayer.isPlaying()) {
							mRPlayer.stop();
						}
						// The menu may list channels from an older list, so an index past the end
						// of the current one is ignored and playback stays stopped.
						if (chanelList.size() > chanelPos) {
							Channel chanel = chanelList.get(chanelPos);
							// A cover belonging to the programme now playing wins; the channel's
							// own banner is the fallback.
							Banner banner = chanel.getPlaying().getBanner();
							if (banner != null) {
								mRPlayer.setCover(banner);
							} else {
								mRPlayer.setCover(chanel.getBanner());
							}
							// Only the first live stream URI is used.
							String playUri = chanel.getLive_stream_uris().get(0);
							mRPlayer.setVideoPath(playUri + "?cdn=" + perfectUri);
							mRPlayer.play();
							MobclickAgent.onEvent(MainActivity.this, "channelName", chanel.getName());
						}
			
					}
				});
			}
		});
		mRPlayer.setOnClickListener(this);
	}

	/**
	 * Clicking the player refetches the list without autoplay, which updates the menu and restarts
	 * the banner chain but keeps the current stream.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.r_player:
			getChannelList(false);
			break;

		default:
			break;
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		App.getCurrentApp().setMainActivityStarted(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(updateBannerRunnable);
		// 移除悬浮窗
		removeFloatView();
		App.getCurrentApp().setMainActivityStarted(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mWakeLock != null){
			mWakeLock.acquire();
		}
		if (mRPlayer != null) {
			mRPlayer.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mWakeLock != null){
			mWakeLock.release();
		}
		if (mRPlayer != null && mRPlayer.isPlaying()) {
			mRPlayer.pause();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (mRPlayer != null) {
			mRPlayer.stop();
		}
	}

	/**
	 * Centre and enter do the same refetch as a click, and the key is still passed to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			getChannelList(false);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Opens BackActivity instead of calling super, so back never closes this screen by itself.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(this,BackActivity.class);
		startActivity(i);
	}
	/**
	 * Requests the playing-channel list; isPushPlay chooses whether the resolved channel is played
	 * once the list is in place.
	 */
	private void getChannelList(final boolean isPushPlay) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(UriManageUtil.getChannelPlaying(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.showToast(MainActivity.this, "网络异常");
			}

			@Override
			public void sendResponseMessage(HttpResponse response) throws IOException {
				// The work is done here, on the response thread, rather than in onSuccess, so that
				// the Refresh header can be read; a status other than 200 is silently ignored.
				if (response.getStatusLine().getStatusCode() == 200) {
					Header headerR = response.getFirstHeader("Refresh");
					if (headerR != null) {
						String value = headerR.getValue();
						if (!StringUtil.isNullOrEmpty(value)) {
							String[] refreshInfo = value.split(";");
							// The header has the form delay;link. For "30; url=/live/next", split
							// gives "30" and " url=/live/next", so refreshTime is 30000 ms and
							// substring(5) leaves "/live/next".
							refreshTime = Long.parseLong(refreshInfo[0]) * 1000;
							nextLink = refreshInfo[1].substring(5);
						}
					}
					String content = EntityUtils.toString(response.getEntity(), "utf-8");
					Type dataType = new TypeToken<ArrayList<Channel>>() {
					}.getType();
					// This runs on the response thread: the list is replaced on the main thread.
					final ArrayList<Channel> list = gson.fromJson(content, dataType);
					// These three posts run in order, so autoplay and the menu both see the new
					// list, not the old one.
					handler.post(new Runnable() {

						@Override
						public void run() {
							chanelList.clear();
							chanelList = list;
						}
					});
					if (isPushPlay) {
						handler.post(playVideoRunnable);
					}
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							menuPopupWindow.setChanelList(chanelList);
							menuPopupWindow.createMenu();
						}
					});
					
					// Dropping the pending refresh first keeps one chain only; with no positive
					// delay the chain stops.
					handler.removeCallbacks(updateBannerRunnable);
					if (refreshTime > 0) {
						handler.postDelayed(updateBannerRunnable, refreshTime);
					}
				}
			}
		});
	}
	/**
	 * Plays the requested channel if id matches one in the list, otherwise the one at chanelPos.
	 * For example, with id 7 found at index 2, both chanelPos and the menu's shared position
	 * become 2.
	 */
	Runnable playVideoRunnable = new Runnable() {

		@Override
		public void run() {
			menuPopupWindow.setChanelList(chanelList);
			if (chanelList.size() > 0) {
				if (id != -1) {
					for (int i = 0; i < chanelList.size(); i++) {
						if (id == chanelList.get(i).getId()) {
							chanelPos = i;
							MenuPopupWindow.position = chanelPos;
							break;
						}
					}
				}
				Channel chanel = chanelList.get(chanelPos);
				Banner banner = chanel.getPlaying().getBanner();
				if (banner != null) {
					mRPlayer.setCover(banner);
				} else {
					mRPlayer.setCover(chanel.getBanner());
				}
				String playUri = chanel.getLive_stream_uris().get(0);
				mRPlayer.setVideoPath(playUri + "?cdn=" + perfectUri);
				mRPlayer.play();
				MobclickAgent.onEvent(MainActivity.this, "channelName", chanel.getName());
			}
		}
	};
	/**
	 * -1 means no channel was requested or found.
	 */
	private int id = -1;

	/**
	 * Fetches the list from the link in the last Refresh header, updates the menu and the current
	 * channel's cover without touching playback, then schedules itself again from the new header.
	 */
	private void updateBanner(final String uri) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(uri, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void sendResponseMessage(HttpResponse response) throws IOException {
				if (response.getStatusLine().getStatusCode() == 200) {
					Header header = response.getFirstHeader("Refresh");
					if (header != null) {
						String value = header.getValue();
						if (!StringUtil.isNullOrEmpty(value)) {
							String[] refreshInfo = value.split(";");
							refreshTime = Long.parseLong(refreshInfo[0]) * 1000;
							nextLink = refreshInfo[1].substring(5);
						}
					}
					String content = EntityUtils.toString(response.getEntity(), "utf-8");
					Type dataType = new TypeToken<ArrayList<Channel>>() {
					}.getType();
					final ArrayList<Channel> list = gson.fromJson(content, dataType);
					handler.post(new Runnable() {

						@Override
						public void run() {
							chanelList.clear();
							chanelList = list;
							menuPopupWindow.setChanelList(chanelList);
							// The new list may be shorter than chanelPos; the cover is then left
							// as it was.
							if (chanelList.size() > chanelPos) {
								Channel chanel = chanelList.get(chanelPos);
								Banner banner = chanel.getPlaying().getBanner();
								if (banner != null) {
									mRPlayer.setCover(banner);
								} else {
									mRPlayer.setCover(chanel.getBanner());
								}
							}
						}
					});
					// reuse the shared runnable so a later refresh can cancel this chain
					handler.removeCallbacks(updateBannerRunnable);
					if (refreshTime > 0) {
						handler.postDelayed(updateBannerRunnable, refreshTime);
					}
				}
			}
		});
	}

	/**
	 * Fetches the latest version for this device model and offers an update only when VersionUtil
	 * reports it newer than the installed one.
	 */
	private void checkVersion() {
		AsyncHttpClient client = new AsyncHttpClient();
		// The config's version URL is a template: its {…} part takes the device model.
		String uri = UriManageUtil.getVersion();
		// Keeps the text before the first "{" and after the last "}". For example,
		// "/v/{model}.json" with model X1 becomes "/v/X1.json".
		uri = uri.substring(0, uri.indexOf("{")) + Variant.getInstance().getDeviceModel() + uri.substring(uri.lastIndexOf("}") + 1);
		client.get(uri, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Any status up to 300 counts as success here.
				if (statusCode <= 300) {
					String content = new String(responseBody);
					Gson gson = new Gson();
					Version version = gson.fromJson(content, Version.class);
					String versionName = version.getVersion();
					if (VersionUtil.isNewVersion(versionName, VersionUtil.getCurrentVersion())) {
						showUpdateDialog(version);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	/**
	 * Shows the version's description; confirming opens a second dialog whose horizontal progress
	 * bar is handed to InstallAppTask, which downloads from the version's URI.
	 */
	private void showUpdateDialog(final Version version) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("发现新版本");
		builder.setMessage(version.getDescription());
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ProgressBar progressBar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleHorizontal);
				new AlertDialog.Builder(MainActivity.this).setTitle("有新的版本").setView(progressBar).show();
				InstallAppTask installTask = new InstallAppTask(MainActivity.this, progressBar,
						version.getDownload_uri());
				installTask.execute();

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Back or a touch outside closes the dialog, the same as cancel.
		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * No float view is shown.
	 */
	private void addFloatView() {
	}

	/**
	 * Counterpart of addFloatView, called from onDestroy; it does nothing.
	 */
	private void removeFloatView() {
	}

}
