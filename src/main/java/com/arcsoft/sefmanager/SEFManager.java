/*
 * A Java front end to a native library that reads and writes SEF containers, which hold JPEG and
 * data entries. nativeInit stores a native handle in mSEFNative, and every other instance method
 * passes that handle to its native counterpart. They return RET_BAD_STATE (65544) until nativeInit
 * succeeds and after nativeUninit succeeds. All instance calls synchronize on mSyncLock, so calls
 * on one object never overlap. The static natives take a path or a SEFBUFFR instead of a handle
 * and bypass the lock.
 */
package com.arcsoft.sefmanager;

public class SEFManager {

    // SEF的类型
    public static final int SEF_JPEG = 1;
    /**
     * Values for the sef_type arguments of the insert methods and for nSEFType in SEFBUFFR.
     */
    public static final int SEF_USER_DATA = 0;
    public static final int SEF_MAGICSHOT_INFO = 2096;

    /**
     * Mode numbers 1 to 5, one for each flag in MSENABLE.
     */
    public static final int BESTPHOTO_MODE = 1;
    public static final int BESTFACE_MODE = 2;
    public static final int ERASER_MODE = 3;
    public static final int DRAMA_MODE = 4;
    public static final int MOTION_MODE = 5;

    // 返回值
    public static final int RET_BASE = 65536;
    /**
     * Success is 0; each error is RET_BASE plus a small code, for example RET_INVALID_PARAMS =
     * 65537.
     */
    public static final int RET_OK = 0;					    // 成功
    public static final int RET_INVALID_PARAMS = (RET_BASE+1);		        //错误的参数
    public static final int RET_NO_MEMORY = (RET_BASE+2);			        //内存超过物理大小

    public static final int RET_OPEN_FILE_FAIL = (RET_BASE+3);				        //打开文件失败
    public static final int RET_SEF_EXTRACT_FAIL = (RET_BASE+4)	;		        //SEF提取失败
    public static final int RET_SEF_NOT_INIT		= (RET_BASE+5); 					//实例未初始化
    public static final int RET_SEF_NOT_EXIST = (RET_BASE+6);				            //SEF不存在
    public static final int RET_SEFDATA_NOT_EXIST	=		(RET_BASE+7);		        //SEFDATA不存在
    public static final int RET_BAD_STATE		=					(RET_BASE+8);			//状态错误


    /* MagicShot特殊SEFDATA信息结构体 */
    public static class MSENABLE{
        /**
         * Filled by nativeGetEnableInfo from a SEFBUFFR.
         */
        public boolean mBestPhotoEnable;
        public boolean mBestFaceEnable;
        public boolean mEraserEnable;
        public boolean mDramaEnable;
        public boolean mMotionEnable;
    }

    /* 拍照模式信息结构体 */
    public static class SELECTINFO{
        /**
         * Filled by nativeGetSelectInfo.
         */
        public int mTotalSelectNumber;
        public int mMode;
        /**
         * Arrays start empty rather than null, so they can be read before any native fill.
         */
        public int[] mTotalSelectIndex = new int[0];
        public int[] mSelectIndex = new int[0];
        public int mBestIndex;
    }

    /* SEF文件内buff */
    public static class SEFBUFFR{
        /**
         * Plain int holders: the native buffer value, its byte length and its SEF type, where -1
         * means no type is set.
         */
        public int nativeBuff = 0;
        public int nLength = 0;
        public int nSEFType = -1;

        public SEFBUFFR(int pBuff, int nlength, int nType) {
            nativeBuff = pBuff;
            nLength = nlength;
            nSEFType = nType;
        }

    }

    public static class SEFBUFF_ARRAY{
        /**
         * Stays null until native_GetSEFBuffs assigns it.
         */
        public SEFBUFFR[] mBuffs = null;

    }

    // 互锁对象，保证各接口调用互斥
    private byte[] mSyncLock = new byte[0];

    // native实例句柄
    private int mSEFNative = 0;

    /**
     * 打开SEF文件
     * @param dstSEFName		目标文件路径
     * @return  RET_INVALID_PARAMS			初始化失败
     * 			RET_OK					    成功
     */

    public int nativeInit(String dstSEFName) {
        // The result overwrites any handle already stored; a zero result is reported as invalid
        // parameters.
        synchronized(mSyncLock){
            mSEFNative = native_Init(dstSEFName);
            if(mSEFNative != 0) {
                return RET_OK;
            } else {
                return RET_INVALID_PARAMS;
            }
        }

    }

    /**
     * 释放SEF实例
     * @return  RET_BAD_STATE		实例未初始化
     * 			RET_OK				    成功
     */
    public int nativeUninit(){
        synchronized(mSyncLock){
            int nRet = RET_OK;
            if(mSEFNative == 0) {
                nRet = RET_BAD_STATE;
            } else {
                nRet = native_Uninit(mSEFNative);
                // The handle is cleared only when the native release reports RET_OK; otherwise it
                // is kept and uninit can be called again.
                if(nRet == RET_OK) {
                    mSEFNative = 0;
                }
            }
            return nRet;
        }

    }

