/*
 * Builds a message dialog with two buttons that grow slightly when focused. The setters fill the
 * text and click handlers of the views inflated in the constructor. Each show() asks the shared
 * DialogUtil for a new dialog wrapping that same view. The second button closes the dialog by
 * default unless the caller's own listener replaces that.
 */
package readtv.ghs.tv.widget.Dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import readtv.ghs.tv.R;
import readtv.ghs.tv.util.DialogUtil;
import readtv.ghs.tv.widget.CustomDialog;

public class TwoBtnDialogBuilder {
    private Context context;
    private View view;

    private TextView tvMessage;
    private Button btnConfirm;
    private Button btnCancel;

    private DialogUtil dialogUtil;

    public TwoBtnDialogBuilder(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_two_btn, null);
        tvMessage = (TextView) view.findViewById(R.id.tv_message);
        btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnCancel = (Button) view.findViewById(R.id.btn_cancle);

        // The focus listener field is already set when this runs, because field initializers run
        // before the constructor body.
        btnConfirm.setOnFocusChangeListener(onFocusChangeListener);
        btnCancel.setOnFocusChangeListener(onFocusChangeListener);

        if (dialogUtil == null) {
            dialogUtil = DialogUtil.getInstance();
        }

    }

    public TwoBtnDialogBuilder setMessage(CharSequence str) {
        tvMessage.setText(str);
        return this;
    }

    /**
     * @param str      按钮1的文字描述
     * @param listener btn1的监听事件
     * @return TwoBtnDialogBuilder
     */
    public TwoBtnDialogBuilder setBtn1(CharSequence str, View.OnClickListener listener) {
        // No default action is installed here, unlike button 2, so a click does nothing until the
        // caller passes a listener.
        btnConfirm.setText(str);
        btnConfirm.setOnClickListener(listener);
        return this;
    }

    public TwoBtnDialogBuilder setBtn2(CharSequence str, View.OnClickListener listener) {
        // Installs the default close action first; the listener set next replaces it, so only the
        // caller's handler runs.
        setBtn2Text(str);
        btnCancel.setOnClickListener(listener);
        return this;
    }

    public TwoBtnDialogBuilder setBtn2Text(CharSequence str) {
        btnCancel.setText(str);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogUtil.dismissDialog();
            }
        });
        return this;
    }

    public CustomDialog show() {
        return dialogUtil.createDialog(context, view);
    }

    /**
     * Animates the view's "z" property from start to end over 100 ms and copies each animated
     * value into both scale axes. With 1.0 to 1.06 the button grows by 6 %.
     */
    public static void scaleAnimRun(final View view, float start, float end) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "z", start, end).setDuration(100);
        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                view.setScaleX(cVal);
                view.setScaleY(cVal);
            }
        });
    }

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                scaleAnimRun(v, 1.0f, 1.06f);
            } else {
                // Animating from 1.0 to 1.0 puts the scale straight back to normal when focus
                // leaves.
                scaleAnimRun(v, 1.0f, 1.0f);
            }

        }
    };


}
