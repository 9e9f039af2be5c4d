/*
 * Drives the Best Face screen around one PicturesBestEngine. init wires the views and head bar and
 * starts frame selection; the engine then reports back through the ProcessListener methods, which
 * show progress, the picture and its face circles. A tap on a circle loads that person's
 * candidates into the strip, and picking one records it in mSelectedCandidate and asks the engine
 * to merge it, with input held off by mOperateEnable until the edit finishes. Saving runs on a
 * worker thread under mSaveLock, which unInit must also take before it releases the engine.
 */
package com.arcsoft.magicshotstudio.ui.bestface;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.magicshotstudio.BestFace;
import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.activity.BaseActivity;
import com.arcsoft.magicshotstudio.jni.bestface.PicBest_FaceGroupInfo;
import com.arcsoft.magicshotstudio.ui.bestface.widgets.ArcHorizontalScrollView;
import com.arcsoft.magicshotstudio.ui.bestface.widgets.ArcImageView;
import com.arcsoft.magicshotstudio.ui.bestphoto.photoview.ArcTouchListener;
import com.arcsoft.magicshotstudio.ui.bestphoto.photoview.ArcZoomControl;
import com.arcsoft.magicshotstudio.ui.bestphoto.photoview.EdgeView;
import com.arcsoft.magicshotstudio.ui.common.DialogCallBack;
import com.arcsoft.magicshotstudio.ui.common.ExitDialog;
import com.arcsoft.magicshotstudio.ui.common.HelpView;
import com.arcsoft.magicshotstudio.ui.common.ShareDialog;
import com.arcsoft.magicshotstudio.ui.common.WaitingProgressDialog;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.MSize;
import com.arcsoft.magicshotstudio.utils.TimeRecord;
import com.arcsoft.magicshotstudio.utils.ToastController;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * The Best Face screen's logic: runs PicturesBestEngine, shows its picture with a circle on each
 * face, lists the candidate faces of the tapped person and merges the one picked, and drives the
 * head bar (save or share, cancel, back), the exit dialog and the first-use help.
 */
public class ArcPicBestUILogic implements ProcessListener, APP_Constant {
    private static final String TAG = "ArcSoft_BestFace_UILogic";

    private BestFace mActivity = null;
    private PicturesBestEngine mEngine = null;
    private TimeRecord mTimeRecord = null;
    private boolean mEnablePerformanceShow = false;
    /**
     * When false, the worker deletes the source file once a save has been written.
     */
    private boolean mKeepSrcFiles = true;

    private ArcImageView mImageView = null;
    private ArcHorizontalScrollView mScrollView = null;
    private ArcZoomControl mZoomControl = null;
    private ImageView mSaveImageView = null;
    private TextView mSaveTextView = null;

    private WaitingProgressDialog mProgressDialog = null;
    // progress already shown when processing starts; processing fills the rest of the bar
    private int mProgressNum = 0;
    private ExitDialog mExitDialog = null;
    private ShareDialog mShareDialog = null;
    private HelpView mHelpView = null;

    private String mSavePath = null;
    private int mOrientation = 0;
    /**
     * The last save's worker; the next saveResult joins it, so two saves never write at once.
     */
    private Thread mSaveThread = null;
    /**
     * Holds one permit. It is taken on the calling thread just before a save starts and released
     * by the worker when it ends; a semaphore is used because the two sides run on different
     * threads.
     */
    private final Semaphore mSaveLock = new Semaphore(1);

    // per person: how many candidate faces, and which one the picture shows
    private int[] mCandidateFaceNum = null;
    private int[] mSelectedCandidate = null;
    /**
     * Stays -1 until a face circle is tapped; indexes the two per-person arrays.
     */
    private int mCurrentPerson = -1;
    /**
     * The candidate focused in the strip for the chosen person.
     */
    private int mCurrentCandidate = 0;

    /**
     * True while the button saves; false once a gallery save has turned it into share.
     */
    private boolean mbIsSaveBtnOn = true;
    /**
     * False while a save or merge runs: taps and head-bar clicks are ignored, the home key does
     * nothing and the back key is consumed.
     */
    private volatile boolean mOperateEnable = true;
    /**
     * Set by endProcess; any progress message after that is ignored.
     */
    private boolean mProcessFinish = false;
    private boolean mIsActivityFinished = false;

