/*
 * Robolectric tests of how the app starts and quits. The launcher intent must reach
 * SplashActivity, which shows a placeholder, swaps in the config's image and opens HomeActivity
 * two seconds after the config is in. Back on home opens BackActivity: cancel closes only that
 * screen, while confirm finishes home, kills the process and stores an exit time. The second test
 * then runs App.onCreate again, with DataStatisticsTools.ONLINE_LOG pointed at a spy, to check
 * that the stored times are reported. ONLINE_LOG is static and shared by every test, so it is put
 * back in a finally block.
 */
package readtv.ghs.tv.activity;

import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import readtv.ghs.tv.App;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.util.DataStatisticsTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static readtv.ghs.tv.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheSplashImageThenOpensHomeAfterTwoSeconds() {
        // The package manager's launch intent for this package must name SplashActivity, so the
        // test starts exactly where the launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ImageView image = splash.findViewById(R.id.splash_img);
        // Before the config arrives, the image view holds the bundled placeholder drawable.
        assertEquals(R.drawable.splash_place_img, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Once the config is in, the splash stays 2 s, then opens home and closes.
        TestSupport.awaitLogin();
        // At 1900 ms nothing has started yet, and 100 ms more reaches 2000 ms and starts home.
        // Together the two steps pin the delay to two seconds within 100 ms.
        TestSupport.advance(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        TestSupport.advance(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Meanwhile it showed the config's splash image (1920x1080) over the placeholder.
        HomeScreen.await("splash image", () -> HomeScreen.loaded(image) != null);
        // The image loads asynchronously, so the test waits for it and then checks that it is the
        // config's 1920-wide picture.
        assertEquals(1920, HomeScreen.loaded(image).getWidth());
        // Home, built from the intent the splash produced, must stay open once set up.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertFalse(home.isFinishing());
    }

    @Test
    public void backOnHomeOpensTheQuitScreenAndQuittingIsReportedByTheNextStart() throws Exception {
        // awaitStart waits for the whole App start, not just the login.
        TestSupport.awaitStart();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeScreen.press(home, KeyEvent.KEYCODE_BACK);
        Intent quit = shadowOf(home).getNextStartedActivity();
        assertEquals(BackActivity.class.getName(), quit.getComponent().getClassName());

        BackActivity back = Robolectric.buildActivity(BackActivity.class, quit).setup().get();
        HomeScreen.await("quit image", () -> HomeScreen.loaded(back.findViewById(R.id.back_bg)) != null);
        // Cancel finishes only BackActivity. Home stays, and no exit time is stored, so the read
        // falls back to the empty default.
        back.findViewById(R.id.btn_back_cancel).performClick();
        assertTrue(back.isFinishing());
        assertFalse(home.isFinishing());
        assertEquals("", PreferencesManager.getInstance().getString(Constants.APP_EXIT_TIME, ""));

        // The first quit screen is finishing, so a second one is built from the same intent to
        // test confirm.
        BackActivity again = Robolectric.buildActivity(BackActivity.class, quit).setup().get();
        again.findViewById(R.id.btn_back_confirm).performClick();
        assertTrue(home.isFinishing());
        // ShadowProcess records the kill of this process id instead of carrying it out, so the
        // test keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        String start = PreferencesManager.getInstance().getString(Constants.APP_START_TIME, "");
        String exit = PreferencesManager.getInstance().getString(Constants.APP_EXIT_TIME, "");
        // The exit time must be 19 characters long and not sort before the start time. Fixed-width
        // stamps compare in time order as plain strings.
        assertTrue(start + " / " + exit, exit.length() == 19 && exit.compareTo(start) >= 0);

        // The next start of the app posts this run's start and exit times to online_log.
        String onlineLog = DataStatisticsTools.ONLINE_LOG;
        // The spy answers with an empty body and keeps the body of the request posted to its
        // online_log URL.
        try (TestSupport.Spy spy = new TestSupport.Spy("")) {
            DataStatisticsTools.ONLINE_LOG = spy.url("online_log");
            ((App) RuntimeEnvironment.getApplication()).onCreate();
            waitFor("online_log post", () -> spy.body != null);
            // Both times appear form-encoded at the end of the body, the start time before the
            // exit time.
            assertTrue(spy.body, spy.body.endsWith("&starts_at=" + form(start) + "&ends_at=" + form(exit)));
        } finally {
            // Put back even when the test fails, so later tests post to the normal log URL.
            DataStatisticsTools.ONLINE_LOG = onlineLog;
        }
    }

    /**
     * Encodes only the space and the colon, the characters in the stored stamps that form encoding
     * changes. For example, "08:15:00" becomes "08%3A15%3A00".
     */
    private static String form(String time) {
        return time.replace(" ", "%20").replace(":", "%3A");
    }
}
