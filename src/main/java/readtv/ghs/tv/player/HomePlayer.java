/*
 * Hosts the home-screen video and forwards every call to whichever BasePlayer is active. Variant
 * picks the first active player; changeEplayer and changeRplayer swap to the EPlayer or RPlayer
 * found by id in the inflated layout. A listener or video path set before a swap stays on the old
 * player, so the caller must set them again on the new one. reConnectNet restarts playback after a
 * network loss and can resume near an earlier position.
 */
package readtv.ghs.tv.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Product;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.variant.Variant;

public class HomePlayer extends FrameLayout {
    private BasePlayer basePlayer;

    public HomePlayer(Context context) {
        this(context, null);
    }

    public HomePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.video_home, this, true);
        // The chosen player is shown here and stays the target of every forwarded call until a
        // change method runs.
        basePlayer= Variant.getInstance().selectHomePlayer(this);
        basePlayer.setVisibility(View.VISIBLE);
    }

    public void stop() {
        basePlayer.stop();
    }

    public void play() {
        basePlayer.play();
    }

    public void resume(){
        basePlayer.resume();
    }

    public boolean isPlaying() {
        return basePlayer.isPlaying();
    }

    public boolean hasStartPlay() {
        return basePlayer.hasStartPlay();
    }

    public void pause() {
        basePlayer.pause();
    }

    public void setVideoPath(String playUri) {
        basePlayer.setVideoPath(playUri);
    }

    public void setOnPlayerListener(BasePlayer.OnPlayerListener onPlayerListener) {
        basePlayer.setOnPlayerListener(onPlayerListener);
    }

    public void setLogo(String logoUri){
        basePlayer.setLogo(logoUri);
    }

    public void setBar(String videoDescription,Product product,ShoppingCardEntry card,ShoppingCardRule rule,int width){
        basePlayer.setBar(videoDescription,product,card,rule,width);
    }

    public void changeEplayer(){
        basePlayer.setVisibility(View.GONE);
        // The old player is only hidden, not stopped, so stop it first if it was playing. The cast
        // fails if the view with this id is not an EPlayer.
        basePlayer=(EPlayer)findViewById(R.id.eplayer);
        basePlayer.setVisibility(VISIBLE);
    }

    public void changeRplayer(){
        basePlayer.setVisibility(View.GONE);
        // The cast fails if the view with this id is not an RPlayer, and the old player is hidden
        // but keeps its state.
        basePlayer=(RPlayer)findViewById(R.id.rplayer);
        basePlayer.setVisibility(VISIBLE);
    }

    /**
     * Only an RPlayer gets a new URL, and only when the URL is non-empty; an EPlayer replays its
     * stored path. When focusInfoType is 2, playback seeks five seconds past the saved position,
     * so 30000 becomes 35000. The seek is issued right after play() and is ignored if no player
     * exists.
     */
    public void reConnectNet(int focusInfoType, int preFocusMediaCurrentPos, String goodsTvMediaUrl) {
        if (basePlayer instanceof RPlayer) {
            if (!StringUtil.isNullOrEmpty(goodsTvMediaUrl)) {
                basePlayer.setVideoPath(goodsTvMediaUrl);
            }
        }
        basePlayer.play();

        if (focusInfoType == 2) {
            basePlayer.seekTo(preFocusMediaCurrentPos + 5000);
        }
    }

    public int getDuration() {
        return basePlayer.getDuration();
    }

    public int getCurrentPos() {
        return basePlayer.getCurrentPos();
    }

    public void seekTo(int position) {
        basePlayer.seekTo(position);
    }

    public void setLoadingBgUri(String logoUri){
        basePlayer.setLoadingBgUri(logoUri);
    }

    public void setReward(int width,boolean isHide){
        basePlayer.setReward(width,isHide);
    }
}
