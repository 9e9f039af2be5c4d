/*
 * Keeps one shared Toast and its message text in static fields, so a repeated request for the same
 * text re-shows the cached toast instead of creating a new one. A repeat keeps the cached toast's
 * duration and placement: text first shown centred by show stays centred when bottomShow asks for
 * it again. make builds or returns that cached toast without showing it, or returns null for empty
 * text.
 */
package com.arcsoft.magicshotstudio.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class MYToast {
	public static final int DURATION_LONG = Toast.LENGTH_LONG;
	public static final int DURATION_SHORT = Toast.LENGTH_SHORT;
	static Toast mToast = null;
	static String mMessage = "";

	public static void show(Context context, int resId, int duration) {
		if (context != null) {
			String msg = context.getString(resId);
			show(context, msg, duration);
		}
	}

	public static void show(Context context, String msg, int duration) {
		boolean empty = TextUtils.isEmpty(msg);
		if (!empty) {
			if (msg.compareTo(mMessage) == 0 && mToast != null) {
				mToast.show();
			} else {
				mMessage = msg;
				mToast = Toast.makeText(context, msg, duration);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
		}
	}

	public static void bottomShow(Context context, int msgId, int duration) {
		String msg = context.getString(msgId);
		boolean empty = TextUtils.isEmpty(msg);
		if (!empty) {
			if (msg.compareTo(mMessage) == 0 && mToast != null) {
				mToast.show();
			} else {
				mMessage = msg;
				mToast = Toast.makeText(context, msg, duration);
				mToast.show();
			}
		}
	}

	public static Toast make(Context context, int resId, int duration) {
		String msg = context.getString(resId);
		boolean empty = TextUtils.isEmpty(msg);

		if (empty) {
			return null;
		}
		if (msg.compareTo(mMessage) != 0) {
			mMessage = msg;
			mToast = Toast.makeText(context, msg, duration);
		}

		return mToast;
	}
}
