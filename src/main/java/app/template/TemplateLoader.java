/*
 * Static entry points: parse wraps a JSON string in a JSONObject and builds a Template from it,
 * while render delegates to Template.toBitmap.
 */
package app.template;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateLoader {
    public static Bitmap render(Context context, Template template) {
        return template.toBitmap(context);
    }

    public static Template parse(String json) throws JSONException {
        return parseJson(new JSONObject(json));
    }

    public static Template parseJson(JSONObject json) throws JSONException {
        return Template.fromJson(json);
    }
}
