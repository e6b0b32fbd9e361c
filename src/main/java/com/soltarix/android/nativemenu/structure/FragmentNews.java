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
import com.soltarix.android.nativemenu.UnzipPreferences;
import com.soltarix.android.nativemenu.LinkInfo;
import com.soltarix.android.nativemenu.ColorUtils;
import com.soltarix.android.nativemenu.LocaleStrings;
import com.soltarix.android.utils.ScreenScaler;

import java.util.HashMap;

/**
 * Shows the news items from menuCommands, after dropping entries that no longer apply.
 */
public class FragmentNews extends AbsBaseFragment implements IKMenuNewsAdapter.NewsAdapterListener {

    /** Adapter showing the news entries **/
    private IKMenuNewsAdapter mListAdapter;

    /** News items shown in the list. It's needed for the  @link mListAdapter **/

    private HashMap<String, LinkInfo> mNativeList;

    /** Text View displayed in case news list is empty **/
    private TextView mTxtNoNewsFound;

    /** List where @link mListAdapter is placed **/
    private ListView mListView;

    /** Layout that is used in this Fragment. **/
    private RelativeLayout mRoot;

    /** Context used during fragment's lifecycle **/
    private Context mContext;

    /**
     * Creates a new instance for the given menu path
     */
    public static FragmentNews get(String menuPath) {
        FragmentNews fragment = new FragmentNews();
        final Bundle args = new Bundle();

        args.putString("CURRENT_FRAGMENT", menuPath);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Does some test to determine which element in the news should be displayed
     *
     * @return Array of elements that should be displayed in the news list.
     */
    private HashMap<String, LinkInfo> checkNewsElements() {
        // The map is refetched after each removal, because closeNews changes the source. The
        // result is whatever the deepest recursive call returned.
        HashMap<String, LinkInfo> returnList = NativeMenuManager.instance.menuCommands.getActionMap();

        boolean removeElement = false;
        for (LinkInfo elem : returnList.values()) {
            removeElement = false;
            if (("OPENREG".equalsIgnoreCase(elem.icon) || "appevent://OPENREG".equalsIgnoreCase(elem.icon))){
                if (new UnzipPreferences(mContext).isRegistered()) {
                    removeElement = true;
                }
            }





            if(removeElement){
                // The recursion stops only if closeNews actually removes this entry. If it does
                // not, this call recurses without end.
                NativeMenuManager.instance.menuCommands.closeNews(elem.position);
                // The list changed: start over with the updated one
                returnList = checkNewsElements();
                // The break leaves the loop over the old map after the recursive call has returned
                // the updated one.
                break;
            }
        }

        return returnList;
    }

    /**
     * Allows to make other adjustments on the Adapter according to the currently displayed elements
     */
    private void configureAdapter (){
        // This method is never called in this class. The empty text's visibility is set in
        // populatePage instead.
        boolean noItems = (mNativeList.size() == 0);

        boolean fromStore = "appurl://store.html".equalsIgnoreCase(EventRouter.instance.lastUrl);

        int visibility = (noItems && fromStore) ? View.VISIBLE : View.GONE;
        mTxtNoNewsFound.setVisibility(visibility);
    }

    /**
     * Applies the UI customization for this screen
     */


    private void customize(){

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
     * Loads the news items
     */
    private void populatePage(){

        mNativeList = checkNewsElements();
        mListAdapter.setList(mNativeList);

        // A null result hides the empty text, but the earlier call to setList has already been
        // passed the null map.
        if(mNativeList != null && mNativeList.size() == 0) {
            mTxtNoNewsFound.setVisibility(View.VISIBLE);
        } else {
            mTxtNoNewsFound.setVisibility(View.GONE);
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
        return (int) (dpi * ScreenScaler.instance.getScale() / ScreenScaler.instance.density);
    }

    /**
     * Initializes GUI elements
     */
    private void setupGUI(){
        mContext = getActivity().getBaseContext();

        mRoot = new RelativeLayout(mContext);

       
        mListAdapter = new IKMenuNewsAdapter(mContext, null);
        mListAdapter.setListener(this);


        mListView = new ListView(mContext);

        mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        mListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mListView.setAdapter( mListAdapter);

        mRoot.addView( mListView);

        mTxtNoNewsFound = new TextView(mContext);
        mTxtNoNewsFound.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Unlike the categories page, this message shows whenever the list is empty, regardless of
        // where the user came from.
        String message = LocaleStrings.isChineseLocale() ? "[TBD china] You have no news to display" : "You have no news to display";
        mTxtNoNewsFound.setText(message);
        mTxtNoNewsFound.setVisibility(View.GONE);
        mTxtNoNewsFound.setTypeface(null, Typeface.BOLD);
        mTxtNoNewsFound.setTextColor(Color.WHITE);
        mTxtNoNewsFound.setTextSize(scaleFont(30));
        mTxtNoNewsFound.setGravity(Gravity.CENTER);
        mRoot.addView(mTxtNoNewsFound);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupGUI();
        populatePage();
        customize();
        return mRoot;
    }

    @Override
    public void onCloseNews(int position) {
        NativeMenuManager.instance.menuCommands.closeNews(position);
        // The list is rebuilt after closing, so the adapter never shows the removed entry.
        populatePage();
    }

    @Override
    public void onViewNews(int position, String path) {

         boolean handleEvent = (
                "OPENGMSONGBROWSER".equalsIgnoreCase(path) || "appevent://OPENGMSONGBROWSER".equalsIgnoreCase(path) ||
                "OPENREG".equalsIgnoreCase(path) || "appevent://OPENREG".equalsIgnoreCase(path) ||
                "OPENTOOLS".equalsIgnoreCase(path) || "appevent://OPENTOOLS".equalsIgnoreCase(path) ||
                "OPENSHOP".equalsIgnoreCase(path) || "appevent://OPENSHOP".equalsIgnoreCase(path) ||
                "OPENNEWS".equalsIgnoreCase(path) || "appevent://OPENNEWS".equalsIgnoreCase(path) ||
                "OPENQUICKUSERMANUAL".equalsIgnoreCase(path) || "appevent://OPENQUICKUSERMANUAL".equalsIgnoreCase(path) ||
                "OPENHOME".equalsIgnoreCase(path) || "appevent://OPENHOME".equalsIgnoreCase(path) ||
                "OPENHELPER".equalsIgnoreCase(path) || "appevent://OPENHELPER".equalsIgnoreCase(path));

        if (handleEvent) {
            EventRouter.instance.handleShortcut(path, false);
        } else {
            NativeMenuManager.instance.menuCommands.viewNews(position);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // A null path stops any audio demo when the page is paused.
        NativeMenuManager.instance.menuCommands.playAudioDemo(getActivity(), null);
    }

    @Override
    public void refreshPage(){
        populatePage();
    }

}
