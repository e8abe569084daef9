/*
 * Supplies rows for a channel list view, showing each channel's description and name. The icon
 * marks the row at MenuPopupWindow.position, a static value shared with the popup. Rows are reused
 * through a holder stored in the view's tag.
 */
package readtv.ghs.tv.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Channel;
import readtv.ghs.tv.widget.MenuPopupWindow;

public class MenuAdapter extends BaseAdapter

{
    private Context context;
    private ArrayList<Channel> channelList;

    /**
     * The list is kept by reference, so the caller's changes appear on the next getView once the
     * adapter is notified.
     */
    public MenuAdapter(Context context,
                           ArrayList<Channel> channelList) {
        this.context = context;
        this.channelList = channelList;
    }

    @Override
    public int getCount() {
        return channelList.size();
    }
    @Override
    public Object getItem(int position) {
        return channelList.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only newly inflated rows get a holder; a recycled convertView already carries one in its
        // tag, which the cast below relies on.
        if (convertView == null) {
            convertView = View.inflate(context,
                    R.layout.item_chanel, null);
            convertView.setTag(new ViewHolder(convertView));

        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.productName.setText(channelList.get(position).getDescription());
        holder.channelName.setText(channelList.get(position).getName());
        // The row at the popup's selected position shows the play logo. Every other row resets to
        // the selector and drops a logo load still pending, so a recycled row never keeps a stale
        // logo.
        if(MenuPopupWindow.position==position){
            Picasso.with(context).load(R.drawable.logo_play).into(holder.channelIcon);
        }else{
            Picasso.with(context).cancelRequest(holder.channelIcon);
            holder.channelIcon.setImageResource(R.drawable.selector_channel_icon);
        }
        return convertView;
    }

    class ViewHolder {
        private TextView channelName;
        private TextView productName;
        private ImageView channelIcon;

        public ViewHolder(View v) {
            channelName = (TextView) v.findViewById(R.id.tv_channel_name);
            productName = (TextView) v.findViewById(R.id.tv_product_name);
            channelIcon = (ImageView) v.findViewById(R.id.iv_channel_logo);
        }

    }
}
