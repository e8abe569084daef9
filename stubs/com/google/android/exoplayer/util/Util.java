/*
 * Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.util.Util (not served here): only
 * getUserAgent, which the players pass to HlsRendererBuilder.
 */
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {

    private Util() {
    }

    /**
     * "applicationName/versionName (Linux;Android release) ExoPlayerLib/1.5.16", as ExoPlayer 1.x
     * builds it.
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") ExoPlayerLib/1.5.16";
    }
}
