/*
 * Builds command 0x2D, whose payload is the mode byte followed by two zero bytes.
 */
package com.zalrirel.android.app.speaker.service.bt.packet;

public class LightModePacket extends FramedPacket {
    private byte mode;

    public void setMode(byte mode) {
        this.mode = mode;
    }

    @Override
    protected byte[] getPayload() {
        return new byte[] {mode, 0x00, 0x00};
    }


    @Override
    public byte getCommand() {
        return 0x2D;
    }
}
