/*
 * Encodes a 640×384 bitmap at two bits per pixel, four pixels to a byte, in row order with the
 * leftmost pixel in the top two bits. Each pixel is tested twice against one OtsuThreshold value:
 * once on its weighted luminance and once on its red channel alone. The output is a single array
 * of 61440 bytes (245760 pixels divided by 4). The input bitmap is recycled before the array is
 * returned.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

/**
 * Packs four pixels per byte, two bits each:
 * 10 for red, 01 for light, 00 otherwise.
 */

public class FourLevelEncoder implements BitmapConverter {

    //pass image of size 640 *384
    @Override
    public byte[] convert(Bitmap input) {
        if(input.getWidth() != 640 || input.getHeight() != 384) {
            throw new ResolutionException("Bitmap wrong resolution (640, 384):(" + input.getWidth() + ", " + input.getHeight() + ")");
        }

        int[] inputPixels = new int[input.getWidth() * input.getHeight()];
        input.getPixels(inputPixels, 0, input.getWidth(), 0, 0, input.getWidth(), input.getHeight());

        byte[] bytes = new byte[inputPixels.length/4];
        int i = 0;

        int thres = OtsuThreshold.getThreshold(inputPixels, input.getWidth(), input.getHeight(), null);
        for(int y = 0; y < input.getHeight(); y++) {
            // Stepping x by 4 reads four neighbours at a time. Since 640 is a multiple of 4, a
            // group never runs past the end of a row.
            for (int x = 0; x < input.getWidth(); x+=4) {
                int pixel1 = inputPixels[(x) + input.getWidth() * y];
                int pixel2 = inputPixels[(x + 1) + input.getWidth() * y];
                int pixel3 = inputPixels[(x + 2) + input.getWidth() * y];
                int pixel4 = inputPixels[(x + 3) + input.getWidth() * y];

                // The weights 38, 75 and 15 sum to 128, so shifting right by 7 gives a luminance
                // in 0..255. For example, (255, 0, 0) gives 9690 >> 7 = 75.
                int b1 = ((38 * Color.red(pixel1) + 75 * Color.green(pixel1) + 15 * Color.blue(pixel1)) >> 7) > thres ? 0x80 : 0x00;
                int r1 = Color.red(pixel1) > thres ? 0x80 : 0x00;

                int b2 = ((38 * Color.red(pixel2) + 75 * Color.green(pixel2) + 15 * Color.blue(pixel2)) >> 7) > thres ? 0x80 : 0x00;
                int r2 = Color.red(pixel2) > thres ? 0x80 : 0x00;

                int b3 = ((38 * Color.red(pixel3) + 75 * Color.green(pixel3) + 15 * Color.blue(pixel3)) >> 7) > thres ? 0x80 : 0x00;
                int r3 = Color.red(pixel3) > thres ? 0x80 : 0x00;

                int b4 = ((38 * Color.red(pixel4) + 75 * Color.green(pixel4) + 15 * Color.blue(pixel4)) >> 7) > thres ? 0x80 : 0x00;
                int r4 = Color.red(pixel4) > thres ? 0x80 : 0x00;

                // Red wins only when luminance fails. With a threshold of 100, pure red has
                // luminance 75 and red 255, so it gets 10 in bits 7 and 6. Pure white has
                // luminance 255 and gets 01.
                if(r1 == 0x80 && b1 == 0x00) {
                    // The first pixel is assigned rather than ORed, which sets this byte from
                    // scratch.
                    bytes[i] = (byte) (0x80);
                } else {
                    bytes[i] = (byte) ((b1 == 0x80 ? 0x40 : 0x00));
                }

                if(r2 == 0x80 && b2 == 0x00) {
                    bytes[i] |= 0x20;
                } else {
                    bytes[i] |= (byte) ((b2 == 0x80 ? 0x10 : 0x00));
                }

                if(r3 == 0x80 && b3 == 0x00) {
                    bytes[i] |= 0x08;
                } else {
                    bytes[i] |= (byte) ((b3 == 0x80 ? 0x04 : 0x00));
                }

                if(r4 == 0x80 && b4 == 0x00) {
                    bytes[i] |= 0x02;
                } else {
                    bytes[i] |= (byte) ((b4 == 0x80 ? 0x01 : 0x00));
                }

                // One byte is written per group of four, so i ends at 61440, the array length.
                i++;
            }
        }

        // The caller's bitmap is released here and must not be used afterwards.
        input.recycle();

        return bytes;
    }
}
