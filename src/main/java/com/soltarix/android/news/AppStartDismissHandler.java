/*
 * Closes the app-start item when its surface reports a dismissal. An item with a target other than
 * HIDDEN and no show limit is recorded as seen. The manager's current item is then cleared and the
 * surface hidden. While the manager is suppressed, nothing happens.
 */
package com.soltarix.android.news;

import android.view.View;

public final class AppStartDismissHandler implements AppStartSurface.DismissListener {
    final NewsManager manager;

    public AppStartDismissHandler(NewsManager manager) {
        super();

        this.manager = manager;
    }

    @Override
    public final void onDismiss() {
        if(!this.manager.suppressed) {
            // Only unlimited items (maxShows 0) are marked seen here; limited items are paced by
            // the show counter in NewsManager instead.
            if(this.manager.currentItem != null && this.manager.currentItem.target != null && !this.manager.currentItem.target.equalsIgnoreCase("HIDDEN") && this.manager.currentItem.maxShows == 0) {
                this.manager.markSeen(this.manager.currentItem.newsId);
            }

            this.manager.currentItem = null;
            // The play screen detaches its surface on pause while the countdown may still run.
            if(this.manager.surface != null) this.manager.surface.setVisibility(View.GONE);
        }
    }
}
