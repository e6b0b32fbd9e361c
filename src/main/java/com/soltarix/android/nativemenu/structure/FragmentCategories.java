package com.soltarix.android.nativemenu.structure;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltarix.android.nativemenu.EventRouter;
import com.soltarix.android.nativemenu.NativeMenuManager;
import com.soltarix.android.nativemenu.MenuManager;
import com.soltarix.android.nativemenu.SettingItem;
import com.soltarix.android.nativemenu.MenuEntry;
import com.soltarix.android.nativemenu.ColorUtils;
import com.soltarix.android.nativemenu.LocaleStrings;
import com.soltarix.android.nativemenu.OrderComparator;
import com.soltarix.android.utils.ScreenScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lists the menu items whose backAction equals the path passed to get(), filtered by purchase
 * state, and sorts them by their load order.
 */
public class FragmentCategories extends AbsBaseFragment implements  IKMenuAdapter.MenuAdapterListener {

    /** Adapter showing all the entries of the current Category **/
    private IKMenuAdapter mListAdapter;

    /** Items shown in the current category. It's needed for the @link mListAdapter **/

    private ArrayList<MenuEntry> mNativeList;

    /** Text View used to inform that all Items are already installed **/
    private TextView mAllItemsAreInstalled;

    /** List where @link mListAdapter is placed **/
    private ListView mListView;

    /** Layout that is used in this Fragment. **/
    private RelativeLayout mRoot;

    /** Context used during fragment's lifecycle **/
    private Context mContext;


