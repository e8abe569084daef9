package readtv.ghs.tv.url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import readtv.ghs.tv.PreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The four URI maps parsed from given JSON. No test here idles the main looper, so App's own
 * start-up answers never arrive to overwrite them.
 */
@RunWith(RobolectricTestRunner.class)
public class UriUtilTest {
    private final PreferencesManager prefs = PreferencesManager.getInstance();

    @Test
    public void variantMapReadsItsRenamedKeysAndKeepsTheSavedCopyWhenAParseFails() {
        VariantUriUtil.init("{\"devices\":\"http://h/devices\",\"faq_content\":\"faq\","
                + "\"user_agreement_content\":\"agreement\"}");
        assertEquals("http://h/devices", VariantUriUtil.getDevices());
        assertEquals("faq", VariantUriUtil.getFaq());
        assertEquals("agreement", VariantUriUtil.getAgreement());
        assertNull(VariantUriUtil.getTiles());

        // A cut-off answer empties the map (no fallback here); the saved copy is what App and the
        // rule loaders fall back to.
        VariantUriUtil.init("{\"devices\":");
        assertNull(VariantUriUtil.getDevices());
        assertEquals("http://h/devices", prefs.getString(VariantUriUtil.devices, ""));

        // A new JSON replaces the map and the saved copies.
        VariantUriUtil.init("{\"tiles\":\"http://h/tiles\"}");
        assertEquals("http://h/tiles", VariantUriUtil.getTiles());
        assertNull(VariantUriUtil.getFaq());
        assertEquals("", prefs.getString(VariantUriUtil.devices, ""));
    }

    @Test
    public void videoUriDropsItsTemplateAndAPlainUriIsKeptWhole() {
        VideoUriUtil.init("{\"channel\":\"http://h/channels\",\"video\":\"http://h/videos/{video}\"}");
        assertEquals("http://h/channels", VideoUriUtil.getChannel());
        assertEquals("http://h/videos/", VideoUriUtil.getVideo());

        VideoUriUtil.init("{\"video\":\"http://h/videos\"}");
        assertEquals("http://h/videos", VideoUriUtil.getVideo());
        assertNull(VideoUriUtil.getChannel());

        // Without a video entry, or after a cut-off answer, there is no video URI.
        VideoUriUtil.init("{\"channel\":\"http://h/channels\"}");
        assertNull(VideoUriUtil.getVideo());
        VideoUriUtil.init("{\"video\":");
        assertNull(VideoUriUtil.getVideo());
    }

    @Test
    public void statisticsUrisFallBackToTheSavedOnesAfterAFailedParse() {
        StatisticsUriUtil.init("{\"online_log\":\"http://h/online\",\"lag\":\"http://h/lag\"}");
        assertEquals("http://h/online", StatisticsUriUtil.getOnline_log());
        assertEquals("", StatisticsUriUtil.getError());

        StatisticsUriUtil.init("{\"online_log\":");
        assertEquals("http://h/online", StatisticsUriUtil.getOnline_log());
        assertEquals("http://h/lag", StatisticsUriUtil.getLag());

        // A new JSON replaces both the map and the saved copies.
        StatisticsUriUtil.init("{\"online_log\":\"http://h/online2\"}");
        assertEquals("http://h/online2", StatisticsUriUtil.getOnline_log());
        assertEquals("", StatisticsUriUtil.getLag());
    }

    @Test
    public void deviceInfoSavesTheUserAndItsUrisAndTheyAreReadBackWithoutIt() {
        DeviceUriUtil.init("{\"device\":{\"id\":42,\"stats\":{\"fund\":250}},"
                + "\"sign_in_log\":\"http://h/42/sign_in_log\"}");
        assertEquals("42", DeviceUriUtil.getDeviceUser());
        assertEquals(250, DeviceUriUtil.getFund());
        assertEquals("42", prefs.getUserId());
        assertEquals(250, prefs.getFund());

        // A cut-off answer keeps the last device.
        DeviceUriUtil.init("{\"device\":");
        assertEquals("http://h/42/sign_in_log", DeviceUriUtil.getSign_in_log());

        // With no device info every getter reads what was saved.
        DeviceUriUtil.init(null);
        assertEquals("42", DeviceUriUtil.getDeviceUser());
        assertEquals(250, DeviceUriUtil.getFund());
        assertEquals("http://h/42/sign_in_log", DeviceUriUtil.getSign_in_log());
        assertEquals("", DeviceUriUtil.getWeekly_stats());

        // A device without stats: the URIs are held in memory, the fund comes from preferences.
        DeviceUriUtil.init("{\"device\":{\"id\":7},\"sign_in_log\":\"http://h/7/sign_in_log\"}");
        assertEquals("http://h/7/sign_in_log", DeviceUriUtil.getSign_in_log());
        assertEquals("7", DeviceUriUtil.getDeviceUser());
        assertEquals(250, DeviceUriUtil.getFund());
    }
}
