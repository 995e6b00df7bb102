package app.template;

/**
 * Each code packs the screen size into bits 5–10 and the colors into bits 1–2 and 12–13.
 * TemplateParameter decodes them.
 */
public enum DisplayType {
    LCD_212x104_BW    (0x0000),    // 黑白        212 x 104
    LCD_212x104_BWR   (0x0002),    // 红白黑       212 x 104
    /**
     * Size bits give index 1, which is 296 wide and 128 high.
     */
    LCD_128x296_BW    (0x0020),    // 黑白         128 x 296
    LCD_128x296_BWR   (0x0022),    // 红白黑        128 x 296
    LCD_400x300_BW    (0x0040),    // 黑白         400 x 300
    LCD_400x300_BWR   (0x0042),    // 红白黑        400 x 300
    LCD_640x384_BW    (0x0060),    // 黑白         640 x 384
    LCD_640x384_BWR   (0x0062),    // 红白黑        640 x 384
    LCD_960x640_BWR   (0x0082),    // 红白黑        960 x 640
    LCD_250x132_BWR   (0x00A0),    // 红白黑        250 x 132
    LCD_196x96_BWR    (0x00C0),    // 红白黑         196 x 96
    LCD_640x360_BW    (0x00E0),    // 黑白         640 x 360
    LCD_250x122_BWR   (0x0102),    // 红白黑        250 x 122
    LCD_800X480_BWR   (0x0122),    // 红白黑        800 x 480
    LCD_280x480_BW    (0x0140),    // 黑白         280 x 480
    LCD_800X480_BWRY  (0x0126),    // 红黄黑白       800 x 480
    LCD_800X480_BWRGBYO (0x1120)   // 白红绿蓝黄黑橙  800 x 480
    ;

    // Code属性值
    private final int code;

    DisplayType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear scan, so each code must be unique. It returns null rather than throwing for an
     * unknown code.
     */
    public static DisplayType fromCode(int code) {
        for (DisplayType type : DisplayType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }

}
