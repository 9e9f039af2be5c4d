/*
 * Drives a native best-face engine through two background stages and a merge worker, and reports
 * each step to a ProcessListener through a Handler. StartSelectFrame scores the raw input frames
 * on a thread and stores five best indexes plus the image geometry in fields. It then posts a
 * message whose handler runs init and StartProcess. StartProcess runs native face processing on
 * another thread, applies a multi-face merge and gathers one face rectangle per person. StartMerge
 * then wakes a long-lived MergeTask that re-merges the chosen face and refreshes the rectangles,
 * and unInit joins every thread before releasing the native engine and recycling face bitmaps.
 */
package com.arcsoft.magicshotstudio.ui.bestface;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.arcsoft.magicshotstudio.jni.bestface.PicBest_NativeJni;
import com.arcsoft.magicshotstudio.jni.bestface.PicBest_PersonGroupInfo;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.TimeRecord;

import java.util.Vector;

public class PicturesBestEngine implements APP_Constant {

    private static final String TAG = "ArcSoft_BestFace_PicturesBestEngine";

    /* handler update UI */
    private static final int PROCESS_IMG_START = 1;
    /* handler update UI */
    private static final int PROCESS_IMG_FINISH = 2;
    /* handler update UI */
    private static final int PROCESS_IMG_NO_FACE = 3;
    /* handler update UI */
    private static final int PIC_EDIT_START = 4;
    /* handler update UI */
    private static final int PIC_EDIT_FINISH = 5;

    private static final int SAVE_DIRECT = 6;

    private static final int SAVE_MERGE_RESULT = 7;

    // Dirty object
    private MergeTask mMergeTask = null;

    /**
     * Worker for StartProcess; joined before a new one starts and in unInit.
     */
    private Thread mProcessThread = null;

    /**
     * Worker for StartSelectFrame; joined the same way.
     */
    private Thread mSelectThread = null;

    // Result of process image
    private PicBest_PersonGroupInfo mProcessResult = null;

    private PicBest_NativeJni mNative = null;

    /**
     * Receives every Handler message; while it is null, all messages are dropped, including
     * SELECT_FRAME_FINISH, so processing never starts.
     */
    private ProcessListener mProcessListener = null;

    private JniCallBackListener mProcessUpdataListener = null;

    // UI interaction data
    private Bitmap mFirstImage = null;

    /**
     * One rectangle per person, refilled by the process thread and by each merge; getRectVector
     * hands out this same instance.
     */
    private Vector<Rect> mFaceRectArray = null;

    /**
     * Progress value shown on PROCESS_UPDATA and SELECT_FRAME_FINISH; written by the native
     * progress callback and set to SELECT_PROCESS (15) when selection ends.
     */
    private int mProcess = 0;

    /**
     * Person group count from the last process, also the bound for the rectangle loops.
     */
    private int mPersonNum = 0;

    /**
     * Person and face chosen by StartMerge, read by the merge worker when it wakes.
     */
    private int mPersonId = 0;

    private int mFaceId = 0;

    private TimeRecord mTimeRecord = null;

    private boolean mIsForQA = false;
    private int mSelectPhotoNum = 0;

    /**
     * Output of both applyMultiMerge and applyMerge; getResultImage returns its bitmap.
     */
    private PicBest_NativeJni.OutBitmap mMergeResult = null;

    private static final int PROCESS_BASIC_BASE = 1;
    private static final int PROCESS_UPDATA = PROCESS_BASIC_BASE + 7;// 8
    private static final int SHOW_FIRST_IMAGE = PROCESS_BASIC_BASE + 8;// 9
    /* handler update UI */
    private static final int SELECT_FRAME_FINISH = PROCESS_BASIC_BASE + 9;// 10

