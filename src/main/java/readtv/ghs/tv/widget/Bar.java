package readtv.ghs.tv.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Product;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.util.StringUtil;

/**
 * Product bar under the video: the programme or video name, the product's price and what the OK
 * key does with a shopping card (the card held, a card to buy, or too little fund).
 */
public class Bar extends LinearLayout {
    private TextView tvProductName;
    private TextView tvPrice;
    private TextView tvCardHint;
    private float scale = 1.0f;

    public Bar(Context context) {
        super(context);
        initView();
    }

    public Bar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public Bar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);
        tvProductName = addText(Color.WHITE);
        tvPrice = addText(0xfffff000);
        tvCardHint = addText(0xffffc0c0);
        resize();
    }

    private TextView addText(int color) {
        TextView tv = new TextView(getContext());
        tv.setTextColor(color);
        tv.setSingleLine(true);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) getResources().getDimension(R.dimen._30);
        addView(tv, lp);
        return tv;
    }

    /**
     * Without a product only the name is shown.
     */
    public void setProduct(Product product, ShoppingCardEntry card, ShoppingCardRule rule) {
        if (product == null) {
            tvPrice.setVisibility(GONE);
            tvCardHint.setVisibility(GONE);
            return;
        }
        tvPrice.setText("\u00a5" + StringUtil.float2Str(product.getPrice() / 100f));
        tvPrice.setVisibility(VISIBLE);
        if (card != null) {
            tvCardHint.setText("您有可用的购物卡，按OK键查看");
        } else if (rule != null) {
            tvCardHint.setText("按OK键用零钱购买购物卡");
        } else if (PreferencesManager.getInstance().getFund() < product.getPrice()) {
            tvCardHint.setText("零钱不足，按OK键查看");
        } else {
            tvCardHint.setText("");
        }
        tvCardHint.setVisibility(VISIBLE);
    }

    /**
     * scale is the video width over the screen width; 0.5 halves the text.
     */
    public void setScale(float scale) {
        this.scale = scale;
        resize();
    }

    /**
     * With no name and no product the bar is hidden.
     */
    public void setTvProductName(String name) {
        tvProductName.setText(name == null ? "" : name);
        if (name == null && tvPrice.getVisibility() != VISIBLE) {
            setVisibility(GONE);
        }
    }

    private void resize() {
        float size = getResources().getDimension(R.dimen._30) * scale;
        tvProductName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tvCardHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
