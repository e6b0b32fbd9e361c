/*
 * Fragment that shows a ControlPanel created in onCreateView, registering its listeners in
 * onResume and unregistering them in onPause so they follow the fragment's resumed state.
 */
package com.soltarix.android.grandpianofree.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltarix.android.grandpianofree.panels.ControlPanel;

public final class MetronomeFragment extends BaseFragment {

    public static MetronomeFragment newInstance() {
        return new MetronomeFragment();
    }

    private ControlPanel view;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = new ControlPanel(getActivity());
        return this.view;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // onCreateView runs before onPause, so the panel is already set here.
        view.unregisterListeners();
    }

    @Override
    public final void onResume() {
        super.onResume();
        view.registerListeners();
    }
}
