/*
 * Draws a round count badge: a centred white number over a red filled circle with a white ring,
 * both centred and sized from the view's height. onLayout records the size, and dispatchDraw
 * paints the circles before the child label, so the number stays on top.
 */
package com.soltarix.android.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class BadgeView extends RelativeLayout {
    private Paint ringPaint;
    private Paint fillPaint;

    private TextView label;

    private int textSize;
    private int width;
    private int height;
    private int ringWidth;
    private int ringInset;
    private int ringPadding;

    protected BadgeView(Context context) {
        super(context);

        // The label sits in the middle, over the circles.
        this.label = new TextView(context);
        this.label.setTextColor(Color.WHITE);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.addRule(CENTER_IN_PARENT);
        this.addView(this.label, labelParams);

        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setColor(Color.RED);
        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeWidth(this.ringWidth);
        this.ringPaint.setColor(Color.WHITE);
    }

    public void setText(int value) {
        this.label.setText(String.valueOf(value));
    }

    public void setTextSize(float value) {
        // The size is cut to a whole number before it reaches the label, which reads it as scaled
        // pixels.
        this.textSize = (int)value;

        this.label.setTextSize(this.textSize);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Before the first layout the width is 0, and no circles are drawn.
        if(this.width > 0) {
            // Both circles share the centre. With a 40 px high view and inset, padding and ring
            // width all 0, both have radius 20. The ring's radius is smaller by half the stroke
            // width, so its stroke lies inside the fill.
            canvas.drawCircle(this.width / 2, this.height / 2, this.height / 2 - this.ringInset - ringPadding, fillPaint);
            canvas.drawCircle(this.width / 2, this.height / 2, this.height / 2 - this.ringWidth / 2 - this.ringInset - ringPadding, ringPaint);
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;

        // The height is refreshed only when the width changes too.
        if(this.width != width) {
            this.width = width;
            this.height = bottom - top;
            this.invalidate();
        }
    }
}
