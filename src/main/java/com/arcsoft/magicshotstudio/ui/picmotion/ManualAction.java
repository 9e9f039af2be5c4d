/*
 * Runs the manual editing screen of the picture-motion feature. It finds the activity's views,
 * sends taps, long presses, touches and key presses to the native engine wrapper, and shows the
 * bitmaps and masks the engine returns. There are two sub-screens: one where the user picks a
 * source frame from a thumbnail strip and paints or erases its object mask, and one where a dial
 * and a seek bar set blur angle and size. A frame switch runs on its own handler thread and posts
 * its bitmap and mask back to the main thread, while mMainLock and mIsChangeFrame keep strokes and
 * Done/Cancel from mixing with a switch. initManualModeUI must run before initEditData, and unInit
 * takes the process and save locks so that no switch or save uses the engine after it is released.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.PicMotion;
import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.activity.BaseActivity;
import com.arcsoft.magicshotstudio.ui.drama.FrameListView;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.MotionDirection;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.ReturnBitmap;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.ReturnBlurInfo;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.ReturnMask;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.ReturnSelect;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.ReturnThumbs;
import com.arcsoft.magicshotstudio.service.MagicShotApplication;
import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.common.DialogCallBack;
import com.arcsoft.magicshotstudio.ui.common.ExitDialog;
import com.arcsoft.magicshotstudio.ui.common.HelpView;
import com.arcsoft.magicshotstudio.ui.common.OutlineTextView;
import com.arcsoft.magicshotstudio.ui.common.PopupToast;
import com.arcsoft.magicshotstudio.ui.common.ShareDialog;
import com.arcsoft.magicshotstudio.ui.common.TitleOutlineTextView;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcHoverPopupWindow;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.HoverUtils;
import com.arcsoft.magicshotstudio.utils.ImageUtils;
import com.arcsoft.magicshotstudio.utils.UtilsFunction;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;

/**
 * Implements the blur dial and seek bar listener interfaces, so those widgets report angle
 * changes, size changes and adjust start/end straight to this object. Implementing APP_Constant
 * brings in unqualified constants used below, such as the help types and the file type passed when
 * a saved file is registered.
 */
