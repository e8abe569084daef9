package readtv.ghs.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import readtv.ghs.tv.R;

/**
 * This is a full-screen popup that closes itself after a countdown. context must be an Activity,
 * and the Handler binds to the looper of the constructing thread.
 */
public class LootGetView
{
    public static final int CENTER = 1;
    public Context context;
    public RelativeLayout lootGet;
    public TextView openGainMoney;
    private View view;
    private PopupWindow menu;
    /**
     * The counter starts at 6, and ticks one second apart show 5 down to 0. The popup closes on
     * the tick that shows 0, six seconds after showing. Each new popup starts it again at 6.
     */
    private int five = 6;
    private TextView fiveTv;
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case CENTER:
                    five--;
                    fiveTv.setText(five + "");
                    if (five > 0)
                    {
                        centerCountDown();
                    } else
                    {
                        hidePop();
                    }
                    break;
            }
        }
    };

    public LootGetView(Context context)
    {
        this.context = context;
    }

    public void showLootGet(Context context)
    {
        this.context = context;
        // A new popup is built only when none is showing; otherwise the existing view is kept. If
        // the window or decor view is missing, nothing is shown and no countdown starts.
        if (menu == null || !menu.isShowing())
        {
            view = initChild(context);
            menu = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            menu.setAnimationStyle(R.style.dialogAnimation);
            menu.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            if (((Activity)context).getWindow() != null)
            {
                if (((Activity)context).getWindow().getDecorView() != null)
                {
                    menu.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    // Ticks left from an earlier popup would count this one down too.
                    handler.removeMessages(CENTER);
                    five = 6;
                    centerCountDown();
                }
            }
        }
        lootGet = (RelativeLayout)view.findViewById(R.id.loot_get);
    }

    public View initChild(Context context)
    {
        this.context = context;
        view = View.inflate(context, R.layout.loot_get_view, null);
        lootGet = (RelativeLayout)view.findViewById(R.id.loot_get);
        openGainMoney = (TextView)view.findViewById(R.id.open_gain_money);
        fiveTv = (TextView)view.findViewById(R.id.five);
        return view;
    }

    private void centerCountDown()
    {
        Message message = handler.obtainMessage(CENTER);
        handler.sendMessageDelayed(message, 1000);
    }

    /**
     * 隐藏PopupWindow
     */
    public synchronized void hidePop()
    {
        if (menu != null)
        {
            if (menu.isShowing())
            {
                menu.dismiss();
            }
        }
    }

    /**
     * This dismisses the popup without removing pending ticks, which keep updating the text and
     * calling hidePop until showLootGet builds a new popup and drops them.
     */
    public void hide()
    {
        if (menu != null)
        {
            if (menu.isShowing())
            {
                menu.dismiss();
            }
        }
    }
}
