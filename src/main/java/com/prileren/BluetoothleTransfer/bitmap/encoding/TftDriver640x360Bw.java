/*
 * Fixes the encoder's size at 640x360 through the MonoThresholdEncoder constructor.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

/**
 * Converts the Image from bitmap to Mono format for the 640 * 360 TFT panel: one bit a pixel, as
 * MonoThresholdEncoder lays it out.
 */

public class TftDriver640x360Bw extends MonoThresholdEncoder {
    public TftDriver640x360Bw() {
        super(640, 360);
    }
}
