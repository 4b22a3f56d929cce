/*
 * Base for tasks that write one packet through the connector and then settle on the write-result
 * message. That message has what 1800 and an obj that is the same packet instance; arg1 of 1 means
 * success, and any other value fails with the subclass's command code.
 */
package com.zalrirel.android.app.speaker.service.bt.task;

import android.os.Message;

import com.zalrirel.android.app.speaker.service.bt.BtConnector;
import com.zalrirel.android.app.speaker.service.bt.packet.Packet;
import com.zalrirel.android.lib.service.task.base.Task;

public abstract class BluetoothTask extends Task {

	@Override
	public void execute() {		
		((BtConnector) getConnector()).write(getPacket());
	}

	@Override
	public void onCancel() {
	}

	@Override
	public boolean handleMessage(Message message) {
		// Only handle the write result of this task's own packet
		if (message.what == 1800 && getPacket() == message.obj ) {
			if (message.arg1 == 1) {				
				onSuccess();
			} else {
				onFailure(getCommandCode());
			}
			
			return true;
		}
		return false;
	}

	protected abstract Packet getPacket();
	protected abstract int getCommandCode();
}
