/*
 * Wraps a native engine held through an int handle that init stores and every later wrapper
 * passes, until uninit zeroes it. Each public engine call takes the one-permit mAsyncLock, so
 * calls from different threads run one at a time. Results, errors and progress go through the
 * private onNotify* methods, which post messages to a Handler made in the constructor. Its
 * callback then calls the NotifyListener on that Handler's thread. Output comes back through small
 * holder objects such as ReturnBitmap, ReturnThumbs and ReturnMask.
 */
package com.arcsoft.magicshotstudio.jni.drama;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.arcsoft.magicshotstudio.utils.ArcLog;

import java.util.concurrent.Semaphore;

public class ActionEngine_JNI {
	/**
	 * These are Message what codes: the onNotify* methods post them, and mMSGCallback maps each
	 * one to a single NotifyListener method.
	 */
	static final int MSG_NOTIFY_RESULT = 0;
	static final int MSG_NOTIFY_ERROR = 1;
	static final int MSG_NOTIFY_PROGRESS = 2;

	private static final String tag = ActionEngine_JNI.class.getSimpleName();
    public static final int APICSEQUENCE_ERR_LARGE_OBJECT = 21;//对象比较大
    public static final int MERR_APICSEQUENCE_USER_CANCEL = 22;//用户手动停止拍摄过程
    public static final int MERR_APICSEQUENCE_NO_MOVING_OBJECT = 23;//没有动态对象
    public static final int MERR_APICSEQUENCE_MULTIMOVING_OBJECT = 24;//多个动态对象
    
	static {
		try {
			System.loadLibrary("arcsoft_magicshot_drama_T");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Native engine handle: it is 0 until init and after uninit, and it is read and written only
	 * while mAsyncLock is held.
	 */
	private int mJNIEngine = 0;
	/**
	 * With one permit, each wrapper's native call waits for any other call in progress.
	 * setNotifyListener does not take it.
	 */
	private Semaphore mAsyncLock = new Semaphore(1);

	/**
	 * mMSGCallback reads it on the Handler's thread, while setNotifyListener writes it without the
	 * lock.
	 */
	private NotifyListener mListener;

	private Handler mUIHandler = null;

	private Handler.Callback mMSGCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ArcLog.i(tag,"handleMessage mListener =" + mListener);
			ArcLog.i(tag,"handleMessage msg.what =" + msg.what);
			
			
			// Returning false, here or for an unknown code, makes the Handler fall back to its own
			// handleMessage. A plain Handler leaves that empty, so the message is dropped.
			if (mListener == null)
			{
				return false;
			}
			boolean handled = true;
			switch (msg.what) {
			case MSG_NOTIFY_RESULT:
				// obj is the Bitmap that onNotifyAutoResult attached.
				Bitmap bitmap = (Bitmap) msg.obj;
				mListener.onNotifyAutoResult(bitmap);
				break;
			case MSG_NOTIFY_ERROR:
				// arg1 carries the value set by onNotifyError, and in the next case the value set
				// by onNotifyProgress.
				int error = msg.arg1;
				mListener.onNotifyError(error);
				break;
			case MSG_NOTIFY_PROGRESS:
				int progress = msg.arg1;
				mListener.onNotifyProgress(progress);
				break;
			default:
				handled = false;
			}
			return handled;
		}
	};

	public ActionEngine_JNI() {
		// Handler(Callback) binds to the Looper of the constructing thread, so this object must be
		// built on a thread that has a Looper, such as the main thread, or this line throws.
		// Listener calls then run on that thread.
		mUIHandler = new Handler(mMSGCallback);
	}
	
	public int init(int orientation) {
		mAsyncLock.acquireUninterruptibly();
		mJNIEngine = native_init(orientation);
		mAsyncLock.release();
		// Always returns 0, whatever native_init gave; the handle is kept only in mJNIEngine.
		return 0;
	}

	public int uninit() {
		int resUninit = 0;
		mAsyncLock.acquireUninterruptibly();
		resUninit = native_uninit(mJNIEngine);
		// The handle is zeroed before the lock is released, so a wrapper that was waiting passes 0
		// instead of the released handle.
		mJNIEngine = 0;
		// Clears queued result, error and progress messages under the lock, after the last
		// native call that could post one, so none arrives for the released engine.
		mUIHandler.removeCallbacksAndMessages(null);
		mAsyncLock.release();
		return resUninit;
	}

