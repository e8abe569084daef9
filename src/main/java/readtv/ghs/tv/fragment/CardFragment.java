/*
 * Shows a horizontally scrolling page of up to five shopping cards, plus an entry to the user's
 * own cards, priced from server rules and bought with the locally stored fund balance. Creating
 * the view looks up the widgets and attaches one shared focus, key and click listener to every
 * card. It then renders the rules cached in DataCenter, or fetches them first. Clicking a card
 * compares the fund with its price: too little opens VideoActivity, while enough opens a confirm
 * dialog whose buy button posts the purchase, deducts the price locally, shows a five-second
 * success popup and redraws the cards. The field index carries the last clicked or focused card's
 * position to that buy button.
 */
package readtv.ghs.tv.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import readtv.ghs.tv.activity.HomeActivity;
import readtv.ghs.tv.activity.MyCardBagActivity;
import readtv.ghs.tv.activity.VideoActivity;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.DataCenter;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.CustomDialog;
import readtv.ghs.tv.widget.Dialog.TwoBtnDialogBuilder;
import readtv.ghs.tv.widget.FocusCardView;

public class CardFragment extends BaseFragment {

    /**
     * fcvMyCardBox opens the list of owned cards, while fcvCard1 to fcvCard5 show rules 0 to 4 of
     * listShoppingCardRule and carry those positions as their tags.
     */
    private FocusCardView fcvMyCardBox, fcvCard1, fcvCard2, fcvCard3, fcvCard4, fcvCard5;
    /**
     * These are the backgrounds of cards 1 to 5, which setViewData swaps between affordable and
     * unaffordable drawables.
     */
    private RelativeLayout rlCard1, rlCard2, rlCard3, rlCard4, rlCard5;
    /**
     * These are ancestors of the cards whose clipping initView turns off, so a focused card scaled
     * to 1.06 can draw past their bounds.
     */
    private LinearLayout cardContainer, cardLl;
    private HorizontalScrollView hsvContent;
    /**
     * It is kept as a field so the dialog's own button listeners can dismiss it, and it is
     * replaced on each card click.
     */
    private CustomDialog dialog;
    /**
     * The rules come in server order and stay null until loaded from DataCenter or the network;
     * setViewData, the click handler and the buy button all read this list.
     */
    private List<ShoppingCardRule> listShoppingCardRule;
    private static final String TAG = "CardFragment";
    /**
     * This holds the position of the card last clicked or focused, or -1 for the card box, and the
     * dialog's buy button uses it to pick the rule to buy.
     */
    private int index = -1;
    /**
     * The handler is bound to the thread that creates the fragment and defers scrolls until after
     * the current key event or call returns.
     */
    private Handler handler = new Handler();

    /**
     * The arguments bundle is empty because the fragment takes no parameters.
     */
    public static BaseFragment newInstance() {
        CardFragment cardFragment = new CardFragment();
        Bundle args = new Bundle();
        cardFragment.setArguments(args);
        return cardFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated without a parent, so the container's layout params are not applied.
        // initView must run before initListener, because the listeners and the first render touch
        // the views it looks up.
        View cardView = inflater.inflate(R.layout.fragment_card, null);
        initView(cardView);
        initListener();
        return cardView;
    }

    public void initView(View v) {
        hsvContent = (HorizontalScrollView) v.findViewById(R.id.hsv_content);
        fcvMyCardBox = (FocusCardView) v.findViewById(R.id.fcv_myCardBox);
        fcvCard1 = (FocusCardView) v.findViewById(R.id.fcv_card1);
        fcvCard2 = (FocusCardView) v.findViewById(R.id.fcv_card2);
        fcvCard3 = (FocusCardView) v.findViewById(R.id.fcv_card3);
        fcvCard4 = (FocusCardView) v.findViewById(R.id.fcv_card4);
        fcvCard5 = (FocusCardView) v.findViewById(R.id.fcv_card5);
        rlCard1 = (RelativeLayout) v.findViewById(R.id.rl_card1);
        rlCard2 = (RelativeLayout) v.findViewById(R.id.rl_card2);
        rlCard3 = (RelativeLayout) v.findViewById(R.id.rl_card3);
        rlCard4 = (RelativeLayout) v.findViewById(R.id.rl_card4);
        rlCard5 = (RelativeLayout) v.findViewById(R.id.rl_card5);
        cardContainer = (LinearLayout) v.findViewById(R.id.fragment_card_container);
        cardLl = (LinearLayout) v.findViewById(R.id.fragment_card_ll);
        /*放大后的处理*/
        cardContainer.setClipToPadding(false);
        cardContainer.setClipChildren(false);
        cardLl.setClipChildren(false);
        cardLl.setClipToPadding(false);
        fcvMyCardBox.setType(4);
        fcvCard1.setType(6);
        fcvCard2.setType(6);
        fcvCard3.setType(6);
        fcvCard4.setType(5);
        fcvCard5.setType(5);
        // Tags match rule positions: the click handler bounds-checks the list with them, and the
        // focus listener copies them into index.
        fcvMyCardBox.setTag(-1);
        fcvCard1.setTag(0);
        fcvCard2.setTag(1);
        fcvCard3.setTag(2);
        fcvCard4.setTag(3);
        fcvCard5.setTag(4);
    }

