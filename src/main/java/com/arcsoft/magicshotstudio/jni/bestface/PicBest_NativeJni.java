/*
 * Wraps a native engine through an int handle that init obtains and every instance native call
 * receives, until uninit zeroes it; so init must come first and uninit last. process and
 * getResultFaceInfo return a tree of PicBest_PersonGroupInfo, PicBest_FaceGroupInfo and
 * PicBest_FaceInfo objects, while applyMerge and applyMultiMerge pass an OutBitmap holder for a
 * bitmap. Native code reports back through handleMsg, which forwards to the listener stored by
 * setProcessBarCallBack. The two static methods score images with no engine handle, using an
 * ImagesScore holder.
 */
package com.arcsoft.magicshotstudio.jni.bestface;

import android.graphics.Bitmap;

import com.arcsoft.magicshotstudio.ui.bestface.PicturesBestEngine;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.ImageExif;

public class PicBest_NativeJni {
	private static final String TAG = "ArcSoft_BestFace_PicBest_NativeJni";

	private int mPtrInJni = 0;
	/**
	 * Handle from native_Init. It stays 0 before init and after uninit, and every instance wrapper
	 * passes it as the engine argument.
	 */
	private int mEngine = 0;
	private PicturesBestEngine.JniCallBackListener mProcessUpdataListener = null;
	private int mFirstImageWidth = 0;
	private int mFirstImageHeight = 0;

	static {
		// The load error is caught and printed, so the class still initializes; any native method
		// then throws UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("arcsoft_magicshot_bestface_T");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	public PicBest_NativeJni() {
		ArcLog.e(TAG, "PicBest_NativeJni Contructor!");
	}

	public int getmFirstImageWidth() {
		return mFirstImageWidth;
	}

	public int getmFirstImageHeight() {
		return mFirstImageHeight;
	}

	public void setProcessBarCallBack(PicturesBestEngine.JniCallBackListener listener) {
		mProcessUpdataListener = listener;
	}

	/**
	 * Each ImageExif field table goes with its length, except MODIFIED_EXIF_NUM, which shares the
	 * count of MODIFY_EXIF_FIELDS. The returned handle is both kept in mEngine and returned to the
	 * caller.
	 */
	public int init(int ImageWidth, int ImageHeight, int DisplayWidth, int ThumbWidth, int Count, int degree,
			boolean enablePerformance, BFPerformanceData performanceData) {
		mEngine = native_Init(ImageWidth, ImageHeight, DisplayWidth, ThumbWidth, Count, degree,
				ImageExif.DELETE_EXIF_FIELDS, ImageExif.DELETE_EXIF_FIELDS.length, ImageExif.MODIFY_EXIF_FIELDS,
				ImageExif.MODIFIED_EXIF_NUM, ImageExif.MODIFY_EXIF_FIELDS.length, enablePerformance, performanceData);
		return mEngine;
	}

	public int SetRawDataAddress(long bitmapPtr, long preData, int[] bestIndex, long scale) {
		return native_SetRawDataAddress(mEngine, bitmapPtr, preData, bestIndex, scale);
	}

	public PicBest_PersonGroupInfo process() {
		return native_Process(mEngine);
	}

	/**
	 * out is a holder so that native code can hand back a bitmap in out.mBitmap while the int is
	 * returned separately.
	 */
	public int applyMerge(int Id_person, int Id_image, OutBitmap out) {
		return native_ApplyMerge(mEngine, Id_person, Id_image, out);
	}

	public PicBest_PersonGroupInfo getResultFaceInfo() {
		return native_GetResultFaceInfo(mEngine);
	}

	/**
	 * Zeroing after the native release means later calls pass 0 instead of the released handle.
	 */
	public void uninit() {
		native_UnInit(mEngine);
		mEngine = 0;
	}

	public void setDebugable(int enable) {
		native_SetDebugable(mEngine, enable);
	}

