/*
 * Shows two weekly reward tasks, one counting watched on-demand videos and one counting TV viewing
 * time, and lets the user claim a reward or go watch. Loading is a chain of three GET requests
 * (task settings, this week's stats, this week's claim log), each started from the previous one's
 * success callback. Each step fills the two shared maps: entries tied to VOD_VIEW_COUNT go to the
 * vod map and everything else to the video map. Only after the log arrives are both cards drawn
 * and their flags set; clicks read those flags to claim by POST, open a player, or show a toast.
 * Returning from a player broadcasts a fund change and reruns the chain.
 */
package readtv.ghs.tv.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import readtv.ghs.tv.model.Tile;
import readtv.ghs.tv.model.WeeklyStatsEntry;
import readtv.ghs.tv.model.WeeklyTaskEntry;
import readtv.ghs.tv.model.WeeklyTaskLogEntry;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.FocusCardView;

public class WeeklyTaskActivity extends BaseActivity {

    private static final String TAG = "WeeklyTaskActivity";
    /**
     * Request codes for the two players; onActivityResult matches either one to refresh the fund
     * display and reload the tasks.
     */
    public static final int REQUESTCODE_VODVIDEOACTIVITY = 1000;
    public static final int REQUESTCODE_VIDEOACTIVITY = 1001;
    /**
     * Extra set to true when VodVideoActivity is opened from the first card.
     */
    public static final String INTENT_FROM_WEEKLYTASK = "INTENT_FROM_WEEKLYTASK";

    private FocusCardView fcvTask1;
    private FocusCardView fcvTask2;

    private TextView tvReward1;
    private TextView tvGoal1;
    private TextView tvNumber1;
    private TextView tvTip1;

    private TextView tvReward2;
    private TextView tvGoal2;
    private TextView tvNumber2;
    private TextView tvTip2;

    /**
     * Card state set by setVodTaskData and setVideoTaskData: 0 means claimed this week, 1 means
     * the goal is met and the reward can be claimed, 2 means the goal is not yet met. The click
     * handler switches on it, and a successful claim sets it to 0.
     */
    private int vodWeeklyFlag = 0;
    private int videoWeeklyFlag = 0;

