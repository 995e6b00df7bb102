/*
 * Turns a 212x104 bitmap into one bit per pixel. It gives the image a quarter turn to 104 wide by
 * 212 high and picks one Otsu threshold for the whole image. Pixels are packed row by row; a pixel
 * lighter than the threshold becomes a 1 bit. The output is 104*212/8 = 2756 bytes. Both the input
 * and the rotated bitmap are recycled, so the caller must not use the input afterwards.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

public class Epd212x104BwConverter implements BitmapConverter {

    @Override
    public byte[] convert(Bitmap bitmap) {
        if (bitmap.getWidth() != 212 || bitmap.getHeight() != 104) {
            throw new ResolutionException("Bitmap wrong resolution (212, 104):(" + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(-90);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        int width = rotated.getWidth();
        int height = rotated.getHeight();
        int[] pixels = new int[width * height];
        rotated.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] result = new byte[pixels.length / 8];
        int threshold = OtsuThreshold.getThreshold(pixels, width, height, null);
        for (int i = 0, j = 0, k = 0; i < height; i++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[i * width + x];
                // The weights 38+75+15 sum to 128, so >>7 keeps grey in 0..255; pure white gives
                // 255.
                int grey = (Color.red(pixel) * 38 + Color.green(pixel) * 75 + Color.blue(pixel) * 15) >> 7;
                // j counts bits within byte k and 128>>j puts the first pixel in the top bit. Each
                // row is 104 pixels, exactly 13 bytes, so no byte spans two rows.
                result[k] |= ((grey > threshold ? 128 : 0) >> j);
                j++;
                if (j > 7) {
                    k++;
                    j = 0;
                }
            }
        }
        bitmap.recycle();
        rotated.recycle();
        return result;
    }
}
