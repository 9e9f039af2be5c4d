/*
 * Carries one face entry inside a face group: its bitmap, its rectangle, the id of the image it
 * belongs to and an orientation value. All are set once by the constructor and returned unchanged
 * by the getters.
 */
package com.arcsoft.magicshotstudio.jni.bestface;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class PicBest_FaceInfo {
	private static final String TAG = "ArcSoft_BestFace_PicBest_FaceInfo";
	
	private Bitmap mPicBestFaceImg;
	private Rect mPicBestFaceRect;
	private int mPicBestImgId;
	private int morient;
	
	public PicBest_FaceInfo(Bitmap bitmap ,Rect rect , int mPicBestImgId,int orient) {
		mPicBestFaceImg = bitmap;
		mPicBestFaceRect = rect;
		this.mPicBestImgId = mPicBestImgId;
		this.morient =  orient;
	}
	
	public Bitmap GetFaceImg(){
		return this.mPicBestFaceImg;
	}
	
	public Rect GetFaceRect() {
		return this.mPicBestFaceRect;
	}
	
	public int GetId() {
		return this.mPicBestImgId;
	}
	
	public int getOrient(){
		return this.morient;
	} 
}
