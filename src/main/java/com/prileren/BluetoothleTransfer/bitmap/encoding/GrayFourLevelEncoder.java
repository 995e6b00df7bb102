/*
 * Encodes an 800×480 bitmap at two bits per pixel, four pixels to a byte with the first pixel in
 * the top bits. It uses a fixed threshold of 128 rather than a computed one. Each pixel becomes 2
 * for green, 3 for red, 1 for light or 0 otherwise, after two rules settle overlapping tests. The
 * output has 96000 bytes, and the input bitmap is recycled at the end.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

public class GrayFourLevelEncoder implements BitmapConverter {
    @Override
    public byte[] convert(Bitmap input) {
        if(input.getWidth() != 800 || input.getHeight() != 480) {
            throw new ResolutionException("Bitmap wrong resolution (800, 480):(" + input.getWidth() + ", " + input.getHeight() + ")");
        }

        int[] inputPixels = new int[input.getWidth() * input.getHeight()];
        input.getPixels(inputPixels, 0, input.getWidth(), 0, 0, input.getWidth(), input.getHeight());

        byte[] bytes = new byte[inputPixels.length/4];
        int i = 0;
        int bits = 0;

        final int thres = 128;
        for(int y = 0; y < input.getHeight(); y++) {
            for (int x = 0; x < input.getWidth(); x++) {
                int pixel = inputPixels[x + input.getWidth() * y];

                int light = ((38 * Color.red(pixel) + 75 * Color.green(pixel) + 15 * Color.blue(pixel)) >> 7) > thres ? 0x80 : 0x00;
                int r = Color.red(pixel) > thres ? 0x80 : 0x00;
                int g = Color.green(pixel) > thres ? 0x80 : 0x00;
                int blue = Color.blue(pixel) > thres ? 0x80 : 0x00;

                // A pixel passing on all three channels is not treated as green. White (255, 255,
                // 255) therefore ends up as light, since its red bit is cleared just below.
                if(g == 0x80 && r == 0x80 && blue == 0x80) {
                    g = 0x00;
                }

                if((r & 0x80) == 0x80 && (light & 0x80) == 0x80) {
                    r = 0x00;
                }

                int code = 0;

                // Green is checked first: (0, 255, 0) has luminance 149 and is light, yet gets
                // code 2. Pure red (255, 0, 0) has luminance 75, so it gets code 3.
                if(g == 0x80) {
                    code = 0x2;
                } else if (r == 0x80) {
                    code = 0x3;
                } else if (light == 0x80) {
                    code = 0x1;
                }

                // bits 0 to 3 map to shifts of 6, 4, 2 and 0, so the first pixel of each group
                // lands in the top two bits.
                bytes[i] |= (code << ((3 - bits) * 2));

                if(++bits > 3) {
                    i++;
                    bits = 0;
                }
            }
        }

        input.recycle();

        return bytes;
    }
}
