/*
 * Screen tied to one device, which is found by the address passed as key.device.address. Each time
 * it starts, it runs onDeviceConnected when the device's state is 3 and otherwise calls
 * connectDevice, which by default pops the back stack.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;

public abstract class DeviceConnectFragment extends BaseFragment {

    protected BluetoothDevice2 device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the manager holds no device for the address; isDeviceDisconnected treats that
        // as disconnected.
        device = deviceManager.getDevice(getArguments().getString("key.device.address"));
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isDeviceDisconnected()) {
            connectDevice();
        } else {
            onDeviceConnected();
        }
    }

    protected abstract void onDeviceConnected();

    protected boolean isDeviceDisconnected() {
        return device == null || device.getState() != 3;
    }

    protected void connectDevice() {
        getParentFragmentManager().popBackStack();
    }
}
