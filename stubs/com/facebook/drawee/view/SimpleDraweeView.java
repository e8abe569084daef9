/*
 * Stand-in for Fresco's com.facebook.drawee.view.SimpleDraweeView (see Fresco.java for why Fresco
 * is not used): an ImageView that hands the loading of its URI on to Picasso 2.5.2, showing the
 * hierarchy's placeholder meanwhile. Like Fresco it crops to fill by default.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class SimpleDraweeView extends ImageView {
    private GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchy(this);

    public SimpleDraweeView(Context context) {
        this(context, null);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public GenericDraweeHierarchy getHierarchy() {
        return hierarchy;
    }

    /**
     * A null or empty URI shows just the placeholder.
     */
    public void setImageURI(String uriString) {
        setImageURI(uriString == null || uriString.trim().length() == 0 ? null : Uri.parse(uriString));
    }

    @Override
    public void setImageURI(Uri uri) {
        RequestCreator request = Picasso.with(getContext()).load(uri);
        if (hierarchy.getPlaceholderImage() != null) {
            request.placeholder(hierarchy.getPlaceholderImage());
        }
        request.into(this);
    }
}
