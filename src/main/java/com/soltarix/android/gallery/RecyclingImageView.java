/*
 * ImageView that keeps the reference counts of RecyclingBitmapDrawable in step with what it shows,
 * and also walks every layer of a LayerDrawable.
 */
package com.soltarix.android.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public final class RecyclingImageView extends ImageView {
    public RecyclingImageView(Context context) {
        super(context);
    }

    private static void updateDrawableRefs(Drawable drawable, boolean inUse) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setInUse(inUse);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int numberOfLayers = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < numberOfLayers; i++) {
                updateDrawableRefs(layerDrawable.getDrawable(i), inUse);
            }
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Releasing the drawable on detach lets its bitmap be recycled. A reattached view shows
        // nothing until a drawable is set again.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public final void setImageDrawable(Drawable drawable) {
        Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is counted in before the old one is counted out. Setting the same
        // drawable again therefore goes from 1 to 2 and back to 1, and never reaches 0 on the way,
        // which would recycle it.
        updateDrawableRefs(drawable, true);
        updateDrawableRefs(previousDrawable, false);
    }
}
