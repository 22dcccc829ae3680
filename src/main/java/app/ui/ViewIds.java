/*
 * Exposes the pager view's resource id as a named constant for the UI package.
 */
package app.ui;

import org.dorrivo.relichunter.R;

/**
 * Resource id constant.
 */
public final class ViewIds {
    public static final int PAGER = R.id.pager;
}
