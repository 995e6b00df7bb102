/*
 * Encodes a 960×640 bitmap as two one-bit planes placed end to end. The first marks pixels whose
 * weighted luminance exceeds a threshold, and the second marks pixels whose red channel exceeds it
 * while their luminance does not. One OtsuThreshold value over the whole image serves both tests.
 * Pixels are read row by row and packed eight to a byte, first pixel in the top bit, and the input
 * bitmap is recycled before returning.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

/**
 * Converts the bitmap image to Dual Format for 960 * 640
 */

public class WideDualPlaneEncoder implements BitmapConverter {
    @Override
    public byte[] convert(Bitmap input) {
        if(input.getWidth() != 960 || input.getHeight() != 640) {
            throw new ResolutionException("Bitmap wrong resolution (960, 640):(" + input.getWidth() + ", " + input.getHeight() + ")");
        }

        int[] inputPixels = new int[input.getWidth() * input.getHeight()];
        input.getPixels(inputPixels, 0, input.getWidth(), 0, 0, input.getWidth(), input.getHeight());

        // 614400 pixels give 76800 bytes per plane and 153600 bytes in the result.
        byte[][] bytes = new byte[2][inputPixels.length/8];
        int i = 0;
        int bits = 0;

        int thres = OtsuThreshold.getThreshold(inputPixels, input.getWidth(), input.getHeight(), null);
        for(int y = 0; y < input.getHeight(); y++) {
            for (int x = 0; x < input.getWidth(); x++) {
                int r = Color.red(inputPixels[x + input.getWidth() * y]);
                int g = Color.green(inputPixels[x + input.getWidth() * y]);
                int b = Color.blue(inputPixels[x + input.getWidth() * y]);

                int light = (38 * r + 75 * g + 15 * b) >> 7;
                light = (light > thres ? 0x80 : 0x00);

                int red = (r > thres ? 0x80 : 0x00);

                // Light pixels drop their red bit, so the red plane marks only pixels that are red
                // but not light.
                if(red == 0x80 && light == 0x80) {
                    red = 0x00;
                }

                // first plane holds the light bits, second plane the red bits
                bytes[0][i] |= light >> bits;
                bytes[1][i] |= red>> bits;

                // 960 is a multiple of 8, so each row ends on a byte boundary and the next row
                // starts a fresh byte in both planes.
                if(++bits > 7) {
                    i++;
                    bits = 0;
                }
            }
        }

        int capacity = 0;
        for (byte[] byt: bytes)
            capacity += byt.length;

        byte[] result = new byte[capacity];
        System.arraycopy(bytes[0], 0, result, 0, bytes[0].length);
        System.arraycopy(bytes[1], 0, result, bytes[0].length, bytes[1].length);

        // The caller's bitmap is released here and must not be used after convert returns.
        input.recycle();

        return result;
    }
}
