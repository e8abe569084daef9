/*
 * Robolectric tests for screens that are each started by an explicit intent, waiting for
 * TestSupport's login first and then checking playback, popups, dialogs, tabs, lists and keypad
 * fields. Remote keys go through press, which falls back to the framework's focus search when the
 * activity takes no key, and on-screen keypad clicks go through type, which finds keys by their
 * view tags. Scheduled work such as the banner refresh, the update download and the stay report is
 * driven with TestSupport.advance, so assertions land just before and just after a delay. Some
 * tests point URLs at local servers or spies (UriManageUtil.init, ApiClient.STAY_REPORT_URL)
 * before the screen starts, and the stay report URL is put back in a finally block.
 */
package readtv.ghs.tv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.model.LotteryBoughtLogEntry;
import readtv.ghs.tv.util.ApiClient;
import readtv.ghs.tv.util.UriManageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static readtv.ghs.tv.TestSupport.BACKEND;
import static readtv.ghs.tv.TestSupport.waitFor;

/**
 * The screens of other versions that nothing in the app starts: each is started by its explicit intent.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * Follows MainActivity from start to exit with channel 2 asked for: stream on the chosen node,
     * banner height, channel menu, menu reopened on OK, the two timed banner refreshes, the update
     * dialog with its install intent, and Back.
     */
    @Test
    public void mainPlaysTheConfigChannelOnTheFastestNodeWithMenuBannerRefreshUpdateDialogAndBack() throws Exception {
        // The screens below start only after TestSupport's login has finished.
        TestSupport.awaitLogin();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id", "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        VideoView video = main.findViewById(R.id.vv);
        View cover = main.findViewById(R.id.iv_cover);

        // The CDN test picks the node that downloads first; then the channel asked for (id 2) plays on it, under its
        // banner (1280x120 at the screen's 1920 width) in RPlayer, and the channel menu opens.
        waitFor("channel playing", () -> shadowOf(video).getVideoPath() != null);
        assertTrue(shadowOf(video).getVideoPath(), shadowOf(video).getVideoPath().matches(
                BACKEND.replace(".", "\\.") + "/hls/channel/2\\.m3u8\\?cdn=http://127\\.0\\.0\\.1:8765&gone=[123]&uip=127\\.0\\.0\\.1"));
        // Worked number: a 1280x120 banner scaled to the 1920 screen width is 120 * 1920 / 1280 =
        // 180 pixels high.
        assertEquals(180, cover.getLayoutParams().height);
        // The latest popup is the channel menu; it is kept so the OK step below can tell a newly
        // built popup from this one.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ListView channels = menu.getContentView().findViewById(R.id.lv);
        assertEquals(3, channels.getAdapter().getCount());
        // The row is built straight from the adapter, not taken from the laid-out list, so it
        // exists even when no row has been drawn.
        View row = channels.getAdapter().getView(0, null, channels);
        assertEquals("好物直播一台", ((TextView) row.findViewById(R.id.tv_channel_name)).getText().toString());

        // Choosing another channel in the menu plays it and closes the menu.
        channels.performItemClick(row, 0, 0);
        // Ten milliseconds of scheduler time let the work posted by the click run before the
        // stream and the menu are checked.
        TestSupport.advance(10);
        assertTrue(shadowOf(video).getVideoPath().startsWith(BACKEND + "/hls/channel/1.m3u8?cdn="));
        assertFalse(menu.isShowing());

        // OK loads the list again and reopens the menu, leaving the channel playing.
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // The wait needs a different PopupWindow instance that is also showing, so OK must build a
        // new menu rather than reshow the old one.
        waitFor("menu again", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != menu
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertTrue(shadowOf(video).getVideoPath().startsWith(BACKEND + "/hls/channel/1.m3u8?cdn="));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // The list's Refresh header (300 s) brings the banner again, then keeps doing so.
        for (int round = 0; round < 2; round++) {
            // The height is zeroed each round so only a refresh can set it back to 180: nothing at
            // 299 s, the banner again at 300 s, and the second round shows the refresh repeats.
            cover.getLayoutParams().height = 0;
            TestSupport.advance(299_000);
            assertEquals(0, cover.getLayoutParams().height);
            TestSupport.advance(1_000);
            waitFor("banner refresh " + round, () -> cover.getLayoutParams().height == 180);
        }

        // The version check found 1.9.3 (this is 1.9.2); accepting downloads it and hands it to the installer.
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The first dialog offers the update; its positive button is clicked to start the
        // download.
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(update).getTitle().toString());
        assertTrue(shadowOf(update).getMessage().toString().contains("新增抢流量活动"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Zero milliseconds of advance runs only the tasks already posted, enough for the download
        // dialog to replace the offer.
        TestSupport.advance(0);
        assertEquals("有新的版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
        // next line still returns it.
        waitFor("installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives the package through a content URI of the app's FileProvider
        // authority, with the APK MIME type.
        assertEquals("readtv.ghs.tv.fileprovider", install.getData().getAuthority());

        // Back opens the exit screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The download dialog is dismissed first so that Back reaches the activity, which starts
        // BackActivity.
        press(main, KeyEvent.KEYCODE_BACK);
        assertEquals(BackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The older player with a list of one channel plays it; destroyed, it refreshes no banner. */
    @Test
    public void mainPlaysAListOfOneChannelAndItsBannerRefreshEndsWithIt() throws Exception {
        // The list served holds only the first entry of the backend's channel-playing list, taken
        // from the real response.
        TestSupport.awaitLogin();
        JsonArray list = new JsonArray();
        list.add(JsonParser.parseString(TestSupport.get(UriManageUtil.getChannelPlaying())).getAsJsonArray().get(0));
        try (VideoProbe.Channels server = new VideoProbe.Channels(list.toString())) {
            // The Refresh header points back at the same server every 300 s, so a live screen
            // would request the list again.
            server.headers.add("Refresh: 300; url=" + server.url());
            // The gate is opened before the screen starts, so the server answers at once instead
            // of holding the list back.
            server.gate.countDown();
            // The URL table is rebuilt with channelPlaying on the local server and letvRcmd and
            // version kept at their current values; only these three keys go to init.
            Map<String, String> uris = new HashMap<>();
            uris.put(UriManageUtil.channelPlaying, server.url());
            uris.put(UriManageUtil.letvRcmd, UriManageUtil.getLetvRcmd());
            uris.put(UriManageUtil.version, UriManageUtil.getVersion());
            UriManageUtil.init(new Gson().toJson(uris));
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            VideoView video = c.get().findViewById(R.id.vv);
            waitFor("the one channel playing", () -> shadowOf(video).getVideoPath() != null);

            // Destroyed, it asks for no banner again.
            c.pause().stop().destroy();
            // The request count is read after destroy; 301 s of scheduler time passes the 300 s
            // refresh, and the real one-second sleep gives any request on another thread time to
            // arrive before the count is compared.
            int gets = server.gets.get();
            TestSupport.advance(301_000);
            Thread.sleep(1000);
            assertEquals(gets, server.gets.get());
        }
    }

    /**
     * Opens MakeMoneyEntranceActivity and then SpendActivity on their third tab, checks their
     * three tab labels and balance, walks the tabs with the D-pad and follows a fund change into
     * the title bar.
     */
    @Test
    public void makeMoneyAndSpendShowTheirThreeTabsTheBalanceAndFollowTheDpad() {
        TestSupport.awaitLogin();
        // Position 2 opens the pager on the third tab, which the checked radio button confirms.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MakeMoneyEntranceActivity.class).putExtra("position", 2);
        MakeMoneyEntranceActivity makeMoney = Robolectric.buildActivity(MakeMoneyEntranceActivity.class, start).setup().get();
        ViewPager pager = makeMoney.findViewById(R.id.vp_content);
        ViewGroup tabs = makeMoney.findViewById(R.id.rg_bottom);
        assertEquals("购物卡 送彩票 抢流量", tabTexts(tabs));
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertTrue(((RadioButton) tabs.getChildAt(2)).isChecked());
        assertEquals("0.00", ((TextView) makeMoney.findViewById(R.id.home_sum_money)).getText().toString());

        // Down from the title bar into the data page, Down again onto its tab; Left walks the tabs and their pages.
        press(makeMoney, KeyEvent.KEYCODE_DPAD_DOWN);
        press(makeMoney, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTabFocused(tabs, pager, 2);
        press(makeMoney, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTabFocused(tabs, pager, 1);
        press(makeMoney, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTabFocused(tabs, pager, 0);
        // Up leaves the tab row, so no tab keeps focus.
        press(makeMoney, KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(tabs.hasFocus());

        // A fund change reaches the title bar, in yuan.
        PreferencesManager.getInstance().setFund(1234);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Constants.ACTION_FUND_CHANGE));
        TestSupport.advance(10);
        assertEquals("12.34", ((TextView) makeMoney.findViewById(R.id.home_sum_money)).getText().toString());

        start = new Intent(RuntimeEnvironment.getApplication(), SpendActivity.class).putExtra("position", 2);
        SpendActivity spend = Robolectric.buildActivity(SpendActivity.class, start).setup().get();
        pager = spend.findViewById(R.id.home_view_pager);
        tabs = spend.findViewById(R.id.home_rg);
        assertEquals("购物卡 送彩票 抢流量", tabTexts(tabs));
        // The fund set above is not reset, so SpendActivity starts with the same 12.34 balance.
        assertEquals("12.34", ((TextView) spend.findViewById(R.id.home_sum_money)).getText().toString());
        press(spend, KeyEvent.KEYCODE_DPAD_DOWN);
        press(spend, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTabFocused(tabs, pager, 2);
        // Right on the last tab opens FocusSpellActivity; Back goes home.
        press(spend, KeyEvent.KEYCODE_DPAD_RIGHT);
        TestSupport.advance(100);
        assertEquals(FocusSpellActivity.class.getName(), shadowOf(spend).getNextStartedActivity().getComponent().getClassName());
        press(spend, KeyEvent.KEYCODE_BACK);
        assertEquals(HomeActivity.class.getName(), shadowOf(spend).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Feeds three bought tickets to MyLotteryTicketActivity and reads each card: a won ticket with
     * a code, a lost one without a code, and one whose draw has not happened.
     */
    @Test
    public void myLotteryTicketShowsTheQrCardThenEachTicketsIssueDatesNumbersAndResult() {
        TestSupport.awaitLogin();
        // Template of a lottery rule: issue number, announce date, then an optional extra field,
        // here the winning numbers.
        String rule = "\"lottery_rule\":{\"issue_number\":%d,\"announces_date\":\"%s\"%s}";
        String drawn = String.format(rule, 2016025, "2016-03-03 21:30:00", ",\"win_number\":\"01,05,12,18,23,30,07\"");
        // The first ticket's bought_at has an ISO-8601 offset while the others use a
        // space-separated form; both must show as year/month/day. The third ticket has no is_won
        // and no win_number.
        String json = "["
                + "{\"id\":1,\"price\":200,\"lottery\":{\"red_numbers\":\"01,05,12,18,23,30\",\"blue_number\":\"07\",\"is_won\":true,"
                + "\"bought_at\":\"2016-03-01T10:20:30+08:00\",\"code\":\"A1B2C3\"," + drawn + "}},"
                + "{\"id\":2,\"price\":200,\"lottery\":{\"red_numbers\":\"02,04,06,08,10,12\",\"blue_number\":\"16\",\"is_won\":false,"
                + "\"bought_at\":\"2016-03-02 09:00:00\"," + drawn + "}},"
                + "{\"id\":3,\"price\":200,\"lottery\":{\"red_numbers\":\"03,09,15,21,27,33\",\"blue_number\":\"01\","
                + "\"bought_at\":\"2016-03-04 08:00:00\",\"code\":\"Z9Y8X7\"," + String.format(rule, 2016026, "2016-03-06 21:30:00", "") + "}}]";
        ArrayList<LotteryBoughtLogEntry> tickets = new Gson().fromJson(json, new TypeToken<ArrayList<LotteryBoughtLogEntry>>() {
        }.getType());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MyLotteryTicketActivity.class)
                .putParcelableArrayListExtra("LotteryBoughtLogEntries", tickets);
        MyLotteryTicketActivity activity = Robolectric.buildActivity(MyLotteryTicketActivity.class, start).setup().get();
        RecyclerView list = activity.findViewById(R.id.mrv_lotteryList);
        // Ten milliseconds let the work posted at start run before the rows are read.
        TestSupport.advance(10);

        // Four rows: a first card without an issue field, then one card per ticket in the order
        // given.
        assertEquals(4, list.getChildCount());
        assertNull(list.getChildAt(0).findViewById(R.id.tv_lottery));
        View won = list.getChildAt(1);
        assertEquals("2016025期", text(won, R.id.tv_lottery));
        assertEquals("购买日期：2016/03/01", text(won, R.id.tv_buy_date));
        assertEquals("开奖日期：2016/03/03", text(won, R.id.tv_lottery_date));
        // A ticket's numbers are its six red numbers followed by the blue one, joined with spaces.
        assertEquals("01 05 12 18 23 30 07", numbers(won.findViewById(R.id.ll_my_lottery_ticket_num)));
        assertEquals("A1B2C3", text(won, R.id.tv_my_lottery_num));
        // The draw row repeats the rule's win_number, the same numbers as this winning ticket.
        assertEquals("01 05 12 18 23 30 07", numbers(won.findViewById(R.id.ll_lottery_ticket_num)));
        assertEquals(R.drawable.lottery_won, shadowOf(won.findViewById(R.id.view_is_won).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, won.findViewById(R.id.view_mask).getVisibility());

        View lost = list.getChildAt(2);
        assertEquals("02 04 06 08 10 12 16", numbers(lost.findViewById(R.id.ll_my_lottery_ticket_num)));
        // With no code in the data, the lost ticket's code view is gone.
        assertEquals(View.GONE, lost.findViewById(R.id.tv_my_lottery_num).getVisibility());
        assertEquals(R.drawable.lottery_lose, shadowOf(lost.findViewById(R.id.view_is_won).getBackground()).getCreatedFromResId());

        // Not drawn yet: the draw numbers stay hidden under the mask.
        View pending = list.getChildAt(3);
        assertEquals("2016026期", text(pending, R.id.tv_lottery));
        assertEquals("开奖日期：2016/03/06", text(pending, R.id.tv_lottery_date));
        // Without win_number the draw row is gone and the mask stays visible.
        assertEquals(View.GONE, pending.findViewById(R.id.ll_lottery_ticket_num).getVisibility());
        assertEquals(View.VISIBLE, pending.findViewById(R.id.view_mask).getVisibility());
    }

    /**
     * Fills mobile, code and ID from the keypad, then checks that sending the code posts a stay
     * report two seconds later that the backend also accepts.
     */
    @Test
    public void lotteryInfoInputTakesTheKeypadIntoMobileCodeAndIdAndSendingTheCodeReportsTheStay() throws Exception {
        TestSupport.awaitLogin();
        LotteryTicketInfoInputActivity activity = Robolectric.buildActivity(LotteryTicketInfoInputActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LotteryTicketInfoInputActivity.class)).setup().get();
        EditText mobile = activity.findViewById(R.id.et_mobile_phone_num);
        EditText code = activity.findViewById(R.id.et_validate_code);
        EditText id = activity.findViewById(R.id.et_idNum);
        Button send = activity.findViewById(R.id.btn_send_validate_code);

        type(activity, "13812345678");
        // Eleven digits without a country code group as 3-4-4.
        assertEquals("138 1234 5678", mobile.getText().toString());
        // Each tab moves typing to the next field: code after mobile, ID after code.
        type(activity, "tab", "654321", "tab", "11010519491231002X");
        assertEquals("654321", code.getText().toString());
        assertEquals("11010519491231002X", id.getText().toString());
        assertEquals("138 1234 5678", mobile.getText().toString());
        // A valid ID raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // A valid number lights the send button; sending reports the seconds spent on the screen, 2 s later.
        String stayReport = ApiClient.STAY_REPORT_URL;
        String posted;
        try (TestSupport.Spy spy = new TestSupport.Spy(null)) {
            assertEquals(BACKEND + "/api/stats/stay_report", stayReport);
            ApiClient.STAY_REPORT_URL = spy.url("stay_report");
            send.requestFocus();
            // Focusing the send button shows the checked background only because the number typed
            // is complete.
            assertEquals(R.drawable.et_phone_checked, shadowOf(send.getBackground()).getCreatedFromResId());
            send.performClick();
            // At 1999 ms nothing is posted; the report goes out at exactly 2000 ms.
            TestSupport.advance(1_999);
            assertNull(spy.body);
            TestSupport.advance(1);
            waitFor("stay report", () -> spy.body != null);
            posted = spy.body;
        } finally {
            ApiClient.STAY_REPORT_URL = stayReport;
        }
        // stay_time is matched as a whole form field; a value under 60 s fits the short stay on
        // the screen.
        Matcher stay = Pattern.compile("(^|&)stay_time=(\\d+)(&|$)").matcher(posted);
        assertTrue(posted, stay.find() && Long.parseLong(stay.group(2)) < 60);
        assertTrue(posted, posted.contains("status=1"));
        // The backend takes the same report.
        assertEquals(201, TestSupport.post(stayReport, posted));
    }

    /**
     * Checks mobile grouping with and without the leading 86, deletion across a group space, the
     * code and ID length limits, the ID check character and tab wrapping back to the mobile field.
     */
    @Test
    public void lotteryInfoInputGroupsWithOrWithoutCountryCodeDeletesAcrossGroupsAndChecksCodeAndId() {
        TestSupport.awaitLogin();
        LotteryTicketInfoInputActivity activity = Robolectric.buildActivity(LotteryTicketInfoInputActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LotteryTicketInfoInputActivity.class)).setup().get();
        EditText mobile = activity.findViewById(R.id.et_mobile_phone_num);
        EditText code = activity.findViewById(R.id.et_validate_code);
        EditText id = activity.findViewById(R.id.et_idNum);
        Button send = activity.findViewById(R.id.btn_send_validate_code);

        // 2-3-4-4 after a leading 86; Back takes a digit with the group space before it; Clear empties the field.
        type(activity, "861", "back");
        assertEquals("86 ", mobile.getText().toString());
        type(activity, "cls", "8613812345678");
        assertEquals("86 138 1234 5678", mobile.getText().toString());
        // Trace of Back: "138 1" becomes "138 ", and the next Back turns "138 " into "13", the
        // trailing space going with the 8.
        type(activity, "cls", "1381", "back");
        assertEquals("138 ", mobile.getText().toString());
        type(activity, "back");
        assertEquals("13", mobile.getText().toString());
        // An incomplete number leaves the send button dark.
        send.requestFocus();
        // "13" is incomplete, so the send button does not get the checked background.
        assertFalse(R.drawable.et_phone_checked == shadowOf(send.getBackground()).getCreatedFromResId());

        // The code keeps 6 characters; Back on it drops the last one.
        code.requestFocus();
        // Seven digits are typed but only "123456" is kept; Back leaves "12345".
        type(activity, "1234567", "back");
        assertEquals("12345", code.getText().toString());

        // The ID keeps 18 characters and a wrong check character is reported.
        type(activity, "tab", "1101051949123100211");
        // Nineteen characters are typed and the first 18 kept; the toast reports a wrong check
        // character.
        assertEquals("110105194912310021", id.getText().toString());
        assertEquals("身份证号码有误", ShadowToast.getTextOfLatestToast());
        // Tab from the ID wraps around to the mobile field, so the 9 makes "13" into "139".
        type(activity, "tab", "9");
        assertEquals("139", mobile.getText().toString());
    }

    // ---- helpers ------------------------------------------------------------------------------------------------

    /** A remote key: the activity first, then, if nobody took it, the framework's focus move. */
    private static void press(Activity activity, int keyCode) {
        // The key counts as handled if the activity took either its down or its up event.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        handled |= activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        View focused = activity.getWindow().getDecorView().findFocus();
        // Back is never turned into a focus move. When no view is focused, nothing moves.
        if (!handled && focused != null && keyCode != KeyEvent.KEYCODE_BACK) {
            // Any key other than Up, Down and Left, DPAD_CENTER included, moves focus to the right
            // when the activity does not take it.
            int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    ? View.FOCUS_DOWN : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            View next = focused.focusSearch(direction);
            if (next != null) {
                next.requestFocus(direction);
            }
        }
        // Zero milliseconds of advance runs the work the key posted.
        TestSupport.advance(0);
    }

    /** Clicks the on-screen keypad: each piece is a key's tag ("back", "cls", "tab") or characters typed one by one. */
    private static void type(Activity activity, String... keys) {
        // Keypad keys are found by tag from the window's decor view: a command word, or a
        // one-character string for each character typed.
        View root = activity.getWindow().getDecorView();
        for (String key : keys) {
            if (key.equals("back") || key.equals("cls") || key.equals("tab")) {
                root.findViewWithTag(key).performClick();
            } else {
                for (char c : key.toCharArray()) {
                    root.findViewWithTag(String.valueOf(c)).performClick();
                }
            }
        }
        TestSupport.advance(0);
    }

    /**
     * A tab counts as current only if it is focused, its radio button is checked and the pager
     * shows the same index.
     */
    private static void assertTabFocused(ViewGroup tabs, ViewPager pager, int index) {
        assertTrue("tab " + index + " focused", tabs.getChildAt(index).isFocused());
        assertTrue("tab " + index + " checked", ((RadioButton) tabs.getChildAt(index)).isChecked());
        assertEquals(index, pager.getCurrentItem());
    }

    /**
     * Tab labels are joined with single spaces, in child order.
     */
    private static String tabTexts(ViewGroup tabs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            sb.append(i > 0 ? " " : "").append(((RadioButton) tabs.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    /**
     * Reads a text view inside one card, unlike LiveTvTest.text, which searches the whole screen.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Joins the number balls of one row with single spaces, in child order.
     */
    private static String numbers(ViewGroup balls) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < balls.getChildCount(); i++) {
            sb.append(i > 0 ? " " : "").append(((TextView) balls.getChildAt(i)).getText());
        }
        return sb.toString();
    }
}
