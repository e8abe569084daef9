/*
 * Posts playback and red-packet events for the device to log endpoints through the shared async
 * client. Both senders are static and do not depend on getInstance. On a network failure each one
 * shows a toast. Only a successful red-packet post changes local state: it adds the reward to the
 * stored fund and broadcasts the fund change.
 */
package readtv.ghs.tv.util;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;

import readtv.ghs.tv.App;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.widget.SignInSuccessDialog;

public class SendRequestUtil {

    /**
     * These static fields are overwritten by every getInstance call and are not read anywhere in
     * this class.
     */
    public static Context context;
    public static SignInSuccessDialog signInSuccessDialog;
    public static SendRequestUtil sendRequestUtil;

    /**
     * The instance is created once, but each call replaces the shared context and builds a new
     * SignInSuccessDialog even when the instance already exists.
     */
    public static SendRequestUtil getInstance(Context context) {
        SendRequestUtil.context = context;
        signInSuccessDialog = new SignInSuccessDialog(context);
        if (sendRequestUtil == null) {
            sendRequestUtil = new SendRequestUtil();
        }
        return sendRequestUtil;
    }

    public static void sendIdAndPosition(int rule_id, int order, String yesOrno) {
        // yesOrno is sent unchanged as is_completed, and the ints are sent in decimal text. For
        // example, rule 7, order 2, "yes" posts rule_id=7&order=2&is_completed=yes.
        RequestBody body = new FormBody.Builder().add("rule_id", String.valueOf(rule_id))
                .add("order", String.valueOf(order)).add("is_completed", yesOrno).build();
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        asyncHttpClient.post(DeviceUriUtil.getDraw_video_log(), body, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("请求失败");
            }

            @Override
            public void onSuccess(String data, Headers headers, Response response) {
                // A successful response has no effect here; only onFailure gives the user any
                // feedback.
                if (response.isSuccessful()) {
                }
            }
        });
    }

    /**
     * Follows the same pattern as sendIdAndPosition, but only rule_id is posted, to the red packet
     * log endpoint. An accepted grab adds reward to the stored fund and sends the fund broadcast.
     */
    public static void sendIdAndReward(int rule_id, final int reward) {
        RequestBody body = new FormBody.Builder().add("rule_id", String.valueOf(rule_id)).build();
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        asyncHttpClient.post(DeviceUriUtil.getDevice_red_packet_log(), body, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("请求失败");
            }

            @Override
            public void onSuccess(String data, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    // This is a read-then-write on the stored fund, in the same hundredths units
                    // that TitleController divides by 100. For example, a fund of 250 plus a
                    // reward of 50 stores 300, which is shown as 3.
                    PreferencesManager.getInstance().setFund(PreferencesManager.getInstance().getFund() + reward);
                    // Other components learn about the new fund only through this broadcast, sent
                    // through the application context.
                    App.getCurrentApp().sendBroadcast(new Intent(Constants.ACTION_FUND_CHANGE));
                }
            }
        });
    }
}
