package readtv.ghs.tv.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import readtv.ghs.tv.App;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.player.Player;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VideoUriUtil;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.widget.Dialog.CardBuySuccessDialog;
import readtv.ghs.tv.widget.Dialog.CardNoMoneyDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static readtv.ghs.tv.TestSupport.BACKEND;
import static readtv.ghs.tv.TestSupport.waitFor;

/**
 * Live TV (VideoActivity): channels, menu, view log, outside launch, the shopping card under a
 * programme and the remote-control guide.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {

    @Before
    public void loggedIn() {
        VideoProbe.awaitStartForVideos();
    }

    static ActivityController<VideoActivity> open(Intent intent) {
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    static Intent video() {
        return new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
    }

    static void waitForChannel(Player player, int id) {
        waitFor("channel " + id + " playing", () -> (BACKEND + "/hls/channel/" + id + ".m3u8").equals(VideoProbe.stream(player)));
    }

    static void press(VideoActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TestSupport.advance(100);
    }

    static String text(int id) {
        TextView tv = TestSupport.find(id);
        return tv == null ? null : tv.getText().toString();
    }

    /** Job 1: the home video tile opens live TV; the menu switches channels; the list is fetched again after max-age; stop logs the view. */
    @Test
    public void liveTvPlaysTheFirstChannelSwitchesFromTheMenuAndLogsEachView() throws Exception {
        try (TestSupport.Spy spy = new TestSupport.Spy(null)) {
            DataStatisticsTools.CHANNEL_VIEW_LOG = spy.url("channel_view_log");
            ActivityController<VideoActivity> c = open(video());
            VideoActivity activity = c.get();
            Player player = activity.findViewById(R.id.player);
            waitForChannel(player, 1);

            // A minute of watching passes on the app's (server-time) clock before the switch.
            PreferencesManager.getInstance().saveLong("delta-T", PreferencesManager.getInstance().getLong("delta-T", 0) + 60_000);
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            ListView menu = TestSupport.find(R.id.lv);
            assertNotNull("channel menu", menu);
            assertEquals(3, menu.getCount());
            assertEquals("生活购物二台", ((TextView) menu.getChildAt(1).findViewById(R.id.tv_channel_name)).getText().toString());
            menu.performItemClick(menu.getChildAt(1), 1, 1);
            waitForChannel(player, 2);
            waitFor("view log of channel 1", () -> spy.to("channel_view_log").size() == 1);
            String log = spy.to("channel_view_log").get(0);
            assertTrue(log, log.contains("channel_id=1&channel_name=好物直播一台&started_at=") && log.contains("&product_sku=200101&"));

            // The list's Cache-Control max-age is 300 s: no fetch before it, one after it.
            Object list = VideoProbe.field(activity, "chanelList");
            TestSupport.advance(290_000);
            waitFor("nothing due", () -> true);
            assertSame(list, VideoProbe.field(activity, "chanelList"));
            TestSupport.advance(15_000);
            waitFor("channel list fetched again", () -> VideoProbe.field(activity, "chanelList") != list);

            c.pause().stop();
            waitFor("view log of channel 2", () -> spy.to("channel_view_log").size() == 2);
            String log2 = spy.to("channel_view_log").get(1);
            assertTrue(log2, log2.contains("channel_id=2&"));
            // Channel 2's view starts where channel 1's ended, a minute after channel 1's start.
            String started2 = field(log2, "started_at");
            assertTrue(started2, started2.compareTo(field(log, "ended_at")) >= 0);
            assertTrue(started2, started2.compareTo(field(log, "started_at")) > 0);
            c.destroy();
        }
    }

    /** Outside launch with channel_id: that channel plays and Back opens the home screen; with exit_flag Back only closes. */
    @Test
    public void outsideLaunchPlaysTheGivenChannelAndBackGoesHomeUnlessExitFlag() {
        ActivityController<VideoActivity> c = open(video().putExtra("channel_id", "3"));
        waitForChannel(c.get().findViewById(R.id.player), 3);
        c.get().onBackPressed();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        // Destroyed, it leaves no receiver of the user broadcast behind.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("readtv.ghs.tv.broadcast.user"))
                .contains(VideoProbe.field(c.get(), "userReceiver")));

        c = open(video().putExtra("channel_id", "2").putExtra("exit_flag", "1"));
        waitForChannel(c.get().findViewById(R.id.player), 2);
        c.get().onBackPressed();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    /** Job 4: ENTER under a programme: the shortfall, then the best affordable card bought, then the card held. */
    @Test
    public void shoppingCardUnderAProgrammeShortfallThenBuyThenTheCardHeld() {
        // Other tests of this class may have earned a channel reward (5 cents): still short of the cheapest card (100).
        int fund = PreferencesManager.getInstance().getFund();
        assertTrue("fund " + fund, fund < 100);
        ActivityController<VideoActivity> c = open(video());
        VideoActivity activity = c.get();
        waitForChannel(activity.findViewById(R.id.player), 1);
        waitFor("bar filled", () -> "零钱不足，按OK键查看".equals(barHint(activity)));
        press(activity, KeyEvent.KEYCODE_ENTER);
        waitFor("shortfall dialog", () -> ("¥" + (100 - fund) / 100.0f).equals(text(R.id.tv_buyTipMoney)));
        assertEquals("1", text(R.id.tv_money));
        TestSupport.<View>find(R.id.btn_buy).performClick();
        c.pause().stop().destroy();

        // The device signs in (100 cents on the backend) and the app reloads its user info.
        assertEquals(201, TestSupport.post(DeviceUriUtil.getSign_in_log(), ""));
        ((App) RuntimeEnvironment.getApplication()).loadUserInfo();
        int funded = TestSupport.backendFund();
        assertTrue("funded " + funded, funded >= 100 && funded < 500);
        waitFor("fund reloaded", () -> PreferencesManager.getInstance().getFund() == funded);

        c = open(video());
        VideoActivity second = c.get();
        waitForChannel(second.findViewById(R.id.player), 1);
        waitFor("bar offers a card", () -> "按OK键用零钱购买购物卡".equals(barHint(second)));
        press(second, KeyEvent.KEYCODE_ENTER);
        waitFor("buy dialog", () -> "现在购买1元购物卡抵现金？".equals(text(R.id.tv_buyTip1)));
        TestSupport.<View>find(R.id.btn_buy).performClick();
        waitFor("card bought", () -> text(R.id.tv_cardNum) != null);
        String code = text(R.id.tv_cardNum);
        assertTrue(code, code.matches("\\d{16}"));
        assertEquals("1", text(R.id.tv_money));
        assertEquals(funded - 100, PreferencesManager.getInstance().getFund());
        assertEquals(funded - 100, TestSupport.backendFund());

        // Closing the dialog asks again: the card held is now shown on ENTER.
        clickDialog(R.id.tv_cardNum);
        waitFor("bar shows the card held", () -> "您有可用的购物卡，按OK键查看".equals(barHint(second)));
        press(second, KeyEvent.KEYCODE_ENTER);
        waitFor("card held shown", () -> code.equals(text(R.id.tv_cardNum)));
        c.pause().stop().destroy();
    }

    /** The card offered is the dearest one the fund covers among those the product's price allows. */
    @Test
    public void cardChoiceIsTheDearestAffordableCardTheProductAllows() {
        int fund = PreferencesManager.getInstance().getFund();
        PreferencesManager.getInstance().setFund(2500);
        try {
            // Channel 2's product costs 459 yuan: cards of 1, 5, 10 and 20 yuan fit it, 20 is the dearest covered.
            ActivityController<VideoActivity> c = open(video().putExtra("channel_id", "2").putExtra("exit_flag", "1"));
            waitForChannel(c.get().findViewById(R.id.player), 2);
            waitFor("bar offers a card", () -> "按OK键用零钱购买购物卡".equals(barHint(c.get())));
            press(c.get(), KeyEvent.KEYCODE_ENTER);
            waitFor("buy dialog", () -> "现在购买20元购物卡抵现金？".equals(text(R.id.tv_buyTip1)));
            c.pause().stop().destroy();

            // Channel 3's product costs 99 yuan: only the 1 and 5 yuan cards fit it.
            ActivityController<VideoActivity> c3 = open(video().putExtra("channel_id", "3").putExtra("exit_flag", "1"));
            waitForChannel(c3.get().findViewById(R.id.player), 3);
            waitFor("bar offers a card", () -> "按OK键用零钱购买购物卡".equals(barHint(c3.get())));
            press(c3.get(), KeyEvent.KEYCODE_ENTER);
            waitFor("buy dialog", () -> "现在购买5元购物卡抵现金？".equals(text(R.id.tv_buyTip1)));
            c3.pause().stop().destroy();
        } finally {
            PreferencesManager.getInstance().setFund(fund);
        }
    }

    /** The backend's channel list for VideoActivity. */
    static JsonArray channels() {
        return JsonParser.parseString(TestSupport.get(VideoUriUtil.getChannel())).getAsJsonArray();
    }

    /** A list of one channel without a programme under "Cache-Control: no-cache": OK before it arrives, then it plays and stops. */
    @Test
    public void oneChannelWithoutAProgrammeUnderNoCachePlaysAndStops() throws Exception {
        JsonArray list = new JsonArray();
        JsonObject only = channels().get(0).getAsJsonObject();
        only.remove("current_program");
        list.add(only);
        try (VideoProbe.Channels server = new VideoProbe.Channels(list.toString())) {
            server.headers.add("Cache-Control: no-cache");
            VideoUriUtil.init("{\"channel\": \"" + server.url() + "\"}");
            ActivityController<VideoActivity> c = open(video());
            press(c.get(), KeyEvent.KEYCODE_ENTER);
            server.gate.countDown();
            waitForChannel(c.get().findViewById(R.id.player), 1);
            c.pause().stop().destroy();
        }
    }

    /** Job 4 on a switch: after a channel with a card on offer, ENTER under a programme without a product offers none. */
    @Test
    public void programmeWithoutAProductOffersNoCardOfTheChannelBefore() throws Exception {
        JsonArray list = channels();
        list.get(1).getAsJsonObject().getAsJsonObject("current_program").remove("product");
        int fund = PreferencesManager.getInstance().getFund();
        PreferencesManager.getInstance().setFund(2500);
        try (VideoProbe.Channels server = new VideoProbe.Channels(list.toString())) {
            server.gate.countDown();
            VideoUriUtil.init("{\"channel\": \"" + server.url() + "\"}");
            ActivityController<VideoActivity> c = open(video());
            Player player = c.get().findViewById(R.id.player);
            waitForChannel(player, 1);
            waitFor("bar offers a card", () -> "按OK键用零钱购买购物卡".equals(barHint(c.get())));
            press(c.get(), KeyEvent.KEYCODE_DPAD_DOWN);
            ListView menu = TestSupport.find(R.id.lv);
            menu.performItemClick(menu.getChildAt(1), 1, 1);
            waitForChannel(player, 2);
            press(c.get(), KeyEvent.KEYCODE_ENTER);
            assertNull("no buy dialog", text(R.id.tv_buyTip1));
            c.pause().stop().destroy();
        } finally {
            PreferencesManager.getInstance().setFund(fund);
        }
    }

    /** Job 10: the remote-control guide shows until it is closed with its box ticked. */
    @Test
    public void remoteGuideShowsUntilClosedWithTheBoxTicked() {
        PreferencesManager.getInstance().saveBoolean("IS_SHOW_REMOTE_GUIDE", true);
        ActivityController<VideoActivity> c = open(video());
        assertNull(TestSupport.find(R.id.remote_explain_btn));
        TestSupport.advance(500);
        View button = TestSupport.find(R.id.remote_explain_btn);
        assertNotNull("guide shown after 500 ms", button);
        button.performClick();
        assertNull(TestSupport.find(R.id.remote_explain_btn));
        assertTrue(PreferencesManager.getInstance().getBoolean("IS_SHOW_REMOTE_GUIDE", false));
        c.pause().stop().destroy();

        c = open(video());
        TestSupport.advance(500);
        CheckBox box = TestSupport.find(R.id.remote_explain_cb);
        assertNotNull("guide shown again", box);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(box.isChecked());
        TestSupport.<View>find(R.id.remote_explain_btn).performClick();
        assertFalse(PreferencesManager.getInstance().getBoolean("IS_SHOW_REMOTE_GUIDE", true));
        c.pause().stop().destroy();

        c = open(video());
        TestSupport.advance(1000);
        assertNull("guide not shown once ticked", TestSupport.find(R.id.remote_explain_btn));
        c.pause().stop().destroy();
    }

    /** A screen closed within the guide's 500 ms never shows it. */
    @Test
    public void remoteGuideIsNotShownOnAScreenClosedBeforeIt() {
        PreferencesManager.getInstance().saveBoolean("IS_SHOW_REMOTE_GUIDE", true);
        ActivityController<VideoActivity> c = open(video());
        c.get().finish();
        TestSupport.advance(500);
        assertNull(TestSupport.find(R.id.remote_explain_btn));
        c.pause().stop().destroy();
    }

    /** Job 4's dialogs closed by their button or a click tell their caller once. */
    @Test
    public void cardDialogsTellTheirCallerOnceWhenClicked() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        int[] told = {0};
        new CardNoMoneyDialog(c.get(), dialog -> told[0]++).show();
        TestSupport.<View>find(R.id.btn_buy).performClick();
        TestSupport.advance(100);
        assertEquals(1, told[0]);
        ShoppingCardEntry card = new Gson().fromJson("{\"id\":1,\"price\":100,\"code\":\"1234567890123456\","
                + "\"expiry_date\":\"2030-01-01 00:00:00\"}", ShoppingCardEntry.class);
        new CardBuySuccessDialog(c.get(), card, dialog -> told[0]++).show();
        clickDialog(R.id.tv_cardNum);
        TestSupport.advance(100);
        assertEquals(2, told[0]);
        TestSupport.awaitHttpIdle();
        c.pause().stop().destroy();
    }

    /** One field of a logged form. */
    static String field(String form, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[?&]" + name + "=([^&]*)").matcher(form);
        assertTrue(form, m.find());
        return m.group(1);
    }

    /** Clicks the dialog holding this view where it listens for clicks (its content view). */
    static void clickDialog(int id) {
        View v = TestSupport.find(id);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static String barHint(android.app.Activity activity) {
        View bar = activity.findViewById(R.id.eplayer_bar);
        if (bar == null || bar.getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((TextView) ((android.view.ViewGroup) bar).getChildAt(2)).getText().toString();
    }
}
