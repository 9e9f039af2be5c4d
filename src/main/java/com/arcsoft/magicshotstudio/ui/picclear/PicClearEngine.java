/*
 * Wraps one native ArcPiClear engine for the picture-clearing screen. initPiclearEngine configures
 * it, and processImage then decodes each file. After decoding, processImage calls the
 * ProcessListener's getProcessResult on the calling thread and posts PROCESS_IMG_FINISH to a
 * Handler, which calls onProcessImgFinish on the thread that created the engine. The remaining
 * methods pass calls straight to the engine: they fetch mark images, object rectangles and
 * bitmaps, the result and the crop size, save the image, and release the engine.
 */
package com.arcsoft.magicshotstudio.ui.picclear;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.arcsoft.magicshotstudio.jni.picclear.ArcPiClear;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.MSize;

import java.util.ArrayList;

public class PicClearEngine implements APP_Constant{

	/** Image processing completed */
	private static final int PROCESS_IMG_FINISH          = 2;
    private static final String TAG                      = "ArcPicClearEngine";

	/** Get processing result */
	private static final int PROCESS_IMG_GETRESULT       = 3;
	/**
	 * One native engine per wrapper; every public method delegates to it.
	 */
	private ArcPiClear mPiclear                           = new ArcPiClear();

	/**
	 * Must be set through setProcessListener before processImage runs or the Handler gets a
	 * message, because both call it without a null check.
	 */
	private ProcessListener mProcessListener = null;

	public static final int HANDLER_BASIC = 0x1;

	public void setProcessListener (ProcessListener Listener)
	{
		mProcessListener = Listener;
	}

