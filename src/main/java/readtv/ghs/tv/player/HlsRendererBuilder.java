package readtv.ghs.tv.player;

import android.content.Context;
import android.net.Uri;

/**
 * Gives MyExoPlayer an HLS stream (or any stream MediaPlayer plays) with the app's user agent.
 */
public class HlsRendererBuilder implements MyExoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(MyExoPlayer player) {
        player.onRenderers(context, Uri.parse(url), userAgent);
    }
}
