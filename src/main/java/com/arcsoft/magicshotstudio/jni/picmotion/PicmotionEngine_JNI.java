/*
 * Exposes a native motion-photo engine. Every public engine operation takes a one-permit
 * semaphore, calls a native method with the stored engine address, releases the permit and returns
 * the native int status. init releases any previous engine, but it does not store a new address.
 * The address changes only through setmPicMotionAddres, init's reset and uninit. Results come back
 * either through holder objects passed into the call or asynchronously: the private onNotify
 * methods post messages to mUIHandler, whose callback forwards them to the NotifyListener.
 */
package com.arcsoft.magicshotstudio.jni.picmotion;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.arcsoft.magicshotstudio.utils.ArcLog;

import java.util.concurrent.Semaphore;

public class PicmotionEngine_JNI {
	private static final String tag = PicmotionEngine_JNI.class.getSimpleName();

	/**
	 * A single permit makes this a mutex, so at most one native call runs on the engine at a time,
	 * and acquireUninterruptibly keeps waiting through thread interrupts. It is not reentrant: a
	 * locked method that calls another locked method of this class would block forever.
	 */
	private Semaphore mAsyncLock = new Semaphore(1);

	/**
	 * Zero means no engine: init and uninit reset it to 0, and every native call receives it as
	 * its first argument.
	 */
	private long mPicMotionAddres = 0;

	public long getmPicMotionAddres() {
		return mPicMotionAddres;
	}

	/**
	 * The address set here is what every later locked call passes to native code.
	 */
	public void setmPicMotionAddres(long picMotionAddres) {
		this.mPicMotionAddres = picMotionAddres;
		ArcLog.v(tag, "PicmotionEngine_JNI setmPicMotionAddres "
				+ mPicMotionAddres);
	}

	public static final int INVALID_NUM = -1;

	static final int MSG_NOTIFY_RESULT = 0;
	static final int MSG_NOTIFY_ERROR = 1;
	static final int MSG_NOTIFY_PROGRESS = 2;

	private NotifyListener mListener;

	public static final int APICSEQUENCE_ERR_LARGE_OBJECT = 0x15;
	public static final int MERR_APICSEQUENCE_USER_CANCEL = 0x16;
	public static final int MERR_APICSEQUENCE_NO_MOVING_OBJECT = 0x17;
	public static final int MERR_APICSEQUENCE_MULTIMOVING_OBJECT = 0x18;

