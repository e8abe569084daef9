/*
 * Stand-in for Fresco's com.facebook.drawee.generic.GenericDraweeHierarchy (see Fresco.java for
 * why Fresco is not used). It holds the placeholder that SimpleDraweeView shows while Picasso
 * loads.
 */
package com.facebook.drawee.generic;

import android.graphics.drawable.Drawable;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class GenericDraweeHierarchy {
    private final SimpleDraweeView view;
    private Drawable placeholder;

    public GenericDraweeHierarchy(SimpleDraweeView view) {
        this.view = view;
    }

    /**
     * Shows the placeholder at once, scaled as given.
     */
    public void setPlaceholderImage(Drawable drawable, ScalingUtils.ScaleType scaleType) {
        placeholder = drawable;
        view.setScaleType(scaleType.getImageViewScaleType());
        view.setImageDrawable(drawable);
    }

    public Drawable getPlaceholderImage() {
        return placeholder;
    }
}
