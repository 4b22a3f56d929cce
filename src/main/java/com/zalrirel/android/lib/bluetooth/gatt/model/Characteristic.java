package com.zalrirel.android.lib.bluetooth.gatt.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A GATT characteristic with the value it carried when it was reported.
 */
public class Characteristic {
    public final BluetoothGattCharacteristic characteristic;
    public final byte[] value;

    public Characteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
        this.value = characteristic.getValue();
    }
}
