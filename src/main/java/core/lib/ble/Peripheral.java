/*
 * Drives one GATT connection through its steps. connect arms a connect timeout and opens the link.
 * The connected callback resets the one-permit semaphore, arms a discovery timeout and starts
 * service discovery, and discovery cancels the timer and reports the device ready. Descriptor and
 * characteristic writes each take the permit before starting. They give it back at once if the
 * start fails, or in the matching write callback, so at most one such write is in flight. Every
 * outcome goes to the single Listener, which must be set before connect because the callbacks call
 * it directly. One daemon Timer holds at most one pending timeout.
 */
package core.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One remote device over a GATT connection. Android runs one GATT operation at a time, so every
 * write waits here until the previous one has completed.
 */
public class Peripheral {
    private static final String TAG = "Peripheral";
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), which a client writes
     * to turn notifications on or off at the remote end.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Connection and discovery timeouts in ms.
     */
    private static final long CONNECT_TIMEOUT = 5000;
    /**
     * Armed when the link comes up and cancelled when services are discovered. When it expires it
     * only tells the listener and leaves the connection open.
     */
    private static final long DISCOVERY_TIMEOUT = 10000;
    /**
     * How long a write waits for the previous operation to complete.
     */
    private static final long OPERATION_TIMEOUT = 2000;

    /**
     * Replaced by each connect, and null until connect is first called.
     */
    public BluetoothGatt gatt;
    public BluetoothDevice bluetoothDevice;
    public Listener listener;
    private final Context context;
    /**
     * A daemon timer, so its thread does not keep the process alive. Timeout actions run on this
     * timer's thread, not on the thread of the GATT callbacks.
     */
    private final Timer timer = new Timer(true);
    /**
     * The one pending timeout. It is read and written only inside the synchronized startTimeout
     * and cancelTimeout.
     */
    private TimerTask timeout;
    /**
     * Holds one permit. A descriptor or characteristic write holds it from its start until its
     * callback, or gives it back at once when the start fails.
     */
    private final Semaphore operation = new Semaphore(1);

    public Peripheral(Context context, String address) {
        this.context = context;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address string.
        bluetoothDevice = adapter.getRemoteDevice(address);
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    /**
     * Opens an LE connection; services are discovered once it is up.
     */
    public void connect() {
        // Armed before connectGatt, so a link that never answers still ends in onConnectTimeout.
        // The action closes the gatt that is stored below.
        startTimeout(CONNECT_TIMEOUT, () -> {
            gatt.disconnect();
            gatt.close();
            listener.onConnectTimeout(this);
        });
        // TRANSPORT_LE, available from M, forces an LE link to dual-mode devices, and earlier
        // levels let the system choose. autoConnect false makes a direct connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            gatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        // Cancelling first stops a pending connect or discovery timeout from firing after a
        // requested disconnect. The close happens later, in the disconnected callback.
        cancelTimeout();
        gatt.disconnect();
    }

    public void requestMtu(int mtu) {
        // The new size arrives through onMtuChanged. This call does not take the operation permit.
        gatt.requestMtu(mtu);
    }

    /**
     * Turns notifications on or off and writes the client configuration descriptor.
     * @return 0 when both were accepted
     */
    public int setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Registers locally first so that onCharacteristicChanged is delivered once the remote
        // side starts notifying. A failure here returns -1 before any permit is taken.
        if (!gatt.setCharacteristicNotification(characteristic, enable))
            return -1;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null)
            return -1;
        byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        // Taken after the checks, so the early returns above hold no permit. -1 here means the
        // previous operation did not finish within 2000 ms.
        if (!acquire())
            return -1;
        int status;
        // From TIRAMISU, writeDescriptor returns a BluetoothStatusCodes value where 0 is success.
        // Before it, the boolean result is mapped to 0 or -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            status = gatt.writeDescriptor(descriptor, value);
        } else {
            descriptor.setValue(value);
            status = gatt.writeDescriptor(descriptor) ? 0 : -1;
        }
        // A write that failed to start gets no callback, so its permit is returned here. A started
        // write keeps the permit until onDescriptorWrite.
        if (status != 0)
            operation.release();
        return status;
    }

    /**
     * Waits for the previous operation, then starts the write.
     * @return 0 when the write was started
     */
    public int writeBytes(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        if (!acquire())
            return -1;
        int status;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Uses the characteristic's own write type, so whether the write expects a response
            // depends on how the characteristic is set.
            status = gatt.writeCharacteristic(characteristic, bytes, characteristic.getWriteType());
        } else {
            characteristic.setValue(bytes);
            status = gatt.writeCharacteristic(characteristic) ? 0 : -1;
        }
        // The same rule as in setNotify: on failure the permit is returned now, and on success
        // onCharacteristicWrite returns it.
        if (status != 0)
            operation.release();
        return status;
    }

    public int writeByte(BluetoothGattCharacteristic characteristic, byte value) {
        // Wraps the byte in a one-element array, so the permit rules and return value are those of
        // writeBytes.
        return writeBytes(characteristic, new byte[]{value});
    }

    private boolean acquire() {
        try {
            // Returns false both on timeout and on interrupt, and callers turn either into -1
            // without starting a write.
            return operation.tryAcquire(OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    private synchronized void startTimeout(long delay, Runnable action) {
        // Replacing any pending task first is how the discovery timeout set on connect takes over
        // from the connect timeout.
        cancelTimeout();
        timeout = new TimerTask() {
            @Override
            public void run() {
                action.run();
            }
        };
        timer.schedule(timeout, delay);
    }

    private synchronized void cancelTimeout() {
        if (timeout != null)
            timeout.cancel();
        timeout = null;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // drainPermits followed by release leaves exactly one permit. A permit still held
                // by a write that never completed on an earlier link is therefore not carried into
                // the new one.
                operation.drainPermits();
                operation.release();
                // Because startTimeout cancels the pending task, the discovery timeout replaces
                // the connect timeout.
                startTimeout(DISCOVERY_TIMEOUT, () -> listener.onDiscoveryTimeout(Peripheral.this));
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A pending timeout is kept, so a link lost while connecting still ends by it.
                g.close();
                // Reported for both requested and lost links. The gatt is already closed by this
                // point, so using the device again needs a new connect.
                listener.onDisconnected(Peripheral.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The status is not examined, so onDeviceReady follows every discovery callback.
            cancelTimeout();
            listener.onDeviceReady(Peripheral.this);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // Forwarded whatever the status; the listener receives only the MTU value.
            listener.onMtuChanged(mtu);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The permit taken by setNotify is freed before the listener runs, so the listener can
            // start the next write at once.
            operation.release();
            listener.onNotificationStateUpdated(Peripheral.this, descriptor.getCharacteristic());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Released before the listener runs, so a listener that writes the next chunk from
            // here does not wait 2000 ms on its own permit and fail.
            operation.release();
            listener.onCharacteristicWrite(Peripheral.this, characteristic);
            // The data characteristic is the one the device doesn't notify on.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
                listener.onCharacteristicDataWrite(Peripheral.this, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            listener.onCharacteristicChanged(Peripheral.this, characteristic);
        }
    };

    /**
     * onConnectTimeout and onDiscoveryTimeout run on the timer thread, and all the other methods
     * run on the thread that delivers GATT callbacks.
     */
    public interface Listener {
        void onMtuChanged(int mtu);

        void onConnectTimeout(Peripheral device);

        void onNotificationStateUpdated(Peripheral device, BluetoothGattCharacteristic characteristic);

        void onDeviceReady(Peripheral device);

        void onCharacteristicWrite(Peripheral device, BluetoothGattCharacteristic characteristic);

        void onDisconnected(Peripheral device);

        void onCharacteristicChanged(Peripheral device, BluetoothGattCharacteristic characteristic);

        void onDiscoveryTimeout(Peripheral device);

        void onCharacteristicDataWrite(Peripheral device, BluetoothGattCharacteristic characteristic);
    }
}
