/*
 * Resolves a drawable resource id from a short name by adding a prefix and looking it up in the
 * app package.
 */
package com.soltarix.android.grandpianofree.support;

import android.content.Context;

import com.soltarix.android.grandpianofree.MainApp;

public final class ResourceLookup
{
	public static int getIconResId(String resourceName)
	{
		{
			final String grandName = "grandpiano_" + resourceName;
			final String elecName = "electric_" + resourceName;

			Context ctx = MainApp.getInstance();

			int iconId = ctx.getResources().getIdentifier(grandName, "drawable", ctx.getPackageName());
			// This second lookup replaces the first, so the returned id is always that of the
			// "electric_" name. For example, "keys" resolves "electric_keys", and the result is 0
			// when no such drawable exists.
			iconId = ctx.getResources().getIdentifier(elecName, "drawable", ctx.getPackageName());
			return iconId;
		}
	}
}
