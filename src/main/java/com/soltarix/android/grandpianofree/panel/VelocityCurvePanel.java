/*
 * Lays out the velocity-curve settings section inside an existing container. buildLayout requires
 * the container field to be set first and adds a single header RelativeLayout to it. Inside the
 * header, a bold title and a three-line description sit side by side. Below them is a 780-unit
 * slider centered on the screen's long side, with soft and hard labels at its two ends and a
 * numeric readout just to its left. All horizontal positions come from one shared offset, so the
 * labels, readout and slider stay aligned.
 */
package com.soltarix.android.grandpianofree.panel;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.widget.ControlListener;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.grandpianofree.widget.GPControlText;
import com.soltarix.android.grandpianofree.widget.SliderView;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.ScreenScaler;

public final class VelocityCurvePanel extends PanelBase {

    public RelativeLayout container;
    public RelativeLayout.LayoutParams containerParams;

    private RelativeLayout headerLayout;
    public ControlListener listener;

    private GPControlText titleText;
    private GPControlText descriptionText;
    private GPControlText softLabel;
    private GPControlText hardLabel;
    public GPControlText valueText;
    public SliderView velocityCurveView;
    public GPControlText versionText;
    public GPControlButton keyLabelsButton;
    public GPControlButton autoSleepButton;

    /**
     * Calling this before container is assigned fails on the first line. Calling it twice adds a
     * second header, because nothing here checks for an existing one.
     */
    public final void buildLayout() {
        headerLayout = new RelativeLayout(this.container.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerLayout.setId(789);
        headerLayout.setLayoutParams(params);
        this.container.addView(headerLayout);
        headerLayout.setBackgroundResource(R.drawable.settings_underline);
        // 16 dp of padding on every side, converted with the screen density.
        headerLayout.setPadding((int) (ScreenScaler.instance.density * 16.0f), (int) (ScreenScaler.instance.density * 16.0f), (int) (ScreenScaler.instance.density * 16.0f), (int) (ScreenScaler.instance.density * 16.0f));
        titleText = new GPControlText(this.container.getContext());
        titleText.setLayoutParams(new RelativeLayout.LayoutParams(scaleToPixels(300), RelativeLayout.LayoutParams.WRAP_CONTENT));
        titleText.setText(R.string.settings_velocity_curve);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextSize(18.0f);

        headerLayout.addView(titleText);
        descriptionText = new GPControlText(this.container.getContext());
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A 255 dp left margin pushes the description clear of the title. The two views have no
        // relative rules, so this margin alone keeps them from overlapping.
        params.setMargins((int) (ScreenScaler.instance.density * 255.0f), 0, 0, 0);
        descriptionText.setLayoutParams(params);
        descriptionText.setTextSize(14.0f);
        descriptionText.setLines(3);
        descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        descriptionText.setText(R.string.settings_velocity_curve_description);
        headerLayout.addView(descriptionText);
        // Margin that centers the 780-unit slider on the long side. For example, a long side of
        // 2000 pixels at a scale of 1 gives (2000 - 780) / 2 = 610.
        int offset = (int) ((ScreenScaler.instance.getLongSideScaled() - scaleToPixels(780)) / 2.0f);

        softLabel = new GPControlText(this.container.getContext());
        params = new RelativeLayout.LayoutParams(scaleToPixels(100), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(offset, 0, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        softLabel.setLayoutParams(params);
        softLabel.setTextSize(14.0f);
        softLabel.setText(R.string.settings_velocity_curve_soft);
        // Both end labels are raised 90 units.
        softLabel.setTranslationY(scaleToPixels(-90));
        headerLayout.addView(softLabel);
        hardLabel = new GPControlText(this.container.getContext());
        params = new RelativeLayout.LayoutParams(scaleToPixels(100), RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Right-aligned with a right margin of offset, so its right edge lines up with the
        // slider's right end, just as the soft label's left edge lines up with the slider's left
        // end.
        params.setMargins(0, 0, offset, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        hardLabel.setLayoutParams(params);
        hardLabel.setGravity(Gravity.RIGHT);
        hardLabel.setTextSize(14.0f);
        hardLabel.setText(R.string.settings_velocity_curve_hard);
        hardLabel.setTranslationY(scaleToPixels(-90));
        headerLayout.addView(hardLabel);
        valueText = new GPControlText(this.container.getContext());
        params = new RelativeLayout.LayoutParams(scaleToPixels(100), scaleToPixels(66));
        // A left margin of offset - 120 makes the 100-wide box end 20 units before the slider.
        // Right gravity keeps the number against that gap. The box shares the slider's 150-unit
        // top margin and 66-unit height.
        params.setMargins(offset - scaleToPixels(120), scaleToPixels(150), 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        valueText.setLayoutParams(params);
        valueText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        valueText.setTextSize(14.0f);
        // Shows 100 until other code updates it.
        valueText.setText("100");
        headerLayout.addView(valueText);
        velocityCurveView = new SliderView(this.container.getContext());
        params = new RelativeLayout.LayoutParams(scaleToPixels(780), scaleToPixels(66));
        params.setMargins(offset, scaleToPixels(150), offset, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        velocityCurveView.setLayoutParams(params);
        headerLayout.addView(velocityCurveView);
    }

}
