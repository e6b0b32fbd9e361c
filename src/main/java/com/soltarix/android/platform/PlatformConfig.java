package com.soltarix.android.platform;

/**
 * What the platform the app runs on supports. Only read on a Sapa launch, to choose the native
 * path tweak over the Sapa one.
 */
public final class PlatformConfig {
    /**
     * One shared instance. pathTweakSupported stays false unless something sets it.
     */
    public static final PlatformConfig current = new PlatformConfig();

    /**
     * Nothing in this build detects support for the path tweak, so it stays false and a Sapa
     * launch uses TweakSapa.
     */
    public boolean pathTweakSupported;
}
