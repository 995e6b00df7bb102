/*
 * Picks a display-specific bitmap encoder from a static table keyed by display model code and
 * returns the bytes it produces. The table is filled once when the class loads, and several model
 * codes share the same encoder class, each code getting its own instance. Callers pass the full
 * type value; convert masks it down to the model code before the lookup.
 */
package com.prileren.BluetoothleTransfer;

import android.graphics.Bitmap;
import android.util.Log;

import com.prileren.BluetoothleTransfer.bitmap.BitmapConverter;
import com.prileren.BluetoothleTransfer.bitmap.encoding.Driver800x480Bwrgbyo;
import com.prileren.BluetoothleTransfer.bitmap.encoding.DualPlaneEncoder;
import com.prileren.BluetoothleTransfer.bitmap.encoding.Epd212x104BwConverter;
import com.prileren.BluetoothleTransfer.bitmap.encoding.Epd212x104BwrConverter;
import com.prileren.BluetoothleTransfer.bitmap.encoding.Epd250x122BwrConverter;
import com.prileren.BluetoothleTransfer.bitmap.encoding.Epd280x480BwConverter;
import com.prileren.BluetoothleTransfer.bitmap.encoding.Epd296x128BwConverter;
import com.prileren.BluetoothleTransfer.bitmap.encoding.Epd296x128BwrConverter;
import com.prileren.BluetoothleTransfer.bitmap.encoding.FlippedDualPlaneEncoder;
import com.prileren.BluetoothleTransfer.bitmap.encoding.FourLevelEncoder;
import com.prileren.BluetoothleTransfer.bitmap.encoding.GrayFourLevelEncoder;
import com.prileren.BluetoothleTransfer.bitmap.encoding.InterlacedMonoEncoder;
import com.prileren.BluetoothleTransfer.bitmap.encoding.MonoThresholdEncoder;
import com.prileren.BluetoothleTransfer.bitmap.encoding.RotatedGrayEncoder;
import com.prileren.BluetoothleTransfer.bitmap.encoding.RotatedMonoEncoder;
import com.prileren.BluetoothleTransfer.bitmap.encoding.TftDriver400x300Bwr;
import com.prileren.BluetoothleTransfer.bitmap.encoding.TftDriver640x360Bw;
import com.prileren.BluetoothleTransfer.bitmap.encoding.WideDualPlaneEncoder;

import java.util.HashMap;
import java.util.Map;

/**
 * 必需要根据显示屏的不同，采取不同的位图到字节数组的转换算法
 * 这里先简单写一个静态的map
 */
public class BitmapToBytesAdapter {

    /**
     * Maps a DisplayModel code to the encoder that turns a Bitmap into the byte layout for that
     * panel; the map is filled in the static block and only read afterwards.
     */
    private static Map<Integer,BitmapConverter> converters = new HashMap<>();

    static {
        converters.put(DisplayModel.EPA_LCD_212x104_BW.getCode(),new Epd212x104BwConverter());
        converters.put(DisplayModel.EPA_LCD_212x104_BWR.getCode(),new Epd212x104BwrConverter());
        converters.put(DisplayModel.EPA_LCD_296x128_BW.getCode(),new Epd296x128BwConverter());
        // The second 296x128 black-and-white model reuses the same encoder class as the first, so
        // both produce the same byte layout.
        converters.put(DisplayModel.EPA_LCD_296x128_BW_1.getCode(),new Epd296x128BwConverter());
        converters.put(DisplayModel.EPA_LCD_296x128_BWR.getCode(),new Epd296x128BwrConverter());
        converters.put(DisplayModel.EPA_LCD_296x128_1_BWR.getCode(),new Epd296x128BwrConverter());
        converters.put(DisplayModel.EPA_LCD_400x300_BW.getCode(),new MonoThresholdEncoder());
        converters.put(DisplayModel.EPA_LCD_400x300_BWR.getCode(),new DualPlaneEncoder());
        converters.put(DisplayModel.TFT_LCD_400x300_BW.getCode(),new RotatedGrayEncoder());
        converters.put(DisplayModel.TFT_LCD_400x300_BWR.getCode(),new TftDriver400x300Bwr());
        // Both 640x384 variants, and likewise the 960x640 and 800x480 pairs below, map to one
        // encoder class each, so the ZP variant encodes exactly like its base model.
        converters.put(DisplayModel.EPA_LCD_640x384_BWR.getCode(),new FourLevelEncoder());
        converters.put(DisplayModel.EPA_LCD_640x384_BWR_ZP.getCode(),new FourLevelEncoder());
        converters.put(DisplayModel.EPA_LCD_960x640_BWR.getCode(),new WideDualPlaneEncoder());
        converters.put(DisplayModel.EPA_LCD_960x640_BWR_ZP.getCode(),new WideDualPlaneEncoder());
        converters.put(DisplayModel.EPA_LCD_250x132_BWR.getCode(),new InterlacedMonoEncoder());
        converters.put(DisplayModel.TFT_LCD_196x96_BWR.getCode(),new RotatedMonoEncoder());
        converters.put(DisplayModel.TFT_LCD_640x360_BW.getCode(),new TftDriver640x360Bw());
        converters.put(DisplayModel.EPA_LCD_250x122_BWR.getCode(),new Epd250x122BwrConverter());
        converters.put(DisplayModel.EPA_LCD_800x480_BWR.getCode(),new FlippedDualPlaneEncoder());
        converters.put(DisplayModel.EPA_LCD_800x480_BWR_ZP.getCode(),new FlippedDualPlaneEncoder());
        converters.put(DisplayModel.EPA_LCD_280x480_BW.getCode(),new Epd280x480BwConverter());
        converters.put(DisplayModel.EPA_LCD_800x480_BWRY_ZP.getCode(),new GrayFourLevelEncoder());
        converters.put(DisplayModel.EPA_LCD_800x480_BWRGBYO_ZP.getCode(),new Driver800x480Bwrgbyo());
    }

    /**
     * Looks up the encoder for the panel and delegates the whole conversion to it; the returned
     * array is whatever that encoder builds.
     */
    public static byte[] convert(int type, Bitmap bitmap) {
        // Only the low 14 bits form the model code; bits 14 and 15 are cleared, so a type with the
        // 0x4000 flag set (for example 0x4000 | c) finds the same encoder as plain c.
        int code = type & 0x3fff;
        Log.d("BitmapCovertToBytesAdapter","==>> type:"+type+","+code);
        return converters.get(code).convert(bitmap);
    }
}
