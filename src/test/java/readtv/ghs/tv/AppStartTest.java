/*
 * Robolectric check of app start. It waits for login and the loaded URL maps, checks that the URLs
 * point at BACKEND, that the fund is zero and that a start time is stored. It then runs
 * App.onCreate again and checks that the online_log post carries the stored start time.
 */
package readtv.ghs.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.StatisticsUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.url.VideoUriUtil;
import readtv.ghs.tv.util.DataStatisticsTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static readtv.ghs.tv.TestSupport.BACKEND;
import static readtv.ghs.tv.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsConfigLogsInAndLoadsTheVideoAndStatisticsMaps() throws Exception {
        TestSupport.awaitLogin();
        waitFor("video and statistics maps", () -> App.hasLoadVideo && StatisticsUriUtil.getOnline_log() != null);

        assertTrue(VariantUriUtil.getTiles().startsWith(BACKEND));
        String signIn = DeviceUriUtil.getSign_in_log();
        assertTrue(signIn, signIn.startsWith(BACKEND + "/api/devices/" + PreferencesManager.getInstance().getUserId() + "/"));
        assertEquals(0, PreferencesManager.getInstance().getFund());
        assertTrue(VideoUriUtil.getChannel().startsWith(BACKEND));
        assertTrue(StatisticsUriUtil.getOnline_log().startsWith(BACKEND));
        // The stamp contains a space and colons, which the form encoding below turns into %20 and
        // %3A.
        assertTrue(PreferencesManager.getInstance().getString(Constants.APP_START_TIME, "").length() == 19);

        // The next start reports the previous run's start and exit times once.
        try (TestSupport.Spy spy = new TestSupport.Spy(null)) {
            String start = PreferencesManager.getInstance().getString(Constants.APP_START_TIME, "");
            // Stores an exit time so the restarted App finds both times of a previous run.
            PreferencesManager.getInstance().saveString(Constants.APP_EXIT_TIME, start);
            // Redirects the online_log report to the spy so the posted body can be read.
            DataStatisticsTools.ONLINE_LOG = spy.url("online_log");
            ((App) RuntimeEnvironment.getApplication()).onCreate();
            waitFor("online_log post", () -> spy.body != null);
            // The body is form-encoded, so "a b:c" would appear as "a%20b%3Ac".
            assertTrue(spy.body, spy.body.contains("starts_at=" + start.replace(" ", "%20").replace(":", "%3A")));
        }
    }
}
