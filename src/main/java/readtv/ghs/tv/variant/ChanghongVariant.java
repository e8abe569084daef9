/*
 * A Variant that starts CHTaskUtil scheduling on creation, uses the RPlayer found in the inflated
 * body as its player, and reports Build.ID upper-cased as the device model.
 */
package readtv.ghs.tv.variant;

import android.content.Context;
import android.os.Build;
import android.view.View;

import readtv.ghs.tv.R;
import readtv.ghs.tv.player.BasePlayer;
import readtv.ghs.tv.player.RPlayer;

public class ChanghongVariant extends Variant {

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        CHTaskUtil taskUtil = new  CHTaskUtil();
        taskUtil.startTask(context);
    }

    @Override
    public BasePlayer selectPlayer(View body) {
        // The cast requires the view with id rplayer inside body to be an RPlayer.
        return (RPlayer)body.findViewById(R.id.rplayer);
    }

    @Override
    public String getDeviceModel() {
        return Build.ID.toUpperCase();
    }
}
