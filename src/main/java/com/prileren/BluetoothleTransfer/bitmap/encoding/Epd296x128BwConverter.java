/*
 * Gives a 296x128 bitmap a quarter turn to 128 wide by 296 high, then packs it to one bit per
 * pixel against a single Otsu threshold. Each row is 16 bytes, for 128*296/8 = 4736 bytes in all.
 * Lighter pixels become 1 bits, starting from each byte's top bit. Both the input and the rotated
 * bitmap are recycled.
 */
package com.prileren.BluetoothleTransfer.bitmap.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

public class Epd296x128BwConverter implements BitmapConverter {
    @Override
    public byte[] convert(Bitmap bitmap){
        if (bitmap.getWidth()!=296||bitmap.getHeight()!=128){
            throw new ResolutionException("Bitmap wrong resolution (296, 128):("+bitmap.getWidth()+", "+bitmap.getHeight()+")");
        }

        Matrix matrix=new Matrix();
        matrix.setRotate(-90);
        Bitmap mBitmap=Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        int width=mBitmap.getWidth();
        int height=mBitmap.getHeight();
        int[] pix = new int[width*height];
        mBitmap.getPixels(pix, 0, width, 0, 0, width, height);
        byte[] result = new byte[pix.length / 8];
        int threshold = OtsuThreshold.getThreshold(pix,width, height, null);
        for (int i=0,j=0,k=0;i<height;i++){
            for (int x=0;x<width;x++){
                int pixel= pix[i * width + x];
                // Integer weighted grey: for (200,100,50), (7600+7500+750)>>7 = 123.
                int grey = (Color.red(pixel) * 38 + Color.green(pixel) * 75 + Color.blue(pixel) * 15) >> 7;
                // j is the bit position within byte k; after eight pixels k advances and j resets
                // to 0.
                result[k] |= ((grey > threshold ? 128 : 0) >> j);
                j++;
                if (j > 7) {
                    k++;
                    j = 0;
                }
            }
        }
        bitmap.recycle();
        mBitmap.recycle();
        return result;
    }
}
