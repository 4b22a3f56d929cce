/*
 * Lets the user pick a colour by touching an image. Each touch point is mapped back into the
 * image's bitmap, the pixel there is read, its channels are snapped into bands, and the result
 * tints the indicator and is reported to the listener. While the finger moves, reports are
 * throttled to one per 250 ms; the release is reported at once. Pure black is never reported, and
 * that includes touches outside the bitmap. set() tints the indicator without notifying anyone.
 */
package com.zalrirel.android.app.base.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrirel.android.app.base.app.R;
import com.zalrirel.android.util.AppLogger;

public class ColorPicker extends FrameLayout implements View.OnTouchListener {

    private ImageView backgroundImage;
    private ImageView indicatorImage;
    private View indicatorLayout;

    /**
     * Wall-clock milliseconds of the last delivered notification. It starts at 0, so the first
     * report goes through.
     */
    private long lastNotifyTime;
    private ColorChangedListener colorListener;

    public interface ColorChangedListener {
        public void onColorChanged(int color);
    }

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        AppLogger.excludeTag("ColorPicker");

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.widget_color_picker, this, true);

        backgroundImage = layout.findViewById(R.id.color_picker_background);
        backgroundImage.setOnTouchListener(this);

        indicatorImage = layout.findViewById(R.id.color_picker_indicator);
        indicatorLayout = layout.findViewById(R.id.layout_indicator);
    }

    /**
     * Maps each channel into one of three bands: 30 becomes 0, 70 becomes 100, and 150 stays 150.
     * Any pixel whose channels are all below 40 therefore becomes black, and black is then ignored
     * for notification.
     */
    private int snapChannel(int value) {
        if (value < 40) {
            return 0;
        }
        if (value < 100) {
            return 100;
        }
        return value;
    }

    /**
     * The non-immediate path, so notifications from here are subject to the 250 ms throttle.
     */
    private void applyColor(int color, boolean notify) {
        updateColor(color, notify, false);
    }

    /**
     * The black check applies only when notify is true, so set(Color.BLACK) still tints the
     * indicator. A black touch, by contrast, changes neither the indicator nor the listener. Alpha
     * is not checked: any colour with zero RGB counts as black.
     */
    private void updateColor(int color, boolean notify, boolean immediate) {
        // ignore black & transparent color.
        if (notify && Color.red(color) == 0 && Color.green(color) == 0 && Color.blue(color) == 0)
            return;

        // Assumes the indicator drawable is a LayerDrawable that has a GradientDrawable layer with
        // id color; otherwise these casts throw.
        LayerDrawable indicator = (LayerDrawable) indicatorImage.getDrawable();
        GradientDrawable color_part = (GradientDrawable) indicator.findDrawableByLayerId(R.id.color);
        color_part.setColor(color);

        if (notify) {
            // apply listener at least 250ms
            if (colorListener != null) {
                long now = System.currentTimeMillis();
                // The throttle drops colours without queueing them. With a last report at 1000 ms,
                // a move at 1200 is skipped and one at 1300 is delivered. The now > lastNotifyTime
                // test also blocks reports while the clock reads earlier than the last report.
                if (immediate || (now > lastNotifyTime && now - lastNotifyTime > 250)) {
                    lastNotifyTime = now;
                    colorListener.onColorChanged(color);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AppLogger.debug("ColorPicker", "onTouch(" + v + ", " + event + ")");

        // get pixel at event location
        float[] points = {
                event.getX(),
                event.getY()
        };

        Matrix matrix = new Matrix();
        ImageView baseView = (ImageView) v;

        // Inverting the image matrix turns view coordinates into drawable coordinates, so scaling
        // and centring of the image do not shift the sampled pixel.
        baseView.getImageMatrix().invert(matrix);
        matrix.mapPoints(points);

        // The cast truncates toward zero, so a point at -0.5 becomes column 0 and counts as
        // inside.
        int x = (int) points[0];
        int y = (int) points[1];

        BitmapDrawable drawable = (BitmapDrawable) baseView.getDrawable();
        Bitmap bitmap = drawable.getBitmap();

        int color = 0;
        // Rect.contains includes the left and top edges but not the right and bottom ones, so x
        // must lie in 0..width-1, which keeps getPixel in range.
        Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (bounds.contains(x, y)) {
            int touchedRGB = bitmap.getPixel(x, y);
            int red = Color.red(touchedRGB);
            int green = Color.green(touchedRGB);
            int blue = Color.blue(touchedRGB);

            // normalize color: channels below 40 become 0, below 100 become 100.
            red = snapChannel(red);
            green = snapChannel(green);
            blue = snapChannel(blue);

            int normalizedColor = Color.rgb(red, green, blue);
            color = normalizedColor;
        } else {
            // Outside the bitmap the colour is opaque black, which updateColor then drops, leaving
            // the indicator unchanged.
            color = 0xff000000;
        }

        // The release bypasses the throttle, so the final colour of a drag is reported even if a
        // move was reported less than 250 ms earlier.
        boolean upEvent = event.getActionMasked() == MotionEvent.ACTION_UP;
        if (upEvent) {
            updateColor(color, true, true);
        } else {
            applyColor(color, true);
        }
        // Consuming the event keeps the move and up events of the same gesture coming to this
        // listener.
        return true;
    }

    /**
     * Does not notify, so a colour set from code never echoes back to the listener.
     */
    public void set(int color) {
        applyColor(color, false);
    }

    public void setIndicatorShown(boolean visible) {
        indicatorLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnColorChangedListener(ColorChangedListener listener) {
        colorListener = listener;
    }

}
