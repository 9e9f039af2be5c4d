/*
 * Bound service that takes a multi-frame image file named in the binding intent, pulls its frame
 * buffers out through native SEFManager calls and decodes them with a ReadEngine on an AsyncTask.
 * Clients read the results through getters: frame count, bitmap memory address, preprocessing
 * buffer, EXIF JPEG buffer, mode enable flags and a rotated first preview bitmap. onBind and
 * onRebind start or reuse decoding, and progress reaches the UI as Handler messages. A message
 * raised before setHandler is held and sent once a handler arrives. releaseDecodeData frees native
 * data and marks it released, so the next rebind decodes again.
 */
package com.arcsoft.magicshotstudio.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.arcsoft.common.readengine.ReadEngine;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.ImageExif;
import com.arcsoft.sefmanager.SEFManager;

import java.io.File;

public class MagicShotService extends Service implements APP_Constant {

    private static final String TAG = MagicShotService.class.getSimpleName();

    /**
     * Returned from onBind; a client in the same process casts the IBinder to this type and calls
     * getService to reach the service object directly.
     */
    public class MagicShotBinder extends Binder {
        public MagicShotService getService() {
            return MagicShotService.this;
        }
    }

    private final MagicShotBinder mBinder = new MagicShotBinder();

    /**
     * Static, so every instance shares it; getIntentInfo sets it to whether the file path contains
     * the private storage segment, and isFromPrivateFolder reads it.
     */
    private static boolean mIsFromPrivate = false;

    /**
     * True when the intent's PackageName extra is this app's own package; doInBackground then
     * skips mode selection and decodes every frame.
     */
    private boolean mFromGallery = false;
    /**
     * Only stored and returned through setExitMode and getExitMode; nothing in this class acts on
     * it.
     */
    private boolean mNeedStartMain = false;

    private Handler mHandler = null;
    // A message for the UI that came before its handler (16, 17 or 21), sent once it is set; else 0.
    private int mPendingMessage = 0;
    private static MagicShotService mSingleInstance = null;
    /**
     * Prefix for every save path built below; names are appended directly, so it must end with a
     * separator, e.g. "/storage/Private/a/" + "Drama_...jpg".
     */
    private static String SAVE_DIR = SSTUDIO;
    /**
     * Overwritten with the directory part of each non-empty path, trailing slash included, e.g.
     * "/storage/Private/a/x.jpg" gives "/storage/Private/a/".
     */
    private static String PRIVATE_FOLDER = "/storage/Private/";
    /**
     * Taken around engine init and readToMemory in the background task and around unInitEngine in
     * releaseDecodeData, so the engine is not torn down mid-read; public so outside callers can
     * take the same lock.
     */
    public static final Object LOCK_OBJ = new Object();

    private int mBitmapCount = 0;
    /**
     * Index of the buffer read as preprocessing data; it is set equal to the JPEG count, e.g. 5
     * JPEG buffers give index 5.
     */
    private int mPreDataIndex = 0;

    /**
     * Not reassigned anywhere in this class, so initEngineFromSEF always receives true.
     */
    private boolean mbNeedDecode = true;
    private String mSefFilePath;
    private String mModeName;
    /**
     * Each save-path field caches the last name built by its getter; every getter call builds a
     * new one.
     */
    private String mDramaSavePath = null;
    private String mPicMotionSavePath = null;
    private String mEraserSavePath = null;
    private String mBestPhotoSavePath = null;
    private String mBestFaceSavePath = null;

    private ReadEngine mReadEngine = new ReadEngine();
    private SEFManager mSEFMgr = new SEFManager();
    /**
     * Filled by nativeGetSEFBuffs with every buffer in the file; only its first mBitmapCount
     * entries are handed to the engine.
     */
    private SEFManager.SEFBUFF_ARRAY mSEFDatas = new SEFManager.SEFBUFF_ARRAY();
    private SEFManager.SEFBUFFR mPreprocessData = new SEFManager.SEFBUFFR(0, 0, 0);
    /**
     * Holds buffer 0 of the file, exposed through getNativeExifJPG and getNativeExifJPGSize.
     */
    private SEFManager.SEFBUFFR mSEFBuffWithExif = new SEFManager.SEFBUFFR(0, 0, 0);

    /**
     * Read from the file header only, without decoding pixels.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * Result of nativeIsSEF for the last file that existed; it picks the message and the branch in
     * startDecode and checkEnable.
     */
    private boolean mIsSEF = false;

