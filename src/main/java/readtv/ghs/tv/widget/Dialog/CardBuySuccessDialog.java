/*
 * Shows the result of a shopping card purchase. The constructor fills in the support phone number,
 * the card code, its amount divided by 100 and the expiry date, then builds the dialog through the
 * shared DialogUtil. show re-displays that dialog and attaches the caller's dismiss listener,
 * while a click on the view closes it.
 */
package readtv.ghs.tv.widget.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import readtv.ghs.tv.R;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.DialogUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.widget.CustomDialog;

/**
 * 购物卡购买成功dialog
 */
public class CardBuySuccessDialog {
    private Context context;
    private View view;
    private DialogUtil dialogUtil;
    private CustomDialog dialog;
    private DialogInterface.OnDismissListener onDismissListener;

    public CardBuySuccessDialog(Context context, ShoppingCardEntry shoppingCardEntry,
                                DialogInterface.OnDismissListener onDismissListener) {
        this.context = context;
        this.onDismissListener = onDismissListener;
        view = LayoutInflater.from(context).inflate(R.layout.card_buy_success_dialog, null);
        if (dialogUtil == null) {
            dialogUtil = DialogUtil.getInstance();
        }
        // The expiry string goes through TimeUtil.webTime2Date, and only the text before its first
        // space is kept, dropping any time part. The amount uses integer division, so 2050 shows
        // as 20.
        setTel(VariantUriUtil.getPhone_number())
                .setCardNum(shoppingCardEntry.getCode())
                .setMoney(shoppingCardEntry.getPrice() / 100 + "")
                .setEndDate(TimeUtil.getInstance()
                        .webTime2Date(shoppingCardEntry.getExpiry_date()).split(" ")[0]);
        // Built here, so show normally takes the re-show branch.
        dialog = dialogUtil.createDialog(context, view);
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        // Clicking anywhere on the dialog view closes it through DialogUtil and then tells the
        // caller's dismiss listener, once: the copy show attached to the dialog is taken off first.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.setOnDismissListener(null);
                dismissDialog();
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
            }
        });
    }

    public CustomDialog show() {
        if (dialog == null) {
            dialog = dialogUtil.createDialog(context, view);
        } else {
            dialog.show();
        }
        // The caller's listener is also attached to the dialog itself, so it runs on any other
        // dismissal path, such as back.
        dialog.setOnDismissListener(onDismissListener);
        return dialog;
    }

    /**
     * Closes through the shared DialogUtil instance rather than by calling dismiss on this
     * object's dialog field.
     */
    public void dismissDialog() {
        if (dialogUtil != null) {
            dialogUtil.dismissDialog();
        }
    }

    public CardBuySuccessDialog setTel(CharSequence str) {
        ((TextView) view.findViewById(R.id.tv_tel)).setText("拨打" + str);
        return this;
    }

    public CardBuySuccessDialog setCardNum(CharSequence str) {
        ((TextView) view.findViewById(R.id.tv_cardNum)).setText(str);
        return this;
    }

    public CardBuySuccessDialog setMoney(CharSequence str) {
        ((TextView) view.findViewById(R.id.tv_money)).setText(str);
        return this;
    }

    public CardBuySuccessDialog setEndDate(CharSequence str) {
        ((TextView) view.findViewById(R.id.tv_endDate)).setText("失效日期：" + str);
        return this;
    }
}