    public void setEnablePerformanceShow(boolean enable) {
        mEnablePerformanceShow = enable;
    }

    public void setIfKeepSourceFile(boolean keep) {
        mKeepSrcFiles = keep;
    }

    public void setTimeRecord(TimeRecord timeRecord) {
        mTimeRecord = timeRecord;
    }

    /**
     * Takes over the decoding progress dialog, which then continues from progress.
     */
    public void setProgressDialog(WaitingProgressDialog dialog, int progress) {
        mProgressDialog = dialog;
        mProgressNum = progress;
    }

    /**
     * Binds the screen's views and starts the engine on the decoded frames; the result arrives
     * through the ProcessListener calls.
     */
    public void init(BestFace activity, Intent intent, View contentView, long bitmapAddress,
            long preDataAddress, String savePath, int orientation, int selectPhotoNum,
            int bitmapCount, MSize imgSize, long exifBuff, long exifBuffSize) {
        mActivity = activity;
        mSavePath = savePath;
        mOrientation = orientation;

        mImageView = (ArcImageView) contentView.findViewById(R.id.bestface_imageview);
        mImageView.init(activity, R.drawable.bestface_rect_normal, R.drawable.bestface_rect_focus, this);
        mImageView.setOriginalImageSize(imgSize);
        mImageView.setFaceRectRotateDegree(orientation);
        mImageView.setEdgeView((EdgeView) contentView.findViewById(R.id.bestface_edgeview));
        mZoomControl = new ArcZoomControl(activity);
        ArcTouchListener touchListener = new ArcTouchListener(activity);
        touchListener.setZoomControl(mZoomControl);
        touchListener.setMyTapUpCallback(mTapUpCallback);
        // The view and the touch listener's zoom control share one zoom state, and the view's
        // aspect quotient feeds the control, so pans and pinches move the picture the view draws.
        mImageView.setZoomState(mZoomControl.getZoomState());
        mZoomControl.setAspectQuotient(mImageView.getAspectQuotient());
        mImageView.setOnTouchListener(touchListener);

        mScrollView = (ArcHorizontalScrollView) contentView.findViewById(R.id.bestface_scrollview);
        mScrollView.init(this, activity, orientation,
                (LinearLayout) contentView.findViewById(R.id.bestface_facelist), selectPhotoNum);

        ((TextView) contentView.findViewById(R.id.common_headbar_title_textview)).setText(R.string.best_face);
        // The shared head bar's menu has no use here.
        contentView.findViewById(R.id.menu_layout).setVisibility(View.GONE);
        mSaveImageView = (ImageView) contentView.findViewById(R.id.ImageView_save);
        mSaveTextView = (TextView) contentView.findViewById(R.id.textview_save);
        contentView.findViewById(R.id.save_layout).setOnClickListener(mOnClickListener);
        contentView.findViewById(R.id.cancel_layout).setOnClickListener(mOnClickListener);
        // The back arrow is there only when the screen was opened from the gallery.
        if (activity.isFromGallery()) {
            contentView.findViewById(R.id.back_arrow_Layout).setOnClickListener(mOnClickListener);
        } else {
            contentView.findViewById(R.id.ImageView_back_arrow_view).setVisibility(View.GONE);
        }
        mShareDialog = new ShareDialog(activity);
        mExitDialog = activity.getExitDialog();
        mExitDialog.setBtnOnClick(new DialogCallBack(mOnExitDialogClickListener));

        // The listener must be set before frame selection ends, or processing never starts.
        mEngine = new PicturesBestEngine(mTimeRecord, mEnablePerformanceShow, selectPhotoNum);
        mEngine.setProcessListener(this);
        // Frame selection gets the picture size, the screen width and the strip's item size, plus
        // the native addresses of the decoded frames and their data.
        mEngine.StartSelectFrame(imgSize.width, imgSize.height,
                activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDimensionPixelSize(R.dimen.bestface_face_item_size),
                bitmapAddress, preDataAddress, orientation, bitmapCount);
    }

