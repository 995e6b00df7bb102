/*
 * Common base for template elements. It holds the stacking order read from JSON and, in static
 * fields, the typefaces that text elements share. Subclasses call super.parseJson before reading
 * their own keys.
 */
package app.label.element;

import android.graphics.Typeface;

import app.template.Renderable;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseElement implements Comparable<BaseElement>, Renderable, Serializable {
    private int zIndex;

    /**
     * Shared by every element. TextElement looks fonts up here by fontFamily and falls back to
     * defaultTypeface only when this map is null.
     */
    public static Map<String, Typeface> fontMap;
    public static Typeface defaultTypeface;

    protected BaseElement(ElementType type) {
    }

    @Override
    public int compareTo(BaseElement o) {
        // Orders by ascending zIndex, so a sort puts lower values first.
        return zIndex - o.zIndex;
    }

    public void parseJson(JSONObject json) throws JSONException {
        // "zIndex" takes precedence over "id"; with neither key the value stays 0.
        if (json.has("zIndex"))
            zIndex = json.getInt("zIndex");
        else if (json.has("id"))
            zIndex = json.getInt("id");

        if (json.has("label"))
            json.getString("label");

        if (json.has("tagIcon"))
            json.getString("tagIcon");

        if (json.has("resizable"))
            json.getBoolean("resizable");

        if (json.has("draggable"))
            json.getBoolean("draggable");

        if (json.has("snapToGrid"))
            json.getBoolean("snapToGrid");

        if (json.has("aspectRatio"))
            json.getBoolean("aspectRatio");

        if (json.has("active"))
            json.getBoolean("active");

        if (json.has("minw"))
            json.getInt("minw");

        if (json.has("minh"))
            json.getInt("minh");

        if (json.has("parentW"))
            json.getInt("parentW");

        if (json.has("parentH"))
            json.getInt("parentH");
    }
}
