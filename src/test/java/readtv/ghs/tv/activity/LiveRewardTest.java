package readtv.ghs.tv.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.model.RewardRule;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.util.RewardRuleUtil;
import readtv.ghs.tv.widget.CenterLootView;
import readtv.ghs.tv.widget.ChanelRewardView;
import readtv.ghs.tv.widget.CountDownTV;
import readtv.ghs.tv.widget.LootGetView;
import readtv.ghs.tv.widget.SendRedPacketView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static readtv.ghs.tv.TestSupport.waitFor;
import static readtv.ghs.tv.activity.LiveTvTest.open;
import static readtv.ghs.tv.activity.LiveTvTest.text;
import static readtv.ghs.tv.activity.LiveTvTest.video;
import static readtv.ghs.tv.activity.LiveTvTest.waitForChannel;

/**
 * What live TV pays: the channel-watch reward and the red packets. The app's clock (server time,
 * kept as an offset "delta-T" from the device clock) is set to a fixed time of day so that rule
 * windows and rounds fall where the test expects. The backend accepts a channel reward at most
 * once a minute of real time, so the one test that earns it runs first (names in order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LiveRewardTest {

    @Before
    public void loggedIn() {
        VideoProbe.awaitStartForVideos();
    }

    /** Sets the app's server-time offset so that its clock reads today at h:m:s now. */
    static void appTime(int h, int m, int s) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        c.set(Calendar.MILLISECOND, 0);
        PreferencesManager.getInstance().saveLong("delta-T", c.getTimeInMillis() - System.currentTimeMillis());
    }

    /** Job 2: inside the rule's window, each interval posts the rule and adds its reward to the fund and the total. */
    @Test
    public void channelRewardPostsTheRuleEachIntervalAndAddsTheReward() {
        appTime(10, 0, 0);
        int fund = PreferencesManager.getInstance().getFund();
        int backendFund = TestSupport.backendFund();
        ActivityController<VideoActivity> c = open(video());
        waitForChannel(c.get().findViewById(R.id.player), 1);
        // Full screen shows the running total only (the rule's row is for the home screen's window).
        assertTrue(c.get().findViewById(R.id.reward).isShown());
        assertNull(text(R.id.chanel_watch_reward_interval));

        TestSupport.advance(59_000);
        waitFor("nothing due", () -> true);
        assertEquals(fund, PreferencesManager.getInstance().getFund());
        TestSupport.advance(1_000);
        waitFor("reward paid", () -> "0.05".equals(text(R.id.chanel_watch_reward_total_money)));
        assertEquals(fund + 5, PreferencesManager.getInstance().getFund());
        assertEquals(0.05f, PreferencesManager.getInstance().getChanelReward(), 0.0001f);
        assertEquals(backendFund + 5, TestSupport.backendFund());
        assertTrue(TestSupport.get(DeviceUriUtil.getDevice_channel_view_log()).contains("\"rule_id\": 1"));
        c.pause().stop().destroy();
    }

    /** A rule's end stops only its own reward: the rule after it still shows, with its own interval; a rule over today stays for tomorrow. */
    @Test
    public void channelRewardShowsTheNextRuleWhenTheFirstEnds() {
        appTime(10, 0, 0);
        ArrayList<RewardRule> seeded = RewardRuleUtil.getInstance().getRewardRules();
        RewardRuleUtil.getInstance().setRewardRules(new Gson().fromJson("["
                + "{\"id\":1,\"start_time\":\"09:00:00\",\"end_time\":\"10:00:10\",\"interval\":60,\"reward\":5},"
                + "{\"id\":2,\"start_time\":\"10:00:10\",\"end_time\":\"11:00:00\",\"interval\":120,\"reward\":8},"
                + "{\"id\":3,\"start_time\":\"08:00:00\",\"end_time\":\"09:00:00\",\"interval\":60,\"reward\":5}]",
                new TypeToken<ArrayList<RewardRule>>() {
                }.getType()));
        ChanelRewardView view = new ChanelRewardView(RuntimeEnvironment.getApplication());
        TextView interval = view.findViewById(R.id.chanel_watch_reward_interval);
        try {
            view.rewardStart(0);
            assertEquals(3, RewardRuleUtil.getInstance().getRewardRules().size());
            TestSupport.advance(10);
            assertEquals("每观看1分钟电视可获", interval.getText().toString());
            TestSupport.advance(10_000);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertEquals("每观看2分钟电视可获", interval.getText().toString());
        } finally {
            view.hideView();
            RewardRuleUtil.getInstance().setRewardRules(seeded);
        }
    }

    /** A rule's window ends its reward: at 23:59:00 the all-day rule (to 23:59:59) hides before its minute is up, paying nothing. */
    @Test
    public void channelRewardStopsAtTheEndOfTheRuleWindow() {
        appTime(23, 59, 0);
        int fund = PreferencesManager.getInstance().getFund();
        ActivityController<VideoActivity> c = open(video());
        waitForChannel(c.get().findViewById(R.id.player), 1);
        View reward = c.get().findViewById(R.id.reward);
        assertTrue(reward.isShown());
        TestSupport.advance(59_500);
        assertEquals(View.GONE, reward.getVisibility());
        TestSupport.advance(5_000);
        waitFor("nothing due", () -> true);
        assertEquals(fund, PreferencesManager.getInstance().getFund());
        c.pause().stop().destroy();
    }

    /** Job 3: the hint names the next round, 120 s before it the countdown runs, then the grab popup; a grab posts the rule and adds its reward to the app's fund. */
    @Test
    public void redPacketHintCountdownAndGrabOnTheBackendsRound() {
        appTime(11, 56, 40);
        ActivityController<VideoActivity> c = open(video());
        waitForChannel(c.get().findViewById(R.id.player), 1);
        waitFor("hint", () -> text(R.id.forward) != null);
        assertEquals("12:00 有一轮抢红包活动", text(R.id.forward));
        assertNull(TestSupport.find(R.id.top_right_dao));

        for (int i = 0; i < 100 && TestSupport.find(R.id.top_right_dao) == null; i++) {
            TestSupport.advance(1000);
        }
        assertNotNull("countdown", TestSupport.find(R.id.top_right_dao));
        assertEquals("120s", text(R.id.number));
        assertNull(TestSupport.find(R.id.top_right_hint));

        for (int i = 0; i < 125 && TestSupport.find(R.id.loot) == null; i++) {
            TestSupport.advance(1000);
        }
        View loot = TestSupport.find(R.id.loot);
        assertNotNull("grab popup", loot);
        assertEquals("300s", text(R.id.gao));
        assertEquals("12:05 有一轮抢红包活动", text(R.id.forward));

        int backendFund = TestSupport.backendFund();
        int fund = PreferencesManager.getInstance().getFund();
        loot.performClick();
        assertNull(TestSupport.find(R.id.loot));
        assertEquals("¥0.30", text(R.id.open_gain_money));
        waitFor("grab logged", () -> TestSupport.get(DeviceUriUtil.getDevice_red_packet_log()).contains("\"reward\": 30"));
        assertEquals(backendFund + 30, TestSupport.backendFund());
        waitFor("app's fund", () -> PreferencesManager.getInstance().getFund() == fund + 30);
        assertEquals(TestSupport.backendFund(), PreferencesManager.getInstance().getFund());
        TestSupport.advance(7000);
        assertNull("gain popup closes by itself", TestSupport.find(R.id.open_gain_money));
        assertFalse("no popup again in this round", CenterLootView.canShow);
        c.pause().stop().destroy();
    }

    /** The reward popup counts six seconds each time it shows, also after an early hide; a countdown view stops with its screen. */
    @Test
    public void rewardPopupCountsSixSecondsEachShowingAndACountdownStopsWithItsScreen() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        LootGetView gain = new LootGetView(c.get());
        gain.showLootGet(c.get());
        TestSupport.advance(7000);
        assertNull(TestSupport.find(R.id.open_gain_money));
        gain.showLootGet(c.get());
        TestSupport.advance(2500);
        assertEquals("4", text(R.id.five));
        gain.hide();
        gain.showLootGet(c.get());
        TestSupport.advance(1500);
        assertEquals("5", text(R.id.five));
        TestSupport.advance(4000);
        assertNotNull(TestSupport.find(R.id.open_gain_money));
        TestSupport.advance(1000);
        assertNull(TestSupport.find(R.id.open_gain_money));

        int[] finished = {0};
        CountDownTV count = new CountDownTV(c.get());
        count.setCountDownListener(() -> finished[0]++);
        ((ViewGroup) c.get().findViewById(android.R.id.content)).addView(count);
        count.setTime(3000);
        TestSupport.advance(1000);
        ((ViewGroup) count.getParent()).removeView(count);
        TestSupport.advance(5000);
        assertEquals(0, finished[0]);
        c.pause().stop().destroy();
    }

    /** A rule answer that arrives after the screen has gone is dropped. */
    @Test
    public void redPacketRuleAnswerAfterDestroyIsDropped() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        SendRedPacketView send = new SendRedPacketView(c.get());
        ((ViewGroup) c.get().findViewById(android.R.id.content)).addView(send);
        send.getRedPackageRule();
        send.onDestroy();
        TestSupport.awaitHttpIdle();
        c.pause().stop().destroy();
    }

    /** Round times: a next round at or past the rule's end (midnight) shows neither hint nor countdown. */
    @Test
    public void redPacketShowsNothingWhenTheNextRoundIsPastTheRulesEnd() {
        appTime(23, 58, 0);
        ActivityController<VideoActivity> c = open(video());
        SendRedPacketView send = c.get().findViewById(R.id.send);
        waitFor("rules loaded", () -> (long) VideoProbe.field(send, "ends") != 0);
        TestSupport.advance(130_000);
        assertNull(TestSupport.find(R.id.top_right_hint));
        assertNull(TestSupport.find(R.id.top_right_dao));
        assertNull(TestSupport.find(R.id.loot));
        c.pause().stop().destroy();
    }
}
