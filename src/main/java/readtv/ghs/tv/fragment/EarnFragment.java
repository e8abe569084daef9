/*
 * Shows a horizontally scrolling two-row grid of tiles and plays the current live channel inside
 * the header tiles while they are on screen. onCreate puts two placeholder header tiles at
 * positions 0 and 1, then starts getTile and getChannel. getTile appends server tiles after the
 * header, gives each a layout type from its size, and hands event tiles to initAdapterTile, which
 * hides and removes them on timers based on server time. getChannel stores the first channel,
 * reads Cache-Control max-age, and re-runs itself through the handler's ACTION_REFRESH_INFO
 * message. Playback needs both canPlay, set by scrolling, and isVisible, set by
 * setUserVisibleHint; it stops on onStop, tile clicks and lasting network loss.
 */
package readtv.ghs.tv.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.activity.SignInActivity;
import readtv.ghs.tv.activity.VideoActivity;
import readtv.ghs.tv.activity.VodVideoActivity;
import readtv.ghs.tv.activity.WeeklyTaskActivity;
import readtv.ghs.tv.activity.WelfareActivity;
import readtv.ghs.tv.adapter.EarnAdapter;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.Channel;
import readtv.ghs.tv.model.DrawVideo;
import readtv.ghs.tv.model.EventEntry;
import readtv.ghs.tv.model.Product;
import readtv.ghs.tv.model.QuestionEntry;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.model.Tile;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.url.VideoUriUtil;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.util.GetShoppingCardRuleTask;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.variant.Variant;
import readtv.ghs.tv.widget.Dialog.CardBuyDialogBuilder;
import readtv.ghs.tv.widget.FocusCardView;
import readtv.ghs.tv.widget.MRecyclerView;

public class EarnFragment extends BaseFragment {
    public static final String TAG = "EarnFragment";
    private View earnView;
    /**
     * Message id handled by the handler below by calling getChannel(false), so a message sent with
     * a maxAge delay refreshes the channel.
     */
    private int ACTION_REFRESH_INFO = 151;
    private Gson gson = new Gson();
    /**
     * Shared with the adapter through setTiles. Indices 0 and 1 always hold the header
     * placeholders and server tiles start at index 2, which is why tileClickStatistics subtracts
     * 2.
     */
    private ArrayList<Tile> tiles = new ArrayList<>();
    /**
     * Request codes checked in onActivityResult: a welfare result re-counts welfare chances, a
     * video result reloads the channel.
     */
    public static final int WELFARE_RESULT_CODE = 152;
    public static final int VIDEO_RESULT_CODE = 153;
    private MRecyclerView earnTile;
    private StaggeredGridLayoutManager layoutManager;
    private EarnAdapter earnAdapter;
    /**
     * isVisible mirrors setUserVisibleHint; canPlay is true only while the scroll listener or
     * scrollToPosition sees a header position first in view.
     */
    private boolean isVisible, canPlay;
    /**
     * Starts true, so a connectivity broadcast that arrives while online shows no toast and does
     * not restart playback.
     */
    private boolean isNetWorkCon = true;
    private Channel channel;
    /**
     * Milliseconds taken from the Cache-Control max-age of the channel response; it stays 0 until
     * such a header arrives, and then no refresh is scheduled.
     */
    private long maxAge;
    private CardBuyDialogBuilder builder;

