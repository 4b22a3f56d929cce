package com.zalrirel.android.ble.core.device.secure;

import android.content.Context;

/**
 * The user's security choices, kept in the app's preferences.
 */
public class SecurityPreferences {
    public static void setReduceSecurityLevel(Context context, boolean reduce) {
        context.getSharedPreferences("security.conf", Context.MODE_PRIVATE).edit()
                .putBoolean("key.reduce_security_level", reduce).apply();
    }
}
