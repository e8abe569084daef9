/*
 * Offers the user a shopping card while a product of a given price is being bought. It picks the
 * best card rule the user can afford, from cached or freshly fetched rules, compares it with the
 * best usable card the device already owns, and reports one of the two through OnGetCardListener.
 * The expected order is constructor, setOnGetCardListener, getShoppingCard, and then create once a
 * rule has been chosen, because create, the decline paths and the purchase all read the
 * shoppingCardRule field. Confirming closes the prompt and posts a purchase; on success it shows
 * CardBuySuccessDialog, lowers the stored fund and broadcasts the change. Each accept, decline or
 * back press also sends a statistics record.
 */
package readtv.ghs.tv.widget.Dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.DataCenter;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.util.DialogUtil;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.CustomDialog;

/**
 * 购买Dialog封装类
 */
public class CardBuyDialogBuilder {
    private static final String TAG = "CardBuyDialogBuilder";
    private Gson gson = new Gson();
    /**
     * The rule chosen by ruleDataProcessing; it stays null when no rule passes the filter, and
     * create, both decline paths and the purchase request read it.
     */
    private ShoppingCardRule shoppingCardRule = null;
    /**
     * Compared directly with each rule's and each owned card's min_product_price in both filters.
     */
    private int price;
    private View view;
    private DialogUtil dialogUtil;
    private TextView tvTip;
    private TextView tvMoney;
    private Button btnBuy;
    private Button btnUnBuy;
    /**
     * Set by the first create call; later calls reuse and re-show it.
     */
    private CustomDialog dialog;
    private OnGetCardListener listener;
    private Context context;
    private DialogInterface.OnDismissListener onDismissListener;

