/*
 * Builds the shared settings-list screen entirely in code: a root RelativeLayout holding the
 * action bar, and below it a container with a ListView whose footer shows the version label.
 * Subclasses can use listView, rootLayout and context only after super.onCreate has returned.
 * Subclasses also answer the adapter's SettingsCallback. The toolbar home item is turned into a
 * back press.
 */
package com.soltarix.android.nativemenu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltarix.android.nativemenu.structure.AbsBaseActivity;
import com.soltarix.android.nativemenu.structure.AbsSettingsAdapter;
import com.soltarix.android.utils.ScreenScaler;

abstract public class AbsSettingsListActivity extends AbsBaseActivity implements AbsSettingsAdapter.SettingsCallback {

    protected ListView listView;
    protected RelativeLayout rootLayout;

    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = getBaseContext();

        /**
         * Create the root view
         */
        rootLayout = new RelativeLayout(this);
        // Keeps the screen on exactly when the auto-sleep preference reports false, so enabling
        // auto-sleep lets the device sleep on this screen.
        rootLayout.setKeepScreenOn(new UnzipPreferences(context).isAutoSleep() == false);
        setContentView(rootLayout);

        /**
         * Create the ActionBar
         */
        attachActionBar(rootLayout);

        /**
         * Set up the ActionBar Title
         */
        updateTitle("Settings");

        // Create listView container & ListView below the ActionBar
        RelativeLayout listViewContainer = new RelativeLayout(this);
        RelativeLayout.LayoutParams contLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The container is anchored below the view with id mActionBarId, so attachActionBar has to
        // run before this rule is built; without an anchor the list would overlap the bar.
        contLayoutParams.addRule(RelativeLayout.BELOW, mActionBarId);
        rootLayout.addView(listViewContainer, contLayoutParams);

        this.listView = new ListView(context);
        listViewContainer.addView(listView);

        // 16 units times the screen scale, truncated to int: a scale of 2.0 gives 32 pixels of
        // padding on every side of the footer.
        int padding = (int) (ScreenScaler.instance.getScale() * 16);

        // Footer
        TextView aTextView = new TextView(context);
        // A ListView footer needs AbsListView.LayoutParams rather than the params of a
        // RelativeLayout.
        aTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        aTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        aTextView.setPadding(padding, padding, padding, padding);
        aTextView.setTextColor(Color.WHITE);
        // The size unit is raw pixels, so the value from scaleDensity is used as an already scaled
        // pixel size.
        aTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDensity(18.0F));
        aTextView.setText(LocaleStrings.getVersionLabel(this));
        listView.addFooterView(aTextView);

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only the home item is handled here, as a back press that returns true; any other item
        // goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

}
