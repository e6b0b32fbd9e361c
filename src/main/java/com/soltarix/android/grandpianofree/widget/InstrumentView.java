/*
 * One strip item: a relative layout with a spotlight image at the bottom and a label image and
 * large artwork placed above it, all sized from the screen scale. select and deselect toggle the
 * spotlight and the label's white tint. loadImages and releaseImages decode and drop the three
 * bitmaps, which lets InstrumentStrip keep images only for nearby items. The constructor copies
 * the id, store code, title and image resources from the instrument info.
 */
package com.soltarix.android.grandpianofree.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.soltarix.android.gallery.BitmapLoader;
import com.soltarix.android.gallery.RecyclingBitmapDrawable;
import com.soltarix.android.gallery.RecyclingImageView;
import com.soltarix.android.grandpianofree.core.InstrumentInfo;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.ScreenScaler;

public final class InstrumentView extends RelativeLayout {
    
    public InstrumentView(final Context context, InstrumentInfo instrumentEntry) {
        super(context, null);
        
        param = instrumentEntry.id;
        inAppCode = instrumentEntry.inAppCode;
        pianoName = instrumentEntry.title;
        spotlightId = R.drawable.instrument_spotlight;
        thumbnailId = instrumentEntry.labelResId;
        artworkId = instrumentEntry.imageResId;
        missingImageId = R.drawable.gallery_missing_image;
            
        spotlight = new RecyclingImageView(context);
        // The fixed id 200 is what the label and artwork ABOVE rules refer to.
        spotlight.setId(200);
        RelativeLayout.LayoutParams spotlightParameters = 
                new RelativeLayout.LayoutParams(dpToPx(180), dpToPx(44));
        spotlightParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        spotlightParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        spotlight.setVisibility(INVISIBLE);
        spotlight.setLayoutParams(spotlightParameters);
        addView(spotlight);
        
        thumbnail = new RecyclingImageView(context);
        thumbnail.setId(100);
        // A white filter is the unselected look; select() swaps it for a transparent filter that
        // leaves the label's own colors.
        thumbnail.setColorFilter(Color.WHITE);
        
        RelativeLayout.LayoutParams textParameters = 
                new RelativeLayout.LayoutParams(dpToPx(242), dpToPx(36));
        textParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textParameters.addRule(RelativeLayout.ABOVE, 200);
        // Moves the label down by half its 36 dp height, so it sits partly over the top of the
        // spotlight.
        thumbnail.setTranslationY(dpToPx(36)/2);
        thumbnail.setLayoutParams(textParameters);
        addView(thumbnail);
        
        artwork = new RecyclingImageView(context);
        addView(artwork);
        
        // addView gave the artwork default params, which are RelativeLayout params because this is
        // the parent, so they are edited in place.
        RelativeLayout.LayoutParams artworkParameters = (RelativeLayout.LayoutParams) artwork.getLayoutParams();
        artworkParameters.width = InstrumentView.getViewWidth();
        artworkParameters.height = LayoutParams.MATCH_PARENT;
        artworkParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        artworkParameters.addRule(RelativeLayout.ABOVE, 200);
        artwork.setLayoutParams(artworkParameters);
        // The artwork is drawn 30% larger than its slot without changing its layout size.
        artwork.setScaleX(1.3f);
        artwork.setScaleY(1.3f);
        
        ScreenScaler.instance.computeDefaultScale();
        
        // Each item is a fifth of the long screen side wide, the same width
        // InstrumentStrip.updateVisibleRange divides by.
        RelativeLayout.LayoutParams viewParameters = new RelativeLayout.LayoutParams(InstrumentView.getViewWidth(), LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(viewParameters);
    }
    
    private static int getViewWidth() {
        return (int) (ScreenScaler.instance.getLongSideScaled() / 5.0f);
    }
    
    /**
     * Multiplies by the ScreenScaler factor and truncates: 180 dp at scale 1.5 gives 270 px.
     */
    private static int dpToPx(float dp) {
        return (int) (ScreenScaler.instance.getScale() * dp);
    }
    
    public final void select(){
        selected = true;
        spotlight.setVisibility(VISIBLE);
        thumbnail.setColorFilter(Color.TRANSPARENT);
    }
    
    public final void deselect() {
        selected = false;
        thumbnail.setColorFilter(Color.WHITE);
        spotlight.setVisibility(INVISIBLE);
    }
    
    @Override
    public final boolean isSelected(){
        return selected;
    }
    
    /**
     * The loaded flag makes repeated calls from the strip's visible-range pass cost nothing; null
     * drawables drop the views' references to the bitmaps.
     */
    public final void releaseImages(){
    	if(loaded){
	    	spotlight.setImageDrawable(null);
		    thumbnail.setImageDrawable(null);
		    artwork.setImageDrawable(null);
		    loaded = false;
    	}
    }
    
    /**
     * Each image falls back to the missing-image resource when decoding returns null. The artwork
     * goes through BitmapLoader with the item width as both bounds, while the spotlight and label
     * are decoded at their full resource size.
     */
    public final void loadImages(){
    	if(!loaded){
		    Bitmap spotlightImage = BitmapFactory.decodeResource(getResources(), this.spotlightId);
		    if(spotlightImage == null){
	            spotlightImage = BitmapFactory.decodeResource(getResources(), this.missingImageId);
		    }
		    spotlight.setImageDrawable(new RecyclingBitmapDrawable(getResources(), spotlightImage));
		    
		    Bitmap thumbnailImage = BitmapFactory.decodeResource(getResources(), this.thumbnailId);
		    if(thumbnailImage == null){
	            thumbnailImage = BitmapFactory.decodeResource(getResources(), this.missingImageId);
		    }
		    thumbnail.setImageDrawable(new RecyclingBitmapDrawable(getResources(), thumbnailImage));
		          
		    Context context = this.getContext();
	        Bitmap artworkImage = BitmapLoader.loadResourceBitmap(context, artworkId, InstrumentView.getViewWidth(), InstrumentView.getViewWidth());
		    if(artworkImage == null){
	            artworkImage = BitmapFactory.decodeResource(getResources(), this.missingImageId);
		    }
		    artwork.setImageDrawable(new RecyclingBitmapDrawable(getResources(), artworkImage));
		    loaded = true;
    	}
    }
    
    public final String getInAppCode(){
        return inAppCode;
    }
    
    /**
     * Only the artwork height changes, and requestLayout applies it.
     */
    public final void setMaxImageHeight(int max){
        artwork.getLayoutParams().height = max;
        requestLayout();
    }
    
    public final String getPianoName(){
        return pianoName;
    }
    
    /**
     * The instrument id that InstrumentStrip.setSelectedParam and selectByCenter match against.
     */
    public final int getParam(){
        return param;
    }
    
    
    private RecyclingImageView spotlight;
    private RecyclingImageView thumbnail;
    private RecyclingImageView artwork;
    /**
     * isSelected reports this flag in place of the View's own selection state.
     */
    private boolean selected = false;
    /**
     * True while the three drawables are set, which keeps loadImages and releaseImages from
     * repeating work.
     */
    private boolean loaded;
    
    private String inAppCode;
    private int spotlightId;
    private int thumbnailId;
    private int artworkId;
    private int param;
    private int missingImageId;
    
    private String pianoName;
}
