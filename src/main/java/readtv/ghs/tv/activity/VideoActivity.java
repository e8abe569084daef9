/*
 * Plays a live TV channel full screen and lets the remote switch channels through a popup menu.
 * The channel list is fetched over HTTP and parsed with Gson. It is fetched again after the number
 * of seconds in the response's Cache-Control max-age. List refresh, menu display, channel
 * selection and channel change all run as messages on one handler. The chosen channel's first live
 * stream URI is played, and the current product's shopping card state is fetched and drawn on the
 * player's bar. The centre key then opens a card dialog or a no-money dialog. Each stop of
 * playback sends a view log with start and end times, and each channel change also reports watch
 * time to analytics. When the network drops, playback stops after a 10 s recheck; when it returns,
 * the saved stream URI is played again.
 */
package readtv.ghs.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.App;
import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.Channel;
import readtv.ghs.tv.model.CurrentProgram;
import readtv.ghs.tv.model.Product;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.player.BasePlayer;
import readtv.ghs.tv.player.Player;
import readtv.ghs.tv.url.VideoUriUtil;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.RewardRuleUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.variant.Variant;
import readtv.ghs.tv.widget.Dialog.CardBuyDialogBuilder;
import readtv.ghs.tv.widget.Dialog.CardBuySuccessDialog;
import readtv.ghs.tv.widget.Dialog.CardNoMoneyDialog;
import readtv.ghs.tv.widget.MenuPopupWindow;
import readtv.ghs.tv.widget.RemoteView;
import readtv.ghs.tv.widget.SendRedPacketView;

/**
 * Shared state ties the pieces together: chanelList and chanelPos pick a channel, channel is the
 * one playing, and the two card fields decide what the centre key does.
 */
public class VideoActivity extends BaseActivity implements BasePlayer.OnPlayerListener {

    private Gson gson = new Gson();
    private Player mPlayer;
    private Channel channel;
    /**
     * Replaced on each successful fetch. chanelPos indexes into it and is mirrored in the static
     * MenuPopupWindow.position.
     */
    private ArrayList<Channel> chanelList;
    /**
     * Starts at 0, so the first channel plays when no id matches.
     */
    private int chanelPos;
    private MenuPopupWindow chanelPopupWindow;

    /**
     * Message codes for the handler below. ACTION_REFRESH_INFO is posted with a delay of maxAge to
     * fetch the list again without switching channel.
     */
    public static final int ACTION_REFRESH_INFO = 101;
    public static final int ACTION_SHOW_MENU = 102;
    public static final int ACTION_GET_CHANEL = 103;
    public static final int ACTION_CHANGE_CHANEL = 105;
    /**
     * -1 means no channel_id extra was given, and then getChanel does not search. -2 means the
     * extra was not a number; it is still searched for, so it only matches a channel whose id is
     * -2.
     */
    private int id = -1;

    private SendRedPacketView send;
    private static final String TAG = "VideoActivity";
    public static boolean isVisible;
    /**
     * When empty, back-press opens HomeActivity before finishing. It becomes empty only when a
     * channel_id is given without an exit_flag extra; the default "2" just finishes.
     */
    private String exitFlag = "2";
    /**
     * True between onResume and onPause.
     */
    public boolean isLife = false;
    /**
     * Set false when netWorkCon finds no active network, so that the next call with a network
     * resumes playback.
     */
    private boolean isNetWorkCon = true;
    /**
     * The last URI that playVideo accepted. onStart and network recovery play it again.
     */
    private String channelUri;