    /* handler update UI */
    private static final int SELECT_PROCESS = PROCESS_BASIC_BASE + 14;// 15

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
     * engine, and every listener call below runs there rather than on the worker threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null != mProcessListener) {
                switch (msg.what) {
                    case PROCESS_IMG_START:
                        mProcessListener.onProcessImgStart();
                        break;
                    case PROCESS_IMG_FINISH: {
                        if (mIsForQA) {
                            // mBFPerformanceData exists only in QA mode, where init creates it
                            // before the native init fills it.
                            mTimeRecord.showBestFacePerformance(mBFPerformanceData.mBFPerformance);
                        }
                        mProcessListener.onProcessImgFinish();
                        break;
                    }
                    case PROCESS_IMG_NO_FACE:
                        mProcessListener.onProcessImgNoFace();
                        break;
                    case PIC_EDIT_START:
                        mProcessListener.onPicEditStart();
                        break;
                    case PIC_EDIT_FINISH:
                        mProcessListener.onPicEditFinish();
                        break;
                    case SAVE_DIRECT:
                        mProcessListener.onSaveDirect();
                        break;
                    case SAVE_MERGE_RESULT:
                        mProcessListener.onSaveMergeResult();
                        break;
                    case PROCESS_UPDATA:
                        mProcessListener.onSetProcessBar(mProcess);
                        break;
                    case SHOW_FIRST_IMAGE:
                        mProcessListener.onShowFirstImage(mFirstImage);
                        break;
                    // Frame selection chains into processing: the values stored by the selection
                    // thread feed init (with no exif buffer), and then StartProcess runs. A failed
                    // scoring or init ends as "no face" instead.
                    case SELECT_FRAME_FINISH:
                        if (mIsForQA) {
                            mTimeRecord.performanceRecord(TimeRecord.TimeRecordEnum.SELECT_TIME, false, null);
                            mTimeRecord.showSelectPerformance(mSelectData.mSelectPerformance);;
                        }
                        mProcessListener.onSetProcessBar(mProcess);
                        if (null != mBestIndex && 0 == init(mSrcWidth, mSrcHeight, mScreenWidth,
                                mThumbWidth, mBitmapPtr, mPreProcessData,
                                mBestIndex, mDegree, 0, 0)) {
                            StartProcess();
                        } else {
                            mProcessListener.onProcessImgNoFace();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /*
     * for performance record
     */
    private PicBest_NativeJni.BFPerformanceData mBFPerformanceData = null;

    /**
     * Five frame indexes picked by getBestFiveInput, or null after a scoring failure.
     */
    private int[] mBestIndex = null;

    /**
     * Geometry and buffers saved by the selection thread and consumed by the init call in the
     * SELECT_FRAME_FINISH handler.
     */
    private int mSrcWidth = 0;

    private int mSrcHeight = 0;

    private int mScreenWidth = 0;

    private int mThumbWidth = 0;

    private int mDegree = 0;

    private long mBitmapPtr = 0;

    private long mPreProcessData = 0;

    private long mTotalInputSize = 0;

    /**
     * Long-lived worker that runs one merge per wake-up; the dirty flag collapses several
     * StartMerge calls into one run with the latest ids, e.g. StartMerge(0,1) then StartMerge(0,2)
     * before it wakes merges only person 0 with face 2.
     */
    private class MergeTask extends Thread {

        private volatile boolean mActive = true;

        /**
         * Set by notifyDirty and cleared under the monitor before each merge, so a request
         * arriving during a merge triggers another pass.
         */
        private volatile boolean mDirty = false;

        @Override
        public void run() {
            while (mActive) {
                synchronized (this) {
                    // The test and the clear happen under this object's monitor, the same one
                    // notifyDirty and terminate use, so a wake-up cannot slip in between the test
                    // and the wait; after waking, the loop re-tests both flags.
                    if (mActive && !mDirty) {
                        ArcUtils.waitWithoutInterrupt(this);
                        continue;
                    }
                    mDirty = false;
                }
                // Runs outside the lock so StartMerge is not blocked during the native merge;
                // without a process result no merge is applied, but the rectangles are still
                // refreshed and PIC_EDIT_FINISH is still posted.
                getMergeResult(mPersonId, mFaceId, mMergeResult);
                PicBest_PersonGroupInfo faceInfo = mNative.getResultFaceInfo();
                if (null == mFaceRectArray)
                    mFaceRectArray = new Vector<Rect>();
                mFaceRectArray.clear();
                for (int i = 0; i < mPersonNum; i++) {
                    mFaceRectArray.add(faceInfo.GetFaceGroupInfo()[i].getResFaceRect());
                }

                mHandler.sendEmptyMessage(PIC_EDIT_FINISH);
            }
        }

        /**
         * Called by StartMerge on the caller's thread; it only flags the request, and the merge
         * runs on the worker.
         */
        public synchronized void notifyDirty() {
            mDirty = true;
            notifyAll();
        }

        /**
         * Stops the loop, but a merge already in progress still finishes and posts
         * PIC_EDIT_FINISH; unInit joins the worker before releasing the engine.
         */
        public synchronized void terminate() {
            mActive = false;
            notifyAll();
        }
    }

    /**
     * selectPhotoNum is passed to the native init, and a value of 1 skips the multi-merge in
     * StartProcess.
     */
    public PicturesBestEngine(TimeRecord timeRecord, boolean isForQA, int selectPhotoNum) {
        mTimeRecord = timeRecord;
        mIsForQA = isForQA;
        mSelectPhotoNum = selectPhotoNum;
    }

    public void setProcessListener(ProcessListener processListener) {
        this.mProcessListener = processListener;
    }

    /**
     * best face engine init started!
     * 
     * @param imgW
     * @param imgH
     * @param displayWidth
     * @param thumbWidth
     * @param bitmapPtr
     * @param preProcessData
     * @param bestIndex
     * @param degree
     * @param exifBuff
     * @param exifBuffSize
     * @return -1 on invalid size, otherwise the engine result
     */

    public long init(int imgW, int imgH, int displayWidth,int thumbWidth,
            long bitmapPtr, long preProcessData,
            int[] bestIndex, int degree, long exifBuff, long exifBuffSize) {
        long engineResult = 0;
        // Bad sizes return before any thread or native object exists, e.g. imgW 0 gives -1 and no
        // MergeTask; StartMerge needs a MergeTask, which only an init that passes this check
        // creates.
        if (imgW <= 0 || imgH <= 0 || displayWidth <= 0) {
            engineResult = -1;
            return engineResult;
        }

        // The merge output holder and worker exist before the native engine, so the worker is
        // already waiting by the time StartMerge can be called.
        mMergeResult = new PicBest_NativeJni.OutBitmap();
        mMergeTask = new MergeTask();
        mMergeTask.start();

        // These callbacks only store the value in a field and post a message, so the listener
        // itself runs on the Handler's thread.
        mProcessUpdataListener = new JniCallBackListener() {

            @Override
            public void onProcessUpdateListener(int progress) {
                mProcess = progress;
                mHandler.sendEmptyMessage(PROCESS_UPDATA);
            }

            @Override
            public void onShowFirstImageListener(Bitmap firstbmp) {
                mFirstImage = firstbmp;
                mHandler.sendEmptyMessage(SHOW_FIRST_IMAGE);
            }
        };

        mFaceRectArray = new Vector<Rect>();

        // init the engine
        mNative = new PicBest_NativeJni();

        if (mNative != null) {
            mNative.setProcessBarCallBack(mProcessUpdataListener);

            if (mIsForQA) {
                mBFPerformanceData = new PicBest_NativeJni.BFPerformanceData();
            }
            // Performance data is null outside QA mode.
            engineResult = mNative.init(imgW, imgH, displayWidth, thumbWidth,
                    mSelectPhotoNum, degree, mIsForQA, mBFPerformanceData);
        }

        // Only a -1 from native init stops here; any other value moves on to the exif step, whose
        // result replaces it, raw data is attached only when that returns 0, and the value of the
        // last step run is returned.
        if (engineResult != -1) {

            engineResult = mNative.loadExifInfo(exifBuff, exifBuffSize);

            if (engineResult == 0) {

                // Hands the native engine the frame buffer, its pre-processed data and the chosen
                // frame indexes.
                engineResult = mNative.SetRawDataAddress(bitmapPtr, preProcessData,
                        bestIndex, 2);
            }
        }

        return engineResult;
    }

    /**
     * The worker threads and the merge worker are joined before the native engine is released, so
     * none of them can call into it afterwards.
     */
    public void unInit() {
        if (null != mSelectThread) {
            try {
                mSelectThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mSelectThread = null;
        }

        if (null != mProcessThread) {
            try {
                mProcessThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mProcessThread = null;
        }

        // terminate must come before join, otherwise the worker could stay blocked waiting and
        // join would not return.
        if (mMergeTask != null) {
            mMergeTask.terminate();
            try {
                mMergeTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mMergeTask = null;
        }

        if (mNative != null) {
            mNative.uninit();
        }

        // Face bitmaps are recycled after native uninit: each group's face count is read first,
        // then every non-null bitmap not yet recycled is recycled.
        if (null != mProcessResult) {
            int k = mProcessResult.GetFaceGroupInfo().length;
            int[] faceNums = new int[k];

            for (int i = 0; i < k; i++) {
                faceNums[i] = mProcessResult.GetFaceGroupInfo()[i].GetFaceGroup().length;
            }

            for (int i = 0; i < k; i++) {
                for (int j = 0; j < faceNums[i]; j++) {
                    Bitmap bitmap = mProcessResult.GetFaceGroupInfo()[i].GetFaceGroup()[j]
                            .GetFaceImg();

                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
        mProcessResult = null;

        mFirstImage = null;
    }

    public void StartProcess() {
        // A previous process thread is joined first, so this path runs only one native process at
        // a time.
        if (mProcessThread != null) {
            try {
                mProcessThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mProcessThread = null;
        }
        mProcessThread = new Thread() {

            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                if (null != mNative) {
                    // The result stays in mProcessResult, which the getters and getMergeResult
                    // read from other threads.
                    mProcessResult = mNative.process();
                }

                if (null == mProcessResult) {
                    mHandler.sendEmptyMessage(PROCESS_IMG_NO_FACE);
                    return;
                }

                mPersonNum = mProcessResult.GetFaceGroupInfo().length;
                if (0 == mPersonNum) {
                    mHandler.sendEmptyMessage(PROCESS_IMG_NO_FACE);
                    return;
                }

                // Builds the pairs for applyMultiMerge, person i with its best face id, e.g. three
                // persons with best ids 0, 2, 1 give [0,1,2] and [0,2,1].
                int[] faceIndexs_Changed = new int[mProcessResult.GetFaceGroupInfo().length];
                int[] replaceFaceImageIndexs_Changed = new int[mProcessResult.GetFaceGroupInfo().length];
                int model_Count = 0;

                for (int i = 0; i < mProcessResult.GetFaceGroupInfo().length; i++) {
                    int iChangeindex = mProcessResult.GetFaceGroupInfo()[i].GetBestID();
                    if (iChangeindex != 0) {
                        model_Count++;
                    }
                    faceIndexs_Changed[i] = i;
                    replaceFaceImageIndexs_Changed[i] = iChangeindex;
                }

                // Skipped when the constructor's selectPhotoNum is 1, leaving mMergeResult
                // unfilled by this step.
                if (1 != mSelectPhotoNum) {
                    mNative.applyMultiMerge(faceIndexs_Changed, replaceFaceImageIndexs_Changed,
                            mMergeResult);
                }

                for (int i = 0; i < faceIndexs_Changed.length; i++) {

                    ArcLog.e(TAG, "change faceIndexs_Changed[" + i + "] = "
                            + faceIndexs_Changed[i]);
                    ArcLog.e(TAG, "change replaceFaceImageIndexs_Changed[" + i + "] = "
                            + replaceFaceImageIndexs_Changed[i]);
                }

                // Rectangles come from getResultFaceInfo, not mProcessResult; indexes past its
                // group count are skipped, so the list can be shorter than mPersonNum.
                if (mFaceRectArray == null) {
                    mFaceRectArray = new Vector<Rect>();
                }
                if (null != mFaceRectArray) {
                    mFaceRectArray.clear();
                    if (mNative != null) {
                        PicBest_PersonGroupInfo faceInfo = mNative.getResultFaceInfo();
                        if (faceInfo != null) {
                            for (int i = 0; i < mPersonNum; i++) {
                                if (i >= 0 && i < faceInfo.GetFaceGroupInfo().length) {
                                    mFaceRectArray.add(faceInfo.GetFaceGroupInfo()[i].getResFaceRect());
                                }
                            }
                        }
                    }
                }

                // No rectangle at all counts as no face even when groups were found.
                if (null != mFaceRectArray) {
                    int size = mFaceRectArray.size();
                    if (0 == size) {
                        mHandler.sendEmptyMessage(PROCESS_IMG_NO_FACE);
                        return;
                    }
                }

                mHandler.sendEmptyMessage(PROCESS_IMG_FINISH);
                return;
            }
        };

        mProcessThread.start();
        // On the select path this is the second PROCESS_IMG_START, since StartSelectFrame posts
        // one too.
        mHandler.sendEmptyMessage(PROCESS_IMG_START);
    }

    /**
     * These four only post their message so the matching listener method runs on the Handler's
     * thread; the engine keeps no state for them.
     */
    public void PicEditStart() {
        mHandler.sendEmptyMessage(PIC_EDIT_START);
    }

    public void PicEditFinish() {
        mHandler.sendEmptyMessage(PIC_EDIT_FINISH);
    }

    public void SaveDirect() {
        mHandler.sendEmptyMessage(SAVE_DIRECT);
    }

    public void SaveMergeResult() {
        mHandler.sendEmptyMessage(SAVE_MERGE_RESULT);
    }

    public void saveResult(String out) {
        if (mNative != null) {
            // Writes the native engine's current result; does nothing before init, while mNative
            // is null.
            mNative.saveResultImage(out, null);
        }
    }

    /**
     * get persons photos and faces result, null if not processed
     * 
     * @return
     */
    public PicBest_PersonGroupInfo getAllPersonFaceInfo() {
        return mProcessResult;
    }

    /**
     * @param personID
     * @param faceID
     * @return -1 if there is no process result, otherwise the merge result
     */
    public int getMergeResult(int personID, int faceID, PicBest_NativeJni.OutBitmap outBitmap) {

        // Runs on the merge worker thread with mMergeResult as output, so getResultImage then
        // returns this single-face merge.
        int ret = -1;

        if (null != mProcessResult) {
            ret = mNative.applyMerge(personID, faceID, outBitmap);
        }

        return ret;
    }

    /**
     * get final result
     * 
     * @return
     */
    public Bitmap getResultImage() {

        // Returns whatever applyMultiMerge or the latest applyMerge left in the shared output;
        // null before init.
        return mMergeResult != null ? mMergeResult.mBitmap : null;
    }

    /**
     * get reference picture index, 0 if there is no process result
     * 
     * @return Reference picture index
     */
    public int getReferenceImageId() {

        return mProcessResult != null ? mProcessResult.getReferenceImageId() : 0;
    }

    /**
     * get face Rect on preview image
     * 
     * @return
     */
    public Vector<Rect> getRectVector() {
        // The live Vector, cleared and refilled by the process and merge threads, not a copy.
        return mFaceRectArray;
    }

    /**
     * Needs a finished process: mFaceRectArray and mProcessResult must be non-null, with no more
     * rectangles than groups. A group holding at least one face gets true, e.g. face counts [3, 0]
     * give [true, false].
     */
    public boolean[] checkFaceRectsNeeded() {
        int faceRectsCount = mFaceRectArray.size();
        boolean[] isFaceRectNeeded = new boolean[faceRectsCount];

        for (int i = 0; i < faceRectsCount; i++) {
            int faceCount = mProcessResult.GetFaceGroupInfo()[i].GetFaceGroup().length;

            if (faceCount > 0) {
                isFaceRectNeeded[i] = true;
            } else {
                isFaceRectNeeded[i] = false;
            }
        }

        return isFaceRectNeeded;
    }

    /**
     * get persons count
     * 
     * @return persons num
     */
    public int getPersonNum() {
        return mPersonNum;
    }

    /**
     * actually start merge, result will send to handler. use getResultImage to show
     * result
     * 
     * @param personid
     * @param faceid
     */
    public void StartMerge(int personid, int faceid) {

        // Needs the MergeTask from init; the ids are plain fields the worker reads when it wakes,
        // and the call returns at once.
        mPersonId = personid;
        mFaceId = faceid;
        mMergeTask.notifyDirty();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * if you want this engine's inner status info, set this, and through
     * android Logcat see.
     * 
     * @param debugable debug level passed to the native engine
     */
    public void setDebugable(int debugable) {
        // Has no effect before init, when mNative is still null.
        if (mNative != null) {
            mNative.setDebugable(debugable);
        }
    }

    /**
     * Implemented in init and handed to the native engine as its progress and first-image
     * callback.
     */
    public interface JniCallBackListener {
        public void onProcessUpdateListener(int progress);

        public void onShowFirstImageListener(Bitmap bmp);
    }

    /**
     * Scores image files by path, apart from the raw-data scoring the selection thread uses.
     */
    public static int getImageScore(String[] AllinputImages, PicBest_NativeJni.ImagesScore imgscore) {
        return PicBest_NativeJni.doImageScore(AllinputImages, imgscore);
    }

    public void StartSelectFrame(final int srcWidth, final int srcHeight,final int screenWidth,
                                 final int thumbWidth, final long bitmapPtr, final long preData, final int degree, final int count) {
        // Timing starts on the caller's thread and stops in the SELECT_FRAME_FINISH handler.
        if (mIsForQA) {
            mTimeRecord.performanceRecord(TimeRecord.TimeRecordEnum.SELECT_TIME, true,
                    null);
        }
        // One selection thread at a time: an earlier one is joined, blocking the caller until it
        // ends.
        if (null != mSelectThread) {
            try {
                mSelectThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mSelectThread = null;
        }

        mSelectThread = new Thread() {

            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                /*** set srcWidth and srcHeight & screenWidth**/
                mSrcWidth = srcWidth;
                mSrcHeight = srcHeight;
                mScreenWidth = screenWidth;
                mThumbWidth = thumbWidth;
                mDegree = degree;
                // Null when native scoring fails; processing is then not started.
                mBestIndex = getBestFiveInput(bitmapPtr, preData, count,
                        mIsForQA);
                mBitmapPtr = bitmapPtr;
                mTotalInputSize = count;
                mPreProcessData = preData;
                mProcess = SELECT_PROCESS;
                // Posted last, after every field above is set, because the handler reads them to
                // call init.
                mHandler.sendEmptyMessage(SELECT_FRAME_FINISH);

            }
        };
        mSelectThread.start();
        // Lets the listener show its start state during selection.
        mHandler.sendEmptyMessage(PROCESS_IMG_START);
    }

    /**
     * Selection timing output, created only in QA mode and reported by the SELECT_FRAME_FINISH
     * handler.
     */
    PicBest_NativeJni.SFPerformanceData mSelectData = null;

    // scores all inputs and returns the indexes of the five best
    private int[] getBestFiveInput(long bitmapPtr, long preData, int count,
                                   boolean forQA) {

        int ret = 0;

        PicBest_NativeJni.ImagesScore outScores = new PicBest_NativeJni.ImagesScore();

        // mIsForQA decides whether the timing holder exists, while forQA goes to the native call
        // as given.
        if (mIsForQA) {
            mSelectData = new PicBest_NativeJni.SFPerformanceData();
        }
        ret = PicBest_NativeJni.doImageScoreWithRawData(bitmapPtr, preData,
                count, outScores, mSelectData, forQA);
        // Any non-zero native status gives null, which the handler turns into no face.
        if (ret != 0)
            return null;

        // The first five entries of ArcUtils.divideArray over the scores become the chosen
        // indexes, so its result must hold at least five.
        int arr[] = ArcUtils.divideArray(outScores.mScores, 5);

        int[] BestFiveStill = new int[5];
        for (int i = 0; i < BestFiveStill.length; i++)
            BestFiveStill[i] = arr[i];

        return BestFiveStill;
    }
}
