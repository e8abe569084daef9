/*
 * Drives HomeActivity under Robolectric against the running backend at TestSupport.BACKEND,
 * checking the three tabs, the first-start guide, the daily sign-in prompt, the card, earn and
 * flow pages, event tiles and campaign windows. Each test first waits for TestSupport.awaitStart,
 * either directly or through startHome, and only then touches preferences, config URLs or the
 * backend. Preferences and backend state, such as the fund, sign-ins and orders, carry over
 * between tests in the same JVM, so several assertions read the current fund instead of assuming
 * one. Tests that need other answers point a config URL at a TestSupport.Spy through
 * HomeScreen.configUrl or VideoUriUtil.init before starting home, and TestSupport.advance moves
 * the looper clock that the app's timers run on.
 */
package readtv.ghs.tv.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.fragment.CardFragment;
import readtv.ghs.tv.fragment.EarnFragment;
import readtv.ghs.tv.fragment.FlowFragment;
import readtv.ghs.tv.model.MyFlowCardEntry;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.Tile;
import readtv.ghs.tv.model.Video;
import readtv.ghs.tv.player.HomePlayer;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.url.VideoUriUtil;
import readtv.ghs.tv.util.DataCenter;
import readtv.ghs.tv.util.TimeUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static readtv.ghs.tv.TestSupport.BACKEND;
import static readtv.ghs.tv.activity.HomeScreen.await;

