package tag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the air around the scanner: while a scan runs, every tag advertises every 100 ms
 * (of the main looper's clock) its name and, as manufacturer-specific data (company 0xFFFF), its
 * display type code (2 bytes, low first) and battery level (1 byte). Results arrive on the main
 * thread, as Android delivers them.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowTagScanner extends ShadowBluetoothLeScanner {
    private static final int RSSI = -60;

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!getScanCallbacks().contains(callback))
                    return;
                // Filters and settings are ignored: every tag is reported with
                // CALLBACK_TYPE_ALL_MATCHES, while Android reports only results that match the
                // scan filters and uses the callback type the settings ask for.
                for (Tag tag : Tag.all())
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(tag));
                main.postDelayed(this, 100);
            }
        });
    }

    private static ScanResult advertisement(Tag tag) {
        byte[] name = tag.name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        ad.write(name.length + 1);
        ad.write(0x09);
        ad.write(name, 0, name.length);
        ad.write(new byte[]{6, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) tag.type, (byte) (tag.type >> 8), (byte) tag.power}, 0, 7);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tag.address),
                ScanRecord.parseFromBytes(ad.toByteArray()), RSSI, SystemClock.elapsedRealtimeNanos());
    }
}
