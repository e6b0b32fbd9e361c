/*
 * Hosts a native menu screen: it builds a layout with an action bar, a content frame and a bottom
 * bar of footer buttons, then hands all navigation to the shared EventRouter. The router calls
 * back through the EventHost to swap the fragment tagged "CURRENT_FRAGMENT" and to refresh the
 * title and bottom bar. The menu store's data-change listener routes the last URL again when data
 * changes. The command handler from NativeMenuManager is bound in onResume and unbound in onPause,
 * and the router's host is set on resume and cleared on pause. The last URL is saved in instance
 * state and routed again on recreation.
 */
package com.soltarix.android.nativemenu.structure;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.soltarix.android.nativemenu.ColorUtils;
import com.soltarix.android.nativemenu.EventRouter;
import com.soltarix.android.nativemenu.MenuManager;
import com.soltarix.android.nativemenu.NativeMenuManager;
import com.soltarix.android.nativemenu.ToastUtils;
import com.soltarix.android.nativemenu.UnzipPreferences;
import com.soltarix.android.nativemenu.MenuEntry;
import com.soltarix.android.nativemenu.api.MenuHandler;
import com.soltarix.android.utils.BitmapCache;
import com.soltarix.android.utils.ScreenScaler;

import java.util.ArrayList;

public class IKMenuActivity extends AbsBaseActivity
{
    /**
     * Number of footer buttons created in setupGUI; updateBottomBar only walks these children, so
     * footer entries past this count get no button.
     */
    private static final int MAX_BUTTONS = 3;

    /**
     * Assigned in onResume; onPause and onActivityResult dereference it.
     */
    private MenuHandler mManager;

    /**
     * Container whose id is the target of every fragment replace in changeFragment.
     */
    private FrameLayout mFrameLayout;

    private LinearLayout mBottomMenu;

    /**
     * Index of the footer button whose action equals the current page code, or -1 when the page
     * code is null, there are no footer items, or nothing matches.
     */
    private int mSelectedFooterButton;

    /**
     * Given to the command handler in onResume; each fragment call looks up the fragment tagged
     * "CURRENT_FRAGMENT" and forwards only when it has the expected type, otherwise the call is
     * dropped.
     */
    private NativeMenuManager.MenuView mMenuListener = new NativeMenuManager.MenuView()
    {
        @Override public void closeMenu()
        {
            IKMenuActivity.this.finish();
        }

        @Override public void refreshFragment()
        {
            Fragment fragment = getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
            if (fragment != null && fragment instanceof AbsBaseFragment)
            {
                ((AbsBaseFragment) fragment).refreshPage();
            }
        }

        @Override public void playAudioDemoProgress(float value)
        {
            Fragment fragment = getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
            if (fragment != null && fragment instanceof FragmentCategories)
            {
                ((FragmentCategories) fragment).playAudioDemoProgress(value);
            }
        }

        @Override
        public void playAudioDemoPath(boolean isPlaying, String path)
        {
            Fragment fragment = getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
            if (fragment != null && fragment instanceof FragmentCategories)
            {
                ((FragmentCategories) fragment).playAudioDemoPath(path);
            }
            // The playing flag drives the progress indicator directly. It is applied even when the
            // current fragment is not a FragmentCategories.
            setProgressBarIndeterminateVisibility(isPlaying);
        }
    };

    /**
     * Called by the menu store on data change: it routes the router's last URL again through
     * handleEvent and sets the progress indicator from the inverted loading flag.
     */
    private MenuManager.DataChangeListener mMenuListPopulateListener = new
            MenuManager.DataChangeListener()
            {
                @Override public void notifyDataChange(boolean loading)
                {
                    String url = EventRouter.instance.lastUrl;
                    EventRouter.instance.handleEvent(url, false);
                    setProgressBarIndeterminateVisibility(!loading);
                }
            };