/**
 * Robolectric runs each test on the host JVM with a simulated main looper, so delayed work only
 * runs when TestSupport.advance or HomeScreen.await moves its clock.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs create, start, resume and the window-focus change, and returns the controller so a test
     * can later drive a pause-to-resume cycle that makes the activity load again. Each call builds
     * a new HomeActivity; activities from earlier calls are not finished here.
     */
    private static ActivityController<HomeActivity> startHome() {
        // Must come before building the activity, since the app reads its config and login at
        // start.
        TestSupport.awaitStart();
        // The host gives the shown window the focus, as a TV does.
        return Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
    }

    /**
     * Takes the fragment from the pager's adapter; callers read getView() on it, so this only
     * works while getItem returns the fragment the pager has attached.
     */
    private static Fragment page(HomeActivity home, int position) {
        ViewPager pager = home.findViewById(R.id.home_view_pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    /** The remote's focus landing on a tab, which turns the page. */
    private static void focusTab(HomeActivity home, int position) {
        RadioGroup tabs = home.findViewById(R.id.home_rg);
        // Only the focus is moved; the tests then check that the pager's current item and the
        // checked radio button follow it.
        tabs.getChildAt(position).requestFocus();
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if no such view exists under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id that Robolectric recorded for the view's background drawable, so the
     * tests compare drawable resources instead of pixels.
     */
    private static int backgroundRes(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls check the started
     * screens one by one in launch order; a null result fails with the screen's name.
     */
    private static Intent started(HomeActivity home, Class<?> screen) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeShowsThreeTabsOverTheirPagesRoutesTheRemotesFocusAndShowsTheGuideOnce() {
        // Waits before writing the preference, so the app's own start-up cannot overwrite the
        // reset flag.
        TestSupport.awaitStart();
        // The first start on this TV (the preferences outlive a test in this JVM).
        PreferencesManager.getInstance().saveBoolean("GuideIsShowed", false);
        HomeActivity home = startHome().get();
        RadioGroup tabs = home.findViewById(R.id.home_rg);
        ViewPager pager = home.findViewById(R.id.home_view_pager);
        // HomeScreen.texts walks the views in layout order, so this also checks the order of the
        // tabs.
        assertEquals(Arrays.asList("来赚钱", "购物卡", "抢流量"), HomeScreen.texts(tabs));
        assertTrue(((RadioButton) tabs.getChildAt(0)).isChecked());
        assertTrue(page(home, 0) instanceof EarnFragment && page(home, 1) instanceof CardFragment
                && page(home, 2) instanceof FlowFragment);

        // The guide's three images, one a press; then it is gone, also on the next start.
        ImageView guide = TestSupport.find(R.id.iv_content);
        // The clicks go to the guide image's parent, which acts as the click target for the whole
        // guide window.
        View guideWindow = (View) guide.getParent();
        assertEquals(R.drawable.guide1, shadowOf(guide.getDrawable()).getCreatedFromResId());
        guideWindow.performClick();
        assertEquals(R.drawable.guide2, shadowOf(guide.getDrawable()).getCreatedFromResId());
        guideWindow.performClick();
        assertEquals(R.drawable.guide3, shadowOf(guide.getDrawable()).getCreatedFromResId());
        guideWindow.performClick();
        // After the third click no attached, visible window holds the guide image any more.
        assertNull(HomeScreen.window(R.id.iv_content));

        // Focus on the second tab turns to the card page; Down there, with nothing below, returns to the tab.
        focusTab(home, 1);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((RadioButton) tabs.getChildAt(1)).isChecked());
        // Gives focus to the first card directly, then Down has no view below it to move to.
        page(home, 1).getView().findViewById(R.id.fcv_card1).requestFocus();
        HomeScreen.press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(tabs.getChildAt(1).isFocused());

        // Back on the earn page, Up leaves the tab row for the page (where the TV moves the focus),
        // and Up from the live tile, with nothing above it, goes to the fund area.
        focusTab(home, 0);
        assertEquals(0, pager.getCurrentItem());
        // Up from the tab row hands focus to the page; the next line puts it on the live tile
        // itself, because the host does not move focus the way a TV does.
        HomeScreen.press(home, KeyEvent.KEYCODE_DPAD_UP);
        page(home, 0).getView().findViewById(R.id.earn_video).requestFocus();
        HomeScreen.press(home, KeyEvent.KEYCODE_DPAD_UP);
        View fund = home.findViewById(R.id.user_fund);
        assertTrue(fund.isFocused());

        // The fund area and the settings icon open their screens.
        fund.performClick();
        started(home, FundDetailActivity.class);
        home.findViewById(R.id.home_img_setting).performClick();
        started(home, SettingActivity.class);

        // A second start of home, with the flag saved by the first run, must not show the guide
        // again.
        startHome();
        assertNull(HomeScreen.window(R.id.iv_content));
    }

    @Test
    public void dailySignInPromptShowsTodaysAndTomorrowsRewardAndSigningAddsItToTheFund() {
        HomeActivity home = startHome().get();
        // The fund is read before the prompt appears, so the expected totals below are this value
        // plus the 100-unit reward.
        int fund = PreferencesManager.getInstance().getFund();
        // The prompt's window shows before its reward texts are filled in, so the wait also
        // requires the next-day amount to be non-empty.
        await("sign-in prompt", () -> HomeScreen.window(R.id.now_money_text) != null
                && text(HomeScreen.window(R.id.sign), R.id.next_money).length() > 0);
        View prompt = HomeScreen.window(R.id.sign);
        // The fund counts in hundredths: a reward of 100 units shows as ¥1.0 today, and the next
        // day's amount is ¥1.2.
        assertEquals("¥1.0", text(prompt, R.id.now_money_text));
        assertEquals(" ¥ 1.2", text(prompt, R.id.next_money));

        prompt.findViewById(R.id.sign).performClick();
        assertNull(HomeScreen.window(R.id.sign));
        await("sign-in reward", () -> HomeScreen.window(R.id.gain_money) != null
                && PreferencesManager.getInstance().getFund() == fund + 100);
        assertEquals("1.0", text(HomeScreen.window(R.id.gain_money), R.id.gain_money));
        // The home header shows the fund in yuan with two decimals; for example, a fund of 250
        // becomes 350 after signing in and shows as "3.50".
        assertEquals(String.format("%.2f", (fund + 100) / 100f), text(home.getWindow().getDecorView(), R.id.home_sum_money));
        // The backend's sign-in log holds exactly one row, so this test expects the device not to
        // have signed in earlier in the run.
        assertEquals(1, JsonParser.parseString(TestSupport.get(DeviceUriUtil.getSign_in_log())).getAsJsonArray().size());
        assertEquals(fund + 100, TestSupport.backendFund());
        // The reward window closes on a looper timer, and two seconds of looper time are enough
        // for it to go.
        TestSupport.advance(2000);
        assertNull(HomeScreen.window(R.id.gain_money));

        // Signed in today: the next start of home does not ask again.
        startHome();
        // Gives home the time it would need to show the prompt, so the null check that follows is
        // meaningful.
        TestSupport.advance(1500);
        assertNull(HomeScreen.window(R.id.sign));
    }

    @Test
    public void cardTabSellsTheCardsTheFundCoversAndTheCardBoxShowsThem() {
        TestSupport.awaitStart();
        // Tops up the backend fund to at least 100 and logs in again, so the first card, priced
        // 100, is covered before home loads.
        HomeScreen.earn(100);
        int fund = PreferencesManager.getInstance().getFund();
        HomeActivity home = startHome().get();
        focusTab(home, 1);
        View page = page(home, 1).getView();
        // The fifth price shows "50" (5000 / 100) only after all five rules have loaded, so this
        // wait covers every offer.
        await("card offers", () -> text(page, R.id.tv_price5).equals("50"));
        int[] prices = {100, 500, 1000, 2000, 5000};
        assertOffers(page, prices, fund);
        assertEquals("消费满10元可使用", text(page, R.id.tv_minProductPrice1));
        assertEquals("购买需要¥1零钱", text(page, R.id.tv_pay1));

        // No card bought yet: the card box says so.
        page.findViewById(R.id.fcv_myCardBox).performClick();
        await("no-card toast", () -> "您还没有购买过购物卡，快去赚零钱吧~".equals(ShadowToast.getTextOfLatestToast()));
        // The box with no cards only shows a toast and starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        // A card the fund does not cover sends the user to earn with the live TV.
        page.findViewById(R.id.fcv_card5).performClick();
        started(home, VideoActivity.class);

        // One it covers asks first, then buys it.
        page.findViewById(R.id.fcv_card1).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("现在购买1元购物卡抵现金？", text(confirm.getWindow().getDecorView(), R.id.tv_message));
        confirm.findViewById(R.id.btn_confirm).performClick();
        assertFalse(confirm.isShowing());
        // Waits both for the fund in preferences to drop by the card's 100 and for the purchase
        // result window to show.
        await("bought", () -> PreferencesManager.getInstance().getFund() == fund - 100
                && HomeScreen.window(R.id.btn_IKnow) != null);
        assertEquals(fund - 100, TestSupport.backendFund());
        assertEquals(String.format("%.2f", (fund - 100) / 100f), text(home.getWindow().getDecorView(), R.id.home_sum_money));
        // The backgrounds are computed again at the lower fund, so an offer that was covered can
        // switch to its "cannot" drawable.
        assertOffers(page, prices, fund - 100);
        TestSupport.find(R.id.btn_IKnow).performClick();
        assertNull(HomeScreen.window(R.id.btn_IKnow));

        page.findViewById(R.id.fcv_myCardBox).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so started() below can still
        // take it.
        await("card box", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent box = started(home, MyCardBagActivity.class);
        // Without the app's class loader, the intent's extras could not unmarshal the
        // ShoppingCardEntry parcelables.
        box.setExtrasClassLoader(ShoppingCardEntry.class.getClassLoader());
        android.os.Parcelable[] cards = box.getParcelableArrayExtra("shoppingCardEntry");
        assertEquals(1, cards.length);
        assertEquals(100, ((ShoppingCardEntry) cards[0]).getPrice());
    }

    /** Each offer's background tells whether the fund covers its price. */
    private static void assertOffers(View page, int[] prices, int fund) {
        int[] cards = {R.id.rl_card1, R.id.rl_card2, R.id.rl_card3, R.id.rl_card4, R.id.rl_card5};
        int[] can = {R.drawable.card_can_exchange, R.drawable.card_can_exchange, R.drawable.card_can_exchange,
                R.drawable.card_big_can_exchange_blue, R.drawable.card_big_can_exchange_pink};
        int[] cannot = {R.drawable.card_cannot_exchange, R.drawable.card_cannot_exchange, R.drawable.card_cannot_exchange,
                R.drawable.card_big_cannot_exchange_blue, R.drawable.card_big_cannot_exchange_pink};
        int[] prices2 = {R.id.tv_price1, R.id.tv_price2, R.id.tv_price3, R.id.tv_price4, R.id.tv_price5};
        for (int i = 0; i < 5; i++) {
            assertEquals(String.valueOf(prices[i] / 100), text(page, prices2[i]));
            assertEquals("card " + (i + 1) + " at fund " + fund, fund >= prices[i] ? can[i] : cannot[i],
                    backgroundRes(page.findViewById(cards[i])));
        }
    }

    /** A card with no rule behind it (none loaded, or fewer than five sent) does nothing when clicked. */
    @Test
    public void cardsWithoutARuleDoNothingWhenClicked() throws Exception {
        TestSupport.awaitStart();
        // App's own load of the rules may still be under way: it is let in before they are dropped.
        TestSupport.awaitHttpIdle();
        DataCenter.getInstance().setShoppingCardRules(null);
        // The Spy is closed as soon as it is made, so its URL refuses connections, the load of the
        // rules fails, and the app shows its network error toast.
        TestSupport.Spy gone = new TestSupport.Spy("[]");
        gone.close();
        HomeScreen.configUrl(VariantUriUtil.shopping_card_rule, gone.url("rules"));
        HomeActivity home = startHome().get();
        focusTab(home, 1);
        View page = page(home, 1).getView();
        await("rules failed", () -> ShadowToast.showedToast("出错了~检查下网络吧!"));
        // With no rules loaded, this click must neither start a screen nor crash.
        page.findViewById(R.id.fcv_card1).performClick();

        // Only two rules are served, so cards 3 to 5 have no rule; a price of 700 shows as "7".
        try (TestSupport.Spy backend = new TestSupport.Spy("[{\"id\":1,\"price\":100},{\"id\":2,\"price\":700}]")) {
            HomeScreen.configUrl(VariantUriUtil.shopping_card_rule, backend.url("rules"));
            // Calling fundChange is what makes the page fetch the rules again from the newly
            // configured URL, as the wait on the next line shows.
            home.fundChange();
            await("two offers", () -> text(page, R.id.tv_price2).equals("7"));
            page.findViewById(R.id.fcv_card5).performClick();
        }
        // Checks both clicks together: neither card 1 without rules nor card 5 without a fifth
        // rule started a screen.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("", text(page, R.id.tv_price5));
    }

    @Test
    public void earnTabShowsItsCardsTheLivePreviewAndTheBackendsTilesWhichOpenTheirVideos() {
        HomeActivity home = startHome().get();
        View page = page(home, 0).getView();
        RecyclerView grid = page.findViewById(R.id.earn_tile);
        // Seven items: the fixed welfare column and the live tile at positions 0 and 1, followed
        // by the five tiles the backend sends.
        await("tiles", () -> grid.getAdapter().getItemCount() == 7);

        // Lucky bags left today: the daily maximum less today's draws.
        int draws = JsonParser.parseString(TestSupport.get(DeviceUriUtil.getDraw_video_log())).getAsJsonArray().size();
        await("bags left", () -> text(page, R.id.earn_welfare_num).equals(String.valueOf(5 - draws)));
        assertEquals(Arrays.asList("福利", "开福袋", "今日还有", String.valueOf(5 - draws), "次机会", "每周任务", "每日签到"),
                HomeScreen.texts(grid.getChildAt(0)));

        // The live preview plays channel 1 with the watch reward and the red packet round.
        View live = grid.findViewById(R.id.earn_video);
        HomePlayer player = live.findViewById(R.id.earn_player);
        // Waits until the preview player has started and the reward line has arrived, because both
        // are loaded after the grid appears.
        await("live preview", () -> player.hasStartPlay() && HomeScreen.texts(live).contains("每观看1分钟电视可获"));
        assertTrue(HomeScreen.texts(live).contains("0.05"));
        assertTrue(text(live, R.id.forward).endsWith("有一轮抢红包活动"));

        // The backend's tiles: size from rows x cols, picture, card badge and top reward.
        int[][] sizes = {{4, 420, 660}, {3, 720, 330}, {2, 360, 330}, {2, 360, 330}, {3, 720, 330}};
        String[] cards = {"可用10元购物卡", null, null, "可用20元购物卡", null};
        String[] rewards = {"0.30", null, null, "0.25", null};
        for (int i = 0; i < sizes.length; i++) {
            int position = i + 2;
            // A holder exists only for a position that has been laid out, so the grid scrolls to
            // it first; the wait also needs the real bitmap, not the resource placeholder.
            grid.scrollToPosition(position);
            await("tile " + position, () -> grid.findViewHolderForAdapterPosition(position) != null
                    && HomeScreen.loaded(grid.findViewHolderForAdapterPosition(position).itemView
                    .findViewById(R.id.tile_item_img)) != null);
            View tile = grid.findViewHolderForAdapterPosition(position).itemView;
            assertEquals(sizes[i][0], grid.getAdapter().getItemViewType(position));
            assertEquals(sizes[i][1], tile.getLayoutParams().width);
            assertEquals(sizes[i][2], tile.getLayoutParams().height);
            ImageView picture = tile.findViewById(R.id.tile_item_img);
            // The loaded bitmap must match the tile's layout size, so the picture is not scaled
            // inside the tile.
            assertEquals(sizes[i][1], HomeScreen.loaded(picture).getWidth());
            assertEquals(sizes[i][2], HomeScreen.loaded(picture).getHeight());
            assertEquals(cards[i], visibleText(tile, R.id.tile_item_card_tv));
            // A hidden reward layout counts as no reward, so tiles without one expect null, in the
            // same way visibleText does for the card badge.
            assertEquals(rewards[i], tile.findViewById(R.id.item_tile_img_reward_ll).getVisibility() == View.VISIBLE
                    ? text(tile, R.id.item_tile_img_reward_tv) : null);
        }

        // A video tile opens its video among the tiles, an event tile its event, a category tile its category.
        clickTile(grid, 2);
        Intent vod = started(home, VodVideoActivity.class);
        vod.setExtrasClassLoader(Tile.class.getClassLoader());
        // The video tile passes its Video, its own adapter position and the whole list of seven
        // items, so the video screen can move among the tiles.
        assertEquals(2, ((Video) vod.getParcelableExtra("video")).getId());
        assertEquals(2, vod.getIntExtra("tilePos", -1));
        assertEquals(7, vod.getParcelableArrayListExtra("tiles").size());
        clickTile(grid, 3);
        // The event tile passes its event's URI, and the category tile passes the category id.
        assertEquals(BACKEND + "/api/events/1", started(home, VodVideoActivity.class).getStringExtra("eventUri"));
        clickTile(grid, 4);
        assertEquals(1, started(home, VodVideoActivity.class).getIntExtra("id", -1));

        // The fixed cards: live TV, lucky bags, weekly tasks, sign-in.
        grid.scrollToPosition(0);
        // Waiting for position 1 makes sure the fixed items at positions 0 and 1 are laid out
        // again before they are clicked by id.
        await("first tiles", () -> grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewById(R.id.earn_video).performClick();
        started(home, VideoActivity.class);
        grid.findViewById(R.id.earn_welfare).performClick();
        started(home, WelfareActivity.class);
        grid.findViewById(R.id.earn_task).performClick();
        assertEquals(7, started(home, WeeklyTaskActivity.class).getParcelableArrayListExtra("tiles").size());
        grid.findViewById(R.id.earn_signin).performClick();
        started(home, SignInActivity.class);
    }

    /**
     * Scrolls to the position first, because clicking needs a bound holder and positions off
     * screen have none.
     */
    private static void clickTile(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        await("tile " + position, () -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Returns null for a hidden view, so callers can assert "no badge" without reading stale text.
     */
    private static String visibleText(View root, int id) {
        TextView view = root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The live preview's channel list is fetched again after its max-age, wherever Cache-Control puts it. */
    @Test
    public void liveChannelListIsFetchedAgainAfterItsMaxAge() throws Exception {
        TestSupport.awaitStart();
        // The probe serves the backend's real channel list body, so only the caching headers
        // differ from a normal run.
        try (VideoProbe.Channels server = new VideoProbe.Channels(TestSupport.get(VideoUriUtil.getChannel()))) {
            server.headers.add("Cache-Control: public, max-age=60");
            // Counting down the gate lets the probe answer right away, before home makes its first
            // request.
            server.gate.countDown();
            JsonObject config = JsonParser.parseString(TestSupport.get(Constants.Url.VIDEO_URL)).getAsJsonObject();
            config.addProperty(VideoUriUtil.channel, server.url());
            // Only the channel URL in the video config changes; the other URLs stay as the backend
            // lists them.
            VideoUriUtil.init(config.toString());
            startHome();
            await("channel list", () -> server.gets.get() == 1);
            // Waits for the first response to be fully handled before the clock moves, so the
            // max-age is counted from a finished fetch.
            TestSupport.awaitHttpIdle();
            // 60000 ms of looper time equals max-age=60, which makes the cached list stale and
            // leads to the second fetch.
            TestSupport.advance(60000);
            await("channel list again", () -> server.gets.get() == 2);
        }
    }

    @Test
    public void flowTabShowsTheCampaignAndItsStateTheWinnersAndTheFlowBox() {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        JsonObject campaign = JsonParser.parseString(TestSupport.get(VariantUriUtil.getMobile_data_rule()))
                .getAsJsonArray().get(0).getAsJsonObject();
        // The purchase further down consumes one unit of this campaign's stock on the backend, so
        // more than one must be left.
        assertTrue("campaign 1 sold out on the backend stand-in: restart it", campaign.get("nb_left").getAsInt() > 1);
        focusTab(home, 2);
        View page = page(home, 2).getView();
        TextView state = page.findViewById(R.id.tv_to_buy);
        await("campaign", () -> state.length() > 0);
        // The campaign's price of 300 shows as ¥3 and its megabyte value of 500 as "500".
        assertEquals("500", text(page, R.id.tv_megabyte));
        assertEquals("购买需要零钱¥3", text(page, R.id.tv_price));
        assertTrue(text(page, R.id.tv_nb_left).matches("剩余数量：[0-9]+"));
        // The notice list holds one row for each comma-separated part of the campaign's
        // description.
        assertEquals(campaign.get("description").getAsString().split(",").length,
                ((RecyclerView) page.findViewById(R.id.mrv_notice)).getAdapter().getItemCount());
        await("winners", () -> text(page, R.id.rv_winning).length() > 0);
        String winners = text(page, R.id.rv_winning);
        assertTrue(winners, winners.startsWith("138****1234抢到500M流量,139****5678抢到500M流量,"));
        // No run of eleven digits may appear, so each winner's phone number must show in its
        // masked form.
        assertFalse(winners, winners.matches(".*[0-9]{11}.*"));

        // Less fund than the price: earn first, with the live TV.
        assertTrue(PreferencesManager.getInstance().getFund() < 300);
        assertEquals("去赚钱", state.getText().toString());
        page.findViewById(R.id.flow_card1).performClick();
        started(home, VideoActivity.class);

        // Back with enough fund: buy.
        HomeScreen.earn(300);
        // Stopping and restarting the activity makes home load again and read the fund it now
        // holds after logging in again.
        controller.pause().stop().restart().start().resume();
        await("can buy", () -> "立即购买".equals(state.getText().toString()));
        page.findViewById(R.id.flow_card1).performClick();
        started(home, ToBuyFlowActivity.class);

        // The box has nothing yet; once the order is placed (as ToBuyFlowActivity places it) it lists it.
        page.findViewById(R.id.fcv_myFlowBox).performClick();
        await("no-flow toast", () -> "没有流量卡，赶快去抢~".equals(ShadowToast.getTextOfLatestToast()));
        // Places the order directly on the backend with a fixed mobile number, as
        // ToBuyFlowActivity would, so the box has one entry.
        TestSupport.post(DeviceUriUtil.getDavice_mobile_data(), "rule_id=1&mobile=13700001111");
        controller.pause().stop().restart().start().resume();
        await("joined", () -> "已参加活动".equals(state.getText().toString()));
        page.findViewById(R.id.fcv_myFlowBox).performClick();
        Intent box = started(home, MyFlowActivity.class);
        box.setExtrasClassLoader(MyFlowCardEntry.class.getClassLoader());
        List<MyFlowCardEntry> cards = box.getParcelableArrayListExtra("myFlowList");
        assertEquals(1, cards.size());
    }

    // Event and campaign windows are compared with the wall clock, while the app's timers run on the
    // host's looper clock: the windows leave a minute or more for the start of home on a slow host.
    @Test
    public void eventTilesShowOnlyWithinTheirWindow() throws Exception {
        TestSupport.awaitStart();
        // Uses the app's own web time, so the event times below fall in the same windows the app
        // computes.
        long now = TimeUtil.getInstance().getWebTimeLong();
        // Trace: the first event, 1x1, starts in 300 s; the second, 1x2, runs until 90 s from now;
        // the category tile is 2x1. At first the types are 3 and 4; after 100 s the second event
        // has ended, leaving 4; after a further 200 s the first event has started, giving 2 and 4.
        String tiles = "[" + eventTile(1, 1, now + 300000, now + 600000) + "," + eventTile(1, 2, now - 3600000, now + 90000)
                + ",{\"rows\":2,\"cols\":1,\"picture\":{\"uri\":\"" + BACKEND + "/img/420x660/2980b9.png\"},"
                + "\"catetory\":{\"id\":1}}]";
        try (TestSupport.Spy backend = new TestSupport.Spy(tiles)) {
            HomeScreen.configUrl(VariantUriUtil.tiles, backend.url("tiles"));
            RecyclerView grid = page(startHome().get(), 0).getView().findViewById(R.id.earn_tile);
            // The event not yet started waits; the running one shows until its end.
            await("tiles", () -> grid.getAdapter().getItemCount() == 4);
            assertEquals(Arrays.asList(3, 4), tileTypes(grid));
            TestSupport.advance(100000);
            assertEquals(Arrays.asList(4), tileTypes(grid));
            TestSupport.advance(200000);
            assertEquals(Arrays.asList(2, 4), tileTypes(grid));
        }
    }

    /**
     * The times are formatted in the host's default time zone with the pattern the tiles JSON uses
     * for starts_at and ends_at.
     */
    private static String eventTile(int rows, int cols, long startsAt, long endsAt) {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "{\"rows\":" + rows + ",\"cols\":" + cols + ",\"picture\":{\"uri\":\"" + BACKEND + "/img/360x330/e67e22.png\"},"
                + "\"event\":{\"id\":1,\"uri\":\"" + BACKEND + "/api/events/1\",\"starts_at\":\"" + time.format(startsAt)
                + "\",\"ends_at\":\"" + time.format(endsAt) + "\"}}";
    }

    /**
     * Starts at 2 to skip the two fixed items, so the list holds only the view types of the
     * backend's tiles.
     */
    private static List<Integer> tileTypes(RecyclerView grid) {
        List<Integer> types = new ArrayList<>();
        for (int i = 2; i < grid.getAdapter().getItemCount(); i++) {
            types.add(grid.getAdapter().getItemViewType(i));
        }
        return types;
    }

    @Test
    public void campaignStateFollowsItsWindowAndItsStock() throws Exception {
        TestSupport.awaitStart();
        try (TestSupport.Spy backend = new TestSupport.Spy("[]")) {
            // The Spy first answers an empty list, so the page has no campaign to show.
            HomeScreen.configUrl(VariantUriUtil.mobile_data_rule, backend.url("mobile_data_rule"));
            ActivityController<HomeActivity> controller = startHome();
            HomeActivity home = controller.get();
            focusTab(home, 2);
            View page = page(home, 2).getView();
            TextView state = page.findViewById(R.id.tv_to_buy);

            // No campaign at all: a placeholder offer that has not started.
            await("no campaign", () -> "购买需要零钱¥30".equals(text(page, R.id.tv_price)));
            assertEquals("活动未开始", state.getText().toString());
            assertEquals(View.INVISIBLE, page.findViewById(R.id.tv_nb_left).getVisibility());

            // Not started yet: it opens at its start and closes at its end.
            long now = TimeUtil.getInstance().getWebTimeLong();
            // Changing the Spy's answer takes effect only on the next load, so the activity is
            // cycled through pause to resume.
            backend.answer = campaign(now + 60000, now + 120000, 5);
            controller.pause().stop().restart().start().resume();
            await("not started", () -> "购买需要零钱¥3".equals(text(page, R.id.tv_price)));
            assertEquals("活动未开始", state.getText().toString());
            // 60000 ms of looper time reaches starts_at; the open state then depends on the fund:
            // at 300 or more it offers to buy, below that it sends the user to earn.
            TestSupport.advance(60000);
            String open = PreferencesManager.getInstance().getFund() >= 300 ? "立即购买" : "去赚钱";
            await("started", () -> open.equals(state.getText().toString()));
            // Another 60000 ms reaches ends_at, and the state goes back to the not-started text; a
            // click then only shows the toast about the start time.
            TestSupport.advance(60000);
            assertEquals("活动未开始", state.getText().toString());
            page.findViewById(R.id.flow_card1).performClick();
            await("closed toast", () -> "请查看公告了解活动开始时间".equals(ShadowToast.getTextOfLatestToast()));

            // Running but sold out.
            backend.answer = campaign(now - 3600000, now + 3600000, 0);
            controller.pause().stop().restart().start().resume();
            await("sold out", () -> "已抢光".equals(state.getText().toString()));
            page.findViewById(R.id.flow_card1).performClick();
            await("sold-out toast", () -> "亲，真的抢光了，请等待下一轮吧～".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /**
     * A single campaign with id 7, priced 300 and offering 500 MB, with its start and end times in
     * the same format as the tiles and its stock set by the caller.
     */
    private static String campaign(long startsAt, long endsAt, int left) {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "[{\"id\":7,\"description\":\"限时抢流量,先到先得\",\"starts_at\":\"" + time.format(startsAt)
                + "\",\"ends_at\":\"" + time.format(endsAt) + "\",\"price\":300,\"megabyte\":500,\"nb_left\":" + left + "}]";
    }
}
