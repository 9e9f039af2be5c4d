/*
 * Keeps the last toast in a static field so makeToast can cancel it before showing the next one.
 * closeToast also clears the field, so calling it twice in a row is harmless.
 */
package com.arcsoft.magicshotstudio.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Keeps one toast on screen at a time.
 */
public class ToastController {

    private static Toast sToast = null;

    public static void closeToast() {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }

    public static Toast makeToast(Context context, String text, int duration) {
        closeToast();
        sToast = Toast.makeText(context, text, duration);
        sToast.show();
        return sToast;
    }
}
