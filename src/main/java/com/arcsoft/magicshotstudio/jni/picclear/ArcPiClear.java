/*
 * Wraps a native object-removal engine loaded from a shared library. Configuration, processing and
 * save requests are forwarded to private native methods, and their Object returns are cast to
 * Bitmap. Results are not returned by the processing call: the private On... methods store marks,
 * moving-object bitmaps, the result code, the reference index and progress in fields, and the
 * matching getters read those fields back. A progress update also posts a message to the handler
 * set through ArcPiClear_SetProgressHandler.
 */
package com.arcsoft.magicshotstudio.jni.picclear;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;

import com.arcsoft.magicshotstudio.utils.MSize;

public class ArcPiClear {

	private static final String TAG = "ARCJNI_PICLEAR";
	
	/**
	 * Mode values for ArcPiClear_SetMode sit next to the undo and redo values for the DoFlag
	 * argument of ArcPiClear_ProcessManualObjectInMarkImage, so both pairs reuse 0 and 1 with
	 * different meanings.
	 */
	public static final int ARCPICLEAR_AUTO_MODE = 0;
	public static final int ARCPICLEAR_MANUAL_MODE = 1;
	public static final int ARCPICLEAR_MANUAL_UNDO_MASK = 0;
	public static final int ARCPICLEAR_MANUAL_REDO_MASK = 1;
	
	public static final int MOR_NO_OBJECT = 	0x7000;
	public static final int MOR_REMOVE = 		0x7001;
	public static final int MOR_RECOVER = 		0x7002;
	/**
	 * MOR_BLANK is an alias of MOR_NO_OBJECT, so a code of 0x7000 matches both names, and one
	 * switch cannot list both as separate case labels.
	 */
	public static final int MOR_BLANK =MOR_NO_OBJECT;
	
	public static final int MOR_NO_OBJECTS =    0x8000;
	public static final int MOR_OBJECTS_OFFFRAME =  0x8001;
	public static final int MOR_OBJECTS_REMOVE = 0x8002;
	public static final int MOR_OBJECTS_REMAIN =  0x8003;
	
	
	private int mRealImageWidth;					//相机图像宽度
	private int mRealImageHeight;					//相机图像高度
	private int mMarkImageWidth;					//标记宽度
	private int mMarkImageHeight; 					//标记高度	
	private int mArcPiclearEngine = 0;				//引擎指针
	private Object mMarkRects = null;				//矩形框数组
	private Object mMovingObjectBitmaps = null;		//存储的bitmaps
	/**
	 * Stays 0 until OnMarkRresult runs, so ArcPiClear_GetProcessResult returns 0 rather than any
	 * MOR_ code when it is called before processing.
	 */
	private int mResult = 0;						//处理的结果
	private int mRefImageIndex = 0;					//参考帧的索引号
	/**
	 * Written by OnProgressIndex just before it posts HANDLER_PROGRESS_INDEX, so a receiver
	 * reading ArcPiClear_GetProgressIndex sees this value or a later one.
	 */
	private int mProgressIndex = 0;					//当前进度的值
	private boolean[] mStatus = null;
	private Handler mProgressHandler = null;		//进度条显示的handle
	/**
	 * Sent as an empty message with no payload, so receivers must pull the actual value through
	 * ArcPiClear_GetProgressIndex.
	 */
	public static final int HANDLER_PROGRESS_INDEX = 6;						//进度条显示的信号
	

	//JNI加载相应的so文件
	static {
		try
		{ 
				System.loadLibrary("arcsoft_magicshot_eraser_T");
		} catch(Exception e)
		{
			e.printStackTrace(); 
		}
	};
	
	/**
	 * 初始化引擎
	 */
	public int ArcPiClear_Init(){
		if(native_Init() == 0){
			return 0;
		}
		
		return  5;
	}
	
	/**
	 * 设置拍摄分辨率大小
	 * @param       width 图像的宽度
	 * 				height 图像的高度
	 */
	public void ArcPiClear_SetPhotoSize(int width, int height){
		mRealImageWidth = width;
		mRealImageHeight = height;		
		native_SetPhotoSize(width, height);	
	}
	
	/**
	 * 设置图像的数目
	 * @param       number
	 */
	public void ArcPiClear_SetPhotoCount(int number){
		native_SetPhotoCount(number);		
	}

	/**
	 * 设置引擎的模式
	 * @param   iMode 模式
	 */	
	public void ArcPiClear_SetMode(int iMode){
		native_SetMode(iMode);		
	}
	

