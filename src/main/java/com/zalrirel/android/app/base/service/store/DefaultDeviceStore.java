/*
 * Saves each device as one preferences entry. addDevice writes the type, a newline, then the name
 * under the address key, and getDevices splits every entry back at its first newline. Writes use
 * commit, so they finish before the call returns.
 */
package com.zalrirel.android.app.base.service.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the saved devices in a preferences file: the address as the key, then the type and the
 * name as the value.
 */
public class DefaultDeviceStore implements DeviceStore {
    private final SharedPreferences preferences;

    public DefaultDeviceStore(Context context) {
        preferences = context.getSharedPreferences("device.store", Context.MODE_PRIVATE);
    }

    @Override
    public List<StoredDevice> getDevices() {
        List<StoredDevice> devices = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Limit 2 keeps any later newlines in the name: "t\nA\nB" gives type "t" and name
            // "A\nB".
            String[] typeAndName = entry.getValue().toString().split("\n", 2);
            devices.add(new DefaultStoredDevice(typeAndName[1], entry.getKey(), typeAndName[0]));
        }
        return devices;
    }

    @Override
    public void addDevice(StoredDevice device) {
        // The device must be a DefaultStoredDevice for the cast; the same address overwrites its
        // entry.
        preferences.edit().putString(device.address, ((DefaultStoredDevice) device).type + "\n" + device.name).commit();
    }

    @Override
    public void removeDevice(StoredDevice device) {
        preferences.edit().remove(device.address).commit();
    }

    @Override
    public void close() {
    }
}
