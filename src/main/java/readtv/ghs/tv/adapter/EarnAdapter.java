/*
 * Feeds a RecyclerView staggered grid in which each Tile's type selects the view: 0 is a welfare
 * header with three cards, 1 is a video tile with a player and red packet view, and any other
 * value is an image tile. The most recently bound welfare text views and player are kept in
 * adapter fields, so setWelfareNum, playStart, playStop and setBar can update them without a
 * rebind. setTiles must supply data before the list is laid out, and setChannel supplies the
 * stream path that playStart needs. Clicks and centre-key releases stop playback and then go to
 * the registered listener.
 */
package readtv.ghs.tv.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Channel;
import readtv.ghs.tv.model.Product;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.model.Tile;
import readtv.ghs.tv.player.HomePlayer;
import readtv.ghs.tv.util.RewardRuleUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.widget.FocusCardView;
import readtv.ghs.tv.widget.SendRedPacketView;

public class EarnAdapter extends RecyclerView.Adapter{
    private ArrayList<Tile> tiles;
    private OnKeyListener onKeyListener;
    private OnClickListener onClickListener;
    private HomePlayer earnPlayer;
    private ImageView earnPlayerImg;
    private TextView welfare,welfareNum1,welfareNum2,welfareOpen;
    /**
     * Count last given to setWelfareNum; reused on each bind of the welfare header.
     */
    private int welfareNumber;
    private Context context;
    /**
     * Counts binds of the video tile; nothing in this class ever resets it.
     */
    private int scaleTime;

    public EarnAdapter(Context context){
        this.context=context;
        // Pixel sizes are read once here for the type 2, 3 and 4 image tiles; the fields
        // themselves are declared further down.
        DEFAULT_WIDTH = (int) context.getResources().getDimension(R.dimen._360);
        DEFAULT_HEIGHT = (int) context.getResources().getDimension(R.dimen._330);
        LONG_WIDTH = (int) context.getResources().getDimension(R.dimen._720);
        LONG_HEIGHT = (int) context.getResources().getDimension(R.dimen._330);
        HIGH_WIDTH = (int) context.getResources().getDimension(R.dimen._420);
        HIGH_HEIGHT = (int) context.getResources().getDimension(R.dimen._660);
    }


