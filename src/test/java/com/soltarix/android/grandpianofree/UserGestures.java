package com.soltarix.android.grandpianofree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.soltarix.android.AppHost;
import com.soltarix.android.grandpianofree.panels.ModePanel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A finger on the screen: touches go in through the window that shows the view (the play screen's,
 * a dialog's or another screen's), at the view's place on it.
 */
public final class UserGestures {
    private final AppHost host;
    /**
     * Set on each down and used for every event until the next down, so all events of one gesture
     * carry the same down time.
     */
    private long downTime;

    public UserGestures(AppHost host) {
        this.host = host;
    }

    /** Taps the mode bar's button (0 edit, 1 rec, 2 menu: the bar's order) and lets the screen change. */
    public void modeButton(int index) {
        // The bar's children are in button order, so the index picks the button.
        tap(((ViewGroup) host.view(ModePanel.class)).getChildAt(index));
    }

    /** Down and up at the view's centre, then the engine's next polls. */
    public void tap(View view) {
        // Offsets of 0 put the touch at the view's centre.
        down(view, 0, 0);
        up(view, 0, 0);
    }

    /** Puts the finger down at (dx, dy) from the view's centre. */
    void down(View view, float dx, float dy) {
        downTime = SystemClock.uptimeMillis();
        send(view, MotionEvent.ACTION_DOWN, dx, dy);
    }

    /** Moves the finger to (dx, dy) from the view's centre. */
    void move(View view, float dx, float dy) {
        send(view, MotionEvent.ACTION_MOVE, dx, dy);
    }

    void up(View view, float dx, float dy) {
        send(view, MotionEvent.ACTION_UP, dx, dy);
        // 400 ms of frames after every lift lets animations, screen changes and engine answers
        // finish before the next assertion.
        frames(Duration.ofMillis(400));
    }

    /** Draws the finger sideways by this distance from (dx, dy), holds it still, then lifts it (no fling). */
    void drag(View view, float dx, float dy, float distance) {
        down(view, dx, dy);
        // Ten equal steps. A distance of 100 moves to dx + 10, dx + 20, up to dx + 100.
        for (int step = 1; step <= 10; step++) {
            move(view, dx + distance * step / 10, dy);
        }
        // Holding still for 100 ms before the lift lets the speed drop, so the lift does not
        // fling.
        frames(Duration.ofMillis(100));
        up(view, dx + distance, dy);
    }

    /**
     * Lets the app run while the screen shows frames (the host draws none by itself): scrolling
     * views such as the pager move on when they are drawn.
     */
    void frames(Duration time) {
        // Frames are drawn from the play screen's window even when the touches go to a dialog or
        // another screen.
        View window = host.activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so the window must already be
        // laid out.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // One frame every 16 ms, so 400 ms gives 25 frames.
        for (long t = 0; t < time.toMillis(); t += 16) {
            AppHost.idle(Duration.ofMillis(16));
            window.draw(screen);
        }
    }

    /**
     * The touch point is the view's place in its window plus half its size plus the offset. A view
     * at (100, 40), 80 wide and 20 high, with no offset, gives (140, 50).
     */
    private void send(View view, int action, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // 20 ms of idle before every event, so pending work runs and event times move forward.
        AppHost.idle(Duration.ofMillis(20));
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0);
        // Sent to the root of the view's own window, so parents see the touch first, as on a
        // device.
        view.getRootView().dispatchTouchEvent(event);
    }

    /** Every view of this type under the root, in drawing order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
