package com.soltarix.android.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

/**
 * Decodes drawable resources into bitmaps scaled down by a power-of-two sample size.
 */
public final class BitmapLoader {
    // Power-of-two sample size that brings the decoded image close to the requested size
    private static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // The loop stops before either half-dimension would drop below the request, so both
            // sides stay at least the requested size.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
            // Second pass caps the decoded pixel count (a sample size s keeps 1/s² of the pixels) at
            // twice the requested area; for example, 4000x3000 to 1000x1000 gives 2 from the first
            // loop, then 3,000,000 pixels falls to 750,000 at a sample size of 4.
            long totalPixels = ((long) (width * height)) / ((long) inSampleSize * inSampleSize);
            long maxPixels = (long) (reqWidth * reqHeight * 2);
            while (totalPixels > maxPixels) {
                inSampleSize *= 2;
                totalPixels /= 4;
            }
        }
        return inSampleSize;
    }

    public static Bitmap loadResourceBitmap(Context context, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, with no pixel memory allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
        if (canUseInBitmap()) {
            options.inMutable = true;
        }
        // Must be reset, or the second decode would return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    public static boolean canUseInBitmap() {
        // Level 11 is where mutable decoding is enabled here.
        return Build.VERSION.SDK_INT >= 11;
    }
}
