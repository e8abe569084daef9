/*
 * Shows the countdown overlay for a timed red-packet campaign. getRedPackageRule fetches the
 * campaign list over HTTP, finds the first campaign that is running or still ahead, and works out
 * the next round's start time. It then shows a "next round" hint. A Handler drives two one-second
 * tick loops that share newStarts, upCountDown, lootCountDown, intervalMillis and ends. RIGHT_TOP
 * counts down to the start of a round; at zero it opens the grab window in centerView and hands
 * over to CENTER, which counts that window down and then re-arms RIGHT_TOP for the following round
 * until ends is reached. Call getRedPackageRule after construction, and call onDestroy to drop
 * every pending tick.
 */
package readtv.ghs.tv.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.activity.HomeActivity;
import readtv.ghs.tv.activity.VideoActivity;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.RedPackage;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;

public class SendRedPacketView extends RelativeLayout {
    Context context;
    private List<RedPackage> redPackages = new ArrayList<>();
    public CenterLootView centerView;

    private RelativeLayout redHit, outerRedPng2;
    private RelativeLayout outerRedPng, linearCountDown;
    private TextView detail, countDownTv;
    private ImageButton loot;
    /**
     * Formats round start times for the hint text, e.g. "14:30 有一轮抢红包活动".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private int upCountDown;
    /**
     * Seconds left in the current grab window, shown in centerView.gao; each CENTER tick
     * decrements it before displaying it.
     */
    private int lootCountDown = 10;
    /**
     * Full date-time format that web times pass through on their way to millis in parseDate.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private long now;
    private String startAt, endsAt;
    int id;
    int reward;
    private Date nowDate, startsDate, endsDate;
    private long starts;
    private long ends;
    private int interval;
    private RedPackage redPackage = new RedPackage();

    private RelativeLayout topRight, topRightHint;
    private TextView forward;
    /**
     * Round spacing in milliseconds; newStarts holds the start of the next round and
     * nowUpCountDown a snapshot of the first wait, used for the delayed start.
     */
    long intervalMillis;
    long newStarts;
    int nowUpCountDown;
    /**
     * Static gate that must be true, together with CenterLootView.canShow, before the grab menu is
     * shown.
     */
    public static boolean canShow = true;

    private int width = (int) getResources().getDimension(R.dimen._1138);
    private int hight = (int) getResources().getDimension(R.dimen._640);
    private float scale = 0.64f;
    /**
     * Ratio of the _640 dimension to the screen height recorded in Constants.
     */
    private float scaleHight = hight * 1.0f / Constants.screenHeight;
    private Gson gson = new Gson();

