/*
 * Plays one video picked from intent extras, by id, by metadata URI or by direct path, and leaves
 * the page when the video finishes. Metadata fetched by initVideoUri goes to initVideo, which
 * starts the player and builds the seek bar and a top-right countdown overlay window. It also
 * builds the shopping-card bar once a user broadcast has arrived. A handler tick re-posts itself
 * every second to refresh the bar and countdown and to spot the end by duration. The player's end
 * callback is a second path to the end, and hasExecuteEnd lets only one of them run videoEnd per
 * play; videoEnd may post a viewing reward, open a question dialog, or call exitExport.
 */
package readtv.ghs.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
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
import readtv.ghs.tv.model.Product;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.model.Video;
import readtv.ghs.tv.player.BasePlayer;
import readtv.ghs.tv.player.Player;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.Dialog.CardBuyDialogBuilder;
import readtv.ghs.tv.widget.Dialog.CardBuySuccessDialog;
import readtv.ghs.tv.widget.Dialog.CardNoMoneyDialog;
import readtv.ghs.tv.widget.VideoSeekBar;

/**
 * 视频播放页面，显示进度条、倒计时和购物卡。
 * 依次进入该界面：初始化Player->获取视频地址->播放视频（启动进度条刷新）->
 * 初始化购物卡->获取购物卡->渲染购物栏；刷新进度条UI->刷新倒计时UI->videoEnd->exit页面。
 */
public class ExportVideoActivity extends BaseActivity implements BasePlayer.OnPlayerListener{

    /**
     * Parsed from the metadata response, so it stays null when only video_path_url was given.
     */
    private Video video;
    private String videoId;
    private String videoUri;
    private String videoUrl;
    /**
     * Any non-empty value makes exitExport kill the process instead of opening HomeActivity.
     */
    private String exitFlag;

    private Gson gson = new Gson();

    private Player mPlayer;
    private VideoSeekBar seekBar;
    private Product product;

    /**
     * Set only after the reward POST succeeds; initVideo resets it for each loaded video.
     */
    private boolean hasVodReward;
    /**
     * Becomes true on the first user broadcast; initVideo builds the card bar only when it is
     * true.
     */
    private boolean hasUserInfo;

    /**
     * Created at most once per video by initCardView; videoEnd clears it so the next initCardView
     * call builds a new one.
     */
    private CardBuyDialogBuilder builder;
    /**
     * True from onVideoStart until the question dialog is launched; videoEnd opens questions only
     * while it is true.
     */
    private boolean canShowAnswer = false;

    /**
     * This and the entry below hold the latest card state reported by the builder, and the ENTER
     * key picks its dialog from them.
     */
    private ShoppingCardRule shoppingCardRule;
    private ShoppingCardEntry shopingCardEntry;
    protected View countDownView;
    private TextView tvCountDown;
    private boolean isHaveCountDownView = false;
    private WindowManager.LayoutParams wlp;

    /**
     * Set when left or right is pressed while the seek bar is visible; a seeked play earns no
     * reward and gets no questions.
     */
    private boolean hasSeek;

    private long exitTime;

    /**
     * Shared guard between the refresh tick and onVideoEnd, reset by playVideo.
     */
    private boolean hasExecuteEnd;

