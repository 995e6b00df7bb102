/*
 * One-method contract that turns a bitmap into the packed byte buffer a display expects.
 */
package com.prileren.BluetoothleTransfer.bitmap;

import android.graphics.Bitmap;

public interface BitmapConverter {
    byte[] convert(Bitmap bitmap);
}
