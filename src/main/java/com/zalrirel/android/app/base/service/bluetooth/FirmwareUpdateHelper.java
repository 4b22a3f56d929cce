/*
 * Keeps one process-wide UpdateChecker and forwards firmware-update queries to it, after logging
 * the device's model and its firmware and hardware versions.
 */
package com.zalrirel.android.app.base.service.bluetooth;

import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.util.AppLogger;

public class FirmwareUpdateHelper {

    public interface UpdateChecker {
        boolean isUpdateAvailable(BluetoothDevice2 device);
    }

    /**
     * Shared by the whole process; each call to setChecker replaces it.
     */
    private static UpdateChecker checker;
    public static void setChecker(UpdateChecker updateChecker) {
        checker = updateChecker;
    }

    public static boolean hasUpdate(BluetoothDevice2 device) {
        AppLogger.debug("FirmwareUpdateHelper",
            "hasUpdate(" + device.getModelName() +
                ", " + device.getFirmwareVersion() +
                ", " + device.getHardwareVersion() +
                ")"
        );

        // setChecker must be called first: with no checker set, this call throws
        // NullPointerException.
        return checker.isUpdateAvailable(device);
    }

}
