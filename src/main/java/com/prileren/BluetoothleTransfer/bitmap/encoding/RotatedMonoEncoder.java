/*
 * Encodes a 196×96 bitmap, turned half a turn, as one bit per pixel with a fixed row stride of 30
 * bytes. A bit is 1 where the weighted luminance exceeds an OtsuThreshold value computed over the
 * rotated image. Bits are packed with each row's first pixel in the top bit. Both the input and
 * the rotated copy are recycled.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

public class RotatedMonoEncoder implements BitmapConverter {
    @Override
    public byte[] convert(Bitmap input) {
        if(input.getWidth() != 196 || input.getHeight() != 96) {
            throw new ResolutionException("Bitmap wrong resolution (196, 96):(" + input.getWidth() + ", " + input.getHeight() + ")");
        }

        Matrix rotate = new Matrix();                                          //rotate by 180 degrees
        rotate.setRotate(-180f);

        Bitmap modified = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), rotate, true);

        final int width = modified.getWidth();
        final int height = modified.getHeight();

        int[] inputPixels = new int[width * height];
        modified.getPixels(inputPixels, 0, width, 0, 0, width, height);

        // (196 + 7) / 8 gives 25 bytes of pixel data per row; adding 5 spare bytes makes 30 bytes
        // per row and 2880 bytes in all.
        byte[] bytes = new byte[((width + 7) / 8 + 5) * height];

        int thres = OtsuThreshold.getThreshold(inputPixels, width, height, null);
        int i = 0;

        for(int y = 0; y < height; y++) {
            // bits restarts on every row, so each row begins at the top bit of a fresh byte.
            int bits = 0;
            for (int x = 0; x < width; x++) {
                int pixel = inputPixels[x + width * y];
                int light = (38 * Color.red(pixel) + 75 * Color.green(pixel) + 15 * Color.blue(pixel)) >> 7;
                light = (light > thres ? 0x80 : 0x00);

                bytes[i] |= light >> bits;
                // 196 pixels fill 24 whole bytes and leave 4 bits in the 25th, which i never moves
                // past. The step of 6 after the row then skips that byte and 5 zero bytes,
                // reaching the next 30-byte row.
                if(++bits == 8) {
                    i++;
                    bits = 0;
                }
            }

            // skip the padding so that each row takes the same number of bytes
            i+= 6;
        }

        input.recycle();
        modified.recycle();

        return bytes;
    }
}
