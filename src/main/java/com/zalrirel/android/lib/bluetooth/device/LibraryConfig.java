package com.zalrirel.android.lib.bluetooth.device;

/**
 * Library-wide switches. Debug mode logs every state-machine step of the devices.
 */
public class LibraryConfig {
    private static boolean debug = true;

    public static void setDebug(boolean debug) {
        LibraryConfig.debug = debug;
    }

    static boolean isDebug() {
        return debug;
    }
}
