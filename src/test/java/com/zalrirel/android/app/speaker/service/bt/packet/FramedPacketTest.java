/*
 * Checks the byte layout the packet classes encode: two 0xFA bytes, a command, three data bytes
 * and a one-byte sum of command and data. The colour frame and the mode and control frames are
 * covered, including a sum that overflows a byte.
 */
package com.zalrirel.android.app.speaker.service.bt.packet;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramedPacketTest {

    @Test
    public void lightColourFrameDropsAlphaAndSumsTheChecksum() {
        LightColorPacket packet = new LightColorPacket();
        packet.setColor(Color.argb(0x80, 1, 2, 3));
        // The 0x80 alpha appears nowhere; only red, green and blue follow the command, and 0x25 +
        // 1 + 2 + 3 = 0x2B.
        assertArrayEquals(new byte[]{(byte) 0xFA, (byte) 0xFA, 0x25, 1, 2, 3, 0x2B}, packet.encode());
    }

    @Test
    public void checksumKeepsTheLowEightBits() {
        LightModePacket mode = new LightModePacket();
        mode.setMode((byte) 0xF0);
        // 0x2D + 0xF0 = 0x11D
        assertArrayEquals(new byte[]{(byte) 0xFA, (byte) 0xFA, 0x2D, (byte) 0xF0, 0, 0, 0x1D}, mode.encode());

        ControlPacket control = new ControlPacket();
        control.setValue((byte) 0x08);
        // 0xB1 + 0x08 = 0xB9
        assertArrayEquals(new byte[]{(byte) 0xFA, (byte) 0xFA, (byte) 0xB1, 0x08, 0, 0, (byte) 0xB9}, control.encode());
    }
}