    /**
     * Sets up the shared EventRouter only on first use and reuses it afterwards, so the menu store
     * and image cache outlive this activity; they hold the application, not this activity. The
     * listener and host are rebound every time because they point at this instance.
     */
    private void analyzeIntentBundle(Bundle savedInstance)
    {
        if (EventRouter.instance == null)
        {
            EventRouter.instance = new EventRouter();
            EventRouter.instance.context = getApplicationContext();
            EventRouter.instance.imageCache = new BitmapCache();
            EventRouter.instance.menuStore = new MenuManager(getApplicationContext());
        }
        EventRouter.instance.menuStore.listener = mMenuListPopulateListener;
        EventRouter.instance.host = mMenuInternalManagerCallback;

        // A restored instance routes the URL saved in onSaveInstanceState through handleEvent; a
        // fresh launch passes the intent's ENTRY_POINT extra to handleShortcut instead. With
        // neither, no URL is routed here.
        if (savedInstance != null)
        {
            String url = savedInstance.getString("ENTRY_POINT");
            EventRouter.instance.handleEvent(url, false);
        }
        else
        {
            if (getIntent().getExtras() != null)
            {
                String url = getIntent().getExtras().getString("ENTRY_POINT");
                EventRouter.instance.handleShortcut(url, true);
            }
        }
    }

    /**
     * Looks up "divider_drawable" by name in the app package and uses it between footer buttons;
     * getIdentifier returns 0 for an unknown name, and getDrawable then throws, so the drawable
     * must exist.
     */
    protected void customize()
    {
        int sep = mContext.getResources().getIdentifier("divider_drawable", "drawable", mContext.getPackageName());
        mBottomMenu.setDividerDrawable(mContext.getResources().getDrawable(sep));
        mBottomMenu.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    /**
     * Callbacks the router drives: updateGUI sets the title and bottom bar, and changeFragment
     * chooses a fragment class from the page string.
     */
    private EventRouter.EventHost mMenuInternalManagerCallback = new EventRouter.EventHost()
    {
        @Override public void updateGUI(String pageCode, String titleBar)
        {
            updateTitle(titleBar);
            updateBottomBar(pageCode);
        }

        @Override public void onBuyOperation()
        {
            registerBuyOperation();
        }

        @Override public Activity getActivity()
        {
            return IKMenuActivity.this;
        }

        @Override public void changeFragment(String page)
        {
            AbsBaseFragment newFragment = null;
            if (page.contains("storefilter") || "appevent://home".equalsIgnoreCase(page))
            {
                newFragment = FragmentCategories.get(page);
            }
            else if ("appevent://account".equalsIgnoreCase(page))
            {
                newFragment = FragmentWebview.get(page);
            }
            else if ("appurl://store.html".equalsIgnoreCase(page))
            {
                newFragment = FragmentCategories.get(page);
            }
            else if ("appevent://news".equalsIgnoreCase(page))
            {
                newFragment = FragmentNews.get(page);
            }
            else if ("appurl://store-songs.html".equalsIgnoreCase(page) || (page != null && page.contains("store-category")) || "appevent://helpmenu"
                    .equalsIgnoreCase(page))
            {
                newFragment = FragmentCategories.get(page);
            }

            else if ("appevent://usermanual".equalsIgnoreCase(page) || "appurl://Credits.html".equalsIgnoreCase(page))
            {
                newFragment = FragmentWebview.get(page);
            }
            else
            {
                // unknown page: report it and leave the current page as it is
                ToastUtils.showToast(mContext, "changeFragment non gestito : " + page);
                return;
            }

            // Reached only for recognised pages, so the footer reflects the new page before its
            // fragment is committed.
            updateBottomBar(page);

            if (newFragment != null)
            {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Replacing under the fixed tag is what lets mMenuListener find the current
                // fragment later.
                transaction.replace(mFrameLayout.getId(), newFragment, "CURRENT_FRAGMENT");
                transaction.commit();
            }
        }
    };

    /**
     * Multiplies by the screen scale, divides by density and truncates: value 35 with scale 1.5
     * and density 2 gives 52.5 / 2 = 26.25, so 26.
     */
    private int scaleFont(float value)
    {
        float pixels = value * ScreenScaler.instance.getScale();
        return (int) (pixels / ScreenScaler.instance.density);
    }

    private void updateBottomBar(String pageCode)
    {
        // Reset first, so each early return below leaves no button selected.
        mSelectedFooterButton = -1;
        if (pageCode == null)
        {
            return;
        }
        final ArrayList<MenuEntry> buttons = EventRouter.instance.menuStore.footerItems;
        if (buttons == null)
        {
            return;
        }
        boolean visible = false;
        for (int i = 0; i < mBottomMenu.getChildCount(); i++)
        {
            Button button = (Button) mBottomMenu.getChildAt(i);
            // With two footer items and three buttons, buttons 0 and 1 are shown and button 2 is
            // GONE.
            button.setVisibility((i < buttons.size()) ? View.VISIBLE : View.GONE);
            if (i < buttons.size())
            {
                // Actions are compared ignoring case; if several items match, the last one wins as
                // the selected index.
                boolean current = buttons.get(i).action.equalsIgnoreCase(pageCode);
                visible = visible || current;
                mSelectedFooterButton = current ? i : mSelectedFooterButton;
                // Width is 0 with a weight, so space is shared by title length with a floor of 6:
                // "Home" (4) weighs 6, "Favourites" (10) weighs 10.
                int weight = Math.max(6, buttons.get(i).title.length());
                button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
                button.setText(buttons.get(i).title);
                // Non-current buttons are drawn at half opacity.
                button.setAlpha(current ? 1.f : 0.5f);
                // Final copy for the listener, which reads the captured list at click time and
                // routes that item's action.
                final int itemIndex = i;
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(final View v)
                    {
                        EventRouter.instance.handleEvent(buttons.get(itemIndex).action, false);
                    }
                });
            }
        }
        // the bar is shown only when the current page is one of its buttons
        mBottomMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setupGUI()
    {
        mRoot = new RelativeLayout(this);

        attachActionBar(mRoot);

        mFrameLayout = new FrameLayout(this);
        // Fixed ids let the RelativeLayout rules below refer to these views.
        mFrameLayout.setId(108020);
        mRoot.addView(mFrameLayout);

        mBottomMenu = new LinearLayout(this);
        mBottomMenu.setId(123456);
        // Hidden until updateBottomBar finds a footer item matching the page.
        mBottomMenu.setVisibility(View.GONE);
        // Colours are resolved by resource name, with the hex string as fallback.
        int color = ColorUtils.resolveColor(mContext, "menu_bottom_bar_background", "#111111");
        mBottomMenu.setBackgroundColor(color);
        RelativeLayout.LayoutParams lpb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout
                                                                                  .LayoutParams.WRAP_CONTENT);
        lpb.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBottomMenu.setLayoutParams(lpb);
        mRoot.addView(mBottomMenu);

