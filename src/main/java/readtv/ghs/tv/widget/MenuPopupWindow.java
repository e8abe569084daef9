/*
 * Builds a focusable popup at the left edge of an Activity window, listing channels with a logo
 * and a settings button. Picking a row reports its index to the listener only if it differs from
 * the stored static position, then updates that position and hides the popup. A hide runnable on a
 * Handler gives the popup an auto-dismiss that callers can delay or cancel. Dismissal clears the
 * popup field, so the next createMenu inflates and shows a new one.
 */
package readtv.ghs.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import readtv.ghs.tv.R;
import readtv.ghs.tv.activity.SettingActivity;
import readtv.ghs.tv.adapter.MenuAdapter;
import readtv.ghs.tv.model.Channel;
import readtv.ghs.tv.model.PlayInfo;
import readtv.ghs.tv.util.UriManageUtil;

public class MenuPopupWindow {
    private Context context;
    private View view;
    /**
     * Static, so it is shared by every instance and kept across dismissals. It holds the index of
     * the last chosen row and starts at 0.
     */
    public static int position;
    private MenuAdapter menuAdapter;
    private PopupWindow menu;
    private Button setting;
    private ArrayList<PlayInfo> playInfos = new ArrayList<>();
    private ArrayList<Channel> chanelList = new ArrayList<>();
    private OnItemClickListener onItemSelectListener;
    private Handler handler = new Handler();
    private ImageView ivLogo;

    public MenuPopupWindow(Context context) {
        this.context = context;
    }

    public void createMenu() {
        // Builds and shows the popup only when none exists. While one is open, this call does
        // nothing.
        if (menu == null) {

            view = View.inflate(context, R.layout.popup_menu, null);
            menu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            menu.setAnimationStyle(R.style.MenuAnimation);
            menu.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            // The context is cast to Activity, so it must be one. The popup is anchored to the
            // decor view with a zero offset.
            if (((Activity) context).getWindow() != null
                    && ((Activity) context).getWindow().getDecorView() != null) {
                menu.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.LEFT, 0, 0);
            }
            final ListView lv = (ListView) view.findViewById(R.id.lv);
            ivLogo = (ImageView) view.findViewById(R.id.iv_logo);

            setting = (Button) view.findViewById(R.id.btn_setting);
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, SettingActivity.class));
                }
            });

            Picasso.with(context)
                    .load(UriManageUtil.getLogoUri())
                    .into(ivLogo);

            menuAdapter = new MenuAdapter(context, chanelList);
            lv.setAdapter(menuAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Cancels any pending auto-hide. The hide is then posted rather than run here,
                    // so dismissal comes after this click has been handled.
                    handler.removeCallbacks(hideRunnable);
                    // Clicking the row that is already selected only hides the popup, with no
                    // callback.
                    if (onItemSelectListener != null && MenuPopupWindow.position != position) {
                        onItemSelectListener.onSelect(position);
                        MenuPopupWindow.position = position;
                        menuAdapter.notifyDataSetChanged();
                    }
                    handler.post(hideRunnable);
                }
            });

            Runnable selection = new Runnable() {
                @Override
                public void run() {
                    // Posting defers the scroll to the stored row until the list is attached and
                    // can honour it.
                    lv.setSelection(position);
                }
            };
            lv.post(selection);

            menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    menu = null;
                }
            });
        }
    }


    public void removeHideRunnable() {
        handler.removeCallbacks(hideRunnable);
    }

    public void postHideRunnableDelayed() {
        // Each call queues one more run. removeHideRunnable drops every pending run.
        handler.postDelayed(hideRunnable, 6000);
    }

    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePop();
        }
    };

    public synchronized void hidePop() {
        // A run that arrives after dismissal finds the field null and does nothing.
        if (menu != null && menu.isShowing()) {
            menu.dismiss();
        }
    }

    public ArrayList<PlayInfo> getPlayInfos() {
        return playInfos;
    }


    public interface OnItemClickListener {
        void onSelect(int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener;
    }

    public void setChanelList(ArrayList<Channel> list) {
        // A null list is ignored. The list given to the adapter is refilled in place, so the
        // adapter is only notified, and before createMenu only the list changes.
        if (list != null) {
            this.chanelList.clear();
            this.chanelList.addAll(list);
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    }
}
