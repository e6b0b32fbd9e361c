/*
 * Counts how many views show this drawable and recycles its bitmap when the count drops to zero or
 * below, but only if it has been shown at least once. Views report through setInUse, as
 * RecyclingImageView does, so a drawable that was never marked in use is never recycled here.
 */
package com.soltarix.android.gallery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public final class RecyclingBitmapDrawable extends BitmapDrawable {
    private boolean displayed;
    private int refCount = 0;

    public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    // Recycles the bitmap once it has been shown and no view uses it any more
    private synchronized void recycleIfUnused() {
        if (this.refCount <= 0 && this.displayed && hasValidBitmap()) {
            getBitmap().recycle();
        }
    }

    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    public final void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                this.refCount++;
                this.displayed = true;
            } else {
                this.refCount--;
            }
        }
        recycleIfUnused();
    }
}
