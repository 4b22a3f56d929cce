package com.zalrirel.android.ble.core.device.secure;

/**
 * A device that guards its link with a password. It asks for one by reporting 10100 (create) or
 * 10101 (verify) while connecting.
 */
public interface SecureDevice {
    void createPassword(String password);

    void verifyPassword(String password);
}
