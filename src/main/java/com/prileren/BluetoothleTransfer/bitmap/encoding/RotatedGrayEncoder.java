/*
 * Encodes a 400×300 bitmap at two bits per pixel after a quarter turn and a mirror, so it is read
 * as 300 columns by 400 rows. Rows are taken in pairs. Each column of a pair yields four bits
 * through packPixels: a red bit and a light bit for the upper pixel and for the lower pixel. Two
 * successive columns fill one byte, high nibble first, and the state counter chooses which nibble
 * a column fills. Both the input and the rotated copy are recycled.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

public class RotatedGrayEncoder implements BitmapConverter {

    /**
     * Places two pixels' bits in one nibble, each argument being 0x00 or 0x80. When highNibble is 1
     * the high nibble gets r1 0x80, r2 0x40, b1 0x20, b2 0x10; otherwise the low nibble gets r1
     * 0x08, r2 0x04, b1 0x02, b2 0x01.
     */
    private int packPixels(int b1, int r1, int b2, int r2, int highNibble) {
        // Each argument is 0x00 or 0x80, so a right shift moves its single set bit into its slot.
        // In the high nibble r1 needs no shift, because 0x80 is already its place.
        if (highNibble == 1) {
            b1 >>= 2;
            b2 >>= 3;
            r2 >>= 1;

            return r2 | b2 | r1 | b1;
        } else {
            b1 >>= 6;
            r1 >>= 4;
            b2 >>= 7;
            r2 >>= 5;

            return r2 | b2 | r1 | b1;
        }
    }


    @Override
    public byte[] convert(Bitmap input) {
        if(input.getWidth() != 400 || input.getHeight() != 300) {
            throw new ResolutionException("Bitmap wrong resolution (400, 300):(" + input.getWidth() + ", " + input.getHeight() + ")");
        }

        Matrix rotateAndFlip = new Matrix();                                          //rotate so that row bits are flipped into column bits
        rotateAndFlip.setRotate(90f);
        rotateAndFlip.postScale(-1, 1);

        Bitmap modified = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), rotateAndFlip, true);

        final int width = modified.getWidth();
        final int height = modified.getHeight();

        int[] inputPixels = new int[width * height];
        modified.getPixels(inputPixels, 0, width, 0, 0, width, height);

        // 120000 pixels at two bits each give 30000 bytes, matching 200 row pairs times 300
        // columns times four bits, divided by eight.
        byte[] bytes = new byte[inputPixels.length/4];

        int thres = OtsuThreshold.getThreshold(inputPixels, width, height, null);
        int a0 = 0, a1 = 0;
        int state = 0;
        int i = 0;

        for(int y = 0; y < height; y+=2) {
            for (int x = 0; x < width; x++) {
                int pixel = inputPixels[x + width * y];
                // val1 and val2 are the light bit and red-channel bit of the upper pixel; val3 and
                // val4 are the same for the lower pixel.
                int val1 = ((38 * Color.red(pixel) + 75 * Color.green(pixel) + 15 * Color.blue(pixel)) >> 7) > thres ? 0x80 : 0x00;
                int val2 = Color.red(pixel) > thres ? 0x80 : 0x00;

                pixel = inputPixels[x + width * (y+1)];
                int val3 = ((38 * Color.red(pixel) + 75 * Color.green(pixel) + 15 * Color.blue(pixel)) >> 7) > thres ? 0x80 : 0x00;
                int val4 = Color.red(pixel) > thres ? 0x80 : 0x00;

                val2 = ((val2 == 0x80 && val1 == 0x80) ? 0x00 : val2);
                val4 = ((val4 == 0x80 && val3 == 0x80) ? 0x00 : val4);

                // After these lines a light pixel has both its bits set, a pixel that only passes
                // on red has just its red bit, and any other pixel has neither.
                val2 = ((val1 & 0x80) == 0x80 ? 0x80 : val2);
                val4 = ((val3 & 0x80) == 0x80 ? 0x80 : val4);

                // Even states fill the high nibble of a pending byte, and odd states add the low
                // nibble and store the byte. Since 300 columns is even, a byte never spans two row
                // pairs.
                switch (state) {
                    case 0:
                        // With both pixels light this gives 0xF0; the mask keeps only the high
                        // nibble.
                        a0 = packPixels(val1, val2, val3, val4, 1) & 0xF0;
                        break;

                    case 1:
                        a1 = packPixels(val1, val2, val3, val4, 0);
                        bytes[i] = (byte) (a0 | a1);
                        i++;
                        break;

                    case 2:
                        a0 = packPixels(val1, val2, val3, val4, 1) & 0xF0;
                        break;

                    case 3:
                        a1 = packPixels(val1, val2, val3, val4, 0);
                        bytes[i] = (byte) (a0 | a1);
                        i++;
                        break;

                    case 4:
                        a0 = packPixels(val1, val2, val3, val4, 1) & 0xF0;
                        break;

                    case 5:
                        a1 = packPixels(val1, val2, val3, val4, 0);
                        bytes[i] = (byte) (a0 | a1);
                        i++;
                        break;
                }

                // The six-state cycle behaves like a two-state one, since states 0, 2 and 4 act
                // alike and so do 1, 3 and 5.
                if (++state == 6) {
                    state = 0;        //reset;
                }
            }
        }

        input.recycle();
        modified.recycle();

        return bytes;
    }
}