	static {
		try {
			System.loadLibrary("arcsoft_magicshot_picmotion_T");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * These methods are called from mMSGCallback, so they run on the thread whose Looper
	 * mUIHandler was bound to, never directly on the thread that posted the message.
	 */
	public static interface NotifyListener {
		void onNotifyAutoResult(Bitmap bitmap);

		void onNotifyError(int error);

		void onNotifyProgress(int progress);
	}

	/**
	 * Any existing engine is released first so that a repeated init does not leave it allocated.
	 * native_init's return value is handed back as a status and is not stored as the address.
	 */
	public int init(int orientation) {
		mAsyncLock.acquireUninterruptibly();

		if (mPicMotionAddres != 0) {
			native_uninit(mPicMotionAddres);
			mPicMotionAddres = 0;
		}
		int res = native_init(orientation);
		mAsyncLock.release();
		return res;
	}

	public int uninit() {
		mAsyncLock.acquireUninterruptibly();
		int res = native_uninit(mPicMotionAddres);
		mPicMotionAddres = 0;
		// Queued result, error and progress messages are removed under the lock, after the last
		// native call that could post one, so the listener is not called for an engine torn down.
		mUIHandler.removeCallbacksAndMessages(null);
		mAsyncLock.release();
		return res;
	}

	/**
	 * requestCancelAuto takes the same lock, so while processFrame, processFrames or
	 * processFramesEX runs on another thread, the cancel request waits until that call returns.
	 */
	public int processFrame(byte[] yuv, int width, int height) {
		mAsyncLock.acquireUninterruptibly();

		int res = native_processFrame(mPicMotionAddres, yuv, width, height);
		mAsyncLock.release();
		return res;
	}

	public int requestCancelAuto() {
		mAsyncLock.acquireUninterruptibly();

		int res = native_requestCancelAuto(mPicMotionAddres);
		mAsyncLock.release();
		return res;
	}

	public int requestAutoResult() {
		mAsyncLock.acquireUninterruptibly();

		int res = native_requestAutoResult(mPicMotionAddres);
		mAsyncLock.release();
		return res;
	}

	public int setDumpDataChecked(boolean isDump, String dumpDataPath) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_setDumpDataChecked(mPicMotionAddres, isDump,
				dumpDataPath);
		mAsyncLock.release();
		return res;
	}

	public int setFileLog(String fileName) {
		mAsyncLock.acquireUninterruptibly();

		int res = native_setFileLog(mPicMotionAddres, fileName);
		mAsyncLock.release();
		return res;
	}

	/**
	 * The native call takes no engine address, so it does not depend on init, yet it still waits
	 * for the lock.
	 */
	public int setOpenLogChecked(boolean isOpen) {
		mAsyncLock.acquireUninterruptibly();

		int res = native_setOpenLogChecked(isOpen);
		mAsyncLock.release();
		return res;
	}

	/**
	 * Takes frame file paths, whereas processFramesEX takes a native buffer address and a frame
	 * count.
	 */
	public int processFrames(String[] yuvs, int width, int height) {
		mAsyncLock.acquireUninterruptibly();

		int res = native_processFrames(mPicMotionAddres, yuvs, width, height);
		mAsyncLock.release();
		return res;
	}

	public int processFramesEX(long address, int count) {
		mAsyncLock.acquireUninterruptibly();

		int res = native_processFramesEX(mPicMotionAddres, address, count);
		mAsyncLock.release();
		return res;
	}

	public int setPreprocessorData(long address, int count) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_setPreprocessorData(mPicMotionAddres, address, count);
		mAsyncLock.release();
		return res;
	}

	public int getBestImageIndex() {
		mAsyncLock.acquireUninterruptibly();

		int res = native_getBestImageIndex(mPicMotionAddres);
		mAsyncLock.release();
		return res;
	}

	/**
	 * An output holder passed to getBlurInfo; both fields keep their default 0 unless the native
	 * call writes them.
	 */
	public static class ReturnBlurInfo {
		public int mBlurSize;
		public int mBlurDegree;
	}

	public int getBlurInfo(ReturnBlurInfo blurInfo) {
		mAsyncLock.acquireUninterruptibly();

		int res = native_getBlurInfo(mPicMotionAddres, blurInfo);
		mAsyncLock.release();
		return res;
	}

