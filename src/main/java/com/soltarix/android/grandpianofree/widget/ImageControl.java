/*
 * A transparent relative layout holding one full-size image view that shows one of a list of
 * drawable faces, chosen by a normalized float control value. Faces are registered with
 * setFaceImage. setControlValue then maps the value onto a face index and swaps the image only
 * when that index changes, while setFace picks a face directly.
 */
package com.soltarix.android.grandpianofree.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ImageControl extends RelativeLayout {

	protected ImageView image;

	protected float controlValue;
	protected ArrayList<Integer> faces;

	private int currentFace;

	@TargetApi(21)
	public ImageControl(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		init(context);
	}

	public ImageControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context);
	}

	public ImageControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public ImageControl(Context context) {
		super(context);

		init(context);
	}

	private void init(Context context){
		setBackgroundColor(Color.TRANSPARENT);
		image = new ImageView(context);
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		image.setLayoutParams(relParams);
		addView(image);

		faces = new ArrayList<Integer>();

	}

	 
	/**
	 * Replaces the face at an existing index and otherwise appends, so new faces must be added in
	 * order; the face at index 0 is shown at once.
	 */
	public final void setFaceImage(int resourceId, int index){
		if(faces.size() > index)
			faces.set(index, resourceId);
		else
			faces.add(resourceId);

		if(index == 0)	image.setImageResource(faces.get(index));

	}

	public void setControlValue(float controlValue){
		this.controlValue = controlValue;

		// Splits 0..1 into equal bands and clamps the result: with three faces, 0.5 gives 1.5, so
		// face 1, and 1.0 gives 3, clamped to face 2.
		int face = Math.max(0, Math.min((int) (controlValue*faces.size()), faces.size()-1));
		// currentFace starts at 0, so a value that lands on face 0 right after setup doesn't
		// reload the image.
		if(face != currentFace){
			currentFace = face;
			image.setImageResource(faces.get(currentFace));
		}
	}

	public void setControlValue(boolean b){
		setControlValue((b)?1:0);
	}

	public void setFace(int index){
		currentFace = Math.min(faces.size()-1, index);
		image.setImageResource(faces.get(currentFace));
	}

	public void setGravityImage(int... gravity) {
		LayoutParams relParams = ((LayoutParams)image.getLayoutParams());
		for(int i : gravity)
			relParams.addRule(i);
		image.setLayoutParams(relParams);
	}

	public void setScaleType(ImageView.ScaleType scaleType){
		image.setScaleType(scaleType);
	}

	public void setVisible(boolean visible){
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