    /**
     * Per-task data keyed by the strings WeeklyTaskEntry, WeeklyStatsEntry and WeeklyTaskLogEntry.
     * requestWeeklyTask creates both maps fresh, and the stats and log requests add to them, so
     * those two must only run after it.
     */
    private Map<String, Object> mapVodWeeklyInfo;
    private Map<String, Object> mapVideoWeeklyInfo;
    /**
     * Tiles taken from the launching intent and passed on to VodVideoActivity.
     */
    private ArrayList<Tile> tiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_weekly_task);
        super.onCreate(savedInstanceState);

        // Starts the load chain; the card texts stay unset until its last step succeeds.
        requestWeeklyTask();
    }

    @Override
    public void initView() {
        titleController = new TitleController(this);
        titleController.titleEntrust(findViewById(R.id.top_hint));

        fcvTask1 = (FocusCardView) findViewById(R.id.fcv_task1);
        fcvTask2 = (FocusCardView) findViewById(R.id.fcv_task2);

        tvReward1 = (TextView) findViewById(R.id.tv_reward1);
        tvGoal1 = (TextView) findViewById(R.id.tv_goal1);
        tvNumber1 = (TextView) findViewById(R.id.tv_number1);
        tvTip1 = (TextView) findViewById(R.id.tv_tip1);

        tvReward2 = (TextView) findViewById(R.id.tv_reward2);
        tvGoal2 = (TextView) findViewById(R.id.tv_goal2);
        tvNumber2 = (TextView) findViewById(R.id.tv_number2);
        tvTip2 = (TextView) findViewById(R.id.tv_tip2);

        fcvTask1.setType(4);
        fcvTask2.setType(4);

        fcvTask1.requestFocus();

        tiles = getIntent().getParcelableArrayListExtra("tiles");
    }

    @Override
    public void initListener() {
        fcvTask1.setOnFocusChangeListener(cardFocusListener);
        fcvTask2.setOnFocusChangeListener(cardFocusListener);

        fcvTask1.setOnClickListener(onClickListener);
        fcvTask2.setOnClickListener(onClickListener);
    }

    /**
     * Grows the focused card to 1.06 and resets it when focus leaves; the reset animates from 1 to
     * 1, so the card snaps back at once instead of shrinking gradually.
     */
    private View.OnFocusChangeListener cardFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                scaleAnimRun(v, 1f, 1.06F);
            } else {
                scaleAnimRun(v, 1f, 1F);
            }
        }
    };

    //焦点动画
    private void scaleAnimRun(final View view, float fromScale, float toScale) {
        // Animates the view's "z" property over 100 ms and copies each animated value onto scaleX
        // and scaleY, so scale and z both move to the same number, for example from 1.0 to 1.06.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "z", fromScale, toScale).setDuration(100);
        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (float) animation.getAnimatedValue();
                view.setScaleX(cVal);
                view.setScaleY(cVal);
            }
        });
    }

    //设置ui
    private void setVodTaskData() {
        // The task entry is expected to be present; the stats and log entries are null when the
        // server sent none for this task.
        WeeklyTaskEntry weeklyTaskEntry = (WeeklyTaskEntry)mapVodWeeklyInfo.get("WeeklyTaskEntry");
        WeeklyTaskLogEntry weeklyTaskLogEntry = (WeeklyTaskLogEntry)mapVodWeeklyInfo.get("WeeklyTaskLogEntry");
        WeeklyStatsEntry weeklyStatsEntry = (WeeklyStatsEntry)mapVodWeeklyInfo.get("WeeklyStatsEntry");

        // The reward arrives in hundredths and is divided by 100 as a double, so 500 shows as
        // 将得到¥5.0零钱.
        tvReward1.setText("将得到¥" + weeklyTaskEntry.getReward() / 100D + "零钱");
        tvGoal1.setText("看视频超过" + weeklyTaskEntry.getGoal() + "个");
        // A goal above the watched count means not reached (flag 2). Otherwise a log entry from
        // this week means claimed (flag 0), and no entry means claimable (flag 1). For example,
        // goal 10 with value 10 counts as reached and, with no log entry, shows 领取奖励.
        if (weeklyStatsEntry != null) {
            if (weeklyTaskEntry.getGoal() > weeklyStatsEntry.getValue()) {
                tvTip1.setText("去看视频");
                vodWeeklyFlag = 2;
            } else if (weeklyTaskLogEntry != null) {
                tvTip1.setText("已经领取");
                vodWeeklyFlag = 0;
            } else {
                tvTip1.setText("领取奖励");
                vodWeeklyFlag = 1;
            }
            tvNumber1.setText("已观看" + weeklyStatsEntry.getValue() + "个视频");
        } else {
            tvTip1.setText("去看视频");
            vodWeeklyFlag = 2;
            tvNumber1.setText("已观看" + 0 + "个视频");
        }
    }

    //设置ui
    private void setVideoTaskData() {
        WeeklyTaskEntry weeklyTaskEntry = (WeeklyTaskEntry)mapVideoWeeklyInfo.get("WeeklyTaskEntry");
        WeeklyTaskLogEntry weeklyTaskLogEntry = (WeeklyTaskLogEntry)mapVideoWeeklyInfo.get("WeeklyTaskLogEntry");
        WeeklyStatsEntry weeklyStatsEntry = (WeeklyStatsEntry)mapVideoWeeklyInfo.get("WeeklyStatsEntry");

        tvReward2.setText("将得到¥" + weeklyTaskEntry.getReward() / 100D + "零钱");
        // For the TV task the goal and stats values are seconds, formatted by second2time. The
        // three-way flag choice below follows the same rules as the vod card.
        tvGoal2.setText("看电视超过" + second2time(weeklyTaskEntry.getGoal()));
        if (weeklyStatsEntry != null) {
            if (weeklyTaskEntry.getGoal() > weeklyStatsEntry.getValue()) {
                tvTip2.setText("去看电视");
                videoWeeklyFlag = 2;
            } else if (weeklyTaskLogEntry != null) {
                tvTip2.setText("已经领取");
                videoWeeklyFlag = 0;
            } else {
                tvTip2.setText("领取奖励");
                videoWeeklyFlag = 1;
            }
            tvNumber2.setText("已观看" + second2time(weeklyStatsEntry.getValue()));
        } else {
            tvTip2.setText("去看电视");
            videoWeeklyFlag = 2;
            // This zero is written with 分, not with the 分钟 or 小时 text that second2time produces.
            tvNumber2.setText("已观看" + 0 + "分");
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Until the tasks have loaded there is nothing to claim or watch for.
            if (mapVodWeeklyInfo == null || mapVideoWeeklyInfo == null) {
                return;
            }
            // Analytics form from the shared builder. position 0 or 1 names the card; is_completed
            // is 1 when the goal is met (claimed or claimable) and 0 when the user is sent off to
            // watch.
            FormBody.Builder builder = DataStatisticsTools.getInstance(WeeklyTaskActivity.this).getFormBodyBuilder();
            WeeklyTaskEntry weeklyTaskEntry;
            if (v.getId() == R.id.fcv_task1) {
                weeklyTaskEntry = (WeeklyTaskEntry)mapVodWeeklyInfo.get("WeeklyTaskEntry");
                builder.add("position", "0");
                switch (vodWeeklyFlag) {
                    case 0: //"已经领取"
                        ToastUtils.showToast("您已领取过奖励，不能重复领取！");
                        builder.add("is_completed", "1");
                        break;
                    case 1: //"领取奖励"
                        // The card switches to claimed only in the POST's success callback; until
                        // then the flag stays 1.
                        requestWeeklyTaskLogPost(weeklyTaskEntry.getId());
                        builder.add("is_completed", "1");
                        break;
                    case 2: //"去看视频"
                        // Opens the video player with the tiles and the from-weekly-task marker,
                        // then finishes this activity.
                        startActivityForResult(new Intent(WeeklyTaskActivity.this, VodVideoActivity.class)
                                .putExtra("tiles", tiles)
                                .putExtra(INTENT_FROM_WEEKLYTASK, true), REQUESTCODE_VODVIDEOACTIVITY);
                        builder.add("is_completed", "0");
                        finish();
                        break;
                }
            } else {
                weeklyTaskEntry = (WeeklyTaskEntry)mapVideoWeeklyInfo.get("WeeklyTaskEntry");
                builder.add("position", "1");
                switch (videoWeeklyFlag) {
                    case 0: //"已经领取"
                        ToastUtils.showToast("您已领取过奖励，不能重复领取！");
                        builder.add("is_completed", "1");
                        break;
                    case 1: //"领取奖励"
                        requestWeeklyTaskLogPost(weeklyTaskEntry.getId());
                        builder.add("is_completed", "1");
                        break;
                    case 2: //"去看电视"
                        startActivityForResult(new Intent(WeeklyTaskActivity.this, VideoActivity.class), REQUESTCODE_VIDEOACTIVITY);
                        builder.add("is_completed", "0");
                        finish();
                        break;
                }
            }
            // task_id and task_name come from the clicked card's task entry, so every click past
            // the null check logs one WEEKLY_TASK_LOG event.
            builder.add("task_id", weeklyTaskEntry.getId())
                    .add("task_name", weeklyTaskEntry.getName());

            DataStatisticsTools.getInstance(WeeklyTaskActivity.this).dataStatistics(DataStatisticsTools.WEEKLY_TASK_LOG, builder);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return from either player, whatever its resultCode, broadcasts a fund change and
        // reruns all three load requests so the cards show new counts.
        if (requestCode == REQUESTCODE_VIDEOACTIVITY || requestCode == REQUESTCODE_VODVIDEOACTIVITY) {
            Intent intent = new Intent(Constants.ACTION_FUND_CHANGE);
            sendBroadcast(intent);
            requestWeeklyTask();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //格式化时间
    private String second2time(int second) {
        // Seconds split into whole hours and leftover minutes, with seconds dropped. 5400 gives
        // 1小时30分钟, 7200 gives 2小时, 120 gives 2分钟. Below 60, m is 0, so 59 gives 0小时.
        int h = second/3600;
        int m = (second%3600)/60;
        return m == 0 ? h + "小时" : ((h == 0 ? "" : h + "小时") + m + "分钟");
    }

    /**
     * //按周获取vod、video的配置
     */
    private void requestWeeklyTask() {
        // On a successful response, replaces both maps with new ones holding only task entries,
        // which drops the stats and logs of any earlier load, then calls requestWeeklyStats. A
        // network failure shows a toast and logs an analytics event; an unsuccessful response does
        // nothing. Either way the chain stops there.
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String url = VariantUriUtil.getWeekly_task();
        client.get(url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧");
                MobclickAgent.onEvent(WeeklyTaskActivity.this, "exceptionHTTP");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestWeeklyTask response content--" + content);
                if (response.isSuccessful()) {
                    Gson gson= new Gson();
                    Type type = new TypeToken<List<WeeklyTaskEntry>>(){}.getType();
                    List<WeeklyTaskEntry> weeklyTaskEntries = gson.fromJson(content, type);
                    mapVodWeeklyInfo = new HashMap<>();
                    mapVideoWeeklyInfo = new HashMap<>();
                    for (WeeklyTaskEntry weeklyTaskEntry : weeklyTaskEntries) {
                        // Routing is by id: VOD_VIEW_COUNT goes to the first card and any other id
                        // to the second. A later entry for the same card replaces an earlier one.
                        if (weeklyTaskEntry.getId().equals("VOD_VIEW_COUNT")) {
                            mapVodWeeklyInfo.put("WeeklyTaskEntry", weeklyTaskEntry);
                        } else {
                            mapVideoWeeklyInfo.put("WeeklyTaskEntry", weeklyTaskEntry);
                        }
                    }
                    requestWeeklyStats();
                }
            }
        });
    }

    /**
     * //获取观看统计的视频时长、电视时长
     */
    private void requestWeeklyStats() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String url = DeviceUriUtil.getWeekly_stats();
        client.get(url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧");
                MobclickAgent.onEvent(WeeklyTaskActivity.this, "exceptionHTTP");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestWeeklyStats response content--" + content);
                Gson gson= new Gson();
                Type type = new TypeToken<List<WeeklyStatsEntry>>(){}.getType();
                // An error answer or an empty body holds no stats: the cards then show nothing watched.
                List<WeeklyStatsEntry> weeklyStatsEntries = response.isSuccessful() ? gson.<List<WeeklyStatsEntry>>fromJson(content, type) : null;
                if (weeklyStatsEntries != null) {
                    for (WeeklyStatsEntry weeklyStatsEntry : weeklyStatsEntries) {
                        // Stats are routed by type rather than id, using the same VOD_VIEW_COUNT
                        // split.
                        if (weeklyStatsEntry.getType().equals("VOD_VIEW_COUNT")) {
                            mapVodWeeklyInfo.put("WeeklyStatsEntry", weeklyStatsEntry);
                        } else {
                            mapVideoWeeklyInfo.put("WeeklyStatsEntry", weeklyStatsEntry);
                        }
                    }
                }
                // The log request runs even when no stats were parsed, so the cards are still
                // drawn.
                requestWeeklyTaskLogGet();
            }
        });
    }

    /**
     * //获取本周内已经领取的周奖励信息
     */
    private void requestWeeklyTaskLogGet() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        // The started_at query asks the server for this week's claims only, which is what lets
        // flag 0 mean claimed this week.
        String thisWeekQuery = "?started_at=this+week+midnight";
        String url = DeviceUriUtil.getWeekly_task_log() + thisWeekQuery;
        client.get(url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧");
                MobclickAgent.onEvent(WeeklyTaskActivity.this, "exceptionHTTP");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestWeeklyTaskLogGet response content--" + content);
                if (response.isSuccessful()) {
                    Gson gson= new Gson();
                    Type type = new TypeToken<List<WeeklyTaskLogEntry>>(){}.getType();
                    List<WeeklyTaskLogEntry> weeklyTaskLogEntries = gson.fromJson(content, type);
                    for (WeeklyTaskLogEntry weeklyTaskLogEntry : weeklyTaskLogEntries) {
                        // Log entries are routed by the id of their nested task.
                        if (weeklyTaskLogEntry.getTask().getId().equals("VOD_VIEW_COUNT")) {
                            mapVodWeeklyInfo.put("WeeklyTaskLogEntry", weeklyTaskLogEntry);
                        } else {
                            mapVideoWeeklyInfo.put("WeeklyTaskLogEntry", weeklyTaskLogEntry);
                        }
                    }
                    // Drawing happens only here because each card's state needs its task, stats
                    // and log together. The listeners set next are the same instance initListener
                    // already attached.
                    setVodTaskData();
                    setVideoTaskData();
                    fcvTask1.setOnClickListener(onClickListener);
                    fcvTask2.setOnClickListener(onClickListener);
                }
            }
        });
    }

    /**
     * //领取周奖励
     */
    private void requestWeeklyTaskLogPost(final String task_id) {
        // Claims the reward for task_id by posting it as a form field to the weekly task log
        // endpoint.
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String url = DeviceUriUtil.getWeekly_task_log();
        RequestBody body = new FormBody.Builder()
                .add("task_id", task_id)
                .build();
        client.post(url, body, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧");
                MobclickAgent.onEvent(WeeklyTaskActivity.this, "exceptionHTTP");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestWeeklyTaskLogPost---" + content);
                if (response.isSuccessful()) {
                    Gson gson= new Gson();
                    Type type = new TypeToken<WeeklyTaskLogEntry>(){}.getType();
                    WeeklyTaskLogEntry weeklyTaskLogEntry = gson.fromJson(content, type);
                    // Adds the returned reward to the locally stored fund and broadcasts
                    // ACTION_FUND_CHANGE. An exception here, such as from a null parsed entry, is
                    // printed, and the card is still marked claimed below.
                    try { //将零钱显示到全局
                        Intent intent = new Intent(Constants.ACTION_FUND_CHANGE);
                        int hasMoney = PreferencesManager.getInstance().getFund();
                        PreferencesManager.getInstance().setFund(hasMoney + weeklyTaskLogEntry.getReward());
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The posted id is compared with the vod card's task id; any other id marks
                    // the TV card claimed.
                    if (task_id.equals(((WeeklyTaskEntry)mapVodWeeklyInfo.get("WeeklyTaskEntry")).getId())) {
                        tvTip1.setText("已经领取");
                        vodWeeklyFlag = 0;
                    } else {
                        tvTip2.setText("已经领取");
                        videoWeeklyFlag = 0;
                    }
                }
            }
        });
    }
}
