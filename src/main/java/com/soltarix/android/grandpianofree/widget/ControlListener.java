/*
 * Callbacks that control widgets forward each raw touch and click to.
 */
package com.soltarix.android.grandpianofree.widget;

import android.view.MotionEvent;
import android.view.View;

public interface ControlListener {
	void onTouch2(View view, MotionEvent e);
	
	void onClick(View view);
}
