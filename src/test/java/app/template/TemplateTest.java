/*
 * Robolectric tests that parse template JSON, render it to a bitmap and check single pixels or
 * counts of red pixels. The JSON is written with single quotes, which are swapped for double
 * quotes before parsing. Helpers build 50x50 filled rectangles (type 3) at the origin and count
 * red pixels in the 150x30 strip where the text items sit.
 */
package app.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The template rules rendering rests on, on a 212x104 template (type 0).
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    /**
     * Opaque ARGB values, in the form Bitmap.getPixel returns them.
     */
    static final int RED = 0xFFFF0000, WHITE = 0xFFFFFFFF;

    static Template parse(String json) throws Exception {
        // Every single quote is swapped, including any inside values, so test text must not
        // contain one.
        return Template.fromJson(new JSONObject(json.replace('\'', '"')));
    }

    static Bitmap render(String json) throws Exception {
        return parse(json).toBitmap(RuntimeEnvironment.getApplication());
    }

    static String rect(int zIndex, String color) {
        return "{'type':3,'zIndex':" + zIndex + ",'x':0,'y':0,'width':50,'height':50,'color':'" + color + "'}";
    }

    @Test
    public void higherZIndexDrawsOnTop() throws Exception {
        // The red rect is listed first but has the higher zIndex. Red at (10, 10) shows that
        // drawing order follows zIndex, not list position.
        Bitmap bitmap = render("{'type':0,'items':[" + rect(2, "#FF0000") + "," + rect(1, "#000000") + "]}");
        assertEquals(RED, bitmap.getPixel(10, 10));
    }

    @Test
    public void backgroundColorAndTempDataWin() throws Exception {
        // Both background keys and a black rect cover (10, 10). Red there means backgroundColor is
        // used over background, and the empty tempData list is used in place of items, so the
        // black rect is not drawn.
        Bitmap bitmap = render("{'type':0,'backgroundColor':'#FF0000','background':'#000000',"
                + "'tempData':[],'items':[" + rect(0, "#000000") + "]}");
        assertEquals(RED, bitmap.getPixel(10, 10));
    }

    @Test
    public void qrBoxIsSquaredToSmallerSide() throws Exception {
        Bitmap bitmap = render("{'type':0,'background':'#FF0000','items':["
                + "{'type':1,'x':0,'y':0,'width':120,'height':80,'content':'A'}]}");
        // The 120x80 box is expected to give an 80x80 code at its left. (2, 40) lies inside that
        // square and is white, while (100, 40) lies past it, where the red background shows.
        assertEquals(WHITE, bitmap.getPixel(2, 40));
        assertEquals(RED, bitmap.getPixel(100, 40));
    }

    static int redPixels(Bitmap bitmap, int top) {
        int red = 0;
        // Scans the 150x30 box at x 60 that the text items share, starting at the given y.
        for (int y = top; y < top + 30; y++)
            for (int x = 60; x < 210; x++)
                if (bitmap.getPixel(x, y) == RED) red++;
        return red;
    }

    @Test
    public void optionalKeysAndBlankTextDraw() throws Exception {
        String text = "'x':60,'width':150,'height':30,'fontSize':20,'fontFamily':'f','fontColor':'#FF0000'";
        // Covers the optional keys: a three-digit '#F00' colour, a rect with no fill colour, and
        // text of type 0 and type 5.
        Bitmap bitmap = render("{'type':0,'background':'#FFFFFF','items':["
                + "{'type':3,'x':0,'y':0,'width':50,'height':50,'borderWidth':4,'borderColor':'#F00'},"
                + "{'type':0,'y':0,'content':'Hi'," + text + "},{'type':5,'y':35,'content':'Hi'," + text + "},"
                + "{'type':0,'y':70,'content':'  '," + text + "}]}");
        // The rect's 4 px border leaves its centre white.
        assertEquals(WHITE, bitmap.getPixel(25, 25));
        // (0, 25) lies on the rect's left border, which is drawn red from borderColor.
        assertEquals(RED, bitmap.getPixel(0, 25));
        assertTrue(redPixels(bitmap, 0) > 0);
        // Type 5 text at y 35 must draw red glyphs as well. The blank item at y 70 only has to
        // render without failing, since no assertion reads its strip.
        assertTrue(redPixels(bitmap, 35) > 0);
    }

    @Test
    public void unknownElementTypeAddsNothing() throws Exception {
        // An element of unknown type 9 is dropped rather than making the parse fail.
        assertTrue(parse("{'type':0,'items':[{'type':9}]}").getElements().isEmpty());
    }
}
