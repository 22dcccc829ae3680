package org.dorrivo.hunter.ui;

import app.ui.LocationListener;

/**
 * Fragments that are on the back stack.
 */
public interface BackStackFragment extends LocationListener {
}
