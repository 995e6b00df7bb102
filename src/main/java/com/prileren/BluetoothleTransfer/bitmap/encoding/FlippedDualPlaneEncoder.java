/*
 * Encodes an 800×480 bitmap, first turned upside down, as two one-bit planes placed back to back:
 * a luminance plane stored inverted, followed by a red plane. The vertical flip produces a new
 * bitmap, and a single OtsuThreshold value is computed from its pixels. That value is applied both
 * to the weighted luminance and to the red channel alone. Bits are packed eight per byte, first
 * pixel in the top bit, row by row. Only the flipped copy is recycled, so the caller's bitmap
 * stays usable.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

public class FlippedDualPlaneEncoder implements BitmapConverter {

    @Override
    public byte[] convert(Bitmap input) {
        if(input.getWidth() != 800 || input.getHeight() != 480) {
            throw new ResolutionException("Bitmap wrong resolution (800, 480):(" + input.getWidth() + ", " + input.getHeight() + ")");
        }

        // flip the image vertically
        Matrix flip = new Matrix();
        // Scaling y by -1 mirrors the rows, and createBitmap moves the result back into view, so
        // the copy keeps its 800×480 size.
        flip.postScale(1f, -1f);

        Bitmap modified = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), flip, true);

        int[] inputPixels = new int[modified.getWidth() * modified.getHeight()];
        modified.getPixels(inputPixels, 0, modified.getWidth(), 0, 0, modified.getWidth(), modified.getHeight());

        // 384000 pixels give 48000 bytes per plane and 96000 bytes in the result.
        byte[][] bytes = new byte[2][inputPixels.length/8];
        int i = 0;
        int bits = 0;

        int thres = OtsuThreshold.getThreshold(inputPixels, modified.getWidth(), modified.getHeight(), null);
        for(int y = 0; y < modified.getHeight(); y++) {
            for (int x = 0; x < modified.getWidth(); x++) {
                int r = Color.red(inputPixels[x + modified.getWidth() * y]);
                int g = Color.green(inputPixels[x + modified.getWidth() * y]);
                int b = Color.blue(inputPixels[x + modified.getWidth() * y]);

                int light = (38 * r + 75 * g + 15 * b) >> 7;
                light = (light > thres ? 0x80 : 0x00);

                int red = (r > thres ? 0x80 : 0x00);

                // Light pixels clear their red bit, so the red plane marks only pixels that are
                // red but not light.
                if(red == 0x80 && light == 0x80) {
                    red = 0x00;
                }

                // first plane holds the light bits, second plane the red bits
                bytes[0][i] |= light >> bits;
                bytes[1][i] |= red>> bits;

                if(++bits > 7) {
                    // Inversion happens once a byte holds all eight bits. Because 384000 is a
                    // multiple of 8, every light-plane byte ends up inverted, and a 1 there marks
                    // a dark pixel.
                    bytes[0][i] = (byte) ~bytes[0][i];  // the first plane is sent inverted
                    i++;
                    bits = 0;
                }
            }
        }

        int capacity = 0;
        for (byte[] byt: bytes)
            capacity += byt.length;

        byte[] flipped = new byte[capacity];
        System.arraycopy(bytes[0], 0, flipped, 0, bytes[0].length);
        System.arraycopy(bytes[1], 0, flipped, bytes[0].length, bytes[1].length);

        modified.recycle();

        return flipped;
    }
}
