/*
 * Shows short toasts built from the toast_view layout, either anchored near a given view in screen
 * coordinates or at the default toast position. Each show cancels the previous toast and builds a
 * new Toast and view, so at most one toast from this class is showing. hide closes the current one
 * through Toast's private internals.
 */
package com.arcsoft.magicshotstudio.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.magicshotstudio.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Process-wide single instance bound to the application context of the first Context passed in,
 * so it keeps no activity alive; later getInstance contexts are ignored.
 */
public class PopupToast {
	
	final public static int PADDING_LEFT = 18;
	final public static int PADDING_RIGHT = 18;
	final public static int PADDING_TOP = 9;
	final public static int PADDING_BOTTOM = 9;
	final public static int OFFSET_BELOW_BUTTON = 3;
	final public static int TOAST_TEXTSIZE = 15;
	final public static int TOAST_HEIGHT = 37;
	
	static PopupToast mInstance = null;
	int mColor = Color.rgb(0xf5, 0xf5, 0xf5);
	Context mContext = null;
	Toast mToast = null;
	TextView mText = null;
	float mScreenDensity = 0;
	
	public static PopupToast getInstance(Context c) {
		if ( null == mInstance ) {
			mInstance = new PopupToast(c);
		}
		return mInstance;
	}
	
	private PopupToast(Context c) {
		mContext = c.getApplicationContext();
		mToast = new Toast(mContext);
		mText = new TextView(mContext);
		mScreenDensity = mContext.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Converts the anchor's screen location into offsets for TOP|RIGHT gravity: x becomes the
	 * distance from the right screen edge to the view's center, y the view's vertical center. For
	 * example, screen width 1080 and a view at x 900 with width 100 give 1080-900-50 = 130, before
	 * the edge padding is subtracted.
	 */
	private void getToastPosition(View parentView, int screenWith, int[] p) {
		parentView.getLocationOnScreen(p);
		
		p[0] = screenWith - p[0] - parentView.getWidth()/2;
		p[1] += parentView.getHeight()/2;
		
		int offset = mContext.getResources().getDimensionPixelSize(R.dimen.toast_edge_padding);
		
		float density = mContext.getResources().getDisplayMetrics().density;
		
		int nScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		
		p[0] -= offset;
		
		// Anchors in the upper half of the screen are pushed further down by the edge padding.
		if ( p[1] < nScreenHeight / 2 ) {
			p[1] += offset;
		}
		// Lifts y by two density-scaled pixels plus 2; at density 3 that is 8 pixels.
		p[1] = p[1] - (int)(2 * density) - 2;
	}
	

	public void showPopUpToast(View view, int screenWith, int resId) {
		String str = mContext.getString(resId);	
		showPopUpToast(view,screenWith,str);
		
	}
	
	public void showPopUpToast(View view, int screenWith, String str) {
	
		// Cancels first, so a rapid second call replaces the visible toast rather than queueing
		// behind it.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		
		
		mToast=new Toast(mContext);
		View vToast = LayoutInflater.from(mContext).inflate(R.layout.toast_view, null);
		mText = (TextView) vToast.findViewById(R.id.toast_textview);
		
		
		int[] p = new int[2];
		
		getToastPosition(view, screenWith, p);
		
		mText.setText(str);
		mToast.setView(vToast);
		mToast.setGravity(Gravity.TOP | Gravity.RIGHT, p[0], p[1]);
		mToast.show();
		
	}
	
	public void showDefaultPopUpToast(String str) {
		
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		
		
		mToast=new Toast(mContext);
		View vToast = LayoutInflater.from(mContext).inflate(R.layout.toast_view, null);
		mText = (TextView) vToast.findViewById(R.id.toast_textview);
		
		mText.setText(str);
		mToast.setView(vToast);
		mToast.show();
		
	}
	
	/**
	 * Reaches Toast's private mTN object and calls its hide; on any failure the trace is printed
	 * and mToast is kept.
	 */
	public void hide() {
		if (null != mToast) {
			try {
				Field field = mToast.getClass().getDeclaredField("mTN");
				field.setAccessible(true);
				Object obj = field.get(mToast);
				Method method = obj.getClass().getDeclaredMethod("hide");
				method.invoke(obj);
				mToast = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

}