        // All buttons are created once here; updateBottomBar only changes their visibility, text,
        // weight, alpha and click handler.
        for (int i = 0; i < MAX_BUTTONS; i++)
        {
            Button button = new Button(mContext);
            mBottomMenu.addView(button);
            button.setTextColor(ColorUtils.resolveColor(mContext, "menu_bottom_bar_text_color", "#ffffff"));
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setAllCaps(false);
            button.setTypeface(null, Typeface.BOLD);
            button.setTextSize(scaleFont(35));
        }

        RelativeLayout.LayoutParams lpim = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The content frame sits between the action bar and the bottom bar.
        lpim.addRule(RelativeLayout.ABOVE, mBottomMenu.getId());
        lpim.addRule(RelativeLayout.BELOW, mActionBarId);
        mFrameLayout.setLayoutParams(lpim);

        setContentView(mRoot);
    }

    /**
     * setupGUI runs before analyzeIntentBundle, so the views exist before the first entry URL is
     * routed.
     */
    @Override public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setupGUI();
        analyzeIntentBundle(savedInstance);
    }

    /**
     * super is never called, so Back does not finish the activity here; the router's handleLastUrl
     * decides what happens.
     */
    @Override public void onBackPressed()
    {
        EventRouter.instance.handleLastUrl();
    }

    @Override public void onResume()
    {
        super.onResume();
        // The screen stays on unless the auto-sleep preference is set; this is read again on each
        // resume.
        mRoot.setKeepScreenOn(!new UnzipPreferences(mContext).isAutoSleep());
        mManager = NativeMenuManager.instance.menuCommands;
        mManager.bindMenu(this, mMenuListener);
        // Set again on every resume because onPause clears it.
        EventRouter.instance.host = mMenuInternalManagerCallback;
    }

    @Override public void onPause()
    {
        super.onPause();
        // The menu is reported closed only when the activity is finishing on pause. mManager is
        // assigned in onResume, so this relies on onResume having run first.
        mManager.unbindMenu(this, isFinishing());
        EventRouter.instance.host = null;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the handler bound in onResume.
        mManager.handleResult(requestCode, resultCode, data);
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        // Stored before super; analyzeIntentBundle reads it back under the same key on recreation.
        outState.putString("ENTRY_POINT", EventRouter.instance.lastUrl);
        super.onSaveInstanceState(outState);
    }
}