    /**
     * Copies of native addresses and lengths kept for getters; 0 means nothing is held.
     */
    private long mPreDataAddress = 0;
    private int mPreDataSize = 0;
    private long mBitmapAddress = 0;

    private int mExifOrientation = 0;
    private long mNativeExifJPGBuff = 0;
    private long mNativeExifJPGBuffSize = 0;

    /**
     * Set by getSelectInfo when the mode name matches one of five known modes; together with a
     * non-gallery start it limits decoding to the selected frames.
     */
    private boolean mbIsSupportMode = false;
    /**
     * Set by releaseDecodeData; onRebind checks it to decide between decoding again and reusing
     * the data already held.
     */
    private boolean mReleased = false;

    private int mCurrentObjectId = 0;
    /**
     * The same object is returned by getMainModeFlags, so callers see the values checkEnable
     * writes into it later.
     */
    private SEFManager.MSENABLE mModeFlags = new SEFManager.MSENABLE();

    /**
     * Rotated RGB_565 copy of the first decoded frame; the previous one is recycled when a new one
     * arrives and in onDestroy.
     */
    private Bitmap mFirstBitmap = null;

    static {
        // Loads the native libraries when the class is first used, before any native SEFManager or
        // ReadEngine call here, and makes sure SSTUDIO exists for saving.
        try {
            System.loadLibrary("arcsoft_magicshot_common_T");
            System.loadLibrary("arcsoft_readengine_T");
            System.loadLibrary("SEF");
            System.loadLibrary("SEFManager_jni_T");
            File folder = new File(SSTUDIO);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the installed versionName of the app package, or an empty string when the package is
     * not found.
     */
    private void printVersionlog() {
        String version_Name = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.arcsoft.magicshotstudio", 0);
            version_Name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        Log.d(TAG, "MagicShot_Version_Num: " + version_Name);
    }

    @Override
    public void onCreate() {
        ArcLog.d(TAG, "onCreate (IN)");
        printVersionlog();

        // Published before super.onCreate so getSingleInstance sees this instance as early as
        // possible.
        mSingleInstance = this;
        super.onCreate();
        mCurrentObjectId = hashCode();

        ArcLog.d(TAG, "onCreate (OUT)");
    }

    @Override
    public IBinder onBind(Intent intent) {
        ArcLog.d(TAG, "onBind (IN)");
        String info = intent.toString();
        ArcLog.d(TAG, "onBind INTENT = " + info);

        // judgeStartMethod must run before startDecode because doInBackground reads mFromGallery
        // to choose which frames to decode.
        judgeStartMethod(intent);

        startDecode(intent);

        ArcLog.d(TAG, "onBind (OUT)");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        ArcLog.d(TAG, "onRebind (IN)");
        String info = intent.toString();
        ArcLog.d(TAG, "onRebind INTENT = " + info);

        judgeStartMethod(intent);
        // After a release the data is gone and must be decoded again; otherwise onDecodeFinish
        // recomputes the flags and tells the current handler that decoding is done.
        if (mReleased) {
            ArcLog.d(TAG, "onRebind (A) re-decode");
            mReleased = false;
            startDecode(intent);
        } else {
            ArcLog.d(TAG, "onRebind (B) reuse-data");
            onDecodeFinish();
        }

        ArcLog.d(TAG, "onRebind (OUT)");

        super.onRebind(intent);
    }

    private void judgeStartMethod(Intent intent) {
        mFromGallery = isStartFromGallery(intent);
    }

    /**
     * Null-tolerant: a missing extra or any other package name gives false.
     */
    public static boolean isStartFromGallery(Intent intent) {
        boolean result = false;
        String packName = intent.getStringExtra("PackageName");
        if (packName != null && packName.equals("com.arcsoft.magicshotstudio")) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ArcLog.d(TAG, "onUnbind (IN)");
        String info = intent.toString();
        ArcLog.d(TAG, "onUnbind INTENT = " + info);

        ArcLog.d(TAG, "onUnbind (OUT)");
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * With usable intent data the frames decode in the background. Otherwise the UI gets message
     * 16 for an SEF file or 21 for a non-SEF file, 50 ms later, or once it sets its handler; for a
     * non-SEF file checkEnable first clears every mode flag.
     */
    public void startDecode(Intent intent) {
        if (getIntentInfo(intent) == 0) {
            DecodeBackgroundTask task = new DecodeBackgroundTask();
            task.execute();

        } else {
            ArcLog.d(TAG, "startDecode(A) mHandler = " + mHandler);
            // Reached with an SEF file that is missing, unreadable or has no size; a non-SEF file
            // takes the other branch.
            int MSG_WHAT = MESSAGE_GET_INFO_ERROR;
            if (!mIsSEF) {
                MSG_WHAT = MESSAGE_NO_SEF_FILE;
                checkEnable();
            }
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(MSG_WHAT, 50);

                ArcLog.d(TAG, "Can not get the correct infomation from intent.");
            } else {
                // Only one message is held; a later one replaces an earlier one not yet sent.
                mPendingMessage = MSG_WHAT;
            }
        }
    }

    /**
     * Returns 0 only when the path extra is non-empty, the file exists, nativeIsSEF accepts it and
     * width times height is positive; otherwise -1. An empty path leaves every field untouched,
     * while a found file updates the mode name, save folder, SEF flag, orientation and size even
     * when the result is -1.
     */
    private int getIntentInfo(Intent intent) {
        int result = -1;
        boolean fileMissing = false;
        boolean sizeInvalid = false;

        mSefFilePath = intent.getStringExtra("sef_file_name");
        ArcLog.d(TAG, "getIntentInfo SefFilePath = " + mSefFilePath);
        if (!TextUtils.isEmpty(mSefFilePath)) {
            mModeName = intent.getStringExtra("mode_name");
            int index = mSefFilePath.lastIndexOf("/");
            if (index != -1) {
                PRIVATE_FOLDER = mSefFilePath.substring(0, index + 1);
            }
            // Files under the private storage path save beside the source file; all others save to
            // SSTUDIO.
            if (mSefFilePath.contains("/storage/Private/")) {
                mIsFromPrivate = true;
                SAVE_DIR = PRIVATE_FOLDER;
            } else {
                mIsFromPrivate = false;
                SAVE_DIR = SSTUDIO;
            }
            fileMissing = mSefFilePath == null;
            if (fileMissing) {
                ArcLog.d(TAG, "SefFilePath not be deliveried by intent");
            } else {
                fileMissing = !new File(mSefFilePath).exists();
                if (fileMissing) {
                    ArcLog.d(TAG, "No such file: " + mSefFilePath);
                } else {
                    mIsSEF = SEFManager.nativeIsSEF(mSefFilePath);
                    mExifOrientation = ImageExif.getExifOrientation(mSefFilePath);
                    // image size
                    BitmapFactory.Options optsBm = new BitmapFactory.Options();
                    // Only the header is parsed and no pixel memory is allocated; outWidth and
                    // outHeight carry the size.
                    optsBm.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(mSefFilePath, optsBm);
                    mImageWidth = optsBm.outWidth;
                    mImageHeight = optsBm.outHeight;
                    ArcLog.d(TAG, "mImageWidth: " + mImageWidth + "  mImageHeight: " + mImageHeight);
                    // E.g. 4000 by 3000 gives 12000000, a valid size; a zero dimension makes it
                    // invalid.
                    sizeInvalid = (mImageWidth * mImageHeight > 0) ? false : true;
                    if (!fileMissing && !sizeInvalid && mIsSEF) {
                        result = 0;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets the mode on selectInfo and asks native code for the frames to decode; the five names
     * are distinct, so at most one branch runs. An unmatched or null mode name leaves
     * mbIsSupportMode false and skips the native call, so only the logging runs.
     */
    private void getSelectInfo(SEFManager.SELECTINFO selectInfo) {
        mbIsSupportMode = false;
        // Query selectInfo for the requested mode
        if ("com.arcsoft.magicshotstudio.BestFace".equals(mModeName)) {
            mbIsSupportMode = true;
            selectInfo.mMode = SEFManager.BESTFACE_MODE;
            SEFManager.nativeGetSelectInfo(mPreprocessData, selectInfo);
            ArcLog.i(TAG, "Is BESTFACE_MODE");
        }

        if ("com.arcsoft.magicshotstudio.BestPhoto".equals(mModeName)) {
            mbIsSupportMode = true;
            selectInfo.mMode = SEFManager.BESTPHOTO_MODE;
            SEFManager.nativeGetSelectInfo(mPreprocessData, selectInfo);
            ArcLog.i(TAG, "Is BESTPHOTO_MODE");
        }

        if ("com.arcsoft.magicshotstudio.Drama".equals(mModeName)) {
            mbIsSupportMode = true;
            selectInfo.mMode = SEFManager.DRAMA_MODE;
            SEFManager.nativeGetSelectInfo(mPreprocessData, selectInfo);
            ArcLog.i(TAG, "Is DRAMA_MODE");
        }

        if ("com.arcsoft.magicshotstudio.Eraser".equals(mModeName)) {
            mbIsSupportMode = true;
            selectInfo.mMode = SEFManager.ERASER_MODE;
            SEFManager.nativeGetSelectInfo(mPreprocessData, selectInfo);
            ArcLog.i(TAG, "Is ERASER_MODE");
        }

        if ("com.arcsoft.magicshotstudio.PicMotion".equals(mModeName)) {
            mbIsSupportMode = true;
            selectInfo.mMode = SEFManager.MOTION_MODE;
            SEFManager.nativeGetSelectInfo(mPreprocessData, selectInfo);
            ArcLog.i(TAG, "Is MOTION_MODE");
        }

        // Logs the selected and total indices returned by the native query.
        int selectIndexLen = selectInfo.mSelectIndex.length;
        ArcLog.d(TAG, "mSelectIndex.length: " + selectIndexLen);
        for (int i = 0; i < selectIndexLen; i++)
            ArcLog.d(TAG, "mSelectIndex[" + i + "]: " + selectInfo.mSelectIndex[i]);
        int TotalselectindexLen = selectInfo.mTotalSelectNumber;
        ArcLog.d(TAG, "mTotalSelectNumber: " + TotalselectindexLen);
        ArcLog.d(TAG, "mTotalSelectIndex.length: " + selectInfo.mTotalSelectIndex.length);
        for (int j = 0; j < selectInfo.mTotalSelectIndex.length; j++)
            ArcLog.d(TAG, "mTotalSelectIndex[" + j + "]: " + selectInfo.mTotalSelectIndex[j]);
    }

    /**
     * Runs on the UI thread after decoding, or on a rebind that reuses data. Unlike startDecode,
     * with no handler set the messages are dropped, not held for later.
     */
    private void onDecodeFinish() {
        int res = checkEnable();

        ArcLog.d(TAG, "onDecodeFinish(A) mHandler = " + mHandler);
        ArcLog.d(TAG, "onDecodeFinish(A) checkEnable = " + res);

        if (mHandler != null) {
            mHandler.sendEmptyMessage(MESSAGE_FINISH_DECODE);
            // A not-supported result from checkEnable adds a second message after the finish
            // message.
            if (res == RET_SEF_NOT_SUPPORT) {
                mHandler.sendEmptyMessage(MESSAGE_SEF_NOT_SUPPORT);
            }
        }
    }

    /**
     * Order matters: the buffer list must be read first, because its JPEG count gives the index of
     * the preprocessing buffer read next; buffer 0 is then read for its EXIF data. Results are
     * OR-ed, so any nonzero native result gives false, though the fields are still updated.
     */
    private boolean getSefData() {
        ArcLog.d(TAG, "getSefData----in----");
        long start = System.currentTimeMillis();
        int ret = mSEFMgr.nativeGetSEFBuffs(mSEFDatas);
        long end = System.currentTimeMillis();

        getBitmapCountAndPreDataIndex();

        ArcLog.d(TAG, "getSefData----out---- cost = " + (end - start));
        ret |= SEFManager.nativeGetSEFBuff(mSefFilePath, mPreDataIndex, mPreprocessData);

        mPreDataAddress = mPreprocessData.nativeBuff;
        mPreDataSize = mPreprocessData.nLength;
        ret |= SEFManager.nativeGetSEFBuff(mSefFilePath, 0, mSEFBuffWithExif);
        mNativeExifJPGBuff = mSEFBuffWithExif.nativeBuff;
        mNativeExifJPGBuffSize = mSEFBuffWithExif.nLength;
        return ret == 0 ? true : false;
    }

    /**
     * A nonzero native result, or a file that is not SEF, clears all five mode flags; the return
     * is the native result, or 0 for a non-SEF file.
     */
    private int checkEnable() {
        int enableResult = 0;
        if (mIsSEF) {
            enableResult = SEFManager.nativeGetEnableInfo(mPreprocessData, mModeFlags);
            if (enableResult != 0) {
                mModeFlags.mBestPhotoEnable = false;
                mModeFlags.mBestFaceEnable = false;
                mModeFlags.mEraserEnable = false;
                mModeFlags.mDramaEnable = false;
                mModeFlags.mMotionEnable = false;
            }
        } else {
            mModeFlags.mBestPhotoEnable = false;
            mModeFlags.mBestFaceEnable = false;
            mModeFlags.mEraserEnable = false;
            mModeFlags.mDramaEnable = false;
            mModeFlags.mMotionEnable = false;
        }
        return enableResult;
    }

    public SEFManager.MSENABLE getMainModeFlags() {
        return mModeFlags;
    }

    public String getSEFFilePath() {
        return mSefFilePath;
    }

    public int getOrientation() {
        return mExifOrientation;
    }

    public Bitmap getFirstBitmap() {
        return mFirstBitmap;
    }

    public long getBitmapAddress() {
        return mBitmapAddress;
    }

    public int getBitmapCount() {
        return mBitmapCount;
    }

    /**
     * Counts SEF_JPEG buffers, e.g. 5 JPEG buffers and 1 other give a count of 5 and a
     * preprocessing index of 5.
     */
    public void getBitmapCountAndPreDataIndex() {
        int nSEFCount = mSEFDatas.mBuffs.length;
        mBitmapCount = 0;
        for (int i = 0; i < nSEFCount; i++) {
            // type 1 marks a JPEG frame
            if (SEFManager.SEF_JPEG == mSEFDatas.mBuffs[i].nSEFType) {
                mBitmapCount++;
            }
        }
        mPreDataIndex = mBitmapCount;
        ArcLog.d(TAG, "getSefData mBitmapCount:" + mBitmapCount);
        ArcLog.d(TAG, "getSefData mPreDataIndex:" + mPreDataIndex);
    }

    public long getPreDataAddress() {
        return mPreDataAddress;
    }

    public int getPreDataSize() {
        return mPreDataSize;
    }

    public long getNativeExifJPG() {
        return mNativeExifJPGBuff;
    }

    public long getNativeExifJPGSize() {
        return mNativeExifJPGBuffSize;
    }

    /**
     * Name is SAVE_DIR + "BestPhoto_" + timestamp + ".jpg"; two calls within the same second give
     * the same name. The other four save-path getters follow the same pattern with their own
     * prefix.
     */
    public String getBestPhotoSavePath() {
        String dataFormat = DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis())
                .toString();
        mBestPhotoSavePath = SAVE_DIR + "BestPhoto_" + dataFormat + ".jpg";
        return mBestPhotoSavePath;
    }

    public String getBestFaceSavePath() {
        String dataFormat = DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis())
                .toString();
        mBestFaceSavePath = SAVE_DIR + "BestFace_" + dataFormat + ".jpg";

        return mBestFaceSavePath;
    }

    public String getDramaSavePath() {
        String dataFormat = DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis())
                .toString();
        mDramaSavePath = SAVE_DIR + "Drama_" + dataFormat + ".jpg";
        return mDramaSavePath;
    }

    public String getPicMotionSavePath() {
        String dataFormat = DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis())
                .toString();
        // This mode's files use the "Panningshot_" prefix, not the mode name.
        mPicMotionSavePath = SAVE_DIR + "Panningshot_" + dataFormat + ".jpg";
        return mPicMotionSavePath;
    }

    public String getEraserSavePath() {
        String dataFormat = DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis())
                .toString();
        mEraserSavePath = SAVE_DIR + "Eraser_" + dataFormat + ".jpg";
        return mEraserSavePath;
    }

    /**
     * New two-element array {width, height} on each call, so callers cannot change the stored
     * size.
     */
    public int[] getImageSize() {
        return new int[]{
                mImageWidth, mImageHeight
        };
    }

    public boolean getExitMode() {
        return mNeedStartMain;
    }

    public void setExitMode(boolean needStartMain) {
        ArcLog.d(TAG, "setExitMode needStartMain = " + needStartMain);
        mNeedStartMain = needStartMain;
    }

    /**
     * Only logs and defers to the default behaviour; decoding is driven by binding, not by start
     * commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArcLog.d(TAG, "onStartCommand (IN)");
        String info = intent.toShortString(true, true, true, true);
        ArcLog.d(TAG, "onStartCommand intent = " + info);
        ArcLog.d(TAG, "onStartCommand flags = " + flags);
        ArcLog.d(TAG, "onStartCommand flags = " + startId);

        ArcLog.d(TAG, "onStartCommand (OUT)");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Pending handler messages are removed before the handler is dropped so no queued update
     * reaches the UI after the service ends; then the preview bitmap and native data are freed and
     * the static reference is cleared.
     */
    @Override
    public void onDestroy() {
        ArcLog.d(TAG, "onDestroy (IN)");
        mFromGallery = false;

        ArcLog.d(TAG, "onDestroy mHandler = " + mHandler);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        ArcUtils.recycleBitmap(mFirstBitmap);
        releaseDecodeData();

        mSingleInstance = null;
        super.onDestroy();

        ArcLog.d(TAG, "onDestroy (OUT)");
    }

    /**
     * The engine is shut down under LOCK_OBJ so it cannot interleave with initEngineFromSEF or
     * readToMemory in the background task; the SEF manager and both native buffers are freed after
     * that, and mReleased makes the next rebind decode again.
     */
    public synchronized void releaseDecodeData() {
        synchronized (LOCK_OBJ) {
            if (mReadEngine != null) {
                ArcLog.d(TAG, "MagicShotService mReadEngine.unInitEngine");
                mReadEngine.unInitEngine();
            }
            mBitmapAddress = 0;
        }
        if (mSEFMgr != null) {
            ArcLog.d(TAG, "MagicShotService mSEFMgr.nativeUninit");
            mSEFMgr.nativeUninit();
        }
        mBitmapAddress = 0;
        if (mPreprocessData != null) {
            ArcLog.d(TAG, "MagicShotService nativeReleaseSEFBuff mPreprocessData");
            SEFManager.nativeReleaseSEFBuff(mPreprocessData);
        }
        if (mSEFBuffWithExif != null) {
            ArcLog.d(TAG, "MagicShotService nativeReleaseSEFBuff mSEFBuffWithExif");
            SEFManager.nativeReleaseSEFBuff(mSEFBuffWithExif);
        }
        mReleased = true;
    }

    public boolean isStartFromGallery() {
        return mFromGallery;
    }

    /**
     * Sends a held message once and clears it; passing null only clears the handler and keeps any
     * held message.
     */
    public void setHandler(Handler handler) {
        ArcLog.d(TAG, "setHandler (IN)");
        mHandler = handler;
        if (mHandler != null && mPendingMessage != 0) {
            mHandler.sendEmptyMessage(mPendingMessage);
            mPendingMessage = 0;
        }
        ArcLog.d(TAG, "setHandler mHandler = " + mHandler);
        ArcLog.d(TAG, "setHandler (OUT)");
    }

    /**
     * Logs the caller's stack and returns the static instance, which is null before onCreate and
     * after onDestroy.
     */
    public static MagicShotService getSingleInstance() {
        ArcLog.d(TAG, "getSingleInstance (IN)");
        Exception e = new Exception("debug_call_stack");
        e.printStackTrace();
        ArcLog.d(TAG, "getSingleInstance (OUT)");
        return mSingleInstance;
    }

    /**
     * Runs the instance's onDestroy cleanup directly and clears the static reference, whether or
     * not an instance exists.
     */
    public static void releaseSingleInstance() {
        ArcLog.d(TAG, "releaseSingleInstance (IN)");
        Exception e = new Exception("debug_call_stack");
        e.printStackTrace();
        if (mSingleInstance != null) {
            mSingleInstance.onDestroy();
        }
        mSingleInstance = null;
        ArcLog.d(TAG, "releaseSingleInstance (OUT)");
    }

    public static boolean isFromPrivateFolder() {
        return mIsFromPrivate;
    }

    /**
     * ReadEngine callbacks; both turn into handler messages and are dropped when no handler is
     * set.
     */
    ReadEngine.NotifyListener mListener = new ReadEngine.NotifyListener() {
        @Override
        public void onNotifyProgress(int progress) {
            Log.d(TAG, "onNotifyProgress: " + progress);

            Message msg = new Message();
            msg.what = MESSAGE_DECODE_PROGRESS;
            // Progress travels in arg1 of the message.
            msg.arg1 = progress;
            ArcLog.d(TAG, "onNotifyProgress mHandler = " + String.valueOf(mHandler));
            ArcLog.d(TAG, "onNotifyProgress msg = " + msg);
            if (mHandler != null) {
                mHandler.sendMessage(msg);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onFirstPicture(Bitmap firstBitmap) {
            Log.d(TAG, "onFirstPicture: " + firstBitmap);
            ArcUtils.recycleBitmap(mFirstBitmap);
            // Rotated by the EXIF orientation read in getIntentInfo, so the preview shows upright.
            mFirstBitmap = ArcUtils.rotateBitmap(firstBitmap, mExifOrientation,
                    Bitmap.Config.RGB_565);
            Message msg = new Message();
            msg.what = MESSAGE_DECODE_FIRSTPICTURE_OK;
            ArcLog.d(TAG, "onFirstPicture mHandler = " + String.valueOf(mHandler));
            if (mHandler != null) {
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * onPreExecute and onPostExecute run on the UI thread; doInBackground runs the native read and
     * decode off it.
     */
    class DecodeBackgroundTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            ArcLog.d(TAG, "onPreExecute");
            super.onPreExecute();

            ArcLog.d(TAG, "onPreExecute(A) mHandler = " + String.valueOf(mHandler));
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MESSAGE_START_DECODE);
            } else {
                // Held until setHandler, so a UI that binds before setting its handler still
                // learns that decoding started.
                mPendingMessage = MESSAGE_START_DECODE;
            }
            // Registered before the background work starts, so the first progress and
            // first-picture callbacks are not missed.
            mReadEngine.setNotifyListener(mListener);
        }

        /**
         * Returns the engine init result, or -1 when the SEF buffers could not be read.
         */
        @Override
        protected Integer doInBackground(String... params) {
            int ret = -1;
            boolean success;
            mSEFMgr.nativeInit(mSefFilePath);

            // 1. Get SEF data
            success = getSefData();
            if (success) {
                int nPreDataPosition = mPreDataIndex;
                SEFManager.SELECTINFO selectInfo = new SEFManager.SELECTINFO();
                if (!mFromGallery) {
                    // Get mSelectinfo
                    getSelectInfo(selectInfo);
                }

                // Only the first mPreDataIndex buffers, as many as there are JPEG frames, are
                // passed to the engine.
                ReadEngine.SEFBUFFR[] buffs = new ReadEngine.SEFBUFFR[nPreDataPosition];
                // From a camera entry with a known mode, every frame starts as not needed and only
                // the selected ones are switched back on.
                boolean isCameraEntryMode = !mFromGallery && mbIsSupportMode;
                for (int i = 0; i < nPreDataPosition; i++) {
                    buffs[i] = new ReadEngine.SEFBUFFR();
                    buffs[i].nativeBuff = mSEFDatas.mBuffs[i].nativeBuff;
                    buffs[i].nLength = mSEFDatas.mBuffs[i].nLength;
                    buffs[i].nSEFType = mSEFDatas.mBuffs[i].nSEFType;
                    if (isCameraEntryMode) {
                        buffs[i].bNeedDecode = false;
                    } else {
                        buffs[i].bNeedDecode = true;
                    }
                }
                if (isCameraEntryMode) {
                    // E.g. 5 frames and selected indices {0, 3, 7}: frames 0 and 3 decode, and 7
                    // is skipped because it is past the array end.
                    for (int j = 0; j < selectInfo.mSelectIndex.length; j++) {
                        int index = selectInfo.mSelectIndex[j];
                        if (index < buffs.length) {
                            buffs[index].bNeedDecode = true;
                        }
                    }
                }
                ReadEngine.SEFBUFF_ARRAY mSEFArray = new ReadEngine.SEFBUFF_ARRAY(buffs);
                // Held across init and read so releaseDecodeData cannot shut the engine down
                // between the two calls.
                synchronized (LOCK_OBJ) {
                    // 2. Init engine
                    ret = mReadEngine.initEngineFromSEF(mSEFArray, mbNeedDecode,
                            4, mImageWidth, mImageHeight, MPAF_OTHERS_NV21,
                            false);

                    // 3. Create Bitmaps
                    mBitmapAddress = mReadEngine.readToMemory();
                }
                ArcLog.d(TAG, "mBitmapAddress: " + mBitmapAddress);
            } else { // return false
                ArcLog.v(TAG, "getSefData failed");
            }

            // 4. Release SEF
            mSEFMgr.nativeUninit();

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            ArcLog.d(TAG, "onPostExecute");
            onDecodeFinish();
            super.onPostExecute(result);
        }
    }
}
