/*
 * Decodes image files at reduced size and keeps decoded bitmaps in an LRU cache keyed by path. The
 * cache budget is one eighth of the VM's maximum heap, measured in kilobytes. decodeSampled reads
 * only the bounds first, picks a power-of-two sample size, then decodes for real; getBitmap only
 * looks in the cache.
 */
package com.soltarix.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

public final class BitmapCache extends BitmapFactory {
    public LruCache<String, Bitmap> cache;
    private int maxKb;
    private int cacheSize;

    public BitmapCache() {
        super();

        // maxMemory is in bytes: 256 MB gives 262144 KB and a cache budget of 32768 KB.
        this.maxKb = (int)(Runtime.getRuntime().maxMemory() / 1024L);
        this.cacheSize = this.maxKb / 8;

        if(this.cache == null) {
            this.createCache();
        }
    }

    /**
     * First doubles the sample while both half dimensions, divided by it, stay above the request.
     * Then it keeps doubling while the pixel estimate exceeds twice the requested pixels. For a
     * 4000x3000 image and a 400x300 request, the first loop stops at 8. The estimate 1,500,000
     * then halves against a cap of 240,000 through 750,000, 375,000 and 187,500, ending at 64.
     */
    private static int calculateSampleSize(Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;

        if(height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Largest power of two that keeps both halves above the requested size
            while((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth) {
                sampleSize *= 2;
            }

            long totalPixels = width * height / sampleSize;

            // Anything more than 2x the requested pixels we'll sample down further
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            while(totalPixels > totalReqPixelsCap) {
                sampleSize *= 2;
                totalPixels /= 2L;
            }
        }

        return sampleSize;
    }

    public static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        final Options options = new Options();
        // This pass fills only outWidth and outHeight and returns no bitmap.
        options.inJustDecodeBounds = true;
        decodeFile(path, options);

        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        // From Honeycomb on, bitmaps are decoded as mutable.
        options.inMutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        options.inJustDecodeBounds = false;

        return decodeFile(path, options);
    }

    public final Bitmap getBitmap(String path) {
        if(this.cache == null) {
            this.createCache();
        }

        if(path != null) {
            // Lookups lock on the cache object; LruCache.get also marks the entry as recently
            // used.
            synchronized(this.cache) {
                return this.cache.get(path);
            }
        }

        return null;
    }

    public final void createCache() {
        this.cache = new LruCache<String, Bitmap>(this.cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are in kilobytes, to match the budget; a bitmap under 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
    }
}
