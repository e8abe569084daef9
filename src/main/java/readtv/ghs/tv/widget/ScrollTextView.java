package readtv.ghs.tv.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * One-line ticker (the flow page's winners list). It scrolls as a marquee, like the title bar's
 * MarqueeTextView, without taking focus.
 */
public class ScrollTextView extends MarqueeTextView {

    public ScrollTextView(Context context) {
        super(context);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollText(String text) {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setText(text);
    }
}
