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

    private void setVolumeLevel(float level)
    {
        // The value is truncated, not rounded. For example, 73.9 becomes 73, shown as "73" with
        // slider level 0.73.
        int value = (int) level;
        float normalized = ((float) value) / 100f;
        settingsViews.velocityCurveView.setLevelValue(normalized);
        settingsViews.valueText.setText(String.valueOf(value));
        // The stored volume always matches what the screen shows.
        MainApp.getInstance().settings.setVelocityCurve(value);
    }

    @Override
    public final void onLevelChanged(float value)
    {
        // 0.456 becomes 45.6 and is truncated to 45.
        int newValue = (int) (value * 100f);

        boolean launchFromSapaDevice = CoreBridge.getInstance().isLaunchFromSapaDevice();

        // For a Sapa launch the UI and settings update directly. Otherwise the value goes to the
        // engine, and the screen changes only when parameter 221 is reported back.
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
        if(view.equals(settingsViews.auxButton))
        {
            // update the setting text and change button style
            int value = (int) ((settingsViews.auxButton.getControlValue() + 1) % 2);
            MainApp.getInstance().settings.setLabelsMode(value);
            settingsViews.auxButton.setControlValue(value);
        }
        else
        {
            if(view.equals(settingsViews.presetButton))
            {
                // update the setting text and change button style
                int value = (int) ((settingsViews.presetButton.getControlValue() + 1) % 2);
                // Stored as a boolean; 1 means auto sleep is on.
                MainApp.getInstance().settings.saveAutoSleep(value == 1);
                settingsViews.presetButton.setControlValue(value);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_settings, null);
        attachActionBar(contentView);
        updateTitle(getString(R.string.settings_title));

        setContentView(contentView);

        LinearLayout keyboardSettings = (LinearLayout) contentView.findViewById(R.id.container);

        VelocityCurvePanel panel = new VelocityCurvePanel();
        panel.container = new RelativeLayout(this);
        // Full width, with height fitted to content.
        panel.containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        panel.containerParams.setMargins(0, 0, 0, 0);
        panel.container.setLayoutParams(panel.containerParams);
        panel.buildLayout();
        settingsViews = panel;
        settingsViews.velocityCurveView.setListener(this);
        // Index 0 places the panel above the other settings.
        keyboardSettings.addView(settingsViews.container, 0);

        settingsViews.auxButton = (GPControlButton) contentView.findViewById(R.id.btn_key_labels);
        settingsViews.auxButton.setListener(this);
        settingsViews.auxButton.setFaceImage(R.drawable.settings_button_off, 0);
        settingsViews.auxButton.setFaceImage(R.drawable.settings_button_on, 1);
        settingsViews.auxButton.getLabel().setText(R.string.settings_key_labels_on);
        settingsViews.auxButton.getLabel().setTextColor(Color.WHITE);
        settingsViews.auxButton.getLabel().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        settingsViews.auxButton.getLabel().setGravity(Gravity.CENTER);
        settingsViews.auxButton.getLabel().setTypeface(null, Typeface.BOLD);
        settingsViews.auxButton.getLabel().setTextSize(18);

        // The saved state is applied before the first draw so the button matches the setting.
        int togglePlayLayoutIcons = MainApp.getInstance().settings.getLabelsMode();
        settingsViews.auxButton.setControlValue(togglePlayLayoutIcons);

        settingsViews.presetButton = (GPControlButton) contentView.findViewById(R.id.btn_auto_sleep);
        settingsViews.presetButton.setListener(this);
        settingsViews.presetButton.setFaceImage(R.drawable.settings_button_off, 0);
        settingsViews.presetButton.setFaceImage(R.drawable.settings_button_on, 1);
        settingsViews.presetButton.getLabel().setText(R.string.settings_auto_sleep_on);
        settingsViews.presetButton.getLabel().setTextColor(Color.WHITE);
        settingsViews.presetButton.getLabel().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        settingsViews.presetButton.getLabel().setGravity(Gravity.CENTER);
        settingsViews.presetButton.getLabel().setTypeface(null, Typeface.BOLD);
        settingsViews.presetButton.getLabel().setTextSize(18);
        settingsViews.presetButton.setControlValue(MainApp.getInstance().settings.isAutoSleep());

        int volume = MainApp.getInstance().settings.getVelocityCurve();
        // The stored volume is 0 to 100; the slider takes 0 to 1.
        float normalizedvolume = ((float) volume) / 100f;
        settingsViews.velocityCurveView.setLevelValue(normalizedvolume);
        settingsViews.valueText.setText(String.valueOf(volume));

        settingsViews.auxText = (GPControlText) contentView.findViewById(R.id.txt_version);
        Context context = this.getBaseContext();
        String versionText = LocaleStrings.getVersionLabel(context);
        settingsViews.auxText.setText(versionText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered on resume and removed in onPause, so updates reach only a visible screen.
        MainApp.getInstance().appController.attachActivity(this);
        MainApp.getInstance().getEngine().addListener((AppEngine.EngineWrapperListener) this);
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
        // Only parameter 221, the volume report, updates this screen.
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
