/*
 * A ViewPager over a list of views whose swiping any descendant can switch off: a
 * requestDisallowInterceptTouchEvent(true) call disables swiping until a false call turns it back
 * on. The inner adapter hands out the stored views themselves as page keys, so the pager, the
 * views and the list share the same objects.
 */
package com.soltarix.android.grandpianofree.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class SwipeablePager extends ViewPager {

    public SwipeablePager(Context context) {
        super(context);
        pageAdapter = new PageAdapter();
        setAdapter(pageAdapter);
    }

    final class PageAdapter extends PagerAdapter {
        private ArrayList<View> pages = new ArrayList<>();

        /**
         * Inserts the view into the pages at the specified position and
         * refreshes the pager.
         *
         * @param index position on the array where the view will be inserted
         * @param view   The view to insert.
         */
        private int insertPage(View view, int index) {
            // An index beyond the list size throws IndexOutOfBoundsException; notifying makes the
            // pager read the new count and lay out the page.
            pages.add(index, view);
            super.notifyDataSetChanged();
            return index;
        }

        /**
         * Appends the view at the end of the pages.
         *
         * @param view The view to insert.
         */
        public final int addPage(View view) {
            return insertPage(view, pages.size());
        }

        @Override
        public final int getCount() {
            return pages.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, because instantiateItem returns the view.
            return (view == object);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View v = pages.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public final int getItemPosition(Object object) {
            // A view no longer in the list reports POSITION_NONE, so the pager drops it on the
            // next refresh; any other view reports its current index.
            int position = pages.indexOf(object);
            if (position == -1) {
                return POSITION_NONE;
            } else {
                return position;
            }
        }
    }

    public final void addPage(View view) {
        pageAdapter.addPage(view);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // The pager never intercepts, so children always see the whole gesture; it only handles
        // touches that no child consumed, through onTouchEvent.
        if (!swipeEnabled)
            return false;
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled)
            return false;
        return super.onTouchEvent(ev);
    }

    @Override
    public final void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Keeps the latest request: true from a descendant blocks swiping in onTouchEvent until a
        // false request arrives, and the call still propagates normally.
        swipeEnabled = !disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private boolean swipeEnabled = true;
    private PageAdapter pageAdapter;
}
