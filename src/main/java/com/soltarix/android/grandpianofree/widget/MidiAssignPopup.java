/*
 * A popup panel that shows one control's MIDI assignment and offers a remove button. setMidiAssign
 * fills the text and shows or hides the button. setPosition and setCoordinates centre the popup
 * over an x position. A tap on the remove button reaches onClick, which passes the popup's index
 * to the PopupListener. Every size is multiplied by the shared ScreenScaler scale.
 */
package com.soltarix.android.grandpianofree.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.ScreenScaler;

public final class MidiAssignPopup extends RelativeLayout implements ControlListener {

    public MidiAssignPopup(Context context, int index) {
        super(context);

        setBackgroundResource(R.drawable.edit_popup_midi);

        assignIndex = index;

        // The size is fixed at 198 by 104 and scaled to the screen; setPosition and setCoordinates
        // read this width back to centre the popup, so the layout params must stay set.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(scaleDp(198), scaleDp(104));
        setLayoutParams(p);

        setTranslationY(-scaleDp(25));

        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        valueText.setTextColor(getContext().getResources().getColor(R.color.accent_color));
        valueText.setTypeface(null, Typeface.BOLD);
        RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        valueText.setLayoutParams(labelLayout);
        addView(valueText);

        removeButton = new GPControlButton(getContext());
        removeButton.setFaceImage(R.drawable.edit_popup_midi_remove, 0);
        p = new RelativeLayout.LayoutParams(scaleDp(36), scaleDp(40));
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        // The popup is the button's ControlListener, so its own onClick receives the remove tap.
        removeButton.setListener(this);
        removeButton.setTranslationX(-scaleDp(35));
        removeButton.setLayoutParams(p);
        addView(removeButton);
    }

    private static int scaleDp(int pixels) {
        float scale = ScreenScaler.instance.getScale();
        // The compound assignment converts back to int by truncation; for example, at scale 1.5
        // the value 25 becomes 37 and 198 becomes 297.
        pixels *= scale;
        return pixels;
    }

    @Override
    public final void onTouch2(View v, MotionEvent event) {

    }

    @Override
    public final void onClick(View v) {
        if (listener != null) {
            listener.onAssign(assignIndex);
        }
    }

    public final void setCoordinates(Point coords) {
        int x = coords.x;
        // Centres the popup on x shifted 12 scaled units to the right; at scale 1, x 300 gives 300
        // + 12 - 99 = 213.
        setTranslationX(x + scaleDp(12) - getLayoutParams().width / 2);
    }

    public final void setListener(PopupListener listener) {
        this.listener = listener;
    }

    public final void setMidiAssign(float assignValue) {
        // -1 means no assignment, so the text shows --- and the remove button is hidden. Other
        // values print as floats, so 64 shows as 64.0.
        valueText.setText(assignValue == -1 ? "---" : String.valueOf(assignValue));
        removeButton.setVisibility(assignValue != -1 ? View.VISIBLE : View.GONE);
    }

    public final void setPosition(int x) {
        setTranslationX(x - getLayoutParams().width / 2);
    }

    public final void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public interface PopupListener {
        public void onAssign(int index);
    }

    private GPControlButton removeButton;
    private PopupListener listener;
    private int assignIndex;
    private TextView valueText;
}
