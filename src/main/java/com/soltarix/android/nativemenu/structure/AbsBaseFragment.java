package com.soltarix.android.nativemenu.structure;

import android.app.Fragment;

/**
 * Base of the menu pages shown in IKMenuActivity's content frame; refreshPage reloads the page's data.
 */
public abstract class AbsBaseFragment extends Fragment {
    /**
     * Each page reloads its own data; the base class keeps no state.
     */
    public abstract void refreshPage();
}
