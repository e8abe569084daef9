/*
 * Feeds a staggered RecyclerView grid from a list of Tile entries and picks a holder by each
 * tile's type. Type 4 becomes a composite holder with a live player and two smaller cards; every
 * other type becomes a single image card. Binding sizes each card from dimension resources, loads
 * pictures with Picasso, and wires click and D-pad center handlers that log a MobclickAgent event
 * and open VideoActivity. onViewAttachedToWindow then decides whether the card spans the full grid
 * width. The last bound type 4 holder's player and stream path are kept in fields, so the player
 * methods can drive playback from outside.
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
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import readtv.ghs.tv.R;
import readtv.ghs.tv.activity.VideoActivity;
import readtv.ghs.tv.model.Channel;
import readtv.ghs.tv.model.SpecialAD;
import readtv.ghs.tv.model.Tile;
import readtv.ghs.tv.player.Player;
import readtv.ghs.tv.widget.FocusCardView;

public class CommonAdapter extends RecyclerView.Adapter {
    private Context context;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Every bind and every listener reads this list. The listeners look up their tile by the
     * position captured at bind time, so replacing or reordering the list changes what an already
     * bound card opens.
     */
    private ArrayList<Tile> ads = new ArrayList<Tile>();
    OnItemFocusListener onItemFocusListener = null;
    /**
     * sh, sw, bw and videoWidth are read once from dimension resources in the constructor and
     * reused on every bind as card widths and heights.
     */
    private final int sh;
    private final int videoWidth;
    private int sw;
    private int bw;
    /**
     * Each bind of a type 4 holder overwrites this field, so it refers to the most recently bound
     * video player; it stays null until one is bound.
     */
    private Player player;
    /**
     * Holds the first live stream URI of the last bound type 4 channel, and playerStart reuses it.
     * It is left unchanged when that channel lists no URIs.
     */
    private String uriPath;
    private Channel channel;

    public CommonAdapter(Context context, StaggeredGridLayoutManager layoutManager) {
        this.context = context;
        this.layoutManager = layoutManager;
        sw = (int) context.getResources().getDimension(R.dimen._404);
        sh = (int) context.getResources().getDimension(R.dimen._330);
        bw = (int) context.getResources().getDimension(R.dimen._808);
        videoWidth = (int) context.getResources().getDimension(R.dimen._685);
        // Stable ids are on and getItemId returns the position, so an item's id is simply its
        // index.
        setHasStableIds(true);
    }

    /**
     * Returns the live list, not a copy, so edits made through it affect binding and the listeners
     * directly.
     */
    public ArrayList<Tile> getAds() {
        return ads;
    }

    /**
     * Replaces the list reference without notifying the RecyclerView, so the caller has to send a
     * data-changed notification for the grid to redraw.
     */
    public void setAds(ArrayList<Tile> ads) {
        this.ads = ads;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The view type is the tile's type from getItemViewType. Only 4 gets the video layout; any
     * other value, including types that onBindViewHolder does not size, gets the image card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == 4) {
            view = LayoutInflater.from(context).inflate(R.layout.item_panic_ad_video, parent, false);
            holder = new VideoViewHolder(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_panic_ad_img, parent, false);
            holder = new ADViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Image cards: types 1 and 2 share the height sh and differ in width (sw versus bw), while
        // type 3 gets its own width and fills the parent's height. Any other type keeps the layout
        // params the view already had, which for a recycled view may be sizes from an earlier
        // tile.
        if (holder instanceof ADViewHolder) {
            ADViewHolder viewHolder = (ADViewHolder) holder;
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            int type = ads.get(position).getType();
            viewHolder.itemView.setScale(true);
            viewHolder.itemView.setTag(position);
            viewHolder.itemView.setEnabled(true);
            viewHolder.itemView.setType(type);
            switch (type) {
                case 1:
                    lp.height = sh;
                    lp.width = sw;
                    break;
                case 2:
                    lp.height = sh;
                    lp.width = bw;
                    break;
                case 3:
                    lp.width = (int) context.getResources().getDimension(R.dimen._358);
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
            }
            viewHolder.itemView.setLayoutParams(lp);
            // Picasso fills ivAd asynchronously. The tile must carry a picture, because
            // getPicture() is dereferenced without a check.
            Picasso.with(context).load(ads.get(position).getPicture().getUri()).into(viewHolder.ivAd);
            addCommonListener(holder, position);
        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder viewHolder = (VideoViewHolder) holder;
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            viewHolder.itemView.setTag(position);
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = videoWidth;
            viewHolder.itemView.setLayoutParams(lp);
            viewHolder.videoCardView.setScale(false);
            viewHolder.videoCardView.setType(4);
            viewHolder.cardView1.setType(5);
            viewHolder.cardView2.setType(5);
            // Each type 4 bind moves the adapter's player reference to this holder. With more than
            // one video tile, only the last bound one is reachable through playerResume,
            // playerStop, playerStart and playerPause.
            player = viewHolder.player;
            channel = ads.get(position).getChannel();
            // Playback starts only when the channel lists at least one live stream URI, and only
            // the first one is used. Otherwise the player is not started and uriPath keeps its
            // previous value.
            if (channel.getLive_stream_uris() != null && channel.getLive_stream_uris().size() > 0) {
                uriPath = channel.getLive_stream_uris().get(0);
                viewHolder.player.setVideoPath(uriPath);
                viewHolder.player.hideControlInfo();
                viewHolder.player.setShowControlInfo(false);
                viewHolder.player.play();

            }
            // Cover and logo are optional; each is set only when the channel provides it.
            if (channel.getCurrent_program() != null && channel.getCurrent_program().getBanner() != null) {
                viewHolder.player.setCover(channel.getCurrent_program().getBanner());
            }
            if (channel.getLogo2() != null) {
                viewHolder.player.setLogo(channel.getLogo2().getUri());
            }
            // A type 4 tile must hold at least two nested ads, each with a picture. Index 0 feeds
            // the first small card and index 1 the second, and the listeners use the same indices.
            Picasso.with(context).load(ads.get(position).getAds().get(0).getPicture().getUri()).into(viewHolder.ivAd1);
            Picasso.with(context).load(ads.get(position).getAds().get(1).getPicture().getUri()).into(viewHolder.ivAd2);
            addVideoListener(viewHolder, position);
        }

    }

    /**
     * Wires the three cards of a video holder. The big card opens VideoActivity with the channel
     * id as a string extra named "id"; the two small cards pass the nested ad's video under
     * "video". Each card gets both a click listener and a key listener, so the action fires on
     * click and on D-pad center.
     */
    private void addVideoListener(VideoViewHolder viewHolder, final int position) {

        viewHolder.videoCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "videoPlayPosition", "videoCardView");
                Intent intent = new Intent(context, VideoActivity.class);
                intent.putExtra("id", ads.get(position).getChannel().getId() + "");
                context.startActivity(intent);
            }
        });
        viewHolder.videoCardView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the release of D-pad center is acted on and consumed. The press and every
                // other key return false and are left to default handling such as focus movement.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    MobclickAgent.onEvent(context, "videoPlayPosition", "videoCardView");
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("id", ads.get(position).getChannel().getId() + "");
                    context.startActivity(intent);
                    handled = true;
                }
                return handled;
            }
        });
        viewHolder.cardView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "videoPlayPosition", "cardView1");
                Intent intent = new Intent(context, VideoActivity.class);
                intent.putExtra("video", ads.get(position).getAds().get(0).getVideo());
                context.startActivity(intent);
            }
        });
        viewHolder.cardView1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    MobclickAgent.onEvent(context, "videoPlayPosition", "cardView1");
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("video", ads.get(position).getAds().get(0).getVideo());
                    context.startActivity(intent);
                    handled = true;
                }
                return handled;
            }
        });
        viewHolder.cardView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "videoPlayPosition", "cardView2");
                Intent intent = new Intent(context, VideoActivity.class);
                intent.putExtra("video", ads.get(position).getAds().get(1).getVideo());
                context.startActivity(intent);

            }
        });
        viewHolder.cardView2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    MobclickAgent.onEvent(context, "videoPlayPosition", "cardView2");
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("video", ads.get(position).getAds().get(1).getVideo());
                    context.startActivity(intent);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Single-card variant for image tiles: the analytics label is the position as text, and the
     * tile's own video is passed under "video". Because position is fixed at bind time, the
     * handler reads whatever tile sits at that index when it fires.
     */
    private void addCommonListener(RecyclerView.ViewHolder viewHolder, final int position) {
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "videoPlayPosition", position + "");
                Intent intent = new Intent(context, VideoActivity.class);
                intent.putExtra("video", ads.get(position).getVideo());
                context.startActivity(intent);
            }
        });
        viewHolder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    MobclickAgent.onEvent(context, "videoPlayPosition", position + "");
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("video", ads.get(position).getVideo());
                    context.startActivity(intent);
                    handled = true;
                }
                return handled;
            }
        });
    }

    public void setOnItemFocusListener(OnItemFocusListener onItemFocusListener) {
        this.onItemFocusListener = onItemFocusListener;
    }

    @Override
    public int getItemCount() {
        return ads.size();
    }

    /**
     * The tile type doubles as the RecyclerView view type, which keeps video and image holders in
     * separate recycle pools.
     */
    @Override
    public int getItemViewType(int position) {
        int type = ads.get(position).getType();
        return type;
    }

    /**
     * Span is set on attach, and getLayoutPosition picks the tile. Types 3 and 4 take the full
     * grid width and the others occupy one span. Setting false explicitly matters because a
     * recycled view may have been full span before.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (lp != null) {
            if (ads.get(holder.getLayoutPosition()).getType() == 3 || ads.get(holder.getLayoutPosition()).getType() == 4) {
                lp.setFullSpan(true);
            } else {
                lp.setFullSpan(false);
            }
        }

    }

    public static interface OnItemFocusListener {
        void onFocusChange(View v, int position, boolean hasFocus);
    }

    //viewHolder
    private static class ADViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shadows itemView with a FocusCardView cast so binding can call setScale and setType. The
         * inflated root must therefore be a FocusCardView.
         */
        public FocusCardView itemView;
        public ImageView ivAd;

        public ADViewHolder(View itemView) {
            super(itemView);
            this.itemView = (FocusCardView) itemView;
            ivAd = (ImageView) itemView.findViewById(R.id.iv_panic_ad);
        }
    }

    /**
     * Holds the composite layout: the player card, two smaller cards with their images, and the
     * Player view, all looked up once by id.
     */
    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        public FocusCardView videoCardView;
        public ImageView ivAd1;
        public ImageView ivAd2;
        public FocusCardView cardView1;
        public FocusCardView cardView2;
        public Player player;
        public View itemView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            videoCardView = (FocusCardView) itemView.findViewById(R.id.fcv_good_video);
            cardView1 = (FocusCardView) itemView.findViewById(R.id.fcv_good_1);
            cardView2 = (FocusCardView) itemView.findViewById(R.id.fcv_good_2);
            player = (Player) itemView.findViewById(R.id.player);
            ivAd1 = (ImageView) itemView.findViewById(R.id.iv_ad_1);
            ivAd2 = (ImageView) itemView.findViewById(R.id.iv_ad_2);
        }
    }

    /**
     * This and the next three methods act only on the player of the last bound video tile and do
     * nothing until one has been bound.
     */
    public void playerResume() {
        if(player!=null){
            player.resume();
        }
    }

    public void playerStop() {
        if(player!=null&&player.isPlaying()){
            player.stop();
        }
    }

    /**
     * Starting re-applies uriPath before play, and does nothing if the player is already playing.
     */
    public void playerStart() {
        if(player!=null&&!player.isPlaying()){
            player.setVideoPath(uriPath);
            player.play();
        }

    }

    public void playerPause() {
        if(player!=null){
            player.pause();
        }
    }

}
