/*
 * Logs in, opens the home screen and checks the QR campaign popup: where it sits as fractions of
 * the screen size, that both its images load, that polling keeps it open until the backend records
 * a scan, and that a closed popup comes back from a new home screen and from the older
 * ActivityPushUtil helper. It also checks that an empty answer shows nothing and stops polling.
 * shownAfter waits for a dialog newer than the one passed in, so each step builds on the previous
 * dialog. Constants.Url.QR_URL is a static field, so it is pointed at a spy server and restored in
 * finally.
 */
package readtv.ghs.tv.activity;

import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import readtv.ghs.tv.Constants;
import readtv.ghs.tv.R;
import readtv.ghs.tv.TestSupport;
import readtv.ghs.tv.util.ActivityPushUtil;
import readtv.ghs.tv.util.Device;
import readtv.ghs.tv.util.QrActivityPushUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static readtv.ghs.tv.TestSupport.BACKEND;
import static readtv.ghs.tv.activity.HomeScreen.await;

/** The QR campaign, shown until this device takes part. */
@RunWith(RobolectricTestRunner.class)
public class QrCampaignTest {

    @Test
    public void homeShowsTheQrCampaignWhereTheBackendPlacesItUntilTheScanIsReported() throws Exception {
        TestSupport.awaitLogin();
        Robolectric.buildActivity(HomeActivity.class).setup();
        await("QR popup", () -> HomeScreen.window(R.id.iv_qrcode) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        ImageView qr = popup.findViewById(R.id.iv_qrcode);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) qr.getLayoutParams();
        // Margins and size are fractions of the screen; with a 1000-pixel-wide screen, for
        // example, the left margin would be 700 and the width 200.
        assertEquals((int) (Constants.screenWidth * 0.7f), place.leftMargin);
        assertEquals((int) (Constants.screenHeight * 0.6f), place.topMargin);
        assertEquals((int) (Constants.screenWidth * 0.2f), place.width);
        assertEquals((int) (Constants.screenHeight * 0.3f), place.height);
        await("QR images", () -> HomeScreen.loaded(qr) != null
                && HomeScreen.loaded(popup.findViewById(R.id.iv_qrcode_bg)) != null);
        assertEquals(240, HomeScreen.loaded(qr).getWidth());

        // Polled every 2 s: it stays until the backend reports the scan.
        TestSupport.advance(4000);
        // Advancing 4000 ms covers two 2-second polls, and neither reports a scan, so the popup
        // must still be open.
        assertTrue(popup.isShowing());

        // Closed unscanned, it shows again at the next check (the next home screen), polling again;
        // so does the older helper's.
        popup.dismiss();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog again = shownAfter(popup);
        ActivityPushUtil older = ActivityPushUtil.from(home);
        // Each call to the older helper's check opens its own dialog, so one shows again after the
        // previous one is dismissed.
        older.checkQrReward();
        Dialog olders = shownAfter(again);
        olders.dismiss();
        older.checkQrReward();
        Dialog oldersAgain = shownAfter(olders);
        String sn = Device.getUniqueIdentifier(RuntimeEnvironment.getApplication());
        // Reports the scan for this device's identifier directly to the backend, which answers
        // with the participation message.
        assertTrue(TestSupport.get(BACKEND + "/api/qr/scan/" + sn).contains("参与成功"));
        // Both dialogs still open, from the new home screen and from the older helper, must close
        // through their own polling.
        await("scan reported", () -> !again.isShowing() && !oldersAgain.isShowing());
        assertEquals("抽奖成功", ShadowToast.getTextOfLatestToast());

        // An empty answer, to the check or to a poll, shows nothing and ends the polling.
        String qrUrl = Constants.Url.QR_URL;
        try (TestSupport.Spy server = new TestSupport.Spy(null)) {
            Constants.Url.QR_URL = server.url("qr");
            QrActivityPushUtil.from(home).checkQrReward();
            // The empty answer arrives as exactly one request.
            await("empty check", () -> server.to("qr").size() == 1);
            // A non-empty answer with result 0 makes the next check show a popup.
            server.answer = "{\"qr_url\":\"" + BACKEND + "/img/240x240/111111.png\",\"result\":0}";
            QrActivityPushUtil.from(home).checkQrReward();
            Dialog last = shownAfter(oldersAgain);
            server.answer = null;
            TestSupport.awaitHttpIdle();
            // The first poll after the answer turns empty again gets nothing back, which must end
            // polling.
            TestSupport.advance(2000);
            TestSupport.awaitHttpIdle();
            int asked = server.to("qr").size();
            TestSupport.advance(4000);
            TestSupport.awaitHttpIdle();
            // No new requests reach the spy in 4 more seconds, so polling has stopped.
            assertEquals(asked, server.to("qr").size());
            // Ending the polling does not close the popup it already showed.
            assertTrue(last.isShowing());
        } finally {
            Constants.Url.QR_URL = qrUrl;
        }
    }

    /** The next QR dialog shown after the given one. */
    private static Dialog shownAfter(Dialog before) {
        // The dialog is compared by identity and must be showing and hold the QR view, so other
        // dialogs or the old popup do not count.
        await("QR popup", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.iv_qrcode) != null);
        return ShadowDialog.getLatestDialog();
    }
}
