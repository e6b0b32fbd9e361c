/*
 * A rotary knob with a value in [0, 1] that changes as the finger drags vertically. The touch
 * listener records the value and finger position on down and turns later moves into a clamped
 * value. It notifies the KnobListener on down, move, up, cancel and double tap. updateImage picks
 * the displayed frame from numbered drawables and runs from the constructor and the two value
 * setters. While a vertical drag is under way the knob asks its parents not to intercept, which
 * keeps the surrounding pager from swiping.
 */
package com.soltarix.android.grandpianofree.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soltarix.android.ilectricfree.R;

import java.util.Date;

public final class KnobView extends ImageView {

    public KnobView(Context context, int knobId) {
        super(context);

        this.knobId = knobId;

        // The constructor's updateImage call sees step 0 from the unset value, which differs from
        // -1, so a frame is loaded.
        lastStep = -1;
        resourcePattern = "electric_edit_knob_%02d";

        KnobGestureListener gestureListener = new KnobGestureListener();
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        // With 64 steps over [0, 1], value 0.5 gives step 32 and so frame electric_edit_knob_32,
        // while value 1.0 gives step 64.
        stepCount = 64;
        // This is the device-scaled distance a finger must move before the drag counts as vertical
        // or horizontal.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Masking removes the pointer index bits from the action code before the switch.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        pressTime = (new Date()).getTime();
                        // Each move is measured from these starting values rather than from the
                        // previous move.
                        startValue = controlValue;
                        startY = event.getY();
                        downX = event.getX();
                        downY = event.getY();
                        gestureAxis = -1;
                        if (listener != null) {
                            listener.onValueChanged(KnobView.this);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // 2: vertical drag, 1: horizontal drag
                        if (gestureAxis == -1) {
                            float downDiffX = event.getX() - downX;
                            float downDiffY = event.getY() - downY;

                            float diffY = Math.abs(downDiffY);

                            // Vertical movement is tested first, so if both axes pass the slop on
                            // the same move the drag counts as vertical. The parent is then told
                            // to stop intercepting, which keeps the pager from swiping while the
                            // knob turns.
                            if (diffY > touchSlop) {
                                getParent().requestDisallowInterceptTouchEvent(true);
                                gestureAxis = 2;
                            } else {
                                if (Math.abs(downDiffX) > touchSlop) {
                                    gestureAxis = 1;
                                }
                            }
                        }
                        // The value follows every move, whichever axis was chosen.
                        float currentY = event.getY();
                        float diff = currentY - startY;
                        // Moving up lowers y and raises the value at 0.002 per pixel, so a 500 px
                        // drag spans the whole range; for example, a start of 0.5 and 100 px up
                        // gives 0.7.
                        float val = startValue - 0.002f * diff;
                        if (val < 0.0f)
                            val = 0.0f;
                        if (val > 1.0f)
                            val = 1.0f;
                        controlValue = val;
                        if (listener != null) {
                            listener.onValueChanged(KnobView.this);
                        }
                        break;
                }
                // When the touch ends, pressTime is cleared and the parent may intercept again.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    pressTime = -1;
                    if (listener != null) {
                        listener.onValueChanged(KnobView.this);
                    }
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // A finger at or past any edge also clears pressTime, so leaving the view ends the
                // press before the finger lifts.
                if (event.getX() <= 0 || event.getX() >= getWidth()
                        || event.getY() <= 0 || event.getY() >= getHeight()) {
                    pressTime = -1;
                }
                // When pagerLocked is set, the next event clears it, lets the pager intercept
                // again and is consumed without reaching the gesture detector.
                if (pagerLocked) {
                    pagerLocked = false;
                    getViewPager().requestDisallowInterceptTouchEvent(false);
                    return true;
                }

                // The detector's answer becomes the listener's answer; because onDown returns
                // true, the down is consumed and later events of the touch keep arriving.
                return gestureDetector.onTouchEvent(event);
            }
        });

        updateImage();
    }

    /**
     * The listener receives the knob itself and reads the current value back from it.
     */
    public interface KnobListener {
        public void onValueChanged(KnobView knobView);

        public void onStepChanged(int position);
    }

    private void updateImage() {
        int step = (int) (controlValue * (float) stepCount);
        // The name lookup is skipped while the step is unchanged.
        if (step != lastStep) {
            lastStep = step;
            // The step fills the two-digit pattern and getIdentifier finds the drawable by that
            // name; a name with no drawable yields 0, which leaves the current image in place.
            int resourceID = getContext().getResources().getIdentifier(String.format(resourcePattern, step), "drawable", getContext().getPackageName());
            if (resourceID > 0)
                setImageResource(resourceID);
        }
    }

    private ViewPager getViewPager() {
        // The parent must be a RelativeLayout whose parent is a ViewPager; any other hierarchy
        // makes the cast throw ClassCastException.
        return (ViewPager) ((RelativeLayout) getParent()).getParent();
    }

    /**
     * Only onDown and onDoubleTap act: onDown returns true so the detector keeps the gesture, and
     * a double tap reports to the listener without changing the value.
     */
    public final class KnobGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return false;
        }

        @Override
        public final void onLongPress(MotionEvent e)
        {
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return false;
        }

        @Override
        public final void onShowPress(MotionEvent e)
        {
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e)
        {
            if (listener != null) {
                listener.onValueChanged(KnobView.this);
            }
            return true;
        }

        @Override
        public final boolean onDoubleTapEvent(MotionEvent e)
        {
            return false;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e)
        {
            return false;
        }
    }

    /**
     * Returns the horizontal centre and the top edge, in the parent's coordinates.
     */
    public final Point getCoordinates() {
        Point coordinates = new Point();
        coordinates.x = getLeft() + getWidth() / 2;
        coordinates.y = getTop();
        return coordinates;
    }

    public final float getControlValue() {
        return controlValue;
    }

    /**
     * Maps to [minValue, maxValue] and rounds, e.g. min 0, max 127, value 0.5 gives 64.
     */
    public final int getControlValueNotNormalize() {
        float value = minValue + (maxValue - minValue) * controlValue;
        return Math.round(value);
    }

    public final int getKnobIdentifier() {
        return knobId;
    }

    /**
     * Learn mode shows the edit_knob animation as the background; an AnimationDrawable does not
     * run until start is called, and resource 0 clears the background.
     */
    public final void setAssociationLearn(boolean learn) {
        if (learn) {
            setBackgroundResource(R.anim.edit_knob);
            AnimationDrawable drawable = (AnimationDrawable) getBackground();
            drawable.start();
        } else {
            setBackgroundResource(0);
        }
    }

    /**
     * The value is stored as given without clamping, and the frame changes only if the resulting
     * step differs from the last one shown.
     */
    public final void setControlValue(float value) {
        controlValue = value;
        updateImage();
    }

    /**
     * The inverse of getControlValueNotNormalize: minValue to maxValue fills [0, 1], e.g. with min 0
     * and max 127, 64 gives about 0.5. Results are clamped to [0, 1].
     */
    public final void setControlValueNotNormalize(float value) {

        float normalized = (value - minValue) / (maxValue - minValue);

        normalized = Math.max(0.0f, normalized);
        normalized = Math.min(normalized, 1.0f);

        controlValue = normalized;

        updateImage();
    }

    public final void setListener(KnobListener listener) {
        this.listener = listener;
    }

    public boolean pagerLocked;

    public KnobListener listener;

    /**
     * -1 means no axis has been chosen yet for the current touch.
     */
    private int gestureAxis;
    private float controlValue;
    /**
     * These bounds set the range for both NotNormalize methods; while both are 0,
     * getControlValueNotNormalize returns 0.
     */
    public float minValue;
    public float maxValue;
    public boolean enabled;
    public int knobId;
    private float touchSlop;

    /**
     * Holds the time of the current press in milliseconds, or -1 when no press is in progress.
     */
    public long pressTime = -1;
    private float startY;
    private float startValue;
    private float downX;
    private float downY;

    private int lastStep;
    private String resourcePattern;
    private GestureDetector gestureDetector;
    protected int stepCount;
}
