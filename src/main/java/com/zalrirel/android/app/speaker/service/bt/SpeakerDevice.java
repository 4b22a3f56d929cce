/*
 * Models a Bluetooth speaker with a controllable light on top of the library's BaseDevice state
 * machine. Connector events and packet write results arrive on BtConnector's thread and are
 * forwarded to the device handler as messages 1008, 1007 and 1800. Three lazily built state
 * handlers take over from there. The connecting state retries on certain errors, and the
 * disconnecting state waits for DisconnectedEvent. The connected state turns the command codes
 * posted by the public methods into tasks and tracks the speaker's A2DP audio connection through a
 * profile proxy and a broadcast receiver. handleCommand mirrors colour and brightness tasks into
 * local fields.
 */
package com.zalrirel.android.app.speaker.service.bt;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.app.speaker.service.bt.task.ControlTask;
import com.zalrirel.android.app.speaker.service.bt.task.LightBrightnessTask;
import com.zalrirel.android.app.speaker.service.bt.task.LightColorTask;
import com.zalrirel.android.app.speaker.service.bt.task.LightModeTask;
import com.zalrirel.android.app.speaker.service.bt.packet.Packet;
import com.zalrirel.android.lib.bluetooth.connector.Connector;
import com.zalrirel.android.lib.bluetooth.connector.ConnectorCallback;
import com.zalrirel.android.lib.bluetooth.device.BaseDevice;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.lib.bluetooth.device.state.ConnectedEvent;
import com.zalrirel.android.lib.bluetooth.device.state.ConnectedState;
import com.zalrirel.android.lib.bluetooth.device.state.DisconnectedEvent;
import com.zalrirel.android.lib.bluetooth.device.state.Action;
import com.zalrirel.android.lib.bluetooth.device.state.State;
import com.zalrirel.android.lib.bluetooth.device.state.TaskHandler;
import com.zalrirel.android.lib.bluetooth.gatt.model.Characteristic;
import com.zalrirel.android.lib.bluetooth.gatt.model.DeviceState;
import com.zalrirel.android.util.AppLogger;
import com.zalrirel.android.util.PropertyBag;

import java.util.LinkedHashMap;
import java.util.Map;

public class SpeakerDevice extends BaseDevice {
    /**
     * Each state handler is built once by its getter and then reused, so fields such as the
     * receiver flag carry over from one connection to the next.
     */
    private ConnectingTaskHandler connectingHandler;
    private ConnectedTaskHandler connectedHandler;
    private DisconnectingTaskHandler disconnectingHandler;
    /**
     * Forwards connector events to the device handler so they are processed on its thread: 1008
     * for connection results and 1007 for bond results. Characteristic callbacks are ignored, and
     * the other GATT callbacks throw.
     */
    private ConnectorCallback connectorCallback = new ConnectorCallback() {
        // BtConnector always passes status 0 for connection results, so the state value is what
        // tells success, 2, from failure, 0.
        private PropertyBag buildStatusBundle(int status, int newState) {
            PropertyBag pb = new PropertyBag();
            pb.put("attachment.gatt.status", status);
            pb.put("attachment.gatt.state", newState);
            return pb;
        }

        @Override
        public void onConnectionResult(int status, int newState) {
            handler.sendMessage(handler.obtainMessage(1008, buildStatusBundle(status, newState)));
        }

        @Override
        public void onRssi(int rssi) {
            throw new RuntimeException();
        }

        @Override
        public void onCharacteristicWrite(Characteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
            throw new RuntimeException();
        }

        @Override
        public void onBondResult(int status, int newState) {
            handler.sendMessage(handler.obtainMessage(1007, buildStatusBundle(status, newState)));
        }

        @Override
        public void onCharacteristicChanged(Characteristic characteristic) {

        }

        @Override
        public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
            throw new RuntimeException();
        }

        @Override
        public void onReadRemote(int rssi, int status) {
            throw new RuntimeException();
        }

