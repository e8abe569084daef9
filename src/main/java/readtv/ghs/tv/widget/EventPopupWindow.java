/*
 * Shows a full-height popup on the left with an event poster and a vertical list of the event's
 * videos. Clicking a video reports its index to an OnPlayVideoListener and hides the popup. The
 * popup is static, so at most one exists across instances. createMarketMenu builds it only while
 * none exists, and onDismiss clears it so the next call builds a new one. A shared handler hides
 * the popup 6000 ms after the last focus change on a list item.
 */
package readtv.ghs.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Event;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.StringUtil;

public class EventPopupWindow implements PopupWindow.OnDismissListener {

    private static final String TAG = "EventPopupWindow";
    
    /**
     * Non-null from creation until onDismiss. While it is non-null, createMarketMenu does nothing
     * beyond storing the event.
     */
    private static PopupWindow menu;
    private Context context;
    private SimpleDraweeView poster;
    private LinearLayout view;
    private MRecyclerView mrvAds;
    private Event event;
    private EventListAdapter adapter;
    private static Handler handler = new Handler();
    /**
     * Static and posted on the shared handler, so every instance restarts and cancels the same
     * hide.
     */
    private static Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePop();
        }
    };

    public EventPopupWindow(Context context) {
        this.context = context;
    }

    /**
     * 创建营销界面
     */
    public void createMarketMenu(Event event, boolean isFirstCreate) {
        // Updated even when the popup already exists; the adapter keeps the list it was built with.
        this.event = event;
        // An existing popup is left as it is, so a call with a different event does not redraw the
        // poster or the list.
        if (menu == null){
            view = (LinearLayout) View.inflate(context, R.layout.popup_event, null);
            menu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            menu.setAnimationStyle(R.style.MenuAnimation);
            menu.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            menu.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.LEFT, 0, 0);
            //设置dismiss的回调
            menu.setOnDismissListener(this);
            Uri posterUri = Uri.parse(event.getPicture().getUri());
            poster = (SimpleDraweeView) view.findViewById(R.id.poster);
            poster.setImageURI(posterUri);
            mrvAds = (MRecyclerView) view.findViewById(R.id.mrv_ads);
            // The event's bg_color gets a leading "#", so "1a2b3c" becomes #1a2b3c, and a null or
            // empty value falls back to 000000. Color.parseColor throws IllegalArgumentException
            // on a value it cannot parse.
            mrvAds.setBackgroundColor(Color.parseColor("#"+(StringUtil.isNullOrEmpty(event.getBg_color()) ? "000000" : event.getBg_color())));
            List<Event.EventVideosBean> eventVideos = event.getEvent_videos();
            adapter = new EventListAdapter(eventVideos);
            mrvAds.setAdapter(adapter);
            mrvAds.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));
            // With isFirstCreate, playback of item 0 is requested as soon as the popup appears.
            // The listener must be set before this call for that to happen.
            if (onPlayVideoListener != null && isFirstCreate) {
                onPlayVideoListener.onPlayVideo(0);
            }
        }
    }

    public static void removeHideRunnable() {
        handler.removeCallbacks(hideRunnable);
    }

    public static void postHideRunnableDelayed(long mills) {
        handler.postDelayed(hideRunnable, mills);
    }

    private synchronized static void hidePop() {
        if (menu != null && menu.isShowing()) {
            menu.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        if (menu != null) {
            if (menu.isShowing()) {
                menu.dismiss();
            }
            menu = null;
        }
    }

    public void setOnPlayVideoListener(OnPlayVideoListener onPlayVideoListener) {
        this.onPlayVideoListener = onPlayVideoListener;
    }

    private OnPlayVideoListener onPlayVideoListener;

    public boolean isShowing() {
        return menu != null && menu.isShowing();
    }

    public interface OnPlayVideoListener {
        void onPlayVideo(int pos);
    }

    private class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.AdViewHolder> {

        private List<Event.EventVideosBean> eventVideos;

        public EventListAdapter(List<Event.EventVideosBean> eventVideos) {
            this.eventVideos = eventVideos;
        }

        @Override
        public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The event_ads_item layout's root must be a FocusCardView for this cast to succeed.
            return new AdViewHolder((FocusCardView) LayoutInflater.from(context).inflate(R.layout.event_ads_item, null));
        }

        @Override
        public void onBindViewHolder(final AdViewHolder holder, final int position) {
            holder.itemView.setType(8);
            // Every focus change restarts the 6000 ms hide countdown. The name shows only on the
            // focused item, and INVISIBLE keeps its space in the layout.
            holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    removeHideRunnable();
                    postHideRunnableDelayed(6000);
                    if (hasFocus) {
                        v.findViewById(R.id.tv_adName).setVisibility(View.VISIBLE);
                    } else {
                        v.findViewById(R.id.tv_adName).setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Reports the index first and then hides the popup. The dismissal also runs onDismiss,
            // which clears menu.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPlayVideoListener != null) {
                        onPlayVideoListener.onPlayVideo(position);
                    }
                    hidePop();
                }
            });
            String imageUri = getItem(position).getPicture().getUri();
            LogUtil.i(TAG, position + " holder imageUri " + imageUri);
            // With an empty URI, a recycled holder keeps the image from its earlier bind.
            if (!StringUtil.isNullOrEmpty(imageUri)) {
                holder.sdvAdImg.setImageURI(Uri.parse(imageUri));
            }
            String adName = getItem(position).getVideo().getName();
            if (!StringUtil.isNullOrEmpty(adName)) {
                holder.tvAdName.setText(adName);
            } else {
                // Cleared explicitly, so a recycled holder does not show a name from an earlier
                // bind.
                holder.tvAdName.setText("");
            }
        }

        public Event.EventVideosBean getItem(int position) {
            return eventVideos.get(position);
        }

        @Override
        public int getItemCount() {
            // Counts the list this adapter was built with, the one getItem reads.
            return eventVideos.size();
        }

        public class AdViewHolder extends RecyclerView.ViewHolder {

            private SimpleDraweeView sdvAdImg;
            private FocusCardView itemView;
            private TextView tvAdName;

            public AdViewHolder(FocusCardView itemView) {
                super(itemView);
                this.itemView = itemView;
                itemView.setScale(false);
                this.sdvAdImg = (SimpleDraweeView) itemView.findViewById(R.id.sdv_adImage);
                this.tvAdName = (TextView) itemView.findViewById(R.id.tv_adName);
            }
        }
    }
}
