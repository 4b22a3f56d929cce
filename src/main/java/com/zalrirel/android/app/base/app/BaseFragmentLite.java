package com.zalrirel.android.app.base.app;

import androidx.fragment.app.Fragment;

/**
 * A screen that needs no devices.
 */
public abstract class BaseFragmentLite extends Fragment {

    protected abstract String getLogTag();
}