	/**
	 * Takes one NV21 frame as a byte array with its width and height, and blocks until no other
	 * wrapper call is running.
	 */
	public int processFrame(byte[] NV21Data, int width, int height) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_processFrame(mJNIEngine, NV21Data, width, height);
		mAsyncLock.release();
		return res;
	}

	public int requestCancelAuto() {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_requestCancelAuto(mJNIEngine);
		mAsyncLock.release();
		return res;
	}

	public int requestAutoResult() {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_requestAutoResult(mJNIEngine);
		mAsyncLock.release();
		return res;
	}

	public int setDumpDataChecked(boolean isDump, String dumpDataPath) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_setDumpDataChecked(mJNIEngine, isDump, dumpDataPath);
		mAsyncLock.release();
		return res;
	}

	public int setFileLog(String fileName) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_setFileLog(mJNIEngine, fileName);
		mAsyncLock.release();
		return res;
	}

	public int setOpenLogChecked(boolean isOpen) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_setOpenLogChecked(mJNIEngine, isOpen);
		mAsyncLock.release();
		return res;
	}

	/**
	 * Like processFrame, but the frames are named by file paths instead of passed as bytes.
	 */
	public int processFrames(String[] NV21DataPath, int width, int height) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_processFrames(mJNIEngine, NV21DataPath, width, height);
		mAsyncLock.release();
		return res;
	}

	/**
	 * Passes a native memory address as a long together with a count.
	 */
	public int processFramesEX(long address, int count) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_processFramesEX(mJNIEngine, address, count);
		mAsyncLock.release();
		return res;

	}

	public int setPreprocessorData(long address, int count) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_setPreprocessorData(mJNIEngine, address, count);
		mAsyncLock.release();
		return res;
	}

	/**
	 * Not under the lock; a change applies to the next message the Handler dispatches.
	 */
	public void setNotifyListener(NotifyListener listener) {
		mListener = listener;
	}

	/**
	 * result is a holder, so native code can place an output bitmap in result.mBitmap; the edit
	 * calls below use the same pattern.
	 */
	public int getAutoResult(ReturnBitmap result) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_getAutoResult(mJNIEngine, result);
		mAsyncLock.release();
		return res;
	}

	/**
	 * direction starts at LETF_TO_RIGHT, so that value remains if native code does not write
	 * mDirection.
	 */
	public int getMotionDirection(MotionDirection direction) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_getMotionDirection(mJNIEngine, direction);
		mAsyncLock.release();
		return res;
	}

	/**
	 * thumbWidth and thumbHeight give the thumbnail size, and rtThumbs.mThumbs is the holder field
	 * for the thumbnails.
	 */
	public int getCandidateThumbs(int thumbWidth, int thumbHeight,
			ReturnThumbs rtThumbs) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_getCandidateThumbs(mJNIEngine, thumbWidth, thumbHeight,
				rtThumbs);
		mAsyncLock.release();
		return res;
	}

	public int getSelected(ReturnSelect rtSelected) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_getSelected(mJNIEngine, rtSelected);
		mAsyncLock.release();
		return res;
	}

	/**
	 * returnMask holds the mask bytes together with their width and height.
	 */
	public int getObjectMask(int objectIndex, ReturnMask returnMask) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_getObjectMask(mJNIEngine, objectIndex, returnMask);
		mAsyncLock.release();
		return res;
	}

	public int getResultImageByMask(int maskIndex, byte[] pMask, int maskWidth,
			int maskHeight, ReturnBitmap result) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_getResultImageByMask(mJNIEngine, maskIndex, pMask,
				maskWidth, maskHeight, result);
		mAsyncLock.release();
		return res;
	}

	/**
	 * isAdd is passed through unchanged, along with the mask and its size.
	 */
	public int applyMask(int index, byte[] mask, int width, int height,
			boolean isAdd, ReturnBitmap result) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_applyMask(mJNIEngine, index, mask, width, height, isAdd,
				result);
		mAsyncLock.release();
		return res;
	}

	public int applySelected(byte[] selectFlags, ReturnBitmap result) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_applySelected(mJNIEngine, selectFlags, result);
		mAsyncLock.release();
		return res;
	}

	public int confirmEdit(ReturnBitmap result) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_confirmEdit(mJNIEngine, result);
		mAsyncLock.release();
		return res;
	}

	public int cancelEdit(ReturnBitmap result) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_cancelEdit(mJNIEngine, result);
		mAsyncLock.release();
		return res;
	}

	public int setExifInfo(long nativeExifJPGBuff, long nativeExifJPGBuffSize) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_setExifInfo(mJNIEngine, nativeExifJPGBuff,
				nativeExifJPGBuffSize);
		mAsyncLock.release();
		return res;
	}

	public int saveFile(String savePath) {
		int res = 0;
		mAsyncLock.acquireUninterruptibly();
		res = native_saveFile(mJNIEngine, savePath);
		mAsyncLock.release();
		return res;
	}

	// Called from native code; forwards the result to the UI thread.
	private void onNotifyAutoResult(Bitmap bitmap) {
		ArcLog.e(tag,"onNotifyAutoResult mUIHandler "+ mUIHandler);
		// obtainMessage ties the message to mUIHandler, so sendMessage only queues it and returns;
		// the listener runs later on the Handler's thread.
		Message message = mUIHandler.obtainMessage(MSG_NOTIFY_RESULT);
		message.obj = bitmap;
		ArcLog.e(tag,"onNotifyAutoResult bitmap  "+ bitmap);
		ArcLog.e(tag,"onNotifyAutoResult message  "+ message);
		
		mUIHandler.sendMessage(message);
	}

	private void onNotifyError(int error) {
		ArcLog.i(tag," onNotifyError error");
		// Follows the same path as the result, with arg1 carrying the error code to onNotifyError.
		Message message = mUIHandler.obtainMessage(MSG_NOTIFY_ERROR);
		message.arg1 = error;
		mUIHandler.sendMessage(message);
	}

	private void onNotifyProgress(int progress) {
		ArcLog.i(tag," onNotifyProgress");
		// Progress takes the same route, carried in arg1.
		Message message = mUIHandler.obtainMessage(MSG_NOTIFY_PROGRESS);
		message.arg1 = progress;
		mUIHandler.sendMessage(message);
	}

	/**
	 * Its methods run through mMSGCallback on the thread that constructed this object.
	 */
	public interface NotifyListener {
		public void onNotifyAutoResult(Bitmap bitmap);

		public void onNotifyError(int error);

		public void onNotifyProgress(int progress);
	}

	/**
	 * Every native method except native_init takes the engine handle as its first argument.
	 */
	private native int native_init(int orientation);

	private native int native_uninit(int pactiveCaptureEngine);

	private native int native_processFrame(int pactiveCaptureEngine,
			byte[] NV21Data, int width, int height);

	private native int native_requestAutoResult(int pactiveCaptureEngine);

	private native int native_requestCancelAuto(int pactiveCaptureEngine);

	private native int native_setDumpDataChecked(int pactiveCaptureEngine,
			boolean isDump, String dumpDataPath);

	private native int native_setFileLog(int pactiveCaptureEngine,
			String fileName);

	private native int native_setOpenLogChecked(int pactiveCaptureEngine,
			boolean isOpen);

	private native int native_processFrames(int pactiveCaptureEngine,
			String[] NV21DataPath, int width, int height);

	private native int native_processFramesEX(int pactiveCaptureEngine,
			long address, int count);

	private native int native_setPreprocessorData(int pactiveCaptureEngine,
			long address, int count);

	private native int native_getAutoResult(int engine, ReturnBitmap result);

	private native int native_getMotionDirection(int engine,
			MotionDirection direction);

	private native int native_getCandidateThumbs(int engine, int thumbWidth,
			int thumbHeight, ReturnThumbs rtThumbs);

	private native int native_getSelected(int engine, ReturnSelect rtSelected);

	private native int native_getObjectMask(int engine, int objectIndex,
			ReturnMask returnMask);

	private native int native_getResultImageByMask(int engine, int maskIndex,
			byte[] mask, int maskWidth, int maskHeight, ReturnBitmap result);

	private native int native_applyMask(int engine, int index, byte[] mask,
			int width, int height, boolean isAdd, ReturnBitmap result);

	private native int native_applySelected(int engine, byte[] selectFlags,
			ReturnBitmap result);

	private native int native_confirmEdit(int engine, ReturnBitmap result);

	private native int native_cancelEdit(int engine, ReturnBitmap result);

	private native int native_setExifInfo(int engine, long exifBuff,
			long exifBuffSize);

	private native int native_saveFile(int engine, String savePath);

    
	/**
	 * Holder for the motion direction; the two constants are the named values for mDirection.
	 */
	public static class MotionDirection {
		public static final int RIGHT_TO_LETF = 0;
		public static final int LETF_TO_RIGHT = 1;
		public int mDirection = LETF_TO_RIGHT;
	}

	public static class ReturnThumbs {
		public Bitmap[] mThumbs = null;
	}

	public static class ReturnSelect {
		public byte[] mFlags = null;
	}

	/**
	 * Holder for a mask and its dimensions; the mask starts null and both sizes start at 0.
	 */
	public static class ReturnMask {
		public byte[] mMask = null;
		public int mWidth = 0;
		public int mHeight = 0;
	}

	public static class ReturnBitmap {
		public Bitmap mBitmap = null;
	}
}
