/*
 * Shows a watch-time reward overlay for TV channels that pays a fixed amount after each watched
 * interval while a time-of-day rule is active. rewardStart copies the day's rules, drops any that
 * have already ended, and queues on the handler, for each remaining rule, a show event at its
 * start, a currentRule update at the same moment and a hide event at its end. A show event loads
 * that rule's interval and amount, lays the view out for full-screen or windowed mode, restores
 * the saved total and queues a reward tick. Each tick posts the current rule id; a successful
 * response adds the amount, saves it and queues the next tick, and any failure hides the view.
 */
package readtv.ghs.tv.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.RewardRule;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.util.RewardRuleUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;

public class ChanelRewardView extends LinearLayout {
    public static final String TAG = "ChanelRewardView";
    /**
     * Values of Message.what handled by the handler below.
     */
    private static final int ACTION_REWARD = 220;
    private static final int ACTION_SHOW_VIEW = 221;
    private static final int ACTION_HIDE_VIEW = 222;
    private TextView totalMoney;
    private TextView interval;
    private TextView money;
    private TextView reward1;
    private TextView reward2;
    private TextView reward3;
    private TextView reward4;

    private LinearLayout rewardContainer;
    private LinearLayout rewardRuleLl;

    /**
     * 1 in full screen and 0.9 in windowed mode; the resize helpers multiply sizes by it.
     */
    private float scale = 1.0f;

    /**
     * Seconds between reward ticks; the label shows whole minutes and the tick delay is this times
     * 1000.
     */
    private int rewardInterval; //s
    private float rewardMoney;

    /**
     * Amount per tick in hundredths, divided by 100 for display and for the total (50 gives 0.5),
     * but added raw to the saved fund.
     */
    private int intervalMoney; //f

    private String rewardMoneyStr;

    /**
     * The filtered copy built by rewardStart; setPos reads it by index.
     */
    private ArrayList<RewardRule> rewardRules;
    /**
     * Id of the rule most recently started, sent as rule_id with each reward request.
     */
    private int currentRule;
    private int width;

    /**
     * resizeView multiplies the current layout values, so running it twice would shrink them
     * again; this flag limits it to once per view.
     */
    private boolean hasResize;

    public ChanelRewardView(Context context) {
        super(context);
        initView();
    }

