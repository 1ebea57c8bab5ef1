package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.dravanex.qnble.blemanage.profile.BleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a scale's GATT server over Robolectric's BluetoothGatt shadow. After the phone calls
 * connectGatt, accept() offers the services, accepts the connection and from then on sees every
 * write the phone makes; notify() sends a value as the scale would.
 */
public abstract class GattScale {
    protected final String mac;
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback phone;
    /**
     * Every write the phone made, in order: the characteristic and the bytes.
     */
    public final List<UUID> writtenTo = new ArrayList<>();
    public final List<byte[]> written = new ArrayList<>();

    protected GattScale(String mac) {
        this.mac = mac;
    }

    protected abstract List<BluetoothGattService> services();

    /**
     * The scale's answer to a write; nothing by default.
     */
    protected void onWrite(UUID characteristic, byte[] value) {
    }

    /**
     * False when the phone has not asked for a connection.
     */
    public boolean accept() {
        BluetoothDevice device = AdvertisingScale.adapter().getRemoteDevice(mac);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Until accept() runs, nothing answers a connectGatt and the phone's callback gets no
        // state change at all, whereas a real device in range answers without a test's help.
        if (gatts.isEmpty()) {
            return false;
        }
        gatt = gatts.get(gatts.size() - 1);
        phone = shadowOf(gatt).getGattCallback();
        for (BluetoothGattService service : services()) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }
        shadowOf(gatt).setGattCallback(new Relay());
        phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    /**
     * Delivers the value whether or not the phone has written the configuration descriptor, unlike
     * a real peripheral, which sends no notifications until that descriptor enables them.
     */
    public void notify(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(characteristic);
        c.setValue(value);
        phone.onCharacteristicChanged(gatt, c);
    }

    /**
     * The scale goes away.
     */
    public void drop() {
        // Reports the loss with status GATT_SUCCESS, while on Android a link dropped by the remote
        // side normally arrives with a nonzero status.
        phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * A characteristic that notifies or indicates, with its configuration descriptor, and can be
     * read and written.
     */
    public static BluetoothGattCharacteristic characteristic(UUID uuid, int notifyOrIndicate) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                notifyOrIndicate | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(BleManager.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        return c;
    }

    /**
     * Hands every callback on to the phone's, after letting the scale see the writes.
     */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            writtenTo.add(c.getUuid());
            written.add(value);
            phone.onCharacteristicWrite(g, c, status);
            onWrite(c.getUuid(), value);
        }
    }
}
