/*
 * Binds a ranking grid in a staggered RecyclerView from two parallel lists. tiles supply the card
 * type, picture and video, and tables supply a drawable resource id for the rank label at the same
 * position. Every card uses one layout, and its size plus the label's size and top margin depend
 * on the tile type; type 3 cards span the full width. Clicking or pressing D-pad center logs a
 * MobclickAgent event and opens VideoActivity with the tile's video, while focus changes are
 * forwarded with the position to an optional OnItemFocusListener.
 */
package readtv.ghs.tv.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import readtv.ghs.tv.R;
import readtv.ghs.tv.activity.VideoActivity;
import readtv.ghs.tv.model.Tile;
import readtv.ghs.tv.widget.FocusCardView;

public class RankAdapter extends RecyclerView.Adapter {

    private List<Tile> tiles = new ArrayList<>();
    /**
     * Holds label drawable ids indexed like tiles. It needs an entry for every tile position,
     * since binding reads tables.get(position).
     */
    private List<Integer> tables = new ArrayList<>();
    private final int lw;
    private Context context;
    private StaggeredGridLayoutManager layoutManager;
    OnItemFocusListener onItemFocusListener = null;
    /**
     * sw, sh and lw are read once from dimension resources in the constructor and used as card
     * sizes for types 1 and 2.
     */
    private final int sw;
    private final int sh;

    public RankAdapter(Context context, StaggeredGridLayoutManager layoutManager) {
        this.context = context;
        this.layoutManager = layoutManager;
        sw = (int) context.getResources().getDimension(R.dimen._404);
        sh = (int) context.getResources().getDimension(R.dimen._330);
        lw = (int) context.getResources().getDimension(R.dimen._808);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout is inflated whatever the type, since getItemViewType returns the default
        // single view type.
        View view = LayoutInflater.from(context).inflate(R.layout.item_rank_ad, parent, false);
        RankViewHolder viewHolder = new RankViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        RankViewHolder viewHolder = (RankViewHolder) holder;

        ImageView imgRankLabel = viewHolder.ivLabel;
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
        FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) imgRankLabel.getLayoutParams();
        int type = tiles.get(position).getType();
        viewHolder.itemView.setScale(true);
        viewHolder.itemView.setTag(position);
        viewHolder.itemView.setType(type);

        // Types 1 and 2 share the card height and label size and differ only in card width. Type 3
        // gets its own width, the full parent height and larger label dimensions. Other types
        // leave both layout params as they were, which for a recycled view means the previous
        // tile's sizes.
        switch (type) {
            case 1:
                params.width = sw;
                params.height = sh;
                labelParams.width = (int) context.getResources().getDimension(R.dimen._86);
                labelParams.height = (int) context.getResources().getDimension(R.dimen._35);
                labelParams.topMargin = (int) context.getResources().getDimension(R.dimen._12);
                break;
            case 2:
                params.width = lw;
                params.height = sh;
                labelParams.width = (int) context.getResources().getDimension(R.dimen._86);
                labelParams.height = (int) context.getResources().getDimension(R.dimen._35);
                labelParams.topMargin = (int) context.getResources().getDimension(R.dimen._12);
                break;
            case 3:
                params.width = (int) context.getResources().getDimension(R.dimen._358);
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                labelParams.width = (int) context.getResources().getDimension(R.dimen._100);
                labelParams.height = (int) context.getResources().getDimension(R.dimen._40);
                labelParams.topMargin = (int) context.getResources().getDimension(R.dimen._16);
                break;

        }
        imgRankLabel.setLayoutParams(labelParams);
        // The label is set from a resource id, so tables holds drawable ids rather than images.
        viewHolder.ivLabel.setImageResource(tables.get(position));

        viewHolder.itemView.setScale(true);
        viewHolder.itemView.setTag(position);
        viewHolder.itemView.setEnabled(true);

        Picasso.with(context).load(tiles.get(position).getPicture().getUri()).into(viewHolder.ivAd);
        viewHolder.itemView.setLayoutParams(params);
        addListener(viewHolder, position);
        // Binding position 0 requests focus, so the first card takes focus each time it is bound,
        // including on later rebinds.
        if (position == 0) holder.itemView.requestFocus();
    }

    @Override
    public int getItemCount() {
        return tiles.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Only type 3 spans the full width. The others are reset to one span because the holder may
     * have been recycled from a full-span card.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (params != null) {
            if (tiles.get(holder.getLayoutPosition()).getType() == 3) {
                params.setFullSpan(true);
            } else {
                params.setFullSpan(false);
            }
        }

    }

    /**
     * Both setters swap references without notifying the adapter. Set tiles and tables together so
     * their lengths match before the grid lays out again.
     */
    public void setTiles(List<Tile> tiles) {
        this.tiles = tiles;
    }

    public void setTables(List<Integer> tables) {
        this.tables = tables;
    }

    //viewHolder
    public static class RankViewHolder extends RecyclerView.ViewHolder {
        public FocusCardView itemView;
        public ImageView ivAd;
        public ImageView ivLabel;

        public RankViewHolder(View itemView) {
            super(itemView);
            this.itemView = (FocusCardView) itemView;
            ivAd = (ImageView) itemView.findViewById(R.id.iv_rank_ad);
            ivLabel = (ImageView) itemView.findViewById(R.id.iv_rank_label);
        }
    }

    /**
     * The listeners capture position at bind time. The focus listener checks onItemFocusListener
     * at each focus change, so a listener registered after binding still receives calls.
     */
    private void addListener(RankViewHolder viewHolder, final int position) {
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "videoPlayPosition,", position + "");
                Intent intent = new Intent(context, VideoActivity.class);
                intent.putExtra("video", tiles.get(position).getVideo());
                context.startActivity(intent);
            }
        });
        viewHolder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the release of D-pad center opens the video and consumes the event; other
                // keys go on to default handling.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    MobclickAgent.onEvent(context, "videoPlayPosition,", position + "");
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("video", tiles.get(position).getVideo());
                    context.startActivity(intent);
                    handled = true;
                }
                return handled;
            }
        });
        viewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (onItemFocusListener != null) {
                    onItemFocusListener.onFocusChange(position, hasFocus);

                }
            }
        });
    }

    public void setOnItemFocusListener(OnItemFocusListener onItemFocusListener) {
        this.onItemFocusListener = onItemFocusListener;
    }

    /**
     * Receives the bound position of the card whose focus changed, together with whether it gained
     * or lost focus.
     */
    public static interface OnItemFocusListener {
        void onFocusChange(int position, boolean hasFocus);
    }
}
