/*
 * Holds one face group from the native result: an array of per-image face entries, the id of the
 * best entry and a result face rectangle. All three are stored as passed to the constructor and
 * handed back by reference.
 */
package com.arcsoft.magicshotstudio.jni.bestface;

import android.graphics.Rect;

public class PicBest_FaceGroupInfo {
	private static final String TAG = "ArcSoft_BestFace_PicBest_FaceGroupInfo";
	
	private Rect mResFaceRect;
	private PicBest_FaceInfo[] mPicBestFaceInfo = null;
	private int mPicBestBestId = 0;
	
	public PicBest_FaceGroupInfo(PicBest_FaceInfo[] info, Rect resFaceRect, int index) {
		mPicBestFaceInfo = info;
		mPicBestBestId = index;
		mResFaceRect = resFaceRect;
	}
	
	public PicBest_FaceInfo[] GetFaceGroup() {
		return mPicBestFaceInfo;
	}
	
	public int GetBestID() {
		return mPicBestBestId;
	}
	
	public Rect getResFaceRect(){
		return mResFaceRect;
	}
}
