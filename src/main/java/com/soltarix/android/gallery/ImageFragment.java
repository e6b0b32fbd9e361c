/*
 * Shows one full-page image in a pager page. The two factories store either a file path or a
 * resource id in the fragment arguments, and onCreate reads both back. onActivityCreated then
 * decodes the bitmap and wraps it in a RecyclingBitmapDrawable for the RecyclingImageView that
 * onCreateView built. A path takes priority, and the resource id is used only when no path was
 * stored. onDestroyView clears the drawable so the view gives up its count on the bitmap.
 */
package com.soltarix.android.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public final class ImageFragment extends Fragment {
    private String imagePath;
    private ImageView imageView;
    private int resourceId;

    public static Fragment newInstanceWithResource(Integer imageResId) {
        ImageFragment imageFragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_int_image_data", imageResId.intValue());
        imageFragment.setArguments(bundle);
        return imageFragment;
    }
    
    public static ImageFragment newInstanceWithPath(String path) {
        ImageFragment imageFragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_string_image_data", path);
        imageFragment.setArguments(bundle);
        return imageFragment;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout relativeLayout = new RelativeLayout(layoutInflater.getContext());
        // -1 is MATCH_PARENT, so both the layout and the image view fill the page.
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        this.imageView = new RecyclingImageView(layoutInflater.getContext());
        this.imageView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        relativeLayout.addView(this.imageView);

        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return relativeLayout;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        Bundle arguments = null;
        super.onCreate(bundle);
        // Without arguments the path is null and the resource id is 0. getInt also gives 0 when
        // only the path key was stored.
        this.imagePath = getArguments() != null ? getArguments().getString("extra_string_image_data") : null;
        if (getArguments() != null) {
            arguments = getArguments();
        }
        this.resourceId = arguments != null ? arguments.getInt("extra_int_image_data") : 0;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Runs after onCreateView, so imageView already exists. When decoding returns null, the
        // view is left without an image.
        Bitmap bitmap = this.imagePath != null ? decodeFile(this.imagePath) : BitmapFactory.decodeResource(getResources(), this.resourceId);
        if (bitmap != null) {
            this.imageView.setImageDrawable(new RecyclingBitmapDrawable(getResources(), bitmap));
        }
    }

    @Override
    public final void onDestroyView() {
        // Setting null makes RecyclingImageView lower the drawable's count, so the bitmap can be
        // recycled once no view shows it.
        super.onDestroyView();
        if (this.imageView != null) {
            this.imageView.setImageDrawable(null);
        }
    }

    /**
     * The bounds pass fills only outWidth and outHeight. The second pass then decodes the whole
     * image at full size, made mutable when BitmapLoader.canUseInBitmap allows it.
     */
    private static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (BitmapLoader.canUseInBitmap()) {
            options.inMutable = true;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
