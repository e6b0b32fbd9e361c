/*
 * Fragment that shows a ListScreen created in onCreateView, registering its listeners in onResume
 * and unregistering them in onPause so they follow the fragment's resumed state.
 */
package com.soltarix.android.grandpianofree.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltarix.android.grandpianofree.panels.ListScreen;

public final class SongListFragment extends BaseFragment {
    public static SongListFragment newInstance() {
        return new SongListFragment();
    }
    private ListScreen view;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new ListScreen(getActivity());
        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // onCreateView runs before onPause, so the screen is already set here.
        view.unregisterListeners();
    }

    @Override
    public final void onResume() {
        super.onResume();
        view.registerListeners();
    }
}
