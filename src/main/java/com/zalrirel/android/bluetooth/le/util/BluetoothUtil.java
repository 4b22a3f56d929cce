/*
 * Checks whether Bluetooth is usable right now: it fetches the adapter from the system Bluetooth
 * service and reports whether that adapter is switched on.
 */
package com.zalrirel.android.bluetooth.le.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothUtil {

    /**
     * False when the phone has no Bluetooth adapter.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
