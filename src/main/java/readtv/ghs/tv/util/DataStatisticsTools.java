/*
 * Sends usage statistics. A caller takes the form from getFormBodyBuilder, which is prefilled with
 * device identity fields, adds its own fields, and passes it with one of the log URLs to
 * dataStatistics. That method posts the form asynchronously and only logs the outcome. The URL
 * constants are read once from StatisticsUriUtil when the class loads.
 */
package readtv.ghs.tv.util;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.http.StatisticsHttpClient;
import readtv.ghs.tv.url.StatisticsUriUtil;
import readtv.ghs.tv.variant.Variant;

public class DataStatisticsTools {

    private static final String TAG = "DataStatisticsTools";

    private Context context;

    private static DataStatisticsTools instance;

    /**
     * Read once at class initialization, so these public fields change only if they are
     * reassigned.
     */
    public static String ONLINE_LOG = StatisticsUriUtil.getOnline_log();

    public static String SHOPPING_CARD_HIT_LOG = StatisticsUriUtil.getShopping_card_hit_log();

    public static String ANSWER_LOG = StatisticsUriUtil.getAnswer_log();

    public static String SHOPPING_CARD_PROMPT_MSG = StatisticsUriUtil.getShopping_card_prompt_log();

    public static String CATEGORY_AD_HIT_LOG = StatisticsUriUtil.getCategory_ad_hit_log();

    public static String EVENT_AD_HIT_LOG = StatisticsUriUtil.getEvent_ad_hit_log();

    public static String TILE_HIT_LOG = StatisticsUriUtil.getTile_hit_log();

    //每周任务 用户点击参与码记录
    public static String WEEKLY_TASK_LOG = StatisticsUriUtil.getWeekly_task_hit_log();

    //卖家秀 频道
    public static String CHANNEL_VIEW_LOG = StatisticsUriUtil.getChannel_view_log();
    //卖家秀 视频
    public static String VOD_VIEW_LOG = StatisticsUriUtil.getVod_view_log();

    /**
     * The context counts only on the first call; later calls return the instance built from that
     * first context.
     */
    public static DataStatisticsTools getInstance(Context context) {
        if (instance == null) {
            synchronized (DataStatisticsTools.class) {
                if (instance == null) {
                    instance = new DataStatisticsTools(context);
                }
            }
        }
        return instance;
    }

    private DataStatisticsTools(Context context) {
        // Holding the application context rather than the caller's keeps the singleton from
        // holding an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * The form body is built here, so fields added to the builder after this call are not sent.
     * Neither outcome is retried or reported to the caller.
     */
    public void dataStatistics(final String url, FormBody.Builder formBodyBuilder) {
        StatisticsHttpClient httpClient = StatisticsHttpClient.getInstance();

        httpClient.post(url, formBodyBuilder.build(), new StatisticsHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.i(TAG, "统计信息发送失败,网络错误。URL--" + url);
            }

            @Override
            public void onSuccess(String res, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    LogUtil.i(TAG, "统计信息发送成功。" + res + "URL--" + url);
                } else {
                    LogUtil.i(TAG, "统计信息发送失败,服务器返回错误。" + res + "URL--" + url);
                }
            }
        });
    }

    public FormBody.Builder getFormBodyBuilder() {
        // Each call returns a new builder with the device values read fresh, so fields one caller
        // adds do not reach another caller's form.
        FormBody.Builder builder = new FormBody.Builder()
                .add("device_id", PreferencesManager.getInstance().getUserId())
                .add("device_sn", Device.getUniqueIdentifier(context))
                .add("device_model", Variant.getInstance().getDeviceModel())
                .add("device_app_id", "DEVICE_APP_ID")
                .add("device_ip", Device.getLocalIpAddress())
                .add("device_version", VersionUtil.getCurrentVersion());
        return builder;
    }
}
