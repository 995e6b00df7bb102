/*
 * Draws a Code 128 barcode for a template element. parseJson fills in the position, size and
 * content from JSON. draw turns the content into a bitmap through createBarcodeBitmap and paints
 * it onto the caller's canvas. createBarcodeBitmap chains the helpers: encodeBarcode turns the
 * ZXing bit matrix into a black-and-white bitmap, and, when a human-readable line is requested,
 * renderTextLabel renders the text and stackBitmaps places it under the bars. The bitmap is
 * rebuilt on every draw call and is not cached.
 */
package app.label.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.template.Renderable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class BarcodeElement extends BaseElement implements Renderable, Serializable {
    private int x;
    private int y;
    private int width;
    private int height;

    private String content;

    private BarcodeElement() {
        super(ElementType.BARCODE);
    }

    /**
     * With includeHRI the height is split in half, with the bars on top and the text below. For
     * example, height 100 gives a 50-pixel barcode and a 50-pixel label drawn at y = 50. Without
     * it the bars get the whole height.
     */
    private static Bitmap createBarcodeBitmap(Context context, String contents, int width, int height, boolean includeHRI) {
        Bitmap barcodeBitmap;
        int textHeight;
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
        if (includeHRI) {
            textHeight = height / 2;
            barcodeBitmap = encodeBarcode(contents, barcodeFormat, width, height - textHeight);
            Bitmap textBitmap = renderTextLabel(contents, width, textHeight, context);
            barcodeBitmap = stackBitmaps(barcodeBitmap, textBitmap, new PointF(0, height - textHeight));
        } else {
            barcodeBitmap = encodeBarcode(contents, barcodeFormat, width, height);
        }
        return barcodeBitmap;
    }

    /**
     * Returns null if any argument is null. The result takes the top bitmap's width and the sum of
     * both heights. The bottom bitmap is drawn at the given offset, so a bottom bitmap wider than
     * the top one is clipped on the right.
     */
    private static Bitmap stackBitmaps(Bitmap topBitmap, Bitmap bottomBitmap, PointF offsetBottom) {

        if (topBitmap == null || bottomBitmap == null || offsetBottom == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(topBitmap.getWidth(), topBitmap.getHeight() + bottomBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawBitmap(topBitmap, 0f, 0f, null);
        resultCanvas.drawBitmap(bottomBitmap, offsetBottom.x, offsetBottom.y, null);
        resultCanvas.save();
        resultCanvas.restore();
        return result;
    }

    /**
     * Lays out an offscreen TextView with unspecified measure specs and captures it through the
     * view drawing cache; setWidth and setHeight fix the measured size. The text size is two
     * sevenths of the height in sp, using integer division, so height 50 gives size 14.
     */
    private static Bitmap renderTextLabel(String contents, int width, int height, Context context) {
        TextView label = new TextView(context);
        label.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        label.setText(contents);
        label.setHeight(height);
        label.setBackgroundColor(Color.WHITE);
        label.setTextSize(height * 2 / 7);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setWidth(width);
        label.setDrawingCacheEnabled(true);
        label.setTextColor(Color.BLACK);
        label.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
        label.buildDrawingCache();
        return label.getDrawingCache();
    }

    /**
     * The margin hint of 4 asks ZXing for a quiet zone on each side. The bitmap takes the matrix's
     * own size, which ZXing may make wider than requested when the content needs more modules.
     */
    private static Bitmap encodeBarcode(String contents, BarcodeFormat format, int width, int height) {
        Map<EncodeHintType, Object> hintsMap = new HashMap<>();
        hintsMap.put(EncodeHintType.MARGIN, 4);
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bitMatrix = null;
        try {

            bitMatrix = multiFormatWriter.encode(contents, format, width, height, hintsMap);

        } catch (WriterException e) {
            e.printStackTrace();
        }
        int matrixWidth = bitMatrix.getWidth();
        int matrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[matrixWidth * matrixHeight];
        // Row-major copy: row i starts at index i * matrixWidth, set bits become black and clear
        // bits become white.
        for (int i = 0; i < matrixHeight; i++) {
            int offset = i * matrixWidth;
            for (int j = 0; j < matrixWidth; j++) {
                pixels[offset + j] = bitMatrix.get(j, i) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap encodedBitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        encodedBitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth,
                matrixHeight);
        return encodedBitmap;
    }

    public static BarcodeElement fromJson(JSONObject json) throws JSONException {
        BarcodeElement element = new BarcodeElement();
        element.parseJson(json);
        return element;
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        if (TextUtils.isEmpty(content))
            return;

        // The human-readable line is turned off here. The bitmap is drawn 2 pixels in from the
        // element's x and y, then recycled at once because it is rebuilt on every call.
        Bitmap bitmap = createBarcodeBitmap(context, content, width, height, false);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x + 2, y + 2, null);
            bitmap.recycle();
        }
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);
        x = json.getInt("x");
        y = json.getInt("y");
        width = json.getInt("width");
        height = json.getInt("height");
        content = json.getString("content");
        if (json.has("prefix"))
            json.getString("prefix");
    }
}
