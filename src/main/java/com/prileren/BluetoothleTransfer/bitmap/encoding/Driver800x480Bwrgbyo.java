/*
 * Turns an 800x480 bitmap into the packed 4-bit code stream for a seven-colour panel. It reads all
 * pixels row by row, maps each to the index of its nearest palette entry and packs two indices
 * into each byte. Any other size throws ResolutionException before a pixel is read. The input
 * bitmap is recycled, so it cannot be drawn or read once convert returns.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

/**
 * Converts the bitmap image to seven colours for 800 * 480
 */

public class Driver800x480Bwrgbyo implements BitmapConverter {

    // black, white, red, green, blue, yellow, orange: codes 0 to 6
    private static final int[] PALETTE = {
            Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.rgb(255, 128, 0)
    };

    /**
     * Output is 192000 bytes: each pixel becomes the code of the nearest palette colour (squared
     * RGB distance, the first one on a tie), two pixels a byte with the first in the high nibble.
     */
    @Override
    public byte[] convert(Bitmap input) {
        if(input.getWidth() != 800 || input.getHeight() != 480) {
            throw new ResolutionException("Bitmap wrong resolution (800, 480):(" + input.getWidth() + ", " + input.getHeight() + ")");
        }

        int[] inputPixels = new int[input.getWidth() * input.getHeight()];
        input.getPixels(inputPixels, 0, input.getWidth(), 0, 0, input.getWidth(), input.getHeight());

        // 800 * 480 = 384000 pixels, so the output is 192000 bytes. The array starts zeroed, which
        // the OR below relies on.
        byte[] bytes = new byte[inputPixels.length/2];

        for(int p = 0; p < inputPixels.length; p++) {
            int pixel = inputPixels[p];
            int code = 0;
            int nearest = Integer.MAX_VALUE;
            for(int c = 0; c < PALETTE.length; c++) {
                int dr = Color.red(pixel) - Color.red(PALETTE[c]);
                int dg = Color.green(pixel) - Color.green(PALETTE[c]);
                int db = Color.blue(pixel) - Color.blue(PALETTE[c]);
                // Alpha is ignored. For example, rgb(250, 120, 10) is 25 + 64 + 100 = 189 from
                // orange and 14525 from red, so it gets code 6.
                int distance = dr * dr + dg * dg + db * db;
                if(distance < nearest) {
                    nearest = distance;
                    code = c;
                }
            }

            // Even p goes to the high nibble and odd p to the low one, so codes 2 then 6 make
            // 0x26. Codes 0 to 6 always fit in four bits.
            bytes[p / 2] |= code << ((p & 1) == 0 ? 4 : 0);
        }

        // The caller's bitmap is recycled before returning.
        input.recycle();

        return bytes;
    }
}
