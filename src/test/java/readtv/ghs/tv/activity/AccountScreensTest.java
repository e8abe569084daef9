package readtv.ghs.tv.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.adapter.MyFlowAdapter;
import readtv.ghs.tv.model.MyFlowCardEntry;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.StatisticsUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.PhoneUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static readtv.ghs.tv.TestSupport.awaitHttpIdle;
import static readtv.ghs.tv.TestSupport.post;
import static readtv.ghs.tv.TestSupport.waitFor;

/**
 * Issue 4: the account screens (fund ledger, sign-in week, card bag, my data plans, buying a data
 * plan) against the backend stand-in, with the device logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void loggedIn() {
        // Runs before every test, since each test gets a fresh App whose start-up calls must
        // answer before any screen can read the stored fund or the URL maps.
        TestSupport.awaitLogin();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so its first requests are
        // already queued when settle() starts waiting.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the answers arrive, the lists lay out, and the answers their rows asked for arrive. */
    private static void settle() {
        // The first wait lets the screen's own requests answer; the 100 ms advance then runs due
        // layout and posted work, which may bind rows that send further requests, so the HTTP wait
        // runs a second time.
        awaitHttpIdle();
        TestSupport.advance(100);
        awaitHttpIdle();
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static View row(Activity activity, int list, int position) {
        // The holder is null while the row is not laid out, which is why callers settle first; the
        // assert names the position rather than failing later with a NullPointerException.
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String day(String time) {
        // Turns the backend's "yyyy-MM-dd HH:mm:ss" into the date the rows show, e.g. "2024-05-01
        // 10:00:00" becomes "2024/05/01"; the time must be at least ten characters long.
        return time.substring(0, 10).replace('-', '/');
    }

    // ---- FundDetailActivity ----------------------------------------------------------------------

    private static void assertLedgerPage(FundDetailActivity activity, JsonArray page) {
        RecyclerView list = activity.findViewById(R.id.rv_fundDetail);
        // Only the first row of the page is compared field by field; the rest of the page is
        // checked by its count alone.
        assertEquals(page.size(), list.getAdapter().getItemCount());
        JsonObject first = page.get(0).getAsJsonObject();
        View row = row(activity, R.id.rv_fundDetail, 0);
        assertEquals(first.get("description").getAsString(), text(row, R.id.tv_transactionDetails));
        int change = first.get("balance").getAsInt();
        // Amounts are cents: a balance of -100 gives "-¥" + 100 / 100f = "-¥1.0", and 250 gives
        // "+¥2.5", because float concatenation drops trailing zeros after the first decimal.
        assertEquals((change >= 0 ? "+¥" : "-¥") + Math.abs(change) / 100f, text(row, R.id.tv_transactionAmount));
        assertEquals(day(first.get("changed_at").getAsString()), text(row, R.id.tv_date));
        // The running fund is formatted the same way without a sign, e.g. 1234 becomes "¥12.34".
        assertEquals("¥" + first.get("fund").getAsInt() / 100f, text(row, R.id.tv_balance));
    }

    @Test
    public void fundDetailShowsTheLedgerTenRowsAPageAndTurnsPagesByTheLinkHeader() {
        // Earning first makes the ledger long enough for a full first page and a second page; the
        // test asserts the ten-row page below rather than assuming it.
        AccountSupport.earn();
        JsonArray page1 = AccountSupport.ledger(1);
        JsonArray page2 = AccountSupport.ledger(2);
        assertEquals(10, page1.size());

        FundDetailActivity activity = open(FundDetailActivity.class, intent(FundDetailActivity.class));
        assertLedgerPage(activity, page1);
        // btn_lastPage serves as the previous-page button: next, then previous, must land back on
        // page 1's rows.
        activity.findViewById(R.id.btn_nextPage).performClick();
        settle();
        assertLedgerPage(activity, page2);
        activity.findViewById(R.id.btn_lastPage).performClick();
        settle();
        assertLedgerPage(activity, page1);
    }

    @Test
    public void ledgerPagingHasNoPreviousOnTheFirstPageNoNextOnTheLastAndSignsAmounts() {
        AccountSupport.earn();
        // Buying card rule 1 adds a -100 row, which becomes the newest entry and so row 0 of page
        // 1, giving the negative amount the sign check needs.
        assertEquals(201, post(DeviceUriUtil.getDevice_shopping_card(), "rule_id=1"));
        JsonArray first = AccountSupport.ledger(1);
        assertEquals(-100, first.get(0).getAsJsonObject().get("balance").getAsInt());

        FundDetailActivity activity = open(FundDetailActivity.class, intent(FundDetailActivity.class));
        View previous = activity.findViewById(R.id.btn_lastPage);
        View next = activity.findViewById(R.id.btn_nextPage);
        assertLedgerPage(activity, first);
        assertEquals("-¥1.0", text(row(activity, R.id.rv_fundDetail, 0), R.id.tv_transactionAmount));
        // performClick returns false when no click listener is set, so false here shows the screen
        // removed the previous action on page 1.
        assertFalse("no previous page", previous.performClick());

        int page = 1;
        // The loop keeps paging for as long as the next button still has a listener; page ends as
        // the number of the last page the screen reached.
        while (next.performClick()) {
            page++;
            settle();
            assertLedgerPage(activity, AccountSupport.ledger(page));
        }
        assertTrue("three pages or more", page >= 3);
        // An empty page after the last one proves the screen stopped because the ledger ran out,
        // not early.
        assertEquals(0, AccountSupport.ledger(page + 1).size());
        assertTrue(previous.performClick());
        settle();
        assertLedgerPage(activity, AccountSupport.ledger(page - 1));
    }

    // ---- SignInActivity --------------------------------------------------------------------------

    @Test
    public void signInShowsTheWeeksSevenRewardsAndMarksTheDaysSigned() {
        // A sign-in posted directly to the backend before opening the screen gives this week
        // exactly one signed day; the status is not checked here.
        post(DeviceUriUtil.getSign_in_log(), "");
        // EarnFragment's sign-in card starts it with a plain intent.
        SignInActivity activity = open(SignInActivity.class, intent(SignInActivity.class));

        String[] times = {"第一次", "第五次", "第二次", "第六次", "第三次", "第七次", "第四次"};
        String[] rewards = {"1.0", "2.0", "1.2", "2.5", "1.5", "5.0", "1.8"};
        // Seven rows, one per day of the week; the label and reward arrays list the expected texts
        // by adapter position.
        assertEquals(7, ((RecyclerView) activity.findViewById(R.id.sign_in_list)).getAdapter().getItemCount());
        for (int position = 0; position < 7; position++) {
            View row = row(activity, R.id.sign_in_list, position);
            assertEquals(times[position], text(row, R.id.times));
            assertEquals(rewards[position], text(row, R.id.num1));
            // One sign-in this week: only the first is marked.
            assertEquals("row " + position, position == 0, row.findViewById(R.id.gained).getBackground() != null);
        }
    }

    // ---- MyCardBagActivity -----------------------------------------------------------------------

    /** CardFragment's card box: the cards as a Parcelable array in the extras. */
    private static Intent cardBag(List<ShoppingCardEntry> cards) {
        Bundle bundle = new Bundle();
        // The extras key and Parcelable array type must match what MyCardBagActivity reads; a
        // typed array is built because putParcelableArray takes Parcelable[].
        bundle.putParcelableArray("shoppingCardEntry", cards.toArray(new ShoppingCardEntry[cards.size()]));
        Intent intent = intent(MyCardBagActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    private static ArrayList<ShoppingCardEntry> cards(String json) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // ShoppingCardEntry objects rather than maps.
        return new Gson().fromJson(json, new TypeToken<ArrayList<ShoppingCardEntry>>() {
        }.getType());
    }

    @Test
    public void cardBagShowsTheNoticeAndTheBoughtCardWhoseClickHintsAndPostsThePromptStatistic() {
        // The prompt statistic's URL comes from the statistics map, which may load after login;
        // without this wait the expected log URL would be built from null.
        waitFor("statistics map", () -> StatisticsUriUtil.getShopping_card_prompt_log() != null);
        AccountSupport.earn();
        assertEquals(201, post(DeviceUriUtil.getDevice_shopping_card(), "rule_id=1"));
        // The card list is read back from the backend so code and dates come from the card just
        // bought.
        ArrayList<ShoppingCardEntry> bought = cards(TestSupport.get(DeviceUriUtil.getDevice_shopping_card()));
        ShoppingCardEntry card = bought.get(0);

        MyCardBagActivity activity = open(MyCardBagActivity.class, cardBag(bought));
        // Position 0 is the notice row, so there is one more row than cards and the first card
        // sits at position 1.
        assertEquals(bought.size() + 1, ((RecyclerView) activity.findViewById(R.id.rv_cardList)).getAdapter().getItemCount());
        assertEquals("○ 购物卡可在商城购买任意满足金额的商品\n\n○ 每次购物限用一张\n\n○ 过期作废\n\n○ 购物卡不兑现不找零\n\n",
                text(row(activity, R.id.rv_cardList, 0), R.id.tv_notice));
        View row = row(activity, R.id.rv_cardList, 1);
        // The price shows in whole yuan: rule 1 costs 100 cents and shows "1".
        assertEquals("1", text(row, R.id.tv_price));
        assertEquals("消费满10元可使用", text(row, R.id.tv_minProductPrice));
        assertEquals(card.getCode(), text(row, R.id.tv_code));
        assertEquals("购买时间：" + day(card.getCreated_at()), text(row, R.id.tv_createDate));
        assertEquals("失效时间：" + day(card.getExpiry_date()), text(row, R.id.tv_expiryDate));
        // A new card is neither used nor past its expiry, so both stamps are gone.
        assertEquals(View.GONE, row.findViewById(R.id.iv_used).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_passDue).getVisibility());

        row.performClick();
        // Awaiting the HTTP clients lets the statistic post answer and write its log line before
        // the log is scanned.
        awaitHttpIdle();
        assertEquals("电话下单时报出卡号使用购物卡", ShadowToast.getTextOfLatestToast());
        String accepted = "统计信息发送成功。";
        String url = "URL--" + StatisticsUriUtil.getShopping_card_prompt_log();
        boolean posted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DataStatisticsTools")) {
            // Any one matching line is enough; the message must both start with the accepted text
            // and end with the prompt URL, so a success for another statistic does not count.
            posted |= item.msg.startsWith(accepted) && item.msg.endsWith(url);
        }
        assertTrue("prompt statistic accepted by the backend", posted);
    }

    @Test
    public void cardsUsedOrPastTheirExpiryAreMarkedAndOnlyHintWhyOnClick() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 86400000 ms is one day: each card was made 40 days ago, "past" expired a minute ago and
        // "future" expires tomorrow.
        String made = format.format(new Date(System.currentTimeMillis() - 40L * 86400000));
        String past = format.format(new Date(System.currentTimeMillis() - 60000));
        String future = format.format(new Date(System.currentTimeMillis() + 86400000));
        String base = "\"price\":500,\"min_product_price\":5000,\"code\":\"%s\",\"created_at\":\"" + made + "\",\"expiry_date\":\"%s\"";
        // Card 11 is used through "consumed", card 12 is only expired, and card 13 is both expired
        // and used through "is_consumed", so both field names must mark a card used and the used
        // stamp must win over the expiry stamp.
        ArrayList<ShoppingCardEntry> handed = cards("["
                + "{\"id\":11," + String.format(base, "1111", future) + ",\"consumed\":true},"
                + "{\"id\":12," + String.format(base, "2222", past) + ",\"consumed\":false},"
                + "{\"id\":13," + String.format(base, "3333", past) + ",\"is_consumed\":true}]");

        MyCardBagActivity activity = open(MyCardBagActivity.class, cardBag(handed));
        String[] codes = {"1111", "2222", "3333"};
        boolean[] used = {true, false, true};
        for (int i = 0; i < 3; i++) {
            View row = row(activity, R.id.rv_cardList, i + 1);
            assertEquals(codes[i], text(row, R.id.tv_code));
            // 500 cents shows as "5".
            assertEquals("5", text(row, R.id.tv_price));
            assertEquals(used[i] ? View.VISIBLE : View.GONE, row.findViewById(R.id.iv_used).getVisibility());
            assertEquals(used[i] ? View.GONE : View.VISIBLE, row.findViewById(R.id.iv_passDue).getVisibility());
            row.performClick();
            // Advancing 10 ms runs the click's posted work so the toast is shown before it is
            // read.
            TestSupport.advance(10);
            assertEquals(used[i] ? "此卡已使用" : "此卡已失效", ShadowToast.getTextOfLatestToast());
        }
    }

    // ---- MyFlowActivity --------------------------------------------------------------------------

    @Test
    public void myFlowListsTheHandedTopUpsByStatus() {
        // FlowFragment hands the device's orders, parsed from davice_mobile_data, as "myFlowList".
        String order = "{\"mobile\":\"%s\",\"megabyte\":%d,\"price\":300,\"status\":\"%s\",\"flow_id\":\"MD%s\","
                + "\"created_at\":\"2024-05-0%s 10:00:00\",\"mobile_data_rule\":{\"id\":1},\"device\":{\"id\":1}}";
        // The three orders cover the three statuses the list distinguishes: "SUCCESS", "AY:0000"
        // and "AY:0009"; each has its own day so the date column can be checked by index.
        ArrayList<MyFlowCardEntry> orders = new Gson().fromJson("["
                + String.format(order, "13800001111", 500, "SUCCESS", "1", "1") + ","
                + String.format(order, "13800002222", 1024, "AY:0000", "2", "2") + ","
                + String.format(order, "13800003333", 500, "AY:0009", "3", "3") + "]",
                new TypeToken<ArrayList<MyFlowCardEntry>>() {
                }.getType());
        Intent intent = intent(MyFlowActivity.class);
        intent.putParcelableArrayListExtra("myFlowList", orders);
        MyFlowActivity activity = open(MyFlowActivity.class, intent);

        // Four rows: a header at position 0 plus the three orders, so order i is at position i +
        // 1.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rv_flowList)).getAdapter().getItemCount());
        assertNotNull(row(activity, R.id.rv_flowList, 0));
        String[] phones = {"已为13800001111充值", "正在为13800002222充值", "为13800003333充值失败"};
        String[] megabytes = {"500", "1024", "500"};
        String[] hints = {"已经充值成功，快去使用流量吧", "正在充值中，请耐心等候", "充值失败，请联系客服咨询"};
        for (int i = 0; i < 3; i++) {
            View row = row(activity, R.id.rv_flowList, i + 1);
            assertEquals(phones[i], text(row, R.id.tv_phone));
            assertEquals(megabytes[i], text(row, R.id.tv_megabyte));
            assertEquals("购买日期:2024/05/0" + (i + 1), text(row, R.id.tv_buy_data));
            row.performClick();
            TestSupport.advance(10);
            assertEquals(hints[i], ShadowToast.getTextOfLatestToast());
        }

        // The first row's key listener stays with that row: a holder bound there and then recycled
        // for a later row of the same kind no longer takes its keys.
        int[] keys = {0};
        // Two copies of the first order fill positions 1 and 2 with rows of the same view type, so
        // a single holder can be bound to both.
        ArrayList<MyFlowCardEntry> done = new ArrayList<>(Arrays.asList(orders.get(0), orders.get(0)));
        // The listener only counts the keys it receives and returns false, leaving them to be
        // handled as usual.
        MyFlowAdapter adapter = new MyFlowAdapter(activity, done, (v, keyCode, event) -> {
            keys[0]++;
            return false;
        });
        // The holder is created by hand rather than by the RecyclerView, so the test alone decides
        // which positions it is bound to.
        MyFlowAdapter.ViewHolder holder = adapter.createViewHolder(activity.findViewById(R.id.rv_flowList), adapter.getItemViewType(1));
        KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(holder.itemView);
        // The view is attached to the content view and given a frame to run before dispatching
        // keys to it.
        TestSupport.advance(10);
        adapter.bindViewHolder(holder, 1);
        holder.itemView.dispatchKeyEvent(left);
        adapter.bindViewHolder(holder, 2);
        holder.itemView.dispatchKeyEvent(left);
        // One key counted: the press after binding position 1 reached the listener, the press
        // after rebinding to position 2 did not.
        assertEquals(1, keys[0]);
    }

    // ---- ToBuyFlowActivity -----------------------------------------------------------------------

    private static void press(Activity activity, int... buttons) {
        // Clicks run in order, so the sequence of ids is the sequence of typed digits.
        for (int button : buttons) {
            activity.findViewById(button).performClick();
        }
    }

    private static String number(Activity activity) {
        // et_num is looked up in the decor view, which holds the whole window.
        return text(activity.getWindow().getDecorView(), R.id.et_num);
    }

    /** FlowFragment keeps the first campaign's id, which the buy screen posts. */
    private static void currentCampaign() {
        // The first campaign in the backend's list is the one saved as the current rule id,
        // matching what the buy screen posts.
        JsonArray campaigns = JsonParser.parseString(TestSupport.get(VariantUriUtil.getMobile_data_rule())).getAsJsonArray();
        PreferencesManager.getInstance().saveString("current_rule_id",
                campaigns.get(0).getAsJsonObject().get("id").getAsString());
    }

    private static Dialog shownDialog() {
        // getLatestDialog stays set after a dialog is dismissed, so the showing check is what
        // proves a dialog is up now.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void buyingADataPlanPostsTheOrderLowersTheFundAndOpensMyFlowAndASecondOrderFails() throws Exception {
        AccountSupport.earn();
        currentCampaign();
        int fund = PreferencesManager.getInstance().getFund();
        // The data plan costs 300 cents, so the fund has to cover it for the order to go through.
        assertTrue(fund >= 300);

        ToBuyFlowActivity activity = open(ToBuyFlowActivity.class, intent(ToBuyFlowActivity.class));
        press(activity, R.id.btn_one, R.id.btn_three, R.id.btn_eight);
        // Numpad keys are sent as down and up pairs, mixing key input with on-screen buttons in
        // one number: 138 from buttons, 1234 from keys, 5678 from buttons.
        for (int key : new int[]{KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_NUMPAD_2, KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_NUMPAD_4}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        press(activity, R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight);
        assertEquals("138 1234 5678", number(activity));

        // A network failure leaves the pay button for another try.
        String orders = AccountSupport.deviceUrl("davice_mobile_data", "http://127.0.0.1:1/mobile_data");
        press(activity, R.id.btn_goto_pay);
        awaitHttpIdle();
        AccountSupport.deviceUrl("davice_mobile_data", orders);
        // After a failure the pay button stays clickable and the screen stays open, so the user
        // can pay again.
        assertTrue(activity.findViewById(R.id.btn_goto_pay).isClickable());
        assertFalse(activity.isFinishing());

        press(activity, R.id.btn_goto_pay);
        awaitHttpIdle();
        Dialog success = shownDialog();
        assertEquals("查看我的流量", text(success.getWindow().getDecorView(), R.id.btn_determine));
        // The fund drops by the plan's 300 in the app and on the backend alike, and the screen's
        // total shows it with two decimals, e.g. 1500 - 300 = 1200 shows as "12.00".
        assertEquals(fund - 300, PreferencesManager.getInstance().getFund());
        assertEquals(fund - 300, TestSupport.backendFund());
        assertEquals(String.format("%.2f", (fund - 300) / 100f), text(activity.getWindow().getDecorView(), R.id.home_sum_money));

        success.findViewById(R.id.btn_determine).performClick();
        awaitHttpIdle();
        assertFalse(success.isShowing());
        assertTrue(activity.isFinishing());
        // The next started intent is opened as a real activity so its extras are used as
        // MyFlowActivity received them.
        Intent myFlow = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyFlowActivity.class.getName(), myFlow.getComponent().getClassName());
        MyFlowActivity flows = open(MyFlowActivity.class, myFlow);
        // The new order is at position 1, after the header, with the typed number without spaces.
        assertEquals("已为13812345678充值", text(row(flows, R.id.rv_flowList, 1), R.id.tv_phone));
        assertEquals("500", text(row(flows, R.id.rv_flowList, 1), R.id.tv_megabyte));

        // One order per device and campaign: the backend refuses the next one.
        ToBuyFlowActivity again = open(ToBuyFlowActivity.class, intent(ToBuyFlowActivity.class));
        // A second valid number is used, so the refusal comes from the backend's
        // one-order-per-campaign rule, not from the phone check.
        press(again, R.id.btn_one, R.id.btn_three, R.id.btn_nine, R.id.btn_zero, R.id.btn_zero, R.id.btn_zero,
                R.id.btn_zero, R.id.btn_one, R.id.btn_one, R.id.btn_one, R.id.btn_one, R.id.btn_goto_pay);
        awaitHttpIdle();
        Dialog fail = shownDialog();
        assertEquals("确定", text(fail.getWindow().getDecorView(), R.id.btn_determine));
        // The refused order leaves the stored fund at its value after the first order.
        assertEquals(fund - 300, PreferencesManager.getInstance().getFund());
        fail.findViewById(R.id.btn_determine).performClick();
        assertFalse(fail.isShowing());
        // Confirming the failure dialog closes the buy screen as well.
        assertTrue(again.isFinishing());
    }

    @Test
    public void phoneNumberIsGroupedThreeFourFourAndOnlyMobileNumbersArePosted() {
        assertTrue(PhoneUtils.isMobileNO("13812345678"));
        assertTrue(PhoneUtils.isMobileNO("19912345678"));
        // A second digit of 2 is rejected while 3 and 9 are accepted; exactly eleven digits with
        // no spaces are required, and null is rejected.
        assertFalse(PhoneUtils.isMobileNO("12812345678"));
        assertFalse(PhoneUtils.isMobileNO("1381234567"));
        assertFalse(PhoneUtils.isMobileNO("138123456789"));
        assertFalse(PhoneUtils.isMobileNO("138 1234 5678"));
        assertFalse(PhoneUtils.isMobileNO(null));

        ToBuyFlowActivity activity = open(ToBuyFlowActivity.class, intent(ToBuyFlowActivity.class));
        press(activity, R.id.btn_one, R.id.btn_three, R.id.btn_eight, R.id.btn_one);
        // A space is inserted after the third digit, so four digits show as "138 1".
        assertEquals("138 1", number(activity));
        // Back-space drops the last digit, and with it the space it would leave at the end.
        press(activity, R.id.btn_fallback);
        assertEquals("138 ", number(activity));
        press(activity, R.id.btn_fallback);
        // Removing the 8 would leave "13 " with a trailing space, which is dropped too, leaving
        // "13".
        assertEquals("13", number(activity));
        press(activity, R.id.btn_eight, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four,
                R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_nine);
        // The full eleven digits group as three, four and four.
        assertEquals("138 1234 5678", number(activity));
        press(activity, R.id.btn_clear);
        assertEquals("", number(activity));

        press(activity, R.id.btn_one, R.id.btn_two, R.id.btn_eight, R.id.btn_one, R.id.btn_two, R.id.btn_three,
                R.id.btn_four, R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_goto_pay);
        TestSupport.advance(10);
        // An invalid number is kept on screen with a toast; no order dialog appears and the screen
        // stays open.
        assertEquals("128 1234 5678", number(activity));
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
