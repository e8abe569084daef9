/*
 * A TextView that always reports itself as focused, and that shows in one line only the
 * announcements whose time window contains the current web time.
 */
package readtv.ghs.tv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

import readtv.ghs.tv.model.Announcement;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TimeUtil;

public class MarqueeTextView extends TextView
{

    public MarqueeTextView(Context context)
    {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused()
    {
        // Reporting focus at all times lets TextView behavior that depends on focus, such as
        // marquee scrolling, run without the view really holding focus.
        return true;
    }

    public void initText(ArrayList<Announcement> announcements)
    {
        if (announcements == null || announcements.size() == 0)
        {
            this.setVisibility(INVISIBLE);
        }
        else
        {
            this.setVisibility(VISIBLE);
            String announcement = "";
            long currentTime = TimeUtil.getInstance().getWebTimeLong();
            for (int i = 0; i < announcements.size(); i++)
            {
                long startTime = TimeUtil.getInstance().webTime2Long(announcements.get(i).getStartsAt());
                long endTime = TimeUtil.getInstance().webTime2Long(announcements.get(i).getEndsAt());
                // Both comparisons are strict, so an announcement whose start or end equals the
                // current time is left out.
                if (startTime < currentTime && endTime > currentTime)
                {
                    // The long run of spaces after each content separates consecutive
                    // announcements as the text scrolls.
                    announcement += announcements.get(i).getContent() + "                                                    ";
                }
            }
            this.setText(announcement);
            // This hides the view when the list is non-empty but none of its announcements is
            // currently active.
            if (StringUtil.isNullOrEmpty(announcement))
            {
                this.setVisibility(INVISIBLE);
            }
            else
            {
                this.setVisibility(VISIBLE);
            }

        }
    }
}
