/*
 * Builds the play screen as a RelativeLayout and reacts to engine and bridge callbacks. init fills
 * the layout with a full-size overlay frame, a mode panel and a hidden parameter text. A bridge
 * value change on parameter 2000 picks a fragment by its float value and swaps it into the overlay
 * frame, using the activity held by the app controller. Engine text updates with id 0 reveal the
 * parameter text. init must run before any callback, setPlugin or destroy, since all of them use
 * the views it creates.
 */
package com.soltarix.android.grandpianofree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.soltarix.android.dialog.DialogConfig;
import com.soltarix.android.grandpianofree.control.DialogFactory;
import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.fragments.BaseFragment;
import com.soltarix.android.grandpianofree.fragments.EditFragment;
import com.soltarix.android.grandpianofree.fragments.MetronomeFragment;
import com.soltarix.android.grandpianofree.fragments.PianoFragment;
import com.soltarix.android.grandpianofree.fragments.SongListFragment;
import com.soltarix.android.grandpianofree.panels.ModePanel;
import com.soltarix.android.grandpianofree.widget.GPControlText;
import com.soltarix.android.utils.ScreenScaler;

public final class PlayLayout extends RelativeLayout implements
		AppEngine.EngineWrapperListener, CoreBridge.EventListener{

    Context context;
    ModePanel modePanel;
    private FrameLayout overlayFrame;
    private GPControlText parameterText;
    RelativeLayout parentLayout;

    /**
     * Call after construction: the constructor only passes the context up, so context, modePanel,
     * overlayFrame and parameterText stay null until this runs.
     */
    public void init(){
        this.context = getContext();
        setupGUI(this);
    }
    
    public PlayLayout(Context context) {
        super(context);
    }
    
    @Override
    public void onUpdateParameters(int param, float value, float random) {}
        
    @Override
    public void onUpdateParameterText(int id, String text) {
        // Only id 0 is handled and other ids are ignored; once shown, the text stays visible
        // because nothing here hides it again.
        if(id == 0){
            parameterText.setText(text);
            parameterText.setVisibility(View.VISIBLE);
        }
    }


    private void setupGUI(RelativeLayout layout) {
        parentLayout = layout;
        
        overlayFrame = new FrameLayout(this.context);
        // The fixed id lets showFragment address this frame as the fragment container through
        // overlayFrame.getId(). Added first, it is drawn beneath the panel and the text.
        overlayFrame.setId(20500);
        layout.addView(overlayFrame);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        overlayFrame.setLayoutParams(lp);


        modePanel = new ModePanel(context);
        layout.addView(modePanel);

        parameterText = new GPControlText(context);
        parameterText.setTextColor(Color.WHITE);
        parameterText.setVisibility(GONE);
        parameterText.setTextSize(ScreenScaler.instance.scaleDp(25));
        parameterText.setGravity(Gravity.CENTER);
        // Shifts the text right by 600 scaled units, for example 900 px at scale 1.5; with no
        // alignment rules it otherwise sits at the top left.
        parameterText.setTranslationX((int)(600 * ScreenScaler.instance.getScale()));

        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parameterText.setLayoutParams(params);
        layout.addView(parameterText);

    }
    
    /**
     * A float is compared with exact integers, so only the values 2001 to 2004 pick a fragment;
     * anything else, or a missing activity, does nothing. The replace call drops whatever fragment
     * the frame held before.
     */
    void showFragment(float fragType){
    	BaseFragment fragment = null;
    	if(fragType == 2003){
    		fragment = PianoFragment.newInstance();
    	}else if(fragType == 2002){
            fragment = MetronomeFragment.newInstance();
    	}else if(fragType == 2001){
            fragment = EditFragment.newInstance();
        }else if(fragType == 2004){
            fragment = SongListFragment.newInstance();
        }
    	if(fragment != null){
    		Activity activity = getActivity();
    		if(activity != null){
    			getActivity().getFragmentManager().beginTransaction()
    			.replace(overlayFrame.getId(), fragment, "CURRENT_FRAGMENT").commit();
    		}
    	}
    }
    
    /**
     * Needs init to have run, because modePanel is dereferenced here.
     */
    public void destroy(){
        modePanel.detach();
        MainApp.getInstance().getEngine().removeListener(this);
        CoreBridge.getInstance().removeListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
    	super.onLayout(changed, l, t, r, b);
    }
    
	@Override
	public void onValueChanged(int param, float value) {
		// Only parameter 2000 is handled, and its value is the fragment type passed to
		// showFragment.
		switch(param){
			case 2000:
				showFragment(value);
				break;
		}
	}

	/**
	 * Null while no activity is attached to the controller, which showFragment checks.
	 */
	public Activity getActivity() {
		return MainApp.getInstance().appController.getActivity();
	}
	
	public void setPlugin(boolean plugin){
		modePanel.setPlugin(plugin);
	}

	/**
	 * Offers to restore earlier purchases; the answer goes to RestorePurchasesListener.
	 */
	public void showSyncDialog(){
		DialogConfig config = new DialogConfig(103, "Restore purchases",
				"Do you want to restore the purchases made with your account?");
		config.setButtonTexts("Restore", "Not now");
		DialogFactory.showDialog(config, new RestorePurchasesListener(this));
	}
	
}
