/*
 * Exposes a native engine as one shared instance from getEngine. Each public native* method holds
 * a one-permit semaphore around its native call, so only one wrapped call runs at a time.
 * Candidates, created through createCandidates, is the holder object passed to getCandidates, and
 * progress reaches the registered ProcessCallback through updateProcess. The native library loads
 * when the class initializes.
 */
package com.arcsoft.magicshotstudio.jni.bestphoto;

import android.graphics.Bitmap;

import java.util.concurrent.Semaphore;

public class BestPhoto_JNI {
    private static BestPhoto_JNI mBestPhotoEngine = null;
    /**
     * It has one permit: every native* wrapper acquires it before its native call and releases it
     * after, so wrapped calls run one after another.
     */
    private Semaphore mSemaphore = null;
    private ProcessCallback mProcessCallback = null;

    static {
        // The load error is not caught here, so a failure propagates out of class initialization.
        System.loadLibrary("arcsoft_magicshot_bestphoto_T");
    }

    private BestPhoto_JNI() {
        mSemaphore = new Semaphore(1);
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static BestPhoto_JNI getEngine() {
        if (mBestPhotoEngine == null) {
            mBestPhotoEngine = new BestPhoto_JNI();
        }
        return mBestPhotoEngine;
    }

    /**
     * Candidates is an inner, non-static class, so it needs an enclosing instance; this method
     * supplies that instance.
     */
    public Candidates createCandidates() {
        return new Candidates();
    }

    public void setProcessLis(ProcessCallback back) {
        mProcessCallback = back;
    }

    /**
     * With no callback set, the progress value is dropped.
     */
    private void updateProcess(int process) {
        if (mProcessCallback != null) {
            mProcessCallback.update(process);
        }
    }

    public int nativeSetLogFileName(String fileName) {
        int ret = 0;
        // acquireUninterruptibly keeps waiting even if the thread is interrupted, so an interrupt
        // cannot make the call skip the lock.
        mSemaphore.acquireUninterruptibly();
        ret = setLogFileName(fileName);
        mSemaphore.release();
        return ret;
    }

    /**
     * Passes the raw data and bitmap addresses as longs, together with the Candidates holder
     * object and the ori value.
     */
    public int nativeGetCandidates(long mRawDataAddr, int preDataSize, Candidates candidates,
            long mBitmapAddr, int ori) {
        int ret = 0;
        mSemaphore.acquireUninterruptibly();
        ret = getCandidates(mRawDataAddr, preDataSize, candidates, mBitmapAddr, ori);
        mSemaphore.release();
        return ret;
    }

    public int nativeSaveBitmaps(int[] selectIds, String[] savePathes, long mBitmapAddr) {
        int ret = 0;
        mSemaphore.acquireUninterruptibly();
        ret = saveBitmaps(selectIds, savePathes, mBitmapAddr);
        mSemaphore.release();
        return ret;
    }

    public int nativeSaveBitmapsWithExif(int[] selectIds, String[] savePathes, long mBitmapAddr,
            long exifBuff, long exifBuffSize) {
        int ret = 0;
        mSemaphore.acquireUninterruptibly();
        ret = saveBitmapsWithExif(selectIds, savePathes, mBitmapAddr, exifBuff, exifBuffSize);
        mSemaphore.release();
        return ret;
    }

    public int nativeInit() {
        int ret = 0;
        mSemaphore.acquireUninterruptibly();
        ret = init();
        mSemaphore.release();
        return ret;
    }

    public int nativeUninit() {
        int ret = 0;
        mSemaphore.acquireUninterruptibly();
        ret = uninit();
        mSemaphore.release();
        return ret;
    }

    private native int setLogFileName(String logFile);

    private native int getCandidates(long rawDataAddr, int preDataSize, Candidates candidates,
            long bitmapAddr, int ori);

    private native int saveBitmaps(int[] selectIds, String[] savePathes, long mBitmapAddr);

    private native int saveBitmapsWithExif(int[] selectIds, String[] savePathes, long mBitmapAddr,
            long exifBuff, long exifBuffSize);

    private native int init();

    private native int uninit();

    /**
     * Holder for candidate bitmaps, their indexes and the best index; the arrays start null and
     * mBestIndex starts at 0.
     */
    public class Candidates {
        public Bitmap[] mBitmaps;
        public int[] mIndexes;
        public int mBestIndex;
    }

    /**
     * update receives the raw int passed to updateProcess.
     */
    public interface ProcessCallback {
        public void update(int process);
    }
}
