/*
 * Rotates and thresholds the bitmap like the black/white converter, but builds two bit planes:
 * first light-versus-dark, then red. Each plane is 104*212/8 = 2756 bytes. The planes are joined
 * into one 5512-byte buffer, with the light plane first.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

public class Epd212x104BwrConverter implements BitmapConverter {
    @Override
    public byte[] convert(Bitmap bitmap){
        if (bitmap.getWidth()!=212||bitmap.getHeight()!=104){
            throw new ResolutionException("Bitmap wrong resolution (212, 104):("+bitmap.getWidth()+", "+bitmap.getHeight()+")");
        }

        byte[][] imgs = new byte[2][];
        Matrix matrix=new Matrix();
        matrix.setRotate(-90);
        Bitmap mBitmap=Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        int width=mBitmap.getWidth();
        int height=mBitmap.getHeight();
        int[] pix = new int[width*height];
        mBitmap.getPixels(pix, 0, width, 0, 0, width, height);
        imgs[0]=new byte[pix.length/8];
        imgs[1]=new byte[pix.length/8];
        int threshold = OtsuThreshold.getThreshold(pix,width, height, null);
        for (int i=0,j=0,k=0;i<height;i++){
            for (int x=0;x<width;x++){
                int pixel= pix[i * width + x];
                int grey = (Color.red(pixel) * 38 + Color.green(pixel) * 75 + Color.blue(pixel) * 15) >> 7;
                // The red channel alone is compared against the same grey-based Otsu threshold.
                int red = Color.red(pixel);

                int light = (grey > threshold) ? 128 : 0;

                int redBit = (red > threshold) ? 128 : 0;
                // A pixel already counted as light never also sets a red bit. Pure red (255,0,0)
                // has grey 255*38>>7 = 75, so with a threshold of 128 it gets light 0 and red 1.
                // Pure white gets light 1 and its red bit is cleared.
                if (redBit == 128 && light == 128) {
                    redBit = 0;
                }
                imgs[0][k] |= (light >> j);
                imgs[1][k] |= (redBit >> j);
                j++;
                if (j > 7) {
                    k++;
                    j = 0;
                }
            }
        }
        // The result is the light plane followed at offset 2756 by the red plane. Both input
        // bitmaps are recycled below.
        byte[] result = new byte[imgs[0].length * 2];
        System.arraycopy(imgs[0], 0, result, 0, imgs[0].length);
        System.arraycopy(imgs[1], 0, result, imgs[0].length, imgs[1].length);
        bitmap.recycle();
        mBitmap.recycle();
        return result;
    }
}
