/*
 * Counts a millisecond duration down in one-second steps and shows what is left as hours, minutes
 * and seconds in this TextView. A Handler tick lowers the time by 1000 and invalidates the view,
 * and onDraw formats the new value into styled text. When a tick finds less than a full second
 * left, it stops rescheduling and calls the listener. Detaching from the window drops the pending
 * tick, and attaching starts it again from the stored time.
 */
package readtv.ghs.tv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CountDownTV extends TextView {
    public CountDownTV(Context context) {
        super(context);
    }

    public CountDownTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownTV(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Remaining milliseconds, shared by the tick handler, onDraw and setTime.
     */
    private long time = 0;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Worked example: starting at 3000, the ticks give 2000, 1000 and 0, and the fourth
            // tick, one second after reaching 0, calls finish. Starting at 2500, the time stops at
            // 500.
            if ((time - 1000) >= 0) {
                time -= 1000;
                CountDownTV.this.postInvalidate();
                // The next tick is scheduled only in this branch, so calling finish ends the
                // chain.
                sendEmptyMessageDelayed(0, 1000);
            } else {
                if (countDownListener != null) {
                    countDownListener.finish();
                }
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // At 0 the text is not refreshed, so it keeps the last value that was set.
        if (time > 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" HH  :  mm  :  ss ");
            // GMT makes the millisecond value read as a plain duration. For example, 3725000
            // becomes " 01  :  02  :  05 ". A duration of 24 hours or more wraps around, because
            // HH only goes up to 23.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            String formatTime = simpleDateFormat.format(time);

            SpannableString spannableString = new SpannableString(formatTime);
            int[] indexs = new int[2];
            // In the example string the first colon is at index 5, so the span covers 4 to 7: the
            // space, the colon and the space.
            indexs[0] = formatTime.indexOf(":");
            indexs[1] = formatTime.lastIndexOf(":");

            BackgroundColorSpan all = new BackgroundColorSpan(0xff000000);
            spannableString.setSpan(all, 0, formatTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The separators get black text on a transparent background
            for (int i = 0; i < indexs.length; i++) {
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xff000000);
                BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(0);
                spannableString.setSpan(foregroundColorSpan, indexs[i] - 1, indexs[i] + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(backgroundColorSpan, indexs[i] - 1, indexs[i] + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            setText(spannableString);
        }
    }

    /**
     * A count left running would keep the view, and through it the screen, and call the listener
     * after the screen is gone; it starts again from the time left when the view is attached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeMessages(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts ticking with whatever time was left when the view was detached.
        setTime(time);
    }

    public void setTime(long time) {
        this.time = time;
        // The pending-message check keeps a second tick chain from starting. While a count is
        // running, a call only replaces the time.
        if (!handler.hasMessages(0) && time > 0) {
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    CountDownListener countDownListener = null;

    public void setCountDownListener(CountDownListener countDownListener) {
        this.countDownListener = countDownListener;
    }

    public interface CountDownListener {
        void finish();
    }
}
