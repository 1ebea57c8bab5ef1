/*
 * Drives one GATT link through connect, service discovery, notification set-up and a ready signal,
 * and reports each step to a BleManagerCallbacks owner. connect arms a timeout and opens the link.
 * The GATT callback cancels the timeout on connection and posts service discovery to the main
 * thread. Once services are found, a subclass's isRequiredServiceSupported and initGatt pick the
 * characteristics, and each one gets a queued descriptor write. All reads, writes and descriptor
 * writes share one FIFO queue, where an operation starts only after the previous one's GATT
 * callback. The queue draining after set-up is what fires onDeviceReady, and close clears the
 * queue and the handle, so later operations are refused until the next connect.
 */
package com.dravanex.qnble.blemanage.profile;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * A GATT connection to one scale: connect, discover services, enable the notifications and
 * indications a subclass asks for, then report ready. GATT operations run one at a time.
 * Subclasses find their characteristics and handle the values the scale sends.
 */
@SuppressLint("MissingPermission")
public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902); writing it is what
     * makes the remote side start sending notifications or indications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Connect attempts that get no answer in this time end with a timeout.
     */
    private static final long CONNECT_TIMEOUT = 10000;

    /**
     * Connection events the manager reports to its owner.
     */
    public interface BleManagerCallbacks {
        void onDeviceConnected();

        void onServicesDiscovered();

        void onDeviceReady();

        void onDeviceDisconnected();

        void onError(String message, int errorCode);

        void onConnectTimeout();
    }

    protected final Context mContext;
    /**
     * Main-thread handler that carries both the connect timeout and the posted service discovery.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected BleManagerCallbacks mCallbacks;
    protected BluetoothGatt mBluetoothGatt;
    /**
     * Pending GATT operations in FIFO order; each runs only once the one before has finished or
     * failed to start, because BluetoothGatt refuses a new request while one is outstanding.
     */
    private final LinkedList<Runnable> operations = new LinkedList<>();
    /**
     * True from starting an operation until the queue is found empty; enqueue reads it to decide
     * whether to start the new operation itself.
     */
    private boolean operationRunning;
    /**
     * Set when the set-up descriptor writes are queued after discovery; nextOperation clears it
     * the first time the queue drains, so onDeviceReady fires once per discovery.
     */
    private boolean initialising;

    /**
     * Fires when no connected state arrived within CONNECT_TIMEOUT; it resets the queue and
     * releases the handle before telling the owner.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "连接超时");
            close();
            if (mCallbacks != null) {
                mCallbacks.onConnectTimeout();
            }
        }
    };

    public BleManager(Context context) {
        mContext = context;
    }

    public void setGattCallbacks(BleManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * False when the adapter is off or the address is not valid.
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(mContext);
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // Drops any earlier link, its queue and any armed timeout, so one manager never holds two
        // connections.
        close();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The timeout is armed before connectGatt so that it covers the whole attempt, including
        // one that never reports any state.
        mHandler.postDelayed(timeoutTask, CONNECT_TIMEOUT);
        // autoConnect is false, so this is a direct connection attempt whose outcome arrives in
        // gattCallback.
        mBluetoothGatt = device.connectGatt(mContext, false, gattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Asks the remote to drop the link without releasing the handle; the close and the owner's
     * disconnected event follow from the STATE_DISCONNECTED callback.
     */
    public void disconnect() {
        mHandler.removeCallbacks(timeoutTask);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the handle and forgets all queued operations, and resets operationRunning so the
     * first enqueue after a reconnect starts at once; no callback reaches the owner from here.
     */
    public void close() {
        mHandler.removeCallbacks(timeoutTask);
        operations.clear();
        operationRunning = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Subclasses keep the characteristics they need; false means this is not their scale.
     */
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        return true;
    }

    /**
     * The characteristics whose notifications or indications are enabled before the device is
     * ready.
     */
    protected List<BluetoothGattCharacteristic> initGatt(BluetoothGatt gatt) {
        return new LinkedList<>();
    }

    /**
     * A value the scale notified, indicated or returned for a read.
     */
    protected void onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
    }

    /**
     * A write the scale has acknowledged.
     */
    protected void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Called once the link is gone, before the owner hears of it.
     */
    protected void onDeviceDisconnected() {
    }

    /**
     * Returns true once the write is queued, not when it is done; the value is set on the
     * characteristic only when its turn comes, and a write the stack will not start moves the
     * queue on without any callback to the subclass.
     */
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] data) {
        if (mBluetoothGatt == null || characteristic == null || data == null) {
            return false;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(data);
                if (mBluetoothGatt == null || !mBluetoothGatt.writeCharacteristic(characteristic)) {
                    nextOperation();
                }
            }
        });
        return true;
    }

    /**
     * Queued like writeCharacteristic; the value read arrives later through onCharacteristicValue,
     * and only for a successful read.
     */
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt == null || !mBluetoothGatt.readCharacteristic(characteristic)) {
                    nextOperation();
                }
            }
        });
        return true;
    }

    /**
     * Turns on local delivery, then writes the remote configuration descriptor; the queue moves on
     * from onDescriptorWrite.
     */
    private void enableNotifications(final BluetoothGattCharacteristic characteristic) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // A missing descriptor or a refused local switch skips this characteristic rather
                // than stalling the queue.
                if (mBluetoothGatt == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
                    nextOperation();
                    return;
                }
                // Indication wins whenever its property bit is set, so a characteristic offering
                // both notify and indicate gets indications, and one with only notify gets
                // notifications.
                boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                    nextOperation();
                }
            }
        });
    }

    /**
     * Starts the operation only if the queue is idle; otherwise the running operation's completion
     * callback will reach it.
     */
    private void enqueue(Runnable operation) {
        operations.add(operation);
        if (!operationRunning) {
            nextOperation();
        }
    }

    /**
     * Runs the next queued operation; an empty queue after the set-up ones means the device is
     * ready.
     */
    private void nextOperation() {
        // Called after every completion callback and every failed start, so one operation is in
        // flight while the queue is not empty.
        Runnable operation = operations.poll();
        if (operation == null) {
            operationRunning = false;
            // Example: initGatt returns two characteristics, so two descriptor writes run in turn,
            // and the poll after the second onDescriptorWrite finds the queue empty and signals
            // ready; reads or writes queued meanwhile run first.
            if (initialising) {
                initialising = false;
                if (mCallbacks != null) {
                    mCallbacks.onDeviceReady();
                }
            }
            return;
        }
        operationRunning = true;
        operation.run();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            QNLogUtils.log(TAG, "onConnectionStateChange status=" + status + ",newState=" + newState);
            // A connected state with a failure status matches neither branch and is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mHandler.removeCallbacks(timeoutTask);
                if (mCallbacks != null) {
                    mCallbacks.onDeviceConnected();
                }
                // Discovery is posted rather than called here; the check on mBluetoothGatt drops
                // it if the link was closed or replaced in the meantime.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothGatt == gatt) {
                            gatt.discoverServices();
                        }
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mHandler.removeCallbacks(timeoutTask);
                // close runs first, so queued operations are dropped before the subclass and the
                // owner hear of the loss.
                close();
                onDeviceDisconnected();
                // A non-success status is reported as an error before the disconnect itself, so
                // the owner sees both events in that order.
                if (status != BluetoothGatt.GATT_SUCCESS && mCallbacks != null) {
                    mCallbacks.onError("连接异常", status);
                }
                if (mCallbacks != null) {
                    mCallbacks.onDeviceDisconnected();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // An unrecognised device is reported with the discovery status, which is GATT_SUCCESS
            // when services were found but rejected; disconnect then leads to the usual
            // STATE_DISCONNECTED handling.
            if (status != BluetoothGatt.GATT_SUCCESS || !isRequiredServiceSupported(gatt)) {
                QNLogUtils.logAndWrite(TAG, "服务发现失败或不是支持的设备 status=" + status);
                if (mCallbacks != null) {
                    mCallbacks.onError("不支持的设备", status);
                }
                disconnect();
                return;
            }
            if (mCallbacks != null) {
                mCallbacks.onServicesDiscovered();
            }
            // Set before queuing, so it is the drain of these set-up operations that signals
            // ready.
            initialising = true;
            for (BluetoothGattCharacteristic characteristic : initGatt(gatt)) {
                enableNotifications(characteristic);
            }
            // Needed when initGatt returns an empty list: nothing was enqueued, so this call alone
            // finds the queue empty and fires onDeviceReady.
            if (!operationRunning) {
                nextOperation();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Moves on whatever the status, so a failed descriptor write still lets the device
            // become ready.
            nextOperation();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicWritten(characteristic);
            }
            nextOperation();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicValue(characteristic);
            }
            nextOperation();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and indications are not queue operations, so they never advance the
            // queue.
            onCharacteristicValue(characteristic);
        }
    };
}