    @Override
    protected void initData() {

    }

    public void initListener() {
        // One listener of each kind serves all six cards, and each tells the cards apart by view
        // id or tag.
        fcvMyCardBox.setOnFocusChangeListener(onFocusChangeListener);
        fcvCard1.setOnFocusChangeListener(onFocusChangeListener);
        fcvCard2.setOnFocusChangeListener(onFocusChangeListener);
        fcvCard3.setOnFocusChangeListener(onFocusChangeListener);
        fcvCard4.setOnFocusChangeListener(onFocusChangeListener);
        fcvCard5.setOnFocusChangeListener(onFocusChangeListener);

        fcvMyCardBox.setOnKeyListener(onKeyListener);
        fcvCard1.setOnKeyListener(onKeyListener);
        fcvCard2.setOnKeyListener(onKeyListener);
        fcvCard3.setOnKeyListener(onKeyListener);
        fcvCard4.setOnKeyListener(onKeyListener);
        fcvCard5.setOnKeyListener(onKeyListener);

        fcvMyCardBox.setOnClickListener(onClickListener);
        fcvCard1.setOnClickListener(onClickListener);
        fcvCard2.setOnClickListener(onClickListener);
        fcvCard3.setOnClickListener(onClickListener);
        fcvCard4.setOnClickListener(onClickListener);
        fcvCard5.setOnClickListener(onClickListener);

        // The older home screens (SpendActivity, MakeMoneyEntranceActivity) host this page too.
        if (getActivity() instanceof HomeActivity) ((HomeActivity) getActivity()).setOnFundChangeListener(new HomeActivity.OnFundChangeListener() {
            @Override
            public void onFundChange(float fund) {
                // When rules are held, this redraws with the new balance, since the backgrounds
                // depend on fund versus price; otherwise it fetches the rules, which also redraws
                // on success. Only a HomeActivity host delivers these updates.
                if (listShoppingCardRule != null && listShoppingCardRule.size() != 0) {
                    setViewData();
                } else {
                    requestShoppingCardRule();
                }
            }
        });
        // This starts from rules that another instance may have cached in DataCenter, and goes to
        // the network only when that cache is null or empty.
        listShoppingCardRule = DataCenter.getInstance().getShoppingCardRules();
        if (listShoppingCardRule != null && listShoppingCardRule.size() != 0) {
            setViewData();
        } else {
            requestShoppingCardRule();
        }
    }

    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only left from card 1 and right from card 3 scroll the strip; other keys and cards
            // pass through untouched.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                switch (v.getId()) {
                    case R.id.fcv_card1:
                        LogUtil.i(TAG, "onKeyListener--left--fcv_card1");
                        // The scroll is posted so it runs after this key event is handled and
                        // focus has moved to the neighbouring card.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hsvContent.scrollTo(0, 0);
                                cardContainer.invalidate();
                            }
                        });
                        break;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                switch (v.getId()) {
                    case R.id.fcv_card3:
                        LogUtil.i(TAG, "onKeyListener--right--fcv_card3");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Asking for the view's own width as x goes past the end, and the
                                // scroll view limits it to its farthest right position.
                                hsvContent.scrollTo(hsvContent.getMeasuredWidth(), 0);
                                cardContainer.invalidate();
                            }
                        });
                        break;
                }
            }
            // Returning false leaves the key unconsumed, so the normal focus search still moves to
            // the next card.
            return false;
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The card box fetches the owned cards from the same device URL that
            // requestBuyShoppingCard posts to.
            if (v.getId() == R.id.fcv_myCardBox) {
                LogUtil.i(TAG, "requestShoppingCard_GET--");
                AsyncHttpClient client = AsyncHttpClient.getInstance();
                String url = DeviceUriUtil.getDevice_shopping_card();
                client.get(url, new AsyncHttpClient.CallBack() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        ToastUtils.showToast("出错了~检查下网络吧!");
                    }

                    @Override
                    public void onSuccess(String content, Headers headers, Response response) {
                        // A non-2xx reply shows a toast saying no card was found; only a 2xx body
                        // is parsed.
                        if (response.isSuccessful()) {
                            LogUtil.i(TAG, "content--" + content);
                            Gson gson = new Gson();
                            // The TypeToken subclass keeps the generic element type, so Gson
                            // builds ShoppingCardEntry objects rather than maps.
                            Type type = new TypeToken<ArrayList<ShoppingCardEntry>>() {
                            }.getType();
                            ArrayList<ShoppingCardEntry> listShoppingCardEntry = gson.fromJson(content, type);
                            // A null or empty list means no card has been bought, so the user gets
                            // a toast instead of the bag screen.
                            if (listShoppingCardEntry != null && listShoppingCardEntry.size() != 0) {
                                // The cards travel as a Parcelable array in the extras under the
                                // key shoppingCardEntry, so ShoppingCardEntry has to be
                                // Parcelable.
                                ShoppingCardEntry[] shoppingCardEntry = listShoppingCardEntry.toArray(new ShoppingCardEntry[listShoppingCardEntry.size()]);
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArray("shoppingCardEntry", shoppingCardEntry);
                                Intent intent = new Intent(getActivity(), MyCardBagActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                ToastUtils.showToast("您还没有购买过购物卡，快去赚零钱吧~");
                            }
                        } else {
                            ToastUtils.showToast("没有找到购物卡，再试一次吧~");
                        }
                    }
                });
            } else {
                // A card's tag is its rule's position: a click before the rules load, or on a card
                // the server sent no rule for, does nothing. Every view that is not card 1 to 4
                // falls through to the fifth rule.
                if (listShoppingCardRule == null || listShoppingCardRule.size() <= (int) v.getTag()) {
                    return;
                }
                // Both the local and index are set, so the dialog's buy button, which only sees
                // index, buys the same rule this click shows.
                ShoppingCardRule shoppingCardRule = null;
                if (v.getId() == R.id.fcv_card1) {
                    shoppingCardRule = listShoppingCardRule.get(0);
                    index = 0;
                } else if (v.getId() == R.id.fcv_card2) {
                    shoppingCardRule = listShoppingCardRule.get(1);
                    index = 1;
                } else if (v.getId() == R.id.fcv_card3) {
                    shoppingCardRule = listShoppingCardRule.get(2);
                    index = 2;
                } else if (v.getId() == R.id.fcv_card4) {
                    shoppingCardRule = listShoppingCardRule.get(3);
                    index = 3;
                } else {
                    shoppingCardRule = listShoppingCardRule.get(4);
                    index = 4;
                }
                // Fund and price are compared in the same raw units, while the display divides
                // price by 100. For example, a price of 1000 needs a fund of at least 1000 and is
                // shown as 10 元. A user short of that is sent to VideoActivity instead of the
                // dialog.
                if (PreferencesManager.getInstance().getFund() < shoppingCardRule.getPrice()) {
                    try {
                        startActivity(new Intent(getActivity(), VideoActivity.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // This final copy serves the dialog callbacks, which log this rule's price
                    // when the purchase is declined.
                    final ShoppingCardRule rule = shoppingCardRule;
                    ColorStateList color = ColorStateList.valueOf(0xffe836b4);
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder("现在购买" + shoppingCardRule.getPrice() / 100 + "元购物卡抵现金？");
                    // The span highlights the price and the 元 after it. The message starts with
                    // four characters, so for a price printing as 10 the span runs from 4 to 2 + 5
                    // = 7.
                    spanBuilder.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getResources().getDimensionPixelSize(R.dimen._55), color, null), 4, ("" + shoppingCardRule.getPrice() / 100).length() + 5, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    // The buy button goes to the shared listener field, while the later button
                    // logs an unbought hit with is_bought 0 before dismissing.
                    dialog = new TwoBtnDialogBuilder(getActivity()).setMessage(spanBuilder).setBtn1("购买", listener).setBtn2("稍后购买", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FormBody.Builder builder = DataStatisticsTools.getInstance(getActivity()).getFormBodyBuilder();
                            builder.add("source", "mall");
                            builder.add("price", String.valueOf(rule.getPrice()));
                            builder.add("is_bought", "0");
                            DataStatisticsTools.getInstance(getActivity()).dataStatistics(DataStatisticsTools.SHOPPING_CARD_HIT_LOG, builder);
                            dialog.dismiss();
                        }
                    }).show();
                    // This logs that the purchase prompt was shown, once for each dialog opened.
                    FormBody.Builder builder = DataStatisticsTools.getInstance(getActivity()).getFormBodyBuilder();
                    builder.add("prompt_status", "1").add("prompt_content", "提示买");
                    DataStatisticsTools.getInstance(getActivity()).dataStatistics(DataStatisticsTools.SHOPPING_CARD_PROMPT_MSG, builder);
                    // The key listener is attached after show() and catches Back, so declining
                    // with the remote is logged the same way as pressing the later button.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // The check matches any action other than key-up, so the log is
                            // written on the press. Returning false leaves the event to the
                            // dialog's default handling.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
                                dialog.dismiss();
                                FormBody.Builder builder = DataStatisticsTools.getInstance(getActivity()).getFormBodyBuilder();
                                builder.add("source", "mall");
                                builder.add("price", String.valueOf(rule.getPrice()));
                                builder.add("is_bought", "0");
                                DataStatisticsTools.getInstance(getActivity()).dataStatistics(DataStatisticsTools.SHOPPING_CARD_HIT_LOG, builder);
                            }
                            return false;
                        }
                    });
                }
            }
        }
    };

    /**
     * This is the buy button of the confirm dialog: it closes the dialog and posts the purchase
     * for the rule at index, which the click handler set just before showing it.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            requestBuyShoppingCard(listShoppingCardRule.get(index));
        }
    };

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // This runs on both gaining and losing focus, so index follows focus as well as
            // clicks.
            index = (int) view.getTag();
            if (hasFocus) {
                // The focused card grows to 1.06. Losing focus animates from 1.0 to 1.0, which
                // snaps the card back to its normal size.
                scaleAnimRun(view, 1.0f, 1.06f);
            } else {
                scaleAnimRun(view, 1.0f, 1.0f);
            }
        }
    };

    @Override
    public boolean findNextTargetDown() {
        // This answers true only while card 4 holds focus; up always answers true, and left and
        // right always answer false.
        return fcvCard4.hasFocus();
    }

    @Override
    public boolean findNextTargetLeft() {
        return false;
    }

    @Override
    public boolean findNextTargetUp() {
        return true;
    }

    @Override
    public boolean findNextTargetRight() {
        return false;
    }

    @Override
    public void scrollToPosition(final int position) {
        Runnable scroll = new Runnable() {
            @Override
            public void run() {
                // Position 100 scrolls to the right-hand end and moves focus to card 4, while
                // every other position scrolls back to the start.
                if (position == 100) {
                    hsvContent.scrollTo(hsvContent.getMeasuredWidth(), 0);
                    fcvCard4.requestFocus();
                } else {
                    hsvContent.scrollTo(0, 0);
                }
            }
        };
        // The 50 ms delay lets the current call return and layout run before the scroll reads the
        // view's measured width.
        handler.postDelayed(scroll, 50);
    }

    public void scaleAnimRun(final View view, float fromScale, float toScale) {
        // This animates the view's z elevation over 100 ms and copies each animated value into
        // scaleX and scaleY, so the card both lifts and grows by the same factor.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "z", fromScale, toScale).setDuration(100);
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

    /**
     * 获取购物卡规则
     */
    private void requestShoppingCardRule() {
        LogUtil.i(TAG, "requestShoppingCardRule--");
        LogUtil.i(TAG, "用户余额：" + PreferencesManager.getInstance().getFund());
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        // A failure shows a network toast, and a non-2xx reply changes nothing, so the cards keep
        // whatever they showed before.
        client.get(VariantUriUtil.getShopping_card_rule(), new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {

                if (response.isSuccessful()) {
                    LogUtil.i(TAG, "content--" + content);

                    Gson gson = new Gson();
                    //在序列化集合的时候我们会遇到相同的问题。转换成json的时候与类对象没什么不同，
                    // 但是反序列化（特别是当我们想要的类型为ArrayList<T>时）却有比较大的问题。
                    // 你不能指定ArrayList.class给Gson，因为它不是一个明确的类型。
                    Type type = new TypeToken<List<ShoppingCardRule>>() {
                    }.getType();
                    // This replaces the shared rule list and stores it in DataCenter, so later
                    // instances can render without fetching.
                    listShoppingCardRule = gson.fromJson(content, type);
                    DataCenter.getInstance().setShoppingCardRules(listShoppingCardRule);
                    setViewData();
                }
            }
        });
    }

    private void setViewData() {
        // Rule i fills card i+1. Rules past the fifth are ignored, and cards without a rule keep
        // their layout defaults.
        for (int i = 0; i < listShoppingCardRule.size(); i++) {
            ShoppingCardRule shoppingCardRule = listShoppingCardRule.get(i);
            switch (i) {
                case 0:
                    // The background shows whether the current fund covers the price, which is why
                    // fund changes and purchases re-run this method.
                    if (PreferencesManager.getInstance().getFund() < shoppingCardRule.getPrice()) {
                        rlCard1.setBackgroundResource(R.drawable.card_cannot_exchange);
                    } else {
                        rlCard1.setBackgroundResource(R.drawable.card_can_exchange);
                    }
                    ((TextView) fcvCard1.findViewById(R.id.tv_price1)).setText(String.valueOf(shoppingCardRule.getPrice() / 100));
                    ((TextView) fcvCard1.findViewById(R.id.tv_minProductPrice1)).setText("消费满" + shoppingCardRule.getMin_product_price() / 100 + "元可使用");
                    ((TextView) fcvCard1.findViewById(R.id.tv_pay1)).setText("购买需要¥" + shoppingCardRule.getPrice() / 100 + "零钱");
                    break;
                case 1:
                    if (PreferencesManager.getInstance().getFund() < shoppingCardRule.getPrice()) {
                        rlCard2.setBackgroundResource(R.drawable.card_cannot_exchange);
                    } else {
                        rlCard2.setBackgroundResource(R.drawable.card_can_exchange);
                    }
                    ((TextView) fcvCard2.findViewById(R.id.tv_price2)).setText(String.valueOf(shoppingCardRule.getPrice() / 100));
                    ((TextView) fcvCard2.findViewById(R.id.tv_minProductPrice2)).setText("消费满" + shoppingCardRule.getMin_product_price() / 100 + "元可使用");
                    ((TextView) fcvCard2.findViewById(R.id.tv_pay2)).setText("购买需要¥" + shoppingCardRule.getPrice() / 100 + "零钱");
                    break;
                case 2:
                    if (PreferencesManager.getInstance().getFund() < shoppingCardRule.getPrice()) {
                        rlCard3.setBackgroundResource(R.drawable.card_cannot_exchange);
                    } else {
                        rlCard3.setBackgroundResource(R.drawable.card_can_exchange);
                    }
                    ((TextView) fcvCard3.findViewById(R.id.tv_price3)).setText(String.valueOf(shoppingCardRule.getPrice() / 100));
                    ((TextView) fcvCard3.findViewById(R.id.tv_minProductPrice3)).setText("消费满" + shoppingCardRule.getMin_product_price() / 100 + "元可使用");
                    ((TextView) fcvCard3.findViewById(R.id.tv_pay3)).setText("购买需要¥" + shoppingCardRule.getPrice() / 100 + "零钱");
                    break;
                case 3:
                    if (PreferencesManager.getInstance().getFund() < shoppingCardRule.getPrice()) {
                        // Cards 4 and 5 use larger blue and pink drawables instead of the small
                        // ones shared by cards 1 to 3.
                        rlCard4.setBackgroundResource(R.drawable.card_big_cannot_exchange_blue);
                    } else {
                        rlCard4.setBackgroundResource(R.drawable.card_big_can_exchange_blue);
                    }
                    ((TextView) fcvCard4.findViewById(R.id.tv_price4)).setText(String.valueOf(shoppingCardRule.getPrice() / 100));
                    ((TextView) fcvCard4.findViewById(R.id.tv_minProductPrice4)).setText("消费满" + shoppingCardRule.getMin_product_price() / 100 + "元可使用");
                    ((TextView) fcvCard4.findViewById(R.id.tv_pay4)).setText("购买需要¥" + shoppingCardRule.getPrice() / 100 + "零钱");
                    break;
                case 4:
                    if (PreferencesManager.getInstance().getFund() < shoppingCardRule.getPrice()) {
                        rlCard5.setBackgroundResource(R.drawable.card_big_cannot_exchange_pink);
                    } else {
                        rlCard5.setBackgroundResource(R.drawable.card_big_can_exchange_pink);
                    }
                    ((TextView) fcvCard5.findViewById(R.id.tv_price5)).setText(String.valueOf(shoppingCardRule.getPrice() / 100));
                    ((TextView) fcvCard5.findViewById(R.id.tv_minProductPrice5)).setText("消费满" + shoppingCardRule.getMin_product_price() / 100 + "元可使用");
                    ((TextView) fcvCard5.findViewById(R.id.tv_pay5)).setText("购买需要¥" + shoppingCardRule.getPrice() / 100 + "零钱");
                    break;
            }
        }
    }

    private void requestBuyShoppingCard(final ShoppingCardRule shoppingCardRule) {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String url = DeviceUriUtil.getDevice_shopping_card();
        // The purchase is sent with only the rule id, and the successful reply body is parsed as
        // the single card that was bought.
        RequestBody body = new FormBody.Builder().add("rule_id", String.valueOf(shoppingCardRule.getId())).build();
        LogUtil.i(TAG, "rule_id:--" + String.valueOf(shoppingCardRule.getId()));
        client.post(url, body, new AsyncHttpClient.CallBack() {

            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                LogUtil.i(TAG, "content:--" + content);

                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<ShoppingCardEntry>() {
                    }.getType();
                    final ShoppingCardEntry shoppingCardEntry = gson.fromJson(content, type);
                    try {
                        Intent intent = new Intent("readtv.ghs.tv.broadcast.fund");
                        int hasMoney = PreferencesManager.getInstance().getFund();
                        // The price is taken from the server's reply, not from the rule, and
                        // subtracted from the stored fund; for example, fund 1500 minus price 1000
                        // leaves 500. The fund broadcast is then sent.
                        PreferencesManager.getInstance().setFund(-shoppingCardEntry.getPrice() + hasMoney);
                        getContext().sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow_buy_shoping_card_success, null);
                    final Button button = (Button) view.findViewById(R.id.btn_IKnow);
                    // The popup is full-screen and focusable, so the remote's keys reach its
                    // button while it shows.
                    final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    hsvContent.scrollTo(0, 0);
                    button.setFocusable(true);
                    button.setFocusableInTouchMode(true);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Pressing the button sends the fund broadcast again and closes the
                            // popup early. The timer is not cancelled, so it still runs its ticks
                            // and its final dismiss.
                            Intent intent = new Intent("readtv.ghs.tv.broadcast.fund");
                            getActivity().sendBroadcast(intent);
                            popupWindow.dismiss();
                        }
                    });

                    // The label starts at 5s before the first tick, and the font size attribute
                    // takes the dimension's pixel value.
                    button.setText(Html.fromHtml("知道了<font size=\"" + getResources().getDimension(R.dimen._30) + "\">(5s)</font>"));
                    popupWindow.setAnimationStyle(R.style.PopupAnimation);
                    popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
                    // The timer counts down 5 seconds in 1-second ticks; a millisUntilFinished of
                    // 3998, for example, shows 3s. On finish, the popup closes by itself if the
                    // button was not pressed.
                    new CountDownTimer(5000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            button.setText(Html.fromHtml("知道了<font size=\"" + getResources().getDimension(R.dimen._30) + "\">(" + millisUntilFinished / 1000 + "s)</font>"));

                        }

                        @Override
                        public void onFinish() {
                            button.setText(Html.fromHtml("知道了<font size=\"" + getResources().getDimension(R.dimen._30) + "\">(0s)</font>"));
                            popupWindow.dismiss();
                        }
                    }.start();

                    // This redraws so the backgrounds reflect the reduced fund, or fetches the
                    // rules if none are held.
                    if (listShoppingCardRule != null && listShoppingCardRule.size() != 0) {
                        setViewData();
                    } else {
                        requestShoppingCardRule();
                    }

                    // This logs the completed purchase with is_bought 1, using the price from the
                    // server reply.
                    FormBody.Builder builder = DataStatisticsTools.getInstance(getActivity()).getFormBodyBuilder();
                    builder.add("source", "mall");
                    builder.add("price", String.valueOf(shoppingCardEntry.getPrice()));
                    builder.add("is_bought", "1");
                    DataStatisticsTools.getInstance(getActivity()).dataStatistics(DataStatisticsTools.SHOPPING_CARD_HIT_LOG, builder);
                }
            }
        });
    }
}
