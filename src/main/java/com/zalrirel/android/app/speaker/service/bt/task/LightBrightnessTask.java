/*
 * Scales each RGB channel of a color by a brightness factor and sends the result through one
 * LightColorTask subtask. Success of that subtask becomes success here, and any failure becomes
 * code 100801.
 */
package com.zalrirel.android.app.speaker.service.bt.task;

import android.graphics.Color;

import com.zalrirel.android.lib.service.task.base.CompositeTask;
import com.zalrirel.android.util.AppLogger;
import com.zalrirel.android.util.CommonUtils;

public class LightBrightnessTask extends CompositeTask {
	private int color;
	private float brightness;

	@Override
	public void execute() {
		LightColorTask task = new LightColorTask();
		// Each channel is multiplied and truncated toward zero, so red 200 at brightness 0.5 gives
		// 100; the original alpha is dropped because Color.rgb makes the color opaque.
		int newColor = Color.rgb(
				(int)(Color.red(color) * brightness),
				(int)(Color.green(color) * brightness),
				(int)(Color.blue(color) * brightness));
		
		AppLogger.debug("SetLightBrightnessTask", "newColor=" + CommonUtils.colorToString(newColor));
		task.setColor(newColor);
		
    	runSubTask(task, 0);
	}

	@Override
	public void onSubTaskFailed(int error) {
		onFailure(100801);
	}

	@Override
	public void onSubTaskSucceeded() {
		onSuccess();
	}

	/**
	 * Call this and setBrightness before execute; both are 0 until then, which sends black.
	 */
	public void setColor(int color) {
		this.color = color;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	public float getBrightness() {
		return brightness;
	}

	@Override
	protected String getName() {
		return "SetLightBrightnessTask";
	}
}
