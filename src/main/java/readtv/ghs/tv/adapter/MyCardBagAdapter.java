/*
 * Shows a shopping-card list in a RecyclerView in which one kind of entry is a usage-notice panel
 * and the rest are cards. getItemViewType marks an entry with id -1 as the notice and every other
 * entry as a card. onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it.
 * The notice text comes from a comma-separated setting. Each card is shown as used, expired or
 * usable, and setAbnormality or setNormalCard recolors the same set of views for it. The list
 * passed to the constructor is read on every call, so after changing it the caller must notify the
 * adapter.
 */
package readtv.ghs.tv.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import okhttp3.FormBody;

import readtv.ghs.tv.R;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.DataStatisticsTools;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.FocusCardView;

public class MyCardBagAdapter extends RecyclerView.Adapter {
    private static final String TAG = "MyCardBagAdapter";

    /**
     * 购物卡使用提示
     */
    public static final int TYPE_NOTICE = 0;

    /**
     * 购物卡
     */
    public static final int TYPE_CARD = 1;

    private Context context;
    /**
     * Holds the notice entry (id -1) alongside the cards, and its indices are the adapter
     * positions, so the notice occupies a row like any card.
     */
    private List<ShoppingCardEntry> shoppingCardEntryList;
    /**
     * Given only to the card bound at position 1; every other bound card has its key listener
     * cleared.
     */
    private View.OnKeyListener onKeyListener;

    public MyCardBagAdapter(Context context, List<ShoppingCardEntry> cards, View.OnKeyListener onKeyListener) {
        this.context = context;
        this.shoppingCardEntryList = cards;
        this.onKeyListener = onKeyListener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Left null only for a view type outside the two constants, and getItemViewType returns
        // only TYPE_NOTICE or TYPE_CARD.
        RecyclerView.ViewHolder viewHolder = null;

        View view;
        switch (viewType) {
            case TYPE_NOTICE:
                // Inflated with a null parent, so the root's layout parameters are not resolved
                // against the RecyclerView; the card layout below is inflated the same way.
                view = LayoutInflater.from(context).inflate(R.layout.card_viewholder_notice, null);
                viewHolder = new NoticeViewHolder(view);
                break;
            case TYPE_CARD:
                view = LayoutInflater.from(context).inflate(R.layout.card_viewholder_card, null);
                viewHolder = new CardViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof NoticeViewHolder) {
            String cardInfo = VariantUriUtil.getShopping_card_info();

            // Each comma-separated piece becomes a line starting with "○ " followed by two line
            // breaks, so "a,b" gives two bullets with a blank line between them and a blank line
            // after the last one.
            String[] split = cardInfo.split(",");
            String strInfo = "";
            for (String info : split) {
                LogUtil.i(TAG, info);
                strInfo += "○ " + info + "\n\n";
            }

            ((NoticeViewHolder) holder).tvNotice.setText(strInfo);
        } else {
            // Only card holders reach this branch, and the position indexes the same list that
            // getItemViewType checked, so this entry is not the id -1 notice.
            final ShoppingCardEntry card = shoppingCardEntryList.get(position);

            CardViewHolder cardViewHolder = (CardViewHolder) holder;
            //请求焦点
            if (position == 1) {
                // The else branch clears the listener because holders are recycled and may still
                // carry it from an earlier bind at position 1.
                cardViewHolder.itemView.requestFocus();
                cardViewHolder.itemView.setOnKeyListener(onKeyListener);
            } else {
                cardViewHolder.itemView.setOnKeyListener(null);
            }

            // The stored price and the minimum spend below are both divided by 100 before they are
            // shown.
            cardViewHolder.tvPrice.setText(String.valueOf(card.getPrice() / 100));
            cardViewHolder.tvMinProductPrice.setText(
                    "消费满" + card.getMin_product_price() / 100 + "元可使用");
            cardViewHolder.tvCode.setText(card.getCode());
            // Only the text before the first space of webTime2Date's result is shown; the expiry
            // line below is cut the same way.
            cardViewHolder.tvCreateDate.setText("购买时间：" +
                    TimeUtil.getInstance().webTime2Date(card.getCreated_at()).split(" ")[0]);
            cardViewHolder.tvExpiryDate.setText("失效时间：" +
                    TimeUtil.getInstance().webTime2Date(card.getExpiry_date()).split(" ")[0]);

            //是否已使用
            if (card.isConsumed()) {
                // Consumption is checked first, so a consumed card shows the used stamp and never
                // the expired one, whatever its expiry date.
                cardViewHolder.ivUsed.setVisibility(View.VISIBLE);
                cardViewHolder.ivPassDue.setVisibility(View.GONE);

                //已使用点击事件
                cardViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.showToast("此卡已使用");
                    }
                });

