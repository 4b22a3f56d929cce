/*
 * List-screen counterpart of BaseFragment: on creation it takes the DeviceManager from its host
 * BaseBleActivity, and it is registered for device events only between onStart and onStop.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;

/**
 * BaseFragment for a list screen.
 */
public abstract class BaseFragmentCompat extends ListFragment implements DeviceManager.DeviceListener {

    protected DeviceManager deviceManager;

    protected abstract String getLogTag();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BaseBleActivity, or this cast fails.
        deviceManager = ((BaseBleActivity) getActivity()).getManager();
    }

    @Override
    public void onStart() {
        super.onStart();
        deviceManager.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        deviceManager.removeListener(this);
    }
}
