/*
 * Exposes the gallery layout's resource id as a named constant for the UI package.
 */
package app.ui;

import org.dorrivo.relichunter.R;

/**
 * Resource id constant.
 */
public final class LayoutIds {
    public static final int GALLERY = R.layout.gallery;
}
