/*
 * An immutable snapshot of a scanned tag, built only through from. It keeps the record's name, the
 * device address and the RSSI beside two values decoded from manufacturer data. A result with no
 * record, with no manufacturer data, or whose first entry is shorter than three bytes gives null,
 * and the scanner drops it.
 */
package app.scan;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

/**
 * A tag seen in a scan. Its advertisement carries manufacturer-specific data laid out as the
 * display type code (2 bytes, low first) followed by the battery level (1 byte).
 */
public class BleDevice {
    private final String tagName;
    private final String address;
    private final int rssi;
    private final int tagType;
    private final int power;

    private BleDevice(String tagName, String address, int rssi, int tagType, int power) {
        this.tagName = tagName;
        this.address = address;
        this.rssi = rssi;
        this.tagType = tagType;
        this.power = power;
    }

    /**
     * @return the tag, or null when the result carries no tag data
     */
    static BleDevice from(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null)
            return null;
        SparseArray<byte[]> data = record.getManufacturerSpecificData();
        // Only the first manufacturer entry is read. Its company id key is ignored, and bytes past
        // the third are not used.
        if (data == null || data.size() == 0 || data.valueAt(0).length < 3)
            return null;
        byte[] tag = data.valueAt(0);
        // & 0xFF keeps each byte unsigned, so the type ranges from 0 to 65535 and power from 0 to
        // 255. For example, bytes 2B 01 57 give tagType 0x012B (299) and power 87.
        return new BleDevice(record.getDeviceName(), result.getDevice().getAddress(), result.getRssi(),
                (tag[0] & 0xFF) | (tag[1] & 0xFF) << 8, tag[2] & 0xFF);
    }

    public String getTagName() {
        return tagName;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTagType() {
        return tagType;
    }

    public int getPower() {
        return power;
    }
}
