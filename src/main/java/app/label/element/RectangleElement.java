/*
 * Draws a filled rectangle with optional rounded corners and border, configured from JSON with
 * defaults for every style key. The fill is drawn first and the border stroke over it.
 */
package app.label.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

public class RectangleElement extends BaseElement {
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Defaults apply when the key is absent: a transparent fill (9 characters, see draw), no
     * rounding, no border, and a black border color.
     */
    private String color = "#00FFFFFF";
    private double borderRadius = 0;
    private int borderWidth = 0;
    private String borderColor = "#000";

    private RectangleElement() {
        super(ElementType.RECTANGLE);
    }

    public static RectangleElement fromJson(JSONObject json) throws JSONException {
        RectangleElement element = new RectangleElement();
        element.parseJson(json);
        return element;
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        Rect targetRect = new Rect(x, y, x + width, y + height);
        RectF rectF = new RectF(targetRect);

        Paint fillPaint = new Paint();
        Paint strokePaint = new Paint();

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor(color));
        // A 9-character string is the #AARRGGBB form, and its fill alpha is then forced to 0. So
        // "#80FF0000" paints no fill, while "#FF0000" paints opaque red.
        if (color.length() == 9) fillPaint.setAlpha(0);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(borderWidth);

        // Only "#000" and "#F00" are recognized, ignoring case; any other value, including
        // "#000000", gives a white border.
        strokePaint.setColor(borderColor.toUpperCase().equals("#000") ? Color.BLACK : borderColor.toUpperCase().equals("#F00") ? Color.RED : Color.WHITE);

        // A positive radius rounds both axes equally. The stroke is centered on the rectangle
        // edge, so half its width falls outside the box.
        if (borderRadius > 0) {
            canvas.drawRoundRect(rectF, (float) borderRadius, (float) borderRadius, fillPaint);
            if (borderWidth > 0) // Add stroke
                canvas.drawRoundRect(rectF, (float) borderRadius, (float) borderRadius, strokePaint);
        } else {
            canvas.drawRect(rectF, fillPaint);
            if (borderWidth > 0) // Add stroke
                canvas.drawRect(rectF, strokePaint);
        }
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);
        x = json.getInt("x");
        y = json.getInt("y");
        width = json.getInt("width");
        height = json.getInt("height");

        // "color" wins over "background" when both are present; with neither, the transparent
        // default stays.
        if (json.has("color"))
            color = json.getString("color");
        else if (json.has("background"))
            color = json.getString("background");


        if (json.has("borderRadius"))
            borderRadius = json.getDouble("borderRadius");

        // The default borderWidth of 0 makes draw skip the stroke.
        if (json.has("borderWidth"))
            borderWidth = json.getInt("borderWidth");

        if (json.has("borderColor"))
            borderColor = json.getString("borderColor");
    }
}
