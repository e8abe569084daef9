/*
 * Runs once per process to set up shared state and start the background loads the rest of the app
 * waits on. onCreate sets the static app instance before anything reads it through getCurrentApp,
 * initializes libraries and screen constants, and takes the previous run's times. It then starts
 * three independent asynchronous requests. Each successful request feeds a URI utility and, for
 * variant and video, sends a broadcast. The public hasLoadVariant and hasLoadVideo flags let
 * components that register after a broadcast was sent see that it already happened. The variant
 * request chains the device login, and the statistics request chains the report of the previous
 * run's times.
 */
package readtv.ghs.tv;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.squareup.leakcanary.LeakCanary;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;

import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.http.StatisticsHttpClient;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.StatisticsUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.url.VideoUriUtil;
import readtv.ghs.tv.util.DataCenter;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.util.Device;
import readtv.ghs.tv.util.RewardRuleUtil;
import readtv.ghs.tv.util.Sha1Util;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.util.UriManageUtil;
import readtv.ghs.tv.variant.Variant;

public class App extends Application {
    private static PreferencesManager preferenceManager;
    private static App app;
    public static  boolean hasLoadVariant = false;
    public static  boolean hasLoadVideo = false;
    /**
     * Previous run's start and exit times, read in onCreate and consumed later by statisticsApp;
     * an empty string means no value was saved.
     */
    private String lastStartTime;
    private String lastExitTime;

    @Override
    public void onCreate() {
        super.onCreate();


        // Must come first, because Constants reads resources through getCurrentApp while its
        // static fields are initialized, which happens on the next Constants call.
        app = this;
        preferenceManager = PreferencesManager.getInstance();

        Constants.initValue(this);
        Fresco.initialize(this);
        Variant.getInstance().onAppCreate(this);
        LeakCanary.install(this);
        // The previous run's times are taken (and cleared, so a pair is reported at most once)
        // before the variant load below can save this run's start time.
        lastStartTime = PreferencesManager.getInstance().getString(Constants.APP_START_TIME, "");
        lastExitTime = PreferencesManager.getInstance().getString(Constants.APP_EXIT_TIME, "");
        PreferencesManager.getInstance().saveString(Constants.APP_START_TIME, "");
        PreferencesManager.getInstance().saveString(Constants.APP_EXIT_TIME, "");
        // The three loads are asynchronous and not ordered among themselves, so any callback may
        // finish first.
        loadVariantUri();
        loadVideoUri();
        loadStatisticsUri();
        // The channel reward counter restarts at zero on every launch.
        PreferencesManager.getInstance().setChanelReward(0);

    }

    public static App getCurrentApp() {
        return app;
    }

    public static PreferencesManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * MainActivity reports whether it is open; nothing reads it.
     */
    public void setMainActivityStarted(boolean started) {

    }



    private void loadVariantUri() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(Constants.Url.BASE_URL, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                // Only an HTTP success continues. An empty body still broadcasts
                // ACTION_VARIANT_LOAD, but hasLoadVariant stays false and the URI utilities stay
                // uninitialized.
                if (response.isSuccessful()) {
                    if (!StringUtil.isNullOrEmpty(content)) {
                        VariantUriUtil.init(content);
                        UriManageUtil.init(content);
                        hasLoadVariant = true;
                    }
                    Intent intent = new Intent(Constants.ACTION_VARIANT_LOAD);
                    sendBroadcast(intent);
                    // Called only after VariantUriUtil.init, so loadUserInfo can get the devices
                    // URI from it. Before that, it can only fall back to the saved preference.
                    loadUserInfo();
                    RewardRuleUtil.getInstance().initRewardRule();
                    DataCenter.getInstance().initCard();
                    // The start time is taken only after TimeUtil has been given this response's
                    // headers, and it is saved only here, so a run whose variant load fails leaves
                    // APP_START_TIME empty.
                    TimeUtil.getInstance().setWebTime(headers);
                    String startTime = TimeUtil.getInstance().getDateTime();
                    PreferencesManager.getInstance().saveString(Constants.APP_START_TIME, startTime);
                }
            }
        });
    }

    /**
     * Registers or logs in this device by posting its identifier and a derived password to the
     * devices URI. On HTTP success, it passes the reply to DeviceUriUtil and broadcasts
     * ACTION_USER_LOAD. On failure, nothing is sent and no broadcast follows.
     */
    public void loadUserInfo() {

        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String uri = VariantUriUtil.getDevices();
        // A null or empty URI from VariantUriUtil falls back to the value stored under the
        // VariantUriUtil.devices key, which defaults to an empty string.
        if (StringUtil.isNullOrEmpty(uri)) {
            uri = PreferencesManager.getInstance().getString(VariantUriUtil.devices, "");
        }
        // The password is Sha1Util.getSha over the device identifier followed by GHS_TN and
        // GHS_OKEN, so identical inputs always produce the same password.
        String unique_password = Sha1Util.getSha(Device.getUniqueIdentifier(this) + Constants.Url.GHS_TN + Constants.Url.GHS_OKEN);

        RequestBody requestBody = new FormBody.Builder()
                .add("device_sn", Device.getUniqueIdentifier(this))
                .add("password", unique_password).build();
        client.post(uri, requestBody, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    DeviceUriUtil.init(content);
                    Intent intent = new Intent(Constants.ACTION_USER_LOAD);
                    sendBroadcast(intent);
                }
            }
        });


    }

    private void loadVideoUri() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(Constants.Url.VIDEO_URL, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                // Unlike the variant load, the HTTP status is not checked here; any non-empty
                // body, even from an error response, initializes VideoUriUtil and sets
                // hasLoadVideo.
                if (!StringUtil.isNullOrEmpty(content)) {
                    VideoUriUtil.init(content);
                    hasLoadVideo = true;
                    Intent intent = new Intent(Constants.ACTION_VIDEO_LOAD);
                    sendBroadcast(intent);
                }
            }
        });
    }

    private void loadStatisticsUri() {
        StatisticsHttpClient client = StatisticsHttpClient.getInstance();
        client.get(Constants.Url.STATISTICS_URL, new StatisticsHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                if (!StringUtil.isNullOrEmpty(content)) {
                    StatisticsUriUtil.init(content);
                    // The report is made only after StatisticsUriUtil has been filled from this
                    // response. If the statistics request fails or returns an empty body, the
                    // previous run's times are dropped, because onCreate already cleared them.
                    statisticsApp();

                }
            }
        });
    }


    /**
     * Reports the start and exit times stored by the previous run, read in onCreate. If either
     * time is missing, nothing is sent.
     */
    private void statisticsApp() {
        String startTime = lastStartTime;
        String exitTime = lastExitTime;
        if(!StringUtil.isNullOrEmpty(startTime) && !StringUtil.isNullOrEmpty(exitTime)) {
            DataStatisticsTools dataStatistics = DataStatisticsTools.getInstance(this);
            FormBody.Builder builder = dataStatistics.getFormBodyBuilder()
                    .add("starts_at", startTime)
                    .add("ends_at", exitTime);

            dataStatistics.dataStatistics(DataStatisticsTools.ONLINE_LOG, builder);
        }

    }

}
