package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Stand-in for the Material library's attribute helper (an AAR no registry here serves):
 * obtainStyledAttributes(...) gives the view's styled attributes, as the framework reads them;
 * Material's theme check aside.
 */
public final class ThemeEnforcement {
  public static TypedArray obtainStyledAttributes(Context context, AttributeSet attrs,
      int[] styleable, int defStyleAttr, int defStyleRes) {
    // Where Material's helper throws on an incompatible theme, this returns the attributes anyway.
    return context.obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes);
  }
}
