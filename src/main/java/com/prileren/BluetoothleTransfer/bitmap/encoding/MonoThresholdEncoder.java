/*
 * Encodes a bitmap of a fixed size, 400×300 unless a subclass picks another, as one bit per pixel.
 * A bit is 1 where the weighted luminance exceeds an OtsuThreshold value computed over the whole
 * image. Pixels go row by row, eight per byte, first pixel in the top bit, and the input bitmap is
 * recycled before returning.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

/**
 * Converts the Image from bitmap to Mono format for 400 * 300 by default
 */

public class MonoThresholdEncoder implements BitmapConverter {
    /**
     * This is the exact size convert accepts; any other size raises ResolutionException.
     */
    private final int width;
    private final int height;

    public MonoThresholdEncoder() {
        this(400, 300);
    }

    /**
     * For another panel size with the same layout.
     */
    protected MonoThresholdEncoder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public byte[] convert(Bitmap input) {
        if(input.getWidth() != width || input.getHeight() != height) {
            throw new ResolutionException("Bitmap wrong resolution (" + width + ", " + height + "):(" + input.getWidth() + ", " + input.getHeight() + ")");
        }

        int[] inputPixels = new int[input.getWidth() * input.getHeight()];
        input.getPixels(inputPixels, 0, input.getWidth(), 0, 0, input.getWidth(), input.getHeight());

        // The buffer holds width*height/8 bytes, so every pixel fits only when the pixel count is
        // a multiple of 8; 400×300 gives 15000 bytes.
        byte[] bytes = new byte[inputPixels.length/8];
        int i = 0;
        int bits = 0;

        int thres = OtsuThreshold.getThreshold(inputPixels, input.getWidth(), input.getHeight(), null);
        for(int y = 0; y < input.getHeight(); y++) {
            for (int x = 0; x < input.getWidth(); x++) {
                int r = Color.red(inputPixels[x + input.getWidth() * y]);
                int g = Color.green(inputPixels[x + input.getWidth() * y]);
                int b = Color.blue(inputPixels[x + input.getWidth() * y]);

                int intensity = (38 * r + 75 * g + 15 * b) >> 7;
                // 1 << 7 is 0x80, and shifting it right by bits puts pixel 0 of a byte at 0x80 and
                // pixel 7 at 0x01.
                bytes[i] |= (intensity > thres ? 1 << 7: 0x00) >> bits;

                if(++bits > 7) {
                    i++;
                    bits = 0;
                }
            }
        }

        input.recycle();

        return bytes;
    }
}
