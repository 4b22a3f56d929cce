/*
 * The speaker app's main activity. It supplies a ScreenDelegate as the device manager and names
 * SpeakerService as its service. It swaps fragments into activity_main_container: a
 * WelcomeFragment once setup completes, and a DeviceListFragment flagged as first launch when
 * content is initialized. It connects a MediaBrowserCompat to ServiceMusic2 in onCreate and
 * disconnects it in onDestroy. BLE scanning follows visibility: onStart scans only once the
 * inherited initialized flag is set, the welcome timeout also starts a scan, and onStop stops it.
 */
package com.zalrirel.android.app.speaker.appbase;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import com.zalrirel.android.app.base.app.BaseBleActivity;
import com.zalrirel.android.app.base.app.DeviceManager;
import com.zalrirel.android.app.base.service.music2.ServiceMusic2;
import com.zalrirel.android.app.speaker.service.bt.SpeakerService;

public class ActivityMain extends BaseBleActivity {
    private MediaBrowserCompat mediaBrowser;
    /**
     * The callback overrides nothing, so connect, suspend and failure events of the activity's
     * browser connection get no handling here.
     */
    private MediaBrowserCompat.ConnectionCallback
            connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
            };

    @Override
    protected DeviceManager createManager(androidx.appcompat.app.AppCompatActivity activity) {
        return new ScreenDelegate(this);
    }

    @Override
    protected boolean isSetupComplete() {
        // Reports setup as complete on every call.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaBrowser =
                new MediaBrowserCompat(this,
                        new ComponentName(this, ServiceMusic2.class), connectionCallback,
                        null);
        mediaBrowser.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the connect() in onCreate, so the browser connection spans the activity's
        // whole life.
        mediaBrowser.disconnect();
        mediaBrowser = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Until the inherited initialized flag is set, onStart leaves scanning alone, and
        // onWelcomeTimeout starts the scan instead.
        if (initialized) {
            getManager().startScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops scanning whether or not onStart started it.
        getManager().stopScan();
    }

    @Override
    protected void onSetupComplete() {
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_container, new WelcomeFragment(),
                "FragmentWelcome").commit();
    }

    @Override
    public void onWelcomeTimeout() {
        super.onWelcomeTimeout();
        getManager().startScan();
    }

    @Override
    protected void initContent() {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle args = new Bundle();
        // The device list gets key.first_launch set to true, the same argument DeviceFragment
        // reads to run its first-connect wait.
        args.putBoolean("key.first_launch", true);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_container, fragment,
                "FragmentDeviceList").commit();
    }

    @Override
    protected Class getServiceClass() {
        return SpeakerService.class;
    }
}
