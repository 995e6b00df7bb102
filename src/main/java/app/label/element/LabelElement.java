/*
 * Draws a block of text inside an element box. parseJson reads the geometry and font settings.
 * draw builds a TextPaint from them, wraps the content into a StaticLayout at the element width
 * and paints it centered vertically in the box. The typeface comes only from the shared
 * BaseElement.defaultTypeface, falling back to monospace.
 */
package app.label.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import app.template.Renderable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelElement extends BaseElement implements Renderable, Serializable {
    private int x, y;
    private int width;
    private int height;

    private String textDecoration;
    private String content;
    private int fontSize;
    private String fontColor;
    private String fontWeight;
    /**
     * Used when the JSON has no "textAlign" key.
     */
    private Paint.Align textAlign = Paint.Align.LEFT;

    private LabelElement() {
        super(ElementType.LABEL);
    }

    public static LabelElement fromJson(JSONObject json) throws JSONException {
        LabelElement element = new LabelElement();
        element.parseJson(json);
        return element;
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        if (TextUtils.isEmpty(this.content))
            return;

        Rect targetRect = new android.graphics.Rect(x, y, x + width, y + height);

        // Initialize
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(defaultTypeface != null ? defaultTypeface : Typeface.MONOSPACE);
        // fontColor must be a color string that Color.parseColor accepts; otherwise that call
        // throws IllegalArgumentException.
        textPaint.setColor(Color.parseColor(fontColor));
        textPaint.setTextAlign(textAlign);
        textPaint.setTextSize(fontSize);

        // Any weight other than "normal", such as "bold" or "600", turns on fake bold; a missing
        // key parses as "normal".
        if (!"normal".equals(fontWeight))
            textPaint.setFakeBoldText(true);

        if ("underline".equals(textDecoration))
            textPaint.setUnderlineText(true);
        else if ("line-through".equals(textDecoration))
            textPaint.setStrikeThruText(true);


        textPaint.setAntiAlias(false);

        //Calculate size of text
        canvas.save();
        // Lines wrap at the element width, and the layout height is the total height of all
        // wrapped lines.
        final StaticLayout.Builder builder = StaticLayout.Builder.obtain(content, 0, content.length(), textPaint, width);
        builder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
        StaticLayout mTextLayout = builder.build();
        int textHeight = mTextLayout.getHeight();

        // Horizontal start depends on the text alignment
        int startX;
        switch (textAlign) {
            case LEFT:
            default:
                startX = targetRect.left;
                break;
            case CENTER:
                startX = targetRect.centerX();
                break;
            case RIGHT:
                startX = targetRect.right;
                break;
        }
        // Centers the text block vertically. Height 40 and a 20-pixel layout give startY 10, so
        // drawing begins at y + 10. Text taller than the box gives a negative offset and starts
        // above y.
        float startY = (height - textHeight) / 2.0F;
        // The translate sits between the save above and the restore below, so later drawing on the
        // same canvas keeps its origin.
        canvas.translate(startX, y + startY);
        mTextLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);

        x = json.getInt("x");
        y = json.getInt("y");
        width = json.getInt("width");
        height = json.getInt("height");

        if (json.has("prefix"))
            json.getString("prefix");

        // content, fontSize, fontFamily and fontColor are required keys; a missing one makes the
        // get call throw JSONException.
        content = json.getString("content");
        fontSize = (json.getInt("fontSize"));
        json.getString("fontFamily");
        fontColor = json.getString("fontColor");

        fontWeight = json.has("fontWeight") ? json.getString("fontWeight") : "normal";

        // A string matches "left" or "center" ignoring case, and any other string means RIGHT. A
        // number indexes Paint.Align.values() (LEFT 0, CENTER 1, RIGHT 2), and a value outside 0
        // to 2 throws ArrayIndexOutOfBoundsException.
        if (json.has("textAlign")) {
            Object textAlignRaw = json.get("textAlign");
            if (textAlignRaw instanceof String) {
                String textAlignStr = (String) textAlignRaw;
                if (textAlignStr.toLowerCase().equals("left")) {
                    textAlign = Paint.Align.LEFT;
                } else if (textAlignStr.toLowerCase().equals("center")) {
                    textAlign = Paint.Align.CENTER;
                } else {
                    textAlign = Paint.Align.RIGHT;
                }
            } else if (textAlignRaw instanceof Number) {
                textAlign = Paint.Align.values()[json.getInt("textAlign")];
            } else textAlign = Paint.Align.values()[json.getInt("textAlign")];
        }

        // textDecoration defaults to "none"; "underline" and "line-through" are matched
        // case-sensitively in draw.
        textDecoration = json.has("textDecoration") ? json.getString("textDecoration") : "none";
    }
}
