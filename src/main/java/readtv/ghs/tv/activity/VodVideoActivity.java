/*
 * Plays on-demand videos full screen and decides what plays next from the launch extras: a single
 * video, a list of tiles, an event loaded from a URI, or a category id whose video lists are
 * fetched from the server. A handler message loop refreshes the seek bar and a floating countdown
 * once a second and detects the end of a video from elapsed seconds. The player's onVideoEnd
 * callback is a second end path, and hasExecuteEnd lets videoEnd run once per video. videoEnd logs
 * the view, may claim a viewing reward, and then either opens AnswerDialogActivity or advances. A
 * ruleId extra turns on reward mode: seeking is off, leaving needs a double back press, and the
 * first end reports completion and closes the activity. For videos with a product, card state is
 * fetched, and it decides what the center and ENTER keys do.
 */
package readtv.ghs.tv.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.Category;
import readtv.ghs.tv.model.Event;
import readtv.ghs.tv.model.Product;
import readtv.ghs.tv.model.QuestionEntry;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.model.Tile;
import readtv.ghs.tv.model.Video;
import readtv.ghs.tv.player.BasePlayer;
import readtv.ghs.tv.player.Player;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.SendRequestUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.ClassifyWindow;
import readtv.ghs.tv.widget.Dialog.CardBuyDialogBuilder;
import readtv.ghs.tv.widget.Dialog.CardBuySuccessDialog;
import readtv.ghs.tv.widget.Dialog.CardNoMoneyDialog;
import readtv.ghs.tv.widget.EventPopupWindow;
import readtv.ghs.tv.widget.RemoteView;
import readtv.ghs.tv.widget.VideoSeekBar;

/**
 * Registers itself with mPlayer in initView, so onVideoStart, onVideoEnd and the other player
 * callbacks below arrive from that player.
 */
public class VodVideoActivity extends BaseActivity implements BasePlayer.OnPlayerListener {
    /**
     * Message code of the once-a-second refresh loop: playVideo sends the first one,
     * refreshSeekBar re-posts it after each run, and stopVideo removes any pending one.
     */
    public static final int ACTION_REFRESH_SEEKBAR = 101;
    /**
     * Preference key used only by showVodToast to decide whether the seek warning toast may be
     * shown on a new recorded day.
     */
    public static final String IS_SHOW_VOD_TOAST = "is_show_vod_toast";
    /**
     * The request code for AnswerDialogActivity.
     */
    private static final int REQUEST_QUESTIONDIALOGACTIVITY = 1000;

    private static final String TAG = "VodVideoActivity";

    /**
     * The player view from the layout; every play, stop, seek, pause and resume goes through it.
     */
    private Player mPlayer;

    /**
     * Tiles passed by the launcher; playNextVideo walks them in a cycle from tilePos when neither
     * an event video nor a category is in use.
     */
    private ArrayList<Tile> tiles;
    /**
     * Card rule and entry for the current product. ENTER checks the entry first, then the rule.
     * onGetCard fills them and initVideo clears them for each new video.
     */
    private ShoppingCardRule shoppingCardRule;
    private ShoppingCardEntry shoppingCardEntry;
    /**
     * Product of the current video, copied in initVideo; null means no card dialog is built and
     * ENTER does nothing.
     */
    private Product product;
    /**
     * The video now playing; every source (intent, tile, event, category) replaces it before
     * calling initVideo.
     */
    private Video video;
    /**
     * Parsed event. Once non-null, DPAD up/down open the event menu, and category loading in
     * onAttachedToWindow is skipped.
     */
    private Event event;

    private Gson gson = new Gson();

    /**
     * Index into tiles of the current video; the intent default is 2, and a weekly-task launch
     * sets -1 so the first step lands on 0.
     */
    private int tilePos;
    private VideoSeekBar seekBar;
    /**
     * Card dialog builder for the current product; null means initCardView builds a new one.
     * initVideo and videoEnd clear it.
     */
    private CardBuyDialogBuilder builder;
    /**
     * Reward rule id from the intent; -1 means normal playback, any other value means reward mode.
     */
    private int rule_id;
    /**
     * Reward amount in hundredths, shown divided by 100: 150 appears as 1.5.
     */
    private int reward;
    private int order;
    /**
     * Set when the viewing reward request succeeds, so a second end of the same video does not
     * claim it again; initVideo clears it.
     */
    private boolean hasVodReward;
    /**
     * False only in reward mode. It then blocks left/right seeking, the max-reward toast, the
     * viewing reward and questions.
     */
    private boolean canSeek = true;
    /**
     * Armed just before videoEnd is called from either end path. Cleared on video start and after
     * videoEnd has acted on it.
     */
    private boolean canShowQuestion;
    /**
     * Set on each video start outside reward mode and cleared once a question activity is
     * launched, so one video opens at most one question per start.
     */
    private boolean canShowAnswer = false;
    /**
     * Time of the last first back press in reward mode; a second press within 2000 ms leaves.
     */
    private long exitTime;
    /**
     * Set by left/right presses while the seek bar is visible. It marks the view log as not
     * completed and skips the reward and question at the end.
     */
    private boolean hasSeek;
    /**
     * Count of questions left unanswered in a row, kept by onActivityResult and read by
     * requestQuestions.
     */
    private int playedNum;
    private String eventUri;
    private EventPopupWindow eventPopupWindow;
    /**
     * Set after the event loads, so later focus gains do not fetch it again.
     */
    private boolean eventIsShowed = false;
    private List<Event.EventVideosBean> eventVideos;
    /**
     * -1 until the user picks an event video from the popup; from then on playNextVideo cycles
     * through eventVideos.
     */
    private int eventVideoIndex = -1;
    /**
     * Floating countdown added through the window manager. isHaveCountDownView records whether it
     * is attached, and every add and remove checks it first.
     */
    protected View countDownView;
    private TextView tvCountDown;
    private WindowManager.LayoutParams wlp;
    private boolean isHaveCountDownView = false;
    /**
     * Category id from the intent; -1 means category mode is off.
     */
    private int category_id;
    private ClassifyWindow classifyWindow;
    /**
     * Index into the flattened videos list of the video now playing in category mode.
     */
    private int categoryVideoPosition = 0;
    private List<Category.CategoryVideo> categoryVideos;
    private String categoryUri;
    private List<Category> categories;
    /**
     * Scratch reference to one category's video list while the response is flattened.
     */
    private List<Category.CategoryVideo> categoryVideoList;
    /**
     * Every category's videos in response order, appended on each category load;
     * playNextCategoryViedeo steps through it.
     */
    private List<Video> videos = new ArrayList<>();
    private RemoteView remoteView;
    /**
     * Static, so the listener set by setOnKeyDownListener is shared by all instances and outlives
     * any one of them.
     */
    private static OnKeyDownListener onKeyDownListener;
    /**
     * Counts onVideoEnd calls; in reward mode only the first call reports completion and schedules
     * the close.
     */
    private int onVideoEndTime;
    /**
     * Playback position saved when the network is lost, used to reconnect at the same point.
     */
    private int currentPos;
    /**
     * False after a recorded network loss; the reconnect branch in netWorkCon runs only while it
     * is false.
     */
    private boolean isNetWorkCon = true;
    /**
     * Becomes true when the event end time passes, either at once on load or from the delayed
     * runnable; DPAD up/down and playNextVideo then close the activity.
     */
    private boolean eventIsFinished = false;
    /**
     * Start time of the current video, set in initVideo and sent as started_at in every view log.
     */
    private String startedAt;
    /**
     * Counts onItemPositionPlay calls on the listener set by showAndPlayCategory; only the first
     * call sends a hit log.
     */
    private int playTime;
    /**
     * Handler on the main looper that runs the seek bar refresh loop. It also runs the delayed
     * event-end, network and close runnables.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ACTION_REFRESH_SEEKBAR:
                    refreshSeekBar();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set by onStop so the next onStart seeks back to seekToHistory, which onStop saved, and then
     * clears both.
     */
    private boolean isNeedSeek;
    private int seekToHistory = 0;