	/**
	 * Configures the engine in a fixed order: init, raw-data input, frame count, photo size,
	 * mark-image size, then mode. Each step is timed and logged. The caller's markImageSize object
	 * is modified.
	 */
	public void initPiclearEngine(int nPhotoNum, int processMode,MSize savedImageSize,MSize markImageSize)
	{
		ArcLog.e(TAG, "initPiclearEngine in ");
		long initPiclearEnginetime = System.currentTimeMillis();
		long time = System.currentTimeMillis();
		mPiclear.ArcPiClear_Init();
		ArcLog.e(TAG,  "mPiclear.ArcPiClear_Init() cost time is " + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
		mPiclear.set_UseRawData(true);
		//Set the photographic image frame count
		mPiclear.ArcPiClear_SetPhotoCount(nPhotoNum);
		ArcLog.e(TAG,  "mPiclear.ArcPiClear_SetPhotoCount() cost time is " + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
		mPiclear.ArcPiClear_SetPhotoSize(savedImageSize.width, savedImageSize.height);
		ArcLog.e(TAG,  "mPiclear.ArcPiClear_SetPhotoSize() cost time is " + (System.currentTimeMillis() - time));
        time = System.currentTimeMillis();
        //The mark image height is adjusted to keep the real image's aspect ratio
        markImageSize.height = (int)(((double)savedImageSize.height/((double)savedImageSize.width))*markImageSize.width);
        mPiclear.ArcPiClear_SetMarkImageSize(markImageSize.width,markImageSize.height);
        ArcLog.e(TAG,  "mPiclear.ArcPiClear_SetMarkImageSize() cost time is " + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
		//Set the mode used for processing
		mPiclear.ArcPiClear_SetMode(processMode);
        ArcLog.e(TAG,  "mPiclear.ArcPiClear_SetMode() cost time is " + (System.currentTimeMillis() - time));
        ArcLog.e(TAG,  "initPiclearEngine cost time is " + (System.currentTimeMillis() - initPiclearEnginetime));

	}

    public void setExifInfo(long arg_Exif,long nFileLength){
        mPiclear.setExifInfo(arg_Exif, nFileLength);
    }

    public int setPreprocessorData(long bufferEncoded,int stride){
        return mPiclear.setPreprocessorData(bufferEncoded, stride);
    }

	/**
	 * Releases the native engine; unInit simply forwards here.
	 */
	public void unInitPiclearEngine() {
		if (mPiclear != null) {
			mPiclear.ArcPiClear_UnInit();
		}
	}

	public ArcPiClear getArcPiClear() {
		return mPiclear;
	}

	/**
	 * Returns {width, height} of the crop size the engine reports, querying the engine once for
	 * each value.
	 */
	public int[] getRealImageSize()
	{
		int[] RealImageSize = new int[2];
		RealImageSize[0] = mPiclear.ArcPiClear_GetCropImageSize().width;
		RealImageSize[1] = mPiclear.ArcPiClear_GetCropImageSize().height;
		return RealImageSize;
	}

		public byte[] getResult(){
			return mPiclear.ArcPiClear_GetResult();
		}


	/*
	 * @param file name list after this call ,engine will begin processing
	 */
	public void processImage(ArrayList<String> files){
		String fileName;
		long ImageProcesstime = System.currentTimeMillis();
		// Files are decoded in list order. A null entry or a nonzero return is only logged, so one
		// bad file does not stop the rest.
		for (String file : files) {
			ArcLog.d(TAG, "file path = " + file);
			fileName = file;
			if (fileName != null) {

				int ret = mPiclear.ArcPiClear_ImageProcess(fileName);//decode data
				if (ret != 0) {
					ArcLog.e(TAG,
							"error in ArcPiClear_ImageProcess() : " + fileName);
				}
			} else {
				ArcLog.e(TAG, "read file failed");
			}
		}
		ArcLog.e(TAG, "cost_time decode time = " + (System.currentTimeMillis()-ImageProcesstime));
		// Runs on the caller's thread right after decoding, so the listener fetches results before
		// the finish message is even queued.
		mProcessListener.getProcessResult();//Get front and back results
		// The finish message is posted while holding LOCK_OBJ2, so the post is serialized with
		// other code that synchronizes on that lock.
		synchronized (LOCK_OBJ2) {
			mHandler.sendEmptyMessage(PROCESS_IMG_FINISH);//Processing completed
		}
	}

	public void set_NV21(long jpegbuffer,int[] nOrientation,int jpegsize){
		mPiclear.set_NV21(jpegbuffer,nOrientation, jpegsize);
	}

	public Bitmap getMarkImage()
	{
		return mPiclear.ArcPiClear_GetMarkImage();
	}

    public Bitmap getFirstImage()
    {
        return mPiclear.ArcPiClear_GetFirstImage();
    }

	public byte[] getNoMarkImage()
	{
		return mPiclear.ArcPiClear_GetNoMaskImage();
	}

    public Bitmap getProcessObjectInMarkImage(int xAxis,int yAxis)
    {
        return mPiclear.ArcPiClear_ProcessObjectInMarkImage(xAxis,yAxis);
    }

	public Bitmap getProcessObjectInMarkImage_ByRect(int nObjectIndex)
	{
		return mPiclear.ArcPiClear_ProcessObjectInMarkImage_ByRect(nObjectIndex);
	}

    public int getProcessResult(){
        return mPiclear.ArcPiClear_GetProcessResult();
    }

	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * the engine. onProcessImgFinish therefore runs there even when processImage runs on a worker
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Performs the same two steps as the end of processImage, but on the Handler thread,
			// with the finish delivered as a separate later message.
			case PROCESS_IMG_GETRESULT: {
				mProcessListener.getProcessResult();//Get front and back results
				mHandler.sendEmptyMessage(PROCESS_IMG_FINISH);//Processing completed
				break;
			}
			case PROCESS_IMG_FINISH:
				mProcessListener.onProcessImgFinish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Manually delete the preparatory work of the object
	 */
	public Bitmap ProcessManualObjectInMarkImage(byte[] pGrey8,int nFlag_)
	{
		return mPiclear.ArcPiClear_ProcessManualObjectInMarkImage(pGrey8, nFlag_);
	}

	public void unInit()
	{
		unInitPiclearEngine();
	}

	public int set_LogFileName(String szFilename)
	{
		return mPiclear.set_LogFileName(szFilename);
	}

	public int set_LogOpen(boolean bFlag)
	{
		return mPiclear.set_LogOpen(bFlag);
	}

	/**
	 * Get moving target information (List)
	 */
	public Rect[] getMaskRect()
	{
		if (mPiclear != null) {
			// The engine returns an untyped array that is cast to Rect[]; a different runtime type
			// would throw ClassCastException here.
			return (Rect[]) mPiclear.ArcPiClear_GetObjectArea();
		} else {
			return null;
		}
	}

	/**
	 * Get Moving target picture
	 */
	public Bitmap[] getMovingObjBitmap()
	{
		if (mPiclear != null) {
			return (Bitmap[]) mPiclear.ArcPiClear_GetMovingObjectBitmaps();
		} else {
			return null;
		}
	}

	public int ArcPiClear_SaveImage(String szSaveFilePath, int[] pResIndex)
	{
		// Returns 0 without saving when there is no engine; otherwise returns the native result
		// code.
		return mPiclear != null ? mPiclear.ArcPiClear_SaveImage(szSaveFilePath, pResIndex) : 0;
	}

}
