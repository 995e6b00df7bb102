/*
 * Draws a QR code element. parseJson reads the box and content and forces the box to be square.
 * draw encodes the content with createQrBitmap and paints the result at x and y.
 */
package app.label.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import app.template.Renderable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeElement extends BaseElement implements Renderable, Serializable {

    private int x;
    private int y;
    private int width;
    private int height;

    private String content;

    private QrCodeElement() {
        super(ElementType.QRCODE);
    }

    /**
     * Encodes with UTF-8, error correction level H and no quiet zone, so the code fills the box
     * edge to edge. The matrix is requested at width × width while the pixel loop reads height
     * rows, so callers pass equal sides; parseJson ensures that for draw. Returns null if encoding
     * fails.
     */
    public static Bitmap createQrBitmap(String content, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, width, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Set modules become opaque black and the rest opaque white, as ARGB ints.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static QrCodeElement fromJson(JSONObject json) throws JSONException {
        QrCodeElement element = new QrCodeElement();
        element.parseJson(json);
        return element;
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        if (TextUtils.isEmpty(this.content))
            return;

        Bitmap bitmap = createQrBitmap(content, width, height);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x, y, null);
            // Recycled straight after drawing because a new bitmap is built on every call.
            bitmap.recycle();
        }
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);
        // x, y, width, height and content are required keys; a missing one throws JSONException.
        x = json.getInt("x");
        y = json.getInt("y");
        width = json.getInt("width");
        height = json.getInt("height");
        content = json.getString("content");
        if (json.has("prefix"))
            json.getString("prefix");

        // Keeps the smaller side, so 120 × 100 becomes 100 × 100 and the QR code stays square
        // inside the original box.
        if (width != height) {
            width = height = Math.min(width, height);
        }
    }
}
