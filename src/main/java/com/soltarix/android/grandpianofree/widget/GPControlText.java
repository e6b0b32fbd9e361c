/*
 * A transparent text view whose text color follows an integer control value, which is used as an
 * index into a list of colors. Touches and clicks are forwarded to a ControlListener. Colors must
 * be added with addColor before setControlValue can look up their indices.
 */
package com.soltarix.android.grandpianofree.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class GPControlText extends TextView {

	protected ArrayList<Integer> colors;
	protected float selectedIndex;
	
	private ControlListener listener;

	@TargetApi(21)
	public GPControlText(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
		init();
	}

	public GPControlText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		init();
	}

	public GPControlText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public GPControlText(Context context) {
		super(context);
		
		init();
	}
	
	private void init(){
		setBackgroundColor(Color.TRANSPARENT);

		colors = new ArrayList<Integer>();
	}
	
	 
	/**
	 * Appends whatever the index is, so colors must be added in index order; the color at index 0
	 * also becomes the starting text color.
	 */
	public final void addColor(int color, int index){
		colors.add(color);

		if(index == 0)	setTextColor(color);
	}

	/**
	 * The value must be a valid index into the added colors, because the list lookup throws
	 * otherwise.
	 */
	public void setControlValue(int controlValue){
		this.selectedIndex = controlValue;
		setTextColor(colors.get(controlValue));
	}



	public void setListener(ControlListener listener) {
		this.listener = listener;

		if(this.listener != null){
			setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(GPControlText.this.listener != null)
						GPControlText.this.listener.onTouch2(v, event);
					// Returning false keeps the event unconsumed, so click detection still takes
					// place.
					return false;
				}
			});

			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(GPControlText.this.listener != null)
						GPControlText.this.listener.onClick(v);
				}
			});

		}
	}

	
}
