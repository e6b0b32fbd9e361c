/*
 * List adapter base for settings rows held in an ArrayList of ItemSetting, where a null list
 * counts as empty. Subclasses supply the row views and report clicks through SettingsCallback as
 * an id with a float value.
 */
package com.soltarix.android.nativemenu.structure;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class AbsSettingsAdapter extends BaseAdapter {
	private ArrayList<ItemSetting> mList;
	protected SettingsCallback mCallback;
	protected final Context mContext;
	
	
	public AbsSettingsAdapter(Context c, ArrayList<ItemSetting> list) {
		this.mContext = c;
		this.mList = list;
	}
	
	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public ItemSetting getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the item's own id, or 0 when there is no list.
		ItemSetting item = getItem(position);
		return item == null ? 0 : item.id;
	}

	/**
	 * Uses exact float comparison and returns the first index equal to selected, or -1 if none is.
	 * For example, 0.5 in {0.25, 0.5, 1} gives 1.
	 */
	protected int searchIndex(float selected, float[] array) {
		for (int i = 0; i != array.length; ++i) {
			if (array[i] == selected)
				return i;
		}
		
		return -1;
	}
	
	public void setCallback(SettingsCallback callback) {
		mCallback = callback;
	}

	/**
	 * Stores the given list reference itself and refreshes any attached view.
	 */
	public void setList(ArrayList<ItemSetting> list) {
		mList = list;
		
		notifyDataSetChanged();
	}

	
	
	public interface SettingsCallback {
		void onClick(int id, float value);
		void onLearnMoreAboutAnalytics();
	}
}