                // Every branch sets both stamps, the click listener and the full color set, so a
                // recycled holder keeps nothing from the card it showed before.
                setAbnormality(cardViewHolder);
            } else {
                // A card counts as expired only when the current web time is strictly later than
                // its expiry time; an expiry equal to the current time still counts as usable.
                if (TimeUtil.getInstance().getWebTimeLong() > TimeUtil.getInstance().webTime2Long(card.getExpiry_date())) {
                    cardViewHolder.ivUsed.setVisibility(View.GONE);
                    cardViewHolder.ivPassDue.setVisibility(View.VISIBLE);

                    //已失效点击事件
                    cardViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.showToast("此卡已失效");
                        }
                    });

                    setAbnormality(cardViewHolder);
                } else {
                    cardViewHolder.ivUsed.setVisibility(View.GONE);
                    cardViewHolder.ivPassDue.setVisibility(View.GONE);

                    //可使用点击事件，提示并上报统计
                    cardViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.showToast("电话下单时报出卡号使用购物卡");

                            // The builder from getFormBodyBuilder has the two prompt fields added
                            // and is then handed to dataStatistics with SHOPPING_CARD_PROMPT_MSG
                            // to report the click.
                            FormBody.Builder formBodyBuilder = DataStatisticsTools.getInstance(context).getFormBodyBuilder();
                            formBodyBuilder.add("prompt_status", "2")
                                    .add("prompt_content", "提示使用");

                            DataStatisticsTools.getInstance(context).dataStatistics(DataStatisticsTools.SHOPPING_CARD_PROMPT_MSG, formBodyBuilder);
                        }
                    });

                    setNormalCard(cardViewHolder);
                }
            }

        }
    }

    //设置正常卡
    private void setNormalCard(CardViewHolder cardViewHolder) {
        // Sets the same seven views that setAbnormality sets, here with the usable-card background
        // and colors; neither method touches tvCreateDate.
        cardViewHolder.flContent.setBackgroundResource(R.drawable.card_my_not_lose_efficacy);
        cardViewHolder.tvFuHao.setTextColor(0xff5e319f);
        cardViewHolder.tvPrice.setTextColor(0xff5e319f);
        cardViewHolder.tvMinProductPrice.setTextColor(0xffc9aff4);
        cardViewHolder.tvCodeTip.setTextColor(0xfffcfbff);
        cardViewHolder.tvCode.setTextColor(0xff473d54);
        cardViewHolder.tvExpiryDate.setTextColor(0xffc9aff4);
    }

    //设置不正常卡
    private void setAbnormality(CardViewHolder cardViewHolder) {
        // Gray styling shared by used and expired cards; only the stamp image chosen in
        // onBindViewHolder tells the two apart.
        cardViewHolder.flContent.setBackgroundResource(R.drawable.card_my_lose_efficacy);
        cardViewHolder.tvFuHao.setTextColor(0xff686868);
        cardViewHolder.tvPrice.setTextColor(0xff686868);
        cardViewHolder.tvMinProductPrice.setTextColor(0xff888888);
        cardViewHolder.tvCodeTip.setTextColor(0xffffffff);
        cardViewHolder.tvCode.setTextColor(0xff484848);
        cardViewHolder.tvExpiryDate.setTextColor(0xff888888);
    }

    @Override
    public int getItemCount() {
        // Counts the notice entry too, because it sits in the same list as the cards.
        return shoppingCardEntryList.size();
    }

    @Override
    public int getItemViewType(int position) {
        ShoppingCardEntry card = shoppingCardEntryList.get(position);

        // Only an id of exactly -1 marks the notice; any other id, including other negative
        // values, is treated as a card.
        if (card.getId() == -1) {
            return TYPE_NOTICE;
        }

        return TYPE_CARD;
    }

    /**
     * 提示信息
     */
    private class NoticeViewHolder extends RecyclerView.ViewHolder {
        private FocusCardView focusCardView;

        /**
         * 提示语
         */
        private TextView tvNotice;

        public NoticeViewHolder(View itemView) {
            super(itemView);
            // The cast requires the notice layout's root to be a FocusCardView, or construction
            // throws ClassCastException.
            focusCardView = (FocusCardView) itemView;

            tvNotice = (TextView) itemView.findViewById(R.id.tv_notice);
        }
    }

    /**
     * 卡
     */
    private class CardViewHolder extends RecyclerView.ViewHolder {
        private FocusCardView view;

        /**
         * 正常、不正常 卡 容器
         */
        private FrameLayout flContent;

        /**
         * 符号
         */
        private TextView tvFuHao;

        /**
         * 价格
         */
        private TextView tvPrice;
        /**
         * 最低消费金额
         */
        private TextView tvMinProductPrice;
        /**
         * 提示
         */
        private TextView tvCodeTip;
        /**
         * 卡号
         */
        private TextView tvCode;
        /**
         * 购买日期
         */
        private TextView tvCreateDate;
        /**
         * 过期日期
         */
        private TextView tvExpiryDate;

        /**
         * 失效
         */
        private ImageView ivPassDue;
        /**
         * 已使用
         */
        private ImageView ivUsed;

        public CardViewHolder(View itemView) {
            super(itemView);
            // The card layout's root must likewise be a FocusCardView, and setType is called on it
            // before any child lookup.
            view = (FocusCardView) itemView;
            view.setType(7);

            // All child lookups run once here, so binding only sets text, colors and visibility on
            // cached references.
            flContent = (FrameLayout) view.findViewById(R.id.fl_content);
            tvFuHao = (TextView) view.findViewById(R.id.tv_fuhao);
            tvPrice = (TextView) view.findViewById(R.id.tv_price);
            tvMinProductPrice = (TextView) view.findViewById(R.id.tv_minProductPrice);
            tvCodeTip = (TextView) view.findViewById(R.id.tv_codeTip);
            tvCode = (TextView) view.findViewById(R.id.tv_code);
            tvCreateDate = (TextView) view.findViewById(R.id.tv_createDate);
            tvExpiryDate = (TextView) view.findViewById(R.id.tv_expiryDate);

            ivPassDue = (ImageView) view.findViewById(R.id.iv_passDue);
            ivUsed = (ImageView) view.findViewById(R.id.iv_used);
        }
    }
}
