package org.dorrivo.hunter.ui;

import app.AppFragment;

/**
 * Fragments that are on the back stack.
 */
public interface BackStackFragment extends AppFragment {
}
