/*
 * One frame's colour and grey bitmaps, index and checked flag.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import android.graphics.Bitmap;

public class FrameData 
{
	public int mPosition;
	public boolean mChecked;
	public Bitmap mFrame;
	public Bitmap mGreyFrame;
}