    public ChanelRewardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChanelRewardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.chanel_reward_view, this, true);
        totalMoney = (TextView) findViewById(R.id.chanel_watch_reward_total_money);
        interval = (TextView) findViewById(R.id.chanel_watch_reward_interval);
        money = (TextView) findViewById(R.id.chanel_watch_reward_money);
        reward1 = (TextView) findViewById(R.id.reward_tv1);
        reward2 = (TextView) findViewById(R.id.reward_tv2);
        reward3 = (TextView) findViewById(R.id.reward_tv3);
        reward4 = (TextView) findViewById(R.id.reward_tv4);
        rewardContainer = (LinearLayout) findViewById(R.id.reward_container);
        rewardRuleLl = (LinearLayout) findViewById(R.id.reward_rule_ll);
    }

    /**
     * Full-screen mode is detected by the width passed to rewardStart matching
     * Constants.screenWidth; only windowed mode shows the rule panel and shrinks the layout.
     */
    public void showReward() {
        if(width == Constants.screenWidth){ //全屏下
            scale = 1;
            rewardRuleLl.setVisibility(GONE);
        }else {//窗口模式下
            scale = 0.9f;
            rewardRuleLl.setVisibility(VISIBLE);
            if(!hasResize) {
                resizeView();
                hasResize = true;
            }
        }
        setVisibility(VISIBLE);
        rewardContainer.setVisibility(VISIBLE);
        // Re-running the setters refreshes both labels from the values the show event just stored.
        setRewardInterval(rewardInterval);
        setIntervalMoney(intervalMoney);
        // A saved total of exactly 0 is treated as none, leaving the current total and label
        // untouched.
        if(PreferencesManager.getInstance().getChanelReward() != 0.0f){
            rewardMoney = PreferencesManager.getInstance().getChanelReward();
            rewardMoneyStr = StringUtil.float2Str(rewardMoney);
            setRewardMoney(rewardMoneyStr);
        }
        // Starts the tick chain; with rewardInterval 300 the first tick fires after 300000 ms.
        handler.sendEmptyMessageDelayed(ACTION_REWARD , rewardInterval*1000);
    }

    public void giveMoney(){
        String url = DeviceUriUtil.getDevice_channel_view_log();
        // Falls back to the URL kept in preferences when the device URL helper returns nothing.
        if (StringUtil.isNullOrEmpty(url)) {
            url = PreferencesManager.getInstance().getString("device_channel_view_log", "");
        }
        AsyncHttpClient client =  AsyncHttpClient.getInstance();
        RequestBody body = new FormBody.Builder()
                .add("rule_id", currentRule+"")
                .build();
        client.post(url, body, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("奖励已结束~");
                // hideView clears every pending handler event, so later rules' show and hide
                // events are dropped as well.
                hideView();
            }
            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                // With a total of 1.5 and intervalMoney 50, the new total is 1.5 + 0.5 = 2.0,
                // which is shown and saved.
                if(response.isSuccessful()){
                    rewardMoney += 1.0f*intervalMoney/100;
                    rewardMoneyStr = StringUtil.float2Str(rewardMoney);
                    setRewardMoney(rewardMoneyStr);
                    PreferencesManager.getInstance().setChanelReward(rewardMoney);
                    // The next tick is queued only after a successful reply, so ticks form a chain
                    // that stops on the first failure.
                    handler.sendEmptyMessageDelayed(ACTION_REWARD , rewardInterval*1000);
                    try {
                        // The fund is stored in the raw hundredths unit and a broadcast announces
                        // the change.
                        Intent fund_intent = new Intent("readtv.ghs.tv.broadcast.fund");
                        int fund = PreferencesManager.getInstance().getFund();
                        PreferencesManager.getInstance().setFund(intervalMoney+fund);
                        getContext().sendBroadcast(fund_intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    hideView();
                }
            }
        });
    }

    /**
     * Removing with a null token drops all queued messages and posted runnables, including setPos
     * updates.
     */
    public void hideView(){
        setVisibility(GONE);
        handler.removeCallbacksAndMessages(null);
    }

    public void setRewardMoney(String money) {
        if (totalMoney != null) {
            totalMoney.setText(money);
        }
    }

    public void setRewardInterval(int interval) {
        rewardInterval = interval;
        if (this.interval != null) {
            // Integer division drops partial minutes: 90 seconds displays as 1.
            this.interval.setText("每观看"+(interval/60)+"分钟电视可获");
        }
    }

    public void setIntervalMoney(int intervalMoney) {
        this.intervalMoney = intervalMoney;
        if (this.money != null) {
            // 250 displays as 2.5.
            float m =  (1.0f * intervalMoney)/100;
            this.money.setText(StringUtil.float2Str(m));
        }
    }

    public void rewardStart(int width){
        // Kept for showReward, which compares it with the screen width.
        this.width = width;
        ArrayList<RewardRule> rewards = RewardRuleUtil.getInstance().getRewardRules();
        String nowHourTime = TimeUtil.getInstance().getHourTime();
        if(rewards == null)
            return;
        // Drop rules whose end time has already passed, from a copy: the shared list keeps them
        // for the next day. The loop runs backwards so removing an entry does not skip the one
        // after it.
        rewards = new ArrayList<>(rewards);
        for(int i=rewards.size()-1 ; i>=0 ; i--){
            if(TimeUtil.getInstance().getHourLong(nowHourTime) >= TimeUtil.getInstance().getHourLong(rewards.get(i).getEnd_time())) {
                rewards.remove(i);
            }
        }
        // Also stops when the reward flag is off or every rule has already ended.
        boolean hasReward = RewardRuleUtil.getInstance().isHasReward();
        if(!hasReward || rewards == null || rewards.size() == 0)
            return;
        rewardRules = rewards;
        // Differences between getHourLong values are passed straight to the handler as millisecond
        // delays.
        long nowTimeLong = TimeUtil.getInstance().getHourLong(TimeUtil.getInstance().getHourTime());
        for(int i =0; i<rewards.size(); i++) {
            long start = TimeUtil.getInstance().getHourLong(rewards.get(i).getStart_time());
            long end = TimeUtil.getInstance().getHourLong(rewards.get(i).getEnd_time());
            Message message = Message.obtain();
            message.arg1 = rewards.get(i).getInterval();
            message.arg2 = rewards.get(i).getReward();
            message.what = ACTION_SHOW_VIEW;
            // A rule not yet started shows after start minus now; a rule already running shows at
            // once with a zero delay.
            if (nowTimeLong < start) {
                handler.sendMessageDelayed(message , start-nowTimeLong);
                setPos(i,start-nowTimeLong);
            } else {
                handler.sendMessage(message);
                setPos(i,0);
            }
            // Rules kept by the filter end after the current time, so this hide delay is normally
            // positive.
            handler.sendEmptyMessageDelayed(ACTION_HIDE_VIEW,end-nowTimeLong);
        }
    }

    /**
     * Uses the same delay as the rule's show event so currentRule switches to that rule's id when
     * it starts.
     */
    private void setPos(final int i, long time) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentRule = rewardRules.get(i).getId();
            }
        },time);
    }
    /**
     * The no-argument Handler binds to the looper of the thread that creates the view, so these
     * events run on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ACTION_REWARD :
                    giveMoney();
                    break;
                case ACTION_SHOW_VIEW:
                    // The show message carries the rule's interval in arg1 and its per-tick amount
                    // in arg2.
                    rewardInterval = msg.arg1;
                    intervalMoney = msg.arg2;
                    showReward();
                    break;
                case ACTION_HIDE_VIEW:
                    // The rule's end stops only its own rewards; later rules keep their events.
                    setVisibility(GONE);
                    handler.removeMessages(ACTION_REWARD);
                    break;
            }
        }
    };

    /**
     * 窗口模式下进行尺寸调整
     */
    public void resizeView() {
        // Only the containers' sizes and margins change; child text sizes are handled below.
        rewardContainer.setLayoutParams(resizeLinearLayoutParams((LinearLayout.LayoutParams) rewardContainer.getLayoutParams()));
        rewardRuleLl.setLayoutParams(resizeLinearLayoutParams((LinearLayout.LayoutParams)rewardRuleLl.getLayoutParams()));
        resizeTextViewSize(reward1,R.dimen._26);
        resizeTextViewSize(reward2,R.dimen._26);
        resizeTextViewSize(reward3,R.dimen._26);
        resizeTextViewSize(reward4,R.dimen._26);
        resizeTextViewSize(totalMoney,R.dimen._26);
        resizeTextViewSize(interval,R.dimen._26);
        resizeTextViewSize(money,R.dimen._26);
    }
    public void resizeTextViewSize(TextView tv, int id) {
        // The dimension is cast to int before scaling: 26.7 px becomes 26, times 0.9 gives 23.4
        // px.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getContext().getResources().getDimension(id) * scale);
    }
    public LinearLayout.LayoutParams resizeLinearLayoutParams(LinearLayout.LayoutParams lp) {
        // Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are negative,
        // stay unchanged.
        if(lp.width > 0)
            lp.width *= scale;
        if(lp.height > 0)
            lp.height *= scale;
        // Compound assignment truncates back to int: a 15 px margin times 0.9 becomes 13.
        lp.leftMargin *= scale;
        lp.topMargin *= scale;
        lp.rightMargin *= scale;
        lp.bottomMargin *= scale;
        return lp;
    }
}