    /**
     * Builds the player and reads the launch extras. A video extra plays at once. With no video,
     * no event URI and no category id, playback starts only for a weekly-task launch, at tile 0.
     * Event and category sources start later, in onWindowFocusChanged and onAttachedToWindow.
     */
    @Override
    public void initView() {
        classifyWindow = new ClassifyWindow(this);
        setContentView(R.layout.activity_video_vod);
        mPlayer = (Player) findViewById(R.id.vod_player);
        mPlayer.setOnPlayerListener(this);


        // The remote-control guide appears only while its preference is unset or true.
        if (PreferencesManager.getInstance().getBoolean(RemoteView.IS_SHOW_REMOTE_GUIDE, true)) {
            remoteView = new RemoteView(this);
            remoteView.initView();
        }

        Intent intent = getIntent();
        video = intent.getParcelableExtra("video");
        tiles = intent.getParcelableArrayListExtra("tiles");
        tilePos = intent.getIntExtra("tilePos", 2);
        eventUri = intent.getStringExtra("eventUri");
        category_id = intent.getIntExtra("id", -1);
        rule_id = intent.getIntExtra("ruleId", -1);
        order = intent.getIntExtra("order", -1);
        reward = intent.getIntExtra("reward", -1);
        // Any ruleId turns on reward mode for the activity's whole life, since nothing sets
        // canSeek back to true.
        if (rule_id != -1) {
            canSeek = false;
        }

        if (video != null) {
            initVideo();
        } else if (eventUri == null && category_id == -1) {
            if (intent.getBooleanExtra(WeeklyTaskActivity.INTENT_FROM_WEEKLYTASK, false)) {
                // With -1, playNextVideo increments to 0 and starts at the first tile.
                tilePos = -1;
                playNextVideo();
            }
        }

        // Runs after the extras are read, because showVodToast relies on rule_id to stay silent in
        // reward mode.
        showVodToast();
    }

    @Override
    public void initListener() {

    }

    /**
     * Adds the countdown overlay only when none is attached. initSeekBar calls it for each video,
     * so after videoEnd removes the overlay a fresh view is inflated and added.
     */
    private void initCountDownView() {
        if (!isHaveCountDownView) {
            LogUtil.i(TAG, "Init countDownView.----------");
            manager = (WindowManager) getSystemService(WINDOW_SERVICE);

            countDownView = View.inflate(this, R.layout.right_top_count_down_view, null);
            tvCountDown = (TextView) countDownView.findViewById(R.id.tv_countDown);

            wlp = new WindowManager.LayoutParams();
            // 设置window type
            wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;

            // RGBA_8888 gives the overlay an alpha channel, so transparent parts of its layout
            // stay transparent.
            wlp.format = PixelFormat.RGBA_8888;

            // A not-focusable window gets no key input, so D-pad keys keep reaching this activity
            // while the overlay shows.
            wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // 设置悬浮窗的Touch属性,默认是都能接收到事件，这里设置成本区域无法获取焦点
            // 调整悬浮窗显示的停靠位置为右侧置顶
            wlp.gravity = Gravity.RIGHT | Gravity.TOP;
            // 相对于gravity设置x、y偏移
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Wrap-content size makes the window only as large as the countdown text.
            wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;

            // With right and top gravity, x and y are offsets in from the right and top edges.
            wlp.x = (int) getResources().getDimension(R.dimen._15);// X方向的偏移
            wlp.y = (int) getResources().getDimension(R.dimen._15);// Y方向的偏移

            //  将countDownView添加到容器中
            manager.addView(countDownView, wlp);
            // Marks the overlay as attached, so onPause removes it and later adds are skipped.
            isHaveCountDownView = true;
        }
    }

    /**
     * Fetches the event on focus gain while it has not loaded yet. The popup window is created
     * here and wired up in the success callback.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !eventIsShowed && eventUri != null) {
            eventPopupWindow = new EventPopupWindow(this);
            initEvent(eventUri);
        }
    }

    /**
     * In category mode, loads the categories once the window is attached, unless an event has
     * already been loaded.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (category_id != -1 && event == null) {
            showAndPlayCategory(category_id);
        }
    }

    /**
     * Does nothing while a video is already playing or when the path is empty, so onStart can call
     * it without restarting playback. Starts the refresh loop and re-arms hasExecuteEnd so the new
     * video can end once.
     */
    public void playVideo(String path) {
        if (mPlayer == null || mPlayer.hasStartPlay() || StringUtil.isNullOrEmpty(path)) {
            return;
        }
        mPlayer.setVideoPath(path);
        mPlayer.play();
        handler.sendEmptyMessage(ACTION_REFRESH_SEEKBAR);
        hasExecuteEnd = false;
    }

    /**
     * Removes pending refresh messages first, so refreshSeekBar stops polling the player once it
     * is stopped.
     */
    public void stopVideo() {
        if (mPlayer == null) {
            return;
        }
        handler.removeMessages(ACTION_REFRESH_SEEKBAR);
        mPlayer.stop();

    }

