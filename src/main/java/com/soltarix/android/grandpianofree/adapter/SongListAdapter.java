/*
 * Supplies list rows for InstrumentInfo songs, each showing a preview toggle button, the title and
 * a right-aligned duration. A row's views are built once and then reused through a ViewHolder kept
 * in the row's tag. Taps go to the Listener rather than being handled here: the preview button
 * selects the song and requests the opposite preview mode, and a tap on the duration requests a
 * switch between musical and absolute durations. The owner sets items, previewEnabled, selectedId
 * and showFirstLine, and changes to them show only when rows are bound again.
 */
package com.soltarix.android.grandpianofree.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.core.InstrumentInfo;
import com.soltarix.android.grandpianofree.widget.ControlListener;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.grandpianofree.widget.GPControlText;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.ScreenScaler;

import java.util.ArrayList;

public final class SongListAdapter extends BaseAdapter implements ControlListener{


    /*
     * Embedded class --------------------------------------------------------
     */
    final class ViewHolder{
    	public RelativeLayout row;
		public GPControlButton previewButton;
		public GPControlText titleText;
		public GPControlText subtitleText;
    }

    /**
     * Listeners
     */
    public interface Listener{
    	void selectSong(long id);
    	void setPreviewMode(int mode);
		void setAlternateText(boolean text);
    	
    }

    
    /**
     * Instance fields
     */
    private Context context;
    /**
     * A null list counts as empty: getCount returns 0 and getItemAt returns null.
     */
    public ArrayList<InstrumentInfo> items;
    private Listener listener;
	public boolean previewEnabled;
	/**
	 * Compared with each item's id when a row is bound; the default of -1 lights no button unless
	 * an item has id -1.
	 */
	public float selectedId = -1;
	public boolean showFirstLine;

    public SongListAdapter(Context c, Listener l) {
        context = c;
        items = null;
        listener = l;
    }
    
    @Override
    public int getCount() {
        return items == null ? 0:items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Needs items to be non-null, unlike getCount.
        return items.get(position).id;
    }

    /**
     * Ids used by the RelativeLayout rules that place the title between the button and the
     * duration text.
     */
    static final int ID_PREVIEW_BUTTON = 2000;
    static final int ID_TEXT_ALTERNATE = 1000;
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View group = null;
        // Only a new row builds its views; a recycled row gets its holder back from the tag set
        // below, so every row built here must carry that tag.
        if(convertView==null){

        	//root layout
        	RelativeLayout layout = new RelativeLayout(context);
    		layout.setPadding((int)(0 * ScreenScaler.instance.getScale()), 0, (int)(50 * ScreenScaler.instance.getScale()), 0);
        	// The row height is 58 scaled units, for example 87 px at scale 1.5, which matches the
        	// button height.
        	AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(int)(58 * ScreenScaler.instance.getScale()));
        	layout.setLayoutParams(lp);
        	holder = new ViewHolder();
        	holder.row = layout;
        	
        	//preview layout
        	GPControlButton button = new GPControlButton(context);
        	button.setId(ID_PREVIEW_BUTTON);
    		button.setFaceImage(R.drawable.song_preview_off,0);
    		button.setFaceImage(R.drawable.song_preview_on,1);
    		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams((int)(116 * ScreenScaler.instance.getScale()), (int)(58 * ScreenScaler.instance.getScale()));
    		button.setLayoutParams(buttonParams);
    		layout.addView(button);
    		holder.previewButton = button;

    		GPControlText subtitle = new GPControlText(context);
    		subtitle.setId(ID_TEXT_ALTERNATE);
    		subtitle.setTypeface(null, Typeface.BOLD);
    		subtitle.setTextSize(ScreenScaler.instance.scaleDp(28));
    		subtitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    		RelativeLayout.LayoutParams lpSubtitle = new RelativeLayout.LayoutParams((int)(100 * ScreenScaler.instance.getScale()), ViewGroup.LayoutParams.MATCH_PARENT);
    		lpSubtitle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		subtitle.setLayoutParams(lpSubtitle);
    		// The adapter itself listens to every row's duration text, so its onClick handles
    		// duration taps for all rows.
    		subtitle.setListener(this);
    		layout.addView(subtitle);
    		holder.subtitleText = subtitle;

    		GPControlText text = new GPControlText(context);
    		text.setTextSize(ScreenScaler.instance.scaleDp(28));
    		text.setGravity(Gravity.CENTER_VERTICAL);
    		text.setTypeface(null, Typeface.BOLD);
    		RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
    		// The title fills the space to the right of the button and to the left of the
    		// duration; this relies on the ids set on both views above.
    		lpText.addRule(RelativeLayout.LEFT_OF, subtitle.getId());
    		lpText.addRule(RelativeLayout.RIGHT_OF, button.getId());
    		text.setLayoutParams(lpText);
    		layout.addView(text);
    		holder.titleText = text;


    		layout.setTag(holder);
    		group = layout;
        }else{
        	group = convertView;
        	holder = (ViewHolder) group.getTag();
        }

        final InstrumentInfo info = getItemAt(position);

        	holder.titleText.setText(info.title);
        	// When showFirstLine is true the row shows musicalDuration, otherwise
        	// absoluteDuration.
        	String subtitleText = showFirstLine?info.musicalDuration:info.absoluteDuration;
        	holder.subtitleText.setText(subtitleText);
        	// The button shows on only when previewing is enabled and this row's id equals
        	// selectedId.
        	boolean state = (previewEnabled && info.id == selectedId);
        	holder.previewButton.setControlValue(state);
        	// A new click listener is set on every bind, so the closure holds the current row's
        	// info rather than the one a recycled view showed before.
        	holder.previewButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if(listener!=null){
    					GPControlButton button = (GPControlButton) v;
    					listener.selectSong(info.id);
    					// The selection is sent first, then the opposite of the button's value: a
    					// value of 0 gives (0+1)%2 = 1, and a value of 1 gives 0.
    					listener.setPreviewMode((int)((button.getControlValue()+1)%2));
    				}
    			}
    		});

        return group;

    }
    
    @Override
    public void onTouch2( View v, MotionEvent m){

    }

	@Override
	public void onClick(View v) {
		// Sends the flipped flag but leaves showFirstLine itself unchanged here.
		if(listener!=null)
			listener.setAlternateText(!showFirstLine);
	}
	
	/**
	 * Returns null when items is unset; getCount then reports 0, so getView is not asked for rows.
	 */
	private InstrumentInfo getItemAt(int position){
    	if(items == null) return null;
    	return items.get(position);
    }


}
