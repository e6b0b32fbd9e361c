/*
 * Abstract Fragment base shared by the app's screen fragments; it adds no members.
 */
package com.soltarix.android.grandpianofree.fragments;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
