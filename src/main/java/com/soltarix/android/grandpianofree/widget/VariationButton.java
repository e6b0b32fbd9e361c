/*
 * A variation slot button with two modes, chosen by setFull. When the slot is not full, a press
 * shows face 2 and starts a timer that checkLongPress compares against 1.5 seconds before firing
 * onHold. When full, a click selects the variation and an upward drag past a scaled threshold
 * fires onSwipeUp. Touching the button stops the surrounding ViewPager from swiping until the
 * touch ends.
 */
package com.soltarix.android.grandpianofree.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltarix.android.utils.ScreenScaler;

import java.util.Date;

public final class VariationButton extends ImageControl {

    public VariationButton(Context context) {
        super(context);

        setOnTouchListener(new OnTouchListener() {
            private float startY;

            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (!full) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pressStartTime = (new Date()).getTime();
                        // Pressing an empty slot shows face 2; release or cancel returns to face 0
                        // and stops the hold timer.
                        setFace(2);
                    } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                        pressStartTime = -1;
                        setFace(0);
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // "movedUp" is true when the finger moved up (smaller y), so only upward
                        // swipes fire, e.g. beyond 300 px at scale 2.
                        boolean movedUp = startY > event.getY();
                        double distance = Math.abs(startY - event.getY());
                        int threshold = (int) (ScreenScaler.instance.getScale() * THUMB_HOLD_DISTANCE);
                        if (movedUp && distance > threshold) {
                            if (variationListener != null) {
                                variationListener.onSwipeUp(variationIndex);
                                // Returning true keeps this move from reaching the view's own
                                // touch handling.
                                return true;
                            }
                        }
                    }
                }

                // Outside a long press, a down locks the pager and a single-pointer up or cancel
                // unlocks it; after a long press, the next event unlocks it.
                if (!longPressed) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (event.getPointerCount() > 0) {
                            getViewPager().requestDisallowInterceptTouchEvent(true);
                        }
                    } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                        if (event.getPointerCount() == 1) {
                            getViewPager().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                } else {
                    getViewPager().requestDisallowInterceptTouchEvent(false);
                }

                // After onHold, the next event is consumed and the flag cleared; a consumed up
                // never reaches onTouchEvent, so it cannot become a click.
                if (longPressed) {
                    longPressed = false;
                    return true;
                }

                return false;
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Clicks select a variation only in full mode.
                if (full) {
                    if (variationListener != null) {
                        variationListener.onVariationSelected(variationIndex);
                    }
                }
            }
        });
    }

    public interface VariationListener {
        public void onVariationSelected(int index);
        public void onHold(int index);
        public void onSwipeUp(int index);
    }

    private static final int THUMB_HOLD_DISTANCE = 150;
    private static final long THUMB_HOLD_TIME = 1500;

    private ViewPager getViewPager() {
        // The parent must be a RelativeLayout inside a ViewPager, otherwise the cast throws.
        return  (ViewPager) ((RelativeLayout) getParent()).getParent();
    }

    /**
     * Fires only when called while a press is timed. For example, a press at time t checked at t +
     * 1600 ms passes the 1500 ms limit, calls onHold once and clears pressStartTime, so further
     * calls do nothing until the next down.
     */
    public final void checkLongPress() {
        if (pressStartTime > -1) {
            long currentTime = (new Date()).getTime();

            if (currentTime - pressStartTime >= THUMB_HOLD_TIME) {
                if (variationListener != null) {
                    variationListener.onHold(variationIndex);
                }
                pressStartTime = -1;
                longPressed = true;
            }
        }
    }

    public final void setFull(boolean full) {
        this.full = full;
        // Face 2 marks a full slot and face 0 an empty one; setSelect shows face 1 instead while
        // the slot is selected.
        setFace(this.full ? 2 : 0);
    }

    public final void setSelect(boolean select) {
        setFace(select ? 1 : (full ? 2 : 0));
    }

    public final void setVariationIndex(int index) {
        variationIndex = index;
    }

    public final void setVariationListener(VariationListener listener) {
        variationListener = listener;
    }

    private int variationIndex;
    private boolean full;
    private boolean longPressed;
    /**
     * -1 means no press is being timed.
     */
    private long pressStartTime = -1;
    private VariationListener variationListener;
}