	public int applyMultiMerge(int[] pid, int[] iid, OutBitmap out) {
		return native_ApplyMultiMerge(mEngine, pid, iid, out);
	}

	public void saveResultImage(String outputFile, String debugFile) {
		native_SaveResultImage(mEngine, outputFile, debugFile);
	}

	public int loadExifInfo(long exifBuff, long exifBuffSize) {
		return native_SetExifInfo(mEngine, exifBuff, exifBuffSize);
	}

	// Called from native code: 0 reports progress, 2 delivers the first image.
	public void handleMsg(int what, int arg1, int arg2, Object obj) {
		ArcLog.v(TAG, "handleMsg " + arg1 + "," + arg2);
		switch (what) {
		case 0:
			// The listener is used without a null check, so setProcessBarCallBack must run before
			// native code can call in with what 0 or 2.
			mProcessUpdataListener.onProcessUpdateListener(arg1);
			break;
		case 2:
			// obj must be a Bitmap or null here, or the cast throws ClassCastException.
			mProcessUpdataListener.onShowFirstImageListener((Bitmap) obj);
			break;
		// Any other what value, such as 1, is ignored.
		default:
			break;
		}
	}

	/**
	 * This method is static, so it needs no engine handle; imageScore is the holder for the
	 * mScores array.
	 */
	public static int doImageScore(String[] inputFiles, ImagesScore imageScore) {
		return native_ImageScore(inputFiles, imageScore);
	}

	/**
	 * Works from a raw data address src instead of file paths, and passes selectPerformance along
	 * with the enablePerformance flag.
	 */
	public static int doImageScoreWithRawData(long src, long scale, int count, ImagesScore imageScore,
			SFPerformanceData selectPerformance, boolean enablePerformance) {
		return native_ImageScoreWithRawData(src, scale, count, imageScore, selectPerformance, enablePerformance);
	}

	public native int native_Init(int imageWidth, int imageHeight, int displayWidth, int thumbWidth, int count,
			int degree, int[] deleteExifFields, int deleteExifFieldsCount, int[] modifyExifFields,
			int[] modifiedExifNum, int modifyExifFieldsCount, boolean enablePerformance,
			BFPerformanceData performanceData);

	public native int native_SetRawDataAddress(int engine, long bitmapPtr, long preData, int[] bestIndex, long scale);

	public native PicBest_PersonGroupInfo native_Process(int engine);

	public native int native_ApplyMerge(int engine, int pid, int iid, OutBitmap out);

	public native PicBest_PersonGroupInfo native_GetResultFaceInfo(int engine);

	public native void native_UnInit(int engine);

	public native void native_SetDebugable(int engine, int enable);

	public native int native_ApplyMultiMerge(int engine, int[] pid, int[] iid, OutBitmap out);

	public native void native_SaveResultImage(int engine, String outputFile, String debugFile);

	public native int native_SetExifInfo(int engine, long exifBuff, long exifBuffSize);

	public static native int native_ImageScore(String[] inputFiles, ImagesScore imageScore);

	public static native int native_ImageScoreWithRawData(long src, long scale, int count, ImagesScore imageScore,
			SFPerformanceData selectPerformance, boolean enablePerformance);

	/**
	 * The result holders passed to native code start with their arrays and bitmap null, and no
	 * Java code here fills them.
	 */
	public static class ImagesScore {
		public int[] mScores = null;
	}

	public static class OutBitmap {
		public Bitmap mBitmap = null;
	}

	/**
	 * In both performance holders mSize starts at 5 and the array starts null. BFPerformanceData
	 * goes to init and SFPerformanceData goes to doImageScoreWithRawData.
	 */
	public static class SFPerformanceData {
		public int[] mSelectPerformance = null;
		public int mSize = 5;
	}

	public static class BFPerformanceData {
		public int[] mBFPerformance = null;
		public int mSize = 5;
	}
}
