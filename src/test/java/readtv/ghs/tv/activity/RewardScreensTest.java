/*
 * Robolectric tests for the lucky-bag screen with its reward video, and for the weekly tasks.
 * welfare() stores a chance count in PreferencesManager before opening WelfareActivity. weekly()
 * opens WeeklyTaskActivity with VodTest's tiles and waits until the second task's tip has text.
 * Each test clicks views and reads the started intent through shadowOf, then replays that intent
 * in a new controller. It compares the local fund in PreferencesManager with
 * TestSupport.backendFund to check that a reward lands on both sides. Each controller is paused,
 * stopped and destroyed before the next screen is built.
 */
package readtv.ghs.tv.activity;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.model.Video;
import readtv.ghs.tv.player.Player;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static readtv.ghs.tv.TestSupport.waitFor;
import static readtv.ghs.tv.activity.LiveTvTest.text;
import static readtv.ghs.tv.activity.VodTest.waitForVideo;

/**
 * The lucky bags (WelfareActivity and the reward video it opens) and the weekly tasks
 * (WeeklyTaskActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class RewardScreensTest {

    @Before
    public void loggedIn() {
        // Every test waits here until video startup is ready, since both screens lead into
        // players.
        VideoProbe.awaitStartForVideos();
    }

    /** Opens the lucky bags as the lucky-bag card does, with the chances EarnFragment stored (the day's maximum less today's draws). */
    static ActivityController<WelfareActivity> welfare(int chances) {
        // Stored before setup because the screen shows this stored value as its count as soon as
        // it opens.
        PreferencesManager.getInstance().saveInt("welfare_open_chance", chances);
        ActivityController<WelfareActivity> c = Robolectric.buildActivity(WelfareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WelfareActivity.class)).setup();
        // The private welfares field is read by reflection; it becomes non-null once the bag list
        // has arrived.
        waitFor("lucky bags loaded", () -> VideoProbe.field(c.get(), "welfares") != null);
        return c;
    }

    /** Job 8: four bags and the chances left; a bag opens a reward video; its end posts the draw and adds the reward. */
    @Test
    public void luckyBagOpensARewardVideoWhoseEndPaysTheBag() {
        int fund = PreferencesManager.getInstance().getFund();
        int backendFund = TestSupport.backendFund();
        ActivityController<WelfareActivity> c = welfare(5);
        assertEquals("5", text(R.id.welfareCount));
        assertEquals("5", text(R.id.five));
        assertTrue(c.get().findViewById(R.id.four).isShown());

        // Opening a bag uses up one chance, both on screen and in the stored value: 5 becomes 4.
        c.get().findViewById(R.id.two).performClick();
        assertEquals("4", text(R.id.welfareCount));
        assertEquals(4, PreferencesManager.getInstance().getInt("welfare_open_chance", 0));
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(VodVideoActivity.class.getName(), next.getComponent().getClassName());
        // The second bag is passed to the video as order 1.
        assertEquals(1, next.getIntExtra("order", -1));
        int reward = next.getIntExtra("reward", -1);
        Video video = next.getParcelableExtra("video");

        // isBack is static, so it is cleared here; the later assertion then shows that the end of
        // this video set it.
        WelfareActivity.isBack = false;
        ActivityController<VodVideoActivity> vod = Robolectric.buildActivity(VodVideoActivity.class, next).setup();
        Player player = vod.get().findViewById(R.id.vod_player);
        waitForVideo(player, video.getId());
        // A right-key press, which would seek in a normal video, must not bring up a seek bar.
        vod.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        vod.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertNull("no seeking in a reward video", TestSupport.find(R.id.widget_player_seekbar));

        // Duration is in seconds; a 30-second video, for example, advances 31000 ms, one second
        // past its end.
        TestSupport.advance(video.getDuration() * 1000L + 1000);
        // The local fund rises by exactly the bag's reward from the intent, and the backend fund
        // rises by the same amount.
        waitFor("bag's reward", () -> PreferencesManager.getInstance().getFund() == fund + reward);
        assertEquals(backendFund + reward, TestSupport.backendFund());
        assertTrue(TestSupport.get(DeviceUriUtil.getDraw_video_log()).contains("\"is_completed\": true"));
        assertTrue(WelfareActivity.isBack);
        // Unlike a normal video, the end starts no further activity, and the player closes itself
        // within two more seconds.
        assertNull("no quiz in a reward video", shadowOf(vod.get()).getNextStartedActivity());
        TestSupport.advance(2000);
        assertTrue(vod.get().isFinishing());
        vod.pause().stop().destroy();
        c.pause().stop().destroy();
    }

    /** Leaving a reward video takes two Backs and logs the bag unfinished; with no chances left a bag only says so and closes. */
    @Test
    public void luckyBagBackTwiceLogsItUnfinishedAndNoChancesClosesTheBags() {
        ActivityController<WelfareActivity> c = welfare(1);
        c.get().findViewById(R.id.one).performClick();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        int reward = next.getIntExtra("reward", -1);
        ActivityController<VodVideoActivity> vod = Robolectric.buildActivity(VodVideoActivity.class, next).setup();
        // The first Back only warns; the reward in the toast is in cents divided by 100, so 150
        // shows as ¥1.5.
        vod.get().onBackPressed();
        TestSupport.advance(100);
        assertEquals("返回后将无法得到¥" + reward / 100f + "，再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(vod.get().isFinishing());
        // Only the second Back closes the video, and the draw is then logged as not completed.
        vod.get().onBackPressed();
        assertTrue(vod.get().isFinishing());
        waitFor("unfinished draw logged", () -> TestSupport.get(DeviceUriUtil.getDraw_video_log()).contains("\"is_completed\": false"));
        vod.pause().stop().destroy();
        c.pause().stop().destroy();

        // With zero chances, a click shows the used-up toast, opens no video and closes the screen
        // after about 1.5 s.
        ActivityController<WelfareActivity> none = welfare(0);
        none.get().findViewById(R.id.three).performClick();
        TestSupport.advance(100);
        assertEquals("今天的开福袋的机会已经用完了，明天再来哦~", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none.get()).getNextStartedActivity());
        TestSupport.advance(1500);
        assertTrue(none.get().isFinishing());
        none.pause().stop().destroy();
    }

    /**
     * tv_tip2 only gets text once the tasks have loaded, so a non-empty tip means the screen is
     * ready.
     */
    static ActivityController<WeeklyTaskActivity> weekly() {
        ActivityController<WeeklyTaskActivity> c = Robolectric.buildActivity(WeeklyTaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WeeklyTaskActivity.class).putExtra("tiles", VodTest.tiles())).setup();
        waitFor("tasks loaded", () -> text(R.id.tv_tip2) != null && !text(R.id.tv_tip2).isEmpty());
        return c;
    }

    /** Job 9: the two tasks with this week's progress; the watch buttons open the players; a reached goal is claimed once. */
    @Test
    public void weeklyTasksShowProgressOpenThePlayersAndClaimAReachedGoal() throws Exception {
        // A click while the tasks have not loaded (here: cannot) does nothing.
        String tasks = VariantUriUtil.getWeekly_task();
        // Port 1 on localhost refuses connections, so loading the tasks fails.
        HomeScreen.configUrl(VariantUriUtil.weekly_tasks, "http://127.0.0.1:1/weekly_tasks");
        ActivityController<WeeklyTaskActivity> c = Robolectric.buildActivity(WeeklyTaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WeeklyTaskActivity.class)).setup();
        TestSupport.awaitHttpIdle();
        // The URL is restored after the failed load finishes but before the click, so the click
        // sees tasks that never loaded.
        HomeScreen.configUrl(VariantUriUtil.weekly_tasks, tasks);
        c.get().findViewById(R.id.fcv_task1).performClick();
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        c.pause().stop().destroy();

        // Without this week's stats (an empty answer) the tasks show nothing watched.
        try (TestSupport.Spy stats = new TestSupport.Spy(null)) {
            // deviceUrl returns the previous URL, which is put back once the screen has loaded
            // against the empty spy.
            String url = AccountSupport.deviceUrl("weekly_stats", stats.url("weekly_stats"));
            c = weekly();
            AccountSupport.deviceUrl("weekly_stats", url);
            assertEquals("已观看0个视频", text(R.id.tv_number1));
            assertEquals("去看视频", text(R.id.tv_tip1));
            c.pause().stop().destroy();
        }

        c = weekly();
        assertEquals("看视频超过3个", text(R.id.tv_goal1));
        assertEquals("将得到¥3.0零钱", text(R.id.tv_reward1));
        assertEquals("已观看0个视频", text(R.id.tv_number1));
        assertEquals("去看视频", text(R.id.tv_tip1));
        assertEquals("看电视超过30分钟", text(R.id.tv_goal2));
        assertEquals("去看电视", text(R.id.tv_tip2));

        // The TV task opens VideoActivity for a result under its request code and closes the task
        // screen.
        c.get().findViewById(R.id.fcv_task2).performClick();
        ShadowActivity.IntentForResult tv = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), tv.intent.getComponent().getClassName());
        assertEquals(WeeklyTaskActivity.REQUESTCODE_VIDEOACTIVITY, tv.requestCode);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        c = weekly();
        c.get().findViewById(R.id.fcv_task1).performClick();
        ShadowActivity.IntentForResult vod = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(WeeklyTaskActivity.REQUESTCODE_VODVIDEOACTIVITY, vod.requestCode);
        c.pause().stop().destroy();
        // The weekly-task run starts from the first tile with a video.
        ActivityController<VodVideoActivity> run = Robolectric.buildActivity(VodVideoActivity.class, vod.intent).setup();
        waitForVideo(run.get().findViewById(R.id.vod_player), 2);
        run.pause().stop().destroy();

        // Three videos watched this week (their view rewards logged), then the task can be claimed once.
        for (int id = 1; id <= 3; id++) {
            // Each view log is accepted with 201; three distinct videos reach the goal of "more
            // than 3" shown on screen.
            assertEquals(201, TestSupport.post(DeviceUriUtil.getVod_view_log(), "video_id=" + id));
        }
        int fund = TestSupport.backendFund();
        // Aligns the local fund with the backend so both can be checked against the same +300
        // (¥3.0 in cents).
        PreferencesManager.getInstance().setFund(fund);
        c = weekly();
        assertEquals("已观看3个视频", text(R.id.tv_number1));
        assertEquals("领取奖励", text(R.id.tv_tip1));
        c.get().findViewById(R.id.fcv_task1).performClick();
        WeeklyTaskActivity activity = c.get();
        waitFor("claimed", () -> "已经领取".equals(text(R.id.tv_tip1)));
        assertEquals(fund + 300, PreferencesManager.getInstance().getFund());
        assertEquals(fund + 300, TestSupport.backendFund());
        // A second click on a claimed task adds nothing and only shows the already-claimed toast.
        activity.findViewById(R.id.fcv_task1).performClick();
        TestSupport.advance(100);
        assertEquals("您已领取过奖励，不能重复领取！", ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();

        // A freshly opened screen still shows the task as claimed, so the claim is kept beyond the
        // activity that made it.
        c = weekly();
        assertEquals("已经领取", text(R.id.tv_tip1));
        c.pause().stop().destroy();
    }
}
