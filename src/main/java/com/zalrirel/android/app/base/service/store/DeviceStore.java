package com.zalrirel.android.app.base.service.store;

import java.util.List;

/**
 * The saved devices. Adding an address that is already saved replaces it.
 */
public interface DeviceStore {
    List<StoredDevice> getDevices();

    void addDevice(StoredDevice device);

    void removeDevice(StoredDevice device);

    void close();
}
