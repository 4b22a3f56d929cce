/*
 * Supplies a DeviceManagerDefault for an AppCompatActivity whose device entries are CallbackHolder
 * objects, whose state changes go straight to DeviceEntry's own handling.
 */
package com.zalrirel.android.app.speaker.appbase;

import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.app.base.app.DeviceManagerDefault;

public class ScreenDelegate extends DeviceManagerDefault{

    public ScreenDelegate(androidx.appcompat.app.AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected DeviceEntry createDeviceEntry(BluetoothDevice2 device) {
        return new CallbackHolder(device);
    }

    private class CallbackHolder extends DeviceEntry{

        public CallbackHolder(BluetoothDevice2 device) {
            super(device);
        }

        /**
         * Overrides only to call super, so behaviour matches DeviceEntry.
         */
        @Override
        protected void onStateChanged(int state) {
            super.onStateChanged(state);
        }
    }
}
