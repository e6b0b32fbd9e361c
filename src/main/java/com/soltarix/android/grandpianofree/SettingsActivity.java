/*
 * Settings screen for the level slider, the key labels toggle and the auto sleep toggle, with each
 * value stored in MainApp's AppPreferences. A slider change goes to the engine as parameter 220,
 * or, when launchFromSapaDevice is set, is applied and stored right away. The engine's reply with
 * id 221 updates the slider and text and stores the value. The screen listens to the engine only
 * between onResume and onPause.
 */
package com.soltarix.android.grandpianofree;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.core.AppEngine;
import com.soltarix.android.grandpianofree.core.CoreBridge;
import com.soltarix.android.grandpianofree.panel.VelocityCurvePanel;
import com.soltarix.android.grandpianofree.widget.ControlListener;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.grandpianofree.widget.GPControlText;
import com.soltarix.android.grandpianofree.widget.SliderView;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.nativemenu.LocaleStrings;
import com.soltarix.android.nativemenu.structure.AbsBaseActivity;

/** The Class SettingsActivity. */
public class SettingsActivity extends AbsBaseActivity implements AppEngine.EngineWrapperListener, ControlListener,
        SliderView.LevelListener
{
    private VelocityCurvePanel settingsViews;

    /**
     * Truncates the level and shows it as a fraction of 100: 73.9 becomes 73, the slider gets
     * 0.73, and 73 is shown and saved.
     */
    private void setVolumeLevel(float level)
    {
        int value = (int) level;
        float normalized = ((float) value) / 100f;
        settingsViews.velocityCurveView.setLevelValue(normalized);
        settingsViews.valueText.setText(String.valueOf(value));
        MainApp.getInstance().settings.setVelocityCurve(value);
    }

    @Override
    public final void onLevelChanged(float value)
    {
        // Slider values are scaled by 100 and truncated, so 0.735 gives 73. On the engine path the
        // level is not saved here; onUpdateParameters saves it when id 221 comes back.
        int newValue = (int) (value * 100f);

        boolean launchFromSapaDevice = CoreBridge.getInstance().isLaunchFromSapaDevice();

        if(launchFromSapaDevice)
        {
            setVolumeLevel(newValue);
        }
        else
        {
            MainApp.getInstance().getEngine();
            AppEngine.sendParameter(220, newValue, 0f);
        }
    }

    @Override
    public final void onTouch2(View view, MotionEvent event)
    {
        //  ignore
    }

    @Override
    public void onClick(View view)
    {
        if(view.equals(settingsViews.keyLabelsButton))
        {
            // update the setting text and change button style
            int value = (int) ((settingsViews.keyLabelsButton.getControlValue() + 1) % 2);
            MainApp.getInstance().settings.setLabelsMode(value);
            settingsViews.keyLabelsButton.setControlValue(value);
        }
        else
        {
            if(view.equals(settingsViews.autoSleepButton))
            {
                // update the setting text and change button style
                int value = (int) ((settingsViews.autoSleepButton.getControlValue() + 1) % 2);
                // Stored as a boolean; MainActivity.setupViews reads it to set keep-screen-on.
                MainApp.getInstance().settings.saveAutoSleep(value == 1);
                settingsViews.autoSleepButton.setControlValue(value);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflated without a parent so the action bar is attached before it becomes the content
        // view.
        RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_settings, null);
        attachActionBar(contentView);
        updateTitle(getString(R.string.settings_title));

        setContentView(contentView);

        LinearLayout keyboardSettings = (LinearLayout) contentView.findViewById(R.id.container);

        // The level panel is built in code, full width and wrapped height, and inserted at index
        // 0, before the children from the layout.
        VelocityCurvePanel panel = new VelocityCurvePanel();
        panel.container = new RelativeLayout(this);
        panel.containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        panel.containerParams.setMargins(0, 0, 0, 0);
        panel.container.setLayoutParams(panel.containerParams);
        panel.buildLayout();
        settingsViews = panel;
        settingsViews.velocityCurveView.setListener(this);
        keyboardSettings.addView(settingsViews.container, 0);

        settingsViews.keyLabelsButton = (GPControlButton) contentView.findViewById(R.id.btn_key_labels);
        settingsViews.keyLabelsButton.setListener(this);
        // Face 0 is off and face 1 is on, matching the 0 and 1 control values that onClick
        // toggles.
        settingsViews.keyLabelsButton.setFaceImage(R.drawable.settings_button_off, 0);
        settingsViews.keyLabelsButton.setFaceImage(R.drawable.settings_button_on, 1);
        settingsViews.keyLabelsButton.getLabel().setText(R.string.settings_key_labels_on);
        settingsViews.keyLabelsButton.getLabel().setTextColor(Color.WHITE);
        settingsViews.keyLabelsButton.getLabel().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        settingsViews.keyLabelsButton.getLabel().setGravity(Gravity.CENTER);
        settingsViews.keyLabelsButton.getLabel().setTypeface(null, Typeface.BOLD);
        settingsViews.keyLabelsButton.getLabel().setTextSize(18);

        int labelsMode = MainApp.getInstance().settings.getLabelsMode();
        settingsViews.keyLabelsButton.setControlValue(labelsMode);

        settingsViews.autoSleepButton = (GPControlButton) contentView.findViewById(R.id.btn_auto_sleep);
        settingsViews.autoSleepButton.setListener(this);
        settingsViews.autoSleepButton.setFaceImage(R.drawable.settings_button_off, 0);
        settingsViews.autoSleepButton.setFaceImage(R.drawable.settings_button_on, 1);
        settingsViews.autoSleepButton.getLabel().setText(R.string.settings_auto_sleep_on);
        settingsViews.autoSleepButton.getLabel().setTextColor(Color.WHITE);
        settingsViews.autoSleepButton.getLabel().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        settingsViews.autoSleepButton.getLabel().setGravity(Gravity.CENTER);
        settingsViews.autoSleepButton.getLabel().setTypeface(null, Typeface.BOLD);
        settingsViews.autoSleepButton.getLabel().setTextSize(18);
        // Auto sleep is given its stored boolean here, while key labels get the stored int.
        settingsViews.autoSleepButton.setControlValue(MainApp.getInstance().settings.isAutoSleep());

        // The starting level is shown as setVolumeLevel would show it, but it is not saved again.
        int volume = MainApp.getInstance().settings.getVelocityCurve();
        float normalizedvolume = ((float) volume) / 100f;
        settingsViews.velocityCurveView.setLevelValue(normalizedvolume);
        settingsViews.valueText.setText(String.valueOf(volume));

        settingsViews.versionText = (GPControlText) contentView.findViewById(R.id.txt_version);
        Context context = this.getBaseContext();
        String versionText = LocaleStrings.getVersionLabel(context);
        settingsViews.versionText.setText(versionText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MainApp.getInstance().appController.attachActivity(this);
        // Added here and removed in onPause, so level updates arrive only while this screen is in
        // front.
        MainApp.getInstance().getEngine().addListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MainApp.getInstance().appController.detachActivity(this);
        MainApp.getInstance().getEngine().removeListener(this);
    }

    @Override
    public void onUpdateParameters(int parameterId, float value1, float value2)
    {
        // Only parameter 221 is handled; value1 is the level and value2 is unused.
        if(parameterId == 221)
        {
            setVolumeLevel(value1);
        }
    }

    @Override
    public void onUpdateParameterText(int parameterId, String text)
    {
        //   ignore
    }
}
