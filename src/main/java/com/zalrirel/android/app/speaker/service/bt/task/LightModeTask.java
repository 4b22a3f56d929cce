/*
 * Writes a LightModePacket for the mode given to setMode; failures report code 100802.
 */
package com.zalrirel.android.app.speaker.service.bt.task;

import com.zalrirel.android.app.speaker.service.bt.packet.LightModePacket;
import com.zalrirel.android.app.speaker.service.bt.packet.Packet;

public class LightModeTask extends BluetoothTask {
	private byte mode;
	private LightModePacket packet;

	/**
	 * Creates the packet, so it must run before execute; calling it again swaps the packet that
	 * the write result is matched against.
	 */
	public void setMode(byte mode) {
		this.mode = mode;
		this.packet = new LightModePacket();
		packet.setMode(this.mode);
	}
	
	@Override
	protected Packet getPacket() {
		return packet;
	}

	@Override
	protected int getCommandCode() {
		return 100802;
	}

	@Override
	protected String getName() {
		return "SetLightModeTask";
	}
}
