/*
 * Runs a classic Bluetooth RFCOMM socket link to a device behind the library's Connector
 * interface, doing all socket work on a private HandlerThread. connect() starts that thread and
 * posts message 200. Message 200 opens the socket, reports new state 2 or 0 through
 * ConnectorCallback.onConnectionResult, and on success schedules message 201, a one-byte
 * keep-alive repeated every 10 seconds. write() posts message 202, which sends an encoded Packet
 * and reports the outcome through WriteCallback. disconnect() sets closed, closes the socket and
 * quits the looper, and only it clears the way for another connect(). Bonding goes through
 * createBond and onBondStateChanged, and the GATT-style members throw RuntimeException.
 */
package com.zalrirel.android.app.speaker.service.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.lib.bluetooth.connector.Connector;
import com.zalrirel.android.lib.bluetooth.connector.ConnectorCallback;
import com.zalrirel.android.lib.bluetooth.gatt.model.CharacteristicKey;
import com.zalrirel.android.app.speaker.service.bt.packet.Packet;
import com.zalrirel.android.util.AppLogger;
import com.zalrirel.android.util.CommonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BtConnector implements Connector {
    private final Context context;
    /**
     * Receives connection results from the handler thread and bond results from createBond and
     * onBondStateChanged. Connection results are skipped while it is null, but both bond paths
     * call it directly, so set it before using them.
     */
    private ConnectorCallback callback;
    /**
     * Non-null from connect() until closeHandler(); connect() uses it to refuse a second start,
     * and write() posts through it.
     */
    private Handler handler;
    /**
     * Set by disconnect() and cleared by connect(); the handler thread reads it to skip opening
     * the socket, end the keep-alive and drop queued writes.
     */
    private boolean closed;
    /**
     * Must be set through setDevice before connect, createBond or getBondState, which all
     * dereference it.
     */
    private BluetoothDevice device;
    /**
     * volatile because it is assigned on the handler thread in message 200 but closed from the
     * caller's thread in disconnect().
     */
    private volatile BluetoothSocket socket;
    /**
     * Told the result of each packet write sent while the link is open, with status 1 for success
     * and 0 for an IOException, always on the handler thread.
     */
    private WriteCallback writeCallback;

    public void setWriteCallback(WriteCallback callback) {
        writeCallback = callback;
    }

    public interface WriteCallback {
        void onWriteResult(Packet packet, int status);
    }

    public BtConnector(Context context) {
        this.context = context;
    }

    /**
     * The result says whether bonding could be started, not whether it finished; the outcome
     * arrives later through onBondStateChanged.
     */
    private boolean bondDevice() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? createBondDirect() : createBondReflect();
    }

    private boolean createBondDirect() {
        return device.createBond();
    }

    // BluetoothDevice.createBond() is hidden before API 19
    private boolean createBondReflect() {
        try {
            Method method = device.getClass().getMethod("createBond");
            // The boxed Boolean is unboxed; any reflection failure, including a missing method, is
            // caught below and treated as false.
            return (Boolean) method.invoke(device);
        } catch (Exception e) {
            AppLogger.errorThrowable("BtConnector", "", e);
            return false;
        }
    }

    private Handler createHandler() {
        AppLogger.debug("BtConnector", "createHandler()");
        // Each connect() starts a fresh thread. closeHandler() quits its looper, which ends the
        // thread.
        HandlerThread handlerThread = new HandlerThread("BtConnector");
        handlerThread.start();
        // getLooper() waits until the new thread has prepared its looper, so the handler is bound
        // to a running thread.
        return new ConnectionHandler(handlerThread.getLooper());
    }

    private void closeSocket() {
        AppLogger.debug("BtConnector", "closeSocket()");
        // A close failure is only logged, and the field is still cleared so the next connect()
        // starts from a null socket.
        if (socket != null) {
            try {
                socket.close();
                AppLogger.debug("BtConnector", "mSocket.close()");
            } catch (IOException e) {
                AppLogger.warnError("BtConnector", e.getMessage(), e);
            }
            socket = null;
        }
    }

    private void closeHandler() {
        AppLogger.debug("BtConnector", "closeHandler()");
        if (handler != null) {
            // quitSafely() still runs messages that are already due, but drops delayed ones such
            // as the pending keep-alive.
            handler.getLooper().quitSafely();
            AppLogger.debug("BtConnector", "mHandler.getLooper().quitSafely();");
            // A null handler is what lets connect() run again after a disconnect.
            handler = null;
        }
    }

    /**
     * Runs every socket operation on the HandlerThread's looper, so the blocking connect and the
     * writes never run on the caller's thread. A fresh instance is created per connect(), so the
     * stream always starts out null.
     */
    private class ConnectionHandler extends Handler {
        /**
         * Non-null only after a successful connect, and until a failed keep-alive or
         * closeOutputStream(); while it is null, messages 201 and 202 write nothing.
         */
        private OutputStream outputStream;

        public ConnectionHandler(Looper looper) {
            super(looper);
        }

        private void closeOutputStream() {
            AppLogger.debug("BtConnector", "closeOutputStream()");
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AppLogger.warnError("BtConnector", e.getMessage(), e);
                }
                outputStream = null;
            }
        }

        /**
         * Returns true when the write completes and false on a logged IOException; the callers
         * check that the stream is non-null first.
         */
        private boolean writeBytes(byte[] data) {
            AppLogger.debug("BtConnector", "write(" + CommonUtils.bytesToString(data) + ")");
            boolean result = false;
            try {
                outputStream.write(data);
                result = true;
            } catch (IOException e) {
                AppLogger.errorThrowable("BtConnector", e.getMessage(), e);
            }
            return result;
        }

        @Override
        public void handleMessage(Message message) {
            AppLogger.debug("BtConnector", "handleMessage(" + message + ")");
            // 200 opens the link, 201 is the keep-alive and 202 writes a packet; any other code is
            // ignored.
            switch (message.what) {
                case 200:
                    // A disconnect() that came before this message leaves no socket to open.
                    if (closed) {
                        break;
                    }
                    // Reported as the new state: it stays 0 when any step below throws, and it
                    // becomes 2 only after the output stream is obtained. The first callback
                    // argument is 0 either way.
                    int connectStatus = 0; //未连接
                    try {
                        AppLogger.debug("BtConnector", "begin to connect");
                        // The socket looks up this fixed service UUID, and the insecure variant
                        // connects without requiring an authenticated link key.
                        UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                        socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                        // Blocks until the link is up or fails. When disconnect() closes the
                        // socket from another thread, this throws, and state 0 is reported.
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        AppLogger.debug("BtConnector", "connected");
                        connectStatus = 2; //已连接
                        // The first keep-alive fires 10 seconds after a successful connect, and
                        // each successful one schedules the next.
                        sendEmptyMessageDelayed(201, 10000);
                    } catch (IOException e) {
                        AppLogger.warnError("BtConnector", e.getMessage(), e);
                        closeOutputStream();
                    }
                    // This runs on the handler thread, so the receiver must pass the result to its
                    // own thread; SpeakerDevice does this by posting message 1008.
                    if (callback != null) {
                        callback.onConnectionResult(0, connectStatus);
                    }
                    break;
                case 201:
                    // keep-alive: write a zero byte every 10 seconds
                    if (!closed) {
                        if (outputStream != null) {
                            // A failed keep-alive stops the cycle and reports new state 0, the
                            // same value as a failed connect.
                            if (writeBytes(new byte[]{0x00})) {
                                sendEmptyMessageDelayed(201, 10000);
                            } else {
                                closeOutputStream();
                                if (callback != null) {
                                    callback.onConnectionResult(0, 0);
                                }
                            }
                        }
                    } else {
                        // A keep-alive that runs after disconnect() only releases the stream and
                        // schedules nothing more.
                        closeOutputStream();
                    }
                    break;
                case 202:
                    // obj is the Packet posted by write(). When the connector is closed or has no
                    // stream, the packet is dropped and writeCallback is not called.
                    Packet packet = (Packet) message.obj;
                    if (!closed && outputStream != null) {
                        boolean result = writeBytes(packet.encode());
                        // A failed write only reports status 0; it neither closes the stream nor
                        // reports a lost connection.
                        int status = result ? 1 : 0;
                        if (writeCallback != null) {
                            writeCallback.onWriteResult(packet, status);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * None of the GATT-oriented Connector members apply to this socket link, and each of them
     * throws RuntimeException.
     */
    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        throw new RuntimeException();
    }

    @Override
    public BluetoothGattCharacteristic getCharacteristic(CharacteristicKey characteristicKey) {
        throw new RuntimeException();
    }

    @Override
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void setCallback(ConnectorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void readCharacteristic(BluetoothGattCharacteristic characteristicKey) {
        throw new RuntimeException();
    }

    @Override
    public void writeCharacteristic(BluetoothGattCharacteristic characteristicKey) {
        throw new RuntimeException();
    }

    @Override
    public BluetoothGattService getService(UUID serviceUuid) {
        throw new RuntimeException();
    }

    @Override
    public boolean isServicesDiscovered() {
        throw new RuntimeException();
    }

    @Override
    public void discoverServices() {
        throw new RuntimeException();
    }

    @Override
    public int getBondState() {
        // Reads the bond state straight from the device, so setDevice must have been called.
        return device.getBondState();
    }

    @Override
    public void readRssi() {
        throw new RuntimeException();
    }

    @Override
    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        throw new RuntimeException();
    }

    @Override
    public void createBond() {
        AppLogger.debug("BtConnector", "createBond()");
        // For BOND_NONE, bonding is started, and failure is reported at once with status 257 only
        // if it could not start. BOND_BONDING waits for onBondStateChanged, and BOND_BONDED
        // reports status 0 immediately.
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_NONE: //10
                if (!bondDevice()) {
                    callback.onBondResult(257, BluetoothDevice.BOND_NONE);
                }
                break;
            case BluetoothDevice.BOND_BONDING: //11
                break;
            case BluetoothDevice.BOND_BONDED:
                callback.onBondResult(0, BluetoothDevice.BOND_BONDED);
                break;
            default:
                // Any bond state other than the three above throws.
                throw new RuntimeException();
        }
    }

    @Override
    public void connect() {
        AppLogger.debug("BtConnector", "connect()");
        // Calling connect() twice without a disconnect() in between throws.
        if (handler != null) {
            throw new RuntimeException();
        }
        // The new thread exists before closed is cleared and the open request is posted, so
        // message 200 sees closed as false unless disconnect() runs first.
        handler = createHandler();
        // Reset so the connector can be reused after disconnect().
        closed = false;
        handler.sendEmptyMessage(200);
    }

    @Override
    public void onBondStateChanged(int bondState) {
        // Bond changes that arrive before setDevice are ignored.
        if (device == null) {
            return;
        }
        // Only BOND_NONE and BOND_BONDED are reported, and they carry the device's current bond
        // state rather than the passed value; BOND_BONDING passes silently.
        switch (bondState) {
            case BluetoothDevice.BOND_NONE: //10
            case BluetoothDevice.BOND_BONDED: //12
                callback.onBondResult(0, device.getBondState());
                break;
            default:
        }
    }

    @Override
    public void disconnect() {
        AppLogger.debug("BtConnector", "disconnect()");
        // closed makes repeat calls no-ops until the next connect(). The socket is closed first
        // so that a connect() blocked on the handler thread is released before its looper is asked
        // to quit.
        if (!closed) {
            closed = true;
            closeSocket();
            closeHandler();
        }
    }

    @Override
    public void close() {
        AppLogger.debug("BtConnector", "close()");
        // close() does nothing beyond disconnect(), so repeat calls are also no-ops until the next
        // connect().
        disconnect();
    }

    /**
     * Packets are queued on the handler in call order, so they are written in that order behind
     * any pending connect.
     */
    public void write(Packet packet) {
        // Valid only between connect() and disconnect(), while handler is non-null. The write
        // itself runs on the handler thread.
        handler.sendMessage(handler.obtainMessage(202, packet));
    }
}
