/*
 * Persists user and sync settings through the inherited editor and reader. Every setter commits
 * immediately. Getters fall back to defaults when a key was never written: 0 for labels mode, 50
 * for velocity curve and false for both sync flags.
 */
package com.soltarix.android.grandpianofree.support;

import android.content.Context;

import com.soltarix.android.utils.config.Preferences;

public final class AppPreferences extends Preferences
{
	public AppPreferences(Context context)
	{
		super(context);
	}

	public void setLabelsMode(int mode)
	{
		final String KEY = "KEY_LABELS";
		editor.putInt(KEY, mode);
		editor.commit();
	}

	public int getLabelsMode()
	{
		final String KEY = "KEY_LABELS";
		return reader.getInt(KEY, 0);
	}

	public void setVelocityCurve(int velocityCurve)
	{
		final String KEY = "VELOCITY_CURVE";
		editor.putInt(KEY, velocityCurve);
		editor.commit();
	}

	public int getVelocityCurve()
	{
		final String KEY = "VELOCITY_CURVE";
		// A velocity curve that was never saved reads back as 50.
		return reader.getInt(KEY, 50);
	}

    public boolean isSyncFirstTime()
    {
    	final boolean defaultValue = false;
        return reader.getBoolean("SYNC_FIRST_TIME", defaultValue);
    }

    public void markSyncFirstTime()
    {
        // Both sync flags are only ever set to true here; no method in this class clears them.
        editor.putBoolean("SYNC_FIRST_TIME", true);
        editor.commit();
    }

    public boolean isFirstSyncDone()
    {
        // The flag reads the key "DO_FIRST_SYNC", the same key markFirstSyncDone writes.
        return reader.getBoolean("DO_FIRST_SYNC", false);
    }

	public void markFirstSyncDone()
	{
		editor.putBoolean("DO_FIRST_SYNC", true);
		editor.commit();
	}

}
