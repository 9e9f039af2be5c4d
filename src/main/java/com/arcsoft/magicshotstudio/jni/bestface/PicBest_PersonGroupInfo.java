/*
 * Holds the top level of the face result tree that PicBest_NativeJni returns: an array of face
 * groups plus a reference image id, both stored as given and returned by reference.
 */
package com.arcsoft.magicshotstudio.jni.bestface;

public class PicBest_PersonGroupInfo {
	private static final String TAG = "ArcSoft_BestFace_PicBest_PersonGroupInfo";
	
	private int mReferenceImageId;
	private PicBest_FaceGroupInfo[] mPicBestFaceGroupInfo = null;
	
	public PicBest_PersonGroupInfo(PicBest_FaceGroupInfo[] info, int Id) {
		mPicBestFaceGroupInfo = info;
		mReferenceImageId = Id;
	}
	
	public PicBest_FaceGroupInfo[] GetFaceGroupInfo() {
		return this.mPicBestFaceGroupInfo;
	}
	
	public int getReferenceImageId() {
		return this.mReferenceImageId;
	}

}
