/*
 * Keeps a device's connection state twice, as an integer for listeners and as the current
 * state-machine state for messages, and keeps the two in step. connect, disconnect and
 * moveTo(Class) change state through the private moveTo, which derives the integer from the
 * handler entered. The subclass's handlers call back into moveTo, reportStatus, retryConnect and
 * handleCommandWithCode. Public methods that change state are synchronized on the device, and the
 * connector must be attached before any of them calls it.
 */
package com.zalrirel.android.lib.bluetooth.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.lib.bluetooth.connector.Connector;
import com.zalrirel.android.lib.bluetooth.device.state.Action;
import com.zalrirel.android.lib.bluetooth.device.state.ConnectedState;
import com.zalrirel.android.lib.bluetooth.device.state.State;
import com.zalrirel.android.statemachine.StateMachine;
import com.zalrirel.android.util.PropertyBag;

/**
 * A device whose connection is a state machine on its handler: disconnected, then the
 * connecting, connected and disconnecting handlers that the subclass supplies. Every state change
 * is reported to the listener as 10000 with the new state.
 */
public abstract class BaseDevice extends StateMachine implements BluetoothDevice2 {
    protected final Context context;
    protected BluetoothDevice device;
    private final String address;
    private final String name;
    private int state;
    private boolean available;
    private boolean saved;
    private Connector connector;
    private Listener listener;