	/**
	 * 设置进度条的显示handle
	 * @param 	iHandler
	 */	
	public void ArcPiClear_SetProgressHandler(Handler iHandler){
		mProgressHandler = iHandler;
	}	
		
	/**
	 * 处理图像文件
	 * @param  FileName 文件的名字
	 */	
	public int ArcPiClear_ImageProcess(String FileName){
		return native_ImageProcess(FileName);
	}
	
	/**
	 * 设置标记图像的大小
	 * @param width 标记图像的宽度
	 * 		  height 标记图像的高度
	 */	
	
	public void ArcPiClear_SetMarkImageSize(int width, int height){
		this.mMarkImageWidth    = width;
		this.mMarkImageHeight 	= height;
		native_SetMarkImageSize(width, height);
	}
	
	/**
	 * 取到标记图像
	 * @return markImage
	 */	
	public Bitmap ArcPiClear_GetMarkImage(){
		// The native side returns a plain Object, and the cast passes null through but throws
		// ClassCastException for anything other than a Bitmap.
		return (Bitmap) native_GetMarkImage();	
	}
	
	/**
	 * 取到第一张图像
	 * @return 将image转换bitmap
	 */		
	
	public Bitmap ArcPiClear_GetFirstImage(){
		return (Bitmap) native_GetFirstImage();	
	}

	/**
	 * 取到处理的结果
	 * @return mResult
	 */			
	public int ArcPiClear_GetProcessResult(){
		return mResult;
	}

	/**
	 * 取到参考帧的索引号
	 * @return mRefImageIndex
	 */				
	public int ArcPiClear_GetRefImageIndex(){
		return mRefImageIndex;
	}
	
	/**
	 * 当前进度
	 * @return mProgressIndex------当前进度的索引号
	 */	

	public int ArcPiClear_GetProgressIndex(){
		return mProgressIndex;
	}	
	
	/**
	 * 取到无标记的图像
	 * @return 图像数据
	 */	

	
	public byte [] ArcPiClear_GetNoMaskImage(){
		return native_GetNoMaskImage();	
	}	
	
	/**
	 * 取到物体的矩形框
	 * @return mMarkRects------
	 */		
	public Object ArcPiClear_GetObjectArea(){
		// Returns whatever OnMarkRect last stored, untyped, so callers must cast it, and it is
		// null until that callback has run.
		return mMarkRects;	
	}
	
	/**
	 * 取到移动物体的Bitmap
	 * @return mMovingObjectBitmaps------
	 */	
	public Object ArcPiClear_GetMovingObjectBitmaps(){
		return mMovingObjectBitmaps;
	}

	/**
	 * 存储图像
	 * @param		savePath 存储路径
	 * @param		moveObjectIndexArray 移动物体的索引值列表
	 */	
	public int ArcPiClear_SaveImage(String savePath, int moveObjectIndexArray[]){
		// A null index array is sent with a count of 0, so the native side always gets an explicit
		// count rather than deriving it from the array.
		return native_SaveImage(savePath, moveObjectIndexArray, moveObjectIndexArray==null? 0:moveObjectIndexArray.length);
	}
	
	/**
	 * 找到点在范围内的Bitmap
	 * @param		x 点击的横坐标
	 * 				y 点击的纵坐标
	 * @return Bitmap
	 */
	public Bitmap ArcPiClear_ProcessObjectInMarkImage(int x, int y){

	   return (Bitmap) native_ProcessObjectInMarkImage(x, y);
	}
	
	/**
	 * 按矩形框找到Bitmap
	 * @param  iSel 矩形框的索引值
	 * @return Bitmap
	 */
	public Bitmap ArcPiClear_ProcessObjectInMarkImage_ByRect(int iSel){

	   return (Bitmap) native_ProcessObjectInMarkImage_ByRect(iSel);
	}	
	
	/**
	 * 处理手动标记的物体
	 * @param 		data-------jpeg数据
	 * 				DoFlag-----------撤销还是重做
	 * @return Bitmap
	 */
	public Bitmap ArcPiClear_ProcessManualObjectInMarkImage(byte[] data, int DoFlag){

	   return (Bitmap) native_ProcessManualObjectInMarkImage(data, DoFlag);
	}	
	
	public byte[] ArcPiClear_GetResult(){
		return native_GetResult();
	}
	