    public int nativeInsertSEFData(SEFBUFFR sefBuff) {
        synchronized(mSyncLock){
            // Every instance method uses this guard, so no native call gets a zero handle.
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                return native_InsertSEFData(mSEFNative, sefBuff);
            }
        }

    }

    /**
     * 插入一个SEFData数据
     * @param buff		    data,根据sef_type判断是sef数据还是jpeg文件
     * @param sef_type		    插入的文件类型
     * @return  RET_INVALID_PARAMS		    参数错误
     * 			RET_OK				            成功
     */
    public int nativeInsertSEFData(byte[] buff, int sef_type) {
        synchronized(mSyncLock){
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                return native_InsertSEFData(mSEFNative,
                        buff, sef_type);
            }
        }

    }

    /**
     * 插入一个SEFData数据
     * @param filePath		    原始文件路径
     * @param sef_type		    插入的文件类型
     * @return  RET_INVALID_PARAMS		参数错误
     * 			RET_OK				    成功
     */
    public int nativeInsertSEFData(String filePath, int sef_type) {
        synchronized(mSyncLock){
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                return native_InsertSEFData(mSEFNative, filePath, sef_type);
            }
        }

    }

    /**
     * 插入多个SEFData数据
     * @param filePath		原始文件路径数组
     * @param sef_type		    插入的文件类型
     * @return  RET_INVALID_PARAMS		参数错误
     * 			RET_OK				    成功
     */
    public int nativeInsertSEFDatas(String[] filePath, int sef_type) {
        synchronized(mSyncLock){
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                // All paths in the array are inserted with the same sef_type.
                return native_InsertSEFDatas(mSEFNative, filePath, sef_type);
            }
        }

    }

    /**
     * 沫除一个SEF数据
     * @param filePath		原始文件路径
     * @return  RET_INVALID_PARAMS		参数错误
     * 			RET_OK				    成功
     */
    public int nativeRemoveSEFData(String filePath) {
        synchronized(mSyncLock){
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                return native_RemoveSEFData(mSEFNative, filePath);
            }
        }

    }

    /**
     * 沫除所有的SEFDatas
     * @return  RET_INVALID_PARAMS		参数错误
     * 			RET_OK				    成功
     */
    public int nativeRemoveAllSEFDatas() {
        synchronized(mSyncLock){
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                return native_RemoveAllSEFDatas(mSEFNative);
            }
        }

    }

    /**
     * 获取SEF文件中含有的sefData数量
     * @return  sefDatas中数据个数
     */
    public int nativeGetSEFDataCount() {
        synchronized(mSyncLock){
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                // Without a handle the caller gets RET_BAD_STATE in place of a count.
                return native_GetSEFDataCount(mSEFNative);
            }
        }

    }

    public int nativeGetSEFBuffByName(String filePath,
                                      SEFBUFFR buff) {
        synchronized(mSyncLock){
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                // buff is passed to the native side to be filled for the entry named by filePath.
                return native_GetSEFBuffByName(mSEFNative, filePath, buff);
            }
        }

    }

    /**
     * 获取指定位置的SEFDatabuff信息
     * @param nIndex		index索引
     * @param buff		输出的buff信息
     * @return 返回值
     */
    public int nativeGetSEFBuffByIndex(int nIndex, SEFBUFFR buff) {
        synchronized(mSyncLock){
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                // buff is passed to the native side to be filled for the entry at nIndex.
                return native_GetSEFBuffByIndex(mSEFNative, nIndex, buff);
            }
        }

    }

    public int nativeGetSEFBuffs(SEFBUFF_ARRAY buffArray) {
        synchronized(mSyncLock){
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                // The whole set of entries comes back through buffArray.mBuffs.
                return native_GetSEFBuffs(mSEFNative, buffArray);
            }
        }

    }

    public int nativeExtractSEF(String path) {
        synchronized(mSyncLock){
            if (mSEFNative == 0) {
                return RET_BAD_STATE;
            } else {
                // path is handed to the native extract call with the current handle.
                return native_ExtractSEF(mSEFNative, path);
            }
        }

    }

    // native方法
    public native static boolean nativeIsSEF(String sefPath);
    /**
     * These static methods use no handle and are not serialized by mSyncLock.
     */
    public native static int nativeGetSEFBuff(String sefPath, int index, SEFBUFFR buff);
    public native static int nativeReleaseSEFBuff(SEFBUFFR buff);
    public native static int nativeGetEnableInfo(SEFBUFFR buff, MSENABLE msEnnaleInfo);
    public native static int nativeGetSelectInfo(SEFBUFFR buff, SELECTINFO selectInfo);

    /**
     * The handle is passed as an int; zero means init failed.
     */
    public native int native_Init(String dstSEFName);
    public native int native_Uninit(int nativeSef);

    public native int native_InsertSEFData(int nativeSef, SEFBUFFR buffIn);
    public native int native_InsertSEFData(int nativeSef, byte[] buff, int sef_type);
    public native int native_InsertSEFData(int nativeSef, String filePath, int sef_type);
    public native int native_InsertSEFDatas(int nativeSef, String[] filePath, int sef_type);

    public native int native_RemoveSEFData(int nativeSef, String filePath);
    public native int native_RemoveAllSEFDatas(int nativeSef);

    public native int native_GetSEFDataCount(int nativeSef);
    public native int native_GetSEFBuffByName(int nativeSef, String filePath, SEFBUFFR buffOut);
    public native int native_GetSEFBuffByIndex(int nativeSef, int nIndex, SEFBUFFR buffOut);
    public native int native_GetSEFBuffs(int nativeSef, SEFBUFF_ARRAY buffOut);

    public native int native_ExtractSEF(int nativeSef, String path);

}
