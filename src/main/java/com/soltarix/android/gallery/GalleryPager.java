/*
 * A ViewPager for swiping through images. Its inner ImagePagerAdapter makes one ImageFragment per
 * list entry: from a file path when the list holds strings, or from a resource id when it holds
 * integers. The page-change callback stores the selected page as a zero-based index and passes it
 * to the OnIndexChangeListener, while getIndex returns that index plus one. The public adapter
 * field is read by getMediaGallerySize, so it must be assigned before that call.
 */
package com.soltarix.android.gallery;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public final class GalleryPager extends ViewPager {
    public ImagePagerAdapter adapter;
    private int defaultImage;
    private int index;
    private OnIndexChangeListener listener;

    public GalleryPager(Context context) {
        super(context);
        // FragmentStatePagerAdapter adds its fragments into the container by view id, so the pager
        // needs an id of its own.
        setId(101010);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                GalleryPager.this.index = position; // zero-based page index
                if (GalleryPager.this.listener != null) {
                    GalleryPager.this.listener.updateIndex(GalleryPager.this.index);
                }
            }
        });
    }

    public final int getIndex() {
        return this.index+1; // one-based for display
    }

    public final int getMediaGallerySize() {
        return this.adapter.getCount();
    }

    public final void setDefaultImage(int defaultImage) {
        this.defaultImage = defaultImage;
    }

    /**
     * Takes a zero-based index, unlike getIndex; for example, setIndex(2) followed by getIndex()
     * gives 3.
     */
    public final void setIndex(int index) {
        this.index = index;
        setCurrentItem(this.index);
    }

    public final void setListener(OnIndexChangeListener onIndexChangeListener) {
        this.listener = onIndexChangeListener;
    }

    public interface OnIndexChangeListener {
        void updateIndex(int index);
    }

    public final class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Integer> integerItems;
        private ArrayList<String> stringItems;

        public ImagePagerAdapter(FragmentManager fragmentManager, ArrayList<?> items) {
            super(fragmentManager);
            // The first element alone decides the list type. A null or empty list goes to
            // stringItems and counts as 0, and a first element that is neither type leaves both
            // fields null, which also counts as 0. In a mixed list, a later element of the other
            // type fails with ClassCastException in getItem.
            if (items == null || items.size() == 0 || (items.get(0) instanceof String)) {
                this.stringItems = (ArrayList<String>) items;
            } else if (items.get(0) instanceof Integer) {
                this.integerItems = (ArrayList<Integer>) items;
            }
        }

        @Override
        public final int getCount() {
            ArrayList<?> arrayList;
            if (this.stringItems != null) {
                arrayList = this.stringItems;
            } else if (this.integerItems == null) {
                return 0;
            } else {
                arrayList = this.integerItems;
            }
            return arrayList.size();
        }

        @Override
        public final Fragment getItem(int position) {
            if (this.stringItems == null) {
                // Returns null only when neither list is set, and in that case getCount reports 0.
                return this.integerItems == null ? null : ImageFragment.newInstanceWithResource(this.integerItems.get(position));
            }
            return ImageFragment.newInstanceWithPath(this.stringItems.get(position));
        }
    }
}
