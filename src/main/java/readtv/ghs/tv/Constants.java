/*
 * Holds app-wide constants: broadcast action names, preference keys, database table names, and
 * screen metrics that App sets at startup. Several static fields of Constants, Directories and Url
 * are filled from App.getCurrentApp() during class initialization. Each class must therefore first
 * be used only after App.onCreate has stored the instance, or the read throws a
 * NullPointerException. Nested classes initialize lazily, on their first access.
 */
package readtv.ghs.tv;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

import readtv.ghs.tv.util.LogUtil;

public class Constants {
    public static final String ACTION_USER_LOAD = "readtv.ghs.tv.broadcast.user";
    public static final String ACTION_VARIANT_LOAD = "readtv.ghs.tv.broadcast.variant";
    public static final String ACTION_VIDEO_LOAD = "readtv.ghs.tv.broadcast.video";
    public static final String ACTION_FUND_CHANGE = "readtv.ghs.tv.broadcast.fund";
    public static final String SAVE_DAY = "save_day";
    public static final String SIGN_IN_TIMES = "sign_in_times";
    public static final String SAVE_VOD_TOAST_DAY = "save_vod_toast_day";
    public static final String WELFARE_OPEN_CHANCE = "welfare_open_chance";
    public static final String AES_KEY = App.getCurrentApp().getResources().getString(R.string.aes_key);
    public static final String WEIXIN_APP_ID = App.getCurrentApp().getResources().getString(R.string.weixin_app_id);
    public static final String TABLE_FUND = "table_fund_change_log";
    public static final String TABLE_QUESTION = "table_question";
    public static final String TABLE_REWARD = "table_channel_view_reward_rule";
    public static final String CURRENT_RULE_ID = "current_rule_id";

    public static final String APP_START_TIME = "app_start_time";
    public static final String APP_EXIT_TIME = "app_exit_time";

    /**
     * Not final, so any code can change the page size for all later fund detail queries.
     */
    public static int FUND_DETAIL_PAGESIZE = 10;

    //screen info
    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static int densityDpi;
    public static int densityWidth;
    public static int densityHeight;
    public static float fontScale;


    private Constants() {
    }

    public static void initValue(Context context) {
        initScreenSize(context);
    }

    /**
     * Stores the longer display side as screenWidth and the shorter as screenHeight, so values
     * match landscape even if called while the device is in portrait. For example, a 1080×1920
     * portrait display with density 1.5 gives screenWidth 1920, screenHeight 1080, densityWidth
     * 1280 and densityHeight 720.
     */
    public static void initScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm.widthPixels < dm.heightPixels) {
            screenWidth = dm.heightPixels;
            screenHeight = dm.widthPixels;
        } else {
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
        density = dm.density;
        densityDpi = dm.densityDpi;
        // The int cast truncates: 1366 / 1.5 = 910.67 becomes 910.
        densityWidth = (int) (screenWidth / density);
        densityHeight = (int) (screenHeight / density);
        // Holds the display's scaledDensity, which is density multiplied by the user's font size
        // setting, not the bare scale factor.
        fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        LogUtil.d("screenWidth is "+screenWidth);
        LogUtil.d("screenHeight is "+screenHeight);
        LogUtil.d("density is "+density);
        LogUtil.d("densityDpi is "+densityDpi);

    }

    public static class Directories {

        /**
         * Resolved once when Directories is first used, so a later change of storage location is
         * not picked up.
         */
        public static String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();

        //相关路径
        public static final String STORAGE_ROOT = SDCARD + File.separator + App.getCurrentApp().getString(R.string.app_name_en) + File.separator;
        public static final String HTTP_CACHE = STORAGE_ROOT + "http_cache";
        public static final String IMG_CACHE = STORAGE_ROOT + "img_cache";
        public static final String SPLASH_IMG_CACHE = IMG_CACHE + File.separator + "splash_cache";


    }

    public static class Url {
        /**
         * Read once when Url is first used. The fields are not final, so code elsewhere could
         * replace them at runtime.
         */
        public static String BASE_URL = App.getCurrentApp().getResources().getString(R.string.base_uri);
        public static String QR_URL = App.getCurrentApp().getResources().getString(R.string.qr_url);
        public static String VIDEO_URL = App.getCurrentApp().getString(R.string.video_uri);
        public static String GHS_TN = App.getCurrentApp().getResources().getString(R.string.ghste);
        public static String GHS_OKEN = App.getCurrentApp().getResources().getString(R.string.ghskon);
        public static String STATISTICS_URL = App.getCurrentApp().getResources().getString(R.string.statistics_url);
    }

    public static class Config {
        /**
         * Copies the build-time debug flag, so developer-only paths are fixed per build type.
         */
        public static final boolean DEVELOPER_MODE = BuildConfig.DEBUG;
    }
}
