package com.zalrirel.android.lib.bluetooth.device;

import android.bluetooth.BluetoothDevice;

import com.zalrirel.android.lib.bluetooth.connector.Connector;

/**
 * A remote device as the app knows it. getState(): 0 unavailable, 1 disconnected, 2 connecting,
 * 3 connected, 5 disconnecting. Changes reach the listener as code 10000 with the new state.
 */
public interface BluetoothDevice2 {

    interface Listener {
        void onDeviceUpdated(BluetoothDevice2 device, int state, Object value);
    }

    String getAddress();

    String getName();

    int getState();

    void connect();

    void disconnect();

    void close();

    void setListener(Listener listener);

    void setConnector(Connector connector);

    void onBondStateChanged(int bondState);

    void onScanned(BluetoothDevice device, int rssi);

    void setAvailable(boolean available);

    boolean isSaved();

    void setSaved(boolean saved);

    String getModelName();

    String getFirmwareVersion();

    String getHardwareVersion();
}
