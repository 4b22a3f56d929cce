/*
 * Plugs the speaker into the base Bluetooth service. It builds a new SpeakerDevice for each saved
 * or discovered device, supplies a new BtConnector as the connector, and names a single service
 * UUID.
 */
package com.zalrirel.android.app.speaker.service.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.app.base.service.bluetooth.BaseBluetoothService;
import com.zalrirel.android.app.base.service.store.DefaultStoredDevice;
import com.zalrirel.android.app.base.service.store.StoredDevice;
import com.zalrirel.android.lib.bluetooth.connector.Connector;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SpeakerService extends BaseBluetoothService {
    /**
     * The only UUID that getServiceUuids returns.
     */
    private static final UUID serviceUuid = UUID.fromString("00006666-0000-1000-8000-00805f9b34fb");

    @Override
    protected BluetoothDevice2 createRestoredDevice(Context context, StoredDevice savedDevice, Looper backgroundLooper, boolean backgroundEnabled) {
        // Restored entries must be DefaultStoredDevice; any other StoredDevice type fails this cast.
        DefaultStoredDevice storedDeviceInfo = (DefaultStoredDevice) savedDevice;
        return new SpeakerDevice(context, storedDeviceInfo.address, storedDeviceInfo.name, backgroundLooper, backgroundEnabled);
    }

    @Override
    protected BluetoothDevice2 createDiscoveredDevice(Context context, UUID serviceUuid, android.bluetooth.BluetoothDevice device, int rssi, boolean restored, Looper backgroundLooper, boolean backgroundEnabled) {
        // Builds the speaker from the platform device and its rssi value.
        return new SpeakerDevice(context, device, rssi, restored, backgroundLooper, backgroundEnabled);
    }

    @Override
    protected String getTag() {
        return "SpeakerService";
    }

    @Override
    protected Connector createCallback() {
        // This service serves as the Context, and SpeakerDevice.setConnector casts the result, so
        // it must stay a BtConnector.
        return new BtConnector(this);
    }

    @Override
    protected List<UUID> getServiceUuids() {
        // A new list on each call, holding only serviceUuid.
        List<UUID> serviceUuids = new ArrayList<>();
        serviceUuids.add(serviceUuid);
        return serviceUuids;
    }

}