    /**
     * Built on the thread that constructs the activity, so each refresh runs there and may touch
     * views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ACTION_REFRESH_SEEKBAR:
                    refreshSeekBar();
                    break;
            }
        }
    };

    @Override
    public void initView() {
        setContentView(R.layout.activity_export_video);
        mPlayer = (Player) findViewById(R.id.export_player);
        mPlayer.setOnPlayerListener(this);
        Intent intent=getIntent();
        videoUri=intent.getStringExtra("video_uri");
        exitFlag=intent.getStringExtra("exit_flag");
        videoId=intent.getStringExtra("video_id");
        videoUrl=intent.getStringExtra("video_path_url");
        // Sources are tried in order: id, then metadata URI, then direct path.
        if (videoId != null) {
            initVideoId();
        }else if (videoUri != null) {
            initVideoUri();
        }else if (videoUrl != null) {
            playVideo(videoUrl);
            // A direct path has no metadata, so the bar gets no title, product or card, and no
            // seek bar or countdown is built.
            mPlayer.setBar(null,null,null,null, Constants.screenWidth);
        }else {
            ToastUtils.showToast("没有找到视频连接~");
        }
        // Paired with the unregisterReceiver call in onDestroy.
        IntentFilter filter = new IntentFilter(Constants.ACTION_USER_LOAD);
        registerReceiver(userReceiver, filter);
    }

    @Override
    public void initListener() {
    }

    /**
     * refreshSeekBar writes tvCountDown only once seekBar is set, and initSeekBar sets seekBar
     * just before calling this.
     */
    private void initCountDownView() {
        // A reloaded video keeps the overlay that is already added.
        if (isHaveCountDownView) {
            return;
        }
        LogUtil.i(TAG, "Init countDownView.----------");
        //① 获取WindowManager对象
        manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        //② 载入右上角倒计时布局
        countDownView = View.inflate(this, R.layout.right_top_count_down_view, null);
        tvCountDown = (TextView) countDownView.findViewById(R.id.tv_countDown);
        //③ 设置WindowManager需要的参数
        wlp = new WindowManager.LayoutParams();
        //应用级window，只能在本应用显示，不需要额外的权限
        wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        //设置像素格式为1，1=RGBA_8888
        wlp.format = PixelFormat.RGBA_8888;
        //设置窗口不可聚焦
        wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //定义Gravity，用于确定内部视图相对窗口的位置
        wlp.gravity = Gravity.RIGHT | Gravity.TOP;
        //设置需要显示视图的宽高,WRAP_CONTENT，视图自身所需的大小
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //在屏幕上偏移的位置，单位px
        wlp.x = (int) getResources().getDimension(R.dimen._15);
        // With RIGHT and TOP gravity these offsets are measured inward from the right and top
        // edges.
        wlp.y = (int) getResources().getDimension(R.dimen._15);
        //添加视图
        manager.addView(countDownView, wlp);
        //标记countDown视图已经被初始化
        isHaveCountDownView = true;
    }

    /**
     * Substitutes the id into the "{video}" placeholder of the template; a template ending in
     * /{video} with id 42 ends in /42. An empty template fetches nothing and the page stays
     * without a video.
     */
    private void initVideoId() {
        String str = VariantUriUtil.getVideo();
        if(!StringUtil.isNullOrEmpty(str)){
            videoUri=str.replace("{video}",videoId);
            initVideoUri();
        }
    }

    /**
     * Network failure or a non-2xx status leaves the page; a 2xx body is parsed as a Video and
     * handed to initVideo.
     */
    private void initVideoUri() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(videoUri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("请检查网络~");
                exitExport();
                return;
            }

