/*
 * An image control with a text label that is created on first use. It also holds a value range
 * that is mapped onto the normalized control value, and it forwards touches and clicks to a
 * ControlListener. The inherited setControlValue still picks the face image; the range methods
 * only rescale values before and after it. The label methods create and attach the label the first
 * time they need it.
 */
package com.soltarix.android.grandpianofree.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GPControlButton extends ImageControl {

	private GPControlText label;
	private ControlListener listener;


	private float minRange;
	// Nothing sets a range, so a control keeps the normalized 0..1 one.
	private float maxRange = 1;
	
	public float getControlValue(){
		return controlValue;
	}
	
	/**
	 * Scales the normalized value into the range and truncates toward zero: min 0, max 10 and
	 * value 0.37 give 3.7, returned as 3.
	 */
	public int getControlValueNotNormalize(){
		return (int) (minRange + (maxRange - minRange)*controlValue);
	}

	@TargetApi(21)
	public GPControlButton(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public GPControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public GPControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GPControlButton(Context context) {
		super(context);
	}

	public View getImage(){
		return image;
	}

	/**
	 * The label is created and added as a child on the first call, so setGravityLabel and every
	 * later caller get the same view.
	 */
	public GPControlText getLabel(){
		if(label == null){
			label = new GPControlText(getContext());
			label.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(label);
		}
		return label;
	}

	public float getMaxRange() {
		return maxRange;
	}

	public float getMinRange() {
		return minRange;
	}

	/**
	 * Selected means the value is exactly 1, as setControlValue(true) sets it; any partial value
	 * reads as not selected.
	 */
	@Override
	public boolean isSelected(){
		return controlValue == 1;
	}

	public void setControlValueNotNormalize(float controlValue) {
		// The inverse of getControlValueNotNormalize: min 0, max 10 and 5 give 0.5.
		setControlValue((controlValue - this.minRange)/(this.maxRange-this.minRange));
	}

	public void setGravityLabel(int... gravity){
		LayoutParams relParams = ((LayoutParams)getLabel().getLayoutParams());
		for(int i : gravity)
			relParams.addRule(i);
		label.setLayoutParams(relParams);
	}


	public void setListener(ControlListener listener) {
		this.listener = listener;

		if(this.listener != null){
			setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(GPControlButton.this.listener != null)
						GPControlButton.this.listener.onTouch2(v, event);
					// Returning false leaves the event unconsumed, so the view's own touch
					// handling still runs and can fire the click listener below.
					return false;
				}
			});

			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(GPControlButton.this.listener != null)
						GPControlButton.this.listener.onClick(v);
				}
			});

		}
	}

	@Override
	public void setScaleType(ImageView.ScaleType scaleType){
		image.setScaleType(scaleType);
	}

	public void setStatusWithAlpha(boolean enable){
		setEnabled(enable);
		// Half alpha is the disabled look.
		setAlpha(enable ? 1f : 0.5f);
	}
}
