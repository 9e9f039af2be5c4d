/*
 * Sets or clears a view's hovered state and its tooltip (taken from the content description), but
 * only on devices that report the hovering-UI feature; a null context counts as unsupported.
 */
package com.arcsoft.magicshotstudio.utils;

import android.content.Context;
import android.view.View;

public class HoverUtils {
	public static void removeHovering(Context context,View view){
		if (isHoveringUI(context)){
			view.setHovered(false);
			view.setTooltipText(null);
		}
	}
	public static void setHovering(Context context,View view){
		if (isHoveringUI(context)){
			view.setHovered(true);
			view.setTooltipText(view.getContentDescription());
		}
	}
	// 判断是否支持空中触控
	 public static boolean isHoveringUI(Context context) {
	    	if(context == null) return false;
	    	return context.getPackageManager().hasSystemFeature("com.sec.feature.hovering_ui");
	   }
}
