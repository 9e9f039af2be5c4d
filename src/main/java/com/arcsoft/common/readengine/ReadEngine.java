/*
 * Java front end to a native image-reading engine. Each public init method ends any earlier
 * session, makes a fresh ReadHandler, registers it with initHandler, and then passes it to a
 * native init call. That call also gets the source (file paths, byte arrays or SEF buffers) and
 * the size limits. Reads, bitmap fetches, log writes and unInitEngine all reuse the ReadHandler
 * held in mHandler, so an init call must come first. Pixel formats travel as long codes that the
 * MPAF_* helpers build from bit fields. Progress and first-bitmap notices reach the NotifyListener
 * through a Handler.
 */
package com.arcsoft.common.readengine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

public class ReadEngine {

	private final String TAG = "ReadEngine";

	private ReadHandler mHandler = null;

	/**
	 * The family sits in bits 28-31. Each value fits in a positive int, so the int shift cannot
	 * turn negative before it widens to long.
	 */
	public static final long MPAF_RGB_BASE = (0x1 << 28);
	public static final long MPAF_RGBA_BASE = (0x3 << 28);
	public static final long MPAF_YUV_BASE = (0x5 << 28);
	public static final long MPAF_OTHERS = (0x7 << 28);

	/**
	 * Single flags: bit 12 marks BGR channel order and bit 11 marks planar YUV. Bits 24-27 hold
	 * the pixel size.
	 */
	public static final long MPAF_BGR = (0x1 << 12);
	public static final long MPAF_YUV_PLANAR = (0x1 << 11);
	public static final long MPAF_16BITS = (0x5 << 24);
	public static final long MPAF_32BITS = (0x7 << 24);

	//YUV format
	public static final long MPAF_I420=(MPAF_YUV_BASE|MPAF_YUV_PLANAR|MPAF_MAKE_H(2)|MPAF_MAKE_V(2) );
	/**
	 * MAKE_H(1) is 0 and MAKE_V(2) is 1, so I422V = 0x50000000|0x800|0x1 = 0x50000801. I420 above
	 * has both factors at 2, which gives 0x50000811.
	 */
	public static final long MPAF_I422V=(MPAF_YUV_BASE|MPAF_YUV_PLANAR|MPAF_MAKE_H(1)|MPAF_MAKE_V(2) );
	public static final long MPAF_I422H=(MPAF_YUV_BASE|MPAF_YUV_PLANAR|MPAF_MAKE_H(2)|MPAF_MAKE_V(1) );
	public static final long MPAF_I444=(MPAF_YUV_BASE|MPAF_YUV_PLANAR|MPAF_MAKE_H(1)|MPAF_MAKE_V(1) );

	/*
	 * RGB format
	 */
	public static final long MPAF_RGB16_R5G6B5 = (MPAF_RGB_BASE|MPAF_16BITS|MPAF_MAKE_R(5)|MPAF_MAKE_G(6)|MPAF_MAKE_B(5)); 
	/**
	 * MAKE_R, MAKE_G and MAKE_B(8) each store 7, so this is 0x37000777. R5G6B5 above works out to
	 * 0x15000454.
	 */
	public static final long MPAF_RGB32_A8R8G8B8 = (MPAF_RGBA_BASE|MPAF_32BITS|MPAF_MAKE_R(8)|MPAF_MAKE_G(8)|MPAF_MAKE_B(8)); 
	/**
	 * Identical to A8R8G8B8 except for the added BGR bit: 0x37001777.
	 */
	public static final long MPAF_RGB32_B8G8R8A8 = (MPAF_RGB32_A8R8G8B8|MPAF_BGR);

	public final static long MPAF_OTHERS_NV21=MPAF_OTHERS|0x02;
	public final static long MPAF_OTHERS_NV12=MPAF_OTHERS|0x03;

	/**
	 * The subsampling factor is stored minus one, so a factor of 1 adds nothing and a factor of 2
	 * adds 0x10.
	 */
	public static long MPAF_MAKE_H(int n)
	{
		return (n-1)<<4;
	}

	public static long MPAF_MAKE_V(int n)
	{
		return (n-1)<<0;
	}

	/**
	 * Channel depths are stored minus one in 4-bit fields: red in bits 8-11, green in 4-7, blue in
	 * 0-3.
	 */
	public static long MPAF_MAKE_R(int r)
	{
		return (r-1)<<(8+0);
	}

	public static long MPAF_MAKE_G(int g)
	{
		return (g-1)<<(4+0);
	}

	public static long MPAF_MAKE_B(int b)
	{
		return (b-1)<<(0+0);
	}

	public native long copyMemoryFromData(byte[] bytes);

	public native int releaseCopyMemory(long nAddress);

