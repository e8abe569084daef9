/*
 * Robolectric tests of the settings screen and the title bar on it, run against the backend that
 * TestSupport drives. Each test waits for login first, then opens SettingActivity through
 * openSettings, which also waits for HTTP work to settle so the views hold fetched data. The tests
 * check the bar's notice, fund, device id and clock, the four setting tabs and their markdown
 * pages, the version page's download, and VersionUtil's comparison. Navigation is checked through
 * the next intent recorded by the activity's shadow, together with whether the activity is
 * finishing.
 */
package readtv.ghs.tv.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.util.VersionUtil;
import us.feras.mdv.MarkdownView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static readtv.ghs.tv.TestSupport.waitFor;

/** Issue 4: the title bar and the settings screen with its four pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Every test here reads data tied to the logged-in device, so awaitLogin runs before each one
     * and blocks until login is done.
     */
    @Before
    public void loggedIn() {
        TestSupport.awaitLogin();
    }

    /**
     * Builds SettingActivity and runs it through create, start and resume. It then waits until
     * TestSupport reports no HTTP requests pending, so the text views hold what the backend sent
     * and not their layout defaults.
     */
    private static SettingActivity openSettings() {
        // TitleController's settings icon starts it with a plain intent.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
        TestSupport.awaitHttpIdle();
        return activity;
    }

    @Test
    public void titleBarShowsCurrentNoticeFundDeviceAndClockAndOpensFundAndSettings() {
        // Posts an empty sign-in record for this device and then logs in again, so the title bar
        // below is built from the state after a sign-in.
        TestSupport.post(DeviceUriUtil.getSign_in_log(), "");
        TestSupport.relogin();
        SettingActivity activity = openSettings();
        View bar = activity.findViewById(R.id.top_hint);

        TextView notice = bar.findViewById(R.id.home_tv_notice);
        String text = notice.getText().toString();
        assertEquals(View.VISIBLE, notice.getVisibility());
        // The notice must open with the welcome text and must contain neither of the two
        // event-timing phrases. The whole text is the failure message, so a mismatch shows what
        // was displayed.
        assertTrue(text, text.startsWith("欢迎使用,每天签到领零钱!"));
        assertFalse(text, text.contains("已经结束") || text.contains("即将开始"));
        assertEquals("1.00", ((TextView) bar.findViewById(R.id.home_sum_money)).getText().toString());
        String deviceId = ((TextView) bar.findViewById(R.id.home_device_id)).getText().toString();
        // The bar shows the stored user id as the device id, and the sign-in log URL posted to
        // above carries that same id as a path segment.
        assertEquals(PreferencesManager.getInstance().getUserId(), deviceId);
        assertTrue(DeviceUriUtil.getSign_in_log().contains("/devices/" + deviceId + "/"));
        String[] week = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the
        // array: on a Wednesday, 4 - 1 = 3 picks the fourth entry.
        assertEquals(week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1],
                ((TextView) bar.findViewById(R.id.home_time_week)).getText().toString());
        String clock = ((TextView) bar.findViewById(R.id.home_time_hour)).getText().toString();
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // The minute may turn between drawing the bar and this check, so the previous minute is
        // accepted as well: at 10:00:05 both "10:00" and "09:59" pass.
        String before = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() - 60000));
        assertTrue(clock + " at " + now, clock.equals(now) || clock.equals(before));

        // Clicking the fund view must start FundDetailActivity and finish the settings screen.
        bar.findViewById(R.id.user_fund).performClick();
        assertEquals(FundDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The first screen is already finishing, so a fresh one is opened to check the settings
        // icon. That icon restarts SettingActivity and finishes the current one.
        SettingActivity second = openSettings();
        second.findViewById(R.id.home_img_setting).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void settingPagesShowTheConfigMarkdownWithTheBundledStyle() throws Exception {
        SettingActivity activity = openSettings();
        RadioGroup tabs = activity.findViewById(R.id.setting_rg);
        ViewPager pages = activity.findViewById(R.id.setting_view_pager);
        // Exactly four tabs. The labels of the first and last tab are checked to pin their order.
        assertEquals(4, tabs.getChildCount());
        assertEquals("常见问题", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("版本", ((TextView) tabs.getChildAt(3)).getText().toString());

        // Each of these pages must render its markdown and contain a known HTML fragment.
        assertMarkdown(activity, R.id.issue_content, "<h1>常见问题</h1>");
        assertMarkdown(activity, R.id.agreement_tv, "<h1>用户协议</h1>");
        assertMarkdown(activity, R.id.about_content, "<strong>购物卡</strong>");
        // Opening the asset throws IOException if it is absent, so this line proves that the
        // stylesheet the pages link to is bundled.
        activity.getAssets().open("setting_content.css").close();

        // Focus moving right along the tab row (as the D-pad moves it) turns the pages.
        tabs.getChildAt(0).requestFocus();
        // Two right focus searches from tab 0 land on tab 2. Focusing that tab alone must both
        // check its radio button and turn the pager to page 2.
        tabs.getChildAt(0).focusSearch(View.FOCUS_RIGHT).focusSearch(View.FOCUS_RIGHT).requestFocus();
        assertTrue(tabs.getChildAt(2).isFocused());
        assertTrue(((RadioButton) tabs.getChildAt(2)).isChecked());
        assertEquals(2, pages.getCurrentItem());
    }

    private static void assertMarkdown(Activity activity, int id, String html) {
        MarkdownView view = activity.findViewById(id);
        assertNotNull(view);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains(html));
        assertTrue(page.data, page.data.contains("href=\"file:///android_asset/setting_content.css\""));
    }

    @Test
    public void versionPageOffersTheNewerVersionAndDownloadsIt() {
        SettingActivity activity = openSettings();
        TextView version = activity.findViewById(R.id.tv_version);
        Button update = activity.findViewById(R.id.btn_new_version);
        ProgressBar progress = activity.findViewById(R.id.progress_bar_version);
        // The page shows the installed version 1.9.2 and offers 1.9.3, which isNewVersion ranks
        // above it.
        assertEquals("版本：1.9.2", version.getText().toString());
        assertEquals("更新1.9.3版本", update.getText().toString());

        // The button is relabelled at once, while the download runs in the background. waitFor
        // polls until some activity start reaches the application's shadow, and peek leaves that
        // intent queued.
        update.performClick();
        assertEquals("正在更新...", update.getText().toString());
        waitFor("APK handed to the installer",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Unlike peek above, getNextStartedActivity takes the install intent off the queue.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After the download the progress bar is full, and update.apk in the cache directory is 22
        // bytes long.
        assertEquals(100, progress.getProgress());
        assertEquals(22, new File(activity.getCacheDir(), "update.apk").length());
    }

    @Test
    public void versionComparisonGoesPartByPart() {
        assertTrue(VersionUtil.isNewVersion("1.9.3", "1.9.2"));
        assertTrue(VersionUtil.isNewVersion("1.10", "1.9.2"));
        assertTrue(VersionUtil.isNewVersion("2.0", "1.9.9"));
        assertTrue(VersionUtil.isNewVersion("1.9.2.1", "1.9.2"));
        assertFalse(VersionUtil.isNewVersion("1.9.2", "1.9.2"));
        assertFalse(VersionUtil.isNewVersion("1.9", "1.9.0"));
        assertFalse(VersionUtil.isNewVersion("1.9.1", "1.9.2"));
        assertFalse(VersionUtil.isNewVersion("1.8.10", "1.9.2"));
    }
}
