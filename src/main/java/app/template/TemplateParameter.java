/*
 * Decodes a DisplayType's numeric code into a screen size and a color set by position in the
 * nested enums, keeping the raw code too.
 */
package app.template;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class TemplateParameter {

    private ScreenSize size;
    private ScreenColor color;
    private int value;

    public TemplateParameter(DisplayType type) {
        this.value = type.getCode();
        // Bits from 5 upward, masked to six bits, pick the ScreenSize by position: 0x0042 (66) >>
        // 5 = 2 gives 400x300; 0x1120 (4384) >> 5 = 137, masked to 9, gives 800x480; an index
        // above 10 throws ArrayIndexOutOfBoundsException.
        this.size = ScreenSize.values()[(value >> 5) & 0x3F];
        // Adds bits 1-2 to bits 12-13 moved down to weight 4 or 8: 0x0042 gives 1 + 0 = 1,
        // white/red; 0x1120 gives 0 + 4 = 4, the seven-color set.
        this.color = ScreenColor.values()[ ((value >> 1) & 0x03) + ((value >> 10) & 0x0C)];
    }

    /**
     * ScreenSize
     * 屏幕尺寸，Width x Height
     */
    public enum ScreenSize {

        /**
         * Declaration order is the lookup index, so reordering or inserting constants changes
         * which size a code decodes to.
         */
        LCD_212x104_PIXELS(0, 212, 104,"212x104"),
        LCD_296x128_PIXELS(1, 296, 128,"296x128"),
        LCD_400x300_PIXELS(2, 400, 300,"400x300"),
        LCD_640x384_PIXELS(3, 640, 384,"640x384"),
        LCD_960x640_PIXELS(4, 960, 640,"960x640"),
        LCD_250x132_PIXELS(5, 250, 132,"250x132"),
        LCD_196x96_PIXELS(6, 196, 96,"196x96"),
        LCD_640x360_PIXELS(7, 640, 360,"640x360"),
        LCD_250x122_PIXELS(8, 250, 122,"250x122"),
        LCD_800x480_PIXELS(9, 800, 480,"800x480"),
        LCD_280x480_PIXELS(10, 280, 480,"280x480");

        private int width;
        private int height;
        private String name;

        ScreenSize(int index, int w, int h,String name) {
            this.width = w;
            this.height = h;
            this.name = name;
        }
        public int getHeight() {
            return height;
        }
        public int getWidth() {
            return width;
        }
        public String toString() {
            return name;
        }
    }
    /**
     * ScreenColor
     * 颜色
     */
    public enum ScreenColor {
        /**
         * Also looked up by position, so only sums 0 to 4 are valid.
         */
        BLANK_WHITE(0, "blank/white"),
        BLANK_WHITE_RED(1, "blank/white/red"),
        BLANK_WHITE_YELLOW(2, "blank/white/yellow"),
        BLANK_WHITE_RED_YELLOW(3, "blank/white/red/yellow"),
        BLANK_WHITE_RED_GREEN_BLUE_YELLOW_ORANGE(4, "blank/white/red/green/blue/yellow/orange"),
        ;
        private String description;
        ScreenColor(int index, String desc) {
            this.description = desc;
        }
        public String toString() {
            return description;
        }
    }
}
