/*
 * Runs the platform LE scan for tag discovery. init must run before startScan, because it fetches
 * the adapter that startScan reads. setListener must run before results arrive, because the
 * callback calls the listener directly. startScan first checks the permissions needed at the
 * running SDK level. At the first missing one it asks the activity, if one was set, for the whole
 * set and returns without scanning, so startScan has to be called again once they are granted.
 * Every single or batched result passes through BleDevice.from, and only tags reach the listener.
 * The CentralManager base supplies the context.
 */
package app.scan;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import core.lib.ble.CentralManager;

/**
 * Scans for tags and reports them to its listener. Without the Bluetooth permissions it asks the
 * activity for them instead of scanning.
 */
public class BleScanner extends CentralManager {
    /**
     * The request code passed to requestPermissions; the activity's permission result callback
     * receives it back.
     */
    private static final int PERMISSION_REQUEST = 1;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner leScanner;
    private ScanListener listener;
    private Activity activity;

    public BleScanner(Context context) {
        super(context);
    }

    public void init() {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void startScan() {
        // S and later need the Bluetooth scan and connect permissions, while earlier levels need
        // fine location for an LE scan.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // With no activity set, a missing permission simply ends the call and nothing is
                // requested.
                if (activity != null)
                    activity.requestPermissions(permissions, PERMISSION_REQUEST);
                return;
            }
        }
        // Android gives the LE scanner only while Bluetooth is on.
        leScanner = adapter.getBluetoothLeScanner();
        // The scanner is kept in a field so that stopScan stops this same callback. A later
        // startScan replaces it.
        leScanner.startScan(scanCallback);
    }

    public void stopScan() {
        // Stays null until a scan has started, so stopScan before startScan does nothing.
        if (leScanner != null)
            leScanner.stopScan(scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice device = BleDevice.from(result);
            if (device != null)
                listener.onDeviceFound(device);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // A batch always gives exactly one onDevicesFound call, with an empty list when no
            // result is a tag.
            List<BleDevice> devices = new ArrayList<>();
            for (ScanResult result : results) {
                BleDevice device = BleDevice.from(result);
                if (device != null)
                    devices.add(device);
            }
            listener.onDevicesFound(devices);
        }
    };

    public interface ScanListener {
        void onDeviceFound(BleDevice device);

        void onDevicesFound(List<BleDevice> devices);
    }
}
