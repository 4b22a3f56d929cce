/*
 * Checks that touching the picker's wheel reports one colour snapped from the image pixel under
 * the finger, and that black readings are not reported.
 */
package com.zalrirel.android.app.base.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalrirel.android.app.base.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    /**
     * Builds a touch at view coordinates with no meta state; its down time and event time are both
     * now.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void touchOnTheWheelReportsTheSnappedColourAndBlackIsIgnored() {
        ColorPicker picker = new ColorPicker(RuntimeEnvironment.getApplication());
        final List<Integer> colours = new ArrayList<>();
        picker.setOnColorChangedListener(new ColorPicker.ColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                colours.add(color);
            }
        });
        View wheel = picker.findViewById(R.id.color_picker_background);
        // The wheel needs a laid-out size before it can map a touch point onto the image; 96 by 96
        // puts its centre at 48, 48.
        wheel.layout(0, 0, 96, 96);

        // The placeholder wheel is rgb(30, 70, 200): 30 snaps to 0 and 70 to 100.
        assertTrue(wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 48, 48)));
        // Its transparent corner and a point off the image read as black.
        wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        // 500, 500 lies outside the 96-pixel wheel.
        wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500, 500));

        // Only the centre touch reached the listener; both black readings were dropped.
        assertEquals(1, colours.size());
        assertEquals(Color.rgb(0, 100, 200), (int) colours.get(0));
    }
}
