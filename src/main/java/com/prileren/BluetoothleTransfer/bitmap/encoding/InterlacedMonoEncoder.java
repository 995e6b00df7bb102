/*
 * Encodes a 250×132 bitmap as a one-bit image after a quarter turn and a mirror, which makes it
 * 132 columns by 250 rows. Rows are then taken in pairs. For each column, the upper row's bit and
 * the lower row's bit sit next to each other, so one byte covers four columns of a row pair. A bit
 * is 1 when the pixel's weighted luminance exceeds one OtsuThreshold value. Both the input and the
 * rotated copy are recycled.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

public class InterlacedMonoEncoder implements BitmapConverter {

    @Override
    public byte[] convert(Bitmap input) {
        if(input.getWidth() != 250 || input.getHeight() != 132) {
            throw new ResolutionException("Bitmap wrong resolution (250, 132):(" + input.getWidth() + ", " + input.getHeight() + ")");
        }

        Matrix rotateAndFlip = new Matrix();                                          //rotate so that row bits are flipped into column bits
        rotateAndFlip.setRotate(-90f);
        rotateAndFlip.postScale(-1, 1);

        Bitmap modified = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), rotateAndFlip, true);

        // After the quarter turn the width is 132 and the height 250. Because 250 is even, every
        // row read here has a partner row below it.
        final int width = modified.getWidth();
        final int height = modified.getHeight();

        int[] inputPixels = new int[width * height];
        modified.getPixels(inputPixels, 0, width, 0, 0, width, height);

        // 33000 pixels give 4125 bytes, which equals 125 row pairs times 132 columns at four
        // columns per byte.
        byte[] bytes = new byte[inputPixels.length/8];

        int thres = OtsuThreshold.getThreshold(inputPixels, width, height, null);
        int i = 0;
        int packed = 0;
        int index = 0;

        for(int y = 0; y < height; y+=2) {
            for (int x = 0; x < width; x++) {
                int pixel = inputPixels[x + width * y];
                int light0 = (38 * Color.red(pixel) + 75 * Color.green(pixel) + 15 * Color.blue(pixel)) >> 7;
                light0 = (light0 > thres ? 0x80 : 0x00);

                pixel = inputPixels[x + width * (y+1)];
                int light1 = (38 * Color.red(pixel) + 75 * Color.green(pixel) + 15 * Color.blue(pixel)) >> 7;
                light1 = (light1 > thres ? 0x80 : 0x00);

                // interleave the two rows, two bits per column
                packed = packed | light0 >> (2 * i) | light1 >> ((2 * i) + 1);
                // The upper bit went to 0x80 >> 2i and the lower bit to the next bit down. So i =
                // 0 gives 0x80 and 0x40, and i = 3 gives 0x02 and 0x01.
                i++;

                // 132 is a multiple of 4, so a byte never spans two row pairs.
                if(i == 4) {
                    bytes[index] = (byte)(packed & 0xFF);
                    packed = 0;
                    index++;
                    i = 0;
                }
            }
        }

        input.recycle();
        modified.recycle();

        return bytes;
    }
}
