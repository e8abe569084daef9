/*
 * Stand-in for Fresco's com.facebook.drawee.drawable.ScalingUtils (see Fresco.java for why Fresco
 * is not used). Only the scale type the app names, mapped to ImageView's.
 */
package com.facebook.drawee.drawable;

import android.widget.ImageView;

public class ScalingUtils {

    public static class ScaleType {
        public static final ScaleType FIT_XY = new ScaleType(ImageView.ScaleType.FIT_XY);

        private final ImageView.ScaleType imageViewScaleType;

        private ScaleType(ImageView.ScaleType imageViewScaleType) {
            this.imageViewScaleType = imageViewScaleType;
        }

        public ImageView.ScaleType getImageViewScaleType() {
            return imageViewScaleType;
        }
    }
}
