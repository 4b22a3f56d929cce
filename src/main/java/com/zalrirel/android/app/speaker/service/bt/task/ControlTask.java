/*
 * Writes a ControlPacket with the given value; failures report code 100803.
 */
package com.zalrirel.android.app.speaker.service.bt.task;

import com.zalrirel.android.app.speaker.service.bt.packet.ControlPacket;
import com.zalrirel.android.app.speaker.service.bt.packet.Packet;

public class ControlTask extends BluetoothTask {
    private byte value;
    private ControlPacket packet;

    /**
     * Creates the packet, so it must be called before execute; a later call replaces the packet,
     * and a result for the old packet no longer matches.
     */
    public void setValue(byte value) {
        this.value = value;
        this.packet = new ControlPacket();
        packet.setValue(this.value);
    }

    @Override
    protected Packet getPacket() {
        return packet;
    }

    @Override
    protected int getCommandCode() {
        return 100803;
    }

    @Override
    protected String getName() {
        return "SetControlTask";
    }
}
