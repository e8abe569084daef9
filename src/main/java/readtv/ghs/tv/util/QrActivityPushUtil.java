package readtv.ghs.tv.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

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
 * 二维码活动
 */
public class QrActivityPushUtil {
    private static QrActivityPushUtil singleton;
    private Context context;

    /**
     * Every caller gets the same instance, which keeps the newest caller's context. That context
     * is used to build the dialog, so it must be able to host a window.
     */
    public static QrActivityPushUtil from(Context context) {
        if (singleton == null) {
            synchronized (QrActivityPushUtil.class) {
                if (singleton == null) {
                    singleton = new QrActivityPushUtil();
                }
            }
        }
        // The newest caller's context builds the next dialog, so the dialog gets a window that
        // still exists.
        singleton.context = context;
        return singleton;
    }

    /**
     * Once created, the dialog is never set back to null. showQRDialog builds and shows a new one
     * once the last is no longer showing.
     */
    private static Dialog dialog;

    private Handler handler = new Handler(Looper.getMainLooper());

    public void checkQrReward() {

        AsyncHttpClient client = AsyncHttpClient.getInstance();

        RequestParam params = new RequestParam();
        // qrc_model=1 asks for the QR info. queryQr hits the same URL with m=loop.
        params.addParam("qrc_model", 1)
                .addParam("keyword", VersionUtil.getAppMetaData(context, "UMENG_CHANNEL"))
                .addParam("appid", Constants.WEIXIN_APP_ID)
                .addParam("time", System.currentTimeMillis())
                .addParam("device_type", Variant.getInstance().getDeviceModel())
                .addParam("device_sn", Device.getUniqueIdentifier(App.getCurrentApp())).addToken();

        client.get(Constants.Url.QR_URL, params, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(String json, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    QrRewardInfo qrRewardInfo;
                    try {
                        qrRewardInfo = gson.fromJson(json, QrRewardInfo.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    // An empty body parses to null: nothing is shown, as without a QR URL.
                    if (qrRewardInfo == null) return;
                    String qrUrl = qrRewardInfo.getQr_url();

                    // Without a QR URL nothing is shown and polling never starts.
                    if (StringUtil.isNullOrEmpty(qrUrl)) {
                        return;
                    }

                    String qrBgUrl = qrRewardInfo.getBg_url();

                    showQRDialog(qrRewardInfo, qrBgUrl, qrUrl);

                    // Polling starts after the dialog is shown. It only reschedules while the
                    // dialog is showing, so dismissing it ends the loop.
                    queryQr();
                }
            }
        });

    }

    /**
     * 查询抽奖结果
     */
    private void queryQr() {

        AsyncHttpClient client = AsyncHttpClient.getInstance();

        RequestParam params = new RequestParam();
        params.addParam("m", "loop")
                .addParam("keyword", VersionUtil.getAppMetaData(context, "UMENG_CHANNEL"))
                .addParam("appid", Constants.WEIXIN_APP_ID)
                .addParam("time", System.currentTimeMillis())
                .addParam("device_type", Variant.getInstance().getDeviceModel())
                .addParam("device_sn", Device.getUniqueIdentifier(App.getCurrentApp())).addToken();

        client.get(Constants.Url.QR_URL, params, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(String json, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    QrRewardInfo qrRewardInfo = null;
                    try {
                        qrRewardInfo = gson.fromJson(json, QrRewardInfo.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // An empty body parses to null and ends the loop, as a failed poll does. A
                    // result of 1 ends the loop with a dismiss and a toast. Any other result polls
                    // again after 2 s, but only while the dialog is visible.
                    if (qrRewardInfo == null) return;
                    if (qrRewardInfo.getResult() == 1) {
                        if (dialog != null) {
                            dialog.dismiss();
                            ToastUtils.showToast("抽奖成功");
                        }
                    } else {

                        if (dialog != null && dialog.isShowing()) {
                            // Retries go through the main-looper handler, waiting 2000 ms between
                            // polls.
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
     * Does nothing while a dialog is showing, so the layout and image URLs of responses that come
     * meanwhile are ignored.
     */
    private void showQRDialog(QrRewardInfo qrRewardInfo, String qrBgUrl, String qrUrl) {
        if (dialog == null || !dialog.isShowing()) {

            dialog = new Dialog(context, R.style.dialog);

            dialog.getWindow().setWindowAnimations(R.style.dialogAnimation);

            View view = View.inflate(context, R.layout.qr_float_view, null);

            dialog.setContentView(view);

            SimpleDraweeView ivQr = (SimpleDraweeView) view.findViewById(R.id.iv_qrcode);
            SimpleDraweeView ivQrBg = (SimpleDraweeView) view.findViewById(R.id.iv_qrcode_bg);

            // The values are fractions of the screen. For example, with screenWidth 1920, left 0.1
            // gives a 192 px margin and width 0.25 gives 480 px. The int cast truncates.
            float l = qrRewardInfo.getLeft();
            float t = qrRewardInfo.getTop();
            float w = qrRewardInfo.getWidth();
            float h = qrRewardInfo.getHeight();

            int left = (int) (Constants.screenWidth * l);
            int top = (int) (Constants.screenHeight * t);
            int width = (int) (Constants.screenWidth * w);
            int height = (int) (Constants.screenHeight * h);

            // The cast requires the QR image's parent in qr_float_view to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivQr.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;

            ivQr.setLayoutParams(layoutParams);

            ivQr.setImageURI(qrUrl);
            ivQrBg.setImageURI(qrBgUrl);


            if (!dialog.isShowing()) {
                dialog.show();
            }

        }
    }
}
