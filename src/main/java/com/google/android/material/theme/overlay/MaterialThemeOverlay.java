/*
 * Builds the context a themed view should inflate in. wrap reads materialThemeOverlay through the
 * view's attributes, default style attribute and default style resource, and wraps the context in
 * a ContextThemeWrapper with it. It then reapplies the android:theme or app theme read from the
 * attributes alone. Both reads go through the original context, and every TypedArray is recycled
 * right after reading. With no overlay, or when the context already carries it, the same context
 * comes back unchanged.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Wraps a context in the theme overlay given by a view's attributes, then applies the view's own
 * theme on top.
 */
public class MaterialThemeOverlay {
  /**
   * Index 0 is android:theme and index 1 the library's own theme attribute, matching the
   * getResourceId reads below.
   */
  private static final int[] ANDROID_THEME_OVERLAY_ATTRS = new int[] {
    android.R.attr.theme,
    R.attr.theme
  };
  private static final int[] MATERIAL_THEME_OVERLAY_ATTR = new int[] {
    R.attr.materialThemeOverlay
  };

  private static int obtainAndroidThemeOverlayId(Context context, AttributeSet set) {
    TypedArray array = context.obtainStyledAttributes(set, ANDROID_THEME_OVERLAY_ATTRS);
    int theme = array.getResourceId(0, 0);
    int alternateTheme = array.getResourceId(1, 0);
    array.recycle();
    // android:theme wins over alternateTheme when both are set; returns 0 when neither is set.
    return theme != 0 ? theme : alternateTheme;
  }

  private static int obtainMaterialThemeOverlayId(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
    // Unlike the theme read, this one honours defStyleAttr and defStyleRes, so a style can supply
    // the overlay.
    TypedArray array = context.obtainStyledAttributes(set, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
    int defaultThemeId = array.getResourceId(0, 0);
    array.recycle();
    return defaultThemeId;
  }

  public static Context wrap(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
    int theme = obtainMaterialThemeOverlayId(context, set, defStyleAttr, defStyleRes);
    // Skips wrapping when the context already carries this overlay, so the same overlay is not
    // stacked twice.
    boolean alreadyOverlaid = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == theme;
    if (theme != 0 && !alreadyOverlaid) {
      Context overlaidContext = new ContextThemeWrapper(context, theme);
      // Theme then theme overlay override attributes set in the default theme overlay.
      final int themeOverlay = obtainAndroidThemeOverlayId(context, set);
      if (themeOverlay != 0) {
        // Force is true so values from the view's theme replace those from the default overlay.
        overlaidContext.getTheme().applyStyle(themeOverlay, true);
      }
      return overlaidContext;
    }
    return context;
  }
}