    private ArcTouchListener.MyTapUpCallback mTapUpCallback = new ArcTouchListener.MyTapUpCallback() {
        @Override
        public void singleTapUp(int x, int y) {
            // Ignored while a save or merge runs.
            if (mOperateEnable) {
                int person = mImageView.getRectChoosed(x, y);
                // A tap on the person already chosen leaves the strip as it is. A new person
                // rebuilds the strip from the engine's face groups and focuses the candidate now
                // in the picture. This needs onProcessImgFinish to have filled mSelectedCandidate
                // first.
                if (person >= 0 && person != mCurrentPerson) {
                    mCurrentPerson = person;
                    mCurrentCandidate = mSelectedCandidate[person];
                    mScrollView.setCandidateFaceView(person, mEngine.getAllPersonFaceInfo(), mCandidateFaceNum);
                    mScrollView.setFocusFaceView(mCurrentCandidate);
                    mScrollView.hideGoodposeView(mCurrentCandidate);
                    mScrollView.setEnableScroll(true);
                }
                // A tap beside the faces keeps the person chosen before.
                mImageView.setFocusIndex(mCurrentPerson);
            }
        }

        @Override
        public void doubleTapUp(MotionEvent e) {
            // the zoom control zooms on a double tap
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mOperateEnable) {
                return;
            }
            switch (v.getId()) {
                // From the camera the picture is saved and the screen left; from the gallery the
                // button saves once and then shares the saved file.
                case R.id.save_layout:
                    if (!mActivity.isFromGallery()) {
                        // Operations go off first, so further presses do nothing while the save
                        // runs. saveResult records the save path before the activity exits.
                        setOperateEnable(false);
                        saveResult();
                        mActivity.exitActivity();
                        showSaveToast();
                    } else if (mbIsSaveBtnOn) {
                        // The button flips after saveResult, so the next press shares mSavePath,
                        // the path this save has just taken.
                        saveResult();
                        changeSaveBtnState(false);
                        showSaveToast();
                    } else {
                        mShareDialog.shareFile(mSavePath);
                    }
                    break;
                case R.id.cancel_layout:
                case R.id.back_arrow_Layout:
                    // The dialog appears only when there is unsaved work: nothing saved yet and
                    // the user has edited. After a gallery save, when the button shows share,
                    // cancel leaves at once.
                    if (mbIsSaveBtnOn && mActivity.isUserEdit()) {
                        mExitDialog.show();
                    } else {
                        mActivity.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Save writes the picture and leaves, discard leaves without saving, cancel stays.
     */
    private DialogCallBack.OnCallBackListener mOnExitDialogClickListener = new DialogCallBack.OnCallBackListener() {
        @Override
        public void onClick(int id) {
            // Dismissed first whatever was pressed, so it is gone before the activity leaves.
            mExitDialog.dismiss();
            switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The same steps as the camera save button.
                    setOperateEnable(false);
                    saveResult();
                    mActivity.exitActivity();
                    showSaveToast();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    mActivity.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Writes the picture to a new save path on a worker thread and adds it to the media store.
     * The path is taken here, so the activity's result names it at once. unInit waits on
     * mSaveLock, so the engine is not released while it writes.
     */
    private void saveResult() {
        // Waits on the calling thread for any earlier save to finish, so the engine writes one
        // file at a time.
        if (mSaveThread != null) {
            try {
                mSaveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Every call takes a new path, and mSavePath keeps it for sharing.
        final String savePath = mActivity.getSavePath();
        mSavePath = savePath;
        ArrayList<String> list = new ArrayList<String>();
        list.add(savePath);
        mActivity.setSavePathArrayList(list);
        mSaveThread = new Thread() {
            @Override
            public void run() {
                ArcUtils.createFile(savePath);
                ArcUtils.deleteFileIfAlreadyExist(mActivity, savePath);
                mEngine.saveResult(savePath);
                ArcUtils.refreshDBRecords(mActivity, savePath, MAGICSHOT_FILE_TYPE.FILE_BEST_FACE, mOrientation);
                ArcLog.d(TAG, "saved " + savePath);
                if (!mKeepSrcFiles) {
                    mActivity.deleteSefFile();
                }
                // The permit goes back only after the picture is written and registered, and after
                // the source file is deleted when it is not kept, so unInit waits for all of it.
                mSaveLock.release();
            }
        };
        // Taken before start so the worker never releases a permit that was not taken, which would
        // leave the semaphore with two; an unInit arriving from now on must wait.
        mSaveLock.acquireUninterruptibly();
        mSaveThread.start();
    }

    private void showSaveToast() {
        mActivity.getHandler().obtainMessage(BaseActivity.MSG_SHOW_SAVE_TOAST).sendToTarget();
    }

    /**
     * Shows the progress dialog, processing filling what decoding left of the bar.
     */
    private void showProgress(int progress) {
        // An engine start message may come after the result.
        if (mProcessFinish) {
            return;
        }
        // Created here when decoding handed no dialog over.
        if (mProgressDialog == null) {
            mProgressDialog = new WaitingProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getString(R.string.text_progressing));
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        // Maps the engine's 0 to 100 onto the part of the bar left after decoding. 0 keeps
        // mProgressNum, 100 reaches PROGRESS_MAX, and 50 lands halfway between them. Multiplying
        // before dividing truncates the integer result only once.
        mProgressDialog.updateProgress(mProgressNum
                + progress * (WaitingProgressDialog.PROGRESS_MAX - mProgressNum) / 100);
    }

    /**
     * Processing is over: the progress goes and touches are let through.
     */
    private void endProcess() {
        // Set first, so any progress message after this point returns early in showProgress.
        mProcessFinish = true;
        mActivity.hideFirstImage();
        // Both the activity's dialog and this class's own are closed, since either may be the one
        // showing.
        mActivity.hideProgressDialog();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows the engine's picture with a circle on each face, the chosen person in focus.
     */
    private void showResult() {
        // The engine's current picture replaces what was shown, whether the first image or an
        // earlier merge.
        mImageView.setBitmap(mEngine.getResultImage());
        Vector<Rect> rects = mEngine.getRectVector();
        Rect[] faceRects = new Rect[rects.size()];
        for (int i = 0; i < faceRects.length; i++) {
            // the view turns the rects it is given in place, so it gets copies
            faceRects[i] = new Rect(rects.get(i));
        }
        mImageView.setFaceRect(faceRects);
        // After the new rectangles replace the old ones, the focus goes back to the chosen person.
        mImageView.setEdited();
        mImageView.setFocusIndex(mCurrentPerson);
        mImageView.setDrawFaceRect(true);
    }

    @Override
    public void onProcessImgStart() {
        showProgress(0);
    }

    @Override
    public void onProcessImgFinish() {
        // One entry per person: the candidate count sizes that person's strip, and the engine's
        // best candidate is the one the picture starts with.
        PicBest_FaceGroupInfo[] persons = mEngine.getAllPersonFaceInfo().GetFaceGroupInfo();
        mCandidateFaceNum = new int[persons.length];
        mSelectedCandidate = new int[persons.length];
        for (int i = 0; i < persons.length; i++) {
            mCandidateFaceNum[i] = persons[i].GetFaceGroup().length;
            mSelectedCandidate[i] = persons[i].GetBestID();
        }
        showResult();
        endProcess();

        SharedPreferences pref = mActivity.getSharedPreferences(MAGICSHOT_SPF_KEY, Context.MODE_PRIVATE);
        // The help shows on first use only. The flag defaults to true and is written false with
        // commit before the help appears.
        if (pref.getBoolean(KEY_TYPE_BEST_FACE, true)) {
            pref.edit().putBoolean(KEY_TYPE_BEST_FACE, false).commit();
            mHelpView = new HelpView(mActivity);
            mHelpView.show(HELP_TYPE_BEST_FACE);
        }
    }

    @Override
    public void onProcessImgNoFace() {
        endProcess();
        ToastController.makeToast(mActivity, mActivity.getString(R.string.bestface_no_face), Toast.LENGTH_LONG);
    }

    @Override
    public void onPicEditStart() {
        // Input stays off for the whole merge and comes back in onPicEditFinish, after the picture
        // and circles are redrawn.
        setOperateEnable(false);
    }

    @Override
    public void onPicEditFinish() {
        showResult();
        setOperateEnable(true);
    }

    @Override
    public void onSaveDirect() {
        ArcLog.d(TAG, "onSaveDirect");
    }

    @Override
    public void onSaveMergeResult() {
        ArcLog.d(TAG, "onSaveMergeResult");
    }

    @Override
    public void onSetProcessBar(int progress) {
        showProgress(progress);
    }

    /**
     * The reference picture is shown until the engine's result replaces it.
     */
    @Override
    public void onShowFirstImage(Bitmap firstBmp) {
        mImageView.setBitmap(firstBmp);
        mActivity.hideFirstImage();
    }

    public int getCurrentCandidate() {
        return mCurrentCandidate;
    }

    public void setCurrentCandidate(int candidate) {
        mCurrentCandidate = candidate;
    }

    /**
     * Picking the candidate already in the picture starts no merge; it is only logged.
     */
    public void dealWithTheSameSelected() {
        ArcLog.d(TAG, "candidate " + mCurrentCandidate + " is already in the picture");
    }

    /**
     * Merges the picked candidate face of the chosen person into the picture.
     */
    public void dealWithAnotherSelected(int candidate) {
        // Recorded before merging, so a later tap on this person focuses the new candidate.
        // mCurrentPerson must already have been set by a tap.
        mSelectedCandidate[mCurrentPerson] = candidate;
        mEngine.PicEditStart();
        mEngine.StartMerge(mCurrentPerson, candidate);
    }

    /**
     * true: the button saves; false: it shares the saved file.
     */
    public void changeSaveBtnState(boolean isSaveState) {
        mSaveImageView.setImageResource(isSaveState ? R.drawable.action_bar_icon_save : R.drawable.action_bar_icon_share);
        mSaveTextView.setText(isSaveState ? R.string.text_save : R.string.text_share_via);
        mbIsSaveBtnOn = isSaveState;
    }

    public boolean isSaveState() {
        return mbIsSaveBtnOn;
    }

    public void setUserEditFlag() {
        mActivity.setUserEditFlag();
    }

    public void setOperateEnable(boolean enable) {
        mOperateEnable = enable;
    }

    public boolean getProcessFinish() {
        return mProcessFinish;
    }

    public boolean getIsActivityFinished() {
        return mIsActivityFinished;
    }

    public void setIsActivityFinished(boolean finished) {
        mIsActivityFinished = finished;
    }

    public void closeToast() {
        ToastController.closeToast();
    }

    /**
     * Consumes the back key while operations are off (saving, merging).
     */
    public boolean onBackPressed() {
        return !mOperateEnable;
    }

    /**
     * Opened from the camera, home saves the picture and leaves.
     */
    public void onHomeKeyPressed() {
        // Checks only mOperateEnable, not where the screen came from. Turning operations off first
        // makes a repeated press do nothing during the save.
        if (mOperateEnable) {
            setOperateEnable(false);
            saveResult();
            mActivity.finish();
            showSaveToast();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only a help view that is on screen is laid out again for the new configuration.
        if (mHelpView != null && mHelpView.isShown()) {
            mHelpView.updateHelpConfig(HELP_TYPE_BEST_FACE, newConfig);
        }
    }

    public void onPause() {
        mEngine.onPause();
    }

    public void onResume() {
        mEngine.onResume();
    }

    public void onStop() {
        // Closes any toast still up when the screen stops.
        closeToast();
    }

    /**
     * Late engine messages are dropped, and a save still writing is waited for before the engine
     * is released.
     */
    public void unInit() {
        mEngine.setProcessListener(null);
        // Blocks until a running save releases its permit. The permit is returned after the engine
        // is released, leaving the semaphore as it was.
        mSaveLock.acquireUninterruptibly();
        mEngine.unInit();
        mSaveLock.release();
    }

    public void unInitUI() {
        // Stops a pending double-tap zoom before the image view is released.
        mZoomControl.stopDoubleTapZoomRunnable();
        mImageView.unInit();
        mScrollView.unInit();
        if (mHelpView != null) {
            mHelpView.hide();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
