/*
 * Builds a layered control from up to five images: index 0 becomes the group's own background, and
 * indices 1 to 4 each add a new ImageControl child on top of whatever was added before, because
 * RelativeLayout draws children in the order they were added. setFace is the only entry point, and
 * the private addFace helpers create, configure and attach each child.
 */
package com.soltarix.android.grandpianofree.widget;

import android.content.Context;
import android.widget.RelativeLayout;

public final class ControlGroup extends RelativeLayout {
    public ControlGroup(Context context) {
        super(context);
    }

    private void addFace1(int resourceID) {
        face1 = new ImageControl(getContext());
        face1.setFaceImage(resourceID, 0);
        addView(face1);
    }

    private void addFace2(int resourceID) {
        face2 = new ImageControl(getContext());
        face2.setFaceImage(resourceID, 0);
        addView(face2);
    }

    private void addFace3(int resourceID) {
        face3 = new ImageControl(getContext());
        face3.setFaceImage(resourceID, 0);
        addView(face3);
    }

    private void addFace4(int resourceID) {
        face4 = new ImageControl(getContext());
        face4.setFaceImage(resourceID, 0);
        addView(face4);
    }

    /**
     * Indices outside 0 to 4 are ignored. Calling again with the same index adds another view
     * rather than replacing the earlier one.
     */
    public final void setFace(int textureID, int faceIndex) {
        if (faceIndex == 0) {
            setBackgroundResource(textureID);
        } else if (faceIndex == 1) {
            addFace1(textureID);
        } else if (faceIndex == 2) {
            addFace2(textureID);
        } else if (faceIndex == 3) {
            addFace3(textureID);
        } else if (faceIndex == 4) {
            addFace4(textureID);
        }
    }

    /**
     * Each field keeps only the most recently added view for its index; an earlier view for that
     * index stays in the layout but is no longer referenced here.
     */
    private ImageControl face1;
    private ImageControl face2;
    private ImageControl face3;
    private ImageControl face4;
}
