/*
 * Holds a frame bitmap, the bitmap shown while unchecked, a position and a checked flag.
 */
package com.arcsoft.magicshotstudio.ui.drama;

import android.graphics.Bitmap;

public class FrameData
{
	public Bitmap mFrame = null;
	public Bitmap mGreyFrame = null;
	public int mPosition = 0;
	public boolean mChecked = false;
}
