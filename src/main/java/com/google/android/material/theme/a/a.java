package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Wraps a context in the theme overlay given by a view's attributes, then applies the view's own
 * theme on top.
 */
public class a {
  private static final int[] a = new int[] {
    android.R.attr.theme,
    R.attr.theme
  };
  private static final int[] b = new int[] {
    R.attr.materialThemeOverlay
  };

  private static int a(Context context, AttributeSet set) {
    TypedArray array = context.obtainStyledAttributes(set, a);
    int theme = array.getResourceId(0, 0);
    int alternateTheme = array.getResourceId(1, 0);
    array.recycle();
    // android:theme wins over alternateTheme when both are set; returns 0 when neither is set.
    return theme != 0 ? theme : alternateTheme;
  }

  private static int b(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
    TypedArray array = context.obtainStyledAttributes(set, b, defStyleAttr, defStyleRes);
    int defaultThemeId = array.getResourceId(0, 0);
    array.recycle();
    return defaultThemeId;
  }

  public static Context c(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
    int theme = b(context, set, defStyleAttr, defStyleRes);
    // Skips wrapping when the context already carries this overlay, so the same overlay is not
    // stacked twice.
    boolean alreadyOverlaid = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == theme;
    if (theme != 0 && !alreadyOverlaid) {
      Context overlaidContext = new ContextThemeWrapper(context, theme);
      // Theme then theme overlay override attributes set in the default theme overlay.
      final int themeOverlay = a(context, set);
      if (themeOverlay != 0) {
        // Force is true so values from the view's theme replace those from the default overlay.
        overlaidContext.getTheme().applyStyle(themeOverlay, true);
      }
      return overlaidContext;
    }
    return context;
  }
}
