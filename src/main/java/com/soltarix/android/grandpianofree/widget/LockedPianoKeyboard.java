/*
 * Piano keyboard whose expanded or collapsed mode can never change, because setExpanded does
 * nothing.
 */
package com.soltarix.android.grandpianofree.widget;

import android.content.Context;

public final class LockedPianoKeyboard extends PianoKeyboard {

	public LockedPianoKeyboard(Context ctx) {
		super(ctx);
	}

	@Override
	public final void setExpanded(boolean expanded) {
		return;
	}
}
