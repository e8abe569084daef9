/*
 * Builds and runs the dialog shown when the user's balance cannot cover a shopping card. It fills
 * in the cheapest card price and the shortfall after subtracting the user's fund. The card rules
 * come from DataCenter's cache, or, when that is empty, from a network request whose reply is
 * cached and then used to fill the same text views. The dialog is built in the constructor through
 * the shared DialogUtil, and show() attaches the caller's dismiss listener. The buy button closes
 * it and calls that listener itself.
 */
package readtv.ghs.tv.widget.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.DataCenter;
import readtv.ghs.tv.util.DialogUtil;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.CustomDialog;

public class CardNoMoneyDialog {
    private static final String TAG = "CardNoMoneyDialog";
    private View view;
    private DialogInterface.OnDismissListener onDismissListener;

    private DialogUtil dialogUtil;
    private CustomDialog dialog;

    private Context context;


    public CardNoMoneyDialog(Context context, DialogInterface.OnDismissListener onDismissListener) {
        this.context = context;
        this.onDismissListener = onDismissListener;
        view = LayoutInflater.from(context).inflate(R.layout.card_no_money_dialog, null);

        if (dialogUtil == null) {
            dialogUtil = DialogUtil.getInstance();
        }
        // An empty cache is treated like a missing one, so the rule list is fetched again rather
        // than showing no price.
        List<ShoppingCardRule> shoppingCardRules = DataCenter.getInstance().getShoppingCardRules();
        if (shoppingCardRules == null || shoppingCardRules.size() == 0) {
            requestShoppingCardRule();
        } else {
            initData(shoppingCardRules);
        }

        dialog = dialogUtil.createDialog(context, view);

        // The buy button takes focus first, so a remote's confirm key acts on it at once.
        view.findViewById(R.id.btn_buy).requestFocus();


        view.findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The caller's listener is called directly with this dialog after the shared
                // dialog is dismissed; the copy show attached is taken off so it runs once.
                dialog.setOnDismissListener(null);
                dismissDialog();
                if (CardNoMoneyDialog.this.onDismissListener != null) {
                    CardNoMoneyDialog.this.onDismissListener.onDismiss(dialog);
                }
            }
        });

    }

    private void initData(List<ShoppingCardRule> shoppingCardRules) {
        // -1 marks "no price seen yet", so the first rule's price is always taken as the starting
        // minimum.
        int min = -1;
        //最便宜的价格
        //后台的值是分(人民币分)

        for (int i = 0; i < Math.min(5, shoppingCardRules.size()); i++) {
            // Only the first five rules (or fewer) are scanned; for prices 3000, 2000 and 5000 the
            // minimum ends at 2000.
            ShoppingCardRule shoppingCardRule = shoppingCardRules.get(i);
            if (min < 0 || min > shoppingCardRule.getPrice()) {
                min = shoppingCardRule.getPrice();
            }
        }
        //补差后的价格

        setPrice(min).setSubMoney((min - PreferencesManager.getInstance().getFund()) / 100.0f);

    }

    /**
     * The shortfall is worked out in initData as (lowest price - fund) / 100.0f; with a price of
     * 5000 and a fund of 1200 it shows "¥38.0".
     */
    public CardNoMoneyDialog setSubMoney(float money) {
        ((TextView) view.findViewById(R.id.tv_buyTipMoney)).setText("¥" + money);
        return this;
    }

    /**
     * Integer division turns fen into whole yuan and drops the remainder, so 1999 shows "19".
     */
    public CardNoMoneyDialog setPrice(int price) {
        ((TextView) view.findViewById(R.id.tv_money)).setText(String.valueOf(price / 100));
        return this;
    }


    /**
     * The listener is attached on each call to show, so the caller's listener is in place whether
     * the dialog is built here or was already built in the constructor.
     */
    public CustomDialog show() {
        if (dialog == null) {
            dialog = dialogUtil.createDialog(context, view);
        } else {
            dialog.show();
        }
        dialog.setOnDismissListener(onDismissListener);
        return dialog;
    }


    /**
     * Fills the cache and the dialog's price texts once the rules arrive. On failure only a toast
     * is shown, and the texts keep their layout defaults.
     */
    private void requestShoppingCardRule() {
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        String url = VariantUriUtil.getShopping_card_rule();
        asyncHttpClient.get(url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestShoppingCardRule--" + content);
                // Only a successful HTTP status is parsed; any other status leaves the cache and
                // the texts unchanged.
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<ShoppingCardRule>>() {
                    }.getType();
                    List<ShoppingCardRule> listShoppingCardRule = gson.fromJson(content, listType);
                    // Cached before the texts are filled, so later dialogs can read the rules
                    // without sending another request.
                    DataCenter.getInstance().setShoppingCardRules(listShoppingCardRule);
                    initData(listShoppingCardRule);
                }
            }

        });
    }

    /**
     * Goes through the shared DialogUtil rather than the dialog field, so whichever dialog that
     * helper tracks is the one closed.
     */
    public void dismissDialog() {
        if (dialogUtil != null) {
            dialogUtil.dismissDialog();
        }
    }

}