	/**
	 * The new size and degree go in, and an image comes back through the ReturnBitmap holder
	 * alongside the status.
	 */
	public int updateBlurInfo(int blurSize, int blurDegree, ReturnBitmap result) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_updateBlurInfo(mPicMotionAddres, blurSize, blurDegree,
				result);
		mAsyncLock.release();
		return res;
	}

	public void setNotifyListener(NotifyListener listener) {
		mListener = listener;
	}

	/**
	 * The output holder shared by every call that yields an image. mBitmap stays null unless the
	 * native call sets it, so check both the status and the field.
	 */
	public static class ReturnBitmap {
		public Bitmap mBitmap = null;
	}

	public int getAutoResult(ReturnBitmap result) {
		mAsyncLock.acquireUninterruptibly();

		int res = native_getAutoResult(mPicMotionAddres, result);
		mAsyncLock.release();
		return res;
	}

	/**
	 * Values 0 to 3 name the four directions. Because the default is LEFT_TO_RIGHT, an untouched
	 * holder reads as a real direction, so check the status returned by getMotionDirection.
	 */
	public static class MotionDirection {
		public static final int PM_DIRECTION_LEFT_TO_RIGHT = 0;
		public static final int PM_DIRECTION_BOTTOM_TO_TOP = 1;
		public static final int PM_DIRECTION_RIGHT_TO_LEFT = 2;
		public static final int PM_DIRECTION_TOP_TO_BOTTOM = 3;

		public int mDirection = PM_DIRECTION_LEFT_TO_RIGHT;
	}

	public int getMotionDirection(MotionDirection direction) {
		mAsyncLock.acquireUninterruptibly();

		int res = native_getMotionDirection(mPicMotionAddres, direction);
		mAsyncLock.release();
		return res;
	}

	public static class ReturnThumbs {
		public Bitmap[] mThumbs;
	}

	/**
	 * width and height reach the native side as preWidth and preHeight, the requested thumbnail
	 * size.
	 */
	public int getCandidateThumbs(int width, int height, ReturnThumbs rtThumbs) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_getCandidateThumbs(mPicMotionAddres, width, height,
				rtThumbs);
		mAsyncLock.release();
		return res;
	}

	public static class ReturnSelect {
		/**
		 * Uses the same byte array form that applySelected takes back as newFlags.
		 */
		public byte[] mFlags;
	}

	public int getSelected(ReturnSelect rtSelected) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_getSelected(mPicMotionAddres, rtSelected);
		mAsyncLock.release();
		return res;
	}

	public static class ReturnMask {
		public byte[] mMask;
		public int mWidth;
		public int mHeight;
	}

	public int getObjectMask(int index, ReturnMask mask) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_getObjectMask(mPicMotionAddres, index, mask);
		mAsyncLock.release();
		return res;
	}

	/**
	 * maskMethod, the mask bytes and their width and height are forwarded unchanged, and the
	 * resulting image is returned through the holder.
	 */
	public int getResultImageByMask(int maskMethod, byte[] mask, int width,
			int height, ReturnBitmap bitmap) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_getResultImageByMask(mPicMotionAddres, maskMethod,
				mask, width, height, bitmap);
		mAsyncLock.release();
		return res;
	}

	/**
	 * Takes the same mask arguments as getResultImageByMask plus isAll, and returns the new mask
	 * image through newMaskBitmap.
	 */
	public int applyMask(int maskMethod, byte[] mask, int width, int height,
			boolean isAll, ReturnBitmap newMaskBitmap) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_applyMask(mPicMotionAddres, maskMethod, mask, width,
				height, isAll, newMaskBitmap);
		mAsyncLock.release();
		return res;
	}

	public int applySelected(byte[] newFlags, ReturnBitmap newMaskBitmap) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_applySelected(mPicMotionAddres, newFlags, newMaskBitmap);
		mAsyncLock.release();
		return res;
	}

	/**
	 * confirmEdit and cancelEdit take the same holder, so both end an edit by handing back a final
	 * image.
	 */
	public int confirmEdit(ReturnBitmap finalResult) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_confirmEdit(mPicMotionAddres, finalResult);
		mAsyncLock.release();
		return res;
	}

	public int cancelEdit(ReturnBitmap finalResult) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_cancelEdit(mPicMotionAddres, finalResult);
		mAsyncLock.release();
		return res;
	}

	public int setExifInfo(long nativeExifJPGBuff, long nativeExifJPGBuffSize) {
		mAsyncLock.acquireUninterruptibly();

		int res = native_setExifInfo(mPicMotionAddres, nativeExifJPGBuff,
				nativeExifJPGBuffSize);
		mAsyncLock.release();
		return res;
	}

	public int saveFile(String fileName) {
		mAsyncLock.acquireUninterruptibly();
		int res = native_saveFile(mPicMotionAddres, fileName);
		mAsyncLock.release();
		return res;
	}

	/**
	 * The listener is read when a message is delivered, not when it is posted. With no listener
	 * the callback returns false, so the message falls through to the plain Handler's empty
	 * handleMessage and is effectively dropped.
	 */
	private Handler.Callback mMSGCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ArcLog.i(tag, "handleMessage mListener =" + mListener);
			ArcLog.i(tag, "handleMessage msg.what =" + msg.what);
			if (mListener == null) {
				return false;
			}

			boolean handled = true;
			switch (msg.what) {
			// A result carries its Bitmap in obj, while error and progress messages carry their
			// value in arg1.
			case MSG_NOTIFY_RESULT:
				Bitmap bitmap = (Bitmap) msg.obj;
				mListener.onNotifyAutoResult(bitmap);
				break;
			case MSG_NOTIFY_ERROR:
				int errcode = msg.arg1;
				mListener.onNotifyError(errcode);
				break;
			case MSG_NOTIFY_PROGRESS:
				int percent = msg.arg1;
				mListener.onNotifyProgress(percent);
				break;
			// Returning false for an unknown what lets the Handler fall back to its own
			// handleMessage.
			default:
				handled = false;
				break;
			}

			return handled;
		}
	};

	/**
	 * Field initializers run in textual order, so mMSGCallback is already set when it is passed
	 * here. Handler(Callback) binds to the Looper of the constructing thread, so creating this
	 * object on a thread without a Looper throws.
	 */
	private Handler mUIHandler = new Handler(mMSGCallback);

	/**
	 * No shown Java code calls this. It only enqueues a message, so the listener never runs on the
	 * calling thread, and uninit can still remove the message before delivery.
	 */
	private void onNotifyAutoResult(Bitmap bitmap) {

		ArcLog.e(tag, "onNotifyAutoResult mUIHandler " + mUIHandler);
		Message msg = mUIHandler.obtainMessage(MSG_NOTIFY_RESULT);
		msg.obj = bitmap;

		ArcLog.e(tag, "onNotifyAutoResult bitmap  " + bitmap);
		ArcLog.e(tag, "onNotifyAutoResult message  " + msg);

		mUIHandler.sendMessage(msg);
	}

	private void onNotifyError(int error) {
		ArcLog.i(tag, " onNotifyError error");
		Message msg = mUIHandler.obtainMessage(MSG_NOTIFY_ERROR);
		msg.arg1 = error;
		mUIHandler.sendMessage(msg);
	}

	/**
	 * obtainMessage takes a pooled Message already targeted at mUIHandler, and the percent travels
	 * in arg1.
	 */
	private void onNotifyProgress(int progress) {
		ArcLog.i(tag, " onNotifyProgress");
		Message msg = mUIHandler.obtainMessage(MSG_NOTIFY_PROGRESS);
		msg.arg1 = progress;
		mUIHandler.sendMessage(msg);
	}

	/**
	 * Every native method here except native_init and native_setOpenLogChecked takes the engine
	 * address as its first argument.
	 */
	private native int native_applyMask(long address, int maskMethod,
			byte[] mask, int width, int height, boolean isAll,
			ReturnBitmap newMaskBitmap);

	private native int native_applySelected(long address, byte[] newFlags,
			ReturnBitmap result);

	private native int native_cancelEdit(long address, ReturnBitmap result);

	private native int native_confirmEdit(long address, ReturnBitmap result);

	private native int native_getAutoResult(long address, ReturnBitmap result);

	private native int native_getBestImageIndex(long address);

	private native int native_getBlurInfo(long address, ReturnBlurInfo blurInfo);

	private native int native_getCandidateThumbs(long address, int preWidth,
			int preHeight, ReturnThumbs rtThumbs);

	private native int native_getMotionDirection(long address,
			MotionDirection direction);

	private native int native_getObjectMask(long address, int index,
			ReturnMask rtMask);

	private native int native_getResultImageByMask(long address, int maskMethod,
			byte[] mask, int width, int height, ReturnBitmap result);

	private native int native_getSelected(long address, ReturnSelect rtSelected);

	/**
	 * The orientation passed to init arrives here as rotation.
	 */
	private native int native_init(int rotation);

	private native int native_processFrame(long address, byte[] data,
			int width, int height);

	private native int native_processFrames(long address, String[] NV21DataPaths,
			int width, int height);

	private native int native_processFramesEX(long address, long inputAds,
			int length);

	private native int native_requestAutoResult(long address);

	private native int native_requestCancelAuto(long address);

	private native int native_saveFile(long address, String fileName);

	private native int native_setExifInfo(long address,
			long nativeExifJPGBuff, long nativeExifJPGBuffSize);

	private native int native_setDumpDataChecked(long address,
			boolean isDumpData, String path);

	private native int native_setFileLog(long address, String fileName);

	private native int native_setOpenLogChecked(boolean isOpen);

	private native int native_setPreprocessorData(long address, long inputAds,
			int length);

	private native int native_uninit(long address);

	private native int native_updateBlurInfo(long address, int blurSize,
			int blurDegree, ReturnBitmap result);
}
