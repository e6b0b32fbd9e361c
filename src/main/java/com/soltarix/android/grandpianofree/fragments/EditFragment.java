/*
 * Fragment that shows a PluginPanel created in onCreateView, attaching the panel in onResume and
 * detaching it in onPause so its hookup follows the fragment's resumed state.
 */
package com.soltarix.android.grandpianofree.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltarix.android.grandpianofree.panels.PluginPanel;

public final class EditFragment extends BaseFragment {
    public static EditFragment newInstance() {
        return new EditFragment();
    }

    private PluginPanel view;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = new PluginPanel(getActivity());
        return this.view;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // onCreateView runs before onPause, so the panel is already set here.
        this.view.detach();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.view.attach();
    }
}
