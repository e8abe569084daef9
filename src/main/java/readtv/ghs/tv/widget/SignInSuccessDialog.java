/*
 * Performs the sign-in and shows the reward gained. getSignInRule loads the reward list, and only
 * when the list is non-empty does sendIdAndDateTime post an empty form to the sign-in log
 * endpoint. When that post succeeds, createDialog shows a transparent full-screen popup that hides
 * itself after 2 seconds, and getSignTimes counts this week's log entries. setHint then displays
 * the reward for the newest entry, adds it to the stored fund and broadcasts a fund intent. The
 * context is static, so the one set last is used by every instance, including for sendBroadcast.
 */
package readtv.ghs.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.SignIn;
import readtv.ghs.tv.model.SignInlog;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;

/**
 * 签到成功弹出框
 *
 */
public class SignInSuccessDialog {

    private View view;
    Handler handler = new Handler();
    private PopupWindow menu;
    public static Context context;
    private Gson gson = new Gson();

    //当前日期
    private String dateTime;
    //当前时间
    private String time;

    private String signInUri;

    /**
     * Count of this week's log entries, fetched only after the sign-in post has succeeded.
     */
    private int signInTimes;

    /**
     * Reward in hundredths of the shown amount. It keeps its previous value, starting at 0, when
     * the count is 0.
     */
    private int reward;
    private int id;

    public List<SignIn> signInes;
    private List<SignInlog> signInlogs;

    private SignInDialog signInDialog;

    private TextView gainMoney;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SignInSuccessDialog(Context context) {
        super();
        SignInSuccessDialog.context = context;
    }

    /**
     * The context must be an Activity. The popup is built and shown once per instance, but every
     * call arms the 2-second hide.
     */
    public void createDialog(Context context) {
        SignInSuccessDialog.context = context;
        if (menu == null) {
            view = View.inflate(context, R.layout.dialog_sign_in_successful, null);
            menu = new PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, true);
            menu.setAnimationStyle(R.style.dialogAnimation);
            menu.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            if (((Activity) context).getWindow() != null && ((Activity) context).getWindow().getDecorView() != null) {
                menu.showAtLocation(((Activity) context).getWindow().getDecorView(),
                        Gravity.CENTER, 0, 0);
            }
        }
        gainMoney = (TextView) view.findViewById(R.id.gain_money);

        postHideRunnableDelayed();
    }

    //获取签到规则
    public void getSignInRule() {

        signInUri = VariantUriUtil.getSign_in_reward_rule();
        if (StringUtil.isEmpty(signInUri)) {
            signInUri = PreferencesManager.getInstance().getString("sign_in_reward_rule", "");
        }

        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        asyncHttpClient.get(signInUri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String json, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Type listType = new TypeToken<ArrayList<SignIn>>() {
                    }.getType();
                    signInes = gson.fromJson(json, listType);
                    setSignInes(signInes);
                    if (signInes != null && signInes.size() > 0) {
                        // Only a non-empty rule list leads to the sign-in post, so that setHint
                        // has entries to index.
                        sendIdAndDateTime();
                    }
                }
            }
        });
    }

    private void setHint() {
        // The newest of N entries this week uses rule index N-1; with 3 entries, index 2 is
        // credited.
        if (signInTimes != 0) {
            reward = signInes.get(signInTimes - 1).getReward();
        }
        if (gainMoney != null) {
            // Shown without a currency sign, so a reward of 50 becomes "0.5".
            gainMoney.setText(reward / 100f + "");

        }

        // Adds the reward to the locally stored fund and sends the "readtv.ghs.tv.broadcast.fund"
        // intent. Any exception here is printed and swallowed, and the text set above stays.
        try {
            Intent intent = new Intent("readtv.ghs.tv.broadcast.fund");
            int hasMoney = PreferencesManager.getInstance().getFund();
            PreferencesManager.getInstance().setFund(hasMoney + reward);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getSignTimes() {
        String uri = DeviceUriUtil.getSign_in_log();
        // The same weekly filter as in SignInDialog: "+" encodes a space.
        uri += "?started_at=this+week+midnight";
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        asyncHttpClient.get(uri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String json, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Type listType = new TypeToken<ArrayList<SignInlog>>() {
                    }.getType();
                    signInlogs = gson.fromJson(json, listType);
                    if (signInlogs != null) {
                        signInTimes = signInlogs.size();
                        setHint();
                    }
                }
            }
        });
    }

    public void sendIdAndDateTime() {
        time = timeFormat.format(new Date(TimeUtil.getInstance().getWebTimeLong()));
        dateTime = dateFormat.format(new Date(TimeUtil.getInstance().getWebTimeLong()));
        // The request carries no form fields, so the POST itself is the sign-in.
        RequestBody formBody = new FormBody.Builder().build();
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        asyncHttpClient.post(DeviceUriUtil.getSign_in_log(), formBody, new AsyncHttpClient.CallBack() {
            // A failed post produces no toast, no popup and no reward.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onSuccess(String json, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    // The popup opens before the count request is made, so gainMoney is already
                    // bound when setHint runs.
                    createDialog(context);
                    getSignTimes();
                }
            }
        });
    }

    public void setSignInes(List<SignIn> signInes) {
        this.signInes = signInes;
    }

    public void removeHideRunnable() {
        handler.removeCallbacks(hideRunnable);
    }

    public void postHideRunnableDelayed() {
        // Each call queues another 2-second hide; removeHideRunnable drops all pending ones.
        handler.postDelayed(hideRunnable, 1000 * 2);
    }

    Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            hidePop();

        }
    };

    public synchronized void hidePop() {
        if (menu != null && menu.isShowing()) {
            menu.dismiss();
        }
    }
}
