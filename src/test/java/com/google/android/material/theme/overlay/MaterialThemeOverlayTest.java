/*
 * Checks MaterialThemeOverlay.wrap against a base AppCompat context. An attribute set naming a
 * materialThemeOverlay gets the context wrapped in it. Wrapping the result again with the same
 * attributes returns it as is, and an attribute set naming no overlay leaves the context
 * untouched.
 */
package com.google.android.material.theme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeOverlayTest {

    @Test
    public void wrapsInTheOverlayTheAttributesName() {
        // The base is a ContextThemeWrapper whose own theme differs from the overlay, so the first
        // wrap is not skipped.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat);
        AttributeSet withOverlay = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark").build();

        // The default style attribute and resource are 0, so only the attribute set supplies the
        // overlay.
        Context wrapped = MaterialThemeOverlay.wrap(context, withOverlay, 0, 0);

        assertEquals(R.style.ThemeOverlay_AppCompat_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
        // Already in that overlay: not wrapped twice.
        assertSame(wrapped, MaterialThemeOverlay.wrap(wrapped, withOverlay, 0, 0));
        // No overlay named: the context comes back as it was.
        assertSame(context, MaterialThemeOverlay.wrap(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
