/*
 * Holds observable zoom and pan state for a picture, with pan stored as the centre in 0..1 picture
 * coordinates. Zoom is clamped to the range 1 to 8. At minimum zoom the pan resets to the centre,
 * and pan setters are ignored. Setters only call setChanged, so observers hear nothing until the
 * caller calls notifyObservers.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import java.util.Observable;

public class ImageZoomState extends Observable
{
	private static final String TAG = "ArcImageZoomState";
	private float mZoom = 1f;	// Zoom ratio of whole picture
	private float mPanX = 0.5f;  // Coordinate of center of whole picture
	private float mPanY = 0.5f;
	private float ESPINON = 0.000001f;
	private float mAspectQuotient = 0;
	private float mMaxZoom = 8f;
	private float mMinZoom = 1f;

	public float getZoom()
	{
		return mZoom;
	}

	public boolean minZoom()
	{
		return mZoom <= mMinZoom;
	}

	public void setZoom(float zoom)
	{
		// Changes smaller than ESPINON are ignored and do not mark the state changed.
		if (Math.abs(mZoom - zoom) > ESPINON)
		{
		    // For example, setZoom(10) stores 8, and setZoom(0.5) stores 1 and recentres the pan
		    // to 0.5, 0.5.
		    if (zoom < mMaxZoom && zoom > mMinZoom)
			mZoom = zoom;
		    else if (zoom <= mMinZoom)
			mZoom = mMinZoom;
		    else
			mZoom = mMaxZoom;
		    
		    if (Math.abs(mZoom - mMinZoom) <= ESPINON) 
		    {
			mPanX = 0.5f;
			mPanY = 0.5f;
		    }
		    
		    setChanged();
		}
	}

	public float getPanX()
	{
		return mPanX;
	}

	public void setPanX(float panX)
	{
	    	if (Math.abs(mZoom - mMinZoom) <= ESPINON) return;
	    	
		if (Math.abs(mPanX - panX) > ESPINON)
		{
			mPanX = panX;
			setChanged();
		} 
	}

	public float getPanY()
	{
		return mPanY;
	}

	public void setPanY(float panY)
	{
	    	if (Math.abs(mZoom - mMinZoom) <= ESPINON) return;
	    	
		if (Math.abs(mPanY - panY) > ESPINON)
		{
			mPanY = panY;
			setChanged();
		}
	}

	/**
	 * With zoom 3 and quotient 2, getZoomX gives min(3, 6) = 3 and getZoomY gives min(3, 1.5) =
	 * 1.5. Both calls record the quotient that getAspectQuotient returns.
	 */
	public float getZoomX(float aspectQuotient)
	{
		mAspectQuotient = aspectQuotient;
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	public float getZoomY(float aspectQuotient)
	{
		mAspectQuotient = aspectQuotient;
		return Math.min(mZoom, mZoom / aspectQuotient);
	}

	public float getAspectQuotient()
	{
		return mAspectQuotient;
	}

	public float getMinZoom()
	{
		return mMinZoom;
	}

	public float getMaxZoom()
	{
		return mMaxZoom;
	}
}
