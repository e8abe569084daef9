/*
 * Asks a server whether a QR-code reward is active and, when it returns a QR URL, shows a dialog
 * with a background image and a QR image placed at fractions of the screen size. Right after that
 * it polls the same endpoint every 2 seconds while the dialog is showing. A result of 1 dismisses
 * the dialog and shows a toast. The instance and the dialog are static, so from() must supply a
 * context before checkQrReward runs, and each later from() replaces that context.
 */
package readtv.ghs.tv.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.App;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.http.RequestParam;
import readtv.ghs.tv.model.QrRewardInfo;
import readtv.ghs.tv.variant.Variant;

/**
 * 微信二维码浮窗推送
 */
public class ActivityPushUtil {

    /**
     * Every from() call returns the same instance, and keeps that call's context.
     */
    private static ActivityPushUtil singleton;
    /**
     * Static and never cleared. showQRDialog builds and shows a new one once the last is no
     * longer showing.
     */
    private static Dialog dialog;
    private Context context;
    /**
     * Bound to the main looper, so delayed re-polls run on the main thread whichever thread
     * delivered the response.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static ActivityPushUtil from(Context context) {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // racing threads from each creating one.
        if (singleton == null) {
            synchronized (ActivityPushUtil.class) {
                if (singleton == null) {
                    singleton = new ActivityPushUtil();
                }
            }
        }
        // The newest caller's context builds the next dialog, so the dialog gets a window that
        // still exists.
        singleton.context = context;
        return singleton;
    }

    /**
     * 检测二维码活动
     */
    public void checkQrReward() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        RequestParam params = new RequestParam();
        params.addParam("qrc_model", 1)
                .addParam("keyword", VersionUtil.getAppMetaData(context, "UMENG_CHANNEL"))
                .addParam("appid", Constants.WEIXIN_APP_ID)
                .addParam("time", System.currentTimeMillis())
                .addParam("device_type", Variant.getInstance().getDeviceModel())
                .addParam("device_sn", Device.getUniqueIdentifier(App.getCurrentApp()))
                .addToken();
        // A network failure is ignored, and no retry is made.
        client.get(Constants.Url.QR_URL, params, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                // Responses with a non-success status are ignored.
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    QrRewardInfo qrRewardInfo;
                    try {
                        qrRewardInfo = gson.fromJson(content, QrRewardInfo.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Gson returns null for an empty body. Either that or an empty QR URL ends the
                    // flow without a dialog or polling.
                    if (qrRewardInfo == null) return;
                    String qrUrl = qrRewardInfo.getQr_url();
                    if (StringUtil.isNullOrEmpty(qrUrl)) return;
                    String qrBgUrl = qrRewardInfo.getBg_url();
                    showQRDialog(qrRewardInfo, qrBgUrl, qrUrl);
                    queryQr();
                }
            }
        });
    }

    /**
     * 查询二维码
     */
    private void queryQr() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        RequestParam params = new RequestParam();
        params.addParam("m", "loop")
                .addParam("keyword", VersionUtil.getAppMetaData(context, "UMENG_CHANNEL"))
                .addParam("appid", Constants.WEIXIN_APP_ID)
                .addParam("time", System.currentTimeMillis())
                .addParam("device_type", Variant.getInstance().getDeviceModel())
                .addParam("device_sn", Device.getUniqueIdentifier(App.getCurrentApp()))
                .addToken();
        // Uses the same endpoint and identifiers as checkQrReward, but with m=loop instead of
        // qrc_model=1.
        client.get(Constants.Url.QR_URL, params, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    QrRewardInfo qrRewardInfo = null;
                    try {
                        qrRewardInfo = gson.fromJson(content, QrRewardInfo.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (qrRewardInfo == null) return;
                    //抽奖成功
                    if (qrRewardInfo.getResult() == 1) {//成功
                        if (dialog != null) {
                            dialog.dismiss();
                            ToastUtils.showToast("抽奖成功");
                        }
                    } else {//失败
                        //如果没关闭二维码弹窗，2秒后再次查询
                        if (dialog != null && dialog.isShowing()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryQr();
                                }
                            }, 2000);
                        }
                    }
                }
            }
        });
    }

    /**
     * 弹窗
     */
    private void showQRDialog(QrRewardInfo qrRewardInfo, String qrBgUrl, String qrUrl) {
        // Builds a new dialog only when there is none or the last one has closed. Otherwise the
        // call leaves the showing dialog and its images unchanged.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new Dialog(context, R.style.dialog);
            dialog.getWindow().setWindowAnimations(R.style.dialogAnimation);
            View view = View.inflate(context, R.layout.qr_float_view, null);
            dialog.setContentView(view);
            ImageView ivQr = (ImageView) view.findViewById(R.id.iv_qrcode);
            ImageView ivQrBg = (ImageView) view.findViewById(R.id.iv_qrcode_bg);
            /**
             * 计算显示像素坐标
             */
            float l = qrRewardInfo.getLeft();
            float t = qrRewardInfo.getTop();
            float w = qrRewardInfo.getWidth();
            float h = qrRewardInfo.getHeight();
            //像素
            int left = (int) (Constants.screenWidth * l);
            int top = (int) (Constants.screenHeight * t);
            int width = (int) (Constants.screenWidth * w);
            int height = (int) (Constants.screenHeight * h);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivQr.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            ivQr.setLayoutParams(layoutParams);
            // Picasso loads both images asynchronously, so they can appear after the dialog is
            // already showing.
            Picasso.with(context).load(qrBgUrl).into(ivQrBg);
            Picasso.with(context).load(qrUrl).into(ivQr);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

}
