/*
 * Pads a 250x122 bitmap to 250x128 with white, then packBits builds light and red bit planes. It
 * uses the same grey, Otsu threshold and red rules as the other two-plane converters. Each plane
 * is 128*250/8 = 4000 bytes, for 8000 bytes in all. Every bitmap involved, including the caller's,
 * is recycled.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

public class Epd250x122BwrConverter implements BitmapConverter {
    @Override
    public byte[] convert(Bitmap bitmap) {
        if (bitmap.getWidth() != 250 || bitmap.getHeight() != 122) {
            throw new ResolutionException("Bitmap wrong resolution (250, 122):(" + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }

        // pad the height up to a multiple of 8 with white
        int dstHeight = (bitmap.getHeight() + 7) & (~7);
        // (122+7) & ~7 = 128, so rows 122..127 stay white from eraseColor below the drawn image.
        Bitmap nBitmap = Bitmap.createBitmap(bitmap.getWidth(), dstHeight, Bitmap.Config.ARGB_8888);
        nBitmap.eraseColor(Color.WHITE);

        Canvas tCanvas = new Canvas(nBitmap);
        tCanvas.drawBitmap(bitmap, 0, 0, null);
        // The input is no longer needed once it is drawn onto the padded copy; packBits later
        // recycles that copy too.
        bitmap.recycle();
        return packBits(nBitmap);
    }

    /**
     * Rotating 90 degrees and then mirroring horizontally maps (x, y) to (y, x), a transpose. Each
     * output row is therefore one source column read top to bottom. packBits recycles the bitmap
     * passed to it.
     */
    public byte[] packBits(Bitmap bitmap){
        byte[][] imgs = new byte[2][];

        Matrix matrix=new Matrix();

        matrix.setRotate(90);
        matrix.postScale(-1, 1);

        Bitmap mBitmap=Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // After the transpose the width is the padded height of 128, so each row fills exactly 16
        // bytes.
        int width=mBitmap.getWidth();
        int height=mBitmap.getHeight();
        int[] pix = new int[width*height];
        mBitmap.getPixels(pix, 0, width, 0, 0, width, height);
        imgs[0]=new byte[pix.length/8];
        imgs[1]=new byte[pix.length/8];
        // The threshold is computed on the padded image, so the added white rows are part of the
        // Otsu histogram.
        int threshold = OtsuThreshold.getThreshold(pix,width, height, null);
        Log.d("EpaLcd250x122BWR", "=====width="+width+" height="+height+" ==>>>>> threshold: "+threshold);
        for (int i=0,j=0,k=0;i<height;i++){
            for (int x=0;x<width;x++){
                int pixel= pix[i * width + x];
                int grey = (Color.red(pixel) * 38 + Color.green(pixel) * 75 + Color.blue(pixel) * 15) >> 7;
                int red = Color.red(pixel);

                int light = (grey > threshold) ? 128 : 0;

                int redBit = (red > threshold) ? 128 : 0;
                // Light pixels never also carry a red bit, so white stays out of the red plane.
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
        // The light plane occupies bytes 0..3999 and the red plane 4000..7999.
        byte[] result = new byte[imgs[0].length * 2];
        System.arraycopy(imgs[0], 0, result, 0, imgs[0].length);
        System.arraycopy(imgs[1], 0, result, imgs[0].length, imgs[1].length);
        bitmap.recycle();
        mBitmap.recycle();
        return result;
    }
}
