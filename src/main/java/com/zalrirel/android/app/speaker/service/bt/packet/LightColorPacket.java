/*
 * Sends command 0x25 with a three-byte payload taken from the red, green and blue channels of an
 * Android color int; alpha is not sent.
 */
package com.zalrirel.android.app.speaker.service.bt.packet;

import android.graphics.Color;

public class LightColorPacket extends FramedPacket {
    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    protected byte[] getPayload() {
        return new byte[] {
                (byte)Color.red(color),
                (byte)Color.green(color),
                (byte)Color.blue(color)
        };
    }

    @Override
    public byte getCommand() {
        return 0x25;
    }
}
