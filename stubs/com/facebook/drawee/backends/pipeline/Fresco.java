/*
 * Stand-in for Fresco's com.facebook.drawee.backends.pipeline.Fresco. The published Fresco AARs
 * cannot run on this host (1.3-1.8 need com.android.internal.util.Predicate, which SDK 35 lacks;
 * 1.10+ call SoLoader.init, which fails there). SimpleDraweeView here loads through Picasso, so
 * there is nothing to initialise.
 */
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {

    public static void initialize(Context context) {
    }
}
