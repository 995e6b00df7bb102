/*
 * Unpacks an integer display type code into resolution, screen technology, color mode and mirror
 * mode by bit masks, using each value as an index into the matching enum's declaration order. The
 * code is kept alongside the decoded fields, and toString joins technology, resolution and color
 * labels with dashes.
 */
package com.prileren.BluetoothleTransfer;

import java.io.Serializable;

import lombok.Data;

/**
 * 显示屏类型码:
 * bit 0: 镜像方式
 * bit 1~2 与 bit 12~13: 颜色
 * bit 3~4: 屏幕技术
 * bit 5~10: 分辨率
 */
@Data
public class DisplayType implements Serializable {

    /**
     * The lookup uses ordinal(), not the int passed to the constructor, so the declaration order
     * must match the bit values.
     */
    public enum Technology {
        TFT(0, "TFT"),
        EPA(1, "EPA"),
        EPA_1(2, "EPA_1"),
        EPA_2(3, "桌牌");
        private String label;
        Technology(int code, String label){
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum Resolution {
        LCD_212x104_PIXELS(0, 212,104,"212x104"),
        LCD_296x128_PIXELS(1, 296,128,"296x128"),
        LCD_400x300_PIXELS(2, 400, 300,"400x300"),
        LCD_640x384_PIXELS(3, 640, 384,"640x384"),
        LCD_960x640_PIXELS(4, 960, 640,"960x640"),
        LCD_250x132_PIXELS(5, 250, 132,"250x132"),
        LCD_196x96_PIXELS(6, 196,96,"196x96"),
        LCD_640x480_PIXELS(7, 640,480,"640x480"),
        LCD_250x122_PIXELS(8, 250,122,"250x122"),
        LCD_800x480_PIXELS(9, 800,480,"800x480"),
        LCD_280x480_PIXELS(10, 280,480,"280x480");
        private String label;
        /**
         * Only the label is stored; the code and pixel size arguments are accepted but not kept.
         */
        Resolution(int code, int w,int h,String label){
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum ColorMode {
        BLANK_WHITE(0, "blank/white"),
        BLANK_WHITE_RED(1, "blank/white/red"),
        BLANK_WHITE_YELLOW(2, "blank/white/yellow"),
        BLANK_WHITE_RED_YELLOW(3, "blank/white/red/yellow"),
        BLANK_WHITE_RED_GREEN_BLUE_YELLOW_ORANGE(4, "blank/white/red/green/blue/yellow/orange");
        private String label;
        ColorMode(int code, String label){
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum MirrorMode {
        SingleMirror,
        DoubleMirror
    }

    private int code;

    /**
     * Field comments give the bit width of each part and the largest value it can hold.
     */
    private Resolution resolution;//6bits = 63
    private Technology technology;//2bits = 3
    private ColorMode color;    //4bits = 15
    private MirrorMode mirror;    //1bit

    public DisplayType(int code){
        this.code = code;
        // Bits 5 to 10 select the resolution; for example a code of 0x40 gives (0x40>>5)&0x3f = 2,
        // the 400x300 entry.
        resolution = Resolution.values()[(code>>5)&0x3f];
        technology = Technology.values()[(code>>3)&0x03];
        // Bits 1 to 2 give the low part of the color index and bits 12 to 13, shifted down by 10
        // and masked with 0x0c, add 4 or more; a code with only bit 12 set gives 0 + 4 = the
        // seven-color mode.
        color = ColorMode.values()[((code>>1)&0x03)+((code>>10)&0x0c)];
        // Bit 0 picks the mirror mode: 0 is SingleMirror and 1 is DoubleMirror.
        mirror = MirrorMode.values()[code&0x1];
    }

    @Override
    public String toString() {
        return technology.toString()+"-"+resolution.toString()+"-"+color.toString();
    }

}
