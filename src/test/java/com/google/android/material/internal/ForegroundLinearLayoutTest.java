/*
 * Checks where ForegroundLinearLayout paints its foreground, whether it is set from XML attributes
 * or in code. draw() gives the layout 10 px of padding around an 80x40 blue child, lays it out at
 * 100x60 and renders it into a bitmap. The child therefore spans x 10..89 and y 10..49, and each
 * test reads pixels just inside and outside those bounds.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLinearLayoutTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /** Adds a blue child, pads by 10, lays out at 100x60 and draws into a bitmap. */
  private Bitmap draw(ForegroundLinearLayout layout) {
    // The child and the padding are added only on the first call, so drawing the same layout again
    // reuses them.
    if (layout.getChildCount() == 0) {
      View child = new View(context);
      child.setBackgroundColor(Color.BLUE);
      layout.addView(child, 80, 40);
      layout.setPadding(10, 10, 10, 10);
    }
    layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
    layout.layout(0, 0, 100, 60);
    Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
    layout.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void fromAttributesFillsPaddedArea() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.foreground, "#ffff0000")
        .addAttribute(android.R.attr.foregroundGravity, "fill")
        .addAttribute(com.app.ble.R.attr.foregroundInsidePadding, "false")
        .build();
    Bitmap bitmap = draw(new ForegroundLinearLayout(context, attrs));
    // false: the foreground covers the child inside the padding, not the padding itself.
    assertEquals(Color.RED, bitmap.getPixel(10, 10));
    assertEquals(Color.RED, bitmap.getPixel(89, 49));
    // Pixels (5,5) and (95,55) lie in the padding, which the foreground must leave unpainted.
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(95, 55));
  }

  @Test
  public void inCodePlacedByGravityOverWholeViewUntilCleared() {
    ForegroundLinearLayout layout = new ForegroundLinearLayout(context);
    GradientDrawable square = new GradientDrawable();
    square.setColor(Color.GREEN);
    square.setSize(15, 15);
    layout.setForeground(square);
    // BOTTOM alone gets START: the square sits at the bottom left of the whole view
    // (foregroundInsidePadding defaults to true), partly over the padding.
    layout.setForegroundGravity(Gravity.BOTTOM);
    Bitmap bitmap = draw(layout);
    // On the 60-high view the 15x15 square covers x 0..14 and y 45..59. At x 15 the blue child
    // shows through; at y 44 the pixel is just above the square.
    assertEquals(Color.GREEN, bitmap.getPixel(0, 59));
    assertEquals(Color.GREEN, bitmap.getPixel(14, 45));
    assertEquals(Color.BLUE, bitmap.getPixel(15, 45));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 44));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 59));

    // Setting the foreground to null must remove it from the next draw.
    layout.setForeground(null);
    assertEquals(Color.TRANSPARENT, draw(layout).getPixel(0, 59));
  }
}
