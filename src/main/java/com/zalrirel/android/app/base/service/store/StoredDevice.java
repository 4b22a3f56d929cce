package com.zalrirel.android.app.base.service.store;

/**
 * A device as the store keeps it, keyed by its address.
 */
public abstract class StoredDevice {
    public final String name;
    public final String address;

    protected StoredDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