	public void ArcPiClear_UnInit(){
		native_UnInit();
	}

	
	public MSize ArcPiClear_GetCropImageSize(){
		// Width and height come from two separate native calls, and every call packs them into a
		// new MSize.
		int width = native_GetCropImageWidth();
		int hight = native_GetCropImageHeight();
		return new MSize(width, hight);
	}
	
	//Native函数定义	
	private native int native_Init();

	private native void native_SetPhotoSize(int width, int height);

	private native void native_SetPhotoCount(int number);

	private native void native_SetMode(int iMode);
	
	private native int native_ImageProcess(String fileName);
	
	private native void native_SetMarkImageSize(int width, int height);
	
	private native Object native_GetMarkImage();
	
	private native Object native_GetFirstImage();
	
	private native byte[] native_GetNoMaskImage();
	
	private native int native_SaveImage(String savePath, int moveObjectIndexArray[], int movingObjectIndexListLength);
	
	private native Object native_ProcessObjectInMarkImage(int x, int y);
	
	private native Object native_ProcessObjectInMarkImage_ByRect(int iSel);
	
	private native Object native_ProcessManualObjectInMarkImage(byte[] data, int DoFlag);
	
	private native void native_UnInit();
	
	private native byte[] native_GetResult();
	
	private native int native_GetCropImageWidth();
	
	private native int native_GetCropImageHeight();
	
	//Native函数定义完毕
	
	//Event回调函数
	private void OnMarkRect(Object MarkRects){
		//native---OnMarkRect
		mMarkRects = MarkRects;
	}
	
	/**
	 * No shown Java code calls this. Like the other On methods it only overwrites its field, so
	 * each call replaces the previous value rather than adding to it.
	 */
	private void OnMovingObjectBitmap(Object MovingObjectBitmaps){
		//native---OnMovingObjectBitmap
		mMovingObjectBitmaps = MovingObjectBitmaps;
	}
	
	private void OnMarkRresult(int result){
		//native---OnMarkRresult
		mResult = result;
	}	
	
	private void OnRefImageIndex(int index){
		//native---OnRefImageIndex
		mRefImageIndex = index;
	}		
	
	private void OnProgressIndex(int index){
		//native---OnProgressIndex
		mProgressIndex = index;
		// ArcPiClear_SetProgressHandler must have been called before any progress is reported,
		// because the handler is used here without a null check.
		mProgressHandler.sendEmptyMessage(HANDLER_PROGRESS_INDEX);
	}		

	//Event回调函数定义完毕
	
	private Rect[] fromRealToMark(Rect[] rects)
	{
		Rect[] pOuts = new Rect[rects.length];
		for (int i = 0; i < rects.length; i++)
		{
			pOuts[i] = new Rect();
			pOuts[i].left = (rects[i].left * mMarkImageWidth / mRealImageWidth);
			pOuts[i].right = (rects[i].right * mMarkImageWidth / mRealImageWidth);
			pOuts[i].top = (rects[i].top * mMarkImageHeight / mRealImageHeight);
			pOuts[i].bottom = ((rects[i].bottom) * mMarkImageHeight / mRealImageHeight);
		}
		return pOuts;
	}

	public native int native_SetExifInfo(long nativeExifJPGBuff, long nativeExifJPGBuffSize);
	public int setExifInfo(long nativeExifJPGBuff, long nativeExifJPGBuffSize){
		
		// Forwards the buffer pointer and size as raw longs, without checking them.
		return native_SetExifInfo(nativeExifJPGBuff, nativeExifJPGBuffSize);
	}    
	
	public native int setPreprocessorData( long address, int count );

	private native int native_Set_NV21( long inputAds, int[] indexArray, int length );
	/**
	 * Like set_LogFileName, set_LogOpen and set_UseRawData, this wrapper only forwards its
	 * arguments and returns the native status unchanged.
	 */
	public int set_NV21(long inputAds, int[] indexArray, int length ){
		return native_Set_NV21(inputAds, indexArray, length);
	}     
		
	public native int native_SetFileLog(String fileName);
	public int set_LogFileName(String fileName){
		return native_SetFileLog(fileName);
	}    
	
	public native int native_SetOpenLogChecked(boolean isOpen);
	public int set_LogOpen(boolean isOpen){
		return native_SetOpenLogChecked(isOpen);
	}    
	
	private native int native_SetUseRawData(boolean bUseRawData);
	
	public int set_UseRawData(boolean bUseRawData){
		return native_SetUseRawData(bUseRawData);
	}
	
}
