/*
 * Shows a notice that a data purchase succeeded. Its confirm button fetches the user's data cards
 * and opens MyFlowActivity with them. The static isBack flag ties the click to the response: the
 * click clears it, and a non-empty response sets it again before starting the activity and closing
 * the dialog, so one click leads to at most one launch. An empty list only shows a toast and
 * leaves the dialog open.
 */
package readtv.ghs.tv.widget.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.R;
import readtv.ghs.tv.activity.MyFlowActivity;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.MyFlowCardEntry;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.util.DialogUtil;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.CustomDialog;

/**
 * 购买流量成功
 */
public class FlowBuySuccessDialog implements View.OnClickListener {
    private View view;
    private Context context;
    private DialogUtil dialogUtil;
    private DialogInterface.OnDismissListener onDismissListener;
    private CustomDialog dialog;
    private ArrayList<MyFlowCardEntry> myFlowList;
    /**
     * Shared by every instance, because it is static: false means a click is waiting for the card
     * list, and true means none is waiting.
     */
    public static boolean isBack = true;

    public FlowBuySuccessDialog(Context context, DialogInterface.OnDismissListener onDismissListener) {
        this.context = context;
        this.onDismissListener = onDismissListener;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_flow_success, null);
        initListener(view);
        if (dialogUtil == null) {
            dialogUtil = DialogUtil.getInstance();
        }
        dialog = dialogUtil.createDialog(context, view);
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
    }

    private void initListener(View view) {
        Button btn_determine = (Button) view.findViewById(R.id.btn_determine);
        btn_determine.setOnClickListener(this);
        // The confirm button takes focus at once, so a remote's confirm key presses it.
        btn_determine.requestFocus();
    }

    public CustomDialog show() {
        if (dialog == null) {
            dialog = dialogUtil.createDialog(context, view);
        } else {
            dialog.show();
        }
        dialog.setOnDismissListener(onDismissListener);
        return dialog;
    }

    public void dismissDialog() {
        if (dialogUtil != null) {
            dialogUtil.dismissDialog();
        }
    }


    /**
     * 跳转到我的流量卡
     */
    @Override
    public void onClick(View v) {
        // Cleared before the request is sent, so the callback knows a click is waiting. If it is
        // still false when turnMyFlow returns, the dialog stays open here and the callback closes
        // it.
        isBack = false;
        turnMyFlow();
        if (isBack) {
            dismissDialog();
        }
    }


    private void turnMyFlow() {
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        // Asks for the device's data cards; only a failure is logged, and the dialog stays open.
        String url = DeviceUriUtil.getDavice_mobile_data();
        asyncHttpClient.get(url, new AsyncHttpClient.CallBack() {

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.i("faile----requestMyFlow-");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<MyFlowCardEntry>>() {
                    }.getType();
                    // Stored in a field, so a reply with an unsuccessful status is judged by the
                    // list kept from an earlier reply.
                    myFlowList = gson.fromJson(content, listType);
                }
                if (myFlowList != null && myFlowList.size() != 0) {
                    // Setting isBack back to true first means a second reply for the same click
                    // cannot start the activity again.
                    if (!isBack) {
                        isBack = true;
                        Intent intent = new Intent(context, MyFlowActivity.class);
                        intent.putParcelableArrayListExtra("myFlowList", myFlowList);
                        context.startActivity(intent);
                        dismissDialog();
                    }
                } else if (myFlowList != null && myFlowList.size() == 0) {
                    // No cards means nothing to show in MyFlowActivity, so the user is told to go
                    // buy one and the dialog is not closed.
                    ToastUtils.showToast("没有流量卡，赶快去抢");
                }
            }
        });
    }
}
