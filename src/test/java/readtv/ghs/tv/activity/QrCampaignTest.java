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
import readtv.ghs.tv.util.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static readtv.ghs.tv.TestSupport.BACKEND;
import static readtv.ghs.tv.activity.HomeScreen.await;

/** The QR campaign shows once a process, so it has a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class QrCampaignTest {

    @Test
    public void homeShowsTheQrCampaignWhereTheBackendPlacesItUntilTheScanIsReported() {
        TestSupport.awaitLogin();
        Robolectric.buildActivity(HomeActivity.class).setup();
        await("QR popup", () -> HomeScreen.window(R.id.iv_qrcode) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        ImageView qr = popup.findViewById(R.id.iv_qrcode);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) qr.getLayoutParams();
        assertEquals((int) (Constants.screenWidth * 0.7f), place.leftMargin);
        assertEquals((int) (Constants.screenHeight * 0.6f), place.topMargin);
        assertEquals((int) (Constants.screenWidth * 0.2f), place.width);
        assertEquals((int) (Constants.screenHeight * 0.3f), place.height);
        await("QR images", () -> HomeScreen.loaded(qr) != null
                && HomeScreen.loaded(popup.findViewById(R.id.iv_qrcode_bg)) != null);
        assertEquals(240, HomeScreen.loaded(qr).getWidth());

        // Polled every 2 s: it stays until the backend reports the scan.
        TestSupport.advance(4000);
        assertTrue(popup.isShowing());
        String sn = Device.getUniqueIdentifier(RuntimeEnvironment.getApplication());
        assertTrue(TestSupport.get(BACKEND + "/api/qr/scan/" + sn).contains("参与成功"));
        await("scan reported", () -> !popup.isShowing());
        assertEquals("抽奖成功", ShadowToast.getTextOfLatestToast());
    }
}
