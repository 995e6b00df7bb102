/*
 * Unlike AppCompat's class, only the three-argument constructor exists here.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for AppCompat's LinearLayoutCompat (an AAR no registry here serves): a LinearLayout
 * with the constructor ForegroundLinearLayout calls.
 */
public class LinearLayoutCompat extends LinearLayout {
  public LinearLayoutCompat(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
