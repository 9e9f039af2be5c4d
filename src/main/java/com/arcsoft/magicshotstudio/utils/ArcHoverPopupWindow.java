package com.arcsoft.magicshotstudio.utils;

import android.view.View;
import android.widget.HoverPopupWindow;

/**
 * Keeps at most one hover popup showing, tracked in a static field shared by all callers.
 */
public class ArcHoverPopupWindow {

    private static View sCurPressedView = null;

    private ArcHoverPopupWindow() {
    }

    public static void show(View v) {

        if (sCurPressedView != null) {
            HoverPopupWindow hoverPopup = sCurPressedView.getHoverPopupWindow();
            if (hoverPopup != null) {
                hoverPopup.dismiss();
            }
        }

        sCurPressedView = v;
        if (sCurPressedView != null) {
            HoverPopupWindow proPopup = sCurPressedView.getHoverPopupWindow();
            if (proPopup != null) {
                proPopup.show(1);
                // hide the popup again after two seconds
                v.postDelayed(new Runnable() {
                    public void run() {
                        // Hides whichever view is current when this runs, which may be a view
                        // shown later within the two seconds.
                        hide();
                    }
                }, 2000);
            }
        }
    }

    public static void hide() {
        if (sCurPressedView != null) {
            HoverPopupWindow hoverPopup = sCurPressedView.getHoverPopupWindow();
            if (hoverPopup != null) {
                hoverPopup.dismiss();
            }
        }
    }
}
