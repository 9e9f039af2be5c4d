/*
 * Draws its text twice each frame: first as a one-pixel stroke in the outline color list, then
 * filled in a caller-set or default color list. Before each super.onDraw it writes TextView's
 * private color fields through reflection. It also keeps a marquee running: isFocused always
 * reports true, and focus, configuration and press events first change the repeat limit, then call
 * TextView's private canMarquee and startStopMarquee by reflection. Each reflective call catches
 * its failures and prints them, and the view then draws or scrolls as TextView otherwise would.
 */
package com.arcsoft.magicshotstudio.ui.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewDebug;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OutlineTextView extends TextView {

	private static final String TAG = "ArcSoft_OutlineTextView";
	private Context mContext = null;
	/**
	 * Fill color list set by setColor; while it is null, onDraw fills with the common save text
	 * color resource instead.
	 */
	private ColorStateList mTextColor = null;
	
	public OutlineTextView(Context context) {
		super(context);
		mContext = context;
	}
	
	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	/**
	 * Only stores the list and invalidates; the color is applied inside onDraw, so a plain
	 * setTextColor call would be overwritten on the next draw.
	 */
	public void setColor(ColorStateList color) {
		mTextColor = color;
		invalidate();
	}
	
	// Overrides TextView's private text color fields so the next draw uses the given colors
	private void changeTextColor(ColorStateList color) {
		try {
			Field mTextColor = this.getClass().getSuperclass().getDeclaredField("mTextColor");
			if (mTextColor!=null){
				mTextColor.setAccessible(true);
				mTextColor.set(this, color);
			}				
			
			int[] stateSet	= this.getDrawableState();
			// Picks the color for the current drawable state, falling back to 0 when no state in
			// the list matches.
			int stateColor = color.getColorForState(stateSet, 0x0);
			Field mCurTextColor = this.getClass().getSuperclass().getDeclaredField("mCurTextColor");
			if (mCurTextColor!=null){
				mCurTextColor.setAccessible(true);
				mCurTextColor.set(this, stateColor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Resources resource = mContext.getResources();
		ColorStateList states = resource.getColorStateList(R.color.drama_save_text_outline_color);		
		// Stroke pass: with the outline colors written in, super.onDraw traces each glyph edge one
		// pixel wide.
		getPaint().setStyle(Paint.Style.STROKE);
		getPaint().setStrokeWidth(1);
		changeTextColor(states);
		super.onDraw(canvas);

		if (mTextColor == null) {
			states = resource.getColorStateList(R.color.common_save_text_color);			
		} else {
			states = mTextColor;
		}
		// Fill pass drawn over the stroke, so the outline shows only along the glyph edges; the
		// stroke width stays set, but FILL does not use it.
		getPaint().setStyle(Paint.Style.FILL);
		changeTextColor(states);
		super.onDraw(canvas);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	/**
	 * Reports focus at all times, so TextView code that checks isFocused treats this view as
	 * focused whether or not it holds input focus.
	 */
	@Override
	@ViewDebug.ExportedProperty(category = "focus")
    public boolean isFocused() {
        return true;
    }
	
	/**
	 * Calls TextView's private startStopMarquee by reflection; if the method is absent or throws,
	 * the trace is printed and nothing else happens.
	 */
	public void startStopMarquee(boolean start) {
		Log.e(TAG, "startStopMarquee");
		Method startStopMarquee = null;
		try {
			startStopMarquee = this.getClass().getSuperclass().
					getDeclaredMethod("startStopMarquee", Boolean.TYPE);
			startStopMarquee.setAccessible(true);
			startStopMarquee.invoke(this, start);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	    Log.e(TAG, "onWindowFocusChanged hasWindowFocus =  " + hasWindowFocus);
	    // Restarts the marquee with a repeat limit of 0, but only when TextView says the text can
	    // scroll.
	    if(canMarquee()) {
	    	setMarqueeRepeatLimit(0);
	        startStopMarquee(true);
	    }
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    if(canMarquee()) {
	    	setMarqueeRepeatLimit(0);
	        startStopMarquee(true);
	      }
	}
	
	private void setMarqueeFadeMode(int mode) {
		try {
			Field mMarqueeFadeMode = this.getClass().getSuperclass().getDeclaredField("mMarqueeFadeMode");
			if (mMarqueeFadeMode != null) {
				mMarqueeFadeMode.setAccessible(true);
				mMarqueeFadeMode.set(this, mode);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setPressed(boolean pressed) {
		Log.e(TAG, "setPressed" + " pressed: " + pressed);
		// While pressed, the limit is -1, which TextView treats as endless. On release the marquee
		// is stopped, given limit 0 and started again, all before the base press state updates.
		if (pressed) {
    		setMarqueeRepeatLimit(-1);
    		startStopMarquee(true);
    	} else {
    		startStopMarquee(false);
    		setMarqueeRepeatLimit(0);
    		startStopMarquee(true);
    	}
		super.setPressed(pressed);
	}
	
	/**
	 * Returns false when the reflective lookup or call fails, so callers then skip the marquee
	 * restart.
	 */
	private boolean canMarquee() {
		boolean canmarquee = false;
		Log.e(TAG, "canMarquee");
		Method canMarquee = null;
		try {
			canMarquee = this.getClass().getSuperclass().getDeclaredMethod("canMarquee");
			canMarquee.setAccessible(true);
			canmarquee = (Boolean)canMarquee.invoke(this);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return canmarquee;
	}
}
