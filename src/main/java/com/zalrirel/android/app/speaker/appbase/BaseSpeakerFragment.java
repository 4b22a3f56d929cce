/*
 * Base for speaker screens. After the inherited onCreate it casts the base fragment's device to
 * SpeakerDevice and keeps it as speaker for subclasses. speaker is null whenever device is null at
 * that point.
 */
package com.zalrirel.android.app.speaker.appbase;

import android.os.Bundle;

import com.zalrirel.android.app.base.app.DeviceConnectFragment;
import com.zalrirel.android.app.speaker.service.bt.SpeakerDevice;

public abstract class BaseSpeakerFragment extends DeviceConnectFragment {
    protected SpeakerDevice speaker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        speaker = (SpeakerDevice) device;
    }
}