    public CardBuyDialogBuilder(Context context, int price,
                                DialogInterface.OnDismissListener onDismissListener) {
        this.context = context;
        this.onDismissListener = onDismissListener;
        this.price = price;
        view = LayoutInflater.from(context).inflate(R.layout.card_is_buy_dialog, null);
        tvTip = (TextView) view.findViewById(R.id.tv_buyTip1);
        btnBuy = (Button) view.findViewById(R.id.btn_buy);
        btnUnBuy = (Button) view.findViewById(R.id.btn_unBuy);
        tvMoney = (TextView) view.findViewById(R.id.tv_money);
        // onFocusChangeListener is a field initializer, which Java runs before this constructor
        // body, so it is already assigned here.
        btnBuy.setOnFocusChangeListener(onFocusChangeListener);
        btnUnBuy.setOnFocusChangeListener(onFocusChangeListener);
        btnBuy.setFocusable(true);
        btnBuy.setFocusableInTouchMode(true);
        // Declining logs the offer with is_bought 0 and the chosen rule's price, so a rule must
        // have been chosen before the dialog is shown.
        btnUnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormBody.Builder builder = DataStatisticsTools.getInstance(context)
                        .getFormBodyBuilder();
                builder.add("source", "video");
                builder.add("price", String.valueOf(shoppingCardRule.getPrice()));
                builder.add("is_bought", "0");
                DataStatisticsTools.getInstance(context).dataStatistics(DataStatisticsTools
                        .SHOPPING_CARD_HIT_LOG, builder);
                // Closes through the shared DialogUtil rather than the dialog field, then tells
                // the caller, passing the dialog built by create.
                dialogUtil.dismissDialog();
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
            }
        });
        // Assigned after the click listener above, which is fine because the listener reads the
        // field only when clicked.
        if (dialogUtil == null) {
            dialogUtil = DialogUtil.getInstance();
        }
        LogUtil.i(TAG, "price--" + price);
    }

    /**
     * Called with a rule to buy and a null entry, or with a null rule and an owned card to use;
     * when neither the store nor the owned cards have a match, both arguments are null.
     */
    public interface OnGetCardListener {
        void onGetCard(ShoppingCardRule shoppingCardRule, ShoppingCardEntry shoppingCardEntry);
    }

    /**
     * Must be set before getShoppingCard, because requestShoppingCard calls the listener without a
     * null check.
     */
    public CardBuyDialogBuilder setOnGetCardListener(OnGetCardListener onGetCardListener) {
        this.listener = onGetCardListener;
        return this;
    }

    public CardBuyDialogBuilder setTipStr(CharSequence str) {
        tvTip.setText(str);
        return this;
    }

    public CardBuyDialogBuilder setMoney(CharSequence str) {
        tvMoney.setText(str);
        return this;
    }

    public CardBuyDialogBuilder setConfirmBtnListener(View.OnClickListener listener) {
        btnBuy.setOnClickListener(listener);
        return this;
    }

    /**
     * Uses the rules cached in DataCenter when any exist; a null or empty cache triggers a network
     * fetch, which caches the result and continues into the same ruleDataProcessing step. Either
     * path ends asynchronously in the listener.
     */
    public CardBuyDialogBuilder getShoppingCard() {
        List<ShoppingCardRule> shoppingCardRuleList = DataCenter.getInstance()
                .getShoppingCardRules();//先从缓存数据中获取
        if (shoppingCardRuleList == null || shoppingCardRuleList.size() == 0) {
            requestShoppingCardRule();
        } else {
            ruleDataProcessing(shoppingCardRuleList);
        }
        return this;
    }

    /**
     * Assumes shoppingCardRule is set. Integer division drops fractions of the displayed amount: a
     * rule price of 2050 shows as 20.
     */
    public void create() {
        setMoney(String.valueOf(shoppingCardRule.getPrice() / 100))
                .setTipStr("现在购买" + shoppingCardRule.getPrice() / 100 + "元购物卡抵现金？")
                .setConfirmBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The prompt closes before the purchase request goes out;
                        // CardBuySuccessDialog appears only if that request succeeds.
                        dialog.dismiss();
                        requestBuyShoppingCard();
                    }
                });
        // The first call builds the dialog through DialogUtil; later calls only re-show it. The
        // text and confirm handler above are reapplied on every call.
        if (dialog == null) {
            dialog = dialogUtil.createDialog(context, view);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back logs a decline just like the cancel button, but it dismisses the dialog
                    // directly rather than through DialogUtil.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        FormBody.Builder builder = DataStatisticsTools.getInstance(context)
                                .getFormBodyBuilder();
                        builder.add("source", "video");
                        builder.add("price", String.valueOf(shoppingCardRule.getPrice()));
                        builder.add("is_bought", "0");
                        DataStatisticsTools.getInstance(context).dataStatistics(DataStatisticsTools
                                .SHOPPING_CARD_HIT_LOG, builder);
                        dialog.dismiss();
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss(dialog);
                        }
                    }
                    // Returning false leaves the key event unconsumed, so normal handling still
                    // runs for every key, back included.
                    return false;
                }
            });
        } else {
            dialog.show();
        }
        // Every create call also records that the purchase prompt was shown.
        FormBody.Builder builder2 = DataStatisticsTools.getInstance(context)
                .getFormBodyBuilder();
        builder2.add("prompt_status", "1")
                .add("prompt_content", "提示买");
        DataStatisticsTools.getInstance(context).dataStatistics(DataStatisticsTools
                .SHOPPING_CARD_PROMPT_MSG, builder2);
    }

    /**
     * Works on a copy, so the list cached in DataCenter keeps every rule. A rule is dropped when
     * the product costs less than its min_product_price or when the stored fund is below its
     * price. After each remove, the index steps back so that the next element, now at i, is not
     * skipped. Example: price 5000, fund 3000, rules A (price 2000, min 1000), B (price 5000, min
     * 3000) and C (price 1000, min 8000). B fails the fund test, C fails the threshold, and A is
     * left.
     */
    private void ruleDataProcessing(List<ShoppingCardRule> listShoppingCardRule) {
        //数据处理 :去除卡商城中使用门槛高于商品价格或用户买不起的卡
        List<ShoppingCardRule> shoppingCardRules = new ArrayList<>();
        shoppingCardRules.addAll(listShoppingCardRule);
        LogUtil.i(TAG, "删除卡商城中使用门槛高于商品价格或用户买不起的卡--" + shoppingCardRules.toString());
        for (int i = 0; i < shoppingCardRules.size(); i++) {
            ShoppingCardRule shoppingCardRule = shoppingCardRules.get(i);
            if (price < shoppingCardRule.getMin_product_price()
                    || PreferencesManager.getInstance().getFund() < shoppingCardRule.getPrice()) {
                shoppingCardRules.remove(i);
                i--;
            }
        }
        LogUtil.i(TAG, "结果--" + shoppingCardRules.toString());
        // With no affordable rule, the field keeps its previous value, null on first use, and the
        // owned cards decide alone.
        if (shoppingCardRules.size() == 0) {//卡商城中未找到可购买的卡
            LogUtil.i(TAG, "卡商城中没有符合条件的卡--");
            requestShoppingCard();
        } else {//找到卡商城中面额最大的可购买的卡
            LogUtil.i(TAG, "筛选卡商城可购买的卡中面额最大的卡--" + shoppingCardRules);
            int maxCardPrice = -1;
            int maxCardPriceIndex = -1;
            // The strict comparison keeps the first of several rules with the same highest price.
            // Starting at -1 lets any price of 0 or more win.
            for (int i = 0; i < shoppingCardRules.size(); i++) {
                ShoppingCardRule shoppingCardRule = shoppingCardRules.get(i);
                if (maxCardPrice < shoppingCardRule.getPrice()) {
                    maxCardPrice = shoppingCardRule.getPrice();
                    maxCardPriceIndex = i;
                }
            }
            shoppingCardRule = shoppingCardRules.get(maxCardPriceIndex);
            LogUtil.i(TAG, "结果--" + shoppingCardRule);
            // Runs after the field is set, because the owned-card comparison reads it.
            requestShoppingCard();//获取卡包中卡的列表
        }
    }

    private void requestShoppingCardRule() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        // A failed request only shows a toast, and a non-successful response is ignored; on
        // neither path is the listener called.
        client.get(VariantUriUtil.getShopping_card_rule(), new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestShoppingCardRule--" + content);
                if (response.isSuccessful()) {
                    Type type = new TypeToken<List<ShoppingCardRule>>() {
                    }.getType();
                    List<ShoppingCardRule> listShoppingCardRule = gson.fromJson(content, type);
                    // Stores the unfiltered list in the cache, so later getShoppingCard calls skip
                    // the network.
                    DataCenter.getInstance().setShoppingCardRules(listShoppingCardRule);
                    ruleDataProcessing(listShoppingCardRule);
                }
            }
        });
    }

    /**
     * Fetches the cards the device already owns. It keeps those that are unused, not past expiry
     * by TimeUtil's web time, and whose min_product_price does not exceed the product price.
     */
    private void requestShoppingCard() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String url = DeviceUriUtil.getDevice_shopping_card();
        client.get(url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestShoppingCard--" + content);
                if (response.isSuccessful()) {
                    Type type = new TypeToken<List<ShoppingCardEntry>>() {
                    }.getType();
                    List<ShoppingCardEntry> listShoppingCardEntry = gson.fromJson(content, type);
                    LogUtil.i(TAG, "筛选卡包中未过期、未使用、使用门槛低于商品价格的卡--" + listShoppingCardEntry.toString());
                    for (int i = 0; i < listShoppingCardEntry.size(); i++) {//去掉卡包中已使用、过期的卡
                        ShoppingCardEntry shoppingCardEntry = listShoppingCardEntry.get(i);
                        if (shoppingCardEntry.isConsumed() || (TimeUtil.getInstance()
                                .getWebTimeLong() > TimeUtil.getInstance()
                                .webTime2Long(shoppingCardEntry.getExpiry_date()))
                                || shoppingCardEntry.getMin_product_price() > price) {
                            listShoppingCardEntry.remove(i);
                            i--;
                        }
                    }
                    if (listShoppingCardEntry.size() == 0) {//卡包中未找到可用的卡
                        LogUtil.i(TAG, "卡包中未找到符合条件的卡--");
                        listener.onGetCard(shoppingCardRule, null);
                    } else {//找到卡包中面额最大的可用的卡
                        LogUtil.i(TAG, "筛选卡包可用卡中面额最大的卡--" + listShoppingCardEntry.toString());
                        int maxCardPrice = -1;
                        int maxCardPriceIndex = -1;
                        // Same maximum search as for rules: the first card with the highest price
                        // wins.
                        for (int i = 0; i < listShoppingCardEntry.size(); i++) {
                            ShoppingCardEntry shoppingCardEntry = listShoppingCardEntry.get(i);
                            if (maxCardPrice < shoppingCardEntry.getPrice()) {
                                maxCardPrice = shoppingCardEntry.getPrice();
                                maxCardPriceIndex = i;
                            }
                        }
                        // A card to buy is offered only when it is worth strictly more than the
                        // best owned card; on equal prices the owned card wins. Continuing the
                        // example, rule A at 2000 against an owned card at 3000 gives
                        // onGetCard(null, owned card).
                        if (shoppingCardRule != null) {
                            if (shoppingCardRule.getPrice() <= listShoppingCardEntry
                                    .get(maxCardPriceIndex).getPrice()) {
                                listener.onGetCard(null,
                                        listShoppingCardEntry.get(maxCardPriceIndex));
                            } else {
                                listener.onGetCard(shoppingCardRule, null);
                            }
                        } else {
                            listener.onGetCard(null, listShoppingCardEntry.get(maxCardPriceIndex));
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the chosen rule's id to the same URL that lists owned cards; the response body is
     * parsed as the new ShoppingCardEntry.
     */
    private void requestBuyShoppingCard() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String url = DeviceUriUtil.getDevice_shopping_card();
        RequestBody body = new FormBody.Builder()
                .add("rule_id", String.valueOf(shoppingCardRule.getId()))
                .build();
        client.post(url, body, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "requestBuyShoppingCardPost--" + content);
                if (response.isSuccessful()) {
                    FormBody.Builder builder = DataStatisticsTools.getInstance(context)
                            .getFormBodyBuilder();
                    builder.add("source", "video");
                    builder.add("price", String.valueOf(shoppingCardRule.getPrice()));
                    builder.add("is_bought", "1");
                    DataStatisticsTools.getInstance(context).dataStatistics(DataStatisticsTools
                            .SHOPPING_CARD_HIT_LOG, builder);//买了物品卡，调购买打点接口
                    Type type = new TypeToken<ShoppingCardEntry>() {
                    }.getType();
                    ShoppingCardEntry shoppingCardEntry = gson.fromJson(content, type);
                    new CardBuySuccessDialog(context, shoppingCardEntry,
                            onDismissListener).show();
                    Intent intent = new Intent("readtv.ghs.tv.broadcast.fund");
                    // The fund is lowered by the bought card's price, so 3000 minus 2000 leaves
                    // 1000, and the broadcast then announces the change.
                    int hasMoney = PreferencesManager.getInstance().getFund();
                    PreferencesManager.getInstance().setFund(
                            -shoppingCardEntry.getPrice() + hasMoney);
                    context.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * A focused button grows to 1.06 and switches background. Losing focus animates from 1.0 to
     * 1.0, so the scale snaps back instead of shrinking smoothly.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                scaleAnimRun(v, 1.0F, 1.06F);
                v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_bg));
            } else {
                scaleAnimRun(v, 1.0F, 1.0F);
                v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn2_bg));
            }
        }
    };

    /**
     * 焦点放大缩小
     */
    public static void scaleAnimRun(final View view, float start, float end) {
        // The animator writes each value to the view's z property, and the update listener copies
        // the same value into scaleX and scaleY, so all three change together over 100 ms.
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
}
