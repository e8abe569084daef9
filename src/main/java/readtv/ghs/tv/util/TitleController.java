/*
 * Drives the title bar that several screens share. It fills in the fund, user id, weekday and a
 * clock that refreshes every minute, loads announcements into the marquee, and opens the settings
 * or fund-detail screen on click. Each controller adds itself to a static list when constructed;
 * fundChange pushes the stored fund to every listed controller, and remove stops its clock and
 * takes it off the list. titleEntrust must run before setSumMoney or fundChange reaches an
 * instance, because the view fields are null until it binds them.
 */
package readtv.ghs.tv.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.activity.FundDetailActivity;
import readtv.ghs.tv.activity.HomeActivity;
import readtv.ghs.tv.activity.SettingActivity;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.Announcement;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.widget.MarqueeTextView;

public class TitleController implements View.OnClickListener {

    /**
     * Holds strong references to each controller and its context until remove is called for it.
     */
    public static List<TitleController> titleControllerList = new ArrayList<>();

    private MarqueeTextView  tvAnnouncement;
    private TextView         tvSumMoney;
    private RelativeLayout   fundLayout;
    private ImageView        imgSetting;
    private TextView         tvDeviceId;
    private TextView         timeWeek;
    private TextView         timeHour;
    private Context          context;
    /**
     * Bound to the looper of the thread that constructs the controller, which is where
     * timeRunnable runs.
     */
    private Handler          handler = new Handler();

    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            timeHour.setText(TimeUtil.getInstance().getHomeTime());
            // Reposts itself every 60 s from when it was first posted, not from minute boundaries,
            // so the display can lag by up to a minute. For example, a first post at 10:00:40
            // keeps showing 10:00 until 10:01:40.
            handler.postDelayed(this, 60 * 1000);
        }
    };


    public TitleController(Context context) {
        this.context = context;
        titleControllerList.add(this);
    }

    public void titleEntrust(View rootView) {
        tvAnnouncement = (MarqueeTextView) rootView.findViewById(R.id.home_tv_notice);//公告
        tvSumMoney = (TextView) rootView.findViewById(R.id.home_sum_money);//总金额
        fundLayout = (RelativeLayout) rootView.findViewById(R.id.user_fund);
        tvDeviceId = (TextView) rootView.findViewById(R.id.home_device_id);//显示ID
        imgSetting = (ImageView) rootView.findViewById(R.id.home_img_setting);//设置按钮
        timeWeek = (TextView) rootView.findViewById(R.id.home_time_week);
        timeHour = (TextView) rootView.findViewById(R.id.home_time_hour);

        // The fund is stored in hundredths, and 1.0f forces float division: 1234 becomes 12.34.
        float sumMoney = 1.0f * PreferencesManager.getInstance().getFund() / 100;
        imgSetting.clearFocus();
        tvSumMoney.setText(StringUtil.float2Str(sumMoney));
        tvDeviceId.setText(PreferencesManager.getInstance().getUserId());
        // The weekday is set once at binding time and is not refreshed by the clock loop.
        timeWeek.setText(TimeUtil.getInstance().getWeek());
        handler.post(timeRunnable);
        initAnnouncement();
        imgSetting.setOnClickListener(this);
        fundLayout.setOnClickListener(this);
    }

    private void initAnnouncement() {
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        String announce_url = VariantUriUtil.getAnnouncement();
        if (StringUtil.isNullOrEmpty(announce_url)) {
            announce_url = PreferencesManager.getInstance().getString(VariantUriUtil.announcements, "");
        }
        asyncHttpClient.get(announce_url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onSuccess(String data, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<Announcement>>() {
                    }.getType();
                    ArrayList<Announcement> announcements = gson.fromJson(data, type);
                    // The list may be null if the body is empty; it is passed to the marquee as
                    // is.
                    tvAnnouncement.initText(announcements);
                }
            }
        });
    }

    public static void fundChange() {
        // Computed once and then applied to every registered controller.
        float sumMoney = 1.0f * PreferencesManager.getInstance().getFund() / 100;
        for (TitleController t : titleControllerList) {
            t.setSumMoney(StringUtil.float2Str(sumMoney));
        }
    }

    public void setSumMoney(String sumMoney) {
        tvSumMoney.setText(sumMoney);
    }

    public static void remove(TitleController controller) {
        // A null token clears all pending posts on this handler, which ends the repeating clock.
        controller.handler.removeCallbacksAndMessages(null);
        titleControllerList.remove(controller);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_img_setting:
                Intent intent = new Intent(context, SettingActivity.class);
                context.startActivity(intent);
                break;
            case R.id.user_fund:
                Intent intent1 = new Intent(context, FundDetailActivity.class);
                context.startActivity(intent1);
                break;
        }
        // Screens other than the home screen close after opening the target. The cast assumes the
        // context is an Activity and throws ClassCastException otherwise.
        if (!(context instanceof HomeActivity)) {
            ((Activity) context).finish();
        }
    }

}
