/*
 * Fragment that shows a PianoPanel created in onCreateView, attaching the panel in onResume and
 * detaching it in onPause so its hookup follows the fragment's resumed state.
 */
package com.soltarix.android.grandpianofree.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltarix.android.grandpianofree.panels.PianoPanel;

public final class PianoFragment extends BaseFragment {
    public static PianoFragment newInstance() {
        return new PianoFragment();
    }
    private PianoPanel view;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = new PianoPanel(getActivity());
        return this.view;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // onCreateView runs before onPause, so the panel is already set here.
        view.detach();
    }

    @Override
    public final void onResume() {
        super.onResume();
        view.attach();
    }
}