    /**
     * The tile type doubles as the view type, so types 2 and above share TileViewHolder.
     */
    public int getItemViewType(int position) {
        return tiles.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if(viewType==0){
            View view = LayoutInflater.from(context).inflate(R.layout.item_tile_welfare, parent, false);
            viewHolder=new WelfareViewHolder(view);
        }else if(viewType==1){
            View view = LayoutInflater.from(context).inflate(R.layout.item_tile_video, parent, false);
            viewHolder=new VideoViewHolder(view);
        }else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_tile_img, parent, false);
            viewHolder=new TileViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return tiles.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof WelfareViewHolder){
            WelfareViewHolder welfareViewHolder= (WelfareViewHolder) holder;
            int type = tiles.get(position).getType();
            welfareViewHolder.earnWelfare.setType(0);
            welfareViewHolder.earnTask.setType(0);
            welfareViewHolder.earnSignin.setType(0);
            // Keeps references to the bound header views so a later setWelfareNum can change them
            // in place.
            welfare =welfareViewHolder.welfareNum;
            welfareNum1 =welfareViewHolder.welfareNum1;
            welfareNum2 =welfareViewHolder.welfareNum2;
            welfareOpen =welfareViewHolder.welfareOpen;
            FrameLayout.LayoutParams lp= (FrameLayout.LayoutParams) welfareViewHolder.welfareOpen.getLayoutParams();
            // The same rule as setWelfareNum: a positive count is shown with the open label at top
            // margin _55, while zero or less hides the count and lowers the label to _75.
            if(welfareNumber>0){
                welfareViewHolder.welfareNum.setText(""+welfareNumber);
                welfareViewHolder.welfareNum1.setVisibility(View.VISIBLE);
                welfareViewHolder.welfareNum2.setVisibility(View.VISIBLE);
                welfareViewHolder.welfareNum.setVisibility(View.VISIBLE);
                //setMargins():设置外边距
                lp.setMargins((int) context.getResources().getDimension(R.dimen._150), (int) context.getResources().getDimension(R.dimen._55), 0, 0);
            }else {
                lp.setMargins((int) context.getResources().getDimension(R.dimen._150), (int) context.getResources().getDimension(R.dimen._75), 0, 0);
                welfareViewHolder.welfareNum1.setVisibility(View.GONE);
                welfareViewHolder.welfareNum2.setVisibility(View.GONE);
                welfareViewHolder.welfareNum.setVisibility(View.GONE);
            }
            welfareViewHolder.welfareOpen.setLayoutParams(lp);
            // The three welfare cards all pass position 0 and the video tile passes 1, whatever
            // their adapter position, so listeners tell them apart by view.
            addListener(welfareViewHolder.earnWelfare, 0);
            addListener(welfareViewHolder.earnTask, 0);
            addListener(welfareViewHolder.earnSignin, 0);
        }else if(holder instanceof VideoViewHolder){
            VideoViewHolder videoViewHolder= (VideoViewHolder) holder;
            int type = tiles.get(position).getType();
            videoViewHolder.itemView.setType(1);
            videoViewHolder.itemView.setScale(false);
            earnPlayer = videoViewHolder.earnPlayer;
            earnPlayerImg = videoViewHolder.earnPlayerImg;
            //先停止正在播放的视频，再重新开始播放
            if(earnPlayer!=null&&earnPlayer.hasStartPlay()){
                earnPlayer.stop();
            }
            playStart();
            scaleTime++;
            // Only the first video bind shrinks the red packet view and requests its rule; later
            // rebinds skip both.
            if(scaleTime<=1){
                videoViewHolder.redPacket.setAllSmallSize();
                videoViewHolder.redPacket.getRedPackageRule();
            }
            addListener(videoViewHolder.itemView,1);
        }else {
            TileViewHolder tileViewHolder = (TileViewHolder) holder;
            int type = tiles.get(position).getType();
            tileViewHolder.itemView.setType(type);
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            //按类型设置布局的宽高
            switch (type) {
                case 2:
                    layoutParams.width = DEFAULT_WIDTH;
                    layoutParams.height = DEFAULT_HEIGHT;
                    break;
                case 3:
                    layoutParams.width = LONG_WIDTH;
                    layoutParams.height = LONG_HEIGHT;
                    break;
                case 4:
                    layoutParams.width = HIGH_WIDTH;
                    layoutParams.height = HIGH_HEIGHT;
                    break;
            }
            // The card value is shown in whole units by integer division by 100, so 350 shows 3;
            // values of 100 or less hide the label.
            if(tiles.get(position).getCardCanUse()<=100){
                tileViewHolder.tileImgCard.setVisibility(View.GONE);
            }else{
                tileViewHolder.tileImgCard.setVisibility(View.VISIBLE);
                tileViewHolder.tileImgCard.setText(Html.fromHtml("可用<font color='yellow'>"+tiles.get(position).getCardCanUse()/100+"元购物卡</font>"));
            }
            // The label is shown when getReward is positive, but the text comes from getMaxReward
            // divided by 100, so 1250 shows 12.5.
            if(tiles.get(position).getVideo()!=null && tiles.get(position).getVideo().getReward()>0){
                tileViewHolder.tileImgRewarLl.setVisibility(View.VISIBLE);
                tileViewHolder.tileImgReward.setText(StringUtil.float2Str(tiles.get(position).getVideo().getMaxReward()*1f/100));
            }else{
                tileViewHolder.tileImgRewarLl.setVisibility(View.GONE);
            }
            tileViewHolder.itemView.setLayoutParams(layoutParams);
            tileViewHolder.tileImg.setImageURI(tiles.get(position).getPicture().getUri());
            // Image tiles, unlike the header and video tile, report their real adapter position.
            addListener(holder.itemView, position);
        }
    }

    private int DEFAULT_WIDTH;
    private int DEFAULT_HEIGHT;
    private int LONG_WIDTH;
    private int LONG_HEIGHT;
    private int HIGH_WIDTH;
    private int HIGH_HEIGHT;

    public void addListener(final View itemView, final int position) {
        itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // Only a centre-key release with a listener set is consumed; every other key
                // returns false, so focus navigation still works.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (onKeyListener != null) {
                        playStop();
                        onKeyListener.onKey(itemView, keyCode, keyEvent, position);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
                return true;
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks with no listener set are ignored and playback continues.
                if(onClickListener!=null){
                    playStop();
                    onClickListener.onClick(itemView, position);
                }
            }
        });
    }

    public void playStart(){
        // Plays only when a video tile has been bound, the player has not started and setChannel
        // has given a path; otherwise nothing happens.
        if(earnPlayer!=null&&!earnPlayer.hasStartPlay()&&videoPath!=null){
            earnPlayer.setVideoPath(videoPath);
            earnPlayer.play();
            // canShow is a static flag on SendRedPacketView, so it affects every instance and is
            // cleared again by playStop.
            SendRedPacketView.canShow=true;
            if(RewardRuleUtil.getInstance().isHasReward()){
                earnPlayer.setReward((int) context.getResources().getDimension(R.dimen._1138),false);
            }
            if(earnPlayerImg!=null){
                earnPlayerImg.setVisibility(View.GONE);
            }
        }
    }

    public void playStop(){
        // Does nothing unless the player has started, so repeated calls are harmless.
        if(earnPlayer!=null&&earnPlayer.hasStartPlay()){
            earnPlayer.stop();
            SendRedPacketView.canShow=false;
            // Mirrors playStart, but passes true instead of false to setReward, and only when a
            // reward is active.
            if(RewardRuleUtil.getInstance().isHasReward()){
                earnPlayer.setReward((int) context.getResources().getDimension(R.dimen._1138),true);
            }
            if(earnPlayerImg!=null){
                earnPlayerImg.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();//拿到LayoutParams的holder.itemview
        // Types 0, 1 and 4 take a full row; types 2 and 3 share the row with other tiles.
        if(tiles.get(holder.getLayoutPosition()).getType()==0||tiles.get(holder.getLayoutPosition()).getType()==1||tiles.get(holder.getLayoutPosition()).getType()==4){
            lp.setFullSpan(true);
        }else{
            lp.setFullSpan(false);
        }
    }

    private Channel channel;
    private String videoPath;

    public static class WelfareViewHolder extends RecyclerView.ViewHolder{
        private FocusCardView earnWelfare,earnTask,earnSignin;
        private TextView welfareNum,welfareNum1,welfareNum2,welfareOpen;
        private View itemView;

        public WelfareViewHolder(View itemView) {
            super(itemView);
            this.itemView=itemView;
            earnWelfare= (FocusCardView) itemView.findViewById(R.id.earn_welfare);
            earnTask= (FocusCardView) itemView.findViewById(R.id.earn_task);
            earnSignin= (FocusCardView) itemView.findViewById(R.id.earn_signin);
            welfareNum= (TextView) itemView.findViewById(R.id.earn_welfare_num);
            welfareNum1= (TextView) itemView.findViewById(R.id.earn_welare_num1);
            welfareNum2= (TextView) itemView.findViewById(R.id.earn_welare_num2);
            welfareOpen= (TextView) itemView.findViewById(R.id.earn_welfare_open);
        }
    }

    public static class TileViewHolder extends RecyclerView.ViewHolder{
        public FocusCardView itemView;
        public SimpleDraweeView tileImg;
        public TextView tileImgCard;
        public TextView tileImgReward;
        public LinearLayout tileImgRewarLl;

        public TileViewHolder(View itemView) {
            super(itemView);
            this.itemView = (FocusCardView) itemView;
            tileImg= (SimpleDraweeView) itemView.findViewById(R.id.tile_item_img);
            tileImgCard= (TextView) itemView.findViewById(R.id.tile_item_card_tv);
            tileImgReward= (TextView) itemView.findViewById(R.id.item_tile_img_reward_tv);
            tileImgRewarLl= (LinearLayout) itemView.findViewById(R.id.item_tile_img_reward_ll);
        }
    }

    /**
     * Holds the live player, its placeholder image and the red packet view for the type 1 tile.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder{
        private FocusCardView itemView;
        private HomePlayer earnPlayer;
        private ImageView earnPlayerImg;
        private final SendRedPacketView redPacket;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.itemView = (FocusCardView) itemView;
            earnPlayer= (HomePlayer) itemView.findViewById(R.id.earn_player);
            redPacket= (SendRedPacketView) itemView.findViewById(R.id.red_pack);
            earnPlayerImg = (ImageView) itemView.findViewById(R.id.earn_player_img);
        }
    }

    /**
     * Keeps the given list by reference and sends no change notification, so the caller must
     * refresh the RecyclerView.
     */
    public void setTiles(ArrayList<Tile> tiles) {
        this.tiles = tiles;

    }

    public void setOnKeyListener(OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Receives the clicked view with the position given to addListener, which is not always the
     * adapter position.
     */
    public interface OnClickListener {
        public void onClick(View v, int position);
    }

    public interface OnKeyListener {
        public void onKey(View v, int keyCode, KeyEvent event, int position);
    }

    /**
     * Always stores the count for later binds; the visible views change only if the welfare header
     * has already been bound.
     */
    public void setWelfareNum(int num){
        welfareNumber=num;
        if(welfare!=null&&num>0){
            welfare.setText(""+num);
            welfare.setVisibility(View.VISIBLE);
            welfareNum1.setVisibility(View.VISIBLE);
            welfareNum2.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams lp= (FrameLayout.LayoutParams) welfareOpen.getLayoutParams();
            lp.setMargins((int) context.getResources().getDimension(R.dimen._150), (int) context.getResources().getDimension(R.dimen._55), 0, 0);
            welfareOpen.setLayoutParams(lp);
        }else if(welfare!=null){
            welfare.setVisibility(View.GONE);
            welfareNum1.setVisibility(View.GONE);
            welfareNum2.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp= (FrameLayout.LayoutParams) welfareOpen.getLayoutParams();
            lp.setMargins((int) context.getResources().getDimension(R.dimen._150), (int) context.getResources().getDimension(R.dimen._75), 0, 0);
            welfareOpen.setLayoutParams(lp);
        }
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
        // Uses the first live stream URI; when there is none, videoPath keeps its earlier value,
        // or stays null.
        if(channel!=null&&channel.getLive_stream_uris()!=null&&channel.getLive_stream_uris().size()>0){
            videoPath=channel.getLive_stream_uris().get(0);
        }
    }

    public void setBar(Product product, ShoppingCardEntry shoppingCardEntry, ShoppingCardRule shoppingCardRule,int bar){
        // Forwards to the player of the last bound video tile and does nothing before one has been
        // bound.
        if(earnPlayer!=null){
            earnPlayer.setBar(null,product,shoppingCardEntry,shoppingCardRule,bar);
        }
    }
}
