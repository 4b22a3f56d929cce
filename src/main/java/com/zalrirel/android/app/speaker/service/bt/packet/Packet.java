package com.zalrirel.android.app.speaker.service.bt.packet;

/**
 * One command for the speaker, as the bytes written on the RFCOMM socket.
 */
public interface Packet {
    byte[] encode();

    byte getCommand();
}
