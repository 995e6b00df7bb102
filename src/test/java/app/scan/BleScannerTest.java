/*
 * Robolectric tests for BleScanner's permission check and its filtering of scan results. scanner()
 * wires a scanner to a Robolectric activity and records every reported device, single or batched,
 * in found. One test grants the permissions and queues a result without tag data beside one added
 * through Tag.add, then expects only the latter. The other test grants nothing and expects a
 * permission request and no devices.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tag.Tag;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity and an
     * empty found list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<BleDevice> found = new ArrayList<>();

    private BleScanner scanner() {
        BleScanner scanner = new BleScanner(activity);
        // init has to come before startScan, which reads the adapter that init fetches.
        scanner.init();
        scanner.setActivity(activity);
        scanner.setListener(new BleScanner.ScanListener() {
            @Override
            public void onDeviceFound(BleDevice device) {
                found.add(device);
            }

            @Override
            public void onDevicesFound(List<BleDevice> devices) {
                found.addAll(devices);
            }
        });
        return scanner;
    }

    @After
    public void tearDown() {
        Tag.clear();
    }

    @Test
    public void reportsTagsOnly() {
        // All three permissions are granted, so the check passes at whatever SDK level the test
        // runs on.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This record carries only a device name and no manufacturer data, so BleDevice.from turns
        // it into null.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:00:00:00:00:01"),
                ScanRecord.parseFromBytes(new byte[]{4, 0x09, 'P', 'C', '1'}), -50, 0));
        Tag.add("ESL-1", "11:22:33:44:55:66", 0x12B, 87, "fef0");
        BleScanner scanner = scanner();

        scanner.startScan();
        // Idles the main looper so that results posted to it reach the listener before the scan
        // stops.
        shadowOf(Looper.getMainLooper()).idle();
        scanner.stopScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Exactly one device is expected, because the name-only result above is filtered out.
        assertEquals(1, found.size());
        BleDevice device = found.get(0);
        // The five fields are compared as one list, so a mismatch shows all of them at once.
        assertEquals(Arrays.asList("ESL-1", "11:22:33:44:55:66", -60, 0x12B, 87), Arrays.asList(device.getTagName(),
                device.getAddress(), device.getRssi(), device.getTagType(), device.getPower()));
    }

    @Test
    public void asksForPermissionsInsteadOfScanning() {
        Tag.add("ESL-1", "11:22:33:44:55:66", 0x12B, 87, "fef0");
        BleScanner scanner = scanner();

        // Nothing is granted in this test, so startScan should request permissions and return
        // without scanning.
        scanner.startScan();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(found.isEmpty());
        // Only the pair for S and later is expected, so this holds when the test runs at SDK S or
        // above. Below that level the scanner asks for ACCESS_FINE_LOCATION instead.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
