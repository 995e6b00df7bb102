/*
 * Builds a label template from JSON and renders it to an Android bitmap. fromJson makes an empty
 * instance and calls parse, which reads the display type, background color and a sorted list of
 * recognized elements. toBitmap sizes a bitmap from the display type through TemplateParameter,
 * fills the background, then calls draw, which passes the same canvas to each element in list
 * order.
 */
package app.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.label.element.BarcodeElement;
import app.label.element.BaseElement;
import app.label.element.ElementType;
import app.label.element.ImageElement;
import app.label.element.LabelElement;
import app.label.element.QrCodeElement;
import app.label.element.RectangleElement;
import app.label.element.TextElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Getter
@EqualsAndHashCode
public class Template implements Renderable, Serializable {

    /**
     * Null when the JSON type code matches no DisplayType, and TemplateParameter then fails on it,
     * so toBitmap needs a known code.
     */
    private DisplayType type;
    private String background;
    /**
     * Order here is paint order, so later elements cover earlier ones; parse leaves it sorted.
     */
    private List<BaseElement> elements = new ArrayList<>();

    public static Template fromJson(JSONObject json) throws JSONException {
        Template template = new Template();
        template.parse(json);
        return template;
    }


    public Bitmap toBitmap(Context context){
        TemplateParameter param = new TemplateParameter(type);
        TemplateParameter.ScreenSize size = param.getSize();
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The fill comes before draw so elements paint over it; Color.parseColor throws
        // IllegalArgumentException for an unrecognized color string.
        bitmap.eraseColor(Color.parseColor(background));
        draw(context,canvas);
        return bitmap;
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        for (BaseElement element : elements) {
            element.draw(context,canvas);
        }
    }

    /**
     * Elements are appended without clearing the list, so parsing twice into one instance
     * accumulates them.
     */
    public void parse(JSONObject json) throws JSONException {
        type = DisplayType.fromCode(json.getInt("type"));
        // Prefers "backgroundColor", then "background", and falls back to "#000000" when neither
        // key exists.
        this.background =
                json.has("backgroundColor") ?
                        json.getString("backgroundColor"):json.has("background") ?
                        json.getString("background"):"#000000";
        // "tempData" wins over "items"; with neither present getJSONArray throws JSONException.
        var items =
                json.has("tempData")?
                        json.getJSONArray("tempData") : json.getJSONArray("items");
            JSONObject jsonObject;
            ElementType elementType;
            for (int i = 0; i < items.length(); i++) {
                jsonObject = items.getJSONObject(i);
                elementType = ElementType.fromCode(jsonObject.getInt("type"));
                // Items whose type code maps to no ElementType are skipped without error.
                if (elementType == null) continue;
                switch (elementType){
                    case TEXT: elements.add(TextElement.fromJson(jsonObject)); break;
                    case QRCODE: elements.add(QrCodeElement.fromJson(jsonObject)); break;
                    case BARCODE: elements.add(BarcodeElement.fromJson(jsonObject)); break;
                    case RECTANGLE: elements.add(RectangleElement.fromJson(jsonObject)); break;
                    case IMAGE: elements.add(ImageElement.fromJson(jsonObject)); break;
                    case LABEL: elements.add(LabelElement.fromJson(jsonObject)); break;
                }
            }
        // Sorting once after all items are added sets the paint order; it uses the elements'
        // natural ordering.
        Collections.sort(elements);
    }

    @Override
    public String toString() {
        return "TemplateEntity(type=" + getType() + ", background=" + getBackground()
                + ", baseEntityList=" + getElements() + ")";
    }

}