        @Override
        public void onCharacteristicRead(Characteristic characteristic, int status) {

        }
    };
    /**
     * Stored colour at full strength; the connected state resets it to pure blue on each start,
     * and updateLightColor replaces it.
     */
    private int lightColor;
    /**
     * Brightness factor: 1 after a start, 0 for black, otherwise the ratio from
     * calculateBrightnessRatio.
     */
    private float lightBrightness;
    /**
     * Last A2DP state seen; a change is announced with notifyChange code 10800.
     */
    private boolean a2dpConnected;
    /**
     * Posts each write result to the device handler as message 1800, with the status in arg1 and
     * the packet as obj.
     */
    private BtConnector.WriteCallback writeCallback = new BtConnector.WriteCallback() {
        @Override
        public void onWriteResult(Packet packet, int status) {
            handler.sendMessage(handler.obtainMessage(1800, status, -1, packet));
        }
    };

    public SpeakerDevice(Context context, BluetoothDevice device, int rssiLevel, boolean restored, Looper taskLooper, boolean backgroundEnabled) {
        super(context, device, rssiLevel, restored, taskLooper, backgroundEnabled);
    }

    public SpeakerDevice(Context context, String address, String name, Looper taskLooper, boolean backgroundEnabled) {
        super(context, address, name, taskLooper, backgroundEnabled);
    }

    /**
     * State that is active while the socket link is up. On start it resets the light values and
     * requests an A2DP proxy, and on stop it closes the proxy and unregisters the receiver. In
     * between it turns command messages 1801 to 1812 into tasks run through execute().
     */
    private class ConnectedTaskHandler extends TaskHandler {
        private BluetoothA2dp a2dpProfile;
        /**
         * Guards both registration helpers so each acts at most once per registration, since
         * unregistering a receiver that is not registered throws.
         */
        private boolean receiverRegistered;
        private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLogger.debug("Speaker.ConnectedTaskHandler", "onReceive(...)");
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // The extra is the platform's BluetoothDevice.EXTRA_DEVICE; broadcasts about any
                // other address stop here.
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (!device.getAddress().equals(SpeakerDevice.this.getAddress())) {
                    return;
                }
                AppLogger.debug("Speaker.ConnectedTaskHandler", "action=" + action + ", device=" + device.getAddress());
                // The state is read back from the proxy rather than from the intent extras, and
                // passing false for forceNotify lets a change be announced.
                if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                    updateA2dpState(a2dpProfile.getConnectionState(SpeakerDevice.this.device) == BluetoothProfile.STATE_CONNECTED, false);
                }
            }
        };
        private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                a2dpProfile = null;
                unregisterReceiver();
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The proxy arrives asynchronously after requestProfileProxy(). The receiver is
                // registered only now because onReceive reads a2dpProfile. It is registered before
                // the state is read so that a change between the two is not missed. A proxy that
                // arrives after this state has stopped is closed at once.
                if (SpeakerDevice.this.currentState != ConnectedTaskHandler.this) {
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, proxy);
                    return;
                }
                a2dpProfile = (BluetoothA2dp) proxy;
                registerReceiver();
                updateA2dpState(a2dpProfile.getConnectionState(SpeakerDevice.this.device) == BluetoothProfile.STATE_CONNECTED, false);
                // A connect to this speaker is attempted through reflection only when the profile
                // reports no connected device at all, and failures are printed and ignored.
                if (a2dpProfile.getConnectedDevices().size() == 0) {
                    // BluetoothA2dp.connect() is hidden API
                    try {
                        a2dpProfile.getClass().getMethod("connect", BluetoothDevice.class).invoke(a2dpProfile, SpeakerDevice.this.device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        public ConnectedTaskHandler(BluetoothDevice2 btDevice) {
            super(btDevice);
        }

        private void registerReceiver() {
            if (!receiverRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
                SpeakerDevice.this.context.registerReceiver(stateReceiver, intentFilter);
                receiverRegistered = true;
            }
        }

        private void requestProfileProxy() {
            // The proxy is not returned here; it arrives later in
            // profileListener.onServiceConnected.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(SpeakerDevice.this.context, profileListener, BluetoothProfile.A2DP);
        }

        private void applyDefaultLight() {
            // The assumed light state after each connect is pure blue at brightness 1, and it is
            // set without writing anything to the device.
            lightColor = Color.rgb(0, 0, 255);
            lightBrightness = 1;
        }

        @Override
        protected String getTag() {
            return "Speaker.ConnectedTaskHandler";
        }

        private void unregisterReceiver() {
            if (receiverRegistered) {
                SpeakerDevice.this.context.unregisterReceiver(stateReceiver);
                receiverRegistered = false;
            }
        }

        /**
         * Each finished step goes to the owner's handleCommandWithCode. While the inherited
         * success flag is set, currentAction is cleared and the next queued action runs; otherwise
         * ERROR is reported and currentAction stays set.
         */
        @Override
        public void onStepComplete(int result) {
            owner.handleCommandWithCode(this, currentAction, result);
            if (success) {
                currentAction = null;
                runNext();
            } else {
                owner.reportStatus(State.Result.Status.ERROR);
            }
        }

        private void closeProfileProxy() {
            if (a2dpProfile != null) {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
                a2dpProfile = null;
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            // Messages that the base TaskHandler consumes never reach the switch below.
            if (super.processMessage(msg)) {
                return true;
            }
            // Each code posted by the public methods becomes one task: LightColorTask for 1801,
            // LightModeTask with a fixed mode byte for the light modes, and ControlTask with a
            // fixed value byte for 1805, 1806 and 1812. Unlisted codes return false.
            switch (msg.what) {

                case 1801: {
                    LightColorTask task = new LightColorTask();
                    // The colour arrives in arg1 from setLightColor().
                    int color = msg.arg1;
                    task.setColor(color);
                    execute(task);
                    return true;
                }
                // Posted by increaseBrightness().
                case 1802: {
                    LightModeTask task = new LightModeTask();
                    task.setMode((byte) 0x40);
                    execute(task);
                    return true;
                }
                // Posted by decreaseBrightness().
                case 1803: {
                    LightModeTask task = new LightModeTask();
                    task.setMode((byte) 0x41);
                    execute(task);
                    return true;
                }
                // Posted by toggleLight().
                case 1804: {
                    LightModeTask task = new LightModeTask();
                    task.setMode((byte) 0x3f);
                    execute(task);
                    return true;
                }
                // Posted by switchAudioSource().
                case 1805: {
                    ControlTask task = new ControlTask();
                    task.setValue((byte) 0x08);
                    execute(task);
                    return true;
                }
                // Posted by powerOff().
                case 1806: {
                    ControlTask task = new ControlTask();
                    task.setValue((byte) 0x00);
                    execute(task);
                    return true;
                }
                // Posted by flash().
                case 1807: {
                    LightModeTask task = new LightModeTask();
                    task.setMode((byte) 0x38);
                    execute(task);
                    return true;
                }
                // Posted by strobe().
                case 1808: {
                    LightModeTask task = new LightModeTask();
                    task.setMode((byte) 0x37);
                    execute(task);
                    return true;
                }
                // Posted by music().
                case 1809: {
                    LightModeTask task = new LightModeTask();
                    task.setMode((byte) 0x3e);
                    execute(task);
                    return true;
                }
                // Posted by smooth().
                case 1810: {
                    LightModeTask task = new LightModeTask();
                    task.setMode((byte) 0x3d);
                    execute(task);
                    return true;
                }
                // Posted by fade().
                case 1811: {
                    LightModeTask task = new LightModeTask();
                    task.setMode((byte) 0x3a);
                    execute(task);
                    return true;
                }
                case 1812: {
                    ControlTask task = new ControlTask();
                    task.setValue((byte) 0x07);
                    execute(task);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onStop() {
            // The base stop runs first, then the proxy and the receiver are released, so a later
            // reconnect starts without either.
            super.onStop();
            closeProfileProxy();
            unregisterReceiver();
        }

        @Override
        public void onStart() {
            super.onStart();
            // The light values are reset on every start, so the colour from an earlier session is
            // not kept.
            applyDefaultLight();
            requestProfileProxy();
        }
    }

    /**
     * State that waits for the link to go down: its transition map gives DisconnectedEvent a null
     * target, and step results are ignored.
     */
    private class DisconnectingTaskHandler extends TaskHandler {

        public DisconnectingTaskHandler(BluetoothDevice2 btDevice) {
            super(btDevice);
        }

        @Override
        protected String getTag() {
            return "Speaker.DisconnectingTaskHandler";
        }

        @Override
        public void onStepComplete(int status) {

        }

        @Override
        protected Map<Class, Class> getTransitionMap() {
            Map<Class, Class> transitionMap = new LinkedHashMap<>();
            transitionMap.put(DisconnectedEvent.class, null);
            return transitionMap;
        }
    }

    /**
     * State used while connecting. For error codes 100002, 100003 and 100017 it starts retryTimer
     * with 20000 and true and then reports ERROR; any other code is ignored. ConnectedEvent moves
     * it to ConnectedState.
     */
    private class ConnectingTaskHandler extends TaskHandler {
        public ConnectingTaskHandler(BluetoothDevice2 btDevice) {
            super(btDevice);
        }

        @Override
        protected String getTag() {
            return "Speaker.ConnectingTaskHandler";
        }

        @Override
        public void onStepComplete(int error) {
            switch (error) {
                case 100002:
                case 100003:
                case 100017:
                    retryTimer.start(20000, true);
                    owner.reportStatus(State.Result.Status.ERROR);
                    return;
                default:
                    return;
            }
        }

        @Override
        protected Map<Class, Class> getTransitionMap() {
            Map<Class, Class> transitionMap = new LinkedHashMap<>();
            transitionMap.put(ConnectedEvent.class, ConnectedState.class);
            return transitionMap;
        }
    }

    /**
     * Divides the largest channel of color by the largest channel of dimmestColor. For rgb(0, 64,
     * 128), normalizeColor gives rgb(0, 127, 255), so the ratio is 128 / 255, about 0.502.
     */
    private float calculateBrightnessRatio(int color, int dimmestColor) {
        float brightness = Math.max(Math.max(Color.red(color), Color.green(color)), Color.blue(color)) * 1.0f;
        float lowestBrightness = Math.max(Math.max(Color.red(dimmestColor), Color.green(dimmestColor)), Color.blue(dimmestColor));
        return brightness / lowestBrightness;
    }

    /**
     * A new brightness is stored and the method returns; an equal value is only logged.
     */
    private void updateLightBrightness(float brightness, boolean writeToDevice) {
        AppLogger.debug(getTag(), "updateLightBrightnessInternal(" + brightness + ", " + writeToDevice + ")");
        if (lightBrightness != brightness) {
            lightBrightness = brightness;
            return;
        }
        AppLogger.debug(getTag(), "no change, do nothing");
    }

    /**
     * Only a change of state is recorded. With forceNotify false, which both callers pass, the
     * change is announced through notifyChange with code 10800.
     */
    private void updateA2dpState(boolean connected, boolean forceNotify) {
        AppLogger.debug("Speaker", "updateA2dpStateInternal(" + connected + ", " + forceNotify + ")");
        if (a2dpConnected != connected) {
            a2dpConnected = connected;
            if (!forceNotify) {
                notifyChange(10800, a2dpConnected);
            }
        }
    }

    /**
     * Scales all three channels by one factor so the strongest becomes 255. For rgb(0, 64, 128)
     * the factor is 255/128, which gives rgb(0, 127, 255) because the cast truncates 127.5. When
     * every channel is 0, the factor is infinite, each product is NaN, and the int cast turns NaN
     * into 0, so the result is black.
     */
    private int normalizeColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        float factor = 255.0f / Math.max(Math.max(r, g), b);
        return Color.rgb(Math.min(255, (int) (r * factor)), Math.min(255, (int) (g * factor)), Math.min(255, (int) (b * factor)));
    }

    /**
     * Splits a colour into a full-strength colour in lightColor and a brightness factor in
     * lightBrightness, and stores both when either differs. Opaque black maps to white at factor
     * 0, and rgb(0, 64, 128) maps to rgb(0, 127, 255) at about 0.502.
     */
    private void updateLightColor(int color, boolean forceNotify) {
        int defaultColor;
        float factor;
        AppLogger.debug(getTag(), "updateLightColorInternal(" + color + ", " + forceNotify + ")");
        if (color == Color.rgb(0, 0, 0)) {
            defaultColor = Color.rgb(255, 255, 255);
            factor = 0F;
        } else {
            defaultColor = normalizeColor(color);
            factor = calculateBrightnessRatio(color, defaultColor);
        }
        if (lightColor != defaultColor || lightBrightness != factor) {
            lightColor = defaultColor;
            lightBrightness = factor;
            return;
        }
        AppLogger.debug(getTag(), "no change, do nothing");
    }

    @Override
    protected String getTag() {
        return "Speaker";
    }

    public DeviceState getDeviceState() {
        return null;
    }

    /**
     * Wires both callbacks into the new connector; the cast means it must be a BtConnector, which
     * SpeakerService.createCallback supplies.
     */
    @Override
    public void setConnector(Connector callback) {
        super.setConnector(callback);
        getConnector().setCallback(connectorCallback);
        ((BtConnector) getConnector()).setWriteCallback(writeCallback);
    }

    @Override
    public void handleCommand(State state, Action action) {
        // writeToDevice is true when the state is not active. Colour and brightness tasks only
        // update the stored fields here, and every other action goes to the base class.
        boolean writeToDevice = !state.isActive();
        if (action instanceof LightColorTask) {
            int color = ((LightColorTask) action).getColor();
            updateLightColor(color, writeToDevice);
        } else if (action instanceof LightBrightnessTask) {
            float brightness = ((LightBrightnessTask) action).getBrightness();
            updateLightBrightness(brightness, writeToDevice);
        } else {
            super.handleCommand(state, action);
        }
    }

    @Override
    public void handleCommandWithCode(State state, Action action, int resultCode) {
        super.handleCommandWithCode(state, action, resultCode);
    }

    @Override
    protected State getConnectingHandler() {
        if (connectingHandler == null) {
            connectingHandler = new SpeakerDevice.ConnectingTaskHandler(this);
        }
        return connectingHandler;
    }

    @Override
    protected State getConnectedHandler() {
        if (connectedHandler == null) {
            connectedHandler = new ConnectedTaskHandler(this);
        }
        return connectedHandler;
    }

    @Override
    protected State getDisconnectingHandler() {
        if (disconnectingHandler == null) {
            disconnectingHandler = new SpeakerDevice.DisconnectingTaskHandler(this);
        }
        return disconnectingHandler;
    }

    /**
     * The colour travels in arg1 of message 1801, which ConnectedTaskHandler turns into a
     * LightColorTask.
     */
    public void setLightColor(int color) {
        AppLogger.debug("Speaker", "setLightColor(" + color + ")");
        handler.sendMessage(handler.obtainMessage(1801, color, -1));
    }

    /**
     * Like the other command methods below, this only posts a fixed code to the device handler and
     * returns; the task is built when ConnectedTaskHandler.processMessage handles the code.
     */
    public void increaseBrightness() {
        AppLogger.debug("Speaker", "increaseLightBrightness");
        handler.sendEmptyMessage(1802);
    }

    public void decreaseBrightness() {
        AppLogger.debug("Speaker", "decreaseLightBrightness");
        handler.sendEmptyMessage(1803);
    }

    public void toggleLight() {
        AppLogger.debug("Speaker", "toggleLight()");
        handler.sendEmptyMessage(1804);
    }

    public void switchAudioSource() {
        AppLogger.debug("Speaker", "switchAudioSource()");
        handler.sendEmptyMessage(1805);
    }

    public void powerOff() {
        AppLogger.debug("Speaker", "powerOff()");
        handler.sendEmptyMessage(1806);
    }

    public void flash() {
        AppLogger.debug("Speaker", "flash()");
        handler.sendEmptyMessage(1807);
    }

    public void strobe() {
        AppLogger.debug("Speaker", "strobe()");
        handler.sendEmptyMessage(1808);
    }

    public void music() {
        AppLogger.debug("Speaker", "music()");
        handler.sendEmptyMessage(1809);
    }

    public void smooth() {
        AppLogger.debug("Speaker", "smooth()");
        handler.sendEmptyMessage(1810);
    }

    public void fade() {
        AppLogger.debug("Speaker", "fade()");
        handler.sendEmptyMessage(1811);
    }
}
