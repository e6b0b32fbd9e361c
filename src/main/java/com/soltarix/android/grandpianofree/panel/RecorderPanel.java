/*
 * Builds the recorder screen as a RelativeLayout as wide as the short side, with a bottom margin
 * derived from viewScale. Views are added back to front: a full-size background, a player strip
 * pinned to the bottom, and a ListView that fills the space between a 58-unit top band and the
 * strip. The list's bottom margin reads the strip's height, so the strip's layout params must be
 * set before the list is configured.
 */
package com.soltarix.android.grandpianofree.panel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.support.ResourceLookup;
import com.soltarix.android.grandpianofree.widget.ControlListener;
import com.soltarix.android.grandpianofree.widget.ImageControl;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.ScreenScaler;

public final class RecorderPanel extends PanelBase {

    public RelativeLayout container;
    public RelativeLayout.LayoutParams containerParams;

    private ImageControl background;
    private ImageControl playerStrip;
    public ControlListener listener;

    public ListView recorderList;

    public static RecorderPanel create(Context ctx, ControlListener listener, float viewScale) {

        RecorderPanel p = new RecorderPanel();

        p.context = ctx;
        p.container = new RelativeLayout(ctx);
        p.containerParams = new RelativeLayout.LayoutParams((int)ScreenScaler.instance.getShortSideScaled(), RelativeLayout.LayoutParams.MATCH_PARENT);
        // Takes the smaller of the two conversions of 324, subtracts 56 scaled units and
        // multiplies both by viewScale. If both conversions give 324 and viewScale is 1, the
        // margin is 268, and the int cast truncates fractions.
        float margin = Math.min(scaleToPixels(324), ScreenScaler.instance.toPixels(324)) * viewScale;
        margin = margin - scaleToPixels(56) * viewScale;
        p.containerParams.setMargins(0, 0, 0, (int)margin);

        p.container.setLayoutParams(p.containerParams);

        p.listener = listener;

        // The short side is truncated to int before dividing.
        float scaleFactor = (int)ScreenScaler.instance.getShortSideScaled()/1136f;

        p.background = new ImageControl(p.container.getContext());
        p.background.setBackgroundResource(R.drawable.recorder_background);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ScreenScaler.instance.getShortSideScaled(), RelativeLayout.LayoutParams.MATCH_PARENT);
        p.background.setLayoutParams(params);
        p.container.addView(p.background);


        // STRIP
        p.playerStrip = new ImageControl(p.container.getContext());
        // The fixed id lets RelativeLayout rules refer to the strip.
        p.playerStrip.setId(10203);
        p.playerStrip.setFaceImage(ResourceLookup.getIconResId("player_strip"), 0);
        RelativeLayout.LayoutParams params2 =
                new RelativeLayout.LayoutParams((int)ScreenScaler.instance.getShortSideScaled(), Math.round(123*scaleFactor));

        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.playerStrip.setLayoutParams(params2);
        p.container.addView(p.playerStrip);
        p.playerStrip.setVisibility(View.VISIBLE);

        p.recorderList = new ListView(p.container.getContext());
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // getLayoutParams().height returns the fixed pixel height set above, not a MATCH_PARENT
        // constant, so the list stops exactly at the strip's top edge.
        params3.setMargins(0, scaleToPixels(58), 0, p.playerStrip.getLayoutParams().height);
        Drawable divider = p.context.getResources().getDrawable(R.drawable.divider_drawable);
        p.recorderList.setDivider(divider);
        // Clamped to at least 1 pixel so the divider stays visible when scaling would round it to
        // 0.
        p.recorderList.setDividerHeight(Math.max(1, scaleToPixels(1)));
        p.recorderList.setLayoutParams(params3);

        p.container.addView(p.recorderList);

        return p;
    }

}
