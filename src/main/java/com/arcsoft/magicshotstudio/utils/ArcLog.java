/*
 * Routes log calls to android.util.Log at the five standard levels. Each method does nothing
 * unless LOG_ON is true, substitutes a default tag for null, and puts the calling thread's id in
 * front of the message.
 */
package com.arcsoft.magicshotstudio.utils;

import android.util.Log;

public class ArcLog {

    public static final String TAG_ARCSOFT = "ArcSoft_";
    public static final String TAG_THREAD = "thread: ";
    public static final String TAG_COMMA = ", ";

    /**
     * Mutable and read on every call, so setting it at runtime switches all logging on or off at
     * once.
     */
    public static boolean LOG_ON = true;

    public static void v(String tag, String message) {
        if (LOG_ON) {
            if (tag == null) {
                tag = TAG_ARCSOFT;
            }

            // With tag null, message "x" and thread id 1, this logs under TAG_ARCSOFT with the
            // text "thread: 1, x".
            Log.v(tag, TAG_THREAD + Thread.currentThread().getId() + TAG_COMMA + message);
        }
    }

    public static void e(String tag, String message) {
        if (LOG_ON) {
            if (tag == null) {
                tag = TAG_ARCSOFT;
            }

            Log.e(tag, TAG_THREAD + Thread.currentThread().getId() + TAG_COMMA + message);
        }
    }

    public static void d(String tag, String message) {
        if (LOG_ON) {
            if (tag == null) {
                tag = TAG_ARCSOFT;
            }

            Log.d(tag, TAG_THREAD + Thread.currentThread().getId() + TAG_COMMA + message);
        }
    }

    public static void i(String tag, String message) {
        if (LOG_ON) {
            if (tag == null) {
                tag = TAG_ARCSOFT;
            }

            Log.i(tag, TAG_THREAD + Thread.currentThread().getId() + TAG_COMMA + message);
        }
    }

    public static void w(String tag, String message) {
        if (LOG_ON) {
            if (tag == null) {
                tag = TAG_ARCSOFT;
            }

            Log.w(tag, TAG_THREAD + Thread.currentThread().getId() + TAG_COMMA + message);
        }
    }
}
