/*
 * Two hooks: readiness to show, and attaching the in-app's view.
 */
package com.pelteno.insider.inapps;

import android.view.View;

public interface InAppCallback {
    void onReadyToShow();

    void onAttach(View view);
}
