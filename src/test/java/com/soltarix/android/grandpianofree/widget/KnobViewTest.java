/*
 * Checks a KnobView against three engine ranges. Each whole value from min to max, set without
 * normalising, must read back unchanged. A value below min gives control value 0, and max gives 1.
 */
package com.soltarix.android.grandpianofree.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KnobViewTest {

    /** A 503 value shown on the knob is what the knob sends back in 504, over the control's 501 range. */
    @Test
    public void everyEngineValueOfAControlsRangeComesBackUnchangedAndTheRangeSpansTheKnob() {
        KnobView knob = new KnobView(RuntimeEnvironment.getApplication(), 10);
        for (float[] range : new float[][] {{0, 127}, {-12, 12}, {0, 5}}) {
            knob.minValue = range[0];
            knob.maxValue = range[1];
            for (int value = (int) range[0]; value <= range[1]; value++) {
                knob.setControlValueNotNormalize(value);
                assertEquals(value, knob.getControlValueNotNormalize());
            }
            // One below min, for example -13 for the -12..12 range, must read as 0, so values
            // under the range are held at its bottom.
            knob.setControlValueNotNormalize(range[0] - 1);
            assertEquals(0f, knob.getControlValue(), 0f);
            knob.setControlValueNotNormalize(range[1]);
            assertEquals(1f, knob.getControlValue(), 0f);
        }
    }
}
