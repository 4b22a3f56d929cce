/*
 * Wraps one BluetoothGatt connection behind the Connector calls: setDevice and setCallback come
 * first, connect opens the link, and GATT requests go straight to the BluetoothGatt object.
 * Results come back in gattCallback and are re-posted through the CallbackHandler, so the
 * ConnectorCallback runs wherever that handler runs. Service discovery is the exception: its
 * result is only stored and read through isServicesDiscovered. Bond results are reported directly
 * on the calling thread.
 */
package com.zalrirel.android.bluetooth.le.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.zalrirel.android.lib.bluetooth.connector.Connector;
import com.zalrirel.android.lib.bluetooth.connector.ConnectorCallback;
import com.zalrirel.android.lib.bluetooth.gatt.model.Characteristic;
import com.zalrirel.android.lib.bluetooth.gatt.model.CharacteristicKey;

import java.util.UUID;

/**
 * The default Connector: a GATT link to a BLE device. Every GATT result is handed to the
 * ConnectorCallback through the CallbackHandler.
 */
public class DefaultDeviceCallback implements Connector {
    private final Context context;
    private final CallbackHandler callbackHandler;
    private BluetoothDevice device;
    private ConnectorCallback callback;
    private BluetoothGatt gatt;
    /**
     * True only after a successful discovery; any connection state change resets it.
     */
    private boolean servicesDiscovered;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            // Reset before the post, so a reconnect always needs a new discovery.
            servicesDiscovered = false;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // callback is read when the runnable runs, so the result goes to whichever
                    // callback is set by then.
                    callback.onConnectionResult(status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // No callback is posted for discovery; callers poll isServicesDiscovered.
            servicesDiscovered = status == BluetoothGatt.GATT_SUCCESS;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            // The wrapper is built inside the GATT callback, before the post, not when the
            // runnable runs.
            final Characteristic read = new Characteristic(characteristic);
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCharacteristicRead(read, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final Characteristic written = new Characteristic(characteristic);
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCharacteristicWrite(written, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final Characteristic changed = new Characteristic(characteristic);
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCharacteristicChanged(changed);
                }
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDescriptorRead(descriptor, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDescriptorWrite(descriptor, status);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onReadRemote(rssi, status);
                }
            });
        }
    };

    public DefaultDeviceCallback(Context context, CallbackHandler callbackHandler) {
        this.context = context;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void setCallback(ConnectorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void connect() {
        // autoConnect false asks for a direct connection; the result arrives through
        // onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    @Override
    public void disconnect() {
        if (gatt != null) {
            // Keeps the BluetoothGatt object; close releases it and sets it to null, after which
            // disconnect and close do nothing.
            gatt.disconnect();
        }
    }

    @Override
    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public void createBond() {
        // createBond returning false means bonding did not start, so status 257 and the current
        // bond state are reported at once, on this thread.
        if (!device.createBond()) {
            callback.onBondResult(257, device.getBondState());
        }
    }

    @Override
    public int getBondState() {
        return device.getBondState();
    }

    @Override
    public void onBondStateChanged(int bondState) {
        // BONDING is an in-between step; only a final state is reported, with status 0.
        if (bondState != BluetoothDevice.BOND_BONDING) {
            callback.onBondResult(0, bondState);
        }
    }

    @Override
    public void discoverServices() {
        // Needs connect first, since gatt is set there; the outcome is stored by
        // onServicesDiscovered.
        gatt.discoverServices();
    }

    @Override
    public boolean isServicesDiscovered() {
        return servicesDiscovered;
    }

    @Override
    public BluetoothGattService getService(UUID serviceUuid) {
        return gatt.getService(serviceUuid);
    }

    /**
     * Null when the service or the characteristic is not on the device.
     */
    @Override
    public BluetoothGattCharacteristic getCharacteristic(CharacteristicKey characteristicKey) {
        BluetoothGattService service = getService(characteristicKey.serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicKey.characteristicUuid);
    }

    @Override
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The boolean from BluetoothGatt is not used; the value arrives through
        // onCharacteristicRead.
        gatt.readCharacteristic(characteristic);
    }

    @Override
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        gatt.writeCharacteristic(characteristic);
    }

    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Handles only local notification routing; the device side is switched on by writing its
        // descriptor through writeDescriptor.
        return gatt.setCharacteristicNotification(characteristic, enabled);
    }

    @Override
    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        gatt.writeDescriptor(descriptor);
    }

    @Override
    public void readRssi() {
        // The reading comes back through onReadRemoteRssi as callback.onReadRemote.
        gatt.readRemoteRssi();
    }
}
