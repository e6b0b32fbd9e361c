/*
 * Shared base for the panels, holding a context and static conversions from design units through
 * ScreenScaler.
 */
package com.soltarix.android.grandpianofree.panel;

import android.content.Context;

import com.soltarix.android.utils.ScreenScaler;

public class PanelBase {
	protected Context context;
	/**
	 * The cast truncates: 54 units at scale 1.33 gives 71.82, returned as 71.
	 */
	protected static int scaleToPixels(float units) {
		return (int)(units * ScreenScaler.instance.getScale());
	}
	
	protected static float scaleToFloat(int pixels) {
		return ScreenScaler.instance.scaleDp(pixels);
	}
}
