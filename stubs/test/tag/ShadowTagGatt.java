package tag;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the radio link to a tag: a GATT connection whose callbacks arrive later on another
 * thread, one after the other, as Android delivers them. As on Android, a write is refused while
 * the previous one has not completed.
 */
@Implements(BluetoothGatt.class)
public class ShadowTagGatt extends ShadowBluetoothGatt {
    /** One message a connection interval (7.5 ms at the least over the air). */
    private static final long INTERVAL_MS = 10;
    private static final ExecutorService air = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), r -> {
        Thread thread = new Thread(r, "tag-air");
        thread.setDaemon(true);
        return thread;
    }) {
        @Override
        protected void beforeExecute(Thread thread, Runnable task) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                thread.interrupt();
            }
        }
    };
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @RealObject private BluetoothGatt gatt;
    private Tag tag;
    private final AtomicBoolean busy = new AtomicBoolean();

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** Serves the tag's services and brings the link up. */
    void open(Tag tag) {
        this.tag = tag;
        tag.connected();
        addDiscoverableService(new BluetoothGattService(uuid("1800"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        if (tag.service != null) {
            BluetoothGattService service = new BluetoothGattService(uuid(tag.service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            String prefix = tag.service.substring(0, 3);
            BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(uuid(prefix + "1"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            command.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(command);
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(prefix + "2"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            allowCharacteristicNotification(command);
            addDiscoverableService(service);
        }
        air.execute(() -> notifyConnection(tag.address));
    }

    @Implementation
    @Override
    protected void disconnect() {
        air.execute(super::disconnect);
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        air.execute(() -> {
            tag.mtu = Math.min(mtu, Tag.MAX_MTU);
            getGattCallback().onMtuChanged(gatt, tag.mtu, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        air.execute(super::discoverServices);
        return true;
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        if (!busy.compareAndSet(false, true))
            return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY;
        air.execute(() -> {
            busy.set(false);
            tag.notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return BluetoothStatusCodes.SUCCESS;
    }

    /** The value goes to the tag as Android sends it, leaving the characteristic's value alone. */
    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (!isConnected())
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        if (!busy.compareAndSet(false, true))
            return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY;
        byte[] written = value.clone();
        // The writeType argument is ignored and both kinds of write take this same path, while
        // Android sends a write command rather than a write request for WRITE_TYPE_NO_RESPONSE.
        air.execute(() -> {
            busy.set(false);
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            boolean data = characteristic.getUuid().toString().charAt(7) == '2';
            byte[] reply = tag.receive(data, written);
            if (reply != null && tag.notifying) {
                BluetoothGattCharacteristic command = characteristic.getService().getCharacteristic(uuid(tag.service.substring(0, 3) + "1"));
                command.setValue(reply);
                getGattCallback().onCharacteristicChanged(gatt, command, reply);
            }
        });
        return BluetoothStatusCodes.SUCCESS;
    }
}
