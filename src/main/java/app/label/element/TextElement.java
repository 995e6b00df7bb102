/*
 * Draws a text element, applying color, size, weight and decoration as spans over the content and
 * laying it out in a StaticLayout at the element width. When single-line text is wider than the
 * box, draw rebuilds the layout with more and more horizontal compression until it fits, then
 * centers it vertically. Multi-line text starts at the top of the box. Typefaces come from the
 * static BaseElement.fontMap or defaultTypeface, which all elements share.
 */
package app.label.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import app.template.Renderable;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class TextElement extends BaseElement implements Renderable, Serializable {
    private int x, y;
    private int width;
    private int height;
    /**
     * Defaults to true when the JSON has no "singleLine" key.
     */
    private boolean singleLine;

    private String content;
    private String fontFamily;
    private int fontSize;
    private String fontColor;
    private String textDecoration;
    private String fontWeight;
    private Paint.Align textAlign = Paint.Align.LEFT;

    private TextElement() {
        super(ElementType.TEXT);
    }

    public static TextElement fromJson(JSONObject json) throws JSONException {
        TextElement element = new TextElement();
        element.parseJson(json);
        return element;
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        // Whitespace-only content has no first character to measure below and draws nothing.
        if (TextUtils.isEmpty(this.content) || TextUtils.isEmpty(this.content.trim()))
            return;

        Rect textRect = new android.graphics.Rect(x, y, x + width, y + height);

        // Initialize
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);

        // When fontMap is set, the typeface is whatever it maps fontFamily to, which is null for
        // an unknown family, and defaultTypeface is then not consulted. Monospace is used only
        // when neither static field is set.
        Typeface typeface = Typeface.MONOSPACE;
        Map<String, Typeface> typefaceMap = BaseElement.fontMap;
        if (typefaceMap != null)
            typeface = typefaceMap.get(fontFamily);
        else if (BaseElement.defaultTypeface != null) {
            typeface = BaseElement.defaultTypeface;
        }

        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(textAlign);
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(false);

        Spannable textToDraw = new SpannableString(this.content);
        textToDraw.setSpan(new ForegroundColorSpan(Color.parseColor(fontColor)), 0, textToDraw.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The span size is in dp (second argument true), while the paint's own text size, used for
        // the measurements below, is in pixels.
        textToDraw.setSpan(new AbsoluteSizeSpan(fontSize, true), 0, textToDraw.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!"normal".equals(fontWeight))
            textToDraw.setSpan(new StyleSpan(Typeface.BOLD), 0, textToDraw.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Decoration names match ignoring case here, unlike in LabelElement.
        if ("underline".equalsIgnoreCase(textDecoration))
            textToDraw.setSpan(new UnderlineSpan(), 0, textToDraw.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else if ("line-through".equalsIgnoreCase(textDecoration))
            textToDraw.setSpan(new StrikethroughSpan(), 0, textToDraw.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        /*
         * Calculate size of text
         * The start X align LEFT: it's the left (of the text layout window)
         * CENTER: the center
         * RIGHT: the right
         * The start Y align: the center for a single line, else the top
         */
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(textToDraw, 0, textToDraw.length(), textPaint, width);
        builder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
        // Inter-word justification needs API 26, so older devices keep the default justification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        // Single-line mode caps the layout at one line and drops any text that would wrap further.
        if (singleLine)
            builder.setMaxLines(1);

        StaticLayout mTextLayout = builder.build();

        // Compare text width, to determine text scale by ScaleX
        Rect compareRect = new Rect();

        // The reference height is the bounds of the first non-space character, measured with the
        // base paint at fontSize pixels and without the spans.
        textPaint.getTextBounds(content.trim(), 0, 1, compareRect);
        int textHeight = compareRect.height();

        if (singleLine) {
            int layoutWidth = mTextLayout.getWidth();
            // getPaint returns the base TextPaint, so this width covers the whole content without
            // the span effects. Compression starts only when it exceeds the element width.
            mTextLayout.getPaint().getTextBounds(content, 0, content.length(), compareRect);
            if (layoutWidth < compareRect.width()) {
                // text rect is larger than layout rect
                int step = 1;
                do {
                    mTextLayout.getPaint().getTextBounds(content, 0, content.length(), compareRect);
                    Rect lineBounds = new Rect();
                    mTextLayout.getLineBounds(0, lineBounds);

                    // Steps run from step 1 to 24, giving scaleX 0.96 down to 0.04, and stop
                    // early once the rebuilt layout is shorter than twice the reference height.
                    float scaleX = 1.0f - 0.04f * step; // shrink by 4% more on each step
                    // Apply changes for textToDraw
                    textToDraw.setSpan(new ScaleXSpan(scaleX), 0, textToDraw.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Each pass adds a new ScaleXSpan without removing earlier ones. ScaleXSpan
                    // multiplies the current scale, so the factors compound: after step 2 the text
                    // is about 0.96 × 0.92 ≈ 0.88 of its width. The layout is rebuilt with the
                    // same settings as the first one.
                    builder = StaticLayout.Builder.obtain(textToDraw, 0, textToDraw.length(), textPaint, width);
                    builder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        builder.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                    if (singleLine)
                        builder.setMaxLines(1);

                    mTextLayout = builder.build();
                    // Check next state
                    if (mTextLayout.getHeight() < textHeight * 2) break; // 2 line -> break
                    mTextLayout.getLineBounds(0, lineBounds);
                } while (++step < 25);
            }
        }

        // This is the final block height after any compression, and it drives the vertical
        // centering below.
        int textBlockHeight = mTextLayout.getHeight();

        canvas.save();
        // Horizontal start depends on the text alignment
        int dx;
        float dy;
        switch (textAlign) {
            case LEFT:
            default: {
                dx = textRect.left;
                // Single-line text is centered vertically: y 10, height 50 and a 30-pixel layout
                // give dy 20. Multi-line text starts at y and may run past the bottom of the box.
                dy = singleLine ? y + (height - textBlockHeight) / 2.0F : y;
                break;
            }
            case CENTER: {
                dx = textRect.centerX();
                dy = singleLine ? y + (height - textBlockHeight) / 2.0F : y;
                break;
            }
            case RIGHT: {
                dx = textRect.right;
                dy = singleLine ? y + (height - textBlockHeight) / 2.0F : y;
                break;
            }
        }

        // The save and restore around this translate keep the canvas origin unchanged for later
        // elements.
        canvas.translate(dx, dy);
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
        singleLine = json.has("singleLine") ? json.getBoolean("singleLine") : true;

        if (json.has("prefix"))
            json.getString("prefix");

        // content, fontSize, fontFamily and fontColor are required keys; a missing one throws
        // JSONException.
        content = json.getString("content");
        fontSize = (json.getInt("fontSize"));
        this.fontFamily = json.getString("fontFamily");
        fontColor = json.getString("fontColor");

        fontWeight = json.has("fontWeight") ? json.getString("fontWeight") : "normal";

        // Same rules as in LabelElement: "left" and "center" match ignoring case and any other
        // string means RIGHT. A number indexes Paint.Align.values() and throws
        // ArrayIndexOutOfBoundsException outside 0 to 2.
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

        // A missing decoration becomes "none", which matches neither span in draw.
        this.textDecoration = json.has("textDecoration") ? json.getString("textDecoration") : "none";
    }
}