    /**
     * Handles no messages. It is the starting state, and it is where close, a lost device and any
     * transition other than ConnectedState end up.
     */
    private final State disconnectedState = new State() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }

        @Override
        public void enter() {
        }

        @Override
        public void exit() {
        }

        @Override
        public boolean isActive() {
            return false;
        }
    };

    /**
     * A device seen by a scan: available, so disconnected (1).
     */
    public BaseDevice(Context context, BluetoothDevice device, int rssiLevel, boolean restored, Looper taskLooper, boolean backgroundEnabled) {
        this(context, device, device.getAddress(), device.getName(), taskLooper);
        // setAvailable(true) lifts the state from its initial 0 to 1; no listener is set yet, so
        // that report is dropped.
        onScanned(device, rssiLevel);
    }

    /**
     * A saved device: unavailable (0) until a scan sees it.
     */
    public BaseDevice(Context context, String address, String name, Looper taskLooper, boolean backgroundEnabled) {
        // Looks the device up on the default adapter by address; the state stays 0 because nothing
        // calls setAvailable.
        this(context, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), address, name, taskLooper);
    }

    private BaseDevice(Context context, BluetoothDevice device, String address, String name, Looper taskLooper) {
        super(taskLooper);
        this.context = context;
        this.device = device;
        this.address = address;
        this.name = name;
        currentState = disconnectedState;
    }

    protected abstract String getTag();

    /**
     * The handler getters are compared by identity in moveTo and reportStatus, so each must return
     * the same instance on every call; a fresh object would never match and would be reported as
     * disconnected.
     */
    protected abstract State getConnectingHandler();

    protected abstract State getConnectedHandler();

    protected abstract State getDisconnectingHandler();

    @Override
    protected String getLogTag() {
        return getTag();
    }

    @Override
    protected boolean isLoggable() {
        return LibraryConfig.isDebug();
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isSaved() {
        return saved;
    }

    @Override
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setConnector(Connector connector) {
        this.connector = connector;
        // A null connector throws here, since setDevice is called on it at once.
        connector.setDevice(device);
    }

    public Connector getConnector() {
        return connector;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public String getModelName() {
        return null;
    }

    @Override
    public String getFirmwareVersion() {
        return null;
    }

    @Override
    public String getHardwareVersion() {
        return null;
    }

    @Override
    public synchronized void connect() {
        // Only a disconnected, available device (1) starts a connection; from 0, 2, 3 or 5 the
        // call does nothing.
        if (state == 1) {
            // The listener sees 2 before the attempt begins, and messages that follow are handled
            // by the connecting handler.
            moveTo(getConnectingHandler());
            connector.connect();
        }
    }

    /**
     * Leaves connecting or connected through disconnecting (5); the connector's link-down result
     * then ends in disconnected (1).
     */
    @Override
    public synchronized void disconnect() {
        if (state == 2 || state == 3) {
            moveTo(getDisconnectingHandler());
            connector.disconnect();
            // The link-down message is posted by the device itself rather than awaited from the
            // connector. It carries status 0 and state 0, which TaskHandler reads as a
            // DisconnectedEvent because 0 is not BluetoothProfile.STATE_CONNECTED (2).
            PropertyBag linkDown = new PropertyBag();
            linkDown.put("attachment.gatt.status", 0);
            linkDown.put("attachment.gatt.state", 0);
            handler.sendMessage(handler.obtainMessage(1008, linkDown));
        }
    }

    @Override
    public synchronized void close() {
        connector.close();
        // Uses transitionTo directly, so the integer state is left as it was and nothing is
        // reported to the listener.
        transitionTo(disconnectedState);
    }

    @Override
    public void onBondStateChanged(int bondState) {
        connector.onBondStateChanged(bondState);
    }

    @Override
    public void onScanned(BluetoothDevice device, int rssi) {
        setAvailable(true);
    }

    /**
     * Unavailable drops any link and reports 0; available again reports 1.
     */
    @Override
    public synchronized void setAvailable(boolean available) {
        this.available = available;
        if (!available) {
            // Only a device that is not already disconnected has a link to drop; it then goes
            // straight to disconnected without passing through disconnecting.
            if (currentState != disconnectedState) {
                connector.disconnect();
                transitionTo(disconnectedState);
            }
            setState(0);
        } else if (state == 0) {
            setState(1);
        }
    }

    /**
     * Moves to the state a transition names: ConnectedState or, for null, disconnected.
     */
    public synchronized void moveTo(Class target) {
        // Any class other than ConnectedState, null included, leads to the disconnected state. For
        // example, a transition to null gives 1 when the device is available and 0 otherwise.
        moveTo(target == ConnectedState.class ? getConnectedHandler() : disconnectedState);
    }

    private void moveTo(State newState) {
        transitionTo(newState);
        if (newState == getConnectingHandler()) {
            setState(2);
        } else if (newState == getConnectedHandler()) {
            setState(3);
        } else if (newState == getDisconnectingHandler()) {
            setState(5);
        } else {
            setState(available ? 1 : 0);
        }
    }

    /**
     * An error while connecting reports the connect error (10001, 20000) and drops the attempt;
     * while connected, the link is taken down.
     */
    public synchronized void reportStatus(State.Result.Status status) {
        // Only the current state chooses the branch, not the status; in any other state the report
        // is ignored.
        if (currentState == getConnectingHandler()) {
            notifyChange(10001, 20000);
            connector.disconnect();
        } else if (currentState == getConnectedHandler()) {
            disconnect();
        }
    }

    public synchronized void retryConnect() {
        // A retry that fires after the device has left connecting is ignored, so a late RetryTimer
        // run cannot start a new attempt.
        if (currentState == getConnectingHandler()) {
            connector.connect();
        }
    }

    public void handleCommand(State state, Action action) {
    }

    /**
     * A step's result: 0 hands the finished action to handleCommand.
     */
    public void handleCommandWithCode(State state, Action action, int resultCode) {
        if (resultCode == 0) {
            handleCommand(state, action);
        }
    }

    private void setState(int newState) {
        // Reports only real changes: moving to disconnected while the integer is already 1 sends
        // nothing.
        if (state != newState) {
            state = newState;
            notifyChange(10000, newState);
        }
    }

    protected void notifyChange(int code, Object value) {
        // Without a listener the update is dropped, not kept for later.
        if (listener != null) {
            listener.onDeviceUpdated(this, code, value);
        }
    }
}