    /**
     * Creates a new instance for the given menu path
     */
    public static FragmentCategories get(String menuPath) {
        FragmentCategories fragment = new FragmentCategories();
        final Bundle args = new Bundle();

        // The same key is read back in populatePage; if the argument is missing there, the list is
        // left empty.
        args.putString("CURRENT_FRAGMENT", menuPath);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Configures adapter based on currently visible items
     */
    private void configureAdapter(){

        // Checking if we need to activate dual player
        int maxAudio = 0;

        // The widest item decides the player mode, so one item with two audio URLs switches the
        // whole list to the multi player.
        for(MenuEntry i: mNativeList){
            maxAudio = Math.max(maxAudio, i.audioUrls.size());
        }

        // With no audio at all (maxAudio 0), neither method is called and the adapter keeps
        // whatever player mode it had.
        if(maxAudio == 1){
            // Single Player
            mListAdapter.showSinglePlayer();
        }else if(maxAudio > 1){
            // Multi Player
            mListAdapter.showMultiPlayer();
        }


        // Checking if we have no items and if all items are installed
        boolean noItems = (mNativeList.size() == 0);
        boolean fromStore = "appurl://store.html".equalsIgnoreCase(EventRouter.instance.lastUrl);

        // The "all installed" text only appears when the list is empty and the last URL was the
        // store page; any other empty page shows a blank list.
        int visibility = (noItems && fromStore) ? View.VISIBLE : View.GONE;
        mAllItemsAreInstalled.setVisibility(visibility);
    }

    /**
     * Applies the UI customization for this screen
     */

    private void customize() {
        mListView.setDivider(new ColorDrawable(ColorUtils.resolveColor(getActivity(), "menu_divider_color", "#6e6e6e")));
        mListView.setDividerHeight(1);

        StateListDrawable hoveredItemDrawable = new StateListDrawable();
        hoveredItemDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ColorUtils.resolveColor(getActivity(), "menu_selector_list_color", "#11ffffff")));
        hoveredItemDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(ColorUtils.resolveColor(getActivity(), "menu_selector_list_color", "#11ffffff")));
        hoveredItemDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        mListView.setSelector(hoveredItemDrawable);

        mListAdapter.setDebugSectionColor(ColorUtils.resolveColor(getActivity(), "menu_debug_section_color", "#f39c12"));

    }

    /**
     * Loads items in this category
     */
    private void populatePage() {

        final Bundle args = getArguments();
        if (args != null) {
            String currentItem = args.getString("CURRENT_FRAGMENT");
            MenuManager menuManager = EventRouter.instance.menuStore;
            HashMap<String, SettingItem> inAppItems =  NativeMenuManager.instance.menuCommands.getItemMap();
            ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();

            if( currentItem != null) {
                boolean isVisible;
                String currentKey;

                // Searching for items with 'backAction' equal to 'currentItem'
                for (int i = 0; i < menuManager.itemsByAction.size(); i++) {
                    // This converts the key set to an array on every pass, so the loop costs O(n²)
                    // in the number of actions. It relies on the key order staying the same while
                    // the loop runs.
                    currentKey = (String) menuManager.itemsByAction.keySet().toArray()[i];
                    MenuEntry currentMenuItem = menuManager.itemsByAction.get(currentKey);

                    if (currentMenuItem.backAction != null && currentMenuItem.backAction.equals(currentItem)) {

                        isVisible = false;

                        // Items without a product code are filtered by type, and items with one
                        // are filtered by the state of that product. Any type other than 1000 to
                        // 1004 leaves isVisible false, so the item is skipped.
                        if(currentMenuItem.productCode == null){

                            // Checking by InApp code; other types are not shown
                            switch (currentMenuItem.type){
                                case 1000:
                                case 1003:
                                case 1004:
                                    // Always shown
                                    isVisible = true;
                                    break;
                                case 1001:
                                    // A 1001 item is shown if one of its own in-app codes, or one
                                    // of its children's codes, is neither enabled nor visible.
                                    // Codes missing from inAppItems are ignored.
                                    if(currentMenuItem.inAppCodes.size() > 0 || currentMenuItem.children.size() > 0){
                                        boolean upperCheck = false;
                                        if(currentMenuItem.inAppCodes.size() > 0){
                                            for(String inAppCode : currentMenuItem.inAppCodes){
                                                // inAppItems is dereferenced here without a null
                                                // check, unlike the productCode branch below.
                                                SettingItem code = inAppItems.get(inAppCode);
                                                if(code != null){
                                                    if(!code.enabled && !code.visible){
                                                        upperCheck = true;
                                                        isVisible = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // The children are checked only when the item's own codes
                                        // did not already make it visible.
                                        if(!upperCheck && currentMenuItem.children.size() > 0){

                                            for(MenuEntry child : currentMenuItem.children){
                                                for(String inAppCode : child.inAppCodes){
                                                    SettingItem code = inAppItems.get(inAppCode);
                                                    if(code != null){
                                                        if(!code.enabled && !code.visible){
                                                            isVisible = true;
                                                            // This break leaves only the inner loop, so the
                                                            // remaining children are still scanned even though
                                                            // isVisible is already true.
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                        }


                                    }
                                    break;
                                case 1002:
                                    for(String inAppCode : currentMenuItem.inAppCodes){
                                        SettingItem code = inAppItems.get(inAppCode);
                                        if(code != null){
                                            if(!code.enabled && !code.visible){
                                                isVisible = true;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                            }

                            if(!isVisible) continue;
                        } else {
                            SettingItem installedItem = null;
                            if (inAppItems != null) {
                                installedItem = inAppItems.get(currentMenuItem.productCode);
                            }

                            if(installedItem == null) continue;

                            // An item that is enabled or visible counts as owned and is hidden, so
                            // only products that are neither are listed.
                            if(installedItem.enabled || installedItem.visible){
                                continue;
                            }
                            // The price and sale note of the shared MenuEntry are overwritten from
                            // the setting's key and summary. This changes the object stored in
                            // itemsByAction, not a copy.
                            currentMenuItem.price = installedItem.key;
                            currentMenuItem.note = installedItem.summary;
                        }

                        items.add(currentMenuItem);
                    }
                }
            }

            // Sorted by the load order, which follows the order of the menu JSON files.
            Collections.sort(items, new OrderComparator(menuManager));

            mNativeList = items;

            // currentItem can be null here, because only the filtering above is guarded. A null
            // value would throw on contains().
            if ((currentItem.contains("appevent://store-category") || currentItem.equals("appurl://store-songs.html"))) {

                // Nothing to show for this store page: leave it instead of showing an empty list
                if (mNativeList.size() == 0) {
                    EventRouter.instance.handleLastUrl();
                } else {
                    configureAdapter();
                    mListAdapter.setList(mNativeList);
                }

            } else {
                configureAdapter();
                mListAdapter.setList(mNativeList);
            }


        }
    }

    /**
     * Utility function which takes the size in 'dpi' and converts in pixels according the device's
     * density and to the static scale factor defined for this application
     *
     * @param dpi Value in density independent pixel to be converted
     * @return Value of 'dpi' converted in pixels
     */
    private int scaleFont(float dpi) {
        // Scales the value by the app's scale factor and divides by the screen density, then
        // truncates to an int. For example, 30 × 1.5 / 2.0 gives 22.
        return (int) (dpi * ScreenScaler.instance.getScale() / ScreenScaler.instance.density);
    }

    /**
     * Initializes GUI elements
     */
    private void setupGUI() {
        // The base context is kept rather than the activity. All views below are built from it.
        mContext = getActivity().getBaseContext();

        mRoot = new RelativeLayout(mContext);

       
        // The adapter starts with no list. populatePage fills it once the views exist.
        mListAdapter = new IKMenuAdapter(mContext, null);
        mListAdapter.setMenuAdapterListener(this);

 
        mListView = new ListView(mContext);

        mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        mListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mListView.setAdapter( mListAdapter);

        mRoot.addView( mListView);



        mAllItemsAreInstalled = new TextView(mContext);
        mAllItemsAreInstalled.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        String allInstalled = LocaleStrings.isChineseLocale() ? "所有选项已安装" : "All Items are installed";
        mAllItemsAreInstalled.setText(allInstalled);
        mAllItemsAreInstalled.setVisibility(View.GONE);
        mAllItemsAreInstalled.setTypeface(null, Typeface.BOLD);
        mAllItemsAreInstalled.setTextColor(Color.WHITE);
        mAllItemsAreInstalled.setTextSize(scaleFont(30));
        mAllItemsAreInstalled.setGravity(Gravity.CENTER);
        // This text is added after the list, so it draws on top of it when visible.
        mRoot.addView( mAllItemsAreInstalled);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must exist before populatePage fills the adapter and toggles the empty text,
        // and customize also needs the list view.
        setupGUI();
        populatePage();
        customize();
        return mRoot;
    }

    @Override
    public void onItemClick(int position) {
        MenuEntry selectedItem =  mListAdapter.getItem(position);

        String path = selectedItem.action;
        EventRouter.instance.handleEvent(path, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null path stops any demo that is playing when the screen leaves the foreground.
        NativeMenuManager.instance.menuCommands.playAudioDemo(getActivity(), null);
    }

    @Override
    public void onPlayAudioDemo(String path){
        NativeMenuManager.instance.menuCommands.playAudioDemo(getActivity(), path);
    }

    public void playAudioDemoPath(String path){

          // The guard covers calls that arrive before onCreateView has built the adapter.
          // playAudioDemoProgress below has no such guard.
          if (mListAdapter != null) {
            mListAdapter.setPlayAudioDemo(path);
        }
    }

    public void playAudioDemoProgress(float progress){
        mListAdapter.playAudioDemoProgress(progress);
    }

    @Override
    public void refreshPage(){
        populatePage();
    }

}
