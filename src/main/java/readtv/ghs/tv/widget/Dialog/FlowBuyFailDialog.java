/*
 * Shows a notice that buying data failed. Confirming it closes the dialog and ends the hosting
 * activity. Clicking the dialog's root view only closes it. The dialog is built in the constructor
 * through the shared DialogUtil, and show() redisplays it and attaches the caller's dismiss
 * listener.
 */
package readtv.ghs.tv.widget.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import readtv.ghs.tv.R;
import readtv.ghs.tv.activity.ToBuyFlowActivity;
import readtv.ghs.tv.util.DialogUtil;
import readtv.ghs.tv.widget.CustomDialog;

/**
 * 购买流量失败
 */
public class FlowBuyFailDialog implements View.OnClickListener {
    private View view;
    private Context context;
    private DialogUtil dialogUtil;
    private DialogInterface.OnDismissListener onDismissListener;
    private CustomDialog dialog;


    public FlowBuyFailDialog(Context context, DialogInterface.OnDismissListener onDismissListener) {
        this.context = context;
        this.onDismissListener = onDismissListener;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_flow_fail, null);
        initListener(view);
        if (dialogUtil == null) {
            dialogUtil = DialogUtil.getInstance();
        }
        dialog = dialogUtil.createDialog(context, view);
        // The root view is made focusable so it can take touch and key focus and get the click
        // that closes the dialog.
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }

    private void initListener(View view) {
        Button btn_determine = (Button) view.findViewById(R.id.btn_determine);
        btn_determine.setOnClickListener(this);
    }

    public CustomDialog show() {
        if (dialog == null) {
            dialog = dialogUtil.createDialog(context, view);
        } else {
            dialog.show();
        }
        // Attached on each show, so the caller's listener runs when the shared dialog is closed.
        dialog.setOnDismissListener(onDismissListener);
        return dialog;
    }

    public void dismissDialog() {
        if (dialogUtil != null) {
            dialogUtil.dismissDialog();
        }
    }


    /**
     * 确定
     */
    @Override
    public void onClick(View v) {
        // The context must be a ToBuyFlowActivity, or the cast throws; leaving the dialog
        // therefore also ends the purchase screen.
        dismissDialog();
        ((ToBuyFlowActivity) context).finish();
    }
}
