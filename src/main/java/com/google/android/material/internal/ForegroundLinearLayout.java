/*
 * A LinearLayoutCompat that paints an optional foreground drawable over its children. The
 * constructor reads gravity, drawable and padding mode from XML attributes. setForeground hooks
 * the drawable up as this view's callback. onLayout and onSizeChanged only raise the boundsChanged
 * flag; draw later turns that flag into new drawable bounds through Gravity.apply, then paints the
 * drawable after the normal content. State, hotspot and jump-to-state changes are passed on to the
 * foreground so it follows the view's press and focus feedback.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class ForegroundLinearLayout extends LinearLayoutCompat {

  /**
   * Reused by draw as the container rectangle for Gravity.apply, so no Rect is allocated per
   * frame.
   */
  private final Rect selfBounds;
  private Drawable foreground;
  private int foregroundGravity;

  protected boolean foregroundInsidePadding;

  /**
   * Dirty flag raised by onLayout and onSizeChanged and cleared in draw, so bounds are computed
   * once per geometry change rather than on every frame.
   */
  boolean boundsChanged;

  /**
   * Output rectangle that Gravity.apply fills and that becomes the foreground's bounds.
   */
  private final Rect overlayBounds;

  public ForegroundLinearLayout(Context context) {
    this(context, null);
  }

  public ForegroundLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
    selfBounds = new Rect();
    overlayBounds = new Rect();
    // Defaults are set before the attributes are read so that a missing attribute keeps FILL
    // gravity and inside-padding true.
    foregroundGravity = Gravity.FILL;
    foregroundInsidePadding = true;
    boundsChanged = false;

    TypedArray typedArray = ThemeEnforcement.obtainStyledAttributes(context,
        attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
    // Gravity is read before the drawable because setForeground checks foregroundGravity.
    foregroundGravity = typedArray.getInt(
            R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
    Drawable d = typedArray.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
    // A null drawable is skipped, so a layout without the attribute never calls
    // setWillNotDraw(true) from here.
    if (d != null) {
      setForeground(d);
    }

    foregroundInsidePadding = typedArray.getBoolean(
        R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);

    // The TypedArray must be recycled after the last read; reading from it afterwards is not
    // allowed.
    typedArray.recycle();
  }

  /**
   * Draws the view, then the foreground drawable on top of it. After a size or layout change the
   * foreground bounds are recomputed from the foreground gravity.
   *
   * @param canvas canvas to draw into
   */
  @Override
  public void draw(Canvas canvas) {
    // Children and background are drawn first, so the foreground always ends up on top.
    super.draw(canvas);

    final Drawable foreground = this.foreground;
    if (foreground != null) {
      if (boundsChanged) {
        boundsChanged = false;

        // Width and height come from the view's own edges, so the rectangle is in local
        // coordinates starting at 0,0.
        final int w = getRight() - getLeft();
        final int h = getBottom() - getTop();

        if (foregroundInsidePadding) {
          selfBounds.set(0, 0, w, h);
        } else {
          selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(),
              h - getPaddingBottom());
        }

        // With FILL the overlay equals selfBounds; with CENTER, a 24x24 drawable in a 100x100
        // rectangle gives bounds 38,38,62,62.
        Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(),
            foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
        foreground.setBounds(overlayBounds);
      }

      foreground.draw(canvas);
    }
  }

  @Override
  @TargetApi(VERSION_CODES.LOLLIPOP)
  public void drawableHotspotChanged(float x, float y) {
      // Calls the super method before forwarding, so ripple-style foregrounds get the same touch
      // point as the view's own drawables.
      super.drawableHotspotChanged(x, y);

    if (foreground != null) {
      foreground.setHotspot(x, y);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Only stateful drawables get the new state array, which avoids useless work on plain images.
    if (foreground != null && foreground.isStateful()) {
      foreground.setState(getDrawableState());
    }
  }

  @Override
  public Drawable getForeground() {
    return foreground;
  }

  @Override
  public int getForegroundGravity() {
    return foregroundGravity;
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();

    if (foreground != null) {
      foreground.jumpToCurrentState();
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // OR-ing keeps a flag that onSizeChanged already raised even when this pass reports no change.
    boundsChanged |= changed;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    boundsChanged = true;
  }

  @Override
  public void setForeground(Drawable drawable) {
    // Setting the same instance again does nothing, so there is no re-layout and no callback
    // churn.
    if (foreground != drawable) {
      if (foreground != null) {
        // The old drawable is detached and its scheduled animations cancelled so that it can no
        // longer invalidate this view.
        foreground.setCallback(null);
        unscheduleDrawable(foreground);
      }

      foreground = drawable;

      if (drawable != null) {
        // The view must not skip drawing, otherwise draw would never run and the foreground would
        // not appear.
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful()) {
          drawable.setState(getDrawableState());
        }
        if (foregroundGravity == Gravity.FILL) {
          Rect padding = new Rect();
          drawable.getPadding(padding);
        }
      } else {
        setWillNotDraw(true);
      }
      // Layout and redraw are requested so that the new drawable is measured and painted.
      requestLayout();
      invalidate();
    }
  }

  @Override
  public void setForegroundGravity(int foregroundGravity) {
    // The raw argument is compared before the defaults are added, so passing the same value with
    // and without defaults still counts as a change.
    if (this.foregroundGravity != foregroundGravity) {
      // A missing horizontal part becomes START and a missing vertical part becomes TOP; for
      // example CENTER_VERTICAL alone is stored as CENTER_VERTICAL|START.
      if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.START;
      }

      if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.TOP;
      }

      this.foregroundGravity = foregroundGravity;

      if (this.foregroundGravity == Gravity.FILL && foreground != null) {
        Rect padding = new Rect();
        foreground.getPadding(padding);
      }

      requestLayout();
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Accepting the foreground here lets its invalidate and scheduleDrawable calls reach this
    // view.
    return super.verifyDrawable(who) || who == foreground;
  }
}
