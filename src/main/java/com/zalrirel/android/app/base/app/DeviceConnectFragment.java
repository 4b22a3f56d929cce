package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.ble.core.device.BluetoothDevice2;

public abstract class DeviceConnectFragment extends BaseFragment {

    protected BluetoothDevice2 device;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // device stays null when no manager entry matches the stored address.
        device = deviceManager.getDevice(m().getString("key.device.address"));
    }

    @Override
    public void h() {
        super.h();

        if (isDeviceDisconnected()) {
            connectDevice();
        } else {
            onDeviceConnected();
        }
    }

    protected abstract void onDeviceConnected();

    /**
     * A missing device, or any state other than 3, counts as disconnected.
     */
    protected boolean isDeviceDisconnected() {
        return device == null || device.getState() != 3;
    }

    protected void connectDevice() {
        w().b();
    }
}
