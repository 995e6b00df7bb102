/*
 * Packs a 280x480 bitmap to one bit per pixel without rotation, using the shared grey weights and
 * one Otsu threshold. Rows are 280/8 = 35 bytes, so 480 rows give 16800 bytes. The first pixel
 * goes in each byte's top bit, and lighter pixels become 1. The input bitmap is recycled before
 * returning.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

public class Epd280x480BwConverter implements BitmapConverter {

    @Override
    public byte[] convert(Bitmap bitmap) {
        if (bitmap.getWidth() != 280 || bitmap.getHeight() != 480) {
            throw new ResolutionException("Bitmap wrong resolution (280, 480):(" + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] result = new byte[pixels.length / 8];
        int threshold = OtsuThreshold.getThreshold(pixels, width, height, null);
        for (int i = 0, j = 0, k = 0; i < height; i++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[i * width + x];
                // The weights sum to 128, so >>7 is a weighted average that stays within 0..255.
                int grey = (Color.red(pixel) * 38 + Color.green(pixel) * 75 + Color.blue(pixel) * 15) >> 7;
                // Because 280 is a multiple of 8, each row ends exactly on a byte boundary.
                result[k] |= ((grey > threshold ? 128 : 0) >> j);
                j++;
                if (j > 7) {
                    k++;
                    j = 0;
                }
            }
        }
        bitmap.recycle();
        return result;
    }
}