    /**
     * Resets the per-video state before playing. Clearing builder and the card state makes
     * initCardView build a fresh card dialog for the new product, and ENTER offer no card of the
     * previous one. Clearing hasVodReward and hasSeek re-arms the reward and completion checks. A
     * video with an empty uri keeps the old playback and seek bar.
     */
    private void initVideo() {
        builder = null;
        shoppingCardRule = null;
        shoppingCardEntry = null;
        // Start time for the view logs this video will send when it ends, is switched away from,
        // or is stopped.
        startedAt = TimeUtil.getInstance().getDateTime();
        LogUtil.i(TAG, "play_video_id-----" + video.getId());
        hasVodReward = false;
        hasSeek = false;
        product = video.getProduct();
        if (!StringUtil.isNullOrEmpty(video.getUri())) {
            // The old video is stopped first because playVideo ignores a call while something is
            // playing.
            stopVideo();
            playVideo(video.getUri());
            initCardView();
            initSeekBar();

            // The max-reward hint is shown only outside reward mode, where questions can follow
            // the video.
            if (canSeek) {
                showVodMaxReward();
            }
        }
        //友盟统计
        try {
            // Analytics failures are caught, so they cannot break playback setup.
            MobclickAgent.onEvent(this, "product", video.getName());
            MobclickAgent.onEvent(this, "videoPlayProduct", video.getName() + product.getSku());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(TAG, "exception--MObclickAgent--initVideo");
        }
    }

    /**
     * Loads the event JSON and wires the popup menu to switch videos. It then shows the menu and
     * schedules the event's end from the server time in the response headers.
     */
    private void initEvent(String eventUri) {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(eventUri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧");
                MobclickAgent.onEvent(VodVideoActivity.this, "exceptionHTTP");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestEvent--" + content);
                // A non-success response only records an HTTP exception event; the menu is not
                // shown.
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<Event>() {
                    }.getType();
                    event = gson.fromJson(content, type);
                    eventVideos = event.getEvent_videos();
                    eventPopupWindow.setOnPlayVideoListener(new EventPopupWindow.OnPlayVideoListener() {
                        @Override
                        public void onPlayVideo(int position) {

                            // Before switching, the video being left is logged as not completed
                            // with source eventad, using its own start time.
                            if (startedAt != null) {
                                try {
                                    FormBody.Builder builder = DataStatisticsTools.getInstance(VodVideoActivity.this).getFormBodyBuilder();
                                    builder.add("started_at", startedAt)
                                            .add("ended_at", TimeUtil.getInstance().getDateTime())
                                            .add("video_id", String.valueOf(video.getId()))
                                            .add("video_name", video.getName())
                                            .add("is_completed", "0")
                                            .add("source", "eventad");
                                    if (video.getProduct() != null) {
                                        builder.add("product_sku", String.valueOf(video.getProduct().getSku()))
                                                .add("product_name", "" + video.getProduct().getName())
                                                .add("product_price", String.valueOf(video.getProduct().getPrice()));
                                    }
                                    DataStatisticsTools.getInstance(VodVideoActivity.this)
                                            .dataStatistics(DataStatisticsTools.VOD_VIEW_LOG, builder);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            // eventVideoIndex is set from the chosen position, so playNextVideo
                            // continues from the picked video.
                            video = eventVideos.get(position).getVideo();
                            initVideo();
                            eventVideoIndex = position;
                            try {
                                FormBody.Builder builder = DataStatisticsTools.getInstance(VodVideoActivity.this).getFormBodyBuilder();
                                builder.add("position", String.valueOf(position))
                                        .add("event_id", String.valueOf(event.getId()))
                                        .add("event_name", event.getName());
                                DataStatisticsTools.getInstance(VodVideoActivity.this)
                                        .dataStatistics(DataStatisticsTools.EVENT_AD_HIT_LOG, builder);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    eventPopupWindow.createMarketMenu(event, true);
                    // Stops onWindowFocusChanged from fetching the event again.
                    eventIsShowed = true;

                    //更新webTime
                    TimeUtil.getInstance().setWebTime(headers);
                    // Remaining time in ms is the event end minus the server time just taken from
                    // the headers. If 60000 ms remain, the ended toast and flag come 60000 ms
                    // later; at 0 or below the event counts as ended now.
                    long subTime = TimeUtil.getInstance().webTime2Long(event.getEnds_at()) - TimeUtil.getInstance().getWebTimeLong();
                    LogUtil.i(TAG, "距活动结束还有" + subTime + "毫秒");
                    if (subTime > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast("活动已结束");
                                eventIsFinished = true;
                            }
                        }, subTime);
                        // A future end time clears the flag, so the event stays usable until the
                        // delayed runnable runs.
                        eventIsFinished = false;
                    } else {
                        ToastUtils.showToast("活动已结束");
                        eventIsFinished = true;
                    }
                } else {
                    MobclickAgent.onEvent(VodVideoActivity.this, "exceptionHTTP");
                }
            }

        });
    }