            @Override
            public void onSuccess(String string, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Type type = new TypeToken<Video>() {
                    }.getType();
                    video = gson.fromJson(string, type);
                    initVideo();
                } else {
                    ToastUtils.showToast("没有找到视频~");
                    MobclickAgent.onEvent(ExportVideoActivity.this,"exceptionHTTP");
                    exitExport();
                    return;
                }
            }
        });
    }

    /**
     * Returns early once the player has started, so a caller switching videos must stop it first,
     * as initVideo does.
     */
    public void playVideo(String uri) {
        if (mPlayer == null || mPlayer.hasStartPlay() || StringUtil.isNullOrEmpty(uri)) {
            return;
        }
        mPlayer.setVideoPath(uri);
        mPlayer.play();
        // Removing the pending tick first keeps a single refresh chain; two chains would refresh
        // twice a second.
        handler.removeMessages(ACTION_REFRESH_SEEKBAR);
        handler.sendEmptyMessage(ACTION_REFRESH_SEEKBAR);
        hasExecuteEnd = false;
    }

    public void stopVideo() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    private void initVideo() {
        LogUtil.i(TAG, "play_video_id-----" + video.getId());
        hasVodReward = false;
        hasSeek = false;
        product =video.getProduct();
        if(!StringUtil.isNullOrEmpty(video.getUri())) {
            // Needed because playVideo ignores a player that has already started.
            if (mPlayer != null && mPlayer.hasStartPlay()) {
                stopVideo();
            }
            playVideo(video.getUri());
            // This also adds the countdown overlay window unless one is already shown; videoEnd
            // and onDestroy remove it.
            initSeekBar();
            // Without user info yet, userReceive builds the card bar later.
            if (hasUserInfo) {
                initCardView();
            }
        }
        if (video != null) {
            // Product may be null; the catch keeps a failed analytics call from breaking setup.
            try {
                MobclickAgent.onEvent(this, "product", video.getName());
                MobclickAgent.onEvent(this, "videoPlayProduct", video.getName() + product.getSku());
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i(TAG,"exception--MObclickAgent--initVideo");
            }
        }
    }

    private void initSeekBar() {
        seekBar = new VideoSeekBar(this);
        if (video != null && video.getName() != null) {
            seekBar.setSeekBarTitle(video.getName());
        }
        if (video != null && video.getDuration() != 0) {
            // Duration is in seconds and the bar in milliseconds, so 90 s gives 90000; a zero
            // duration leaves the bar's own maximum.
            seekBar.setMaxDuration(video.getDuration() * 1000);
        }
        LogUtil.i(TAG,"initSeekBar----");
        initCountDownView();
    }

    public void refreshSeekBar() {
        if(seekBar!=null ) {
            // Skipped while the user is moving the bar, so the tick does not overwrite the chosen
            // position.
            if(!seekBar.isHandleSeekBar()) {
                seekBar.setCurrentPos(mPlayer.getCurrentPos());
                seekBar.refreshSeekBar(seekBar.getCurrentPos());
                // Countdown in whole seconds: duration 90 and position 30500 ms give 90 - 30 = 60;
                // a position past the duration shows 0.
                int countDown=video.getDuration() - mPlayer.getCurrentPos() / 1000;
                tvCountDown.setText("距结束还有：" + (countDown<0?0:countDown) + "s");
            }
        }
        // 直接播放地址时没有视频信息
        // A duration of 0 is unknown, so only the player's end (onVideoEnd) ends the video.
        if (video != null && video.getDuration() != 0 && video.getDuration() == mPlayer.getCurrentPos() / 1000) {
            // Integer seconds must equal the duration, e.g. 90 s matches positions 90000 to 90999
            // ms.
            LogUtil.i(TAG,"seekbar_video_end");
            tvCountDown.setText("距结束还有：" + 0 + "s");
            if(!hasExecuteEnd) {
                hasExecuteEnd=true;
                videoEnd();
            }
        }
        // Re-posted on every tick, even after videoEnd; only onDestroy or a new playVideo call
        // replaces or stops the chain.
        handler.sendEmptyMessageDelayed(ACTION_REFRESH_SEEKBAR, 1000);
    }

    /**
     * The first call per video with a product creates the builder, wires its callbacks and starts
     * a card fetch; later calls, or calls without a product, only redraw the bar from the stored
     * rule and entry. The title is the description, else the name, else none.
     */
    public void initCardView() {
        if(product!=null&&builder==null) {
            builder = new CardBuyDialogBuilder(this, product.getPrice(), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // After the purchase dialog closes, playback resumes and cards are fetched
                    // again, so onGetCard redraws the bar.
                    if(mPlayer!=null) {
                        mPlayer.resume();
                        builder.getShoppingCard();
                    }
                }
            });
            builder.setOnGetCardListener(new CardBuyDialogBuilder.OnGetCardListener() {
                @Override
                public void onGetCard(ShoppingCardRule rule, ShoppingCardEntry entry) {
                    // A null argument keeps the previously stored value, but the bar is drawn with
                    // the arguments as received.
                    if(rule!=null){
                        ExportVideoActivity.this.shoppingCardRule=rule;
                    }
                    if(entry!=null){
                        ExportVideoActivity.this.shopingCardEntry=entry;
                    }
                    if(video!=null&&video.getDescription()!=null){
                        mPlayer.setBar(video.getDescription(),product,entry,rule, Constants.screenWidth);
                    }else if(video!=null&&video.getName()!=null){
                        mPlayer.setBar(video.getName(),product,entry,rule, Constants.screenWidth);
                    }else{
                        mPlayer.setBar(null,product,entry,rule, Constants.screenWidth);
                    }
                }
            });
            // Cleared before the fetch so ENTER cannot act on an earlier video's card while the
            // new result is pending.
            shoppingCardRule=null;
            shopingCardEntry=null;
            builder.getShoppingCard();
        }else if(video!=null&&video.getDescription()!=null){
            mPlayer.setBar(video.getDescription(),product,shopingCardEntry,shoppingCardRule, Constants.screenWidth);
        }else if(video!=null&&video.getName()!=null){
            mPlayer.setBar(video.getName(),product,shopingCardEntry,shoppingCardRule, Constants.screenWidth);
        }else{
            mPlayer.setBar(null,null,shopingCardEntry,shoppingCardRule, Constants.screenWidth);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // A press while the bar is hidden still goes to the bar but does not count as a
                // seek.
                if (seekBar != null && seekBar.isVisible()) {
                    hasSeek = true;
                }
                if (seekBar != null) {
                    seekBar.keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (seekBar != null && seekBar.isVisible()) {
                    hasSeek = true;
                }
                if (seekBar != null) {
                    seekBar.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Dialog priority is owned card, then purchasable rule, then product alone; each
                // branch pauses playback and its dialog resumes it.
                if (shopingCardEntry != null) {
                    mPlayer.pause();
                    // Dismissing this dialog also re-fetches cards so the bar reflects the new
                    // state.
                    new CardBuySuccessDialog(this, shopingCardEntry, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            mPlayer.resume();
                            builder.getShoppingCard();
                        }
                    }).show();
                } else if (shoppingCardRule != null) {
                    mPlayer.pause();
                    // The builder's own dismiss listener resumes playback and re-fetches cards.
                    if(builder!=null){
                        builder.create();
                    }
                } else if (product != null) {
                    mPlayer.pause();
                    new CardNoMoneyDialog(this, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            mPlayer.resume();
                        }
                    }).show();
                    LogUtil.i(TAG, "No shopping card can use!");
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // The seek is applied on release, at the position the bar was moved to, so holding
                // a key only moves the bar.
                if (seekBar != null && seekBar.isVisible()) {
                    seekBar.keyUp();
                    mPlayer.seekTo(seekBar.getCurrentPos());
                }
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The first Back only hides a visible bar; the next one leaves the page.
        if (seekBar != null && seekBar.isVisible()) {
            seekBar.hideSeekBar();
        } else {
            exitExport();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPlayer != null) {
            mPlayer.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops rather than pauses the player; onResume later only calls resume.
        stopVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the refresh chain so no tick touches this activity's views after destruction.
        handler.removeCallbacksAndMessages(null);
        // The countdown overlay is still shown when the page is left before the video ends.
        if (isHaveCountDownView) {
            manager.removeView(countDownView);
            isHaveCountDownView = false;
        }
        try {
            // unregisterReceiver throws if the receiver is not registered, so a failure is caught
            // and printed.
            unregisterReceiver(userReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void videoEnd() {
        LogUtil.i(TAG, "videoEnd");
        // Lets initCardView build a fresh builder for the next video.
        builder=null;
        if(isHaveCountDownView) {
            manager.removeView(countDownView);
            isHaveCountDownView=false;
        }
        // The reward POST is asynchronous, so the page may be left before it answers.
        if (!hasSeek && video!=null && !hasVodReward) {
            LogUtil.i(TAG, "vodReward");
            vodReward();
        }
        // When questions open, the page stays until AnswerDialogActivity returns, and
        // onActivityResult then leaves.
        if (!hasSeek&&canShowAnswer&&video!=null&&video.getQuestion()!=null) {
            requestQuestions();
            LogUtil.i(TAG, "videoEnd : canSeek && !hasSeek && canShowAnswer");
        } else {
            exitExport();
        }
    }

    @Override
    public void onVideoEnd() {
        // Shares hasExecuteEnd with the duration check in refreshSeekBar.
        if(!hasExecuteEnd) {
            hasExecuteEnd=true;
            videoEnd();
        }
    }

    @Override
    public void onVideoError(int what) {

    }

    @Override
    public void onVideoStart() {
        // Enables questions only after playback has really started.
        canShowAnswer = true;
        LogUtil.i(TAG, "onVideoStart--");
    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onCacheStart() {

    }

    @Override
    public void onCacheEnd() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "onActivityResult--");
        // Leaves the page on any result and any code; the question dialog is the only activity
        // started for a result here.
        exitExport();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void exitExport(){
        // With no exit flag the user goes back to HomeActivity; otherwise the whole process ends.
        if(StringUtil.isNullOrEmpty(exitFlag)) {
            Intent intent = new Intent(this,HomeActivity.class);
            startActivity(intent);
            finish();
        }else{
            Process.killProcess(Process.myPid());
        }
    }

    private void vodReward() {
        // Uses the configured log URI, falling back to the value stored in preferences when it is
        // empty.
        String uri =DeviceUriUtil.getVod_view_log();
        if(StringUtil.isNullOrEmpty(uri)){
            uri= PreferencesManager.getInstance().getString(DeviceUriUtil.vod_view_log,"");
        }
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        // post发送表单数据
        RequestBody requestBody = new FormBody.Builder()
                .add("video_id",video.getId() + "")
                .build();
        client.post(uri, requestBody, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.i(TAG, "vod_view_reward_failure");
            }

            @Override
            public void onSuccess(String string, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    LogUtil.i(TAG, "vod_view_reward_success");
                    // Adds the video's reward to the stored fund, e.g. 100 plus 5 becomes 105,
                    // then broadcasts ACTION_FUND_CHANGE.
                    hasVodReward = true;
                    Intent intent = new Intent(Constants.ACTION_FUND_CHANGE);
                    PreferencesManager.getInstance().setFund(PreferencesManager.getInstance().getFund() + video.getReward());
                    sendBroadcast(intent);
                } else {
                    // A failed status leaves hasVodReward false and records an analytics event; a
                    // network failure is only logged.
                    MobclickAgent.onEvent(ExportVideoActivity.this,"exceptionHTTP");
                }
            }
        });
    }

    private void requestQuestions() {
        LogUtil.i(TAG, "Start activity AnswerDialogActivity.");
        if(video==null||video.getQuestion()==null){
            return;
        }
        Intent intent = new Intent(this, AnswerDialogActivity.class);
        if (video != null) {
            intent.putExtra(AnswerDialogActivity.INTENT_VIDEOID, video.getId());
            intent.putExtra(AnswerDialogActivity.INTENT_VIDEONAME, video.getName());
            intent.putExtra(AnswerDialogActivity.INTENT_VIDEO_REWARD, video.getReward());
            if(video.getQuestion()==null){
                return;
            }
            intent.putExtra(AnswerDialogActivity.INTENT_QUESTION,video.getQuestion());
        }
        // Passes false for INTENT_IS_ALWAYS_SHOW.
        intent.putExtra(AnswerDialogActivity.INTENT_IS_ALWAYS_SHOW,false);
        startActivityForResult(intent, REQUEST_QUESTIONDIALOGACTIVITY);
        // Cleared so a later videoEnd does not open the questions again until onVideoStart runs.
        canShowAnswer = false;
    }

    /**
     * Only the first user broadcast reloads a video opened by video_id. hasUserInfo is set right
     * after the fetch starts and initVideo reads it only when the response arrives, so the
     * reloaded video also builds the card bar. Other sources only build the card bar.
     */
    private void userReceive() {
        if(!hasUserInfo) {
            if (videoId != null) {
                initVideoId();
            } else {
                initCardView();
            }
            hasUserInfo=true;
        }
    }

    /**
     * Registered in initView for Constants.ACTION_USER_LOAD.
     */
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            userReceive();
        }
    };

    /**
     * Message code used both by the handler and by playVideo to restart the refresh chain.
     */
    public static final int ACTION_REFRESH_SEEKBAR = 0x66;

    private static final String TAG = "ExportVideoActivity";
    /**
     * Request code for the question dialog; onActivityResult does not check it.
     */
    private static final int REQUEST_QUESTIONDIALOGACTIVITY = 1000;
}
