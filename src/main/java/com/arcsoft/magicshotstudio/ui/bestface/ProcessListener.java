/*
 * Callbacks the engine delivers on its Handler's thread, one per message: start, finish, no face,
 * edits, saves, progress and first preview image.
 */
package com.arcsoft.magicshotstudio.ui.bestface;

import android.graphics.Bitmap;

public interface ProcessListener {

	public void onProcessImgStart();
	
	public void onProcessImgFinish();
	
	public void onProcessImgNoFace();
    
    public void onPicEditStart();
    
    public void onPicEditFinish();
    
    public void onSaveDirect();
    
    public void onSaveMergeResult();
    
    public void onSetProcessBar(int progress);
    
    public void onShowFirstImage(Bitmap firstBmp);

}
