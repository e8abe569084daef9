/*
 * Remembers which child radio button last had focus and, when the group itself gains focus, checks
 * that button and sends focus back to it. savePosition holds that child index. isInit is true from
 * the group's own focus gain until it loses focus. While isInit is true, requestChildFocus
 * replaces whichever child asked for focus with the saved one. Otherwise it records the newly
 * focused child.
 */
package readtv.ghs.tv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class MRadioGroup extends RadioGroup
{

    private int savePosition = -1;
    private boolean isInit;

    public MRadioGroup(Context context)
    {
        super(context);
    }

    public MRadioGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void requestChildFocus(View child, View focused)
    {
        if (isInit && savePosition >= 0)
        {
            // savePosition must index a child that is a RadioButton, because the cast and the
            // setChecked call rely on it.
            RadioButton saveView = (RadioButton)getChildAt(savePosition);
            saveView.setChecked(true);
            super.requestChildFocus(saveView, saveView);
        }
        else
        {
            // indexOfChild returns -1 when focused is not a direct child, which clears the saved
            // position, so the next focus gain falls back to the first child.
            savePosition = indexOfChild(focused);
            super.requestChildFocus(child, focused);
        }

    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        if (gainFocus)
        {
            isInit = true;
            if (savePosition >= 0)
            {
                RadioButton saveView = (RadioButton)getChildAt(savePosition);
                if (saveView != null)
                {
                    saveView.setChecked(true);
                    saveView.requestFocus();
                }


            }
            else
            {
                RadioButton saveView = (RadioButton)getChildAt(0);
                if (saveView != null)
                {
                    saveView.setChecked(true);
                    saveView.requestFocus();
                }
            }
        }
        else
        {
            // Once focus moves down to a child, the group loses focus and this reset lets later
            // moves between children be recorded.
            isInit = false;
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

    }

    /**
     * Presetting a value, such as 2, makes the next focus gain check and focus the third child.
     */
    public void setSavePosition(int savePosition)
    {
        this.savePosition = savePosition;
    }

}
