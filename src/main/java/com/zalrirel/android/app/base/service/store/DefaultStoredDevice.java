/*
 * A stored device that also carries a type string, which DefaultDeviceStore saves before the name.
 */
package com.zalrirel.android.app.base.service.store;

public class DefaultStoredDevice extends StoredDevice {

    public enum Type {
        DEFAULT
    }

    public final String type;

    public DefaultStoredDevice(String name, String address, String type) {
        super(name, address);
        this.type = type;
    }
}
