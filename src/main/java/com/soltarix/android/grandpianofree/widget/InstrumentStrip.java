/*
 * A horizontal scroller of instrument views. It scales each item by its distance from the screen
 * center, keeps images loaded only around the visible range, and snaps to the nearest item when
 * scrolling stops. Each scroll change records a time and sets a pending flag. Each tick then
 * either keeps driving toward a target instrument or, once two ticks see the same scroll time,
 * picks the closest item. setSelectedInstrument notifies the selectionListener, while
 * setSelectedParam only marks items by their param.
 */
package com.soltarix.android.grandpianofree.widget;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.soltarix.android.grandpianofree.support.StoragePaths;
import com.soltarix.android.store.StoreManager;
import com.soltarix.android.utils.CountdownTimer;
import com.soltarix.android.utils.ScreenScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public final class InstrumentStrip
extends HorizontalScrollView
implements CountdownTimer.TickListener {
	
	public static int NO_POSITION = -1;
	
	private static float SCALE_FALLOFF = 0.85f;
    private static int SCALE_EXPONENT = 4;
    
    /**
     * Time of the latest scroll change and the scroll time seen on the previous tick; onTick
     * treats the scroll as stopped when the two match.
     */
    private long scrollTime;
	private long lastTickTime;
	private boolean scrollPending;
    private boolean scrollingLeft;
	/**
	 * Half the long screen side. It is the container padding on each side and the offset from
	 * scrollX to the screen center line.
	 */
	private int halfWidth;
    
    private int firstVisible;
    private int lastVisible;	
	
	/**
	 * The instrument being driven to the center; onLayout and onTick keep re-scrolling toward it
	 * until it is reached.
	 */
	private InstrumentView targetInstrument;
	private InstrumentView selectedInstrument;
	private boolean selectOnScrollStop = false;
	
	public Context context;
	public InstrumentView centerInstrument;
	public int selectedParam = NO_POSITION;
	public LinearLayout container;
	public boolean autoScroll;
	public ArrayList<InstrumentView> instruments;
	private boolean smoothScroll;
	
	public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
        	InstrumentView selected = (InstrumentView)v;
        	if(selected != InstrumentStrip.this.selectedInstrument){
        		InstrumentStrip.this.setSelectedInstrument(selected);
        	} else {
        		// If the same instrument is selected, only scroll to it.
            	InstrumentStrip.this.scrollToInstrument(selected, true);
        	}
        }
	};
	
	public InstrumentStrip(final Context context) {
		super(context);
		this.context = context;
		
		halfWidth = (int)(ScreenScaler.instance.getLongSideScaled() / 2.0f);
		
		container = new LinearLayout(context);
		// Padding of half a screen on each side lets even the first and last items scroll to the
		// center line.
		container.setPadding(halfWidth, 0, halfWidth, 0);
		addView(container);
		
		instruments = new ArrayList<InstrumentView>();
		
        setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		setHorizontalScrollBarEnabled(true);
        setScrollbarFadingEnabled(false);
        setHorizontalScrollBarEnabled(true);
        setHorizontalFadingEdgeEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
        refreshAlphas();
	}
	
	private void updateScales(int scrollX, int lastX){
		int center = halfWidth + getScrollX();
		// scrollingLeft holds when the position grows, and it decides how many extra items
		// updateVisibleRange loads on each side.
		scrollingLeft = scrollX >= lastX;
        
        for(int i=0; i < instruments.size(); i++) {
        	final InstrumentView instrument = instruments.get(i);
        	View nearInstrument = null;
        	float middle = Math.abs(center - (int)(instrument.getX() + instrument.getMeasuredWidth() / 2));
        	// When one of items 0 and 1 is visible, the other takes its distance, so the pair
        	// scales together; updateAvailability shows only one of them.
        	if(i == 0 && instruments.get(1).getVisibility() == View.VISIBLE){
        		nearInstrument = instruments.get(1);
        		middle = Math.abs(center - (int)(nearInstrument.getX() + nearInstrument.getMeasuredWidth() / 2));
        	} else if(i == 1 && instruments.get(0).getVisibility() == View.VISIBLE){
        		nearInstrument = instruments.get(0);
        		middle = Math.abs(center - (int)(nearInstrument.getX() + nearInstrument.getMeasuredWidth() / 2));
        	}
        	
        	// Calculate a 'falloff' scale based on distance from center
        	if(middle < halfWidth + instrument.getMeasuredWidth() / 2){
        		// With d = middle/halfWidth, the base is (1 - d) + 0.85d = 1 - 0.15d, raised to
        		// the 4th power: 1 at the center and about 0.52 at d = 1. Items farther out keep
        		// whatever scale they had before.
        		float a = middle/(-halfWidth);
        		float b = (middle-halfWidth)/(-halfWidth);
        		float scale = (float)Math.pow(b - a*SCALE_FALLOFF, SCALE_EXPONENT);
        		instrument.setScaleX(scale);
        		instrument.setScaleY(scale);
        		
        		
        	}
        }
        
        updateVisibleRange(scrollX);
        refreshAlphas();
	}
	
	private void scrollToTarget(){
		InstrumentView instrument = this.targetInstrument;
		// scrollX plus halfWidth is the screen center, so this scroll position puts the target's
		// center on the center line.
		int scrollTo = (int)(instrument.getX() + instrument.getMeasuredWidth() / 2) - halfWidth;
		if(smoothScroll)
			this.smoothScrollTo(scrollTo, 0);
		else
			this.scrollTo(scrollTo, 0);
	}
	
	public final void refreshAlphas(){
		for(InstrumentView instrument : instruments){
			// Items that the StoreManager reports as locked are drawn at half opacity.
			instrument.setAlpha(StoreManager.instance.isUnlocked(instrument.getInAppCode()) ? 1f : 0.5f);
		}
	}
	
	/**
	 * Matches by param, not by index; each match becomes the center item and is scrolled to, so
	 * with duplicate params the last match wins.
	 */
	public final void selectByCenter(float select){
		for(InstrumentView instrument : this.instruments) {
        	if(instrument.getParam() == select){
        		this.centerInstrument = instrument;
        		this.scrollToInstrument(instrument, this.smoothScroll);
        	}
        }
	}
	
	public final void setSelectedParam(int param){
		// Read before the update, so the recentering below is smooth only when something was
		// already selected; a first selection jumps.
		boolean hadSelection = selectedParam != NO_POSITION;
		if(selectedParam != param){
			for(InstrumentView instrument : instruments) {
	        	if(instrument.getParam() == param){
	        		if(this.selectedParam != NO_POSITION && this.selectedParam < instruments.size()){
	        			instruments.get(this.selectedParam).deselect();
	        		}
	        		if(this.selectedInstrument != null)
	        			this.selectedInstrument.deselect();
	        		instrument.select();
	        		this.selectedInstrument = instrument;
	        	} else {
	        		instrument.deselect();
	        	}
	        }
		}
		
		this.selectedParam = param;
		// Passing NO_POSITION also drops the selectedInstrument reference.
		if(this.selectedParam == InstrumentStrip.NO_POSITION){
			this.selectedInstrument = null;
		}
		
		if(this.centerInstrument != null){
			this.scrollToInstrument(this.centerInstrument, hadSelection);
		}
	}
	
	
	/**
	 * Records the target so that onLayout and onTick keep correcting until the item is centered.
	 * Without smoothing, it calls onScrollChanged directly with the target position. That updates
	 * scales and the visible range but doesn't move the view; the jump itself comes from
	 * scrollToTarget on the next layout or tick.
	 */
	public final void scrollToInstrument(InstrumentView instrument, boolean smooth){
		this.smoothScroll = smooth;
		this.targetInstrument = instrument;
		int scrollTo = (int)(instrument.getX() + instrument.getMeasuredWidth() / 2) - halfWidth;
		if(smoothScroll)
			this.smoothScrollTo(scrollTo, 0);
		else
			this.onScrollChanged(scrollTo, 0, getScrollX(), 0);
	}
	
	public final void updateAvailability(){
		StoragePaths storagePaths = new StoragePaths(context);
		/* This code is for the purpose of Rhodes */
		for(int i=0; i < instruments.size(); i++) {
        	InstrumentView instrument = instruments.get(i);
        	// Items 0 and 1 exclude each other: item 1 is shown when "Rhodes NEW.stt" exists in
        	// the instrument directory, and item 0 otherwise; other items keep their visibility.
        	if(i == 0 || i == 1){
        		int visibility = View.GONE;
	        	String instDir = storagePaths.getInstDir();
	        	File f = new File(instDir+"/" + "Rhodes NEW.stt");
	        	if(f.exists()){
	        		if(i == 1) visibility = View.VISIBLE;
	        	} else {
	        		if(i == 0) visibility = View.VISIBLE;
	        	}
	        	instrument.setVisibility(visibility);
        	}
        }
	}
	
	public final void updateVisibleRange(final int scrollX){
		float offset = 10f; //Compensate for inaccuracy in pixel precision
		// Each item is a fifth of the long side wide and the items start after the container's
		// halfWidth padding, so this is the index of the first item on screen; offset 10 keeps a
		// position just short of a boundary from rounding down.
		int desiredFirst = (int)((scrollX+offset-halfWidth)/(ScreenScaler.instance.getLongSideScaled()/5.0f));
		// The last index lies one long side further on, so about five items span the screen. For
		// example, with long side 1000, halfWidth 500 and scrollX 700, first is 210/200 = 1 and
		// last is 1210/200 = 6.
		int desiredLast = (int)((scrollX+offset-halfWidth+ScreenScaler.instance.getLongSideScaled())/(ScreenScaler.instance.getLongSideScaled()/5.0f));
		if(desiredFirst != firstVisible || desiredLast != lastVisible){
			// Loads the union of the old and new ranges plus buffers: two extra items on each
			// side, or, when scrollingLeft, one before the start and none past the end. Every
			// other item releases its images.
			int preBuffer = scrollingLeft ? 0 : 2;
			int postBuffer = scrollingLeft ? 1 : 2;
			int alteredFirst = Math.max(0, Math.min(firstVisible, desiredFirst) - postBuffer);
			int alteredLast = Math.min(instruments.size()-1, Math.max(lastVisible, desiredLast) + preBuffer);
			for(int i=0; i < instruments.size(); i++){
				if(i >= alteredFirst && i <= alteredLast){
					instruments.get(i).loadImages();
				} else {
					instruments.get(i).releaseImages();
				}
			}
			firstVisible = desiredFirst;
			lastVisible = desiredLast;
		}
	}
	
	public final float getSelectCenter(){
		 return (centerInstrument == null) ? -1 : centerInstrument.getParam();
	}
	
	public final InstrumentView getSelectedInstrument(){
		return this.selectedInstrument;
	}
	
	public interface SelectionListener {
        public void onInstrumentSelected(InstrumentView selected);
	}
	
	/**
	 * Called only from setSelectedInstrument, which runs on a tap on a new item and on a scroll
	 * stop when selectOnScrollStop is set.
	 */
	public SelectionListener selectionListener;
	
	@Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // If the target view moves during layout, scroll again.
        if(targetInstrument != null){
        	scrollToTarget();
        }
    }
	
	@Override
	protected final void onScrollChanged(int newL, int newT, int oldL, int oldT) {
        this.scrollTime = new Date().getTime();
        this.scrollPending = true;
        
        updateScales(newL, oldL);
        
        super.onScrollChanged(newL, newT, oldL, oldT);
    }
	
	@Override
	public final void onTick() {
		if(this.targetInstrument != null){
			// Uses the same center position as scrollToTarget; while the strip is off target, the
			// scroll is re-issued on every tick and snapping waits.
			int target = (int)(targetInstrument.getX() + targetInstrument.getMeasuredWidth() / 2) - halfWidth;
			if(getScrollX() != target && target != -1){
				scrollToTarget();
			} else if(target != 0 && getScrollX() == target){
				this.targetInstrument = null;
			}
			return;
		}
        if(scrollPending){
            // Two ticks in a row with the same scrollTime mean no scroll change came in between;
            // otherwise this tick remembers the time and checks again on the next tick.
            if(this.lastTickTime - this.scrollTime == 0) {
                InstrumentView closest = null;
                // An item counts as closest only if its center lies within 1000 px of the screen
                // center.
                int closestDistance = 1000;
                for(int i=0; i < instruments.size(); i++) {
                	InstrumentView instrument = instruments.get(i);
                	float distance = Math.abs(this.halfWidth + getScrollX() - (int)(instrument.getX() + instrument.getMeasuredWidth() / 2));
                	if(distance < closestDistance){
                		closestDistance = (int)distance;
                		closest = instrument;
                	}
                }
                
                if(closest != null){
                	// With selectOnScrollStop set and a different item centered, the stop selects
                	// that item and notifies the listener; otherwise the strip just snaps smoothly
                	// to the closest item.
                	if(this.selectOnScrollStop && closest != this.centerInstrument)
                		setSelectedInstrument(closest);	
                	else
                		scrollToInstrument(closest, true);
                	this.centerInstrument = closest;
                }
                
                this.scrollPending = false;
            } else {
                this.lastTickTime = scrollTime;
            }
        }
    }
	
	/**
	 * Deselects the previous item and makes the new one both the selected and the center item;
	 * this method itself doesn't call select() on it or scroll to it.
	 */
	public final void setSelectedInstrument(InstrumentView instrument){
		if(selectedInstrument != null)
			selectedInstrument.deselect();
		selectedInstrument = centerInstrument = instrument;
		if(selectionListener != null){
			selectionListener.onInstrumentSelected(instrument);
		}
	}
	
}
