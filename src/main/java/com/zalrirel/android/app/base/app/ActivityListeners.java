package com.zalrirel.android.app.base.app;

import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that hands its key presses to the one listener that the shown screen sets.
 */
public abstract class ActivityListeners extends AppCompatActivity {

    public interface ActivityListener {
        /**
         * True when the key was handled.
         */
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    private ActivityListener activityListener;

    protected abstract String getLogTag();

    public void setActivityListener(ActivityListener listener) {
        activityListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (activityListener != null && activityListener.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
