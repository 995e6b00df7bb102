/*
 * Pairs each display model with an integer code read through getCode. Declaration order does not
 * follow code order, so ordinal() cannot stand in for getCode. Several codes exceed one byte, such
 * as 0x13B = 315 and 0x1138 = 4408.
 */
package com.prileren.BluetoothleTransfer;

enum DisplayModel {
    EPA_LCD_212x104_BW(0x08),
    EPA_LCD_212x104_BWR(0x0B),
    EPA_LCD_296x128_BW(0x28),
    EPA_LCD_296x128_BW_1(0x30),
    EPA_LCD_296x128_BWR(0x2b),
    EPA_LCD_296x128_1_BWR(0x33),
    EPA_LCD_400x300_BW(0x48),
    EPA_LCD_400x300_BWR(0x4b),
    TFT_LCD_400x300_BW(0x40),
    TFT_LCD_400x300_BWR(0x42),
    EPA_LCD_640x384_BW(0x68),
    EPA_LCD_640x384_BWR(0x6a),
    EPA_LCD_640x384_BWR_ZP(0x7a),
    EPA_LCD_960x640_BWR(0x8b),
    EPA_LCD_960x640_BWR_ZP(0x9b),
    EPA_LCD_250x132_BWR(0xa0),
    TFT_LCD_196x96_BWR(0xc0),
    TFT_LCD_640x360_BW(0xe0),
    EPA_LCD_250x122_BWR(0x10B),
    EPA_LCD_800x480_BWR(0x12B),
    EPA_LCD_800x480_BWR_ZP(0x13B),
    EPA_LCD_280x480_BW(0x148),
    EPA_LCD_800x480_BWRY_ZP(0x13E),
    EPA_LCD_800x480_BWRGBYO_ZP(0x1138),;

    private final int code;

    DisplayModel(int code) {
        this.code = code;
    }

    public int getCode() { return code;}
}
