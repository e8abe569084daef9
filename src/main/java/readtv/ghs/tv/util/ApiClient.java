package readtv.ghs.tv.util;

import android.content.Context;

import okhttp3.FormBody;

/**
 * Report client. Reports carry the common device fields and go out through DataStatisticsTools,
 * fire-and-forget.
 */
public class ApiClient {

    /**
     * The config's stay_report URL, read when this class is first used.
     */
    public static String STAY_REPORT_URL = UriManageUtil.getStayReport();

    private static ApiClient instance;
    private Context context;

    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context.getApplicationContext());
        }
        return instance;
    }

    private ApiClient(Context context) {
        this.context = context;
    }

    public FormBody.Builder newFormBuilder() {
        return DataStatisticsTools.getInstance(context).getFormBodyBuilder();
    }

    public void post(String url, FormBody.Builder formBuilder) {
        DataStatisticsTools.getInstance(context).dataStatistics(url, formBuilder);
    }
}
