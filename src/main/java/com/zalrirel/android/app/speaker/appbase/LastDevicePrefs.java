/*
 * Saves and reads the last device address under key.last_device in the private app.conf shared
 * preferences. Reading returns an empty string when nothing is saved, and writes go through
 * apply(), which is asynchronous.
 */
package com.zalrirel.android.app.speaker.appbase;

import android.content.Context;

public class LastDevicePrefs {
    public static String getLastDevice(Context context) {
        return context.getSharedPreferences("app.conf", Context.MODE_PRIVATE)
                .getString("key.last_device", "");
    }

    public static void setLastDevice(Context context, String address) {
        context.getSharedPreferences("app.conf", Context.MODE_PRIVATE).edit()
                .putString("key.last_device", address).apply();
    }
}
