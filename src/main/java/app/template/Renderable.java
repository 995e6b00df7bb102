/*
 * Contract for serializable objects that paint themselves onto an Android Canvas.
 */
package app.template;

import android.content.Context;
import android.graphics.Canvas;

import java.io.Serializable;

public interface Renderable extends Serializable {
    void draw(Context context, Canvas canvas);
}
