/*
 * Contract between a host activity and its set of Bluetooth devices: lookup by id, scan control,
 * listeners for add, update and remove, and lifecycle calls forwarded from the activity.
 */
package com.zalrirel.android.app.base.app;

import com.zalrirel.android.app.base.service.bluetooth.BaseBluetoothService;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;

import java.util.Map;

public interface DeviceManager {

    interface DeviceListener {

        void onDeviceAdded(BluetoothDevice2 device);

        /**
         * In the default manager, this receives the same code and value that the device entry
         * handled, including codes it does not act on.
         */
        void onUpdate(BluetoothDevice2 device, int code, Object value);

        void onDeviceRemoved(BluetoothDevice2 device);
    }

    BluetoothDevice2 getDevice(String id);

    void startScan();

    void removeDevice(BluetoothDevice2 device);

    void addListener(DeviceListener listener);

    void setService(BaseBluetoothService service);

    void setReady(boolean ready);

    void stopScan();

    void removeListener(DeviceListener listener);

    Map<String, BluetoothDevice2> getDevices();

    /**
     * Called from the host activity's onStart, onStop and onDestroy. onDestroy also runs when the
     * service disconnects.
     */
    void onStart();

    void onStop();

    void onDestroy();
}
