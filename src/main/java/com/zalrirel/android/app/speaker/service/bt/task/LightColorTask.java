/*
 * Writes a LightColorPacket for the last color set; failures report code 100800.
 */
package com.zalrirel.android.app.speaker.service.bt.task;

import com.zalrirel.android.app.speaker.service.bt.packet.LightColorPacket;
import com.zalrirel.android.app.speaker.service.bt.packet.Packet;

public class LightColorTask extends BluetoothTask {
	private int color;
	private LightColorPacket packet;

	/**
	 * Builds a new packet on each call, so it must come before execute, and a result for a
	 * replaced packet is ignored.
	 */
	public void setColor(int color) {
		this.color = color;
		this.packet = new LightColorPacket();
		packet.setColor(this.color);
	}
	
	@Override
	protected Packet getPacket() {
		return packet;
	}

	@Override
	protected int getCommandCode() {
		return 100800;
	}
	
	@Override
	protected String getName() {
		return "SetLightColorTask";
	}

	public int getColor() {
		return color;
	}
}
