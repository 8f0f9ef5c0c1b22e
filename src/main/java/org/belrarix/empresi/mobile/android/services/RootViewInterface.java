package org.belrarix.empresi.mobile.android.services;

import android.view.View;

/**
 * Implemented by the editor fragments, so the host can look up a field inside a page's view.
 */
public interface RootViewInterface {

    View getRootView();
}