    /**
     * Created with the no-argument constructor, so it runs its messages on the thread that built
     * this view; every tick and delayed start below runs there in order.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // CENTER tick: upCountDown is recomputed from web time against newStarts, which
                // RIGHT_TOP already advanced to the following round, so after the window closes it
                // is the wait until that next round.
                case CENTER:
                    centerView.loot.requestFocus();
                    nowDate = new Date(TimeUtil.getInstance().getWebTimeLong());
                    long aginNow = nowDate.getTime();
                    upCountDown = (int) ((newStarts - aginNow) / 1000);
                    upCountDown--;
                    lootCountDown--;
                    centerView.gao.setText(lootCountDown + "s");
                    if (lootCountDown > 0) {
                        centerCountDown();
                    } else if (lootCountDown <= 0) {
                        centerView.outerRedPacket.setAlpha(0);
                        centerView.hidePop();
                        centerView.gao.setText("");
                        // Example: interval 600 s, ends at 12:00 and the window closes at 11:52;
                        // 11:52 plus 10 minutes is past 12:00, so no round is left and the hint is
                        // hidden.
                        if (intervalMillis + aginNow >= ends) {//单次抢红包结束的时候，看已开启的红包活动是否结束
                            topRightHint.setVisibility(GONE);
                        } else {
                            // The top-right countdown only shows the last two minutes. For a 300 s
                            // wait it posts after 180 s and then sets 121, so the first RIGHT_TOP
                            // tick shows "120s".
                            if (upCountDown > 120) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        upCountDown = 121;
                                        topRight.setVisibility(VISIBLE);
                                        topRightHint.setVisibility(GONE);
                                        topRightMomentDown();
                                    }
                                }, (upCountDown - 120) * 1000);

                            } else {
                                topRight.setVisibility(VISIBLE);
                                topRightHint.setVisibility(GONE);
                                topRightMomentDown();
                            }
                        }
                    }
                    break;
                // RIGHT_TOP tick: counts the wait to a round down by one each second; at 2 s left
                // it re-enables CenterLootView.canShow so the upcoming menu may appear.
                case RIGHT_TOP:
                    upCountDown--;
                    countDownTv.setText(upCountDown + "s");
                    if (upCountDown > 0) {

                        if (upCountDown == 2) {
                            CenterLootView.canShow = true;
                        }
                        topRightDown();
                    } else {

                        countDownTv.setText("");
                        // Advancing newStarts when a round begins makes the hint and the later
                        // CENTER ticks refer to the round after this one.
                        newStarts = newStarts + intervalMillis;

                        if (newStarts >= ends) {
                            topRightHint.setVisibility(GONE);
                            topRight.setVisibility(GONE);
                        }

                        String hint = timeFormat.format(new Date(newStarts));//重新发滑动提示的开始拉

                        forward.setText(hint + " 有一轮抢红包活动");
                        topRight.setVisibility(GONE);
                        // Hides the hint when the advanced start would fall on or after the
                        // campaign end.
                        topRightHint.setVisibility(newStarts >= ends ? GONE : VISIBLE);
                        // Plus one because centerMomentDown runs the first CENTER tick at once,
                        // and that tick decrements before displaying, so a countdown of 10 first
                        // shows "10s".
                        lootCountDown = redPackage.getCountdown() + 1;
                        CenterLootView.clickTime = 0;
                        // The menu is shown only when both static flags allow it and the hosting
                        // HomeActivity or VideoActivity reports isLife; any other context never
                        // shows it, though centerLoot is made visible regardless.
                        if (canShow && CenterLootView.canShow) {
                            if (context instanceof HomeActivity) {
                                if (((HomeActivity) context).isLife) {
                                    centerView.showMenu();
                                }
                            } else if (context instanceof VideoActivity) {
                                if (((VideoActivity) context).isLife) {
                                    centerView.showMenu();
                                }
                            }
                        }
                        centerView.centerLoot.setVisibility(VISIBLE);
                        VideoActivity.isVisible = true;
                        centerMomentDown();

                        centerView.outerRedPacket.setAlpha(0.5f);
                    }
                    break;
            }
        }
    };

    private static final int CENTER = 1;
    private static final int RIGHT_TOP = 2;
    private static final int ANOTHER_CENTER = 3;

    public SendRedPacketView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(context);
    }

    public SendRedPacketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    public SendRedPacketView(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    /**
     * Inflates the layout directly into this view, so all child lookups search this view.
     * centerView is a separate CenterLootView that initChild prepares.
     */
    public void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_video_red_package, this, true);


        redHit = (RelativeLayout) findViewById(R.id.red_hint);
        outerRedPng2 = (RelativeLayout) findViewById(R.id.outer_red_png_2);
        outerRedPng = (RelativeLayout) findViewById(R.id.outer_red_png);
        linearCountDown = (RelativeLayout) findViewById(R.id.red_count_down);
        detail = (TextView) findViewById(R.id.count_detail);
        countDownTv = (TextView) findViewById(R.id.number);
        topRight = (RelativeLayout) view.findViewById(R.id.top_right_dao);
        topRightHint = (RelativeLayout) view.findViewById(R.id.top_right_hint);
        forward = (TextView) view.findViewById(R.id.forward);

        centerView = new CenterLootView(context);
        centerView.initChild();
    }

    /**
     * Sets the text size in pixels to the dimension times 0.64; a dimension of 40 px becomes 25.6
     * px.
     */
    public void resizeTextViewSize(TextView tv, int id) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(id) * scale);
    }

    /**
     * Only LinearLayout and RelativeLayout params are rescaled and written back; a null view or
     * any other params type is left unchanged.
     */
    public void resizeView(View view, float scale, boolean isLineView) {
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                view.setLayoutParams(resizeLinearLayoutParams((LinearLayout.LayoutParams) lp, scale, isLineView));
            } else if (lp instanceof RelativeLayout.LayoutParams) {
                view.setLayoutParams(resizeRelativeLayoutParams((RelativeLayout.LayoutParams) lp, scale, isLineView));
            }
        }
    }

    /**
     * Edits lp in place. A width or height above zero is scaled (200 at 0.64 becomes 128), while
     * MATCH_PARENT and WRAP_CONTENT, being negative, stay. isLineView keeps the width, and margins
     * are always scaled.
     */
    public LinearLayout.LayoutParams resizeLinearLayoutParams(LinearLayout.LayoutParams lp, float scale, boolean isLineView) {
        if (lp.width > 0 && !isLineView) {
            lp.width = (int) (lp.width * scale);
        }
        if (lp.height > 0) {
            lp.height = (int) (lp.height * scale);
        }

        lp.leftMargin = (int) (lp.leftMargin * scale);
        lp.topMargin = (int) (lp.topMargin * scale);
        lp.rightMargin = (int) (lp.rightMargin * scale);
        lp.bottomMargin = (int) (lp.bottomMargin * scale);
        return lp;
    }

    /**
     * Same scaling rule as the LinearLayout version, applied to RelativeLayout params.
     */
    public RelativeLayout.LayoutParams resizeRelativeLayoutParams(RelativeLayout.LayoutParams lp, float scale, boolean isLineView) {
        if (lp.width > 0 && !isLineView) {
            lp.width = (int) (lp.width * scale);
        }
        if (lp.height > 0) {
            lp.height = (int) (lp.height * scale);
        }

        lp.leftMargin = (int) (lp.leftMargin * scale);
        lp.topMargin = (int) (lp.topMargin * scale);
        lp.rightMargin = (int) (lp.rightMargin * scale);
        lp.bottomMargin = (int) (lp.bottomMargin * scale);
        return lp;
    }

    private float getSize(int id) {
        return getContext().getResources().getDimension(id);
    }

    /**
     * Shrinks the text and containers by 0.64, except the two top-right panels, which use 0.9.
     */
    public void setAllSmallSize() {

        resizeTextViewSize(countDownTv, R.dimen._40);
        resizeTextViewSize(detail, R.dimen._40);
        resizeTextViewSize(forward, R.dimen._40);

        resizeView(linearCountDown, scale, false);
        resizeView(outerRedPng, scale, false);
        resizeView(topRight, 0.9f, false);
        resizeView(topRightHint, 0.9f, false);
        resizeView(outerRedPng2, scale, false);
        resizeView(redHit, scale, false);
    }

    /**
     * Fetches the campaign rules. It uses the variant URL or, when that is empty, the URL stored
     * in preferences, then schedules the hint and countdowns from the parsed list.
     */
    public void getRedPackageRule() {

        String uri = VariantUriUtil.getRed_pack_rule();
        if (StringUtil.isNullOrEmpty(uri)) {
            uri = PreferencesManager.getInstance().getString(VariantUriUtil.red_pack_rule, "");
        }

        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(uri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");

            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                // An answer that arrives after onDestroy has no view left to schedule.
                if (handler == null) {
                    return;
                }
                Type data = new TypeToken<ArrayList<RedPackage>>() {
                }.getType();
                // Replaces the whole campaign list with the parsed response.
                redPackages = gson.fromJson(content, data);
                // Times are compared against the server-aligned web clock rather than the device
                // clock.
                now = TimeUtil.getInstance().getWebTimeLong();
                if (redPackages.size() > 0) {
                    // The loop stops at the first campaign that is running or still ahead;
                    // campaigns already ended are skipped.
                    for (int i = 0; i < redPackages.size(); i++) {

                        startAt = redPackages.get(i).getStarts_at();
                        endsAt = redPackages.get(i).getEnds_at();

                        // Each web time string becomes millis via webTime2Long and is formatted
                        // back with format so that parseDate can read it.
                        startAt = format.format(new Date(TimeUtil.getInstance().webTime2Long(startAt)));
                        endsAt = format.format(new Date(TimeUtil.getInstance().webTime2Long(endsAt)));
                        interval = redPackages.get(i).getInterval();

                        try {
                            parseDate();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // A campaign is active when starts <= now < ends.
                        if (now - starts >= 0 && now - ends < 0) {

                            interval = redPackages.get(i).getInterval();
                            lootCountDown = redPackages.get(i).getCountdown();
                            id = redPackages.get(i).getId();
                            redPackage.setInterval(interval);
                            redPackage.setCountdown(lootCountDown);
                            redPackage.setId(id);
                            reward = redPackages.get(i).getReward();
                            redPackage.setReward(reward);
                            centerView.setRedPacket(redPackage);
                            // Converts the interval from seconds to milliseconds.
                            intervalMillis = interval * 1000L;
                            if (now >= starts) {
                                // num is the ceiling of elapsed time over the interval, which
                                // moves starts to the first round boundary not before now.
                                // Example: starts 10:00, interval 600 s, now 10:23 gives 1380000
                                // ms, num 3, and a start of 10:30; at exactly 10:20, num is 2.
                                int num = (int) ((int) ((now - starts) % intervalMillis) == 0 ?
                                        (now - starts) / intervalMillis : (now - starts) / intervalMillis + 1);
                                newStarts = starts = starts + (intervalMillis * num);
                                String hint = timeFormat.format(new Date(starts));

                                forward.setText(hint + " 有一轮抢红包活动");
                                topRightHint.setVisibility(VISIBLE);
                                // Whole seconds from now to that round, kept twice so the delayed
                                // runnable can compute its own wait.
                                nowUpCountDown = upCountDown = (int) (newStarts - now) / 1000;

                                if (starts >= ends) {
                                    topRightHint.setVisibility(GONE);
                                } else {
                                    // Same two-minute rule as in CENTER, with the delay taken from
                                    // the snapshot nowUpCountDown.
                                    if (upCountDown > 120) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                upCountDown = 121;
                                                topRight.setVisibility(VISIBLE);
                                                topRightHint.setVisibility(GONE);
                                                topRightMomentDown();
                                            }
                                        }, (nowUpCountDown - 120) * 1000);

                                    } else {
                                        topRight.setVisibility(VISIBLE);
                                        topRightHint.setVisibility(GONE);
                                        topRightMomentDown();
                                    }
                                }
                            } else {
                                if (now == starts) {
                                    lootCountDown = redPackage.getCountdown() + 1;
                                    centerView.gao.setText("");//第一次进去时
                                    Message message = handler.obtainMessage(ANOTHER_CENTER);
                                    handler.sendMessageDelayed(message, 1000);
                                }
                            }


                            // Only the first active campaign is scheduled.
                            break;
                        } else if (now - ends < 0 && now - starts < 0) {
                            //当前时间位于活动开始之前
                            SimpleDateFormat dateFor = new SimpleDateFormat("yyyy-MM-dd");
                            // Calendar days are compared as yyyy-MM-dd strings. A start later
                            // today shows its time and schedules a refetch; a start tomorrow shows
                            // a "明天" hint only; a start further off shows nothing, though the loop
                            // still stops.
                            String nowDay = dateFor.format(new Date(now));
                            String nextDay = dateFor.format(new Date(now + DateUtils.DAY_IN_MILLIS));
                            String startDay = dateFor.format(new Date(starts));
                            if (nowDay.equals(startDay)) {
                                String hint = timeFormat.format(new Date(starts));
                                forward.setText(hint + "有一轮抢红包活动");
                                topRightHint.setVisibility(VISIBLE);
                                try {
                                    // Re-runs the fetch at the start time of day, when the same
                                    // campaign will be found active.
                                    handler.postDelayed(refetchRule, getDelayTime(starts));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else if (nextDay.equals(startDay)) {
                                String hint = timeFormat.format(new Date(starts));
                                forward.setText("明天" + hint + "有一轮抢红包活动");
                                topRightHint.setVisibility(VISIBLE);
                            }
                            // Only the first upcoming campaign is considered.
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Repeats the whole fetch-and-schedule pass; it is posted on the handler, so onDestroy cancels
     * it.
     */
    Runnable refetchRule = new Runnable() {
        @Override
        public void run() {
            getRedPackageRule();
        }
    };

    /**
     * Both times are cut to HH:mm:ss and parsed again, which drops the date, so the result is a
     * time-of-day difference. Example: a 14:30:00 start at 14:10:15 gives 1185000 ms; it is
     * negative if the start time of day is earlier.
     */
    public Long getDelayTime(long starts) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        Date startTime = format.parse(format.format(new Date(starts)));
        long startM = startTime.getTime();
        String nowTime = format.format(TimeUtil.getInstance().getWebTimeLong());
        Date nowT = format.parse(nowTime);
        long nowM = nowT.getTime();
        return startM - nowM;
    }

    /**
     * Needs startAt and endsAt already set; it fills starts and ends in millis for the range
     * checks.
     */
    private void parseDate() throws ParseException {
        startsDate = format.parse(startAt);
        endsDate = format.parse(endsAt);
        ends = endsDate.getTime();
        starts = startsDate.getTime();
    }

    //顶部倒计时
    private void topRightDown() {
        // Queues the next RIGHT_TOP tick one second later; topRightMomentDown instead runs one
        // immediately.
        Message message = handler.obtainMessage(RIGHT_TOP);
        handler.sendMessageDelayed(message, 1000);
    }

    private void centerCountDown() {
        // Queues the next CENTER tick one second later.
        Message message = handler.obtainMessage(CENTER);
        handler.sendMessageDelayed(message, 1000);
    }

    //瞬时开始顶部倒计时
    private void topRightMomentDown() {
        Message message = handler.obtainMessage(RIGHT_TOP);
        handler.sendMessage(message);
    }

    //瞬时开始中间倒计时
    private void centerMomentDown() {
        Message message = handler.obtainMessage(CENTER);
        handler.sendMessage(message);
    }

    /**
     * Expects the view to still have a parent, since it detaches itself through a ViewGroup cast.
     */
    public void onDestroy() {
        context = null;
        ((ViewGroup) getParent()).removeView(this);
        redPackages = null;
        centerView = null;
        // Drops every queued tick and posted runnable, including the delayed countdown starts and
        // refetchRule, before the handler is released.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