    public static EarnFragment newInstance() {
        EarnFragment earnFragment = new EarnFragment();
        return earnFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header tiles get types 0 and 1 and are added before any request starts, so fetched
        // tiles are always appended behind them.
        Tile tile = new Tile();
        tile.setType(0);
        tiles.add(0, tile);
        Tile tile1 = new Tile();
        tile1.setType(1);
        tiles.add(1, tile1);
        getTile();
        getChannel(true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        earnView = inflater.inflate(R.layout.fragment_earn, container, false);
        // initListener uses earnAdapter, so it must run after initView creates it.
        initView();
        initListener();
        return earnView;
    }

    @Override
    protected void initData() {

    }

    public void initView() {
        earnTile = (MRecyclerView) earnView.findViewById(R.id.earn_tile);
        // Two spans in horizontal orientation lay the tiles out as two rows that scroll sideways.
        earnTile.setFocusTime(1000);
        earnTile.requestFocus();
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
        earnTile.setLayoutManager(layoutManager);
        earnAdapter = new EarnAdapter(getContext());
        earnAdapter.setTiles(tiles);
        earnTile.setAdapter(earnAdapter);
        // Runs after the adapter exists so the welfare count from the response has somewhere to
        // go.
        getWelfareNum();
    }

    public void initListener() {
        earnAdapter.setOnKeyListener(new EarnAdapter.OnKeyListener() {
            @Override
            public void onKey(View view, int keyCode, KeyEvent event, int position) {
                // Acts only on the key release of the D-pad center, so one press opens one screen;
                // playback is stopped before leaving.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    playStop();
                    // Header positions dispatch on the clicked view's id, because the header holds
                    // several targets; other positions open the tile's content and log the hit.
                    if (position == 0 || position == 1) {
                        intentTo(view);
                    } else {
                        intentToVod(position);

                        tileClickStatistics(position);
                    }
                }

            }
        });
        earnAdapter.setOnClickListener(new EarnAdapter.OnClickListener() {
            @Override
            public void onClick(View view, int position) {
                playStop();
                if (position == 0 || position == 1) {
                    intentTo(view);
                } else {
                    intentToVod(position);
                    tileClickStatistics(position);
                }
            }
        });
        earnTile.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    // One first-visible position is returned per span; only span 0 is checked. A
                    // value of 0 or 1 means the header is in view, and whether scrolling starts
                    // playback depends on the variant's canScrollPlay.
                    int[] firstPosition = layoutManager.findFirstVisibleItemPositions(null);
                    if (firstPosition != null && firstPosition.length > 0 && (firstPosition[0] == 0 || firstPosition[0] == 1)) {
                        canPlay = true;
                        if (Variant.getInstance().canScrollPlay())
                            playStart();
                        else
                            playStop();
                    } else {
                        canPlay = false;
                        playStop();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }


    /**
     * Video and welfare screens use startActivityForResult so onActivityResult can refresh the
     * channel or the welfare count; the task and sign-in screens return with no refresh. An id not
     * listed does nothing.
     */
    public void intentTo(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.earn_video:
                intent.setClass(getContext(), VideoActivity.class);
                startActivityForResult(intent, VIDEO_RESULT_CODE);
                break;
            case R.id.earn_welfare:
                intent.setClass(getContext(), WelfareActivity.class);
                startActivityForResult(intent, WELFARE_RESULT_CODE);
                break;
            case R.id.earn_task:
                intent.setClass(getContext(), WeeklyTaskActivity.class);
                intent.putExtra("tiles", tiles);
                startActivity(intent);
                break;
            case R.id.earn_signin:
                intent.setClass(getContext(), SignInActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * The first non-null of event, category and video decides the extras; a video tile also passes
     * the whole list and its own index. A tile with none of these shows a toast and opens nothing.
     */
    public void intentToVod(int position) {
        Intent intent = new Intent(getContext(), VodVideoActivity.class);
        if (tiles.get(position).getEvent() != null) {
            intent.putExtra("eventUri", tiles.get(position).getEvent().getUri());
            startActivityForResult(intent, VIDEO_RESULT_CODE);
        } else if (tiles.get(position).getCatetory() != null) {
            intent.putExtra("id", tiles.get(position).getCatetory().getId());
            startActivityForResult(intent, VIDEO_RESULT_CODE);
        } else if (tiles.get(position).getVideo() != null) {
            intent.putExtra("tiles", tiles);
            intent.putExtra("tilePos", position);
            intent.putExtra("video", tiles.get(position).getVideo());
            startActivityForResult(intent, VIDEO_RESULT_CODE);
        } else {
            ToastUtils.showToast("请加载完毕后点击哦");
        }
    }

    public void playStart() {
        // All three conditions must hold; playStop below needs only the adapter, so stopping
        // always takes effect.
        if (earnAdapter != null && canPlay && isVisible) {
            earnAdapter.playStart();
        }
    }

    public void playStop() {
        if (earnAdapter != null) {
            earnAdapter.playStop();
        }
    }


    public void getTile() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        // The URL comes from the variant config, falling back to the copy kept in preferences
        // under VariantUriUtil.tiles.
        String url = VariantUriUtil.getTiles();
        if (StringUtil.isNullOrEmpty(url)) {
            url = PreferencesManager.getInstance().getString(VariantUriUtil.tiles, "");
        }
        client.get(url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("获取点播数据失败");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {

                if (response.isSuccessful()) {
                    // An anonymous TypeToken subclass keeps the generic element type that Gson
                    // needs to build Tile objects.
                    Type type = new TypeToken<ArrayList<Tile>>() {
                    }.getType();
                    ArrayList<Tile> ads = gson.fromJson(content, type);
                    // An empty or unparsable body leaves the list with just the header tiles.
                    if (ads == null || ads.size() == 0) {
                        return;
                    }
                    for (int i = 0; i < ads.size(); i++) {
                        Tile ad = ads.get(i);
                        if (ad == null) {
                            // Removing the null shifts the next element into index i, so i is
                            // stepped back to visit it. For [A, null, B], B moves to index 1 and
                            // is still processed.
                            ads.remove(ad);
                            i--;
                        } else {
                            // tile type follows its rows x cols size
                            switch (ad.getRows()) {
                                // 1x1 gives type 2, 1x2 gives 3, 2x1 gives 4; any other size keeps
                                // the type the parsed tile already had.
                                case 1:
                                    if (ad.getCols() == 1) {
                                        ad.setType(2);
                                    } else if (ad.getCols() == 2) {
                                        ad.setType(3);
                                    }
                                    break;
                                case 2:
                                    if (ad.getCols() == 1) {
                                        ad.setType(4);
                                    }
                                    break;
                            }
                            if (ad.getVideo() != null) {
                                // The larger reward of the first two answers is added to the
                                // video's own reward. Answers of 5 and 8 with a base of 10 give
                                // 18. A missing question or fewer than two answers throws, is
                                // caught, and leaves only the base reward.
                                int maxReward = 0;
                                try {
                                    List<QuestionEntry.AnswersBean> answers = ad.getVideo().getQuestion().getAnswers();
                                    maxReward = answers.get(0).getReward() > answers.get(1).getReward() ? answers.get(0).getReward() : answers.get(1).getReward();
                                }catch (Exception e){
                                    LogUtil.i(TAG,"getTile setVideo maxReward exception");
                                    e.printStackTrace();
                                }
                                maxReward += ad.getVideo().getReward();
                                ad.getVideo().setMaxReward(maxReward);
                            }
                        }
                    }
                    tiles.addAll(ads);
                    // If the view is not built yet the tiles are still appended and reach the
                    // adapter through setTiles later, but event scheduling and card prices are
                    // applied only here.
                    if (earnAdapter != null) {
                        earnAdapter.notifyDataSetChanged();
                        initAdapterTile();
                        initCard();
                    }
                } else {
                    // A non-2xx response is only logged as an analytics event; the list is left as
                    // is.
                    MobclickAgent.onEvent(getActivity(), "exceptionHTTP");
                }
            }
        });
    }

    /**
     * The loop runs from the end so removing index i does not shift entries that are still to be
     * visited. Times are compared against TimeUtil's web time, not the device clock.
     */
    public void initAdapterTile() {
        long time = TimeUtil.getInstance().getWebTimeLong();
        for (int i = tiles.size() - 1; i >= 0; i--) {
            if (tiles.get(i).getEvent() != null) {
                final int finalI = i;
                final Tile eventTile = tiles.get(i);
                final EventEntry eventEntry = tiles.get(i).getEvent();
                long startTime = TimeUtil.getInstance().webTime2Long(eventEntry.getStarts_at());
                long endTime = TimeUtil.getInstance().webTime2Long(eventEntry.getEnds_at());
                // An event that has not started is taken out now and put back at the same index
                // (or at the end, if the list got shorter) after startTime - time ms. For example,
                // a start 30000 ms ahead re-adds it 30 s later.
                if (time < startTime) {
                    final Tile tile = tiles.get(i);
                    tiles.remove(i);
                    // Focus is requested again because the removed tile's view may have held it.
                    earnAdapter.notifyDataSetChanged();
                    earnTile.requestFocus();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tiles.add(Math.min(finalI, tiles.size()), tile);
                            earnAdapter.notifyDataSetChanged();
                        }
                    }, startTime - time);
                }

                // Removal is scheduled at endTime - time. An end time already past gives a
                // non-positive delay, so the removal runs on the next handler pass. The tile is
                // removed by identity, since other event tiles may have shifted its index by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tiles.remove(eventTile);
                        earnAdapter.notifyDataSetChanged();
                    }
                }, endTime - time);


            }
        }
        // Posted so the focus request runs after the adapter changes above have been laid out;
        // child 0 is the header.
        handler.post(new Runnable() {
            @Override
            public void run() {
                earnTile.getChildAt(0).requestFocus();
            }
        });
    }


    /**
     * 获得福利数量
     */
    private void getWelfareNum() {
        // Remaining chances are the configured daily maximum minus the number of entries in the
        // draw log. A maximum of 5 with 2 entries saves 3. Request failures are ignored.
        String url = DeviceUriUtil.getDraw_video_log();
        if (StringUtil.isNullOrEmpty(url)) {
            url = PreferencesManager.getInstance().getString("draw_video_log", "");
        }
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {

                if (response.isSuccessful()) {
                    Type type = new TypeToken<ArrayList<DrawVideo>>() {
                    }.getType();
                    ArrayList<DrawVideo> drawVideos = gson.fromJson(content, type);
                    if (drawVideos == null || drawVideos.size() < 0) {
                        return;
                    }
                    String num = VariantUriUtil.getMax_daily_draw_times();
                    if (StringUtil.isNullOrEmpty(num)) {
                        // Without a configured maximum, nothing is saved and the adapter keeps its
                        // old count.
                        return;
                    }
                    int welNum = Integer.parseInt(num);
                    int lastNum = welNum - drawVideos.size();

                    PreferencesManager.getInstance().saveInt("welfare_open_chance", lastNum);
                    if (earnAdapter != null) {
                        // The value is read back from preferences, so the adapter shows exactly
                        // what was stored.
                        earnAdapter.setWelfareNum(PreferencesManager.getInstance().getInt("welfare_open_chance", 0));
                    }
                }
            }
        });
    }

    /**
     * isPush is true only from onCreate, where playback starts once the channel is set; refreshes
     * and returns from video pass false and keep the current playback state.
     */
    private void getChannel(final boolean isPush) {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String url = VideoUriUtil.getChannel();
        if (StringUtil.isNullOrEmpty(url)) {
            url = PreferencesManager.getInstance().getString(VideoUriUtil.channel, "");
        }
        client.get(url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧");
                MobclickAgent.onEvent(getContext(), "exceptionHTTP");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    String cacheControl = headers.get("Cache-Control");
                    if (!StringUtil.isNullOrEmpty(cacheControl)) {
                        String[] temps = cacheControl.split(",");
                        // Takes the number of the max-age part, wherever it stands. For example,
                        // "max-age=60, public" and "public, max-age=60" give 60, stored as 60000
                        // ms; a header without max-age leaves maxAge as it was.
                        for (String temp : temps) {
                            if (temp.trim().startsWith("max-age=")) {
                                String maxAge = temp.trim().substring("max-age=".length());
                                long age = Long.parseLong(maxAge);
                                EarnFragment.this.maxAge = age * 1000;
                            }
                        }
                    }
                    Type type = new TypeToken<ArrayList<Channel>>() {
                    }.getType();
                    ArrayList<Channel> chanelList = gson.fromJson(content, type);
                    if (chanelList == null || chanelList.size() <= 0) {
                        return;
                    }
                    // Only the first channel in the list is used.
                    channel = chanelList.get(0);
                    // If the response comes before the view, the view and listeners are set up
                    // here so the calls below have an adapter.
                    if (earnAdapter == null) {
                        initView();
                        initListener();
                    }
                    earnAdapter.setChannel(channel);
                    if (isPush)
                        playStart();
                    // With a current program the bar is filled from the shopping card lookup;
                    // without one it is cleared to nulls with the size from R.dimen._1138.
                    if (channel.getCurrent_program() != null) {
                        getShoppingCardInfo();
                    } else {
                        earnAdapter.setBar(null, null, null, (int) getContext().getResources().getDimension(R.dimen._1138));
                    }

                    // hasMessages keeps at most one refresh pending. The refresh itself comes back
                    // here after its message is delivered, so a max-age of 60 repeats the request
                    // every 60000 ms.
                    if (maxAge > 0 && !handler.hasMessages(ACTION_REFRESH_INFO)) {
                        handler.sendEmptyMessageDelayed(ACTION_REFRESH_INFO, maxAge);
                    }
                } else {
                    MobclickAgent.onEvent(getContext(), "exceptionHTTP");
                }
            }
        });
    }

    /**
     * A CardBuyDialogBuilder for the product price looks up the card asynchronously; its listener
     * fills the bar with the rule and entry, reading the product from channel when the callback
     * runs. A program without a product clears the bar.
     */
    private void getShoppingCardInfo() {
        if (channel == null || channel.getCurrent_program() == null) {
            earnAdapter.setBar(null, null, null, (int) getContext().getResources().getDimension(R.dimen._1138));
            return;
        }
        Product product = channel.getCurrent_program().getProduct();
        if (product != null) {
            builder = new CardBuyDialogBuilder(getActivity(), product.getPrice(), null);
            builder.setOnGetCardListener(new CardBuyDialogBuilder.OnGetCardListener() {
                @Override
                public void onGetCard(ShoppingCardRule shoppingCardRule, ShoppingCardEntry shoppingCardEntry) {
                    earnAdapter.setBar(channel.getCurrent_program().getProduct(), shoppingCardEntry, shoppingCardRule, (int) getContext().getResources().getDimension(R.dimen._1138));
                }
            });
            builder.getShoppingCard();
        } else {
            earnAdapter.setBar(null, null, null, (int) getContext().getResources().getDimension(R.dimen._1138));
        }
    }

    private void initCard() {
        try {
            // The list is replaced by the one the task returns; on an exception it is logged and
            // tiles keeps its previous contents.
            tiles = (ArrayList<Tile>) GetShoppingCardRuleTask.getInstance().getShoppingCardRulePrice(tiles);
            earnAdapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
            LogUtil.i(TAG,"home tile getShoppingCard exception");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Playback follows onStart and onStop, while the network receiver follows onResume and
        // onPause.
        playStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        registerReceiver(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        playStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the pending refresh message and every posted event add, event removal and network
        // recheck, so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WELFARE_RESULT_CODE) {
            getWelfareNum();
        } else if (requestCode == VIDEO_RESULT_CODE) {
            getChannel(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Any hide, or a show while the header is scrolled away, stops playback.
        isVisible = isVisibleToUser;
        if (isVisibleToUser && canPlay) {
            playStart();
        } else {
            playStop();
        }
    }

    /**
     * Uses the looper of the thread that creates the fragment; it carries refresh messages and
     * every delayed runnable in this class.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ACTION_REFRESH_INFO) {
                getChannel(false);
            }
        }
    };

    /**
     * Exceptions, such as unregistering a receiver that is not registered, are caught and logged
     * so lifecycle calls never fail here.
     */
    private void registerReceiver(boolean isRegister) {
        try {
            IntentFilter networkFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            if (isRegister) {
                getContext().registerReceiver(networkReceiver, networkFilter);
            } else {
                getContext().unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "error to register receiver");
        }
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final ConnectivityManager connectMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
            // On loss, the flag is cleared at once but playback stops only if there is still no
            // network 10000 ms later, so a brief drop does not interrupt the video.
            if (networkInfo == null) {
                ToastUtils.showToast("网络不给力~");
                isNetWorkCon = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NetworkInfo newWorkInfo = connectMgr.getActiveNetworkInfo();
                        if (newWorkInfo == null) {
                            playStop();
                        }
                    }
                }, 10000);
            }
            // Reconnection is acted on only after a loss was seen, so repeated connected
            // broadcasts restart playback once.
            if (!isNetWorkCon && networkInfo != null) {
                ToastUtils.showToast("网络已连接~");
                playStart();
                isNetWorkCon = true;
            }
        }

    };

    /**
     * The type is chosen in the order video, event, category, and stays empty if the tile has
     * none. The header offset is removed, so position 5 is logged as 3.
     */
    private void tileClickStatistics(int position) {
        String type = "";
        if (tiles.get(position).getVideo() != null) {
            type = "video";
        } else if (tiles.get(position).getEvent() != null) {
            type = "event";
        } else if (tiles.get(position).getCatetory() != null) {
            type = "category";
        }
        position -= 2;
        DataStatisticsTools statisticsTools = DataStatisticsTools.getInstance(getContext());
        FormBody.Builder formBuilder = statisticsTools.getFormBodyBuilder();
        formBuilder.add("position", position + "").add("type", type);
        statisticsTools.dataStatistics(DataStatisticsTools.TILE_HIT_LOG, formBuilder);
    }


    @Override
    public boolean findNextTargetDown() {
        //下落到子列表的时候屏蔽掉
        //当前焦点
        View view = layoutManager != null ? layoutManager.getFocusedChild() : null;
        if (layoutManager != null && view != null) {
            if (view instanceof FocusCardView && (((FocusCardView) view).getType() == 1 || ((FocusCardView) view).getType() == 4)) {
                return false;
            } else if (view instanceof LinearLayout) {
                View focusedChild = ((LinearLayout) view).getFocusedChild();
                View nextFocus = focusedChild.focusSearch(View.FOCUS_DOWN);
                if (!(nextFocus instanceof FocusCardView)) {
                    return false;
                }
            } else {
                View nextFocus = view.focusSearch(View.FOCUS_DOWN);
                if (!(nextFocus instanceof FocusCardView)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean findNextTargetLeft() {

        return false;
    }

    @Override
    public boolean findNextTargetUp() {
        //可能从子item的按钮到item 了
        //当前焦点
        View view = layoutManager != null ? layoutManager.getFocusedChild() : null;
        if (layoutManager != null && view != null) {

            View nextFocus = view.focusSearch(View.FOCUS_UP);
            if (view instanceof FocusCardView && (((FocusCardView) view).getType() == 1 || ((FocusCardView) view).getType() == 4)) {
                return false;
            } else if (view instanceof LinearLayout) {
                View focusedChild = ((LinearLayout) view).getFocusedChild();
                View childNextFocus = focusedChild.focusSearch(View.FOCUS_UP);
                if (!(childNextFocus instanceof FocusCardView)) {
                    return false;
                }
            } else {
                if (!(nextFocus instanceof FocusCardView)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean findNextTargetRight() {
        return false;
    }

    @Override
    public void scrollToPosition(int position) {

        if (earnAdapter != null) {
            if (position == 100) {
                position = tiles.size() - 1;
            }
            earnTile.setSavePosition(position);
            layoutManager.scrollToPosition(position);
            if (position == 0) {
                if (earnAdapter != null && isVisible) {
                    earnTile.getChildAt(0).requestFocus();
                    canPlay = true;
                    playStart();
                }
            }
        }
    }
}
