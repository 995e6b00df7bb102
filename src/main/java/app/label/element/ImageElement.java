/*
 * Draws an image element whose picture comes from a base64 data URI in the "imgSrc" key. The image
 * is stretched to the element's width and height and placed at its x and y. An element without
 * "imgSrc" draws nothing.
 */
package app.label.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageElement extends BaseElement {
    private int x;
    private int y;
    private int width;
    private int height;

    private String imageSource;

    private ImageElement() {
        super(ElementType.IMAGE);
    }

    /**
     * Takes the text between the first and second comma, which in a data URI such as
     * data:image/png;base64,... is the payload. Input without a comma, bad base64 or undecodable
     * bytes all give null.
     */
    public static Bitmap decodeBase64Image(String source) {
        try {
            String base64Data = source.split(",")[1];
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ImageElement fromJson(JSONObject json) throws JSONException {
        ImageElement element = new ImageElement();
        element.parseJson(json);
        return element;
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        if (imageSource == null || imageSource.length() == 0)
            return;

        Bitmap bitmap = decodeBase64Image(imageSource);
        if (bitmap != null) {
            int oHeight = bitmap.getHeight();
            int oWidth = bitmap.getWidth();

            // The two scales are independent, so the image is stretched without keeping its aspect
            // ratio. For example, a 200×100 source in a 100×100 element gives sX 0.5 and sY 1.0.
            float sX = width / (float) oWidth;
            float sY = height / (float) oHeight;

            // Scale the decoded image to the element's size
            Matrix matrix = new Matrix();
            matrix.postScale(sX, sY);

            // With filtering off, scaling picks the nearest pixels instead of blending them.
            Bitmap modifiedBitmap = Bitmap.createBitmap(bitmap, 0, 0, oWidth, oHeight, matrix, false);
            canvas.drawBitmap(modifiedBitmap, x, y, null);
            // createBitmap may return the source itself when no scaling is needed, so each bitmap
            // is checked before recycling so the same one is not recycled twice.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (!modifiedBitmap.isRecycled()) {
                modifiedBitmap.recycle();
            }
        }
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);
        x = json.getInt("x");
        y = json.getInt("y");
        width = json.getInt("width");
        height = (json.getInt("height"));
        if (json.has("imgSrc"))
            imageSource = json.getString("imgSrc");
    }
}
