package readtv.ghs.tv.variant;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import readtv.ghs.tv.BuildConfig;
import readtv.ghs.tv.R;
import readtv.ghs.tv.player.BasePlayer;

/**
 * What differs between the TV makers' builds. The base is the default for any flavor other than
 * "tcl" and "changhong"; its hooks do nothing.
 */
public class Variant {
    private static Variant instance;

    public static Variant getInstance() {
        if (instance == null) {
            synchronized (Variant.class) {
                if (instance == null) {
                    if ("tcl".equals(BuildConfig.FLAVOR)) {
                        instance = new TclVariant();
                    } else if ("changhong".equals(BuildConfig.FLAVOR)) {
                        instance = new ChanghongVariant();
                    } else {
                        instance = new Variant();
                    }
                }
            }
        }
        return instance;
    }

    public void onAppCreate(Context context) {
    }

    public void onCreate(Context context) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    /**
     * The EPlayer of the given layout, made visible.
     */
    public BasePlayer selectPlayer(View view) {
        BasePlayer player = (BasePlayer) view.findViewById(R.id.eplayer);
        player.setVisibility(View.VISIBLE);
        return player;
    }

    public BasePlayer selectHomePlayer(View view) {
        return selectPlayer(view);
    }

    public String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL.toUpperCase();
    }

    /**
     * Null unless the maker supplies an id; Device then falls back to ANDROID_ID.
     */
    public String getDeviceId() {
        return null;
    }

    public void play(Context context, String channelId) {
    }

    public boolean canScrollPlay() {
        return true;
    }
}
