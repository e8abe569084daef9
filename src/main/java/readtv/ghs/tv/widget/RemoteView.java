/*
 * Shows a full-screen remote-control guide popup over an Activity until the user ticks a checkbox
 * asking not to see it again. initView inflates the layout, wires the listeners and shows a
 * focusable PopupWindow after a 500 ms delay. It does so only while the stored flag is true and no
 * guide view exists yet. hideView stores the checkbox state as the flag for later launches and
 * dismisses the popup. The context must be an Activity, because it is cast to one to reach its
 * window. hideView requires initView to have inflated the views first.
 */
package readtv.ghs.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;

public class RemoteView implements View.OnKeyListener
{
    public static final String IS_SHOW_REMOTE_GUIDE = "IS_SHOW_REMOTE_GUIDE";
    private Context context;
    private View remoteView;
    private PopupWindow popupWindow;
    private CheckBox remoteCb;
    private Button remoteBtn;
    private ImageView remoteBtnBg;
    private boolean isShowing;
    private Handler handler = new Handler();

    public RemoteView(Context context)
    {
        this.context = context;
    }

    public void initView()
    {
        //判断是否需要显示遥控器说明
        if (PreferencesManager.getInstance().getBoolean(IS_SHOW_REMOTE_GUIDE, true) && remoteView == null)
        {
            // isShowing turns true here, before the delayed show, so it also covers the 500 ms
            // wait.
            isShowing = true;
            remoteView = LayoutInflater.from(context).inflate(R.layout.view_remote_explain, null);
            remoteCb = (CheckBox)remoteView.findViewById(R.id.remote_explain_cb);
            remoteBtn = (Button)remoteView.findViewById(R.id.remote_explain_btn);
            remoteBtnBg = (ImageView)remoteView.findViewById(R.id.remote_explain_btn_bg);
            remoteBtn.requestFocus();
            initListener();
            // The popup is focusable, so its views take focus
            // and key events.
            popupWindow = new PopupWindow(remoteView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            // The popup opens 500 ms later, anchored to the Activity's decor view, unless the
            // Activity has been closed meanwhile.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!((Activity)context).isFinishing() && ((Activity)context).getWindow() != null)
                    {
                        if (((Activity)context).getWindow().getDecorView() != null)
                        {
                            popupWindow.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.LEFT, 0, 0);
                        }
                    }
                }
            }, 500);

        }
    }

    public void initListener()
    {
        remoteCb.setOnKeyListener(this);
        remoteBtn.setOnKeyListener(this);
        remoteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideView();
            }
        });
        remoteBtn.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                if (b)
                {
                    remoteBtnBg.setVisibility(View.VISIBLE);
                }
                else
                {
                    remoteBtnBg.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
    {
        boolean result = false;
        // Acting only on ACTION_UP handles each press once rather than on both key down and key
        // up.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_UP)
        {
            result = true;
            if (view.getId() == R.id.remote_explain_cb
                    )
            {
                // The center key flips the checkbox in code, and returning true stops the key
                // event from being handled further.
                remoteCb.setChecked(remoteCb.isChecked() ? false : true);
            }
            else if (view.getId() == R.id.remote_explain_btn)
            {
                hideView();
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP)
        {
            // BACK closes the guide but returns false, so the key event is still passed on to
            // other handlers.
            hideView();
            result = false;
        }
        return result;
    }

    public void hideView()
    {
        //保存是否继续显示说明
        PreferencesManager.getInstance().saveBoolean(IS_SHOW_REMOTE_GUIDE, !remoteCb.isChecked());
        if (popupWindow != null)
        {
            if (popupWindow.isShowing())
            {
                popupWindow.dismiss();
                // Clearing remoteView lets a later initView call build the guide again.
                remoteView = null;
                isShowing = false;
            }
        }
    }

    public boolean isShowing()
    {
        return isShowing;
    }
}