    /**
     * Created on the activity's thread at field init. The four actions therefore run there in
     * posting order, including those posted from the HTTP callback.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // isPushPlay false: a timed refresh only updates card info and keeps the playing
                // channel.
                case ACTION_REFRESH_INFO:
                    getChannelList(false);
                    break;
                case ACTION_SHOW_MENU:
                    // The menu is handed the current list every time it opens, so it shows the
                    // latest fetch.
                    chanelPopupWindow.setChanelList(chanelList);
                    chanelPopupWindow.createMenu();
                    break;
                case ACTION_GET_CHANEL:
                    getChanel();
                    break;
                case ACTION_CHANGE_CHANEL:
                    changeChanel();
                    break;
            }
        }
    };
    /**
     * Formatted server-time strings sent in the channel view log by stopVideo.
     */
    private String started_at;
    private String ended_at;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Exists only while the guide preference is true (default true). After a fetch, the channel
     * menu is opened only when this view exists and is not showing.
     */
    private RemoteView remoteView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_video);
        started_at = format.format(new Date(TimeUtil.getInstance().getWebTimeLong()));
        String channelId = getIntent().getStringExtra("channel_id");
        String flag = getIntent().getStringExtra("exit_flag");
        // The receivers are only registered when a channel id is present. onDestroy unregisters
        // them and swallows the exception thrown when they were never registered.
        if (!StringUtil.isNullOrEmpty(channelId)) {
            if (StringUtil.isNullOrEmpty(flag)) {
                exitFlag = "";
            }
            try {
                // Parsing is the first step in the try, so a non-numeric id throws before either
                // receiver is registered.
                id = Integer.parseInt(channelId);
                IntentFilter intentFilter = new IntentFilter(Constants.ACTION_USER_LOAD);
                registerReceiver(userReceiver, intentFilter);
                // Until video data has loaded, the list is fetched when the ACTION_VIDEO_LOAD
                // broadcast arrives; otherwise it is fetched right away.
                if (!App.hasLoadVideo) {
                    IntentFilter intentFilter1 = new IntentFilter(Constants.ACTION_VIDEO_LOAD);
                    registerReceiver(channelReceiver, intentFilter1);

                }
                else {
                    getChannelList(true);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                id = -2;
            }
        }
        if (PreferencesManager.getInstance().getBoolean(RemoteView.IS_SHOW_REMOTE_GUIDE, true)) {
            remoteView = new RemoteView(this);
            remoteView.initView();
        }

        mPlayer = (Player) findViewById(R.id.player);
        //初始化抢红包
        send = (SendRedPacketView) findViewById(R.id.send);
        send.getRedPackageRule();
        chanelPopupWindow = new MenuPopupWindow(this);
        // The menu's selected row is static; it starts at this screen's chanelPos.
        MenuPopupWindow.position = chanelPos;
        // Runs whether or not a fetch was started above. Each successful fetch posts
        // ACTION_GET_CHANEL.
        getChannelList(true);
        // Static flag shared with SendRedPacketView. playVideo sets it true and stopVideo sets it
        // false.
        SendRedPacketView.canShow = true;
    }

    @Override
    public void initListener() {
        chanelPopupWindow.setOnItemClickListener(new MenuPopupWindow.OnItemClickListener() {
            @Override
            public void onSelect(int position) {
                // Picking the row that is already playing does nothing. Another row updates
                // chanelPos and posts the change through the handler.
                if (chanelPos != position) {
                    chanelPos = position;
                    handler.sendEmptyMessage(ACTION_CHANGE_CHANEL);
                }
            }
        });

        // Clicking the player opens the channel menu, the same as D-pad up or down.
        mPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(ACTION_SHOW_MENU);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with onStop, which stops and logs playback, so coming back to the activity
        // restarts the last stream. Before any stream was chosen, playback starts later from
        // getChanel.
        playVideo(channelUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isLife = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isLife = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isHide true also makes stopVideo pass true to setReward when a reward rule exists.
        stopVideo(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the pending delayed list refresh and the 10 s network check so neither runs after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        builder = null;
        if (send != null) {
            send.onDestroy();
            send = null;
        }
        // channelReceiver is registered only when video data had not loaded. The second call can
        // therefore throw after the first one succeeded.
        try {
            unregisterReceiver(userReceiver);
            unregisterReceiver(channelReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "VodVideoActivity is destroyed.");
    }

    @Override
    public void onBackPressed() {
        // Stopping first sends the channel view log before the screen is left.
        stopVideo(true);
        if(StringUtil.isNullOrEmpty(exitFlag)){
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // super.onKeyDown runs for every key after this switch, so handled keys still reach the
        // base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                handler.sendEmptyMessage(ACTION_SHOW_MENU);
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // The centre key checks in order: a card entry shows the success dialog and logs
                // prompt_status 2. Otherwise a card rule opens the builder's dialog. Otherwise the
                // no-card branch runs.
                if (shopingCardEntry != null) {
                    // The success dialog's dismiss requests the card list again through builder.
                    // builder exists here because only its listener sets shopingCardEntry.
                    new CardBuySuccessDialog(this, shopingCardEntry, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            //建议拉取一次新的购物卡列表
                            builder.getShoppingCard();
                        }
                    }).show();
                    FormBody.Builder formBuilder = DataStatisticsTools.getInstance(this).getFormBodyBuilder();
                    formBuilder.add("prompt_status", "2").add("prompt_content", "提示使用");
                    DataStatisticsTools.getInstance(this).dataStatistics(DataStatisticsTools.SHOPPING_CARD_PROMPT_MSG, formBuilder);
                } else if (shoppingCardRule != null) {
                    LogUtil.i(TAG, "Request builder.create()");
                    builder.create();
                } else {
                    // The no-money dialog needs a product priced above the stored fund. For
                    // example, fund 50 and price 80 shows it, while fund 100 does not. Status 3 is
                    // logged in either case.
                    CurrentProgram currentProgram = channel != null ? channel.getCurrent_program() : null;
                    if (currentProgram != null && currentProgram.getProduct() != null && PreferencesManager.getInstance().getFund() < currentProgram.getProduct().getPrice()) {
                        new CardNoMoneyDialog(this, null).show();
                        LogUtil.i(TAG, "No shopping card can use!");
                    }
                    FormBody.Builder builder = DataStatisticsTools.getInstance(this).getFormBodyBuilder();
                    builder.add("prompt_status", "3").add("prompt_content", "提示没钱");
                    DataStatisticsTools.getInstance(this).dataStatistics(DataStatisticsTools.SHOPPING_CARD_PROMPT_MSG, builder);
                }
                break;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Acts only when the player is not already playing and the URI is non-empty, so a switch must
     * stop first. The URI is kept for onStart and network recovery.
     */
    public void playVideo(String uri) {
        if (mPlayer != null && !mPlayer.hasStartPlay() && !StringUtil.isNullOrEmpty(uri)) {
            channelUri = uri;
            // Each channel's view log starts when its playback starts.
            started_at = format.format(new Date(TimeUtil.getInstance().getWebTimeLong()));
            mPlayer.setVideoPath(uri);
            mPlayer.play();
            if (RewardRuleUtil.getInstance().isHasReward()) {
                // Called with false here. stopVideo calls it with true when hiding.
                mPlayer.setReward(Constants.screenWidth, false);
            }
            SendRedPacketView.canShow = true;
        }
    }

    /**
     * The view log is sent only when the player was playing. It reads channel, which playback
     * always follows because a stream is only played after a channel is chosen.
     */
    public void stopVideo(boolean isHide) {
        if (mPlayer != null && mPlayer.hasStartPlay()) {
            mPlayer.stop();
            ended_at = format.format(new Date(TimeUtil.getInstance().getWebTimeLong()));
            SendRedPacketView.canShow = false;
            DataStatisticsTools tools = DataStatisticsTools.getInstance(this);
            FormBody.Builder builder = tools.getFormBodyBuilder().add("channel_id", String.valueOf(channel.getId())).add("channel_name", String.valueOf(channel.getName())).add("started_at", started_at).add("ended_at", ended_at);
            // Product fields are added only when the current program carries a product.
            if (channel.getCurrent_program() != null && channel.getCurrent_program().getProduct() != null) {
                builder.add("product_sku", String.valueOf(channel.getCurrent_program().getProduct().getSku())).add("product_name", String.valueOf(channel.getCurrent_program().getProduct().getName())).add("product_price", String.valueOf(channel.getCurrent_program().getProduct().getPrice()));
            }
            tools.dataStatistics(DataStatisticsTools.CHANNEL_VIEW_LOG, builder);
        }
        // Runs even when nothing was playing, so a hide request always reaches the reward display.
        if (isHide && RewardRuleUtil.getInstance().isHasReward()) {
            mPlayer.setReward(Constants.screenWidth, true);
        }
    }

    @Override
    public void onVideoError(int errorType) {

    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoEnd() {

    }

    @Override
    public void onCacheStart() {

    }

    @Override
    public void onCacheEnd() {

    }

    /**
     * Milliseconds between list fetches. It stays 0 until a header supplies a number, and while it
     * is 0 no refresh is scheduled.
     */
    private long maxAge;

    /**
     * This only acts when the list holds at least one channel.
     */
    public void getChanel() {
        // With an id, the list is searched by channel id: ids [5, 9, 12] and id 9 give chanelPos
        // 1. With no match, chanelPos keeps its value.
        if (chanelList != null && chanelList.size() > 0) {
            if (id != -1) {
                for (int i = 0; i < chanelList.size(); i++) {
                    if (id == chanelList.get(i).getId()) {
                        chanelPos = i;
                        MenuPopupWindow.position = chanelPos;
                        break;
                    }
                }
            }
            channel = chanelList.get(chanelPos);
            if (channel != null) {
                if (channel.getLogo() != null) {
                    mPlayer.setLogo(channel.getLogo().getUri());
                }
                ArrayList<String> liveStreamUris = channel.getLive_stream_uris();
                if (liveStreamUris != null && liveStreamUris.size() > 0) {
                    playVideo(liveStreamUris.get(0));
                }
                // A named program triggers the card lookup and is remembered for the
                // programInterval event; otherwise the bar is cleared.
                if (channel != null && channel.getCurrent_program() != null && channel.getCurrent_program().getName() != null) {
                    getShoppingCardInfo();
                    currentProgram = channel.getCurrent_program().getName();
                } else {
                    mPlayer.setBar(null, null, null, null, Constants.screenWidth);
                }
                // Watch time for the programInterval event is measured from here by onEvent.
                startWatchTime = System.currentTimeMillis();
                // The try also catches the NullPointerException thrown when the channel has no
                // current program.
                try {
                    MobclickAgent.onEvent(VideoActivity.this, "product", channel.getCurrent_program().getName());
                    MobclickAgent.onEvent(VideoActivity.this, "channelName", channel.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.i(TAG, "exception-- MobclickAgent--getChanel");
                }
            }
        }
    }

    /**
     * A new builder is made for each product price. The rule and entry are set only by its
     * listener and are cleared together.
     */
    private CardBuyDialogBuilder builder;
    private ShoppingCardRule shoppingCardRule;
    private ShoppingCardEntry shopingCardEntry;

    /**
     * Builds a new card dialog builder for the current product's price and requests cards. The
     * listener stores the rule or entry and redraws the bar. Without a product, the card state is
     * dropped and the bar redrawn.
     */
    private void getShoppingCardInfo() {
        LogUtil.i(TAG, "getShoppingCardInfo");
        if (channel != null && channel.getCurrent_program() != null) {
            final Product product = channel.getCurrent_program().getProduct();
            if (product != null) {
                // Dismissing the builder's dialog requests the cards again. This runs the listener
                // below, which redraws the bar.
                builder = new CardBuyDialogBuilder(this, product.getPrice(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        builder.getShoppingCard();
                        LogUtil.i(TAG, "getShoppingCardInfo DialogInterface.OnDismissListener onDismiss");
                    }
                });

                builder.setOnGetCardListener(new CardBuyDialogBuilder.OnGetCardListener() {
                    @Override
                    public void onGetCard(ShoppingCardRule scr, ShoppingCardEntry sc) {
                        // Both are cleared first, so a response with neither value drops the
                        // previous card state.
                        shoppingCardRule = null;
                        shopingCardEntry = null;

                        LogUtil.i(TAG, "Get card successful!--" + scr + "--" + sc);
                        if (scr != null) {
                            shoppingCardRule = scr;
                        }
                        if (sc != null) {
                            shopingCardEntry = sc;
                        }
                        if (sc == null && scr == null) {
                            mPlayer.setBar(null, product, null, null, Constants.screenWidth);
                        } else {
                            updateBar();
                        }
                    }
                });
                builder.getShoppingCard();
            }else {
                shoppingCardRule = null;
                shopingCardEntry = null;
                updateBar();
            }
        }
    }

    /**
     * Draws the bar with the product and any card state, or an empty bar when the channel has no
     * product.
     */
    public void updateBar() {
        if (mPlayer != null && channel != null && channel.getCurrent_program() != null && channel.getCurrent_program().getProduct() != null) {
            mPlayer.setBar(null, channel.getCurrent_program().getProduct(), shopingCardEntry, shoppingCardRule, Constants.screenWidth);
        } else {
            mPlayer.setBar(null, null, null, null, Constants.screenWidth);
        }
    }

    public void changeChanel() {
        // The old stream must be stopped (and logged) first, or playVideo would ignore the new URI
        // while the player is still playing. false leaves the reward display as it is.
        stopVideo(false);
        if (chanelList != null && chanelList.size() > chanelPos && chanelList.get(chanelPos) != null) {
            channel = chanelList.get(chanelPos);
            if (channel != null) {
                // A program without a product still goes through getShoppingCardInfo, which clears
                // the card state and redraws the bar.
                if (channel.getCurrent_program() != null) {
                    getShoppingCardInfo();
                }else {
                    shoppingCardRule = null;
                    shopingCardEntry = null;
                    mPlayer.setBar(null, null, null, null, Constants.screenWidth);
                }
            }
            if (channel.getLogo() != null) {
                mPlayer.setLogo(channel.getLogo().getUri());
            } else {
                // An empty logo replaces the previous channel's logo.
                mPlayer.setLogo("");
            }
            if (channel.getLive_stream_uris() != null && channel.getLive_stream_uris().size() > 0) {
                playVideo(channel.getLive_stream_uris().get(0));
            }
            // Reports watch time on the previous program before the timer restarts.
            onEvent();
            try {
                MobclickAgent.onEvent(VideoActivity.this, "product", channel.getCurrent_program().getName());
                MobclickAgent.onEvent(VideoActivity.this, "channelName", channel.getName());
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i(TAG, "exception--MobclickAgent--changeChanel");
            }
            Variant.getInstance().play(this, channel.getId() + "");
        }
    }

    /**
     * 获取电视台列表
     */
    private void getChannelList(final boolean isPushPlay) {
        // The URL comes from VideoUriUtil, or from the saved preference when that is empty.
        // Network failure only shows a toast and sends an analytics event.
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String channelUrl = VideoUriUtil.getChannel();
        if (StringUtil.isNullOrEmpty(channelUrl)) {
            channelUrl = PreferencesManager.getInstance().getString(VideoUriUtil.channel, "");
        }
        client.get(channelUrl, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧");
                //发送HTTP异常检测
                MobclickAgent.onEvent(VideoActivity.this, "exceptionHTTP");
            }

            @Override
            public void onSuccess(String str, Headers headers, Response response) {
                // Skips all work once isDestroyed is set.
                if (!isDestroyed) {
                    if (response.isSuccessful()) {
                        // max-age is taken from the first Cache-Control directive. For example,
                        // "max-age=300, public" gives "300", so maxAge is 300000 ms and the list
                        // is fetched again after 5 minutes. Without the header, or when the first
                        // directive has no number (such as "no-cache"), the previous maxAge stays.
                        String header = headers.get("Cache-Control");
                        if (!StringUtil.isNullOrEmpty(header)) {
                            String[] headerValues = header.split(",");
                            String time = headerValues[0].substring(headerValues[0].indexOf("=") + 1);
                            try {
                                maxAge = (Long.parseLong(time) * 1000);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        // The hasMessages check keeps at most one refresh pending. A fetch started
                        // by that refresh finds the message already consumed and schedules the
                        // next one.
                        if (maxAge > 0 && !handler.hasMessages(ACTION_REFRESH_INFO)) {
                            handler.sendEmptyMessageDelayed(ACTION_REFRESH_INFO, maxAge);
                        }
                        Type type = new TypeToken<ArrayList<Channel>>() {
                        }.getType();
                        if (chanelList != null) {
                            chanelList.clear();
                        }
                        // A null result or an empty list leaves the screen unchanged.
                        chanelList = gson.fromJson(str, type);
                        if (chanelList != null && chanelList.size() > 0) {
                            // With isPushPlay true, a channel is chosen and played, and the menu
                            // may open. Without it, only the card info for the channel already
                            // playing is fetched again; channel is not reassigned from the new
                            // list.
                            if (isPushPlay) {
                                handler.sendEmptyMessage(ACTION_GET_CHANEL);
                                if (remoteView != null && !remoteView.isShowing()) {
                                    handler.sendEmptyMessage(ACTION_SHOW_MENU);
                                }
                            } else {
                                getShoppingCardInfo();
                            }
                        }
                    } else {
                        //发送HTTP异常检测
                        MobclickAgent.onEvent(VideoActivity.this, "exceptionHTTP");
                    }
                }
            }
        });
    }

    private long startWatchTime;
    /**
     * In seconds; shorter watches are not reported.
     */
    private static final long minTime = 60;
    private String currentProgram;

    private void onEvent() {
        // The elapsed milliseconds are turned into whole seconds. For example, 90,500 ms gives 90,
        // which is over 60 and is reported with value 90; 45 s is dropped.
        int intervalTime = (int) (System.currentTimeMillis() - startWatchTime) / 1000;
        if (intervalTime > minTime) {
            Map<String, String> albumMap = new HashMap<>();
            albumMap.put("programName", currentProgram);
            MobclickAgent.onEventValue(VideoActivity.this, "programInterval", albumMap, intervalTime);
        }

        // Records the newly chosen channel's program name for the next report.
        if (chanelList != null && chanelList.size() > chanelPos && chanelList.get(chanelPos) != null && chanelList.get(chanelPos).getCurrent_program() != null && chanelList.get(chanelPos).getCurrent_program().getName() != null) {
            currentProgram = chanelList.get(chanelPos).getCurrent_program().getName();
        }
        startWatchTime = System.currentTimeMillis();
    }

    @Override
    public void netWorkCon() {
        super.netWorkCon();
        final ConnectivityManager connectMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkinfo = connectMgr.getActiveNetworkInfo();
        if (networkinfo == null) {
            ToastUtils.showToast("网络不给力~");
            isNetWorkCon = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectMgr.getActiveNetworkInfo() == null) {
                        stopVideo(true);
                    }
                }
            }, 10000L);
        }
        if (!isNetWorkCon && networkinfo != null) {
            if (mPlayer != null) {
                ToastUtils.showToast("网络已连接~");
                if (channelUri != null) {
                    playVideo(channelUri);
                } else {
                    finish();
                }
                // The connected mark is restored only when the player exists.
                isNetWorkCon = true;
            }
        }
    }

    /**
     * Makes the user broadcast refresh card info only once per activity.
     */
    private boolean hasUserInfo;

    /**********************************************处理广播***************************************/
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            userReceive();
        }
    };

    private void userReceive() {
        if (!hasUserInfo) {
            getShoppingCardInfo();
            hasUserInfo = true;
        }
    }

    private BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            channelReceive();
        }
    };

    /**
     * Every channel broadcast fetches the list and plays a channel.
     */
    private void channelReceive() {
        getChannelList(true);
    }

}