	private NotifyListener mListener;
	private final static int MSG_NOTIFY_PROGRESS = 1;
	private final static int MSG_NOTIFY_FIRSTBITMAP = 2;
	/**
	 * Returns false when no listener is set or the code is unknown, so notices posted before
	 * setNotifyListener are dropped.
	 */
	private Handler.Callback mMSGCallback = new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			if(mListener == null)
				return false;
			boolean bRet = true;
			switch(msg.what){
			case MSG_NOTIFY_PROGRESS:
				int nProgress = msg.arg1;
				mListener.onNotifyProgress(nProgress);
				break;
			case MSG_NOTIFY_FIRSTBITMAP:
				Bitmap bitmap = (Bitmap)msg.obj;
				mListener.onFirstPicture(bitmap);
				break;
			default:
				bRet = false;
				break;
			}
			return bRet;
		}

	};

	/**
	 * The no-Looper constructor binds to the Looper of the thread that constructs ReadEngine.
	 * Without a Looper on that thread, construction throws.
	 */
	private Handler mUIHandler = new Handler(mMSGCallback);

	private void onNotifyProgress(int nProgress){
		Message m = mUIHandler.obtainMessage(MSG_NOTIFY_PROGRESS);
		m.arg1 = nProgress;
		mUIHandler.sendMessage(m);
	}

	/**
	 * Goes to the front of the queue so the first bitmap reaches the listener ahead of any queued
	 * progress messages.
	 */
	private void onFirstBitmap(Bitmap bm){
		Message m = mUIHandler.obtainMessage(MSG_NOTIFY_FIRSTBITMAP);
		m.obj = bm;
		mUIHandler.sendMessageAtFrontOfQueue(m);
	}

	public void setNotifyListener(NotifyListener listener) {
		mListener = listener;
	}

	public interface NotifyListener{
		public void onNotifyProgress(int progress);  //receive the native information of unpack the sef file.
		public void onFirstPicture(Bitmap bitmap); //receive the native information of the first bitmap.
	}

	public static class SEFBUFFR{
		public int nativeBuff = 0;
		public int nLength = 0;
		public boolean bNeedDecode;
		public int nSEFType = -1;
	}

	public static class SEFBUFF_ARRAY{
		SEFBUFFR[] mBuffs = null;

		public SEFBUFF_ARRAY(SEFBUFFR[] buffs){
			mBuffs = buffs;
		}
	}

	/**
	 * Holder passed into getBitmapFromMemoryByIndex, whose mBitmap field the callee can fill
	 * alongside the int status.
	 */
	public static class ReturnBitmap{
		public Bitmap mBitmap;
	}

	//init handler
	private native int initHandler(ReadHandler handler);
	//unInit handler
	private native int unInitHandler(ReadHandler handler);
	//init engine by SEF buff array
	private native int initEngineFromSEF(ReadHandler handler, SEFBUFF_ARRAY sefData,boolean imgDecode, int maxSize,int maxWidth,int maxHeight,long rawFmt, boolean bCopyMemory);
	//init engine by SEF path array
	private native int initEngine(ReadHandler handler, String[] filePath, boolean imgDecode, int maxSize,int maxWidth,int maxHeight,long rawFmt);
	//init engine by data
	private native int initEngineFromData(ReadHandler handler, byte[][] data, boolean imgDecode, int maxSize,int maxWidth,int maxHeight,long rawFmt, boolean bCopyMemory);
	//write log to file
	private native int writeLogToFilePath(ReadHandler handler, String path);
	//Set open log flag
	public native int setOpenLog(boolean bOpen);
	//read to memory
	private native long readToMemory(ReadHandler handler);
	//blur bitmap
	public native int functionToBlur(Bitmap bitmapout,Bitmap bitmapin, int radius);
	//obtain bitmap from memory by index
	private native int getBitmapFromMemoryByIndex(ReadHandler handler, int nIndex, int maxWidth,int maxHeight,long rawFmt,ReturnBitmap bitmap);
	//uninit engine 
	private native int unInitEngine(ReadHandler handler);

	/**
	 * The old session is released first, and the new handler is registered before the native init
	 * sees it. The three init methods differ only in their source argument.
	 */
	public int initEngine(String[] filePath, boolean imgDecode, int maxSize,int maxWidth,int maxHeight,long rawFmt){
		if(mHandler != null)
			unInitEngine();
		mHandler = new ReadHandler();
		initHandler(mHandler);

		return initEngine(mHandler, filePath, imgDecode, maxSize, maxWidth, maxHeight, rawFmt);
	}

	public int initEngineFromData(byte[][] data, boolean imgDecode, int maxSize,int maxWidth,int maxHeight,long rawFmt,boolean bCopyMemory){
		if(mHandler != null)
			unInitEngine();
		mHandler = new ReadHandler();
		initHandler(mHandler);

		return initEngineFromData(mHandler, data, imgDecode, maxSize, maxWidth, maxHeight, rawFmt, bCopyMemory);
	}

	public int initEngineFromSEF(SEFBUFF_ARRAY sefBuffs,boolean imgDecode, int maxSize,int maxWidth,int maxHeight,long rawFmt,boolean bCopyMemory){
		if(mHandler != null)
			unInitEngine();
		mHandler = new ReadHandler();
		initHandler(mHandler);

		return initEngineFromSEF(mHandler, sefBuffs, imgDecode, maxSize, maxWidth, maxHeight, rawFmt, bCopyMemory);

	}

	/**
	 * Passes whatever mHandler holds, which is null before any init and after unInitEngine.
	 */
	public long readToMemory(){
		return readToMemory(mHandler);
	}

	public int getBitmapFromMemoryByIndex(int nIndex, int maxWidth,int maxHeight, long rawFmt,ReturnBitmap bitmap){
		return getBitmapFromMemoryByIndex(mHandler, nIndex, maxWidth, maxHeight, rawFmt, bitmap);
	}

	/**
	 * Returns -1 with no session. Otherwise it tears down the engine before its handler and zeroes
	 * the handler's address so any kept reference reads 0.
	 */
	public int unInitEngine(){
		int nReturn = -1;
		if(mHandler != null){
			nReturn = unInitEngine(mHandler);
			unInitHandler(mHandler);
			mHandler.setmHandlerAddress(0);
		}
		mHandler = null;
		return nReturn;
	}

	public int writeLogToFilePath(String path){
		return writeLogToFilePath(mHandler, path);
	}

}
