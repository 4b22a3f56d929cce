package com.zalrirel.android.lib.bluetooth.gatt.model;

import java.util.UUID;

/**
 * Finds a characteristic: the UUID of its service and its own.
 */
public class CharacteristicKey {
    public final UUID serviceUuid;
    public final UUID characteristicUuid;

    public CharacteristicKey(UUID serviceUuid, UUID characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }
}
