/*
 * Frames a command and payload from subclasses as two 0xFA header bytes, then the command, the
 * payload and a one-byte checksum.
 */
package com.zalrirel.android.app.speaker.service.bt.packet;

public abstract class FramedPacket implements Packet {
	private static final byte[] HEADER = new byte[] {(byte)0xfa, (byte)0xfa};

	@Override
	public byte[] encode() {
		final byte[] payload = getPayload();

		// Generate entire packet
		final byte[] packet = new byte[HEADER.length + 1 + payload.length + 1];
		int position = 0;

		// Header
		System.arraycopy(HEADER, 0, packet, position, HEADER.length);
		position += HEADER.length;

		// Command
		packet[position++] = getCommand();

		// Payload
		System.arraycopy(payload, 0, packet, position, payload.length);

		// Checksum
		int checksum = getCommand();
		int index;
		for (index = 0; index < payload.length; index++)
			checksum += payload[index];
		packet[packet.length - 1] = (byte)checksum;

		return packet;
	}

	protected abstract byte[] getPayload();
}
