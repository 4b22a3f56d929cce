/*
 * Sets up the shared welcome fragment with this app's log tag and a welcome delay of 3000.
 */
package com.zalrirel.android.app.speaker.appbase;

public class WelcomeFragment extends com.zalrirel.android.app.base.app.WelcomeFragment{
    private static final String TAG = "FragmentWelcome";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected long getWelcomeDelay() {
        return 3000;
    }
}
