/*
 * A horizontal level slider drawn from three bitmaps: a dimmed background stretched to the view's
 * width, a foreground cropped to the current level, and a thumb. onMeasure works out all sizes and
 * also creates the gesture detector, so touches are handled only after the first measure. Dragging
 * turns horizontal movement into a value in [0, 1] and reports it through LevelListener. The
 * drawing, however, follows levelValue, which changes only when setLevelValue is called.
 */
package com.soltarix.android.grandpianofree.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.soltarix.android.ilectricfree.R;

public final class SliderView extends View {
    private Paint paint;

    // Default level value
    private float levelValue = 0.5f;

    // Values represent position on the track
    private float value = 0.5f;

    private Rect dimmedRect;
    private Rect fillSrcRect;
    private Rect fillDstRect;
    private Rect thumbRect;

    // Size of the view
    private int viewWidth;
    private int viewHeight;

    private int bitmapWidth;
    private int bitmapHeight;

    // Area where to draw slider
    private int drawWidth;
    private int drawHeight;
    private int drawLeft;
    private int drawTop;

    private int trackWidth;
    private int trackHeight;
    private int fillLeft;
    private int fillTop;

    private int thumbWidth;
    private int thumbHeight;
    private int thumbLeft;

    // Bitmaps
    private Bitmap backgroundBitmap;
    private Bitmap foregroundBitmap;
    private Bitmap thumbBitmap;

    // X coordinate of touch start
    private float touchStartX;

    // Value of the level at the start of touch
    private float startValue;

    LevelListener listener;
    private GestureDetector gestureDetector;

    public SliderView(Context context) {
        super(context);
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.settings_levelfulldimmed);
        foregroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.settings_foreground);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.settings_horiz_settingsfaderhandle);
    }

    public final float getLevelValue() {
        return levelValue;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        dimmedRect = new Rect(drawLeft, drawTop, drawLeft + drawWidth, drawTop + drawHeight);
        canvas.drawBitmap(backgroundBitmap, null, dimmedRect, paint);

        fillTop = drawTop;
        // The fill takes the left levelValue share of both the bitmap and the track, so the image
        // is cropped rather than squeezed; level 0.25 on a 200 px track draws the left quarter of
        // the foreground into 50 px.
        fillSrcRect = new Rect(0, 0,
                (int) (foregroundBitmap.getWidth() * levelValue),
                foregroundBitmap.getHeight());
        fillDstRect = new Rect(fillLeft, fillTop,
                fillLeft + (int) (trackWidth * levelValue),
                fillTop + trackHeight);
        canvas.drawBitmap(foregroundBitmap, fillSrcRect, fillDstRect, paint);

        // The thumb is drawn at its natural bitmap size, starting from the view's top edge at y 0.
        thumbRect = new Rect(thumbLeft, 0, thumbLeft + thumbWidth, thumbHeight);
        canvas.drawBitmap(thumbBitmap, null, thumbRect, paint);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);

        SliderGestureListener gestureListener = new SliderGestureListener();
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        bitmapWidth = backgroundBitmap.getWidth();
        bitmapHeight = backgroundBitmap.getHeight();
        final double bitmapRatio = bitmapWidth / (double) bitmapHeight; // Used to keep the bitmap's aspect ratio

        drawWidth = viewWidth;
        drawHeight = (int) (drawWidth / bitmapRatio); // The displayed size of the bitmap depends on the size of the view
        // drawWidth equals viewWidth, so drawLeft is 0 and only the vertical offset centres the
        // bitmap; a 400 by 40 bitmap in a 200 by 60 view draws at 200 by 20 starting at y 20.
        drawLeft = (viewWidth - drawWidth) / 2;
        drawTop = (viewHeight - drawHeight) / 2;

        trackWidth = drawWidth;
        trackHeight = drawHeight;
        fillLeft = drawLeft;

        thumbWidth = thumbBitmap.getWidth();
        thumbHeight = thumbBitmap.getHeight();

        // Centres the thumb on the value's position; unlike setLevelValue, this does not clamp it
        // to the track.
        thumbLeft = drawLeft + (int) (drawWidth * value) - thumbWidth / 2;

        invalidate();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // All touch input is routed through the detector created in onMeasure.
        return gestureDetector.onTouchEvent(event);
    }

    public final void setLevelValue(float level) {

        levelValue = level;
        value = levelValue;
        // Centres the thumb on the level and then clamps it inside the track. With a 200 px track
        // and a 20 px thumb, 0.5 gives 90, 0 gives 0 instead of -10, and 1 gives 180 instead of
        // 190.
        thumbLeft = (int) (value * trackWidth - thumbWidth / 2);
        thumbLeft = Math.max(0, thumbLeft);
        thumbLeft = Math.min(trackWidth - thumbWidth, thumbLeft);
        invalidate();
    }

    public final void setListener(LevelListener listener) {
        this.listener = listener;
    }

    public interface LevelListener {
        public void onLevelChanged(float level);
    }

    public final class SliderGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent e) {
            // Records the value and x at touch start and stops the parent from intercepting, so a
            // pager around the slider does not swipe during the drag.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startValue = value;
                    touchStartX = e.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
            }

            return true;
        }

        @Override
        public final void onLongPress(MotionEvent e) {
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling hands interception back to the parent.
            getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        }

        @Override
        public final void onShowPress(MotionEvent e) {
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            if (listener != null) {
                // A double tap reports the middle level 0.5 instead of a touched position.
                listener.onLevelChanged(0.5f);
            }
            return false;
        }

        @Override
        public final boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public final boolean onScroll(MotionEvent downEvent, MotionEvent event, float distanceX, float distanceY) {

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                final float diffX = event.getX() - touchStartX;
                // The drag is measured from touch start as a share of the track, then clamped to
                // [0, 1]; for example, start 0.5 and 50 px right on a 200 px track give 0.75. The
                // value is only reported here, not redrawn.
                value = startValue + diffX / trackWidth;
                value = Math.min(1.0f, Math.max(value, 0.0f));
                listener.onLevelChanged(value);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }

            return true;
        }
    }
}
