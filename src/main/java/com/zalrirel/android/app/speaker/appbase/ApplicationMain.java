/*
 * Runs the base application start-up, then turns off the Bluetooth library's debug mode.
 */
package com.zalrirel.android.app.speaker.appbase;

import com.zalrirel.android.app.base.app.BaseApplication;
import com.zalrirel.android.lib.bluetooth.device.LibraryConfig;

public class ApplicationMain extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        LibraryConfig.setDebug(false);
    }
}
