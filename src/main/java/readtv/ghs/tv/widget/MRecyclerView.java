package readtv.ghs.tv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * RecyclerView for the D-pad. Like MRadioGroup it remembers a position: when focus enters the
 * list from outside, the item at the saved position takes it. A held D-pad key moves focus at most
 * once per focus time, so a fast repeat cannot run past the items still being laid out.
 */
public class MRecyclerView extends RecyclerView {
    private int savePosition = -1;
    private int focusTime;
    private long lastMoveTime;

    public MRecyclerView(Context context) {
        super(context);
    }

    public MRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSavePosition(int savePosition) {
        this.savePosition = savePosition;
    }

    /**
     * @param focusTime least time in ms between two focus moves of a held key
     */
    public void setFocusTime(int focusTime) {
        this.focusTime = focusTime;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        int position = getChildAdapterPosition(child);
        if (position != NO_POSITION) {
            savePosition = position;
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (savePosition >= 0 && getLayoutManager() != null) {
            View saveView = getLayoutManager().findViewByPosition(savePosition);
            if (saveView != null && saveView.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (focusTime > 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            long now = SystemClock.uptimeMillis();
            if (event.getRepeatCount() > 0 && now - lastMoveTime < focusTime) {
                return true;
            }
            lastMoveTime = now;
        }
        return super.dispatchKeyEvent(event);
    }
}