public class ManualAction implements MotionBlurWidget.MotionBlurProgressListener,
        ArcSeekBarManager.SeekBarListener, APP_Constant {

    /**
     * Message codes handled by mMainTHCallback. UPDATE_LARGE_BITMAP_AND_MASK carries a MotionMask
     * built on the switch thread.
     */
    private static final int UPDATE_BG_BITMAP = 39320;
    private static final int UPDATE_LARGE_BITMAP_AND_MASK = 39321;
    /**
     * Offset between the seek-bar position and the engine blur size. The engine value is the bar
     * value plus 30: a bar at 0 asks for size 30, and an engine size of 50 puts the bar at 20.
     */
    private static final int BLUR_SIZE_ADJUST_INCREMENT = 30;

    private String tag = ManualAction.class.getSimpleName();

    private final boolean mbIsAnimationOpen = true;
    private BounceView mBounceView = null;
    FrameListView mFrameView = null;
    FrameAdapter mAdapter;
    ArrayList<FrameData> mFrameList;
    RelativeLayout mUndoLayout, mRedoLayout, mRestoreLayout,
            mBrushEraserLayout,
            mDoneLayout, mCancelLayout, mEditMaskBar, mMaskActionBar;
    /**
     * Which sub-screen is open. PICMOTION is the two-button home, PICMOTION_OBJECT is frame choice
     * plus mask painting, and PICMOTION_BLUR is the angle dial plus size bar. onBackPressed and
     * switchAllViews read it to decide what to hide or reset.
     */
    WorkMode mCurMode = WorkMode.UNKNOWN;
    /**
     * Drawable id that serves as a tool flag. drama_brush_button means the restore (pen) tool and
     * eraser_button means the remove (rubber) tool; switchTalkBackMode compares against it to say
     * which tool is selected.
     */
    int mBrushEraser;
    PicImageView mImageView;
    ImageView mIBRestore, mIBBrushEraser;
    FrameAdapter_CheckedFrame mCheckedAdapter;
    ArrayList<FrameData> mCheckedFrameList;
    private RelativeLayout mActionBar;
    private RelativeLayout mDefaultActionBar;
    private RelativeLayout mSaveLayout;
    /**
     * Editing stage. It is SELETEFRAME while choosing a frame, PENDINGMASK once the mask bar
     * opens, and DRAWMASK once a restore or remove tool has been picked. onBackPressed cancels the
     * engine edit only in DRAWMASK, and restoreViewsVisibility keeps the guide hidden in that
     * stage.
     */
    WorkStatus mCurrWork;
    private ImageView mBackArrowImageView;
    private RelativeLayout mBackArrowLayout;
    private RelativeLayout mBackLayout;
    private RelativeLayout mEditLayout;
    private RelativeLayout mMenuLayout;
    private TitleOutlineTextView mTitleTextView;
    private ImageView mEditImageView, mSaveImageView, mBackImageView;
    private ImageView mPicMotion_Motion_blur_edit_angle_View = null;
    private MotionBlurWidget m_MotionBlurWidget = null;
    private RelativeLayout m_MotionBlurArea = null;
    private ArcSeekBarManager mSeekBarManager = null;
    private RelativeLayout mSeekBarLayout = null;
    private OutlineTextView mSeekMotionBlurText = null;
    TitleOutlineTextView mTVCancel, mTVDone;
    private RelativeLayout mDownArrowsView = null;
    private OutlineTextView mDescriptionView = null;
    private RelativeLayout mManualDescriptionLayout = null;
    private TextView mSaveTextView = null, mEditTextView = null,
            mBackTextView = null, mMenuTextView = null;
    private ImageZoomState mZoomState = null;
    private SimpleImageZoomListener mZoomListener = null;
    private PicMotion mActivity = null;
    private PicmotionEngine_JNI mEngineJNI = null;
    /**
     * One-permit semaphore that unInit holds for its whole teardown.
     */
    private Semaphore mProcessLock = null;
    private final int MAX_SOUND_STREAM = 1;
    ImageView mDownArrowsButton = null;
    RelativeLayout mDownArrowsLayout = null;
    private HelpView mHelpView = null;
    private View mContentView = null;
    int mOrientation = 0;
    private int mSrcImageWidth = 0;
    private int mSrcImageHeight = 0;
    private DisplayMetrics mDisplayMetrics = null;
    private Bitmap mLargeBitmap = null;
    private Bitmap[] mThumbnailBitmaps = null;
    /**
     * Selection flags fetched from the engine. Only element 0 is written here, with the engine
     * index of the chosen frame; the whole array is passed to applySelected when rendering.
     */
    private byte[] mSelectIdx = null;
    private ExitDialog mExitDialog = null;
    private float mDensity = 0;

    /**
     * Blur angle and size in engine units. Both are -1 until getCurrentBlurInfo reads them. Done
     * overwrites them from the dial and bar, and the mask-bar Cancel passes them back to
     * updateBlurInfo.
     */
    private int mCurrentBlurDegree = -1;
    private int mCurrentBlurSize = -1;
    /**
     * Created each time the mask bar opens, in changeMode(true), and cleared and nulled when it
     * closes. Outside mask editing it is null, so every user checks it first.
     */
    private UndoRedoManager mUndoRedoManager = null;

    private ImageView mUndoButton = null;
    private ImageView mRedoButton = null;
    /**
     * Shared by the switch runnable, the main-thread result handler and the mask-bar Done/Cancel
     * buttons, so that a frame switch, the install of its result and an edit confirmation never
     * overlap.
     */
    private Object mMainLock = new Object();
    /**
     * Set from the start of a frame switch until its result is installed or dropped.
     * processManualMask ignores strokes while it is set, so a stroke cannot be applied to a frame
     * that is being replaced.
     */
    private boolean mIsChangeFrame = false;
    /**
     * One permit. It is taken on the calling thread before a save thread starts and released by
     * that thread when it finishes, and unInit takes it so the engine is not released in the
     * middle of a save.
     */
    private Semaphore mSaveLock = null;

    /**
     * Runs on the switch-check thread after a thumbnail tap. Under mMainLock it marks a switch in
     * progress, asks the engine to render the new mSelectIdx, fetches that frame's object mask and
     * posts both to the main thread with a 100 ms delay. If either engine call fails, nothing is
     * posted and mIsChangeFrame stays set until Cancel, Done with the mask bar active, or a later
     * successful switch clears it.
     */
    Runnable mSwithCheckRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (mMainLock) {
                mIsChangeFrame = true;
                // Removes queued copies of this runnable that were posted by rapid taps. The run
                // already in progress keeps going with the latest mSelectIdx.
                mWitchCheckThreadHandler.removeCallbacks(mSwithCheckRunnable);
                // Drops a result from an earlier switch that is still inside its 100 ms delay, so
                // an older frame cannot be installed after this one.
                mMainThreadHandler.removeMessages(UPDATE_LARGE_BITMAP_AND_MASK);
                ArcLog.e(tag, "################### mSwithCheckRunnable run ##################");
                // ProcessCheckedFrame reads mSelectIdx, which the main thread set just before
                // posting this runnable.
                Bitmap result = ProcessCheckedFrame();
                if (null == result) {
                    ArcLog.e(tag, "################### mSwithCheckRunnable ProcessCheckedFrame result =" + result);
                } else {
                    // set mask for new image
                    ReturnMask returnMask = new ReturnMask();
                    // Mask of the newly selected frame, looked up by its engine index rather than
                    // its strip position.
                    int res = mEngineJNI.getObjectMask(mSelectIdx[0], returnMask);
                    if (res != 0) {
                        ArcLog.d(tag, "################### mSwithCheckRunnable getShotMask failed");
                    } else {
                        MotionMask motionMask = new MotionMask(returnMask.mMask, result);
                        Message msg = Message.obtain();
                        msg.what = UPDATE_LARGE_BITMAP_AND_MASK;
                        msg.obj = motionMask;
                        // During the 100 ms delay a later switch, Done or Cancel can still remove
                        // this message before it is installed.
                        mMainThreadHandler.sendMessageDelayed(msg, 100);
                    }
                }
            }
        }
    };

    /**
     * Background looper for frame switches, plus the main-looper handler that installs their
     * results. All three are created at the end of initManualModeUI; the thread is quit and joined
     * in unInit.
     */
    HandlerThread mSwithCheckThread = null;
    Handler mWitchCheckThreadHandler = null;
    Handler mMainThreadHandler = null;
    /**
     * Main-thread side of a frame switch. Returning false lets the Handler's own handleMessage
     * also run, and for a plain Handler that does nothing. UPDATE_BG_BITMAP redraws from
     * mLargeBitmap and re-reads the blur state.
     */
    Handler.Callback mMainTHCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = true;
            switch (msg.what) {
                case UPDATE_BG_BITMAP: {
                    updateImage(mLargeBitmap);
                    updateCurrentBlurInfo();
                    // not reported as handled
                    handled = false;
                    break;
                }
                case UPDATE_LARGE_BITMAP_AND_MASK: { // only via mSwithCheckThreadHandler
                    // Once the mask bar has been left through cancel, done or back, a late switch
                    // result is dropped so it cannot overwrite the restored image; the switch is
                    // over, so strokes are taken again.
                    if (!mDrawMaskButtonsEnable) {
                        ArcLog.e(tag, "################### UPDATE_LARGE_BITMAP_AND_MASK mDrawMaskButtonsEnable = " + mDrawMaskButtonsEnable);
                        mIsChangeFrame = false;
                        return true;
                    }
                    // The lock is taken again so the install cannot interleave with a switch that
                    // is still running on the background thread.
                    synchronized (mMainLock) {
                        ArcLog.e(tag, "################### UPDATE_LARGE_BITMAP_AND_MASK ##################");
                        ArcLog.e(tag, "################### UPDATE_LARGE_BITMAP_AND_MASK ##################" + msg.obj);
                        MotionMask motionMask = (MotionMask) msg.obj;
                        mLargeBitmap = motionMask.mBitmap;
                        mShotMask = motionMask.mMask;
                        updateImage(mLargeBitmap);
                        mImageView.setMask(mShotMask);
                        updateCurrentBlurInfo();
                        // The new frame's mask becomes the undo baseline and earlier history is
                        // cleared, because those strokes were drawn against the previous frame.
                        if (mUndoRedoManager != null && mShotMask != null) {
                            mUndoRedoManager.setCurData(mShotMask, true);
                            resetUndoRedo();
                        }
                        mIsChangeFrame = false;
                    }
                    break;
                }
                default: {
                    handled = false;
                }
            }
            return handled;
        }
    };

    /**
     * Exposed through getOperateEnable. The touch listener clears it while an action-bar button is
     * held, and enableMaskbar sets it to match the mask bar.
     */
    private volatile boolean mOperateEnable = true;

    /**
     * Asks the image view whether horizontal and vertical panning currently apply and passes both
     * flags on to the zoom listener.
     */
    public void setIsMoveActionWorkForZoomListener() {
        boolean isHorizontalMoveWork = mImageView.isMoveActionWork(true);
        boolean isVerticalMoveWork = mImageView.isMoveActionWork(false);
        mZoomListener.setMoveActionWork(isHorizontalMoveWork, isVerticalMoveWork);
    }

    /**
     * True while the mask bar's Done, restore and remove controls are live. enableMaskbar sets it;
     * Cancel, Done and onBackPressed clear it. The tool buttons change tools only while it is set,
     * and talkback text and the hide-strip guide depend on it.
     */
    private boolean mDrawMaskButtonsEnable = false;

    public WorkStatus getWorkStatus() {
        return mCurrWork;
    }

    /**
     * A long press shows a label tooltip for the pressed control and always consumes the event, so
     * no click follows.
     */
    OnLongClickListener mOnLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            return popUpToast(v);
        }
    };

    /**
     * In both orientations this hides the four default-bar labels and their gap views. Landscape
     * also shows the mask bar's Cancel and Done labels. Called at setup and on every configuration
     * change.
     */
    private void updateGapValue(boolean isLandScape, float mScreenDensity) {
        if (isLandScape) {
            mTVCancel.setVisibility(View.VISIBLE);
            mTVDone.setVisibility(View.VISIBLE);
            mBackTextView.setVisibility(View.GONE);
            mSaveTextView.setVisibility(View.GONE);
            mEditTextView.setVisibility(View.GONE);
            mMenuTextView.setVisibility(View.GONE);

            mSaveLayoutGap3.setVisibility(View.GONE);
            mBackLayoutGap3.setVisibility(View.GONE);
            mEditLayoutGap3.setVisibility(View.GONE);
            mMenuLayoutGap3.setVisibility(View.GONE);
        } else {
            mEditTextView.setVisibility(View.GONE);
            mBackTextView.setVisibility(View.GONE);
            mSaveTextView.setVisibility(View.GONE);
            mMenuTextView.setVisibility(View.GONE);

            mSaveLayoutGap3.setVisibility(View.GONE);
            mBackLayoutGap3.setVisibility(View.GONE);
            mEditLayoutGap3.setVisibility(View.GONE);
            mMenuLayoutGap3.setVisibility(View.GONE);
        }
    }

    /**
     * Single click dispatcher for every button this class wires. It returns at once while
     * isBtnClickEnable is false; the non-gallery save path clears that flag before saving and
     * exiting, so a second tap cannot start a second save.
     */
    OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!isBtnClickEnable()) {
                return;
            }

            switch (v.getId()) {
                // Back arrow, which has listeners only when launched from the gallery. Exit mode
                // is set before deciding; unsaved user edits open the exit dialog, otherwise the
                // activity finishes.
                case R.id.back_arrow_Layout:
                    hidePopupToast();
                    mActivity.getMagicShotService().setExitMode(true);
                    if (mbIsSaveBtnOn && mActivity.isUserEdit()) {
                        mExitDialog.show();
                    } else {
                        mActivity.finish();
                    }
                    break;
                // Default-bar Cancel runs the same unsaved-edit check. When nothing needs saving
                // it clears exit mode and finishes without the dialog.
                case R.id.cancel_layout:
                    hidePopupToast();
                    if (mbIsSaveBtnOn && mActivity.isUserEdit()) {
                        mExitDialog.show();
                    } else {
                        mActivity.getMagicShotService().setExitMode(false);
                        exitWidthoutSave();
                    }
                    break;
                // From the gallery the button toggles. While it shows Save, it writes the file in
                // the background, shows the saved toast and turns into Share; after that a tap
                // shares the last save path. Outside the gallery it blocks further clicks, saves,
                // exits and toasts at once.
                case R.id.save_layout:
                    hidePopupToast();
                    ArcLog.i(tag, "press save button");
                    MagicShotService service = MagicShotService.getSingleInstance();
                    if(service.isStartFromGallery()) {
                        if (mbIsSaveBtnOn) {
                            saveResultFile();
                            mActivity.getHandler()
                                    .obtainMessage(BaseActivity.MSG_SHOW_SAVE_TOAST)
                                    .sendToTarget();
                            changeSaveBtnState(false);
                        } else {
                            // initManualModeUI builds the share dialog, so this branch only covers
                            // the case where the field is null.
                            if (mShareDialog != null) {
                                mShareDialog.shareFile(mSavePath);
                            } else {
                                mShareDialog = new ShareDialog(mActivity);
                                mShareDialog.shareFile(mSavePath);
                            }
                        }
                    } else {
                        setBtnClickEnable(false);
                        service.setExitMode(false);
                        saveResult();
                        mActivity.exitActivity();
                        mActivity.getHandler()
                                .obtainMessage(BaseActivity.MSG_SHOW_SAVE_TOAST)
                                .sendToTarget();
                    }
                    break;
                // Opens the mask bar in PENDINGMASK with both tool buttons in their unselected
                // look and the frame strip sliding in. Unlike the object button it sets no tool,
                // loads no mask and leaves mCurMode unchanged.
                case R.id.edit_layout:
                    hidePopupToast();
                    if (mEditImageView.isEnabled()) {
                        mCurrWork = WorkStatus.PENDINGMASK;
                        showMaskActionbar();
                        if (mDownArrowsView != null) {
                            mDownArrowsView.setVisibility(View.VISIBLE);
                        }

                        mIBRestore.setBackgroundResource(R.drawable.drama_brush_button);
                        mIBBrushEraser
                                .setBackgroundResource(R.drawable.eraser_button);
                        setOperateEnable(true);
                        // We must set talkback desc during each onClick
                        // for update UI.
                        switchTalkBackMode(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                        ShowFrameListAnim(true);
                        mEditMaskBar.setAlpha(1);
                    }
                    break;
                // Mask-bar Cancel. Under mMainLock it first removes any pending switch and
                // undelivered result and disables the bar, so a late switch cannot overwrite what
                // is restored here. cancelEdit reverts the mask edits, then updateBlurInfo
                // re-renders with the stored blur size and angle, which in the blur screen undoes
                // dial and bar changes made since they were stored.
                case R.id.CANCEL_LAYOUT:
                    synchronized (mMainLock) {
                        mWitchCheckThreadHandler.removeCallbacks(mSwithCheckRunnable);
                        mMainThreadHandler.removeMessages(UPDATE_LARGE_BITMAP_AND_MASK);
                        mDrawMaskButtonsEnable = false;
                        cancelMask();
                        setOperateEnable(true);

                        resetEditView();

                        mPicMotionBottom_Layout.setVisibility(View.VISIBLE);
                        mPicMotion_Obiect_Layout.setVisibility(View.VISIBLE);
                        mPicMotion_Motion_Blur_Layout.setVisibility(View.VISIBLE);

                        // set blur info first
                        ReturnBitmap result = new ReturnBitmap();
                        mEngineJNI.updateBlurInfo(mCurrentBlurSize,
                                mCurrentBlurDegree, result);
                        mLargeBitmap = result.mBitmap;
                        updateImage(mLargeBitmap);
                        updateCurrentBlurInfo();
                        // stopWork ends seek-bar tracking. Every path that leaves a sub-screen
                        // calls it.
                        mSeekBarManager.stopWork();
                        mFrameView.setVisibility(View.INVISIBLE);
                        mPicMotion_Motion_Blur_ANGLE_IMG_Layout.setVisibility(View.INVISIBLE);
                        mPicMotion_Motion_Blur_List_Layout.setVisibility(View.INVISIBLE);
                        m_MotionBlurArea.setVisibility(View.INVISIBLE);

                        mIsChangeFrame = false;
                        break;
                    }
                // Mask-bar Done. It acts only while the bar is enabled, so a repeated tap is
                // ignored. After stopping any switch in flight, confirmEdit commits the edits and
                // returns the new image. The dial and bar positions are then converted to engine
                // units and stored as the current blur, which a later Cancel restores.
                case R.id.DONE_LAYOUT:
                    synchronized (mMainLock) {
                        if (mDrawMaskButtonsEnable) {

                            mWitchCheckThreadHandler.removeCallbacks(mSwithCheckRunnable);
                            mMainThreadHandler.removeMessages(UPDATE_LARGE_BITMAP_AND_MASK);
                            mDrawMaskButtonsEnable = false;
                            ReturnBitmap retBitmap = new ReturnBitmap();
                            int res = mEngineJNI.confirmEdit(retBitmap);
                            ArcLog.i(tag, "EditDone result : " + res);
                            mLargeBitmap = retBitmap.mBitmap;
                            updateImage(mLargeBitmap);
                            updateCurrentBlurInfo();
                            backToSelectFrame();
                            resetEditView();
                            // Example: a bar value of 20 is stored as engine size 20 + 30 = 50.
                            mCurrentBlurSize = mSeekBarManager.getSeekBarValue() + BLUR_SIZE_ADJUST_INCREMENT;
                            int uiDegree = m_MotionBlurWidget.getCurDegree();
                            // Example at orientation 0: a dial reading of 30 is stored as (360 -
                            // 30) % 360 = 330.
                            mCurrentBlurDegree = convertDegreeBetweenAlgAndUI(uiDegree, FLAG_FROM_UI_TO_ALG);

                            mPicMotionBottom_Layout.setVisibility(View.VISIBLE);
                            mPicMotion_Obiect_Layout.setVisibility(View.VISIBLE);
                            mPicMotion_Motion_Blur_Layout.setVisibility(View.VISIBLE);

                            mSeekBarManager.stopWork();
                            mFrameView.setVisibility(View.INVISIBLE);
                            mPicMotion_Motion_Blur_ANGLE_IMG_Layout.setVisibility(View.INVISIBLE);
                            mPicMotion_Motion_Blur_List_Layout.setVisibility(View.INVISIBLE);
                            m_MotionBlurArea.setVisibility(View.INVISIBLE);

                            mIsChangeFrame = false;

                            // backToSelectFrame has just made the default bar visible through
                            // changeMode(false), so this turns Save back on and flags the activity
                            // as edited.
                            if (mDefaultActionBar.getVisibility() == View.VISIBLE) {
                                changeSaveBtnState(true);
                                mActivity.setUserEditFlag();
                            }
                        }
                        break;
                    }

                // Undo and redo share one 400 ms lockout. A double tap, or an undo then redo
                // within 400 ms, runs only the first action.
                case R.id.UNDO_LAYOUT:
                    if ((System.currentTimeMillis() - mUnRedoLockedTime) > 400) {
                        if (mUndoButton.isEnabled()) {
                            mUnRedoLockedTime = System.currentTimeMillis();
                            undo();
                        }
                    }
                    break;
                case R.id.REDO_LAYOUT:
                    if ((System.currentTimeMillis() - mUnRedoLockedTime) > 400) {
                        if (mRedoButton.isEnabled()) {
                            mUnRedoLockedTime = System.currentTimeMillis();
                            redo();
                        }
                    }
                    break;
                // Object button. On first use, tracked by a shared-preferences flag, it shows the
                // object help overlay; later taps just hide any open help. It then swaps the home
                // buttons for the frame strip and mask bar, enters PICMOTION_OBJECT, picks the
                // restore tool and loads the current frame's mask so painting can start at once.
                case R.id.picmotion_obiect_img_layout:
                    hidePopupToast();

                    // The preference file is read on every tap. commit writes the first-use flag
                    // synchronously before the help is shown.
                    mSharedPref = mActivity.getSharedPreferences("MAGICSHOT_SPF_Key",
                            Context.MODE_PRIVATE);
                    mEditor = mSharedPref.edit();
                    if (mSharedPref != null && mEditor != null) {
                        boolean isFirstIn = mSharedPref.getBoolean("TYPE_PICMOTION_OBJECT", true);
                        if (isFirstIn) {
                            mEditor.putBoolean("TYPE_PICMOTION_OBJECT", false);
                            mEditor.commit();
                            mHelpView = new HelpView(mActivity);
                            mHelpView.show(HELP_TYPE_PICMOTION_OBJECT);
                        } else {
                            if (mHelpView != null) {
                                mHelpView.hide();
                            }
                        }
                    }

                    mPicMotionBottom_Layout.setVisibility(View.GONE);
                    mPicMotion_Obiect_Layout.setVisibility(View.GONE);
                    mPicMotion_Motion_Blur_Layout.setVisibility(View.GONE);

                    // show the frame list
                    mFrameView.setVisibility(View.VISIBLE);
                    mEditMaskBar.setVisibility(View.VISIBLE);

                    mCurMode = WorkMode.PICMOTION_OBJECT;
                    if (mEditImageView.isEnabled()) {
                        mCurrWork = WorkStatus.PENDINGMASK;
                        showMaskActionbar();
                        if (mDownArrowsView != null) {
                            mDownArrowsView.setVisibility(View.VISIBLE);
                        }
                        mIBRestore.setBackgroundResource(R.drawable.drama_brush_button);
                        mIBBrushEraser.setBackgroundResource(R.drawable.eraser_button);
                        setOperateEnable(true);
                        // We must set talkback desc during each onClick for update UI.
                        switchTalkBackMode(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                        ShowFrameListAnim(true);
                        mEditMaskBar.setAlpha(1.0f);
                        // This runs after showMaskActionbar has set mDrawMaskButtonsEnable;
                        // without that it would change only mCurrWork and not the tool.
                        restoreLayoutClicked();

                        // This comes after showMaskActionbar has created the undo manager, so the
                        // loaded mask becomes its baseline.
                        putShotOnTop(mSelectIdx[0]);
                    }
                    showActionBar();
                    break;

                // Blur button. It shows first-use help as above, enters PICMOTION_BLUR, starts the
                // seek bar and shows the angle dial and list. showMaskActionbar still runs so that
                // Cancel/Done and a new undo manager exist, but the mask edit bar is hidden right
                // after.
                case R.id.picmotion_motion_blur_img_layout:
                    hidePopupToast();

                    mSharedPref = mActivity.getSharedPreferences("MAGICSHOT_SPF_Key",
                            Context.MODE_PRIVATE);
                    mEditor = mSharedPref.edit();
                    if (mSharedPref != null && mEditor != null) {
                        boolean isFirstIn = mSharedPref.getBoolean("TYPE_PICMOTION_BlUR", true);
                        if (isFirstIn) {
                            mEditor.putBoolean("TYPE_PICMOTION_BlUR", false);
                            mEditor.commit();
                            mHelpView = new HelpView(mActivity);
                            mHelpView.show(HELP_TYPE_PICMOTION_BLUR);
                        } else {
                            if (mHelpView != null) {
                                mHelpView.hide();
                            }
                        }
                    }

                    mPicMotionBottom_Layout.setVisibility(View.GONE);
                    mPicMotion_Obiect_Layout.setVisibility(View.GONE);
                    mPicMotion_Motion_Blur_Layout.setVisibility(View.GONE);
                    mCurMode = WorkMode.PICMOTION_BLUR;
                    mSeekBarManager.startWork();
                    if (mEditImageView.isEnabled()) {
                        mCurrWork = WorkStatus.PENDINGMASK;
                        showMaskActionbar();
                        mIBRestore.setBackgroundResource(R.drawable.drama_brush_button);
                        mIBBrushEraser.setBackgroundResource(R.drawable.eraser_button);
                        setOperateEnable(true);
                        switchTalkBackMode(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                    }
                    // The mask painting tools stay hidden in the blur screen; only Cancel and Done
                    // of the mask bar remain.
                    mEditMaskBar.setVisibility(View.INVISIBLE);
                    mPicMotion_Motion_Blur_ANGLE_IMG_Layout.setVisibility(View.VISIBLE);
                    mPicMotion_Motion_Blur_List_Layout.setVisibility(View.VISIBLE);
                    m_MotionBlurArea.setVisibility(View.VISIBLE);
                    showActionBar();
                    break;

                case R.id.PICMOTION_RESTORE_LAYOUT:
                    hidePopupToast();
                    restoreLayoutClicked();
                    break;
                case R.id.PICMOTION_BRUSH_ERASER_LAYOUT:
                    hidePopupToast();
                    eraserLayoutClicked();
                    break;
            }
            ArcLog.i(tag, "onClick out ");
        }
    };

    /**
     * Handles the three buttons of the activity's shared exit dialog, which the back arrow and the
     * default-bar Cancel open.
     */
    DialogCallBack.OnCallBackListener mOnExitDialogClickListener = new DialogCallBack.OnCallBackListener() {

        @Override
        public void onClick(int buttonId) {
            switch (buttonId) {
                case DialogInterface.BUTTON_POSITIVE: // save and exit
                    if (null != mExitDialog) {
                        mExitDialog.dismiss();
                    }
                    // The save runs on a background thread; the activity exits and shows the toast
                    // without waiting for it to finish.
                    saveResult();
                    mActivity.exitActivity();
                    mActivity.getHandler()
                            .obtainMessage(BaseActivity.MSG_SHOW_SAVE_TOAST)
                            .sendToTarget();
                    break;
                case DialogInterface.BUTTON_NEGATIVE: // exit without saving
                    if (null != mExitDialog) {
                        mExitDialog.dismiss();
                    }

                    exitWidthoutSave();
                    break;
                case DialogInterface.BUTTON_NEUTRAL: // stay
                    if (null != mExitDialog) {
                        mExitDialog.dismiss();
                    }
                    // Staying clears the exit mode that the back arrow set.
                    mActivity.getMagicShotService().setExitMode(false);
                    break;
            }
        }
    };

    /**
     * Re-applies the next stored stroke through the image view with its stored redo brush flag,
     * then refreshes the button states. A null result means there is nothing to redo.
     */
    public void redo() {
        ArcLog.i("UndoRedoTrace", "redo start ");
        OperateData data = mUndoRedoManager.redo();
        if (data != null) {
            mImageView.doMask(data.mask, data.redo_isBrush);
        }
        checkUndoRedoState();
        ArcLog.i("UndoRedoTrace", "redo end ");
    }

    /**
     * Passes the stored mask with undo_isBrush inverted, while redo passes redo_isBrush as stored.
     */
    public void undo() {
        ArcLog.i("UndoRedoTrace", "undo start ");
        OperateData data = mUndoRedoManager.undo();
        if (data != null) {
            mImageView.doMask(data.mask, !data.undo_isBrush);
        }
        checkUndoRedoState();
        ArcLog.i("UndoRedoTrace", "undo end ");
    }

    /**
     * The enabled states come from the manager's stack. Talkback text is rebuilt because it
     * describes those states.
     */
    private void checkUndoRedoState() {
        mUndoButton.setEnabled(mUndoRedoManager.checkUndoEnabled());
        mRedoButton.setEnabled(mUndoRedoManager.checkRedoEnabled());
        switchTalkBackMode(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }


    /**
     * Records a stroke for undo. It is ignored when there is no undo manager, which is the case
     * outside the mask bar.
     */
    public void saveOperate(byte[] data, boolean isBrush) {
        if (mUndoRedoManager != null) {
            mUndoRedoManager.saveOperate(data, isBrush);
            checkUndoRedoState();
        }
    }

    /**
     * Finds the mask bar's controls, upper-cases the Cancel and Done labels, and attaches the
     * shared click, long-click and touch listeners. The image view starts with the remove tool
     * while mBrushEraser reads as restore. Undo and redo start disabled. mImageView must already
     * be set, so initManualModeUI calls this after finding it.
     */
    public void initDrawMaskActionbarUI() {
        mMaskActionBar = (RelativeLayout) mActivity
                .findViewById(R.id.actionbar_picmotion_blur_layout);

        mEditMaskBar = (RelativeLayout) mActivity
                .findViewById(R.id.picmotion_edit_bar_layout);
        mEditMaskBar.setVisibility(View.INVISIBLE);

        mCancelLayout = (RelativeLayout) mActivity
                .findViewById(R.id.CANCEL_LAYOUT);

        mRestoreLayout = (RelativeLayout) mActivity
                .findViewById(R.id.PICMOTION_RESTORE_LAYOUT);
        HoverUtils.setHovering(mActivity, mRestoreLayout);

        mBrushEraserLayout = (RelativeLayout) mActivity
                .findViewById(R.id.PICMOTION_BRUSH_ERASER_LAYOUT);
        HoverUtils.setHovering(mActivity, mBrushEraserLayout);

        mDoneLayout = (RelativeLayout) mActivity
                .findViewById(R.id.DONE_LAYOUT);

        mRestoreSelector = (ImageView) mActivity
                .findViewById(R.id.PICMOTION_IB_RESTORE_SELECTOR);
        mEraserSelector = (ImageView) mActivity
                .findViewById(R.id.PICMOTION_IB_BRUSH_ERASER_SELECTOR);

        // Lets the Enter key on a selector pick the matching tool.
        mRestoreSelector.setOnKeyListener(mOnKeyListener);
        mEraserSelector.setOnKeyListener(mOnKeyListener);

        mUndoLayout = (RelativeLayout) mActivity
                .findViewById(R.id.UNDO_LAYOUT);
        HoverUtils.setHovering(mActivity, mUndoLayout);


        mRedoLayout = (RelativeLayout) mActivity
                .findViewById(R.id.REDO_LAYOUT);
        HoverUtils.setHovering(mActivity, mRedoLayout);


        mUndoButton = (ImageView) mActivity.findViewById(R.id.IB_UNDO_ERASER);
        mRedoButton = (ImageView) mActivity.findViewById(R.id.IB_REDO_ERASER);

        mIBBrushEraser = (ImageView) mActivity.findViewById(R.id.PICMOTION_IB_BRUSH_ERASER);
        mIBRestore = (ImageView) mActivity.findViewById(R.id.PICMOTION_IB_RESTORE);
        mTVCancel = (TitleOutlineTextView) mActivity.findViewById(R.id.TV_CANCEL);
        mTVDone = (TitleOutlineTextView) mActivity.findViewById(R.id.TV_DONE);

        // String.valueOf turns the label's CharSequence into a String so it can be upper-cased.
        String cancel = String.valueOf(mTVCancel.getText());
        cancel = cancel.toUpperCase();
        String done = String.valueOf(mTVDone.getText());
        done = done.toUpperCase();

        mTVCancel.setText(cancel);
        mTVDone.setText(done);

        mIBBrushEraser
                .setBackgroundResource(R.drawable.eraser_button);
        mBrushEraser = R.drawable.drama_brush_button;

        // The image view starts in rubber mode before any tool is chosen.
        mImageView.setRubberValid();
        if (mCancelLayout != null) {
            mCancelLayout.setOnClickListener(mOnClickListener);
            mCancelLayout.setLongClickable(true);
            mCancelLayout.setOnLongClickListener(mOnLongClickListener);
            mCancelLayout.setOnTouchListener(mTouchListener);
        }
        if (mBrushEraserLayout != null) {
            mBrushEraserLayout.setOnClickListener(mOnClickListener);
            mBrushEraserLayout.setOnLongClickListener(mOnLongClickListener);
            mBrushEraserLayout.setOnTouchListener(mTouchListener);
        }
        if (mRestoreLayout != null) {
            mRestoreLayout.setOnClickListener(mOnClickListener);
            mRestoreLayout.setOnLongClickListener(mOnLongClickListener);
            mRestoreLayout.setOnTouchListener(mTouchListener);
        }
        if (mDoneLayout != null) {
            mDoneLayout.setOnClickListener(mOnClickListener);
            mDoneLayout.setOnLongClickListener(mOnLongClickListener);
            mDoneLayout.setOnTouchListener(mTouchListener);
        }

        if (mUndoButton != null) {
            mUndoButton.setEnabled(false);
            mUndoLayout.setOnClickListener(mOnClickListener);
            mUndoLayout.setOnLongClickListener(mOnLongClickListener);
            mUndoLayout.setOnTouchListener(mTouchListener);
            mUndoButton.setVisibility(View.VISIBLE);
        }
        if (mRedoButton != null) {
            mRedoButton.setEnabled(false);
            mRedoLayout.setOnClickListener(mOnClickListener);
            mRedoLayout.setOnLongClickListener(mOnLongClickListener);
            mRedoLayout.setOnTouchListener(mTouchListener);
            mRedoButton.setVisibility(View.VISIBLE);
        }

        mCheckedAdapter = new FrameAdapter_CheckedFrame(mActivity);
        mCheckedFrameList = new ArrayList<FrameData>();
    }

    /**
     * Wires the default bar. When the screen is not launched from the gallery, the back arrow is
     * hidden, its listeners and background are removed, and the title gets a 14 dp left margin
     * instead. Edit is enabled, then hidden. The frame adapter and list are created here, so
     * initEditData depends on this call.
     */
    public void initDefaultActionbarUI() {
        mDefaultActionBar = (RelativeLayout) mActivity.findViewById(R.id.common_headbar_layout);

        mTitleTextView = (TitleOutlineTextView) mDefaultActionBar
                .findViewById(R.id.drama_title_textview);

        mTitleTextView.setText(R.string.pic_motion);

        mSaveLayout = (RelativeLayout) mActivity.findViewById(R.id.save_layout);
        HoverUtils.setHovering(mActivity, mSaveLayout);

        mEditLayout = (RelativeLayout) mActivity.findViewById(R.id.edit_layout);

        mBackLayout = (RelativeLayout) mActivity.findViewById(R.id.cancel_layout);
        HoverUtils.setHovering(mActivity, mBackLayout);

        mMenuLayout = (RelativeLayout) mActivity.findViewById(R.id.menu_layout);

        mBackArrowLayout = (RelativeLayout) mActivity.findViewById(R.id.back_arrow_Layout);
        mBackArrowLayout.setContentDescription(mActivity.getString(R.string.pic_motion));
        MagicShotService service = MagicShotService.getSingleInstance();
        // Without the gallery launch, the arrow's pressed background is cleared so the title area
        // shows no touch feedback.
        if(!service.isStartFromGallery()) {
            mBackArrowLayout.setBackground(null);
        }

        mEditImageView = (ImageView) mActivity.findViewById(R.id.edit_imageview);
        mSaveImageView = (ImageView) mActivity.findViewById(R.id.ImageView_save);
        mBackImageView = (ImageView) mActivity.findViewById(R.id.ImageView_cancel);
        mBackArrowImageView = (ImageView) mActivity.findViewById(R.id.ImageView_back_arrow_view);

        mSaveTextView = (TextView) mActivity.findViewById(R.id.textview_save);
        mEditTextView = (TextView) mActivity.findViewById(R.id.textview_edit);
        mBackTextView = (TextView) mActivity.findViewById(R.id.textview_back);
        mMenuTextView = (TextView) mActivity.findViewById(R.id.textview_menu);

        mSaveLayoutGap3 = mActivity.findViewById(R.id.save_layout_gap_3);
        mBackLayoutGap3 = mActivity.findViewById(R.id.back_layout_gap_3);
        mEditLayoutGap3 = mActivity.findViewById(R.id.edit_layout_gap_3);
        mMenuLayoutGap3 = mActivity.findViewById(R.id.menu_layout_gap_3);

        mDividerInCancelLeft = (ImageView) mActivity.findViewById(R.id.setting_3_line);
        mDividerInCancelLeft.setVisibility(View.GONE);

        if (mSaveLayout != null) {
            mSaveLayout.setOnClickListener(mOnClickListener);
            mSaveLayout.setLongClickable(true);
            mSaveLayout.setOnLongClickListener(mOnLongClickListener);
            mSaveLayout.setOnTouchListener(mTouchListener);
        }
        if (mEditLayout != null) {
            mEditLayout.setOnClickListener(mOnClickListener);
            mEditLayout.setOnLongClickListener(mOnLongClickListener);
            mEditLayout.setOnTouchListener(mTouchListener);
        }
        if (mBackLayout != null) {
            mBackLayout.setOnClickListener(mOnClickListener);
            mBackLayout.setOnLongClickListener(mOnLongClickListener);
            mBackLayout.setOnTouchListener(mTouchListener);
        }
        if (mMenuLayout != null) {
            mMenuLayout.setOnClickListener(mOnClickListener);
            mMenuLayout.setOnLongClickListener(mOnLongClickListener);
            mMenuLayout.setOnTouchListener(mTouchListener);
        }
        if (mBackArrowLayout != null) {
            mBackArrowLayout.setOnClickListener(mOnClickListener);
            mBackArrowLayout.setOnTouchListener(mTouchListener);
        }
        service = MagicShotService.getSingleInstance();
        if(service.isStartFromGallery()) {
            mBackArrowImageView.setVisibility(View.VISIBLE);
        } else {
            mBackArrowImageView.setVisibility(View.GONE);
            if (mBackArrowLayout != null) {
                mBackArrowLayout.setOnClickListener(null);
                mBackArrowLayout.setOnLongClickListener(null);
                mBackArrowLayout.setOnTouchListener(null);
            }
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mTitleTextView.getLayoutParams();
            float density = mActivity.getResources().getDisplayMetrics().density;
            // Converts dp to pixels with rounding. At density 3.0, 14 * 3 + 0.5 = 42.5, which
            // truncates to 42.
            param.leftMargin = (int) (14 * density + 0.5);
            mTitleTextView.setLayoutParams(param);
        }

        setEditEnable();

        mEditLayout.setVisibility(View.GONE);

        mAdapter = new FrameAdapter(mActivity);
        mFrameList = new ArrayList<FrameData>();
    }

    public void showTopActionBar() {
        if (mDefaultActionBar != null) {
            mDefaultActionBar.setVisibility(View.VISIBLE);
        }
    }

    View mFramViewLinearLayout = null;
    private OutlineTextView mBlurAngleTextView = null;
    private View mSaveLayoutGap3 = null;
    private View mEditLayoutGap3 = null;
    private View mBackLayoutGap3 = null;
    private View mMenuLayoutGap3 = null;
    private View mPicMotionBottom_Layout = null;
    private View mPicMotion_Obiect_Layout = null;
    private View mPicMotion_Motion_Blur_Layout = null;
    private View mPicMotion_Motion_Blur_ANGLE_IMG_Layout = null;
    private View mPicMotion_Motion_Blur_List_Layout = null;
    private OutlineTextView mSelectDescriptionTextView = null;
    private ImageView mDividerInCancelLeft = null;
    private OutlineTextView mPicMotionTextBlur = null;
    private OutlineTextView mPicMotionTextObject = null;

    private SharedPreferences mSharedPref;
    private Editor mEditor;

    public void showBottomLayout() {
        if (mPicMotionBottom_Layout != null) {
            mPicMotionBottom_Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Main setup, called once by the activity with its content view, the source image size, the
     * save path, the rotation in degrees and the engine wrapper. The image view and zoom listener
     * are set up before the action bars, because those use mImageView. The switch thread and
     * handlers come last, and animations are built on layout passes once heights are known.
     */
    public void initManualModeUI(Activity context, View contentView,
                                 int[] diplaySize, String savePath, int ori, PicmotionEngine_JNI engineJNI) {

        mCurrWork = WorkStatus.SELETEFRAME;

        mActivity = (PicMotion) context;
        mContentView = contentView;
        mOrientation = ori;

        // Both semaphores have one permit and act as cross-thread mutexes.
        mSaveLock = new Semaphore(1);
        mProcessLock = new Semaphore(1);

        mShareDialog = new ShareDialog(mActivity);

        mSavePath = savePath;

        mImageView = (PicImageView) mActivity.findViewById(R.id.imageview);
        mImageView.setManual(this);

        mFramViewLinearLayout = mActivity.findViewById(R.id.frame_lineraLayout);

        mFrameView = (FrameListView) mActivity.findViewById(R.id.frameviewP);
        mBlurAngleTextView = (OutlineTextView) mActivity.findViewById(R.id.PICMOTION_ANGLE_NUMBER);


        mPicMotionBottom_Layout = mActivity.findViewById(R.id.main_list_layout);
        mPicMotion_Obiect_Layout = mActivity.findViewById(R.id.picmotion_obiect_img_layout);
        mPicMotion_Motion_Blur_Layout = mActivity.findViewById(R.id.picmotion_motion_blur_img_layout);
        mPicMotion_Motion_Blur_ANGLE_IMG_Layout = mActivity.findViewById(R.id.picmotion_blur_angle_img_layout);
        mPicMotion_Motion_Blur_List_Layout = mActivity.findViewById(R.id.picmotion_blur_list_layout);
        mPicMotionTextBlur = (OutlineTextView) mActivity.findViewById(R.id.pic_motion_blur_txt);
        mPicMotionTextObject = (OutlineTextView) mActivity.findViewById(R.id.pic_motion_object_txt);
        mCurMode = WorkMode.PICMOTION;

        mSeekBarLayout = (RelativeLayout) mActivity.findViewById(R.id.picmotion_seek_bar_layout);
        mSeekBarManager = new ArcSeekBarManager(mSeekBarLayout);
        mSeekBarManager.setSeekBarListener(this);

        mSeekMotionBlurText = (OutlineTextView) mActivity.findViewById(R.id.picmotion_seek_bar_text);

        m_MotionBlurArea = (RelativeLayout) mActivity.findViewById(R.id.picmotion_edit_motion_blur_layout);
        m_MotionBlurWidget = (MotionBlurWidget) m_MotionBlurArea.findViewById(R.id.progress_bar);
        m_MotionBlurWidget.setListener(this);

        if (mPicMotion_Obiect_Layout != null) {
            mPicMotion_Obiect_Layout.setOnClickListener(mOnClickListener);
            mPicMotion_Obiect_Layout.setLongClickable(true);
            mPicMotion_Obiect_Layout.setOnLongClickListener(mOnLongClickListener);
            mPicMotion_Obiect_Layout.setOnTouchListener(mTouchListener);
        }

        if (mPicMotion_Motion_Blur_Layout != null) {
            mPicMotion_Motion_Blur_Layout.setOnClickListener(mOnClickListener);
            mPicMotion_Motion_Blur_Layout.setLongClickable(true);
            mPicMotion_Motion_Blur_Layout.setOnLongClickListener(mOnLongClickListener);
            mPicMotion_Motion_Blur_Layout.setOnTouchListener(mTouchListener);
        }

        if (mPicMotion_Motion_blur_edit_angle_View != null) {
            mPicMotion_Motion_blur_edit_angle_View.setOnClickListener(mOnClickListener);
            mPicMotion_Motion_blur_edit_angle_View.setLongClickable(true);
            mPicMotion_Motion_blur_edit_angle_View.setOnLongClickListener(mOnLongClickListener);
            mPicMotion_Motion_blur_edit_angle_View.setOnTouchListener(mTouchListener);
        }

        if (mSeekBarLayout != null) {
        }

        // Element 0 is the width and element 1 the height. fetchCandidate compares them to choose
        // landscape or portrait thumbnail sizes.
        mSrcImageWidth = diplaySize[0];
        mSrcImageHeight = diplaySize[1];
        mDensity = mActivity.getResources().getDisplayMetrics().density;

        mBounceView = (BounceView) mActivity.findViewById(R.id.over_scroll);
        if (mBounceView != null) {
            mBounceView.init();
            mBounceView.updateScreenSize();
            mBounceView.reset();
        }
        mDownArrowsView = (RelativeLayout) mActivity.findViewById(R.id.description_select_frame);
        mDescriptionView = (OutlineTextView) mActivity
                .findViewById(R.id.manual_description_operation_mask_textview);
        mManualDescriptionLayout = (RelativeLayout) mActivity
                .findViewById(R.id.manual_description_operation_mask_layout);
        mSelectDescriptionTextView = (OutlineTextView) mActivity.findViewById(R.id.text_view_description_select_frame);
        mDownArrowsButton = (ImageView) mActivity.findViewById(R.id.down_arrows);
        mDownArrowsLayout = (RelativeLayout) mActivity.findViewById(R.id.down_arrows_layout);
        mDownArrowsLayout.setOnClickListener(mArrowClickLis);

        // The zoom state is shared by the image view, which draws with it, and the zoom listener,
        // which updates it from touches.
        mZoomState = new ImageZoomState();
        mZoomListener = new SimpleImageZoomListener();
        mZoomListener.setZoomState(mZoomState);
        mImageView.setShowBounceViewListener(mBounceViewListener);
        mImageView.setRotateDegress(mOrientation);
        mImageView.setImageZoomState(mZoomState);
        mImageView.setOnTouchListener(mZoomListener);
        // Zoom starts outside manual mode; changeMode switches it when the mask bar opens or
        // closes.
        mZoomListener.setmIsMunualMode(false);
        mZoomListener.setShowBounceViewListener(mBounceViewListener);

        initSound();
        mEngineJNI = engineJNI;

        mActionBar = (RelativeLayout) mActivity
                .findViewById(R.id.actionbar_Relativelayout);

        initDefaultActionbarUI();
        initDrawMaskActionbarUI();
        Configuration currConfig = mActivity.getResources().getConfiguration();
        boolean isLandScape = (currConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        updateGapValue(isLandScape, mDensity);
        switchTalkBackMode(isLandScape);

        // Runs initAnimation on every global layout, not only the first, so the slide animations
        // use the strip's current height after a relayout or rotation.
        ViewTreeObserver observer = mFrameView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initAnimation();
            }
        });

        inflateRollWaitingView();

        mExitDialog = mActivity.getExitDialog();
        DialogCallBack dialogCallBack = new DialogCallBack(mOnExitDialogClickListener);
        mExitDialog.setBtnOnClick(dialogCallBack);

        // A dedicated looper thread keeps engine re-renders off the UI thread. The main handler
        // gets mMainTHCallback so their results are installed on the UI thread.
        mSwithCheckThread = new HandlerThread("SWITCH_CHECK_TREAD");
        mSwithCheckThread.start();
        mWitchCheckThreadHandler = new Handler(mSwithCheckThread.getLooper());
        mMainThreadHandler = new Handler(mActivity.getMainLooper(), mMainTHCallback);
        updateBottomLayout(isLandScape, mDensity);
    }

    /**
     * Every engine result goes through here. The view shows src as the result image and
     * reinitialises its mask overlay before redrawing.
     */
    public void updateImage(Bitmap src) {
        mImageView.updateResultImage(src);
        mImageView.setImageIndex(PicImageView.SHOW_RESULT_BITMAP);
        mImageView.initMask();
        mImageView.invalidate();
    }

    /**
     * Disables both the Edit icon and its layout, including long press, so neither a tap nor a
     * tooltip reacts.
     */
    public void setEditDisable() {
        if (mEditImageView != null) {
            mEditImageView.setEnabled(false);
        }
        if (mEditLayout != null) {
            mEditLayout.setEnabled(false);
            mEditLayout.setLongClickable(false);
        }
    }

    public void setEditEnable() {
        if (mEditImageView != null) {
            mEditImageView.setEnabled(true);
        }
        if (mEditLayout != null) {
            mEditLayout.setEnabled(true);
            mEditLayout.setLongClickable(true);
        }
    }

    /**
     * The touch listener writes this on every press and release, and enableMaskbar writes it when
     * the bar changes state.
     */
    public void setOperateEnable(boolean enable) {
        mOperateEnable = enable;
    }

    public boolean getOperateEnable() {
        return mOperateEnable;
    }

    /**
     * changeMode(true) also creates a fresh undo manager, so each opening of the bar starts with
     * empty history.
     */
    private void showMaskActionbar() {
        changeMode(true);
        enableMaskbar(true);
    }

    /**
     * Re-attaches the strip's adapter and click listener, so the strip selects frames again after
     * the mask bar closes.
     */
    private void showDefaultActionbar() {
        changeMode(false);
        mFrameView.setOnItemClickListener(mOnItemClickListener);
        mFrameView.setAdapter(mAdapter);
    }

    /**
     * Turns the bar's Done, restore and remove controls and image operations on or off together.
     * Long press follows the same flag, so disabled controls show no tooltip.
     */
    private void enableMaskbar(boolean enabled) {
        mDrawMaskButtonsEnable = enabled;
        mDoneLayout.setLongClickable(enabled);
        mRestoreLayout.setLongClickable(enabled);
        mBrushEraserLayout.setLongClickable(enabled);
        mIBRestore.setEnabled(enabled);
        mIBBrushEraser.setEnabled(enabled);
        mTVDone.setEnabled(enabled);
        setOperateEnable(enabled);
    }

    /**
     * Rebuilds screen-reader descriptions. With talkback on, disabled controls get the disabled
     * suffix, and the active tool is announced as selected while the other is announced as not
     * selected, for example the restore label followed by the selected text. With talkback off,
     * plain labels are used.
     */
    private void switchTalkBackMode(boolean isLandScape) {
        Resources res = mActivity.getResources();
        String edit = res.getString(R.string.text_edit);
        String disabled = res.getString(R.string.text_disabled);

        String szNotSelected = res.getString(R.string.text_not_selected);
        String szSelected = res.getString(R.string.text_selected);
        String szCancel = res.getString(R.string.text_cancel);
        String szRestore = res.getString(R.string.text_restore);
        String szEraser = res.getString(R.string.text_remove);
        String szDone = res.getString(R.string.text_done);
        String undo = res.getString(R.string.text_undo);
        String redo = res.getString(R.string.text_redo);

        // Edit's description is only touched while choosing a frame.
        if (WorkStatus.SELETEFRAME == mCurrWork) {
            if (mEditImageView.isEnabled()) {
                mEditLayout.setContentDescription(edit);
            } else {
                if (isTalkBackOn()) {
                    mEditLayout.setContentDescription(edit + disabled);
                } else {
                    mEditLayout.setContentDescription(edit);
                }
            }
        }

        if (mUndoButton.isEnabled()) {
            mUndoLayout.setContentDescription(undo);
        } else {
            if (isTalkBackOn()) {
                mUndoLayout.setContentDescription(undo + disabled);
            } else {
                mUndoLayout.setContentDescription(undo);
            }
        }

        if (mRedoButton.isEnabled()) {
            mRedoLayout.setContentDescription(redo);
        } else {
            if (isTalkBackOn()) {
                mRedoLayout.setContentDescription(redo + disabled);
            } else {
                mRedoLayout.setContentDescription(redo);
            }
        }

        Log.e("TalkBackTrace", "mDrawMaskButtonsEnable =" + mDrawMaskButtonsEnable);
        // With the bar live, mBrushEraser decides which of the two tools is announced as selected.
        if (mDrawMaskButtonsEnable) {
            mCancelLayout.setContentDescription(szCancel);

            mDoneLayout.setContentDescription(szDone);

            Log.e("TalkBackTrace", "mBrushEraser =" + mBrushEraser);
            if (mBrushEraser == R.drawable.drama_brush_button) {
                Log.e("TalkBackTrace", "mBrushEraser = brush_button");
                if (isTalkBackOn()) {
                    mRestoreLayout.setContentDescription(szRestore + szSelected);
                    mBrushEraserLayout.setContentDescription(szEraser + szNotSelected);
                } else {
                    mRestoreLayout.setContentDescription(szRestore);
                    mBrushEraserLayout.setContentDescription(szEraser);
                }
            } else {
                Log.e("TalkBackTrace", "mBrushEraser = erase_button");
                if (isTalkBackOn()) {
                    mBrushEraserLayout.setContentDescription(szEraser + szSelected);
                    mRestoreLayout.setContentDescription(szRestore + szNotSelected);
                } else {
                    mBrushEraserLayout.setContentDescription(szEraser);
                    mRestoreLayout.setContentDescription(szRestore);
                }
            }

        } else {
            Log.e("TalkBackTrace", "mRestoreLayout mBrushEraserLayout mDoneLayout disable");
            if (isTalkBackOn()) {
                mRestoreLayout.setContentDescription(szRestore + disabled);
                mBrushEraserLayout.setContentDescription(szEraser + disabled);
                mDoneLayout.setContentDescription(szDone + disabled);
            } else {
                mRestoreLayout.setContentDescription(szRestore);
                mBrushEraserLayout.setContentDescription(szEraser);
                mDoneLayout.setContentDescription(szDone);
            }

        }
    }

    /**
     * Asks the engine to drop mask edits. The reverted image is shown only when the call returns
     * 0, but the screen returns to frame choice either way.
     */
    private void cancelMask() {
        ReturnBitmap retBitmap = new ReturnBitmap();
        int res = mEngineJNI.cancelEdit(retBitmap);
        if (res == 0) {
            updateImage(retBitmap.mBitmap);
        }
        backToSelectFrame();
    }

    /**
     * True when the remove tool is active. The strip-hide animation reads it to pick the matching
     * guide text.
     */
    private boolean mEraserState = false;

    /**
     * Switches between the two tools. The chosen tool gets its selected drawable, the image view's
     * pen or rubber mode, the guide text and the matching mBrushEraser flag, and talkback is
     * refreshed.
     */
    private void switchRestoreAndEraserButtonFocus(boolean isEraserButtonFocused) {
        mEraserState = isEraserButtonFocused;
        if (isEraserButtonFocused) {
            mIBRestore.setBackgroundResource(R.drawable.drama_brush_button);
            mIBBrushEraser.setBackgroundResource(R.drawable.camera_drama_shot_remove_selected);
            mImageView.setRubberValid();
            mDescriptionView.setText(R.string.new_mask_remove_guide);
            mBrushEraser = R.drawable.eraser_button;
        } else {
            mIBRestore.setBackgroundResource(R.drawable.camera_drama_shot_restore_selected);
            mIBBrushEraser.setBackgroundResource(R.drawable.eraser_button);
            mImageView.setPenValid();
            mDescriptionView.setText(R.string.new_mask_restore_guide);
            mBrushEraser = R.drawable.drama_brush_button;
        }
        mDescriptionView.setVisibility(View.VISIBLE);
        switchTalkBackMode(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private PopupToast mToastInstance = null;

    /**
     * Maps the pressed control to its label, but only when that control is enabled; disabled
     * controls and unknown ids show nothing. On WQHD screens the hover popup is used, otherwise
     * the popup toast is laid out against the bounce view's width. Save shows the share label once
     * a save has turned it into a share button.
     */
    private boolean popUpToast(View v) {
        mToastInstance = PopupToast.getInstance(mActivity);
        View pressedView = v;
        int screenWith = mBounceView.getWidth();
        int textRes = 0;    //此处用于标记图标下面所要显示的文字title

        switch (v.getId()) {
            case R.id.back_arrow_Layout:
                if( mBackArrowImageView.isEnabled() ) {
                    pressedView = mBackArrowLayout;
                    textRes = R.string.back_btn;
                }
                break;
            case R.id.cancel_layout:
                if( mBackImageView.isEnabled() ) {
                    pressedView = mBackLayout;
                    textRes = R.string.text_cancel;
                }
                break;
            case R.id.save_layout:
                if( mSaveImageView.isEnabled() ) {
                    pressedView = mSaveLayout;
                    if (mbIsSaveBtnOn) {
                        textRes = R.string.text_save;
                    } else {
                        textRes = R.string.text_share_via;
                    }
                }
                break;
            case R.id.edit_layout:
                if ( mEditImageView.isEnabled() ) {
                    pressedView = mEditLayout;
                    textRes = R.string.text_edit;
                }
                break;
            case R.id.UNDO_LAYOUT:
                if( mUndoButton.isEnabled() ) {
                    pressedView = mUndoLayout;
                    textRes = R.string.text_undo;
                }
                break;
            case R.id.REDO_LAYOUT:
                if( mRedoButton.isEnabled() ) {
                    pressedView = mRedoLayout;
                    textRes = R.string.text_redo;
                }
                break;
            case R.id.PICMOTION_RESTORE_LAYOUT:
                if( mIBRestore.isEnabled() ) {
                    pressedView = mRestoreLayout;
                    textRes = R.string.text_restore;
                }
                break;
            case R.id.PICMOTION_BRUSH_ERASER_LAYOUT:
                if( mIBBrushEraser.isEnabled() ) {
                    pressedView = mBrushEraserLayout;
                    textRes = R.string.text_remove;
                }
                break;
            default:
                break;
        }
        // A textRes of 0 means no label was chosen, so nothing is shown.
        if (textRes != 0) {
            if (MagicShotApplication.sIsWQHD) {
                ArcHoverPopupWindow.show(pressedView);
            } else {
                mToastInstance.showPopUpToast(pressedView, screenWith, textRes);
            }
        }

        return true;
    }

    /**
     * Hides whichever popup kind the screen uses. It is called before most button actions so a
     * tooltip does not outlive the press.
     */
    public void hidePopupToast() {
        if (MagicShotApplication.sIsWQHD) {
            ArcHoverPopupWindow.hide();
        } else if (mToastInstance != null) {
            mToastInstance.hide();
        }
    }

    /**
     * Starts a fade only when the bar's alpha is not already at the target, so repeated calls do
     * not restart it.
     */
    private void showEditMaskBarAnim(boolean bShow) {
        if (bShow) {
            if (mEditMaskBarShowAnim != null
                    && mEditMaskBar.getAlpha() < 1.0f) {
                mEditMaskBarShowAnim.start();
            }
        } else {
            if (mEditMaskBarUnShowAnim != null
                    && mEditMaskBar.getAlpha() > 0) {
                mEditMaskBarUnShowAnim.start();
            }
        }
    }

    /**
     * Whether the frame strip is slid in. The arrow button and onBackPressed read it to decide
     * which way to slide.
     */
    boolean mIsFrameListShow = true;
    AnimatorSet mEidtShowFrameList;
    AnimatorSet mEidtUnShowFrameList;

    Animator mAnimEraserState = null;
    Animator mEditMaskBarShowAnim = null;
    Animator mEditMaskBarUnShowAnim = null;


    /**
     * The arrow toggles the strip between shown and hidden.
     */
    private OnClickListener mArrowClickLis = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hidePopupToast();
            if (mIsFrameListShow) {
                ShowFrameListAnim(false);
            } else {
                ShowFrameListAnim(true);
            }
        }
    };

    /**
     * True while the save button means Save; after a gallery save it becomes false and the button
     * shares instead.
     */
    boolean mbIsSaveBtnOn = true;
    ShareDialog mShareDialog = null;
    String mSavePath;

    /**
     * Slides the frame strip in or out and records the new state. Showing sets the select-frame
     * hint when allowed and makes the strip visible. Hiding leaves the tool guide to upText's end
     * listener. Both animator sets are built together in initAnimation, so before the first layout
     * neither plays.
     */
    private void ShowFrameListAnim(boolean bShow) {
        if (bShow) {
            showDescription(mbShowSelectDescription ? R.string.edit_object : 0);
            if (mDownArrowsLayout != null) {
                mDownArrowsLayout.setContentDescription(mActivity.getResources().getString(R.string.hide_shot));
            }
            if (mEidtShowFrameList != null) {
                // end() jumps the opposite slide to its final values, so the two sets never run
                // together and this one starts from its own start values.
                mEidtUnShowFrameList.end();
                mEidtShowFrameList.start();
            }
            mFramViewLinearLayout.setVisibility(View.VISIBLE);

        } else {
            if (mDownArrowsLayout != null) {
                mDownArrowsLayout.setContentDescription(mActivity.getResources().getString(R.string.show_shot));
            }
            if (mEidtUnShowFrameList != null) {
                mEidtShowFrameList.end();
                mEidtUnShowFrameList.start();
            }
        }
        mIsFrameListShow = bShow;
    }

    /**
     * When false, the tool guide is not shown after the strip slides out; hideAllViews clears it
     * and restoreViewsVisibility and the tool buttons set it.
     */
    boolean mbShowEraserState = true;
    /**
     * Cleared by the non-gallery save path so the click dispatcher ignores taps while the activity
     * exits.
     */
    private boolean mBtnClickEnable = true;
    /**
     * Time of the last accepted undo or redo, used for the shared 400 ms lockout.
     */
    private long mUnRedoLockedTime = 0;

    public void setBtnClickEnable(boolean b) {
        mBtnClickEnable = b;
    }

    public boolean isBtnClickEnable() {
        return mBtnClickEnable;
    }


    public boolean isSaveState() {
        return mbIsSaveBtnOn;
    }

    public boolean isSelectFrameView() {
        return getWorkStatus() == WorkStatus.SELETEFRAME;
    }

    /**
     * Sets the icon, label and talkback text together, then stores the mode that the save click
     * and popUpToast read.
     */
    public void changeSaveBtnState(boolean isSaveState) {
        if (mSaveImageView != null && mSaveTextView != null) {
            mSaveImageView.setImageResource(isSaveState ? R.drawable.action_bar_icon_save
                    : R.drawable.action_bar_icon_share);
            mSaveTextView.setText(isSaveState ? R.string.text_save
                    : R.string.text_share_via);
        }
        if (mSaveLayout != null) {
            String description = mActivity.getResources().getString(
                    isSaveState ? R.string.text_save : R.string.text_share_via);
            mSaveLayout.setContentDescription(description);
        }

        mbIsSaveBtnOn = isSaveState;
    }

    /**
     * true enters mask painting: the manual bitmap and mask are shown, the mask bar is turned on
     * and a new undo manager is backed by the app-private UserStack directory. false erases drawn
     * masks, shows the auto result with or without its mask according to the view's setting, and
     * drops the undo history.
     */
    public void changeMode(boolean isAuto2Manual) {
        if (isAuto2Manual) {
            mImageView.setImageIndex(PicImageView.SHOW_MANUAL_BITMAP);
            mImageView.setManualMask(true);
            mActionBar.setVisibility(View.VISIBLE);
            mDefaultActionBar.setVisibility(View.GONE);
            mMaskActionBar.setVisibility(View.VISIBLE);
            mCancelLayout.setVisibility(View.VISIBLE);
            mDoneLayout.setVisibility(View.VISIBLE);
            mEditMaskBar.setVisibility(View.VISIBLE);
            mDescriptionView.setText("");
            // getDir creates the directory when it does not exist yet.
            mUndoRedoManager = new UndoRedoManager(mActivity.getApplication().getDir("UserStack", Context.MODE_PRIVATE));
        } else {
            // Drawn masks are erased before leaving manual mode, so they are not carried into the
            // auto view.
            mImageView.eraseAllMask();
            mImageView.setManualMask(false);
            if (mImageView.getIsMaskShow()) {
                mImageView.setImageIndex(PicImageView.SHOW_AUTO_WITH_MASK_BITMAP);
            } else {
                mImageView.setImageIndex(PicImageView.SHOW_AUTO_NO_MASK_BITMAP);
            }
            mActionBar.setVisibility(View.VISIBLE);
            mDefaultActionBar.setVisibility(View.VISIBLE);
            mMaskActionBar.setVisibility(View.GONE);
            mCancelLayout.setVisibility(View.GONE);
            mDoneLayout.setVisibility(View.GONE);
            mEditMaskBar.setVisibility(View.GONE);
            if (mUndoRedoManager != null) {
                mUndoRedoManager.clear();
                mUndoButton.setEnabled(false);
                mRedoButton.setEnabled(false);
                mUndoRedoManager = null;
            }
        }
        mFramViewLinearLayout.setVisibility(View.VISIBLE);
        mZoomListener.setmIsMunualMode(isAuto2Manual);
    }

    private int mFrameMaskIndex = 0;

    /**
     * Applies one stroke. grey8 is passed with its width, height and brush flag to the engine. It
     * returns false and does nothing for null or empty input, or while a frame switch is in
     * flight. On success the returned bitmap is shown. Either way the engine's current mask is
     * re-read and given to the view, so view and engine stay in step.
     */
    public boolean processManualMask(byte[] grey8, int width, int height, boolean isBrush) {
        long start = System.currentTimeMillis();
        boolean updated = false;
        // mIsChangeFrame blocks strokes during a frame switch, so a stroke cannot be applied to
        // the outgoing frame.
        if (null != grey8 && grey8.length > 0 && !mIsChangeFrame) {
            long time = System.currentTimeMillis();
            ArcLog.i(tag, "processManualMode: grey8 length:"
                    + grey8.length + " width:" + width
                    + " height:" + height + " isBrush :" + isBrush);
            ReturnBitmap retBitmap = new ReturnBitmap();
            int result = mEngineJNI.applyMask(mFrameMaskIndex, grey8, width,
                    height, isBrush, retBitmap);
            ArcLog.i(tag, "getResultImageByMask result = " + result);

            ArcLog.i(tag, "processManualMask() cost time = GetResultImageByMask "
                    + ((System.currentTimeMillis() - time)));
            time = System.currentTimeMillis();

            ArcLog.i(tag, "processManualMode: A ");
            if (result == 0 && retBitmap.mBitmap != null
                    && !retBitmap.mBitmap.isRecycled()) {
                updated = true;
                updateImage(retBitmap.mBitmap);
                ArcLog.i(tag, "processManualMask() cost time = updateImage "
                        + ((System.currentTimeMillis() - time)));
                time = System.currentTimeMillis();
            }
            // A null mask is stored and passed on when getObjectMask fails.
            byte[] mask = getShotMaskByIndex(mFrameMaskIndex);
            mShotMask = mask;
            ArcLog.i(tag,
                    "trace processManualMask() cost time = getDefaultMaskByIndex "
                            + ((System.currentTimeMillis() - time)));
            time = System.currentTimeMillis();
            mImageView.setMask(mask);
            ArcLog.i(tag, "processManualMode: B ");
            ArcLog.i(tag, "trace processManualMask() cost time = setMask "
                    + (System.currentTimeMillis() - time));
            ArcLog.i(tag, "processManualMode out cost time = "
                    + (System.currentTimeMillis() - start));
        }
        return updated;
    }


    /**
     * Latest object mask from the engine, replaced by frame switches, strokes and putShotOnTop,
     * and returned by getApplyMask.
     */
    private byte[] mShotMask = null;

    public byte[] getApplyMask() {
        return mShotMask;
    }

    /**
     * Builds the mask-bar fades and the strip slide sets. The strip, the arrow row and the hint
     * slide by the strip's measured height, with 110 used only when the strip view is null. The
     * arrow turns 0 to 180 when showing and 180 to 360 when hiding, and the hint fades. Each
     * layout pass replaces the previous animators.
     */
    public void initAnimation() {
        float move_len = 110;
        if (mFramViewLinearLayout != null) {
            move_len = mFramViewLinearLayout.getHeight();
        }
        mEditMaskBarShowAnim = ObjectAnimator.ofFloat(mEditMaskBar, "alpha", 0f, 1f);
        mEditMaskBarUnShowAnim = ObjectAnimator.ofFloat(mEditMaskBar, "alpha", 1f, 0f);

        mEidtShowFrameList = new AnimatorSet();
        Animator downArrowMove = ObjectAnimator.ofFloat(mDownArrowsView, "translationY", move_len, 0);
        Animator downArrowRotate = ObjectAnimator.ofFloat(mDownArrowsButton,"rotation",0f,180f);
        Animator downFrameListMove = ObjectAnimator.ofFloat(mFramViewLinearLayout, "translationY", move_len, 0);
        Animator downText = ObjectAnimator.ofFloat(mSelectDescriptionTextView, "alpha", 0, 1);
        mEidtShowFrameList.play(downArrowMove).with(downFrameListMove).with(downText).with(downArrowRotate);

        mEidtUnShowFrameList = new AnimatorSet();
        Animator upArrowMove = ObjectAnimator.ofFloat(mDownArrowsView, "translationY", 0, move_len);
        Animator upArrowRotate = ObjectAnimator.ofFloat(mDownArrowsButton,"rotation",180f,360f);
        Animator upFrameListMove = ObjectAnimator.ofFloat(mFramViewLinearLayout, "translationY", 0, move_len);
        Animator upText = ObjectAnimator.ofFloat(mSelectDescriptionTextView, "alpha", 1, 0);
        mEidtUnShowFrameList.play(upArrowMove).with(upFrameListMove).with(upText).with(upArrowRotate);

        // When the hide slide ends, the hint is made opaque again and switched to the active
        // tool's guide, or cleared while the mask bar is off. mbShowEraserState set to false by
        // hideAllViews suppresses this.
        upText.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mSelectDescriptionTextView.setAlpha(1);
                int res = 0;
                if (mEraserState) {
                    res = R.string.new_mask_remove_guide;
                } else {
                    res = R.string.new_mask_restore_guide;
                }
                if(!mDrawMaskButtonsEnable){
                    res = 0;
                }
                if (mbShowEraserState)
                    showDescription(res);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        // Flip-in used by showDescription each time a non-empty hint is set.
        mAnimEraserState = ObjectAnimator.ofFloat(mSelectDescriptionTextView, "rotationX", 90,0);
    }

    /**
     * Drops listeners and references so the animators release the views.
     */
    public void unInitAnimation() {
        mEidtShowFrameList.removeAllListeners();
        mEidtShowFrameList = null;
        mEidtUnShowFrameList.removeAllListeners();
        mEidtUnShowFrameList = null;

        mAnimEraserState.removeAllListeners();
        mAnimEraserState = null;

        mAnimSetDefaultBarIn = null;
        mAnimSetDefaultBarOut = null;
    }

    /**
     * Built lazily on first use with the bar heights at that moment. mbIsAnimDefaultBarIn records
     * which direction ran last.
     */
    AnimatorSet mAnimSetDefaultBarIn = null;
    AnimatorSet mAnimSetDefaultBarOut = null;
    private boolean mbIsAnimDefaultBarIn = true;


    /**
     * Slides the action bar down from above its height and the bottom buttons up from below
     * theirs, both ending at translation 0.
     */
    public void animDefaultBarIn() {
        if (mActionBar != null) {
            if (mAnimSetDefaultBarIn == null) {
                mAnimSetDefaultBarIn = new AnimatorSet();
                int move = mActionBar.getHeight();
                Animator deaultbarIn = ObjectAnimator.ofFloat(mActionBar, "translationY", -move, 0);
                move = mPicMotionBottom_Layout.getHeight();
                Animator bottonListIn = ObjectAnimator.ofFloat(mPicMotionBottom_Layout, "translationY", move, 0);
                mAnimSetDefaultBarIn.play(deaultbarIn).with(bottonListIn);
            }
            mAnimSetDefaultBarIn.start();
            mbIsAnimDefaultBarIn = true;
        }
    }

    /**
     * If a slide-out is running it is finished and the bars slide back in; if a slide-in is
     * running it is finished at once. Either way the action bar ends fully shown.
     */
    private void showActionBar() {
        if (mAnimSetDefaultBarOut != null
                && mAnimSetDefaultBarOut.isRunning()) {
            mAnimSetDefaultBarOut.end();
            animDefaultBarIn();
        } else if (mAnimSetDefaultBarIn != null
                && mAnimSetDefaultBarIn.isRunning()) {
            mAnimSetDefaultBarIn.end();
        }
    }

    /**
     * Mirror of animDefaultBarIn, moving both bars off-screen by their heights.
     */
    public void animDefaultBarOut() {
        if (mActionBar != null) {
            if (mAnimSetDefaultBarOut == null) {
                mAnimSetDefaultBarOut = new AnimatorSet();
                int move = mActionBar.getHeight();
                Animator deaultbarOut = ObjectAnimator.ofFloat(mActionBar, "translationY", 0, -move);
                move = mPicMotionBottom_Layout.getHeight();
                Animator bottonListOut = ObjectAnimator.ofFloat(mPicMotionBottom_Layout, "translationY", 0, move);
                mAnimSetDefaultBarOut.play(deaultbarOut).with(bottonListOut);
            }
            mAnimSetDefaultBarOut.start();
            mbIsAnimDefaultBarIn = false;
        }
    }


    private void showDefaultBars() {
        if (mActionBar != null && !mActionBar.isShown()) {
            mActionBar.setVisibility(View.VISIBLE);
        }
        if (mPicMotion_Obiect_Layout != null && !mPicMotion_Obiect_Layout.isShown()) {
            mPicMotionBottom_Layout.setVisibility(View.GONE);
            mPicMotion_Obiect_Layout.setVisibility(View.GONE);
        }
        if (mPicMotion_Motion_Blur_Layout != null && !mPicMotion_Motion_Blur_Layout.isShown()) {
            mPicMotionBottom_Layout.setVisibility(View.VISIBLE);
            mPicMotion_Motion_Blur_Layout.setVisibility(View.VISIBLE);
        }
    }

    private void hideDefaultBars() {
        if (mActionBar != null && mActionBar.isShown()) {
            mActionBar.setVisibility(View.INVISIBLE);
            hidePopupToast();
        }
        if (mPicMotion_Obiect_Layout != null && mPicMotion_Obiect_Layout.isShown()) {
            mPicMotionBottom_Layout.setVisibility(View.GONE);
            mPicMotion_Obiect_Layout.setVisibility(View.GONE);
        }
        if (mPicMotion_Motion_Blur_Layout != null && mPicMotion_Motion_Blur_Layout.isShown()) {
            mPicMotionBottom_Layout.setVisibility(View.GONE);
            mPicMotion_Motion_Blur_Layout.setVisibility(View.GONE);
        }
    }

    private void showFrameCandidateListView() {
        if (mFramViewLinearLayout != null && !mFramViewLinearLayout.isShown()) {
            mFramViewLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideFrameCandidateListView() {
        if (mFramViewLinearLayout != null && mFramViewLinearLayout.isShown()) {
            mFramViewLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the bars, choosing the direction from the last slide rather than from their current
     * position.
     */
    public void switchDefaultActionBar() {
        if (mActionBar != null) {
            if (mbIsAnimDefaultBarIn) {
                animDefaultBarOut();
            } else {
                animDefaultBarIn();
            }
        }
    }

    /**
     * Order matters. The process lock is taken first, then the switch thread is quit and joined,
     * which blocks the caller until a running switch ends, so no switch calls the released
     * engine. The save lock is taken next, so a running save finishes before the engine is
     * released.
     */
    public void unInit() {
        mProcessLock.acquireUninterruptibly();
        try {
            ArcLog.e(tag, "################### mSwithCheckThread.join may be ANR occured... ################### ");
            mSwithCheckThread.quit();
            mSwithCheckThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ArcLog.e(tag, "################### mSwithCheckThread.join finished... #######");
        if (mEngineJNI != null) {
            mSaveLock.acquireUninterruptibly();
            mEngineJNI.uninit();
            mSaveLock.release();
        }
        mProcessLock.release();
    }

    /**
     * Releases the UI side: popups, image view, thumbnail bitmaps, animators and sound. The engine
     * is released separately in unInit.
     */
    public void unInitUI() {
        hidePopupToast();
        if (mImageView != null) {
            mImageView.unInit();
        }
        unInitFrameList();
        unInitAnimation();
        unInitSound();
    }

    /**
     * Starts the background save and hides any tooltip; it does not wait for the file to be
     * written.
     */
    public void saveResult() {
        saveResultFile();
        hidePopupToast();
    }

    private void exitWidthoutSave() {
        hidePopupToast();
        mActivity.finish();
    }

    /**
     * Set while a save thread runs; further save requests are ignored until it finishes.
     */
    boolean mFileSaving = false;
    private Thread mSaveThread = null;

    /**
     * Saves at most one file at a time. A previous finished thread is joined before a new one
     * starts. The worker re-reads the save path from the activity, removes any existing file there
     * and lets the engine write it. On success it registers the file with the media records and
     * hands the path to the activity.
     */
    public void saveResultFile() {
        if (!mFileSaving) {
            mFileSaving = true;
            if (null != mSaveThread) {
                try {
                    mSaveThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mSaveThread = null;
            }

            mSaveThread = new Thread() {
                @Override
                public void run() {
                    mSavePath = mActivity.getSavePath();
                    ArcUtils.createFile(mSavePath);
                    ArcUtils.deleteFileIfAlreadyExist(mActivity, mSavePath);
                    int res = mEngineJNI.saveFile(mSavePath);
                    boolean saveSucc = false;
                    if (res == 0) {
                        saveSucc = true;
                    }
                    ArcLog.e(tag, "Drama.SaveResult saveSucc: " + saveSucc);
                    if (saveSucc) {
                        ArcUtils.refreshDBRecords(mActivity, mSavePath,
                                MAGICSHOT_FILE_TYPE.FILE_PICMOTION, mOrientation);

                        ArrayList<String> list = new ArrayList<String>();
                        list.add(mSavePath);
                        mActivity.setSavePathArrayList(list);
                    }
                    mFileSaving = false;
                    mSaveLock.release();
                }
            };
            // Acquired before start, so the permit is held from the moment the thread exists; the
            // worker releases it after writing.
            mSaveLock.acquireUninterruptibly();
            mSaveThread.start();
        }
    }

    /**
     * Clears selection marks on the visible strip items, then marks the given item.
     * backToSelectFrame calls it with null and -1 to clear them all.
     */
    private void setItemActivated(View item, int position) {
        clearItemActivatedAndFocus();
        if (item != null) {
            item.findViewById(R.id.IB_SELECTOR).setActivated(true);
        }

        mCheckedAdapter.setActivated(position);
    }

    /**
     * Only visible children exist in the strip, so rows scrolled out of view keep their own state.
     */
    private void clearItemActivatedAndFocus() {
        if (null != mFrameView) {
            for (int i = 0; i < mFrameView.getChildCount(); i++) {
                View view = mFrameView.getChildAt(i);

                View selectorView = view.findViewById(R.id.IB_SELECTOR);
                selectorView.setPressed(false);
                selectorView.setActivated(false);
            }
        }
    }

    /**
     * Returns null when the engine call fails, and callers pass that on to the view.
     */
    private byte[] getShotMaskByIndex(int shotIndex) {
        byte[] mask = null;
        ReturnMask returnMask = new ReturnMask();
        int res = mEngineJNI.getObjectMask(shotIndex, returnMask);
        if (res == 0) {
            mask = returnMask.mMask;
        }
        return mask;
    }

    private void initSound() {
    }

    private void unInitSound() {
    }


    Dialog mProgressDialog = null;

    /**
     * Builds, but does not show, an uncancelable indeterminate spinner dialog without a title and
     * with a translucent background. showProgressDialog and hideProgressDialog toggle it.
     */
    @SuppressWarnings("deprecation")
    private void inflateRollWaitingView() {
        mProgressDialog = new Dialog(mActivity);
        View v = LayoutInflater.from(mActivity).inflate(R.layout.watingview, null);
        ProgressBar pBar4 = (ProgressBar) v.findViewById(R.id.ProgressBar01);
        pBar4.setIndeterminate(true);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setContentView(v);
        mProgressDialog.getWindow().setBackgroundDrawableResource(
                R.color.translucent_background);
        mProgressDialog.setCancelable(false);
    }

    /**
     * The dialog is built in initManualModeUI, so the null check only covers calls made before
     * that.
     */
    public void showProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Capture direction filled in by the engine. It decides whether strip positions follow engine
     * frame order or the reverse.
     */
    private MotionDirection mMotion = new MotionDirection();

    enum WorkMode {
        UNKNOWN, PICMOTION, PICMOTION_OBJECT, PICMOTION_BLUR,
    }

    /**
     * Stages of frame choice and mask editing, held in mCurrWork.
     */
    enum WorkStatus {
        UNKNOWN, SELETEFRAME, DRAWMASK, PENDINGMASK,
    }

    /**
     * Loads everything the strip needs, in order: thumbnails, selection flags, the strip itself,
     * then the engine's rendering of that selection. initFrameList writes mSelectIdx[0], so the
     * flags must be fetched first. It returns true only when at least one thumbnail was built; the
     * result image is shown either way.
     */
    public boolean initEditData() {
        boolean result = false;
        // Called on a fresh screen; initFrameList recycles any earlier strip bitmaps before
        // rebuilding.
        fetchCandidate();
        fetchSelectedFlags();
        initFrameList();
        fetchAutoResult();

        if (mFrameList.size() > 0) {
            mAdapter.setFrameList(mFrameList);
            mFrameView.setAdapter(mAdapter);
            mFrameView.setOnItemClickListener(mOnItemClickListener);
        }

        updateImage(mLargeBitmap);

        mPicMotion_Obiect_Layout.setVisibility(View.VISIBLE);
        mPicMotion_Motion_Blur_Layout.setVisibility(View.VISIBLE);

        if (mFrameList.size() > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Thumbnail tap. Taps within 400 ms of the last accepted one, and positions past the list end,
     * are ignored. An accepted tap hides the strip, and tapping the current frame stops there.
     * Otherwise the checkbox marks and mChecked flags move to the new row, mSelectIdx[0] gets its
     * engine index, pending auto processing is cancelled and the switch is posted.
     */
    OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long index) {

            // Example: taps at 1000 and 1300 ms are 300 ms apart, under 400, so the second is
            // dropped without updating mLastClickTime.
            long currTime = System.currentTimeMillis();
            if (currTime - mLastClickTime < mClickInterval) {
                ArcLog.i(tag, "mClickInterval < 400");
                return;
            } else {
                mLastClickTime = currTime;
            }

            if (mFrameList.size() <= position) {
                ArcLog.i(tag, "error occured,mFrameList.size() <= position");
                return;
            }

            ShowFrameListAnim(false);

            // The strip still slides out for a repeated tap on the selected frame, but no switch
            // is started.
            if (position == mPreposition) {
                ArcLog.i(tag, "same position");
                return;
            }

            // Child views are indexed from the first visible row, so the previous row is found by
            // offset. It is null when scrolled out of view, and then only its list entry is
            // updated.
            int index2 = mPreposition - parent.getFirstVisiblePosition();

            View preView = parent.getChildAt(index2);

            Resources res = mActivity.getResources();
            if (preView != null) {
                ((CheckBox) preView.findViewById(R.id.check_box))
                        .setChecked(false);
                preView.setContentDescription(res.getString(R.string.text_uncheck));
            }

            ((CheckBox) view.findViewById(R.id.check_box))
                    .setChecked(true);

            view.setContentDescription(res.getString(R.string.text_check));

            // Locked on the list so the flag swap is not observed half-done by other code
            // synchronising on it.
            synchronized (mFrameList) {

                FrameData predata = mFrameList.get(mPreposition);
                predata.mChecked = false;
                mFrameList.set(mPreposition, predata);
                FrameData data = mFrameList.get(position);
                data.mChecked = true;
                mFrameList.set(position, data);
            }

            mPreposition = position;

            // Example: with 5 frames and right-to-left motion, tapping position 1 selects engine
            // frame 5 - 1 - 1 = 3.
            if (MotionDirection.PM_DIRECTION_RIGHT_TO_LEFT == mMotion.mDirection
                    || MotionDirection.PM_DIRECTION_TOP_TO_BOTTOM == mMotion.mDirection) {
                mSelectIdx[0] = (byte) (mFrameList.size() - 1 - position);
            } else {
                mSelectIdx[0] = (byte) position;
            }

            checkEditable();
            initCheckedFrameList();

            ArcLog.e(tag, "################### mWitchCheckThreadHandler post ##################");
            // Asks the engine to stop auto processing before the switch thread requests a new
            // result.
            mEngineJNI.requestCancelAuto();
            mWitchCheckThreadHandler.post(mSwithCheckRunnable);
        }
    };

    long mLastClickTime = 0;
    long mClickInterval = 400;
    int mPreposition = 0;

    /**
     * Uses landscape thumbnail dimensions when the source is wider than tall, and portrait ones
     * otherwise, so a square image gets portrait. On engine failure mThumbnailBitmaps keeps its
     * previous value, which is null on a fresh screen and leaves the strip empty.
     */
    private void fetchCandidate() {
        mDisplayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay()
                .getMetrics(mDisplayMetrics);
        int width;
        int height;
        // Example: a 4000 x 3000 source takes the landscape dimensions.
        if (mSrcImageWidth > mSrcImageHeight) {
            width = mActivity.getResources().getDimensionPixelSize(
                    R.dimen.drama_thumbnail_width_l);
            height = mActivity.getResources().getDimensionPixelSize(
                    R.dimen.drama_thumbnail_height_l);
        } else {
            width = mActivity.getResources().getDimensionPixelSize(
                    R.dimen.drama_thumbnail_width_p);
            height = mActivity.getResources().getDimensionPixelSize(
                    R.dimen.drama_thumbnail_height_p);
        }
        if (mEngineJNI != null) {
            ReturnThumbs returnThumbs = new ReturnThumbs();
            int res = mEngineJNI.getCandidateThumbs(width, height,
                    returnThumbs);
            if (res != 0) {
                ArcLog.d(tag, "Drama getCandidateThumbs is null!");
            } else {
                mThumbnailBitmaps = returnThumbs.mThumbs;
            }
        }
    }

    /**
     * applySelected fills the same holder that getAutoResult filled, so mLargeBitmap ends up with
     * the rendering of the current selection. Failures are only logged.
     */
    private void fetchAutoResult() {
        ReturnBitmap rtBitmap = new ReturnBitmap();
        int res = mEngineJNI.getAutoResult(rtBitmap);
        if (res != 0) {
            ArcLog.d(tag, "Picmotion getCandidateThumbs is null!");
        }

        // The blur dial and bar are synced from the engine right after it renders the selection.
        int result = mEngineJNI.applySelected(mSelectIdx, rtBitmap);
        updateCurrentBlurInfo();
        if (result != 0) {
            ArcLog.d(tag, "fail applySelected !!!!!!!");
        }

        mLargeBitmap = rtBitmap.mBitmap;
    }

    /**
     * On failure mSelectIdx keeps its earlier value, and initFrameList writes into that array.
     */
    private void fetchSelectedFlags() {
        ReturnSelect rtSelected = new ReturnSelect();
        int res = mEngineJNI.getSelected(rtSelected);
        if (res != 0) {
            ArcLog.d(tag, "Picmotion getSelected is null!");
        } else {
            mSelectIdx = rtSelected.mFlags;
        }
    }

    /**
     * Rebuilds the list of entries whose mChecked is set; the earlier list is cleared first when
     * it is not empty.
     */
    private void initCheckedFrameList() {
        unInitCheckedFrameList();
        mCheckedFrameList = new ArrayList<FrameData>();
        mCheckedFrameList.clear();

        FrameData data;
        ListIterator<FrameData> iter = mFrameList.listIterator();

        while (iter.hasNext()) {
            data = iter.next();
            if (data.mChecked) {
                mCheckedFrameList.add(data);
            }
        }
    }

    /**
     * Builds one FrameData per thumbnail, rotating each by mOrientation and adding a grey copy.
     * For right-to-left and top-to-bottom motion, position i holds engine frame n - 1 - i; for the
     * other two, position i holds frame i. The engine's best frame is checked, mPreposition is set
     * to its strip position and mSelectIdx[0] to its engine index.
     */
    private void initFrameList() {
        unInitFrameList();
        mFrameList = new ArrayList<FrameData>();
        mFrameList.clear();

        int arrayLength = 0;
        if (null != mThumbnailBitmaps) {
            arrayLength = mThumbnailBitmaps.length;
        }

        ArcLog.i(tag, "arrayLength is: " + arrayLength);

        mEngineJNI.getMotionDirection(mMotion);

        ArcLog.i(tag, "ArcPanning mOrientation is: " + mOrientation);
        ArcLog.i(tag, "ArcPanning Direction is: " + mMotion.mDirection);

        FrameData data;
        // Example: with 4 frames in reversed order and best index 1, strip position 4 - 1 - 1 = 2
        // is checked while mSelectIdx[0] stays 1.
        int bestIndex = mEngineJNI.getBestImageIndex();
        for (int i = 0; i < arrayLength; ++i) {
            data = new FrameData();

            if (MotionDirection.PM_DIRECTION_RIGHT_TO_LEFT == mMotion.mDirection
                    || MotionDirection.PM_DIRECTION_TOP_TO_BOTTOM == mMotion.mDirection) {
                // directions 2 and 3 list the thumbnails in reverse order
                mThumbnailBitmaps[arrayLength - 1 - i] = ImageUtils.rotateBitmap(
                        mThumbnailBitmaps[arrayLength - 1 - i], mOrientation);
                data.mFrame = mThumbnailBitmaps[arrayLength - 1 - i];

                // Written on every loop pass with the same value, so it ends at the best frame's
                // strip position.
                int rightIndex = arrayLength - 1 - bestIndex;
                mPreposition = rightIndex;
                if (rightIndex == i) {
                    data.mChecked = true;
                    mSelectIdx[0] = (byte) bestIndex;
                }
            } else if (mMotion.mDirection == MotionDirection.PM_DIRECTION_LEFT_TO_RIGHT
                    || MotionDirection.PM_DIRECTION_BOTTOM_TO_TOP == mMotion.mDirection) {
                mThumbnailBitmaps[i] = ImageUtils.rotateBitmap(
                        mThumbnailBitmaps[i], mOrientation);
                data.mFrame = mThumbnailBitmaps[i];

                mPreposition = bestIndex;
                if (bestIndex == i) {
                    data.mChecked = true;
                    mSelectIdx[0] = (byte) bestIndex;
                }
            }

            // The grey copy and the rotated frame are both recycled by unInitFrameList.
            data.mGreyFrame = ImageUtils.grey(data.mFrame);
            data.mPosition = i;
            mFrameList.add(data);
        }

        checkEditable();
        initCheckedFrameList();
    }

    /**
     * Edit is enabled when any entry is checked. It is disabled first, so an empty or unchecked
     * list leaves it off.
     */
    private void checkEditable() {
        setEditableState(false);

        int size = 0;
        if(null != mFrameList) {
            size = mFrameList.size();
        }

        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                FrameData data = mFrameList.get(i);
                if (data.mChecked) {
                    setEditableState(true);
                    break;
                }
            }
        }
    }

    /**
     * Sets the Edit icon, label and long press to one state and refreshes talkback so the disabled
     * suffix follows it.
     */
    private void setEditableState(boolean enable) {
        mEditLayout.setLongClickable(enable);
        mEditImageView.setEnabled(enable);
        mEditTextView.setEnabled(enable);

        // refresh talkback descriptions for the new state
        switchTalkBackMode(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Only a non-empty list is cleared and nulled; an empty list is left as it is.
     */
    private void unInitCheckedFrameList() {
        if (null != mCheckedFrameList && mCheckedFrameList.size() > 0) {
            mCheckedFrameList.clear();
            mCheckedFrameList = null;
        }
    }

    /**
     * Recycles each thumbnail and its grey copy. The thumbnails are the same Bitmap objects as the
     * rotated mThumbnailBitmaps entries, so that array must not be drawn from afterwards.
     */
    private void unInitFrameList() {
        if (null != mFrameList && mFrameList.size() > 0) {
            int count = mFrameList.size();
            FrameData tmp = null;
            for (int i = 0; i < count; ++i) {
                // Always removing index 0 for the original count empties the list from front to
                // back.
                tmp = mFrameList.remove(0);
                recycleBitmap(tmp.mFrame);
                recycleBitmap(tmp.mGreyFrame);
            }
            mFrameList.clear();
            mFrameList = null;
            unInitCheckedFrameList();
        }
    }

    /**
     * Skips null and already recycled bitmaps, so calling it twice on one bitmap does nothing the
     * second time.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Returns true when the back press was handled by leaving a sub-screen: DRAWMASK cancels the
     * engine edit, PENDINGMASK just returns to frame choice, and the strip slides back in if it
     * was hidden. In SELETEFRAME it clears exit mode and returns false so the activity handles
     * back. The home buttons are restored in every case.
     */
    public boolean onBackPressed() {
        boolean ret = true;

        // Cleared first so that a switch result still queued is dropped by the main-thread
        // handler.
        mDrawMaskButtonsEnable = false;
        if (WorkMode.PICMOTION_OBJECT == mCurMode) {
            mEditMaskBar.setVisibility(View.GONE);
            mFrameView.setVisibility(View.GONE);
        } else if (WorkMode.PICMOTION_BLUR == mCurMode) {
            mPicMotion_Motion_Blur_ANGLE_IMG_Layout.setVisibility(View.GONE);
            mPicMotion_Motion_Blur_List_Layout.setVisibility(View.GONE);
            m_MotionBlurArea.setVisibility(View.GONE);
        }

        mCurMode = WorkMode.PICMOTION;
        mPicMotionBottom_Layout.setVisibility(View.VISIBLE);
        mPicMotion_Obiect_Layout.setVisibility(View.VISIBLE);
        mPicMotion_Motion_Blur_Layout.setVisibility(View.VISIBLE);

        mSeekBarManager.stopWork();
        // Only DRAWMASK has engine edits to revert; PENDINGMASK has only opened the bar.
        if (mCurrWork == WorkStatus.DRAWMASK) {
            cancelMask();
            setOperateEnable(true);
            if (!mIsFrameListShow) {
                ShowFrameListAnim(true);
            }
        } else if (mCurrWork == WorkStatus.PENDINGMASK) {
            backToSelectFrame();
            setOperateEnable(true);
            if (!mIsFrameListShow) {
                ShowFrameListAnim(true);
            }
        } else {
            mActivity.getMagicShotService().setExitMode(false);
            ret = false;
        }

        return ret;
    }

    /**
     * Returns to frame choice: clears the strip marks, restores the default bar, which drops the
     * undo history, and hides the arrow row and the hints.
     */
    private void backToSelectFrame() {
        mCurrWork = WorkStatus.SELETEFRAME;
        setItemActivated(null, -1);
        showDefaultActionbar();
        mDownArrowsView.setVisibility(View.GONE);
        mSelectDescriptionTextView.setVisibility(View.GONE);
        mManualDescriptionLayout.setVisibility(View.GONE);
    }

    ImageView mRestoreSelector, mEraserSelector;

    /**
     * Direction flags for convertDegreeBetweenAlgAndUI.
     */
    private final int FLAG_FROM_ALG_TO_UI = 0;
    private final int FLAG_FROM_UI_TO_ALG = 1;

    /**
     * The touch lock lets one action-bar control be pressed at a time; mCurTouchedId holds the id
     * of the pressed view, or 0 when none is pressed.
     */
    private boolean mIsTouchLocked = false;
    private int mCurTouchedId = 0;

    // lets only one button be touched at a time and swallows touches on disabled buttons
    private OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            // While another control is held, this touch is consumed so it cannot start a second
            // press.
            if (mIsTouchLocked && mCurTouchedId != v.getId()) {
                consumed = true;
                if ((mCurTouchedId == R.id.IB_UNDO_ERASER && !mUndoButton.isEnabled())
                        || (mCurTouchedId == R.id.IB_REDO_ERASER && !mRedoButton.isEnabled())) {
                    mIsTouchLocked = false;
                    mCurTouchedId = 0;
                    setOperateEnable(!mIsTouchLocked);
                }
                return consumed;
            }

            // ACTION_DOWN takes the lock and pauses image operations. A press on a disabled
            // control is consumed, so no click or long press follows.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mIsTouchLocked = true;
                mCurTouchedId = v.getId();
                setOperateEnable(!mIsTouchLocked);
                switch (v.getId()) {
                    case R.id.edit_layout:
                        if (!mEditImageView.isEnabled()) {
                            consumed = true;
                        }
                        break;
                    case R.id.DONE_LAYOUT:
                        if (!mTVDone.isEnabled()) {
                            consumed = true;
                        }
                        break;
                    case R.id.UNDO_LAYOUT:
                        if (!mUndoButton.isEnabled()) {
                            consumed = true;
                        }
                        break;
                    case R.id.REDO_LAYOUT:
                        if (!mRedoButton.isEnabled()) {
                            consumed = true;
                        }
                        break;
                    case R.id.PICMOTION_RESTORE_LAYOUT:
                        if (!mIBRestore.isEnabled()) {
                            consumed = true;
                        }
                        break;
                    case R.id.PICMOTION_BRUSH_ERASER_LAYOUT:
                        if (!mIBBrushEraser.isEnabled()) {
                            consumed = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Up or cancel releases the lock and re-enables image operations.
            if (MotionEvent.ACTION_UP == event.getAction()
                    || MotionEvent.ACTION_CANCEL == event.getAction()) {
                mIsTouchLocked = false;
                mCurTouchedId = 0;
                setOperateEnable(!mIsTouchLocked);
            }
            return consumed;
        }
    };

    /**
     * Places the object and blur buttons symmetrically, mirrored for Arabic layouts: 162 dp from
     * the edges and 104 dp wide in landscape, 88 dp and 76 dp in portrait. Example at density 2.0
     * in landscape: the margin is 324 px and the width is 104 * 2 + 0.5 = 208.5, which truncates
     * to 208.
     */
    private void updateBottomLayout(boolean isLandscape,float density){
        if (UtilsFunction.IsArabic()) {
            if (isLandscape) {
                RelativeLayout.LayoutParams param = (LayoutParams) mPicMotion_Obiect_Layout
                        .getLayoutParams();
                param.rightMargin = (int) (162 * density);
                param.width = (int) (104 * density + 0.5);
                mPicMotion_Obiect_Layout.setLayoutParams(param);
                RelativeLayout.LayoutParams param1 = (LayoutParams) mPicMotion_Motion_Blur_Layout
                        .getLayoutParams();
                param1.leftMargin = (int) (162 * density);
                param1.width = (int) (104 * density + 0.5);
                param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mPicMotion_Motion_Blur_Layout.setLayoutParams(param1);
            } else {
                RelativeLayout.LayoutParams param = (LayoutParams) mPicMotion_Obiect_Layout
                        .getLayoutParams();
                param.rightMargin = (int) (88 * density);
                param.width = (int) (76 * density + 0.5);
                mPicMotion_Obiect_Layout.setLayoutParams(param);
                RelativeLayout.LayoutParams param1 = (LayoutParams) mPicMotion_Motion_Blur_Layout
                        .getLayoutParams();
                param1.leftMargin = (int) (88 * density);
                param1.width = (int) (76 * density + 0.5);
                param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mPicMotion_Motion_Blur_Layout.setLayoutParams(param1);
            }
        } else {
            if (isLandscape) {
                RelativeLayout.LayoutParams param = (LayoutParams) mPicMotion_Obiect_Layout
                        .getLayoutParams();
                param.leftMargin = (int) (162 * density);
                param.width = (int) (104 * density + 0.5);
                mPicMotion_Obiect_Layout.setLayoutParams(param);
                RelativeLayout.LayoutParams param1 = (LayoutParams) mPicMotion_Motion_Blur_Layout
                        .getLayoutParams();
                param1.rightMargin = (int) (162 * density);
                param1.width = (int) (104 * density + 0.5);
                param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mPicMotion_Motion_Blur_Layout.setLayoutParams(param1);
            } else {
                RelativeLayout.LayoutParams param = (LayoutParams) mPicMotion_Obiect_Layout
                        .getLayoutParams();
                param.leftMargin = (int) (88 * density);
                param.width = (int) (76 * density + 0.5);
                mPicMotion_Obiect_Layout.setLayoutParams(param);
                RelativeLayout.LayoutParams param1 = (LayoutParams) mPicMotion_Motion_Blur_Layout
                        .getLayoutParams();
                param1.rightMargin = (int) (88 * density);
                param1.width = (int) (76 * density + 0.5);
                param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mPicMotion_Motion_Blur_Layout.setLayoutParams(param1);
            }
        }

    }
    /**
     * Passes zoom overscroll events from the image view and zoom listener to the bounce view.
     * Calls that need the image rectangle are skipped when the view returns none.
     */
    ShowBounceViewListener mBounceViewListener = new ShowBounceViewListener() {
        @Override
        public void startAllBounceView() {

            Rect imageRect = mImageView.getRectForBounceView();
            if (imageRect != null ) {
                mBounceView.startAllBounce( imageRect );
            }
        }

        @Override
        public void endAllBounceView( boolean bInvalidate ) {

            Rect imageRect = mImageView.getRectForBounceView();
            if (imageRect != null ) {
                mBounceView.endAllBounce( imageRect, bInvalidate );
            }
        }

        @Override
        public void startBounce( int direction ) {

            Rect imageRect = mImageView.getRectForBounceView();
            if (imageRect != null ) {
                mBounceView.startBounce( imageRect, direction );
            }
        }

        @Override
        public void endSingleBounce( int direction ) {

            Rect imageRect = mImageView.getRectForBounceView();
            if (imageRect != null ) {
                mBounceView.endSingleBounce( imageRect, direction );
            }
        }

        @Override
        public void actionDown( int x, int y ) {
            mBounceView.actionDown( x, y );
        }

        // Ending a touch also resets the image view's pan direction.
        @Override
        public void actionUp() {
            mBounceView.actionUp();
            mImageView.reSetDirection();
        }

        @Override
        public void resetDirection() {

            mImageView.reSetDirection();
        }

        @Override
        public void actionMove( int x, int y ) {
            mBounceView.actionMove( x, y );
        }

        @Override
        public boolean getIsTouching() {
            return mBounceView.getIsTouching();
        }

        @Override
        public void dealMinZoom() {
            mZoomListener.dealMinZoom();
        }
    };

    /**
     * Updates the bounce view size, any open help overlay, the label and gap visibility, talkback
     * text and button placement for the new orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        hidePopupToast();
        if (mBounceView != null) {
            mBounceView.updateScreenSize();
            mBounceView.reset();
        }

        if (mHelpView != null && mHelpView.isShown()) {
            mHelpView.updateHelpConfig(mHelpView.getHelpType(), newConfig);
        }

        boolean isLandScape = (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation);
        float density = mActivity.getResources().getDisplayMetrics().density;
        updateGapValue(isLandScape, density);
        switchTalkBackMode(isLandScape);

        if (mPicMotion_Obiect_Layout != null
                && mPicMotion_Motion_Blur_Layout != null) {
            updateBottomLayout(isLandScape, density);
        }
    }

    /**
     * Runs on the switch thread: it requests the auto result, then renders with mSelectIdx. The
     * holder's bitmap is returned whatever code applySelected gives, and the runnable treats only
     * null as failure.
     */
    private Bitmap ProcessCheckedFrame() {
        ReturnBitmap returnBitmap = new ReturnBitmap();
        int res = 0;
        if (mEngineJNI != null) {
            mEngineJNI.requestAutoResult();
            res = mEngineJNI.applySelected(mSelectIdx, returnBitmap);
        }

        ArcLog.i(tag, "getResultImageBySelect res:" + res);
        return returnBitmap.mBitmap;
    }

    /**
     * Loads the frame's mask by engine index into the view and makes it the undo baseline with
     * empty history. On failure the view and mShotMask are left unchanged.
     */
    private void putShotOnTop(int shotIndex) {
        ArcLog.d(tag, "putShotOnTop in ");
        ArcLog.d(tag, "getResultImageByMask in ");
        long start = System.currentTimeMillis();
        ReturnMask returnMask = new ReturnMask();
        int res = mEngineJNI.getObjectMask(shotIndex, returnMask);
        if (res != 0) {
            ArcLog.d(tag, "putShotOnTop getShotMask failed");
        } else {
            int width = returnMask.mWidth;
            int height = returnMask.mHeight;
            ArcLog.d(tag, "test size match grey width = " + width);
            ArcLog.d(tag, "test size match grey height = " + height);
            ArcLog.d(tag, "test size match Bitmap width = " + mLargeBitmap.getWidth());
            ArcLog.d(tag, "test size match Bitmap height = " + mLargeBitmap.getHeight());
            mShotMask = returnMask.mMask;
            if (mShotMask == null) {
                ArcLog.d(tag, "test size match mShotMask = null");
            } else {
                ArcLog.d(tag, "test size match mShotMask !!!!= null");
            }
            // A null mask is passed to the view as well; only the undo baseline skips it.
            mImageView.setMask(mShotMask);
            if (mUndoRedoManager != null && mShotMask != null) {
                mUndoRedoManager.setCurData(mShotMask, true);
                resetUndoRedo();
            }
            long end = System.currentTimeMillis();
            ArcLog.d(tag, "getResultImageByMask out cost = " + (end - start));
            ArcLog.d(tag, "putShotOnTop out ");
        }
    }

    /**
     * Empties the history and refreshes the buttons, so undo and redo start disabled from the new
     * baseline.
     */
    private void resetUndoRedo() {
        mUndoRedoManager.clear();
        checkUndoRedoState();
    }

    /**
     * Visibility snapshot taken by rememberVisibility and re-applied by restoreViewsVisibility.
     */
    int mVisibility_ANGLE_EDIT_IMG_Layout;
    int mVisibility_Blur_Layout;
    int mVisibility_ANGLE_IMG_Layout;
    int mVisibility_FramView;
    int mVisibility_Obiect_Layout;
    int mVisibility_ManualDescription;
    int mVisibility_mDownArrows;
    int mVisibility_Actionbar;
    int mVisibility_Motion_Blur_List_Layout;
    int mVisibility_Description;
    int mVisibility_EditMaskBar;
    int mVisibility_MotionBlurArea;
    int mVisibility_BottomLayout;

    /**
     * Saves visibility for restoreViewsVisibility; call it before hideAllViews, as switchAllViews
     * does.
     */
    public void rememberVisibility() {
        mVisibility_Actionbar = mActionBar.getVisibility();

        mVisibility_FramView = mFramViewLinearLayout.getVisibility();
        mVisibility_mDownArrows = mDownArrowsView.getVisibility();
        mVisibility_ManualDescription = mManualDescriptionLayout.getVisibility();
        mVisibility_Description = mDescriptionView.getVisibility();

        mVisibility_Obiect_Layout = mPicMotion_Obiect_Layout.getVisibility();

        mVisibility_Blur_Layout = mPicMotion_Motion_Blur_Layout.getVisibility();
        mVisibility_ANGLE_IMG_Layout = mPicMotion_Motion_Blur_ANGLE_IMG_Layout.getVisibility();
        mVisibility_Motion_Blur_List_Layout = mPicMotion_Motion_Blur_List_Layout.getVisibility();

        mVisibility_EditMaskBar = mEditMaskBar.getVisibility();
        mVisibility_MotionBlurArea = m_MotionBlurArea.getVisibility();
        mVisibility_BottomLayout = mPicMotionBottom_Layout.getVisibility();
    }

    /**
     * Hides every overlay for a clean view of the image and stops both hint texts from reappearing
     * through animations or tool taps.
     */
    public void hideAllViews() {
        mActionBar.setVisibility(View.GONE);

        mFramViewLinearLayout.setVisibility(View.GONE);
        mDownArrowsView.setVisibility(View.GONE);
        mManualDescriptionLayout.setVisibility(View.GONE);
        mDescriptionView.setVisibility(View.GONE);
        mSelectDescriptionTextView.setVisibility(View.GONE);


        mPicMotionBottom_Layout.setVisibility(View.GONE);

        mPicMotion_Obiect_Layout.setVisibility(View.GONE);
        mPicMotion_Motion_Blur_Layout.setVisibility(View.GONE);
        mPicMotion_Motion_Blur_ANGLE_IMG_Layout.setVisibility(View.GONE);
        mPicMotion_Motion_Blur_List_Layout.setVisibility(View.GONE);


        mEditMaskBar.setVisibility(View.GONE);
        m_MotionBlurArea.setVisibility(View.GONE);

        mbShowSelectDescription = false;
        mbShowEraserState = false;
    }

    /**
     * Re-allows both hints and clears the select hint text.
     */
    private void resetEditView() {
        mbShowSelectDescription = true;
        mbShowEraserState = true;
        showDescription(0);
    }

    /**
     * Re-applies the snapshot and re-allows the tool guide.
     */
    public void restoreViewsVisibility() {
        mActionBar.setVisibility(mVisibility_Actionbar);
        mFramViewLinearLayout.setVisibility(mVisibility_FramView);
        mDownArrowsView.setVisibility(mVisibility_mDownArrows);
        mManualDescriptionLayout.setVisibility(mVisibility_ManualDescription);

        mPicMotion_Obiect_Layout.setVisibility(mVisibility_Obiect_Layout);
        mPicMotion_Motion_Blur_Layout.setVisibility(mVisibility_Blur_Layout);
        mPicMotion_Motion_Blur_ANGLE_IMG_Layout.setVisibility(mVisibility_ANGLE_IMG_Layout);
        mPicMotion_Motion_Blur_List_Layout.setVisibility(mVisibility_Motion_Blur_List_Layout);

        mEditMaskBar.setVisibility(mVisibility_EditMaskBar);
        m_MotionBlurArea.setVisibility(mVisibility_MotionBlurArea);
        mPicMotionBottom_Layout.setVisibility(mVisibility_BottomLayout);

        // The guide stays hidden while painting even if it was visible when the snapshot was
        // taken.
        if( mCurrWork == WorkStatus.DRAWMASK) {
            mDescriptionView.setVisibility(View.GONE);
        }
        else {
            mDescriptionView.setVisibility(mVisibility_Description);
        }
        mbShowEraserState = true;
    }

    public void processSeekBarTouchEvent(MotionEvent event) {
        mSeekBarManager.processSeekBarTouchEvent(event);
    }

    public boolean isSeekBarManagerWorking() {
        return mSeekBarManager.isWorking();
    }

    boolean mbShowSelectDescription = true;

    /**
     * 0 or a negative id clears the hint text without hiding it; a real id shows the hint and
     * replays the flip-in.
     */
    private void showDescription(int resId) {
        if (resId <= 0) {
            mSelectDescriptionTextView.setText("");
        } else {
            mSelectDescriptionTextView.setVisibility(View.VISIBLE);
            mSelectDescriptionTextView.setText(resId);
            if (mAnimEraserState != null) {
                mAnimEraserState.start();
            }
        }
    }

    public boolean isActionBarShown() {
        return mActionBar.isShown();
    }

    boolean ViewsShow = true;

    /**
     * Toggles all overlays. Hiding snapshots them first; showing restores the snapshot, and in the
     * blur screen it also brings back the dial and hides the seek bar.
     */
    public void switchAllViews() {
        if (ViewsShow) {
            rememberVisibility();
            hideAllViews();
            ViewsShow = false;
        } else {
            restoreViewsVisibility();
            ViewsShow = true;
            if (mCurMode == WorkMode.PICMOTION_BLUR) {
                endAdjust();
                if (mSeekBarManager != null) {
                    mSeekBarManager.hideSeekBar();
                }
            }
        }
    }

    @Override
    public void doMotionBlur( int lDegree ) {
        int algDegree = convertDegreeBetweenAlgAndUI(lDegree, FLAG_FROM_UI_TO_ALG);
        ReturnBitmap result = new ReturnBitmap();
        mEngineJNI.updateBlurInfo(-1, algDegree, result);
        mLargeBitmap = result.mBitmap;
        updateImage(mLargeBitmap);

    }

    @Override
    public void getAngle( int lDegree ) {
        String strDegree = UtilsFunction.EnglishNumeberToArabic(lDegree);
        if (null == strDegree) {
            mBlurAngleTextView.setText("" + lDegree);
        } else {
            mBlurAngleTextView.setText("" + (strDegree));
        }
    }

    @Override
    public void startAdjust() {
        if (mPicMotion_Motion_Blur_ANGLE_IMG_Layout != null && m_MotionBlurWidget != null) {
            mPicMotion_Motion_Blur_ANGLE_IMG_Layout.setVisibility(View.GONE);
            m_MotionBlurWidget.setVisibility(View.GONE);
        }
    }

    @Override
    public void endAdjust() {
        if (mPicMotion_Motion_Blur_ANGLE_IMG_Layout != null && m_MotionBlurWidget != null) {
            mPicMotion_Motion_Blur_ANGLE_IMG_Layout.setVisibility(View.VISIBLE);
            m_MotionBlurWidget.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void processWithSeekBarValue( int value ) {
        ArcLog.i(tag, "processWithSeekBarValue : " + value);

        ProcessSeekBarTask task = new ProcessSeekBarTask();
        task.execute(value);
    }

    /**
     * Enters DRAWMASK even when the bar is disabled, but the tool changes only while
     * mDrawMaskButtonsEnable is set. The guide is shown at once only when the strip is hidden;
     * otherwise the strip's hide animation shows it.
     */
    private void restoreLayoutClicked() {
        mCurrWork = WorkStatus.DRAWMASK;
        if (mDrawMaskButtonsEnable) {
            switchRestoreAndEraserButtonFocus(false);
            mbShowEraserState = true;
            if (!mIsFrameListShow) {
                showDescription(R.string.new_mask_restore_guide);
            }
            mImageView.setPenValid();
        }
    }

    /**
     * Mirror of restoreLayoutClicked for the remove tool.
     */
    private void eraserLayoutClicked() {
        mCurrWork = WorkStatus.DRAWMASK;
        if (mDrawMaskButtonsEnable) {
            switchRestoreAndEraserButtonFocus(true);
            mbShowEraserState = true;
            if (!mIsFrameListShow) {
                showDescription(R.string.new_mask_remove_guide);
            }
            mImageView.setRubberValid();
        }
    }

    /**
     * Returns false so the view's normal key handling still runs after the tool is chosen.
     */
    private OnKeyListener mOnKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_ENTER){
                switch ( v.getId() ) {
                    case R.id.PICMOTION_IB_RESTORE_SELECTOR:
                        hidePopupToast();
                        restoreLayoutClicked();
                        break;
                    case R.id.PICMOTION_IB_BRUSH_ERASER_SELECTOR:
                        hidePopupToast();
                        eraserLayoutClicked();
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Reads angle and size from the engine into the stored fields; with no engine they keep their
     * old values.
     */
    private void getCurrentBlurInfo() {
        if (mEngineJNI != null) {
            ReturnBlurInfo blurInfo = new ReturnBlurInfo();
            mEngineJNI.getBlurInfo(blurInfo);
            mCurrentBlurDegree = blurInfo.mBlurDegree;
            mCurrentBlurSize = blurInfo.mBlurSize;
        }
    }

    /**
     * Syncs the dial and bar to the engine's current blur state.
     */
    public void updateCurrentBlurInfo() {
        getCurrentBlurInfo();
        if (m_MotionBlurWidget != null) {
            int uiDegree = convertDegreeBetweenAlgAndUI(mCurrentBlurDegree, FLAG_FROM_ALG_TO_UI);
            m_MotionBlurWidget.setCursorPosition(uiDegree);
        }

        if (mSeekBarManager != null) {
            // Example: an engine size of 45 puts the bar at 45 - 30 = 15.
            mSeekBarManager.setSeekBarValue(mCurrentBlurSize - BLUR_SIZE_ADJUST_INCREMENT);
        }
    }

    /**
     * Mirrors angles between engine and UI. At orientation 0 or 180 the result is (360 - d) % 360,
     * so 90 and 270 swap and 0 stays 0. Otherwise 90 is added first, so engine 0 shows as 270 and
     * engine 270 as 0. Each formula is its own inverse, so one formula serves both directions.
     */
    private int convertDegreeBetweenAlgAndUI(int degree, int flag) {
        int converted = -1;
        if (mOrientation == 0 || mOrientation == 180) {
            switch (flag) {
                case FLAG_FROM_ALG_TO_UI: {
                    converted = (360 - degree) % 360;
                    break;
                }
                case FLAG_FROM_UI_TO_ALG: {
                    converted = (360 - degree) % 360;
                    break;
                }
            }
        } else {
            switch (flag) {
                case FLAG_FROM_ALG_TO_UI: {
                    converted = (360 - (degree + 90) % 360) % 360;
                    break;
                }
                case FLAG_FROM_UI_TO_ALG: {
                    converted = (360 - (degree + 90) % 360) % 360;
                    break;
                }
            }
        }

        return converted;
    }

    /**
     * doInBackground runs on a worker thread and writes mLargeBitmap there; onPostExecute shows
     * the result on the UI thread.
     */
    class ProcessSeekBarTask extends AsyncTask<Integer, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground( Integer... params ) {
            ReturnBitmap result = new ReturnBitmap();
            // the value of Seekbar has a offset ,just add it
            mEngineJNI.updateBlurInfo(params[0] + BLUR_SIZE_ADJUST_INCREMENT, -1, result);
            mLargeBitmap = result.mBitmap;
            return mLargeBitmap;
        }

        @Override
        protected void onPostExecute( Bitmap result ) {
            updateImage(result);
            super.onPostExecute(result);
        }

    }

    /**
     * Pairs a rendered bitmap with its mask so both reach the main thread in one Message and are
     * installed together.
     */
    final class MotionMask {
        public byte[] mMask;
        public Bitmap mBitmap;

        public MotionMask(byte[] mask, Bitmap bitmap) {
            mMask = mask;
            mBitmap = bitmap;
        }
    }

    /**
     * Returns false when no help overlay has been created yet.
     */
    public boolean isHelpViewShown() {
        return mHelpView != null ? mHelpView.isShown() : false;
    }

    public void hideHelpView() {
        if(mHelpView != null) {
            mHelpView.hide();
        }
    }

    /**
     * Reads the application-wide talkback flag, which switchTalkBackMode checks before adding the
     * selected or disabled suffixes.
     */
    private boolean isTalkBackOn() {
        return MagicShotApplication.isTalkBackOn();
    }
}
