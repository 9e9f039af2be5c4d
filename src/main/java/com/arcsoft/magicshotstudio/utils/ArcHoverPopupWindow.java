package com.arcsoft.magicshotstudio.utils;

import android.view.View;

/**
 * Keeps at most one hover popup showing, tracked in a static field shared by all callers. The
 * vendor hover popup these calls drove has no public platform counterpart, so only the tracking
 * is left.
 */
public class ArcHoverPopupWindow {

    private static View sCurPressedView = null;

    private ArcHoverPopupWindow() {
    }

    public static void show(final View v) {

        sCurPressedView = v;
        if (sCurPressedView != null) {
            // hide the popup again after two seconds
            v.postDelayed(new Runnable() {
                public void run() {
                    // A view shown later within the two seconds keeps its own two seconds.
                    if (sCurPressedView == v) {
                        hide();
                    }
                }
            }, 2000);
        }
    }

    public static void hide() {
    }
}
