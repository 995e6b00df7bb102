package com.prileren.BluetoothleTransfer.bitmap.encoding;

/**
 * Converts the bitmap image to Dual Format for the 400 * 300 TFT panel: the same 30000 bytes as
 * DualPlaneEncoder, a light plane followed by a red plane.
 */

public class TftDriver400x300Bwr extends DualPlaneEncoder {
}
