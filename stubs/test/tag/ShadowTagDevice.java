package tag;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the remote side of a connection: a GATT connection to an address where a tag
 * stands comes up; to any other address it never does.
 */
@Implements(BluetoothDevice.class)
public class ShadowTagDevice extends ShadowBluetoothDevice {

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return reach(super.connectGatt(context, autoConnect, callback));
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        return reach(super.connectGatt(context, autoConnect, callback, transport));
    }

    private static BluetoothGatt reach(BluetoothGatt gatt) {
        Tag tag = Tag.at(gatt.getDevice().getAddress());
        // With no tag at the address no callback ever comes, while Android ends a direct
        // connection attempt with a failed onConnectionStateChange.
        if (tag != null)
            ((ShadowTagGatt) Shadow.extract(gatt)).open(tag);
        return gatt;
    }
}
