package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A screen of the BaseBleActivity. It hears the DeviceManager's device events while started.
 */
public abstract class BaseFragment extends Fragment implements DeviceManager.DeviceListener {

    protected DeviceManager deviceManager;

    protected abstract String getLogTag();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    /**
     * Back to the previous screen.
     */
    protected void goBack() {
        getParentFragmentManager().popBackStack();
    }
}
