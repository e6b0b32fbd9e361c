/*
 * Holds a setting's key, summary, enabled flag and visible flag.
 */
package com.soltarix.android.nativemenu;

public final class SettingItem
{
  public boolean enabled, visible;
  public String key;
  public String summary;
}
