/*
 * Mutable field holder for a setting entry: its texts, id, value options, image resources, button
 * texts, a constant, the current value and an enabled flag that starts true.
 */
package com.soltarix.android.nativemenu.structure;

public class ItemSetting {
	public String title;
	public String description;
	public String sub_description;
	public long id;
	public float[] possible_values;
	public int[] image_resources;
	public String[] button_texts;
	public int constant;
	public float current_value;
	public boolean enabled = true;
}
