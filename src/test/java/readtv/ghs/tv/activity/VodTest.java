/*
 * Robolectric tests of the on-demand video screen, the quiz dialog that follows a video, and the
 * screen that plays a video opened from another app, all run against the test backend. Static
 * helpers build the intents that the screens and their callers use, from backend JSON for tiles,
 * videos and questions. waitForVideo identifies the playing video by the HLS URL given to the
 * Player's MediaPlayer. The clock moves only through TestSupport.advance, so rewards, countdowns
 * and video ends are reached by advancing it. Each test ends by pausing, stopping and destroying
 * the activities it built.
 */
package readtv.ghs.tv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.db.DbQuestionUtil;
import readtv.ghs.tv.model.Event;
import readtv.ghs.tv.model.QuestionEntry;
import readtv.ghs.tv.model.Tile;
import readtv.ghs.tv.model.Video;
import readtv.ghs.tv.player.Player;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.widget.EventPopupWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static readtv.ghs.tv.TestSupport.BACKEND;
import static readtv.ghs.tv.TestSupport.waitFor;
import static readtv.ghs.tv.activity.LiveTvTest.text;

/**
 * Videos on demand (VodVideoActivity), the quiz after them (AnswerDialogActivity) and a video
 * opened from outside (ExportVideoActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class VodTest {

    @Before
    public void loggedIn() {
        // Before each test, the app start must be finished, the stream lengths known and the
        // remote guide marked as seen; otherwise the guide or a missing duration would change what
        // the screens do.
        VideoProbe.awaitStartForVideos();
    }

    /** The home screen's tiles, as EarnFragment holds them. */
    static ArrayList<Tile> tiles() {
        // Fetches the tile list and parses it with a TypeToken, because Gson needs the full
        // generic type to yield an ArrayList of Tile.
        return new Gson().fromJson(TestSupport.get(VariantUriUtil.getTiles()), new TypeToken<ArrayList<Tile>>() {
        }.getType());
    }

    static Video video(int id) {
        // Fetches one video's JSON from the backend's videos API by its numeric id.
        return new Gson().fromJson(TestSupport.get(BACKEND + "/api/videos/" + id), Video.class);
    }

    /** EarnFragment.intentToVod for a tile with a video. */
    static Intent tileVideo(int position) {
        // The tiles are fetched once and that same list supplies the tiles, the position and the
        // video extras, so the three always agree.
        ArrayList<Tile> tiles = tiles();
        return new Intent(RuntimeEnvironment.getApplication(), VodVideoActivity.class)
                .putExtra("tiles", tiles).putExtra("tilePos", position).putExtra("video", tiles.get(position).getVideo());
    }

    static void waitForVideo(Player player, int id) {
        // Polls until the Player's open stream is the playlist for that id; for id 2 that is
        // BACKEND + "/hls/video/2.m3u8". stream returns null before loading, so the expected
        // string is the receiver of equals.
        waitFor("video " + id + " playing", () -> (BACKEND + "/hls/video/" + id + ".m3u8").equals(VideoProbe.stream(player)));
    }

    static void key(Activity activity, int action, int keyCode) {
        // Sends a single event of the given action. Tests send DOWN and UP separately, and
        // repeated DOWNs without an UP act as a held key.
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    /** Job 5: a tile's video plays; watched to its end it pays its reward and opens its quiz; then the next tile with a video plays. */
    @Test
    public void tileVideoPaysItsRewardAtTheEndThenTheQuizThenTheNextTilesVideo() {
        // Both the local and the backend fund are recorded, so the reward can be checked as +10 in
        // each.
        int fund = PreferencesManager.getInstance().getFund();
        int backendFund = TestSupport.backendFund();
        ActivityController<VodVideoActivity> c = Robolectric.buildActivity(VodVideoActivity.class, tileVideo(0)).setup();
        VodVideoActivity activity = c.get();
        Player player = activity.findViewById(R.id.vod_player);
        waitForVideo(player, 2);
        // One second into video 2, the countdown reads 24 or 25 seconds left; both are accepted,
        // to allow for rounding of the elapsed second.
        TestSupport.advance(1000);
        assertTrue(text(R.id.tv_countDown), text(R.id.tv_countDown).matches("距结束还有：2[45]s"));

        // 25 more seconds carry playback past the end, which pays the reward and opens the quiz.
        TestSupport.advance(25_000);
        waitFor("view reward", () -> PreferencesManager.getInstance().getFund() == fund + 10);
        assertEquals(backendFund + 10, TestSupport.backendFund());
        ShadowActivity.IntentForResult quiz = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AnswerDialogActivity.class.getName(), quiz.intent.getComponent().getClassName());
        // The quiz opens for result with request code 1000. isAlwaysShow is read with a default of
        // true, so a missing extra fails the check just as a true value would.
        assertEquals(1000, quiz.requestCode);
        assertEquals(2, quiz.intent.getIntExtra("video_id", 0));
        assertEquals(10, quiz.intent.getIntExtra("video_reward", 0));
        assertFalse(quiz.intent.getBooleanExtra("isAlwaysShow", true));
        assertNotNull(quiz.intent.getParcelableExtra("question"));

        // The quiz closes unanswered: tiles 1 and 2 hold an event and a category, tile 3 the next video.
        shadowOf(activity).receiveResult(quiz.intent, AnswerDialogActivity.RESULT_NO_ANSWER_QUESTION, null);
        // waitForVideo polls, so this passes once the screen has skipped the event and category
        // tiles and video 6 plays.
        waitForVideo(player, 6);
        c.pause().stop().destroy();
    }

    /** Job 4 on a video: ENTER with too little fund pauses it under the shortfall dialog; closing the dialog plays on. */
    @Test
    public void enterOnAVideoWithAProductPausesItUnderTheShortfallDialog() {
        ActivityController<VodVideoActivity> c = Robolectric.buildActivity(VodVideoActivity.class, tileVideo(0)).setup();
        Player player = c.get().findViewById(R.id.vod_player);
        waitForVideo(player, 2);
        // The bar first has to show the shortfall hint, which means the video has a product and
        // the fund is too low.
        waitFor("bar", () -> "零钱不足，按OK键查看".equals(LiveTvTest.barHint(c.get())));
        TestSupport.advance(1000);
        assertTrue(VideoProbe.mediaPlayer(player).isPlaying());
        // ENTER is sent as a full press, down and then up.
        key(c.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        key(c.get(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        // The shortfall dialog counts as shown once its money text view can be found, and the
        // video must be paused under it.
        waitFor("shortfall dialog", () -> text(R.id.tv_buyTipMoney) != null);
        assertFalse(VideoProbe.mediaPlayer(player).isPlaying());
        // Clicking the dialog's button must remove the dialog and resume playback.
        TestSupport.<View>find(R.id.btn_buy).performClick();
        assertNull(TestSupport.find(R.id.tv_buyTipMoney));
        assertTrue(VideoProbe.mediaPlayer(player).isPlaying());
        c.pause().stop().destroy();
    }

    /** The end-of-video check: a seek (a second left/right while the bar shows) forfeits the reward and the quiz; the next video plays. */
    @Test
    public void seekingForfeitsTheRewardAndTheQuizAndTheSeekBarStepsAndStopsBeforeTheEnd() {
        int fund = PreferencesManager.getInstance().getFund();
        // Tile 3 holds video 6, whose seek bar below shows a length of 20 seconds.
        ActivityController<VodVideoActivity> c = Robolectric.buildActivity(VodVideoActivity.class, tileVideo(3)).setup();
        VodVideoActivity activity = c.get();
        Player player = activity.findViewById(R.id.vod_player);
        waitForVideo(player, 6);
        TestSupport.advance(2000);

        // A single press and release only brings up the seek bar at the current position, 00:02 of
        // 00:20; it does not seek.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("00:20", text(R.id.tv_seekbar_duration));
        assertEquals("00:02", text(R.id.tv_seekbar_position));
        // Held right: 10 s, then 20 s, which would pass the end and stops a second before it.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The first held step adds 10 seconds: 2 + 10 = 12.
        assertEquals("00:12", text(R.id.seekbar_position));
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The next step would give 12 + 10 = 22, past the 20-second end, so the position is set to
        // 20 - 1 = 19 instead.
        assertEquals("00:19", text(R.id.seekbar_position));
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Releasing the key applies the seek, and the player then sits at 19 seconds.
        TestSupport.advance(100);
        assertEquals(19, player.getCurrentPos() / 1000);

        // 1.5 more seconds reach the end of video 6, after which the next tile's video, 2, plays.
        TestSupport.advance(1500);
        waitForVideo(player, 2);
        // A seeked video opens no quiz, leaves the fund unchanged and puts no video 6 entry in the
        // backend's view log.
        assertNull("no quiz after a seek", shadowOf(activity).getNextStartedActivity());
        assertEquals(fund, PreferencesManager.getInstance().getFund());
        assertFalse(TestSupport.get(DeviceUriUtil.getVod_view_log()).contains("\"video_id\": 6"));
        c.pause().stop().destroy();
    }

    /** Event mode: the event's popup plays its first video; a pick plays another; at the end the reward is paid and the list wraps. */
    @Test
    public void eventVideosFromThePopupWrapAfterTheLast() {
        int fund = PreferencesManager.getInstance().getFund();
        // In event mode the activity gets only the event URI, taken from tile 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodVideoActivity.class)
                .putExtra("eventUri", tiles().get(1).getEvent().getUri());
        ActivityController<VodVideoActivity> c = Robolectric.buildActivity(VodVideoActivity.class, intent).setup();
        // Left before any video has started does nothing.
        key(c.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        // setup does not deliver window focus, so it is delivered here by hand before the popup is
        // expected.
        c.windowFocusChanged(true);
        Player player = c.get().findViewById(R.id.vod_player);
        waitForVideo(player, 1);
        waitFor("event popup", () -> TestSupport.find(R.id.mrv_ads) != null);
        RecyclerView list = TestSupport.find(R.id.mrv_ads);
        // The event lists three videos; clicking position 2 must play video 5 and hide the popup.
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitForVideo(player, 5);
        assertNull("popup hides on a pick", TestSupport.find(R.id.mrv_ads));

        // 26 seconds pass the end of video 5, the last in the list, so playback wraps to video 1
        // and the view reward of 8 is paid.
        TestSupport.advance(26_000);
        waitForVideo(player, 1);
        waitFor("view reward", () -> PreferencesManager.getInstance().getFund() == fund + 8);

        // Up during playback brings the popup back.
        key(c.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull("up reopens the popup", TestSupport.find(R.id.mrv_ads));
        c.pause().stop().destroy();
    }

    /** The event popup keeps counting its own list when handed another event with more videos. */
    @Test
    public void eventPopupHandedAnotherEventKeepsItsOwnList() {
        // A plain Activity is enough to host the popup window.
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        String json = TestSupport.get(tiles().get(1).getEvent().getUri());
        Event first = new Gson().fromJson(json, Event.class);
        // Both events come from the same JSON, but the second gets its first video appended again,
        // so its list is one longer.
        Event second = new Gson().fromJson(json, Event.class);
        second.getEvent_videos().add(second.getEvent_videos().get(0));
        EventPopupWindow popup = new EventPopupWindow(c.get());
        // The popup is one for the app: one another test left open is closed first.
        popup.onDismiss();
        try {
            // The popup is given the first event and then the second, yet its list must keep the
            // first event's size.
            popup.createMarketMenu(first, false);
            popup.createMarketMenu(second, false);
            RecyclerView list = TestSupport.find(R.id.mrv_ads);
            // A layout pass and 100 ms of clock run first, so the adapter count is read after the
            // list has been laid out.
            list.requestLayout();
            TestSupport.advance(100);
            assertEquals(first.getEvent_videos().size(), list.getAdapter().getItemCount());
        } finally {
            // The popup is dismissed in finally, so it is closed even when the assertion fails.
            popup.onDismiss();
            c.pause().stop().destroy();
        }
    }

    /** Category mode: the category's first video plays and its list shows; OK on a card plays that video once. */
    @Test
    public void categoryListPlaysTheChosenVideoOnce() throws Exception {
        try (TestSupport.Spy spy = new TestSupport.Spy(null)) {
            // VOD_VIEW_LOG is pointed at the spy, so each view log post can be counted and read.
            DataStatisticsTools.VOD_VIEW_LOG = spy.url("vod_view_log");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodVideoActivity.class)
                    .putExtra("id", tiles().get(2).getCatetory().getId());
            ActivityController<VodVideoActivity> c = Robolectric.buildActivity(VodVideoActivity.class, intent).setup();
            Player player = c.get().findViewById(R.id.vod_player);
            waitForVideo(player, 1);
            waitFor("category list", () -> TestSupport.find(R.id.classifyList) != null);
            RecyclerView list = TestSupport.find(R.id.classifyList);
            TestSupport.advance(100);
            // The category lists two videos, and the second card's focusable outer view is the
            // target.
            assertEquals(2, list.getAdapter().getItemCount());
            View card = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.outer_shark);
            // Right moves the focus to the second card; OK goes to the popup's window.
            assertTrue(card.requestFocus());
            // The OK press goes to the card's root view, which is the popup's window, since the
            // card lives there and not in the activity's window.
            card.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            card.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            waitForVideo(player, 2);
            // 600 ms after the switch to video 2, exactly one view log has been posted, so the
            // switch logs once and not per key event.
            TestSupport.advance(600);
            waitFor("switch logged", () -> spy.to("vod_view_log").size() >= 1);
            assertEquals(1, spy.to("vod_view_log").size());
            // The log is the left video's, the category's first.
            assertTrue(spy.to("vod_view_log").get(0).contains("video_id=1&video_name=美食探店: 红烧肉&is_completed=0&source=categoryad"));
            // Picking a card hides the list.
            assertNull("list hides after a pick", TestSupport.find(R.id.classifyList));
            c.pause().stop().destroy();
        }
    }

    /** Job 4 on a switch: after a video with a card on offer, ENTER on a video without a product leaves it playing. */
    @Test
    public void enterOnAVideoWithoutAProductAfterOneWithACardLeavesItPlaying() throws Exception {
        // The third event video loses its product in the JSON, so the video reached by picking
        // position 2 has nothing to buy.
        JsonObject event = JsonParser.parseString(TestSupport.get(tiles().get(1).getEvent().getUri())).getAsJsonObject();
        event.getAsJsonArray("event_videos").get(2).getAsJsonObject().getAsJsonObject("video").remove("product");
        int fund = PreferencesManager.getInstance().getFund();
        // A fund of 2500 makes the bar offer a card instead of a shortfall; the original fund is
        // put back in finally.
        PreferencesManager.getInstance().setFund(2500);
        // The spy serves the edited event, and its URL stands in the event URI extra.
        try (TestSupport.Spy spy = new TestSupport.Spy(event.toString())) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodVideoActivity.class).putExtra("eventUri", spy.url("event"));
            ActivityController<VodVideoActivity> c = Robolectric.buildActivity(VodVideoActivity.class, intent).setup();
            c.windowFocusChanged(true);
            Player player = c.get().findViewById(R.id.vod_player);
            waitForVideo(player, 1);
            waitFor("bar offers a card", () -> "按OK键用零钱购买购物卡".equals(LiveTvTest.barHint(c.get())));
            // Up opens the popup, and clicking position 2 plays video 5, the one without a
            // product.
            key(c.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
            RecyclerView list = TestSupport.find(R.id.mrv_ads);
            list.findViewHolderForAdapterPosition(2).itemView.performClick();
            waitForVideo(player, 5);
            // ENTER on that video must leave it playing, even though the previous video offered a
            // card.
            TestSupport.advance(1000);
            key(c.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
            assertTrue(VideoProbe.mediaPlayer(player).isPlaying());
            c.pause().stop().destroy();
        } finally {
            PreferencesManager.getInstance().setFund(fund);
        }
    }

    /** A video whose stored duration is 0 plays on past its start, in VodVideoActivity and in ExportVideoActivity. */
    @Test
    public void videoWithoutADurationIsNotEndedAtItsStart() throws Exception {
        JsonObject json = JsonParser.parseString(TestSupport.get(BACKEND + "/api/videos/3")).getAsJsonObject();
        // The duration is forced to 0 before the video is built, both for the intent here and for
        // the JSON the spy serves below.
        json.addProperty("duration", 0);
        Intent vod = new Intent(RuntimeEnvironment.getApplication(), VodVideoActivity.class)
                .putExtra("video", new Gson().fromJson(json, Video.class));
        ActivityController<VodVideoActivity> c = Robolectric.buildActivity(VodVideoActivity.class, vod).setup();
        Player player = c.get().findViewById(R.id.vod_player);
        waitForVideo(player, 3);
        // Two seconds in, the same stream still plays and no quiz or other activity has started.
        TestSupport.advance(2000);
        assertEquals(BACKEND + "/hls/video/3.m3u8", VideoProbe.stream(player));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.pause().stop().destroy();

        // The same zero-duration JSON reaches ExportVideoActivity through video_uri, and that
        // screen must not finish either.
        try (TestSupport.Spy spy = new TestSupport.Spy(json.toString())) {
            Intent export = new Intent(RuntimeEnvironment.getApplication(), ExportVideoActivity.class)
                    .putExtra("video_uri", spy.url("video"));
            ActivityController<ExportVideoActivity> e = Robolectric.buildActivity(ExportVideoActivity.class, export).setup();
            waitForVideo(e.get().findViewById(R.id.export_player), 3);
            TestSupport.advance(2000);
            assertFalse(e.get().isFinishing());
            e.pause().stop().destroy();
        }
    }

    /** The quiz as VodVideoActivity opens it. */
    static Intent quiz(int videoId, boolean alwaysShow) {
        // Builds the extras VodVideoActivity passes to the quiz, from the backend's copy of the
        // video.
        Video video = video(videoId);
        return new Intent(RuntimeEnvironment.getApplication(), AnswerDialogActivity.class)
                .putExtra("video_id", video.getId()).putExtra("video_name", video.getName())
                .putExtra("video_reward", video.getReward()).putExtra("question", video.getQuestion())
                .putExtra("isAlwaysShow", alwaysShow);
    }

    /** Job 6: the question and its two answers; an answer posts to the answer log, adds its reward and closes with 1001. */
    @Test
    public void quizAnswerPostsTheAnswerAddsItsRewardAndCloses() {
        int fund = PreferencesManager.getInstance().getFund();
        int backendFund = TestSupport.backendFund();
        // Video 4's quiz, with isAlwaysShow false so that its countdown runs.
        ActivityController<AnswerDialogActivity> c = Robolectric.buildActivity(AnswerDialogActivity.class, quiz(4, false)).setup();
        AnswerDialogActivity activity = c.get();
        assertEquals("秋冬护肤最重要的是什么?", text(R.id.tv_question));
        assertEquals("保湿", text(R.id.btn_answer1));
        assertEquals("美白", text(R.id.btn_answer2));
        assertEquals("答完题目最高可得到¥0.3", text(R.id.tv_answerTip));

        // A right answer shows its reward and disables the other answer button.
        activity.findViewById(R.id.btn_answer1).performClick();
        assertEquals("恭喜您答对了，获得¥0.3", text(R.id.tv_result));
        assertFalse(activity.findViewById(R.id.btn_answer2).isEnabled());
        // The fund rises by 20 locally and by the same amount on the backend.
        waitFor("answer reward", () -> PreferencesManager.getInstance().getFund() == fund + 20);
        assertEquals(backendFund + 20, TestSupport.backendFund());
        // The backend's answer log holds question 3, the question attached to video 4.
        assertTrue(TestSupport.get(DeviceUriUtil.getDevice_answer_log()).contains("\"question_id\": 3"));
        // The dialog stays open for a second after the answer, then finishes with
        // RESULT_QUESTION_FINISH.
        assertFalse(activity.isFinishing());
        TestSupport.advance(1000);
        assertTrue(activity.isFinishing());
        assertEquals(AnswerDialogActivity.RESULT_QUESTION_FINISH, shadowOf(activity).getResultCode());
    }

    /** 30 s without an answer closes the quiz with 1000 and posts nothing; isAlwaysShow keeps it open. */
    @Test
    public void quizClosesUnansweredAfter30sUnlessAlwaysShown() {
        int backendFund = TestSupport.backendFund();
        // Starting the activity moves the host's clock on (its window animations), so times are taken around onCreate.
        Intent intent = quiz(6, false);
        // The timer starts somewhere between before and created, because create itself moves the
        // clock. Each advance takes the current clock away from its target; if create moved the
        // clock 300 ms, the first advance is 29,600 ms.
        long before = SystemClock.uptimeMillis();
        ActivityController<AnswerDialogActivity> c = Robolectric.buildActivity(AnswerDialogActivity.class, intent).create();
        long created = SystemClock.uptimeMillis();
        c.start().postCreate(null).resume().visible();
        TestSupport.advance(before + 29_900 - SystemClock.uptimeMillis());
        assertFalse(c.get().isFinishing());
        // By created + 30,000 ms the timer has fired in every case, so the dialog must be
        // finishing.
        TestSupport.advance(created + 30_000 - SystemClock.uptimeMillis());
        assertTrue(c.get().isFinishing());
        // An unanswered close returns RESULT_NO_ANSWER_QUESTION and shows the smaller unanswered
        // reward.
        assertEquals(AnswerDialogActivity.RESULT_NO_ANSWER_QUESTION, shadowOf(c.get()).getResultCode());
        assertEquals("没有答题，得到¥0.05，答题能得到更多哦～", text(R.id.tv_result));
        c.pause().stop().destroy();

        // Back before the 30 s leaves the quiz closed as the user closed it: the countdown no longer fires.
        ActivityController<AnswerDialogActivity> back = Robolectric.buildActivity(AnswerDialogActivity.class, quiz(6, false)).setup();
        back.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.advance(31_000);
        assertEquals(AnswerDialogActivity.RESULT_QUESTION_FINISH, shadowOf(back.get()).getResultCode());
        assertNotEquals(View.VISIBLE, back.get().findViewById(R.id.tv_result).getVisibility());
        back.pause().stop().destroy();

        // With isAlwaysShow the countdown view is hidden and the dialog outlives 31 seconds.
        ActivityController<AnswerDialogActivity> always = Robolectric.buildActivity(AnswerDialogActivity.class, quiz(6, true)).setup();
        assertEquals(View.INVISIBLE, always.get().findViewById(R.id.ll_countDown).getVisibility());
        TestSupport.advance(31_000);
        assertFalse(always.get().isFinishing());
        waitFor("nothing due", () -> true);
        // The backend fund is unchanged over the whole test, so none of these unanswered quizzes
        // posted a reward.
        assertEquals(backendFund, TestSupport.backendFund());
        always.pause().stop().destroy();
    }

    /** Job 7: opened from outside with video_id: plays it; at its end the reward and the quiz; after the quiz, home. */
    @Test
    public void exportedVideoByIdPaysAtItsEndOpensTheQuizThenGoesHome() {
        int fund = PreferencesManager.getInstance().getFund();
        // video_id is passed as a string, which is how an outside caller supplies it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportVideoActivity.class).putExtra("video_id", "1");
        ActivityController<ExportVideoActivity> c = Robolectric.buildActivity(ExportVideoActivity.class, intent).setup();
        ExportVideoActivity activity = c.get();
        Player player = activity.findViewById(R.id.export_player);
        waitForVideo(player, 1);
        // 31 seconds pass the end of video 1, which pays the reward of 10 and opens its quiz.
        TestSupport.advance(31_000);
        waitFor("view reward", () -> PreferencesManager.getInstance().getFund() == fund + 10);
        ShadowActivity.IntentForResult quiz = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AnswerDialogActivity.class.getName(), quiz.intent.getComponent().getClassName());
        assertEquals(1, quiz.intent.getIntExtra("video_id", 0));

        // A finished quiz sends the export screen home: HomeActivity starts and the screen
        // finishes.
        shadowOf(activity).receiveResult(quiz.intent, AnswerDialogActivity.RESULT_QUESTION_FINISH, null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        c.pause().stop().destroy();
    }

    /** A user broadcast reloads a video opened by id: one countdown window stays on screen. */
    @Test
    public void exportedVideoReloadedByTheUserBroadcastKeepsOneCountdown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportVideoActivity.class).putExtra("video_id", "1");
        ActivityController<ExportVideoActivity> c = Robolectric.buildActivity(ExportVideoActivity.class, intent).setup();
        waitForVideo(c.get().findViewById(R.id.export_player), 1);
        // The user broadcast makes the screen reload the video and build the card bar.
        c.get().sendBroadcast(new Intent("readtv.ghs.tv.broadcast.user"));
        waitFor("card bar", () -> LiveTvTest.barHint(c.get()) != null);
        // Across all open windows, only one holds a countdown view, so the reload did not add a
        // second countdown.
        assertEquals(1, TestSupport.windows().stream().filter(w -> w.findViewById(R.id.tv_countDown) != null).count());
        c.pause().stop().destroy();
    }

    /** Outside launch by video_uri builds the card bar on the user broadcast; by video_path_url with exit_flag, Back ends the app. */
    @Test
    public void exportedVideoByUriOrPathAndExitFlag() {
        Intent byUri = new Intent(RuntimeEnvironment.getApplication(), ExportVideoActivity.class)
                .putExtra("video_uri", BACKEND + "/api/videos/3");
        ActivityController<ExportVideoActivity> c = Robolectric.buildActivity(ExportVideoActivity.class, byUri).setup();
        waitForVideo(c.get().findViewById(R.id.export_player), 3);
        // The card bar is built only after the user broadcast; it then shows the shortfall hint
        // for video 3.
        c.get().sendBroadcast(new Intent("readtv.ghs.tv.broadcast.user"));
        waitFor("card bar", () -> "零钱不足，按OK键查看".equals(LiveTvTest.barHint(c.get())));
        c.pause().stop().destroy();

        // video_path_url names the stream directly, and exit_flag "1" makes Back end the app.
        Intent byPath = new Intent(RuntimeEnvironment.getApplication(), ExportVideoActivity.class)
                .putExtra("video_path_url", BACKEND + "/hls/video/5.m3u8").putExtra("exit_flag", "1");
        ActivityController<ExportVideoActivity> p = Robolectric.buildActivity(ExportVideoActivity.class, byPath).setup();
        waitForVideo(p.get().findViewById(R.id.export_player), 5);
        // Earlier kills are cleared, so wasKilled reflects only this Back press.
        ShadowProcess.clearKilledProcesses();
        p.get().onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        p.pause().stop().destroy();
    }

    /** The quiz's question store: what one thread writes while others read comes back whole, the question's reward too. */
    @Test
    public void storedQuestionsComeBackWholeWhileReadsOverlapTheWrite() {
        // Builds 200 questions whose id, content and view reward all follow i. Each has answers
        // with rewards 5 and 8; only the first sets right, so the second parses as not right.
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= 200; i++) {
            json.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"content\":\"q").append(i)
                    .append("\",\"video_view_reward\":").append(i).append(",\"answers\":[{\"id\":1,\"content\":\"a\","
                    + "\"reward\":5,\"right\":true},{\"id\":2,\"content\":\"b\",\"reward\":8}]}");
        }
        ArrayList<QuestionEntry> questions = new Gson().fromJson(json + "]", new TypeToken<ArrayList<QuestionEntry>>() {
        }.getType());
        List<QuestionEntry> read = new CopyOnWriteArrayList<>();
        // Replies arrive as messages on the main looper, and this handler collects their entries
        // in a thread-safe list.
        Handler handler = new Handler(Looper.getMainLooper(), message -> read.add((QuestionEntry) message.obj));
        DbQuestionUtil store = DbQuestionUtil.getInstance(RuntimeEnvironment.getApplication());
        // The write starts and 20 reads of question 1 follow at once, so the reads overlap the
        // write.
        store.setQuestions(questions);
        for (int i = 0; i < 20; i++) {
            store.getQuestion(1, handler);
        }
        // Every one of the 20 reads must get a reply, even those made during the write.
        waitFor("every read answered", () -> read.size() == 20);
        // The write tells nobody when it is done: read the last question until it is there.
        waitFor("question 200 stored", () -> {
            read.clear();
            store.getQuestion(200, handler);
            // Each poll clears the list, issues one read and waits for its single reply.
            waitFor("a read answered", () -> read.size() == 1);
            // A reply with null content means question 200 is not stored yet, so the outer wait
            // tries again.
            return read.get(0).getContent() != null;
        });
        QuestionEntry last = read.get(0);
        assertEquals("q200", last.getContent());
        // The last question keeps its view reward of 200, the second answer its reward of 8, and
        // only the first answer is marked right.
        assertEquals(200, last.getVideo_view_reward());
        assertEquals(8, last.getAnswers().get(1).getReward());
        assertTrue(last.getAnswers().get(0).isRight() && !last.getAnswers().get(1).isRight());
    }
}