    /**
     * Fetches all categories and flattens every category's videos into videos. For the category
     * matching id, it builds the classify list, plays that category's first video and logs a hit
     * at position 0. The URI comes from VariantUriUtil, or from the saved preference when that is
     * empty.
     */
    private void showAndPlayCategory(final int id) {
        categoryUri = VariantUriUtil.getCategories();
        if (StringUtil.isEmpty(categoryUri)) {
            categoryUri = PreferencesManager.getInstance().getString("categories", "");
        }
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(categoryUri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧");
                MobclickAgent.onEvent(VodVideoActivity.this, "exceptionHTTP");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestEvent--" + content);
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Category>>() {
                    }.getType();
                    categories = gson.fromJson(content, type);
                    // A null or empty response leaves playback unchanged.
                    if (categories != null && categories.size() > 0) {
                        for (int i = 0; i < categories.size(); i++) {
                            categoryVideoList = categories.get(i).getCategory_videos();
                            for (int j = 0; j < categoryVideoList.size(); j++) {
                                Category.CategoryVideo categoryVideo = categoryVideoList.get(j);
                                // Videos are appended in category order, so when the chosen
                                // category is played through, playNextCategoryViedeo moves on into
                                // the following categories.
                                videos.add(categoryVideo.getVideo());
                            }

                            if (categories.get(i).getId() == id) {
                                // The loop index i is passed along with the matched category.
                                classifyWindow.createClassifyList(categories, categories.get(i), id, i);
                                categoryVideos = categories.get(i).getCategory_videos();
                                // The first video of the matched category starts playing.
                                video = categories.get(i).getCategory_videos().get(0).getVideo();
                                initVideo();
                                // The position is found by name and the last match wins. If videos
                                // holds names A, B, A and the video is A, the position is 2.
                                for (int x = 0; x < videos.size(); x++) {
                                    if (video.getName().equals(videos.get(x).getName())) {
                                        categoryVideoPosition = x;
                                    }
                                }
                                try {
                                    DataStatisticsTools categoryDataSta = DataStatisticsTools.getInstance(VodVideoActivity.this);
                                    FormBody.Builder categoryBuilder = categoryDataSta.getFormBodyBuilder();
                                    categoryBuilder.add("position", String.valueOf(0))
                                            .add("category_id", String.valueOf(id))
                                            .add("category_name", String.valueOf(categories.get(i).getName()));
                                    categoryDataSta.dataStatistics(DataStatisticsTools.CATEGORY_AD_HIT_LOG, categoryBuilder);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                classifyWindow.setOnItemPlayListener(new ClassifyWindow.OnItemPlayListener() {
                                    @Override
                                    public void onItemPlay(int position, List<Category.CategoryVideo> categoryVideoes) {
                                        if (categoryVideoes == null) {
                                            // A null list from the window falls back to the videos
                                            // of the category chosen at load time.
                                            categoryVideoes = categoryVideos;
                                        }
                                        // The video being left is logged before the switch, with
                                        // its own start.
                                        try {
                                            FormBody.Builder builder = DataStatisticsTools.getInstance(VodVideoActivity.this).getFormBodyBuilder();
                                            builder.add("started_at", startedAt)
                                                    .add("ended_at", TimeUtil.getInstance().getDateTime())
                                                    .add("video_id", String.valueOf(video.getId()))
                                                    .add("video_name", video.getName())
                                                    .add("is_completed", "0")
                                                    .add("source", "categoryad");
                                            if (video.getProduct() != null) {
                                                builder.add("product_sku", String.valueOf(video.getProduct().getSku()))
                                                        .add("product_name", "" + video.getProduct().getName())
                                                        .add("product_price", String.valueOf(video.getProduct().getPrice()));
                                            }
                                            DataStatisticsTools.getInstance(VodVideoActivity.this)
                                                    .dataStatistics(DataStatisticsTools.VOD_VIEW_LOG, builder);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // The picked video replaces the current one, and its
                                        // flattened position is looked up by name so automatic
                                        // advance continues after it.
                                        video = categoryVideoes.get(position).getVideo();
                                        initVideo();
                                        for (int z = 0; z < videos.size(); z++) {
                                            if (video.getName().equals(videos.get(z).getName())) {
                                                categoryVideoPosition = z;
                                            }
                                        }
                                        // The classify window hides 500 ms after a pick.
                                        ClassifyWindow.postHideRunnableDelayed(500);
                                    }

                                    @Override
                                    public void onItemPositionPlay(int position, Category category) {
                                        // playTime only grows, so only the first position play on
                                        // this activity is logged.
                                        playTime++;
                                        if (playTime <= 1) {
                                            try {
                                                DataStatisticsTools classifyDataSta = DataStatisticsTools.getInstance(VodVideoActivity.this);
                                                FormBody.Builder classifyBuilder = classifyDataSta.getFormBodyBuilder();
                                                classifyBuilder.add("position", String.valueOf(position))
                                                        .add("category_id", String.valueOf(category.getId()))
                                                        .add("category_name", String.valueOf(category.getName()));
                                                classifyDataSta.dataStatistics(DataStatisticsTools.CATEGORY_AD_HIT_LOG, classifyBuilder);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }

                } else {
                    MobclickAgent.onEvent(VodVideoActivity.this, "exceptionHTTP");
                }
            }
        });
    }

    /**
     * Same request as showAndPlayCategory, but it only rebuilds the classify list and its listener
     * and does not switch videos; DPAD up/down call it in category mode. The response is parsed
     * only when categories already holds a non-empty list.
     */
    private void showCategory(final int id) {
        categoryUri = VariantUriUtil.getCategories();
        if (StringUtil.isEmpty(categoryUri)) {
            categoryUri = PreferencesManager.getInstance().getString("categories", "");
        }
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(categoryUri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧");
                MobclickAgent.onEvent(VodVideoActivity.this, "exceptionHTTP");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestEvent--" + content);
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Category>>() {
                    }.getType();
                    if (categories != null && categories.size() > 0) {
                        // The earlier categories list is replaced by the new response before the
                        // loop reads it.
                        categories = gson.fromJson(content, type);
                        for (int i = 0; i < categories.size(); i++) {
                            categoryVideoList = categories.get(i).getCategory_videos();
                            for (int j = 0; j < categoryVideoList.size(); j++) {
                                Category.CategoryVideo categoryVideo = categoryVideoList.get(j);
                                videos.add(categoryVideo.getVideo());
                            }
                            if (categories.get(i).getId() == id) {
                                classifyWindow.createClassifyList(categories, categories.get(i), id, i);
                                categoryVideos = categories.get(i).getCategory_videos();

                                classifyWindow.setOnItemPlayListener(new ClassifyWindow.OnItemPlayListener() {
                                    @Override
                                    public void onItemPlay(int position, List<Category.CategoryVideo> categoryVideoes) {
                                        if (categoryVideoes == null) {
                                            categoryVideoes = categoryVideos;
                                        }
                                        // The video being left is logged before the switch, with
                                        // its own start.
                                        try {
                                            FormBody.Builder builder = DataStatisticsTools.getInstance(VodVideoActivity.this).getFormBodyBuilder();
                                            builder.add("started_at", startedAt)
                                                    .add("ended_at", TimeUtil.getInstance().getDateTime())
                                                    .add("video_id", String.valueOf(video.getId()))
                                                    .add("video_name", video.getName())
                                                    .add("is_completed", "0")
                                                    .add("source", "categoryad");
                                            if (video.getProduct() != null) {
                                                builder.add("product_sku", String.valueOf(video.getProduct().getSku()))
                                                        .add("product_name", "" + video.getProduct().getName())
                                                        .add("product_price", String.valueOf(video.getProduct().getPrice()));
                                            }
                                            DataStatisticsTools.getInstance(VodVideoActivity.this)
                                                    .dataStatistics(DataStatisticsTools.VOD_VIEW_LOG, builder);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        video = categoryVideoes.get(position).getVideo();
                                        initVideo();
                                        for (int z = 0; z < videos.size(); z++) {
                                            if (video.getName().equals(videos.get(z).getName())) {
                                                categoryVideoPosition = z;
                                            }
                                        }
                                        ClassifyWindow.postHideRunnableDelayed(500);
                                    }

                                    @Override
                                    public void onItemPositionPlay(int position, Category category) {
                                        // Uses the static counter on ClassifyWindow instead of
                                        // playTime, so only its first increment sends a hit log.
                                        ClassifyWindow.anotherPlayTime++;
                                        if (ClassifyWindow.anotherPlayTime <= 1) {
                                            try {
                                                DataStatisticsTools classifyDataSta = DataStatisticsTools.getInstance(VodVideoActivity.this);
                                                FormBody.Builder classifyBuilder = classifyDataSta.getFormBodyBuilder();
                                                classifyBuilder.add("position", String.valueOf(position))
                                                        .add("category_id", String.valueOf(category.getId()))
                                                        .add("category_name", String.valueOf(category.getName()));
                                                classifyDataSta.dataStatistics(DataStatisticsTools.CATEGORY_AD_HIT_LOG, classifyBuilder);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }

                } else {
                    MobclickAgent.onEvent(VodVideoActivity.this, "exceptionHTTP");
                }
            }
        });
    }

    /**
     * Picks the next video in priority order: the event list once an event video was chosen, then
     * the flattened category list, then tiles.
     */
    public void playNextVideo() {
        LogUtil.i(TAG, "playNextVideo");
        if (eventVideoIndex >= 0) {
            // Once the event has ended, the activity closes instead of advancing.
            if (eventIsFinished) {
                finish();
            } else {
                eventVideoIndex++;
                // The index wraps with modulo: with 3 event videos, index 2 becomes 3 % 3 = 0.
                eventVideoIndex %= eventVideos.size();
                video = eventVideos.get(eventVideoIndex).getVideo();
                initVideo();
            }
        } else if (category_id != -1) {
            playNextCategoryViedeo();
        } else {
            // Wraps to the first tile after the last: with 5 tiles, tilePos 4 becomes 0.
            if (tilePos < tiles.size() - 1) {
                tilePos++;
            } else {
                tilePos = 0;
            }

            // A tile without a video is skipped by calling this method again for the tile after
            // it.
            if (tiles.get(tilePos).getVideo() != null) {
                video = tiles.get(tilePos).getVideo();
                initVideo();
            } else {
                playNextVideo();
            }
        }
    }

    /**
     * Builds a new seek bar for each video. The title is the video name and the maximum is the
     * duration in ms (30 becomes 30000), so it matches the player positions refreshSeekBar feeds
     * it.
     */
    private void initSeekBar() {
        seekBar = new VideoSeekBar(this);
        if (video.getName() != null) {
            seekBar.setSeekBarTitle(video.getName());
        }
        // A duration of 0 leaves the seek bar's own default maximum.
        if (video.getDuration() != 0) {
            seekBar.setMaxDuration(video.getDuration() * 1000);
        }
        LogUtil.i(TAG, "initSeekBar----");
        // The countdown overlay is attached here, after each new video's seek bar.
        initCountDownView();
    }

    /**
     * Runs once a second. The countdown is the remaining whole seconds, clamped at 0; duration 30
     * with position 12500 ms shows 30 - 12 = 18s. End is detected when the whole seconds equal the
     * duration, so a 30 s video ends anywhere in 30000–30999 ms. A duration of 0 is unknown, so
     * only the player's end (onVideoEnd) ends that video.
     */
    public void refreshSeekBar() {
        // Skipped while the user is moving the bar, so key-driven positions are not overwritten by
        // the player's position.
        if (seekBar != null && !seekBar.isHandleSeekBar() && mPlayer != null) {
            seekBar.setCurrentPos(mPlayer.getCurrentPos());
            seekBar.refreshSeekBar(seekBar.getCurrentPos());
            // Whole seconds left, e.g. duration 30 and position 12500 ms gives 18.
            int subDuration = video.getDuration() - (mPlayer.getCurrentPos() / 1000);
            tvCountDown.setText(Html.fromHtml("距结束还有：" + "<font color=\"#fff000\">" + (subDuration < 0 ? 0 : subDuration) + "s</font>"));
        }
        // This end check runs even when the block above is skipped, so the end is still detected
        // while the user holds the bar.
        if (video.getDuration() != 0 && video.getDuration() == mPlayer.getCurrentPos() / 1000) {
            LogUtil.i(TAG, "seekbar_video_end");
            tvCountDown.setText(Html.fromHtml("距结束还有：" + "<font color=\"#fff000\">" + 0 + "s</font>"));
            // hasExecuteEnd keeps this path and onVideoEnd from both running videoEnd for the same
            // video.
            if (!hasExecuteEnd) {
                hasExecuteEnd = true;
                canShowQuestion = true;
                videoEnd();
            }
        }
        // Re-posted on every run; only stopVideo ends the loop.
        handler.sendEmptyMessageDelayed(ACTION_REFRESH_SEEKBAR, 1000);
    }

    /**
     * With a product and no builder, creates the card dialog builder and requests the card. The
     * answer comes back through onGetCard, which stores any non-null rule or entry and redraws the
     * player bar. Otherwise the bar is redrawn without a product, using the current card state.
     */
    public void initCardView() {
        LogUtil.i(TAG, "initCardView--product--" + product);
        LogUtil.i(TAG, "initCardView--builder--" + builder);

        if (product != null && builder == null) {
            builder = new CardBuyDialogBuilder(this, product.getPrice(), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // When the card dialog closes, playback resumes and the card is fetched again,
                    // so the bar and the ENTER action show the result.
                    if (mPlayer != null) {
                        mPlayer.resume();
                        builder.getShoppingCard();
                    }
                }
            });

            builder.setOnGetCardListener(new CardBuyDialogBuilder.OnGetCardListener() {
                @Override
                public void onGetCard(ShoppingCardRule shoppingCardRule, ShoppingCardEntry shoppingCardEntry) {
                    // Null arguments keep the values already stored in the fields.
                    if (shoppingCardRule != null) {
                        VodVideoActivity.this.shoppingCardRule = shoppingCardRule;
                    }

                    if (shoppingCardEntry != null) {
                        VodVideoActivity.this.shoppingCardEntry = shoppingCardEntry;
                    }

                    // The bar text is the description, else the name, else null. setBar gets the
                    // callback's own arguments, which shadow the fields.
                    if (video.getDescription() != null) {
                        mPlayer.setBar(video.getDescription(), product, shoppingCardEntry, shoppingCardRule, Constants.screenWidth);
                    } else if (video.getName() != null) {
                        mPlayer.setBar(video.getName(), product, shoppingCardEntry, shoppingCardRule, Constants.screenWidth);
                    } else {
                        mPlayer.setBar(null, product, shoppingCardEntry, shoppingCardRule, Constants.screenWidth);
                    }
                }
            });

            // Both are cleared before the request, so ENTER offers no card until the new answer
            // arrives.
            shoppingCardRule = null;
            shoppingCardEntry = null;
            builder.getShoppingCard();
        } else {
            // Same text order as above, with no product passed to the bar.
            if (video.getDescription() != null) {
                mPlayer.setBar(video.getDescription(), null, shoppingCardEntry, shoppingCardRule, Constants.screenWidth);
            } else if (video.getName() != null) {
                mPlayer.setBar(video.getName(), null, shoppingCardEntry, shoppingCardRule, Constants.screenWidth);
            } else {
                mPlayer.setBar(null, null, shoppingCardEntry, shoppingCardRule, Constants.screenWidth);
            }
        }
    }

    /**
     * Up/down open the category or event menu. Left/right move the seek bar outside reward mode.
     * Center/ENTER use a card, open the card dialog, or warn of low funds. Every key is still
     * passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // In category mode without an event, the categories are fetched again to rebuild
                // the menu.
                if (category_id != -1 && this.event == null) {
                    showCategory(category_id);
                }
                // With an event that has ended, the key closes the activity; otherwise it reopens
                // the event menu.
                if (this.event != null) {
                    if (eventIsFinished) { //活动已结束
                        finish();
                    } else {
                        eventPopupWindow.createMarketMenu(this.event, false);
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // In reward mode left/right do nothing here, so the video can't be skipped.
                if (canSeek) {
                    // hasSeek is set only when the bar is already visible at the press.
                    if (seekBar != null && seekBar.isVisible()) {
                        hasSeek = true;
                    }
                    if (seekBar != null) {
                        seekBar.keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (canSeek) {
                    if (seekBar != null && seekBar.isVisible()) {
                        hasSeek = true;
                    }
                    if (seekBar != null) {
                        seekBar.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
                    }
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // An entry means a card is available: playback pauses, the card-use dialog shows,
                // and a prompt log with status 2 is sent. Closing the dialog resumes and fetches
                // the card again.
                if (shoppingCardEntry != null) {
                    mPlayer.pause();
                    new CardBuySuccessDialog(this, shoppingCardEntry, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mPlayer.resume();
                            builder.getShoppingCard();
                        }
                    }).show();
                    try {
                        // This local builder is a form builder and shadows the card dialog field.
                        FormBody.Builder builder = DataStatisticsTools.getInstance(this).getFormBodyBuilder();
                        builder.add("prompt_status", "2")
                                .add("prompt_content", "提示使用");
                        DataStatisticsTools.getInstance(this).dataStatistics(DataStatisticsTools.SHOPPING_CARD_PROMPT_MSG, builder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (shoppingCardRule != null) {
                    mPlayer.pause();
                    if (builder != null) {
                        builder.create();
                    }
                } else if (product != null) {
                    if (PreferencesManager.getInstance().getFund() < product.getPrice()) {
                        mPlayer.pause();
                        new CardNoMoneyDialog(this, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mPlayer.resume();
                            }
                        }).show();
                        try {
                            FormBody.Builder builder = DataStatisticsTools.getInstance(this).getFormBodyBuilder();
                            builder.add("prompt_status", "3")
                                    .add("prompt_content", "提示没钱");
                            DataStatisticsTools.getInstance(this).dataStatistics(DataStatisticsTools.SHOPPING_CARD_PROMPT_MSG, builder);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        LogUtil.i(TAG, "No shopping card can use!");
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the listener in the static field, so it applies to any instance.
     */
    public static void setOnKeyDownListener(OnKeyDownListener onKeyDownListener) {
        VodVideoActivity.onKeyDownListener = onKeyDownListener;
    }

    /**
     * On releasing left/right with the bar visible, the bar finishes its key handling and the
     * player seeks to the bar's position, so seeking happens once per release rather than per
     * repeat.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (seekBar != null && seekBar.isVisible()) {
                    seekBar.keyUp();
                    mPlayer.seekTo(seekBar.getCurrentPos());
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * In reward mode the first press warns that the reward will be lost and a second press within
     * 2000 ms leaves, sets WelfareActivity.isBack and reports the video as not completed.
     * Otherwise back hides a visible seek bar first and leaves on the next press.
     */
    @Override
    public void onBackPressed() {
        if (!canSeek) {
            // E.g. presses at 1000 ms and 2500 ms leave; at 1000 ms and 3500 ms the second press
            // only warns again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastUtils.showToast("返回后将无法得到\u00a5" + ((float) reward) / 100 + "，再按一次返回键退出");
                exitTime = System.currentTimeMillis();
            } else {
                finish();

                WelfareActivity.isBack = true;
                SendRequestUtil.sendIdAndPosition(rule_id, order, "false");
            }
        } else if (seekBar == null || !seekBar.isVisible()) {
            // Pressed when no seek bar exists or the bar is hidden.
            finish();
        } else {
            seekBar.hideSeekBar();
        }
    }

    /**
     * Restarts playback after onStop and seeks back to the saved position. On the first start the
     * video is already playing from initView, so playVideo returns at once and no seek is pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (video != null) {
            playVideo(video.getUri());
        }
        // The seek comes after playVideo, because playback must have been restarted first.
        if (isNeedSeek) {
            mPlayer.seekTo(seekToHistory);
            seekToHistory = 0;
            isNeedSeek = false;
        }
    }

    @Override
    protected void onPause() {
        // The overlay is removed while paused and added back in onResume with the same layout
        // params; the flag keeps both steps from repeating.
        if (manager != null && countDownView != null && isHaveCountDownView) {
            manager.removeView(countDownView);
            isHaveCountDownView = false;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (manager != null && countDownView != null && !isHaveCountDownView) {
            manager.addView(countDownView, wlp);
            isHaveCountDownView = true;
        }
        super.onResume();
    }

    /**
     * Saves the position and stops playback so onStart can resume it. It then logs the view as not
     * completed. The source is picked in the same order as in videoEnd: weekly task, category,
     * event, reward, then index.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The position is read before stopVideo stops the player.
        seekToHistory = mPlayer.getCurrentPos();
        stopVideo();
        isNeedSeek = true;
        //统计观看日志
        try {
            DataStatisticsTools dataStatistics = DataStatisticsTools.getInstance(this);
            FormBody.Builder builder = dataStatistics.getFormBodyBuilder();
            builder.add("started_at", startedAt)
                    .add("ended_at", TimeUtil.getInstance().getDateTime())
                    .add("video_id", String.valueOf(video.getId()))
                    .add("video_name", video.getName())
                    .add("is_completed", "0");
            // A weekly-task launch wins over the other sources, even in category or event mode.
            if (getIntent().getBooleanExtra(WeeklyTaskActivity.INTENT_FROM_WEEKLYTASK, false)) {
                builder.add("source", "weeklytask");
            } else if (category_id != -1) {
                builder.add("source", "categoryad");
            } else if (eventVideoIndex >= 0) {
                builder.add("source", "eventad");
            } else if (!canSeek) {
                builder.add("source", "reward");
            } else {
                builder.add("source", "indexad");
            }
            if (video.getProduct() != null) {
                builder.add("product_sku", String.valueOf(video.getProduct().getSku()))
                        .add("product_name", "" + video.getProduct().getName())
                        .add("product_price", String.valueOf(video.getProduct().getPrice()));
            }
            dataStatistics.dataStatistics(DataStatisticsTools.VOD_VIEW_LOG, builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * On a lost connection, saves the position and stops playback if there is still no network 10
     * seconds later. On the first check with a network after a recorded loss, reconnects the
     * player at the saved position, or closes the activity when there is no video URI.
     */
    @Override
    public void netWorkCon() {
        super.netWorkCon();
        final ConnectivityManager connectMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectMgr.getActiveNetworkInfo();
        // 手机没有连接网络情况
        if (networkinfo == null) {
            // Runs on every check without a network, so each one saves the position again and
            // schedules its own 10-second stop check.
            ToastUtils.showToast("网络不给力~");
            isNetWorkCon = false;
            currentPos = mPlayer.getCurrentPos();
            // The check 10 seconds later tests the connection again, so a brief drop does not stop
            // the video.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectMgr.getActiveNetworkInfo() == null) {
                        stopVideo();
                    }
                }
            }, 10 * 1000);
        }
        // isNetWorkCon is false only after a recorded loss, so a check while already connected
        // does nothing.
        if (!isNetWorkCon && networkinfo != null && mPlayer != null) {
            ToastUtils.showToast("网络已连接~");
            if (video != null && video.getUri() != null) {
                mPlayer.reConnectNet(2, currentPos, video.getUri());
            } else {
                finish();
            }
            isNetWorkCon = true;
        }
    }

    /**
     * Guard that lets videoEnd run once per video across both end paths; playVideo clears it for
     * the next video.
     */
    private boolean hasExecuteEnd;

    /**
     * Logs the finished view, clears the card builder and removes the countdown overlay. Then, if
     * an end was armed, it may claim the viewing reward and then opens a question or advances.
     */
    private void videoEnd() {

        //统计观看日志
        try {
            DataStatisticsTools dataStatistics = DataStatisticsTools.getInstance(this);
            FormBody.Builder builder = dataStatistics.getFormBodyBuilder();
            // is_completed is 1 only when the user never seeked during this video.
            builder.add("started_at", startedAt)
                    .add("ended_at", TimeUtil.getInstance().getDateTime())
                    .add("video_id", String.valueOf(video.getId()))
                    .add("video_name", video.getName())
                    .add("is_completed", hasSeek ? "0" : "1");
            if (getIntent().getBooleanExtra(WeeklyTaskActivity.INTENT_FROM_WEEKLYTASK, false)) {
                builder.add("source", "weeklytask");
            } else if (category_id != -1) {
                builder.add("source", "categoryad");
            } else if (eventVideoIndex >= 0) {
                builder.add("source", "eventad");
            } else if (!canSeek) {
                builder.add("source", "reward");
            } else {
                builder.add("source", "indexad");
            }
            if (video.getProduct() != null) {
                builder.add("product_sku", String.valueOf(video.getProduct().getSku()))
                        .add("product_name", "" + video.getProduct().getName())
                        .add("product_price", String.valueOf(video.getProduct().getPrice()));
            }
            dataStatistics.dataStatistics(DataStatisticsTools.VOD_VIEW_LOG, builder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.i(TAG, "videoEnd");
        // Cleared so the next video's initCardView builds a new card dialog builder.
        builder = null;
        if (isHaveCountDownView) {
            manager.removeView(countDownView);
            isHaveCountDownView = false;
        }


        //提前播放时，点击购物卡，点击确定再次购买dialog。避免再次播放结束，又显示答题dialog
        if (canShowQuestion) {
            // The viewing reward is claimed only outside reward mode, without seeking, and when
            // this video has not had a successful claim yet.
            if (canSeek && !hasSeek && video != null && !hasVodReward) {
                LogUtil.i(TAG, "vodReward");
                vodReward(video.getReward());
            }

            // A watched-through video goes to a question when one may be shown. A seeked video
            // goes straight to the next one. AnswerDialogActivity's result advances later through
            // onActivityResult.
            if (canSeek && !hasSeek && canShowAnswer) {
                requestQuestions();
                LogUtil.i(TAG, "videoEnd : canSeek && !hasSeek && canShowAnswer");
            } else if (canSeek && hasSeek) {
                playNextVideo();
                LogUtil.i(TAG, "videoEnd : canSeek && hasSeek");
            }
            canShowQuestion = false;
        }
    }

    private void playNextCategoryViedeo() {
        // The position wraps through the flattened list: with 12 videos, position 11 becomes 0.
        categoryVideoPosition++;
        categoryVideoPosition = categoryVideoPosition % videos.size();
        video = videos.get(categoryVideoPosition);
        initVideo();
    }

    private void setCategoryVideos(List<Category.CategoryVideo> categoryVideos) {
        this.categoryVideos = categoryVideos;
    }

    private List<Category.CategoryVideo> getCategoryVideos() {
        return categoryVideos;
    }

    /**
     * In reward mode the first end reports completion, sets WelfareActivity.isBack and closes the
     * activity after 2 s; later ends are ignored. Otherwise it arms the question flag and runs
     * videoEnd unless refreshSeekBar already did.
     */
    @Override
    public void onVideoEnd() {
        LogUtil.i(TAG, "onVideoEnd--");

        onVideoEndTime++;

        // onVideoEndTime only grows, so completion can be reported once per activity.
        if (!canSeek && onVideoEndTime <= 1) {
            sendIdAndPosition(rule_id, order, "true");

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);

            WelfareActivity.isBack = true;
        } else {
            canShowQuestion = true;
            if (!hasExecuteEnd) {
                hasExecuteEnd = true;
                videoEnd();
            }
        }
    }

    /**
     * Posts the rule id, order and completion flag to the draw-video log. On a successful response
     * it shows the reward, adds reward to the locally stored fund and broadcasts
     * ACTION_FUND_CHANGE so other screens refresh. A failure only shows a toast.
     */
    public void sendIdAndPosition(int rule_id, int order, String yesOrNo) {
        RequestBody requestBody = new FormBody.Builder()
                .add("rule_id", String.valueOf(rule_id))
                .add("order", String.valueOf(order))
                .add("is_completed", yesOrNo)
                .build();

        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.post(DeviceUriUtil.getDraw_video_log(), requestBody, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("请求失败");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    ToastUtils.showToast("恭喜您得到\u00a5" + ((float) reward) / 100 + "零钱");
                    //更新本地保存的零钱值
                    try {
                        Intent intent = new Intent(Constants.ACTION_FUND_CHANGE);
                        // Fund and reward share the same hundredth units: fund 300 plus reward 150
                        // stores 450.
                        int hasMoney = PreferencesManager.getInstance().getFund();
                        PreferencesManager.getInstance().setFund(reward + hasMoney);
                        VodVideoActivity.this.sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onVideoError(int what) {

    }

    /**
     * Clears any end armed for the previous video. Questions are allowed for this video only
     * outside reward mode.
     */
    @Override
    public void onVideoStart() {
        canShowQuestion = false;
        if (canSeek) {
            canShowAnswer = true;
        } else {
            canShowAnswer = false;
        }
        LogUtil.i(TAG, "onVideoStart--");
    }

    /**
     * A RESULT_NO_ANSWER_QUESTION result (no answer was chosen) extends the streak of questions left
     * unanswered, and any other result resets it. Either way the next video plays.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "onActivityResult--");

        if (requestCode == REQUEST_QUESTIONDIALOGACTIVITY) {
            LogUtil.i(TAG, "onActivityResult--playVideo--");
            if (resultCode == AnswerDialogActivity.RESULT_NO_ANSWER_QUESTION) {
                playedNum++;
            } else {
                playedNum = 0;
            }
            // The next video plays whatever the dialog returned.
            playNextVideo();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens AnswerDialogActivity with the video id, name, reward and question. A video without a
     * question goes straight to the next one instead.
     */
    private void requestQuestions() {
        LogUtil.i(TAG, "Start activity AnswerDialogActivity.");

        Intent intent = new Intent(this, AnswerDialogActivity.class);
        if (video != null) {
            intent.putExtra(AnswerDialogActivity.INTENT_VIDEOID, video.getId());
            intent.putExtra(AnswerDialogActivity.INTENT_VIDEONAME, video.getName());
            intent.putExtra(AnswerDialogActivity.INTENT_VIDEO_REWARD, video.getReward());
            if (video.getQuestion() == null) {
                playNextVideo();
                return;
            } else {
                intent.putExtra(AnswerDialogActivity.INTENT_QUESTION, video.getQuestion());
            }
        }

        // Forces the question (no countdown) after every fourth unanswered one in a row: playedNum
        // 4 or 8 gives true, while 0 gives false.
        if (playedNum % 4 == 0 && playedNum != 0) {
            // The extra is read by AnswerDialogActivity.
            intent.putExtra(AnswerDialogActivity.INTENT_IS_ALWAYS_SHOW, true);
        } else {
            intent.putExtra(AnswerDialogActivity.INTENT_IS_ALWAYS_SHOW, false);
        }
        startActivityForResult(intent, REQUEST_QUESTIONDIALOGACTIVITY);

        // Cleared after launch, so a second end of the same video cannot open another question
        // until onVideoStart sets it again.
        canShowAnswer = false;
    }

    /**
     * Posts the video id to the view log URI, or to the saved preference URI when that is empty.
     * On a successful response it sets hasVodReward, adds giveMoney to the stored fund and
     * broadcasts the fund change. On failure hasVodReward stays false.
     */
    private void vodReward(final int giveMoney) {
        String uri = DeviceUriUtil.getVod_view_log();
        if (StringUtil.isNullOrEmpty(uri)) {
            uri = PreferencesManager.getInstance().getString(DeviceUriUtil.vod_view_log, "");
        }
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        RequestBody requestBody = new FormBody.Builder()
                .add("video_id", "" + video.getId())
                .build();
        client.post(uri, requestBody, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.i(TAG, "vod_view_reward_failure");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    LogUtil.i(TAG, "vod_view_reward_success");
                    hasVodReward = true;
                    try {
                        Intent intent = new Intent(Constants.ACTION_FUND_CHANGE);
                        int hasMoney = PreferencesManager.getInstance().getFund();
                        PreferencesManager.getInstance().setFund(giveMoney + hasMoney);
                        VodVideoActivity.this.sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    MobclickAgent.onEvent(VodVideoActivity.this, "exceptionHTTP");
                }
            }
        });
    }

    private void showVodMaxReward() {
        if (video != null && video.getQuestion() != null && video.getQuestion().getAnswers() != null && video.getQuestion().getAnswers().size() >= 2) {
            List<QuestionEntry.AnswersBean> answers = video.getQuestion().getAnswers();
            int answerReward;
            // Only the first two answers are compared; the larger of their rewards counts.
            if (answers.get(0).getReward() > answers.get(1).getReward()) {
                answerReward = answers.get(0).getReward();
            } else {
                answerReward = answers.get(1).getReward();
            }
            // Video reward plus the better answer reward, in hundredths: 50 + 80 gives 1.3.
            float maxReward = 1.0f * (video.getReward() + answerReward) / 100;
            String maxRewardMoney = StringUtil.float2Str(maxReward);

            ToastUtils.showToast("视频观看结束后，可获得最高奖励\u00a5" + maxRewardMoney + "零钱");
        }
    }

    /**
     * Shown outside reward mode only, and at most once for each recorded day.
     */
    private void showVodToast() {
        if (rule_id == -1) {
            String thisDay = TimeUtil.getInstance().getDay();
            String recordDay = PreferencesManager.getInstance().getString(Constants.SAVE_VOD_TOAST_DAY, "");
            // The same day as the recorded one, or an unknown day, re-arms the flag without
            // showing anything.
            if (StringUtil.isNullOrEmpty(thisDay) || thisDay.equals(recordDay)) {
                PreferencesManager.getInstance().saveBoolean(IS_SHOW_VOD_TOAST, true);
            } else {
                // On a different day the warning shows only if the flag is still set; showing it
                // clears the flag and records today.
                if (PreferencesManager.getInstance().getBoolean(IS_SHOW_VOD_TOAST, true)) {
                    ToastUtils.showToast("快进快退会导致没有零钱奖励的哦～");
                    PreferencesManager.getInstance().saveBoolean(IS_SHOW_VOD_TOAST, false);
                    PreferencesManager.getInstance().saveString(Constants.SAVE_VOD_TOAST_DAY, thisDay);
                }
            }
        }
    }

    /**
     * The cache and pause player callbacks need no handling here.
     */
    @Override
    public void onCacheStart() {

    }

    @Override
    public void onCacheEnd() {

    }

    @Override
    public void onVideoPause() {

    }

    /**
     * Callback pair that setOnKeyDownListener stores in the static onKeyDownListener field.
     */
    public interface OnKeyDownListener {
        void onKeyDown();

        void onKeyUp();
    }
}
