/*
 * Runs the manual editing screen for a drama shot. It shows a strip of candidate frame thumbnails
 * that the user checks to choose which frames the native action engine composites into the result.
 * It also has a mask mode, where one checked frame's object mask is loaded from the engine and
 * edited with restore and eraser tools under undo and redo. initManualModeUI must run first to
 * bind views and create the locks; initEditData then pulls thumbnails, selection flags and the
 * automatic result from the engine, and updateImageAndFrameListView shows them. Frame clicks
 * rewrite the engine selection flags and recompute the image on a background task, while Edit, a
 * grey-frame pick, and Done, Cancel or Back move mCurrWork between SELETEFRAME, PENDINGMASK and
 * DRAWMASK and swap the action bars. Saving runs on a worker thread holding a semaphore that
 * unInit also takes, so the engine is released only after any save or recompute has finished.
 */
package com.arcsoft.magicshotstudio.ui.drama;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.Drama;
import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.activity.BaseActivity;
import com.arcsoft.magicshotstudio.jni.drama.ActionEngine_JNI;
import com.arcsoft.magicshotstudio.service.MagicShotApplication;
import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.common.DialogCallBack;
import com.arcsoft.magicshotstudio.ui.common.ExitDialog;
import com.arcsoft.magicshotstudio.ui.common.OutlineTextView;
import com.arcsoft.magicshotstudio.ui.common.PopupToast;
import com.arcsoft.magicshotstudio.ui.common.ShareDialog;
import com.arcsoft.magicshotstudio.ui.common.TitleOutlineTextView;
import com.arcsoft.magicshotstudio.utils.APP_Constant.MAGICSHOT_FILE_TYPE;
import com.arcsoft.magicshotstudio.utils.ArcHoverPopupWindow;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.HoverUtils;
import com.arcsoft.magicshotstudio.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;

public class ManualAction {
    private String tag = ManualAction.class.getSimpleName() ;

    /**
     * Screen states: SELETEFRAME is the frame-checking view with the default bar, PENDINGMASK is
     * set when Edit opens the mask bar before any frame is picked, and DRAWMASK is set once a
     * checked frame is tapped in the grey list. onBackPressed, switchTalkBackMode and
     * restoreViewsVisibility branch on these; UNKNOWN is not assigned anywhere in this class.
     */
    enum WorkStatus {
        UNKNOWN, SELETEFRAME, DRAWMASK, PENDINGMASK
    };

    /**
     * Set to SELETEFRAME by initManualModeUI and backToSelectFrame, to PENDINGMASK by the Edit
     * click and to DRAWMASK by a grey-frame click.
     */
    WorkStatus mCurrWork;
    public WorkStatus getWorkStatus()
    {
        return mCurrWork;
    }

    private final boolean mbIsAnimationOpen = true;
    private BounceView mBounceView = null;
    private RelativeLayout mActionBar = null;
    private ImageView mBackArrowImageView = null;
    private RelativeLayout mDownArrowsView = null;
    private OutlineTextView mDescriptionView = null;
    private RelativeLayout mManualDescriptionLayout = null;

    private TextView mSaveTextView = null;
    private TextView mEditTextView = null;
    private TextView mBackTextView = null;
    private TextView mMenuTextView = null;

    /**
     * One zoom state object is handed to both the image view and its touch listener, so gestures
     * seen by the listener change what the view draws.
     */
    private ImageZoomState mZoomState = null;
    private SimpleImageZoomListener mZoomListener = null;

    private Drama mActivity = null;
    private ActionEngine_JNI mEngineJNI = null;

    /**
     * Single-permit lock held by ProcessCheckedTask around ProcessCheckedFrame and by unInit
     * around engine release, so the engine is not released while a selection is being applied.
     */
    private Semaphore mProcessLock = null;
    private final int MAX_SOUND_STREAM = 1;

    ImageView mDownArrowsButton = null;
    RelativeLayout mDownArrowsLayout = null;
    private UndoRedoManager mUndoRedoManager;
    Dialog mProgressDialog;

    // For manual edit
    int mOrientation = 0;
    private int mSrcImageWidth = 0;
    private int mSrcImageHeight = 0;
    private DisplayMetrics mDisplayMetrics = null;
    /**
     * Full-size result currently shown; replaced by fetchAutoResult, by the Done click through
     * ProcessCheckedFrame, by ProcessCheckedTask and by putShotOnTop.
     */
    private Bitmap mLargeBitmap = null;
    /**
     * Candidate thumbnails in engine order, as returned by getCandidateThumbs; initFrameList
     * rotates each one in place before wrapping it in FrameData.
     */
    private Bitmap[] mThumbnailBitmaps = null;
    /**
     * One byte per frame in engine order, 1 meaning the frame is included; filled by getSelected,
     * rewritten from the check boxes by ProcessCheckedFrame, and passed to applySelected.
     */
    private byte [] mSelectFlags = null;

    private ExitDialog mExitDialog = null;

    /**
     * True while the save button means Save, false after a gallery save when it means Share; also
     * decides whether leaving with edits asks through the exit dialog.
     */
    boolean mbIsSaveBtnOn = true;
    /**
     * Taken on the UI thread just before the save worker starts and released by the worker when it
     * ends; unInit takes it too, so the engine is not uninitialised in the middle of a save.
     */
    private Semaphore mSaveLock = null;
    /**
     * Volatile so writes from the UI thread are seen by any other thread that reads it through
     * getOperateEnable; cleared while a control is being touched and while the mask buttons are
     * disabled.
     */
    private volatile boolean mOperateEnable = true;

    /**
     * Landscape shows the Cancel and Done captions and the menu caption with its gap, while the
     * save, back and edit captions and gaps stay hidden; portrait hides all four captions and
     * gaps. Called at init and on every configuration change.
     */
    private void updateGapValue(boolean isLandScape, float mScreenDensity)
    {
        if (isLandScape)
        {
            mTVCancel.setVisibility(View.VISIBLE);
            mTVDone.setVisibility(View.VISIBLE);
            mBackTextView.setVisibility(View.GONE);
            mSaveTextView.setVisibility(View.GONE);
            mEditTextView.setVisibility(View.GONE);
            mMenuTextView.setVisibility(View.VISIBLE);

            mSaveLayoutGap3.setVisibility(View.GONE);
            mBackLayoutGap3.setVisibility(View.GONE);
            mEditLayoutGap3.setVisibility(View.GONE);
            mMenuLayoutGap3.setVisibility(View.VISIBLE);
        }
        else
        {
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

    // For default actionbar
    private RelativeLayout mDefaultActionBar = null;

    /**
     * Binds the default bar's buttons to the shared click, long-click and touch listeners and
     * creates the frame adapter and an empty frame list. It needs mActivity, so it runs from
     * initManualModeUI after the activity is stored.
     */
    public void initDefaultActionbarUI() {
        mDefaultActionBar = (RelativeLayout)mActivity.findViewById(R.id.common_headbar_layout);
        mTitleTextView = (TitleOutlineTextView) mDefaultActionBar.findViewById(R.id.drama_title_textview);
        mTitleTextView.setText(R.string.drama_shot);
        
        mSaveLayout = (RelativeLayout)mActivity.findViewById(R.id.save_layout);
        mEditLayout = (RelativeLayout)mActivity.findViewById(R.id.edit_layout);
        HoverUtils.setHovering(mActivity, mEditLayout);
        HoverUtils.setHovering(mActivity, mSaveLayout);
        mBackLayout = (RelativeLayout)mActivity.findViewById(R.id.cancel_layout);
        HoverUtils.setHovering(mActivity, mBackLayout);
        mMenuLayout = (RelativeLayout)mActivity.findViewById(R.id.menu_layout);
        mBackArrowLayout = (RelativeLayout)mActivity.findViewById(R.id.back_arrow_Layout);

        mBackArrowLayout.setContentDescription(mActivity.getString(R.string.drama_shot));
        // When the screen was not opened from the gallery the back arrow is not a button: its
        // background is cleared here, and further down its image is hidden, its listeners are
        // removed and the title is pulled left.
        if (!MagicShotService.getSingleInstance().isStartFromGallery()) {
            mBackArrowLayout.setBackground(null);
        }

        mBackArrowLayout.requestFocus();

        mEditImageView = (ImageView)mActivity.findViewById(R.id.edit_imageview);

        mSaveImageView = (ImageView)mActivity.findViewById(R.id.ImageView_save);
        mBackImageView = (ImageView)mActivity.findViewById(R.id.ImageView_cancel);
        mMenuImageView = (ImageView)mActivity.findViewById(R.id.ImageView_menu);
        mBackArrowImageView = (ImageView)mActivity.findViewById(R.id.ImageView_back_arrow_view);

        mSaveTextView = (TextView)mActivity.findViewById(R.id.textview_save);
        mEditTextView = (TextView)mActivity.findViewById(R.id.textview_edit);
        mBackTextView = (TextView)mActivity.findViewById(R.id.textview_back);
        mMenuTextView = (TextView)mActivity.findViewById(R.id.textview_menu);

        mSaveLayoutGap3 = mActivity.findViewById(R.id.save_layout_gap_3);
        mBackLayoutGap3 = mActivity.findViewById(R.id.back_layout_gap_3);
        mEditLayoutGap3 = mActivity.findViewById(R.id.edit_layout_gap_3);
        mMenuLayoutGap3 = mActivity.findViewById(R.id.menu_layout_gap_3);

        mShareDialog = new ShareDialog(mActivity);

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

        MagicShotService mService = MagicShotService.getSingleInstance();

        if (mService.isStartFromGallery()) {
            mBackArrowImageView.setVisibility(View.VISIBLE);
        } else {
            mBackArrowImageView.setVisibility(View.GONE);
            mBackArrowLayout.setOnClickListener(null);
            mBackArrowLayout.setOnLongClickListener(null);
            mBackArrowLayout.setOnTouchListener(null);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitleTextView.getLayoutParams();
            Resources resources = mActivity.getResources();
            final float mScreenDensity = resources.getDisplayMetrics().density;
            // 14 dp converted to pixels and rounded by adding 0.5 before truncating; at density
            // 2.75 this gives 38.5 + 0.5 = 39.0, so 39 px.
            params.leftMargin = (int) (14 * mScreenDensity + 0.5);
            mTitleTextView.setLayoutParams(params);
        }

        // Edit starts enabled; checkEditable disables it later if no frame ends up checked.
        setEditEnable();
        mEditLayout.setVisibility(View.VISIBLE);
        
        // The frame list created here is replaced by initFrameList when initEditData runs.
        mAdapter = new FrameAdapter(mActivity);
        mFrameList = new ArrayList<FrameData>();
    }

    public void showTopActionBar() {
        if (mDefaultActionBar != null) {
            mDefaultActionBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the mask-mode bar: Cancel, Done, Restore, Eraser, Undo and Redo all share the same
     * listeners as the default bar. The edit mask bar starts fully transparent and is made opaque
     * by the Edit click.
     */
    public void initDrawMaskActionbarUI() {
        mMaskActionBar = (RelativeLayout)mActivity.findViewById(R.id.actionbar_brush_eraser_layout);
        mEditMaskBar = (RelativeLayout)mActivity.findViewById(R.id.drama_edit_bar_layout);
        mEditMaskBar.setAlpha(0f);

        mCancelLayout = (RelativeLayout)mActivity.findViewById(R.id.CANCEL_LAYOUT);
        mRestoreLayout = (RelativeLayout)mActivity.findViewById(R.id.DRAMA_RESTORE_LAYOUT);
        HoverUtils.setHovering(mActivity, mRestoreLayout);
        mBrushEraserLayout = (RelativeLayout)mActivity.findViewById(R.id.DRAMA_BRUSH_ERASER_LAYOUT);
        HoverUtils.setHovering(mActivity, mBrushEraserLayout);
        mDoneLayout = (RelativeLayout)mActivity.findViewById(R.id.DONE_LAYOUT);
        mUndoLayout = (RelativeLayout)mActivity.findViewById(R.id.UNDO_LAYOUT);
        HoverUtils.setHovering(mActivity, mUndoLayout);
        mRedoLayout = (RelativeLayout)mActivity.findViewById(R.id.REDO_LAYOUT);
        HoverUtils.setHovering(mActivity, mRedoLayout);

        mUndoButton = (ImageView)mActivity.findViewById(R.id.IB_UNDO_ERASER);
        mRedoButton = (ImageView)mActivity.findViewById(R.id.IB_REDO_ERASER);

        mRestoreSelector = (ImageView)mActivity.findViewById(R.id.DRAMA_IB_RESTORE_SELECTOR);
        mEraserSelector = (ImageView)mActivity.findViewById(R.id.DRAMA_IB_BRUSH_ERASER_SELECTOR);
        mRestoreSelector.setOnKeyListener(mOnKeyListener);
        mEraserSelector.setOnKeyListener(mOnKeyListener);

        mIBBrushEraser = (ImageView)mActivity.findViewById(R.id.DRAMA_IB_BRUSH_ERASER);
        mIBRestore = (ImageView)mActivity.findViewById(R.id.DRAMA_IB_RESTORE);

        mTVCancel = (TitleOutlineTextView)mActivity.findViewById(R.id.TV_CANCEL);
        mTVDone = (TitleOutlineTextView)mActivity.findViewById(R.id.TV_DONE);

        // Captions of the cancel/done buttons are shown in upper case
        String cancel = String.valueOf(mTVCancel.getText());
        cancel = cancel.toUpperCase();
        String done = String.valueOf(mTVDone.getText());
        done = done.toUpperCase();
        mTVCancel.setText(cancel);
        mTVDone.setText(done);

        // Initial tool state: the eraser button shows its unselected background, mBrushEraser
        // records the restore tool, and the image view is put in rubber mode. PutShotTop later
        // reselects the tool from mBrushEraser when a frame is opened.
        mIBBrushEraser.setBackgroundResource(R.drawable.eraser_button);
        mBrushEraser = R.drawable.drama_brush_button;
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
        // Undo and Redo stay disabled until saveOperate records a stroke and checkUndoRedoState
        // enables them.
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

        // Adapter and list for the grey strip shown in mask mode, which holds only the checked
        // frames.
        mCheckedAdapter = new FrameAdapter_CheckedFrame(mActivity);
        mCheckedFrameList = new ArrayList<FrameData>();
    }

    /**
     * Entry point that must run before any other method here. diplaySize[0] and diplaySize[1] are
     * the source width and height, used later by fetchCandidate to choose landscape or portrait
     * thumbnail sizes; ori is the rotation applied to the image view, to each thumbnail and to the
     * saved file's media record.
     */
    public void initManualModeUI(Activity context, int[] diplaySize,
                                 String savePath, int ori, ActionEngine_JNI engine) {
        // Both semaphores are created here, so saveResultFile, ProcessCheckedTask and unInit can
        // only be used after this method.
        mSaveLock = new Semaphore(1);
        mCurrWork = WorkStatus.SELETEFRAME;
        mActivity = (Drama) context;

        mProcessLock = new Semaphore(1);

        mOrientation = ori;
        mSavePath = savePath;

        mImageView = (PicImageView) mActivity.findViewById(R.id.imageview);
        mImageView.setManual(this);

        mFramViewLinearLayout = mActivity.findViewById(R.id.frame_lineraLayout);

        mFrameView = (FrameListView) mActivity.findViewById(R.id.frameviewP);

        mSrcImageWidth = diplaySize[0];
        mSrcImageHeight = diplaySize[1];

        mFrameView.setVisibility(View.VISIBLE);
        mBounceView = (BounceView) mActivity.findViewById(R.id.over_scroll);
        if (mBounceView != null) {
            mBounceView.init();
            mBounceView.updateScreenSize();
            mBounceView.reset();
        }

        mDownArrowsView = (RelativeLayout) mActivity
                .findViewById(R.id.description_select_frame);
        mDescriptionView = (OutlineTextView) mActivity
                .findViewById(R.id.manual_description_operation_mask_textview);
        mManualDescriptionLayout = (RelativeLayout) mActivity
                .findViewById(R.id.manual_description_operation_mask_layout);
        mSelectDescriptionTextView = (OutlineTextView) mActivity
                .findViewById(R.id.text_view_description_select_frame);

        mDownArrowsButton = (ImageView) mActivity.findViewById(R.id.down_arrows);

        mDownArrowsLayout = (RelativeLayout) mActivity.findViewById(R.id.down_arrows_layout);
        mDownArrowsLayout.setOnClickListener(mArrowClickLis);
        // Zoom state shared by the image view and its zoom listener
        mZoomState = new ImageZoomState();
        mZoomListener = new SimpleImageZoomListener();
        mZoomListener.setZoomState(mZoomState);

        // The bounce listener is given to both the image view and the zoom listener, so either can
        // drive the edge bounce drawn by mBounceView.
        mImageView.setShowBounceViewListener(mBounceViewListener);
        // Set the zoomstate for zoom image
        mImageView.setRotateDegress(mOrientation);
        mImageView.setImageZoomState(mZoomState);
        mImageView.setOnTouchListener(mZoomListener);
        // Starts in frame-selection zoom behaviour; changeMode flips this when mask mode is
        // entered or left.
        mZoomListener.setmIsMunualMode(false);
        mZoomListener.setShowBounceViewListener(mBounceViewListener);
        initSound();

        mEngineJNI = engine;

        mActionBar = (RelativeLayout)mActivity.findViewById(R.id.actionbar_Relativelayout);
        // The default bar must be bound before the mask bar, and both before updateGapValue and
        // switchTalkBackMode, because those two read views from both bars.
        initDefaultActionbarUI();
        initDrawMaskActionbarUI();

        Configuration configuration = mActivity.getResources().getConfiguration();
        final boolean isLandScape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Resources resources = mActivity.getResources();
        final float mScreenDensity = resources.getDisplayMetrics().density;
        updateGapValue(isLandScape, mScreenDensity);
        switchTalkBackMode(isLandScape);

        // initAnimation reads the frame strip's height, which is only known after layout. The
        // listener stays registered, so the animators are rebuilt with the current height on every
        // global layout.
        ViewTreeObserver vto = mFrameView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initAnimation();
            }
        });
        inflateRollWaitingView();

        //Register Exit Dialog
        mExitDialog = mActivity.getExitDialog();
        DialogCallBack dialogCallBack = new DialogCallBack(mOnExitDialogClickListener);
        mExitDialog.setBtnOnClick(dialogCallBack);
    }

    public boolean isSelectFrameView()
    {
        return (getWorkStatus() == WorkStatus.SELETEFRAME);
    }

    public boolean isSaveState()
    {
        return mbIsSaveBtnOn;
    }
    /**
     * Hands the bitmap to the image view as the result image, switches the view to show it, resets
     * the view's mask and forces a redraw.
     */
    public void updateImage(Bitmap src) {
        mImageView.updateResultImage(src);
        mImageView.setImageIndex(PicImageView.SHOW_RESULT_BITMAP);
        mImageView.initMask();
        mImageView.invalidate();
    }

    /**
     * Disables the Edit button and its long-press label; setEditEnable reverses both.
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

    public void setOperateEnable(boolean enable) {
        mOperateEnable = enable;
    }

    public boolean getOperateEnable() {
        return mOperateEnable;
    }

    // For framelist
    PicImageView mImageView = null;

    View mFramViewLinearLayout = null;

    private View  mSaveLayoutGap3 = null;
    private View  mEditLayoutGap3 = null;
    private View  mBackLayoutGap3 = null;
    private View  mMenuLayoutGap3 = null;

    private OutlineTextView mSelectDescriptionTextView = null;

    /**
     * Whether the frame strip is currently shown. It is updated by ShowFrameListAnim even when the
     * animators do not exist yet, and it decides whether tool guides are shown at once or after
     * the strip hides.
     */
    boolean mIsFrameListShow = true;

    /**
     * Flip-in animation of the description text, rotating it from 90 to 0 degrees about the X
     * axis, replayed by showDescription for each non-empty hint.
     */
    Animator mAnimEraserState = null;
    Animator mEditMaskBarShowAnim = null;
    Animator mEditMaskBarUnShowAnim = null;

    AnimatorSet mEidtUnShowFrameList;
    AnimatorSet mEidtShowFrameList;

    /* For manual mask */
    RelativeLayout mMaskActionBar;
    RelativeLayout mEditMaskBar;
    RelativeLayout mCancelLayout;
    RelativeLayout mRestoreLayout;
    RelativeLayout mBrushEraserLayout;
    RelativeLayout mDoneLayout;
    RelativeLayout mUndoLayout;
    RelativeLayout mRedoLayout;

    ImageView mUndoButton;
    ImageView mRedoButton;

    ImageView mRestoreSelector;
    ImageView mEraserSelector;

    ImageView mIBBrushEraser;
    ImageView mIBRestore;

    TitleOutlineTextView mTVCancel;
    TitleOutlineTextView mTVDone;

    private ImageView mEditImageView;
    private ImageView mSaveImageView;
    private ImageView mBackImageView;
    private ImageView mMenuImageView;

    private RelativeLayout mEditLayout;
    private RelativeLayout mSaveLayout;
    private RelativeLayout mBackLayout;
    private RelativeLayout mMenuLayout;
    private RelativeLayout mBackArrowLayout;
    private TitleOutlineTextView mTitleTextView;
    ShareDialog mShareDialog = null;
    String mSavePath;
    /**
     * Long press shows a label for the pressed control; popUpToast always returns true, so the
     * long press is consumed and no click follows it.
     */
    View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return popUpToast(v);
        }
    };

    /**
     * The arrow under the strip toggles the strip, hiding any open label first.
     */
    private View.OnClickListener mArrowClickLis = new View.OnClickListener() {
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
     * Builds the strip show and hide animator sets using the strip's measured height as the slide
     * distance, with a fallback of 110 px when the layout is missing. With a 240 px strip, showing
     * slides the arrow and the strip from 240 to 0 while the hint fades in and the arrow turns
     * from 0 to 180 degrees.
     */
    public void initAnimation() {
        float move_len = 110;

        if (mFramViewLinearLayout != null) {
            move_len = mFramViewLinearLayout.getHeight();
        }

        mEditMaskBarShowAnim =
                ObjectAnimator.ofFloat(mEditMaskBar, "alpha", 0, 1);
        mEditMaskBarUnShowAnim =
                ObjectAnimator.ofFloat(mEditMaskBar, "alpha", 1, 0);

        mEidtShowFrameList = new AnimatorSet();
        Animator upArrowMove = ObjectAnimator.ofFloat(mDownArrowsView,
                "translationY", move_len, 0);
        Animator upArrowRotate = ObjectAnimator.ofFloat(mDownArrowsButton,
                "rotation", 0, 180);
        Animator upFrameListMove = ObjectAnimator.ofFloat(mFramViewLinearLayout, "translationY",
                move_len, 0);
        Animator downText = ObjectAnimator.ofFloat(mSelectDescriptionTextView, "alpha", 0, 1);
        mEidtShowFrameList.play(upArrowMove).with(upFrameListMove).with(downText)
                .with(upArrowRotate);

        // Hiding turns the arrow from 180 to 360 degrees rather than back to 0, so it keeps
        // rotating the same way and ends at the same visual angle it started from.
        mEidtUnShowFrameList = new AnimatorSet();
        Animator downArrowMove = ObjectAnimator.ofFloat(mDownArrowsView,
                "translationY", 0, move_len);
        Animator downArrowRotate = ObjectAnimator.ofFloat(mDownArrowsButton,
                "rotation", 180, 360);

        Animator downFrameListMove = ObjectAnimator.ofFloat(mFramViewLinearLayout, "translationY", 0,
                move_len);
        Animator upText = ObjectAnimator.ofFloat(mSelectDescriptionTextView, "alpha", 1, 0);

        mEidtUnShowFrameList.play(downArrowMove).with(downFrameListMove).with(upText)
                .with(downArrowRotate);

        // The hint text is faded out with the strip, so its end listener puts the alpha back to 1
        // and reuses the same view for the tool guide.
        upText.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The guide chosen is remove when the eraser is selected and restore otherwise, 0
                // (blank text) while the mask buttons are disabled, and it is shown only while
                // mbShowEraserState allows it.
                mSelectDescriptionTextView.setAlpha(1f);
                int res = 0;
                if (mEraserState) {
                    res = R.string.new_mask_remove_guide;
                } else {
                    res = R.string.new_mask_restore_guide;
                }
                if (!mDrawMaskButtonsEnable) {
                    res = 0;
                }
                if (mbShowEraserState) {
                    showDescription(res);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mAnimEraserState =
                ObjectAnimator.ofFloat(mSelectDescriptionTextView, "rotationX", 90, 0);
    }

    /**
     * Drops the animator sets and their listeners at teardown; it assumes initAnimation has
     * already run at least once.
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
     * The opposite set is ended before the requested one starts, so the two never animate the same
     * translation at once. Showing also makes the strip visible; hiding only slides it away and
     * leaves its visibility unchanged.
     */
    private void ShowFrameListAnim(boolean bshow) {
        if (bshow) {
            mSelectDescriptionTextView.setVisibility(View.VISIBLE);
            // The edit hint is shown only while mbShowSelectDescription allows it; otherwise the
            // hint text is cleared.
            showDescription(mbShowSelectDescription ? R.string.edit_object : 0);
            if (mDownArrowsLayout != null) {
                mDownArrowsLayout.setContentDescription(mActivity.getResources().getString(
                        R.string.hide_shot));
            }
            if (mEidtShowFrameList != null) {
                mEidtUnShowFrameList.end();
                mEidtShowFrameList.start();
            }
            mFramViewLinearLayout.setVisibility(View.VISIBLE);
        } else {
            if (mDownArrowsLayout != null) {
                mDownArrowsLayout.setContentDescription(mActivity.getResources().getString(
                        R.string.show_shot));
            }
            if (mEidtUnShowFrameList != null) {
                mEidtShowFrameList.end();
                mEidtUnShowFrameList.start();
            }
        }
        mIsFrameListShow = bshow;
    }

    /**
     * Gate checked first by mOnClickListener; the non-gallery save sets it false so taps during
     * save and exit are ignored.
     */
    private boolean mBtnClickEnable = true;
    public void setBtnClickEnable(boolean b) {
        mBtnClickEnable = b;
    }

    public boolean isBtnClickEnable() {
        return mBtnClickEnable;
    }

    /**
     * One handler for every bar button, chosen by view id; all of it is skipped while button
     * clicks are disabled.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isBtnClickEnable() == false) {
                return;
            }

            switch (v.getId()) {
                // The back arrow marks the service as exiting. It asks through the exit dialog
                // only when the button is still in Save state and the user has edited; otherwise
                // it finishes at once.
                case R.id.back_arrow_Layout: {
                    hidePopupToast();
                    mActivity.getMagicShotService().setExitMode(true);
                    if ((mbIsSaveBtnOn) && (mActivity.isUserEdit())) {
                        mExitDialog.show();
                    } else {
                        mActivity.finish();
                    }
                }
                break;
                // Cancel follows the same rule as the back arrow, but clears the service's exit
                // mode before finishing directly.
                case R.id.cancel_layout: {
                    hidePopupToast();
                    if ((mbIsSaveBtnOn) && (mActivity.isUserEdit())) {
                        mExitDialog.show();
                    } else {
                        mActivity.getMagicShotService().setExitMode(false);
                        exitWidthoutSave();
                    }
                }
                break;
                // From the gallery, Save writes the file, stays on screen and turns the button
                // into Share, so a second press shares mSavePath. Otherwise it blocks further
                // clicks, saves, leaves the activity and then posts the save toast.
                case R.id.save_layout: {
                    hidePopupToast();
                    ArcLog.i(tag, "press save button");
                    MagicShotService service = MagicShotService.getSingleInstance();
                    if (service.isStartFromGallery()) {
                        if (mbIsSaveBtnOn) {
                            // saveResultFile returns true once the save thread has been started,
                            // so the toast reports a save in progress rather than a finished file.
                            boolean success = saveResultFile();
                            if (success) {
                                mActivity.getHandler()
                                        .obtainMessage(BaseActivity.MSG_SHOW_SAVE_TOAST).sendToTarget();
                            }
                            // The button turns into Share whether or not a new save was started,
                            // for example when a save was already running.
                            changeSaveBtnState(false);
                        } else {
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
                        boolean success = saveResult();
                        mActivity.exitActivity();
                        if (success) {
                            mActivity.getHandler().obtainMessage(BaseActivity.MSG_SHOW_SAVE_TOAST).sendToTarget();
                        }

                    }
                }
                break;
                // Edit works only while some frame is checked. It enters PENDINGMASK, swaps in the
                // mask bar with the grey strip of checked frames, resets both tool buttons to
                // unselected, shows the strip, makes the mask bar opaque, since it started at
                // alpha 0, and finishes any running default-bar slide.
                case R.id.edit_layout: {
                    hidePopupToast();
                    if (mEditImageView.isEnabled()) {
                        mCurrWork = WorkStatus.PENDINGMASK;
                        showMaskActionbar();
                        if (mDownArrowsView != null) {
                            mDownArrowsView.setVisibility(View.VISIBLE);
                        }
                        mIBRestore.setBackgroundResource(R.drawable.drama_brush_button);
                        mIBBrushEraser.setBackgroundResource(R.drawable.eraser_button);
                        setOperateEnable(true);

                        boolean isLandSpace = mActivity.getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_LANDSCAPE ? true : false;
                        switchTalkBackMode(isLandSpace);
                        ShowFrameListAnim(true);
                        mEditMaskBar.setAlpha(1f);
                        showActionBar();
                    }
                }
                break;
                case R.id.CANCEL_LAYOUT: {
                    // The mask buttons are disabled before anything else, so the strip's end
                    // listener cannot show a tool guide while the screen returns to frame
                    // selection; the engine then discards the mask edit.
                    mDrawMaskButtonsEnable = false;
                    cancelMask();
                    setOperateEnable(true);
                    ShowFrameListAnim(true);
                    resetEditView();
                }
                break;
                case R.id.DONE_LAYOUT: {
                    // Done acts only after a frame has been picked. The engine commits the mask
                    // edit, then the result is rebuilt from the current check boxes, the screen
                    // returns to frame selection and the save button goes back to Save.
                    if (mDrawMaskButtonsEnable) {
                        mDrawMaskButtonsEnable = false;
                        ActionEngine_JNI.ReturnBitmap retBitmap = new ActionEngine_JNI.ReturnBitmap();
                        int result = mEngineJNI.confirmEdit(retBitmap);
                        ArcLog.i(tag, "EditDone result : " + result);
                        mLargeBitmap = ProcessCheckedFrame();
                        updateImage(mLargeBitmap);
                        backToSelectFrame();
                        ShowFrameListAnim(true);
                        resetEditView();
                        changeSaveBtnState(true);
                        mActivity.setUserEditFlag();
                    }
                }
                break;
                case R.id.UNDO_LAYOUT: {
                    // Undo and Redo share one timestamp, so either one is ignored within 400 ms of
                    // the last accepted undo or redo; a tap at 1000 ms is accepted, one at 1300 ms
                    // is ignored, and one at 1450 ms is accepted.
                    if ((System.currentTimeMillis() - mUnRedoLockedTime) > 400 &&
                            mUndoButton.isEnabled()) {
                        mUnRedoLockedTime = System.currentTimeMillis();
                        undo();
                    }
                }
                break;
                case R.id.REDO_LAYOUT: {
                    if ((System.currentTimeMillis() - mUnRedoLockedTime) > 400 &&
                            mRedoButton.isEnabled()) {
                        mUnRedoLockedTime = System.currentTimeMillis();
                        redo();
                    }
                }
                break;
                // Selects the restore tool. Its guide is shown at once only when the strip is
                // hidden; when the strip is visible, the guide appears after the strip's hide
                // animation through the end listener.
                case R.id.DRAMA_RESTORE_LAYOUT: {
                    if (mDrawMaskButtonsEnable) {
                        switchRestoreAndEraserButtonFocus(false);
                        mbShowEraserState = true;
                        if (!mIsFrameListShow) {
                            showDescription(R.string.new_mask_restore_guide);
                        }

                    }
                }
                break;
                case R.id.DRAMA_BRUSH_ERASER_LAYOUT:
                    if (mDrawMaskButtonsEnable) {
                        switchRestoreAndEraserButtonFocus(true);
                        mbShowEraserState = true;
                        if (!mIsFrameListShow) {
                            showDescription(R.string.new_mask_remove_guide);
                        }
                    }
                    break;
                default:
                    break;
            }
            ArcLog.i(tag, "onClick out ");
        }
    };

    /**
     * Positive saves and then leaves, negative leaves without saving, and neutral closes the
     * dialog, clears the service's exit mode and stays on screen.
     */
    DialogCallBack.OnCallBackListener mOnExitDialogClickListener = new DialogCallBack.OnCallBackListener() {
        @Override
        public void onClick(int buttonId) {
            boolean success = true;
            switch (buttonId) {
                case DialogInterface.BUTTON_POSITIVE: {
                    if (mExitDialog != null) {
                        mExitDialog.dismiss();
                    }

                    // The save is started before the activity exits; the toast is posted only if
                    // saveResultFile started a save.
                    success = saveResult();
                    mActivity.exitActivity();
                    if (success) {
                        mActivity.getHandler().obtainMessage(BaseActivity.MSG_SHOW_SAVE_TOAST).sendToTarget();
                    }
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                    if (mExitDialog != null) {
                        mExitDialog.dismiss();
                    }
                    exitWidthoutSave();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    if (mExitDialog != null) {
                        mExitDialog.dismiss();
                    }
                    mActivity.getMagicShotService().setExitMode(false);
                    break;
                default:
                    break;
            }
        }
    };

    private void exitWidthoutSave()
    {
        hidePopupToast();
        mActivity.finish();
    }
    /**
     * True only between a grey-frame pick, through PutShotTop, and Done, Cancel or Back; it gates
     * Done, Restore and Eraser and the tool guides.
     */
    private boolean mDrawMaskButtonsEnable = false;
    /**
     * Enters mask mode: changeMode(true) also creates a fresh undo manager. Restore, Eraser and
     * Done stay disabled until a frame is picked, and the strip switches to the grey list of
     * checked frames with its own click listener.
     */
    private void showMaskActionbar() {
        changeMode(true);
        mIBBrushEraser.setBackgroundResource(R.drawable.eraser_button);
        mBrushEraser = R.drawable.drama_brush_button;
        mImageView.setRubberValid();

        enableMaskbar(false);

        mCheckedAdapter.setFrameList(mCheckedFrameList);
        mFrameView.setAdapter(mCheckedAdapter);
        mFrameView.setOnItemClickListener(mGreyFramebarOnItemClickListener);
    }

    /**
     * Leaves mask mode and puts the full frame list and its check-toggle listener back on the
     * strip.
     */
    private void showDefaultActionbar() {
        changeMode(false);
        mFrameView.setOnItemClickListener(mOnItemClickListener);
        mFrameView.setAdapter(mAdapter);
    }

    /**
     * Turns Done, Restore and Eraser and their long-press labels on or off, recolours the Done
     * caption, and makes image operations follow the same flag.
     */
    private void enableMaskbar(boolean enabled) {

        mDrawMaskButtonsEnable = enabled;
        mDoneLayout.setLongClickable(enabled);
        mRestoreLayout.setLongClickable(enabled);
        mBrushEraserLayout.setLongClickable(enabled);

        mIBRestore.setEnabled(enabled);
        mIBBrushEraser.setEnabled(enabled);
        mTVDone.setEnabled(enabled);
        mDoneLayout.setEnabled(enabled);

        int color = mActivity.getResources().getColor(R.color.cancel_done_enable_color);
        int disableColor = mActivity.getResources().getColor(R.color.cancel_done_disable_color);
        mTVDone.setTextColor(enabled ? color : disableColor);
        setOperateEnable(enabled);
    }

    /**
     * Rebuilds the spoken descriptions of the bar buttons. The disabled, selected and not-selected
     * suffixes are added only while TalkBack is on. Edit is refreshed only in SELETEFRAME, and the
     * selected tool is taken from mBrushEraser, where the brush value means restore is selected.
     */
    private void switchTalkBackMode(boolean isLandScape) {
        Resources res = mActivity.getResources();
        String edit = res.getString(R.string.text_edit);
        String disabled = res.getString(R.string.text_disabled);
        String notSelected = res.getString(R.string.text_not_selected);
        String selected = res.getString(R.string.text_selected);
        String szCancel = res.getString(R.string.text_cancel);
        String szRestore = res.getString(R.string.text_restore);
        String szEraser = res.getString(R.string.text_remove);
        String szDone = res.getString(R.string.text_done);
        String undo = res.getString(R.string.text_undo);
        String redo = res.getString(R.string.text_redo);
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
        Log.e("dds", "mDrawMaskButtonsEnable =" + mDrawMaskButtonsEnable);
        if (mDrawMaskButtonsEnable) {

            mCancelLayout.setContentDescription(szCancel);
            mDoneLayout.setContentDescription(szDone);
            Log.e("dds", "mBrushEraser =" + mBrushEraser);
            if (mBrushEraser == R.drawable.drama_brush_button) {
                Log.e("dds", "mBrushEraser = brush_button");
                if (isTalkBackOn()) {
                    mRestoreLayout.setContentDescription(szRestore + selected);
                    mBrushEraserLayout.setContentDescription(szEraser + notSelected);
                } else {
                    mRestoreLayout.setContentDescription(szRestore);
                    mBrushEraserLayout.setContentDescription(szEraser);
                }
            } else {
                Log.e("dds", "mBrushEraser = erase_button");
                if (isTalkBackOn()) {
                    mBrushEraserLayout.setContentDescription(szEraser + selected);
                    mRestoreLayout.setContentDescription(szRestore + notSelected);
                } else {
                    mBrushEraserLayout.setContentDescription(szEraser);
                    mRestoreLayout.setContentDescription(szRestore);
                }
            }
        } else {
            Log.e("dds", "mRestoreLayout mBrushEraserLayout mDoneLayout disable");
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
     * The engine's cancelEdit returns the image from before the mask edit, which is shown only
     * when it reports 0; the screen returns to frame selection either way.
     */
    private void cancelMask() {
        ActionEngine_JNI.ReturnBitmap retBitmap = new ActionEngine_JNI.ReturnBitmap();
        int res = mEngineJNI.cancelEdit(retBitmap);
        if (res == 0) {
            updateImage(retBitmap.mBitmap);
        }
        backToSelectFrame();
    }

    /**
     * Tool marker stored as a drawable id: drama_brush_button means the restore (pen) tool is
     * selected, eraser_button means the eraser (rubber) tool is selected.
     */
    int mBrushEraser;

    /**
     * Switches the selected tool: it swaps the two button backgrounds, sets the image view to
     * rubber or pen, sets the matching guide text, records mBrushEraser and mEraserState, and
     * refreshes the spoken descriptions.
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
        boolean isLandScape = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false;
        switchTalkBackMode(isLandScape);
    }

    /**
     * Enter on a selector view acts like a click on its tool button. Returning false leaves the
     * key event to the view's default handling as well.
     */
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                switch (v.getId()) {
                    case R.id.DRAMA_IB_RESTORE_SELECTOR: {
                        if (mDrawMaskButtonsEnable) {
                            switchRestoreAndEraserButtonFocus(false);
                            mbShowEraserState = true;
                            if (!mIsFrameListShow) {
                                showDescription(R.string.new_mask_restore_guide);
                            }
                        }
                        break;
                    }
                    case R.id.DRAMA_IB_BRUSH_ERASER_SELECTOR: {
                        if (mDrawMaskButtonsEnable) {
                            switchRestoreAndEraserButtonFocus(true);
                            mbShowEraserState = true;
                            if (!mIsFrameListShow) {
                                showDescription(R.string.new_mask_remove_guide);
                            }
                        }
                        break;
                    }
                }
            }
            return false;
        }
    };

    private long mUnRedoLockedTime = 0;

    /**
     * Reapplies the next stored stroke with its own brush flag, then refreshes the button states.
     * It relies on the caller having checked that Redo is enabled.
     */
    public void redo() {
        ArcLog.i("xsj", "redo start ");
        OperateData data = mUndoRedoManager.redo();
        mImageView.doMask(data.mask, data.redo_isBrush);
        checkUndoRedoState();
        ArcLog.i("xsj", "redo end ");
    }

    public void undo() {
        ArcLog.i("xsj", "undo start ");
        OperateData data = mUndoRedoManager.undo();
        // Undo applies the stored mask with the opposite brush flag, so a brush stroke is taken
        // back by erasing it and an erase by brushing it back.
        mImageView.doMask(data.mask, !data.undo_isBrush);
        checkUndoRedoState();
        ArcLog.i("xsj", "undo end ");
    }

    private void checkUndoRedoState() {
        mUndoButton.setEnabled(mUndoRedoManager.checkUndoEnabled());
        mRedoButton.setEnabled(mUndoRedoManager.checkRedoEnabled());

        boolean isLandScape = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        switchTalkBackMode(isLandScape);
    }

    /**
     * Records a mask stroke only while an undo manager exists, that is, between entering and
     * leaving mask mode, then updates Undo and Redo.
     */
    public void saveOperate(byte mask[], boolean isBrush) {
        if (mUndoRedoManager != null) {
            mUndoRedoManager.saveOperate(mask, isBrush);
            checkUndoRedoState();
        }
    }

    private boolean isTalkBackOn() {
        return MagicShotApplication.isTalkBackOn();
    }

    /**
     * Chooses the label for a long-pressed control, but only when that control's image is enabled;
     * a disabled control gets no label, yet the long press is still consumed. WQHD screens use the
     * hover popup instead of the toast.
     */
    private boolean popUpToast(View v) {
        mToastInstance = PopupToast.getInstance(mActivity);
        View pressedView = v;
        // The bounce view's width stands in for the screen width when positioning the toast.
        int screenWith = mBounceView.getWidth();
        int textRes = 0;
        switch (v.getId()) {
            case R.id.save_layout: {
                if (mSaveImageView.isEnabled()) {
                    pressedView = mSaveLayout;
                    textRes = (mbIsSaveBtnOn ? R.string.text_save : R.string.text_share_via);
                }
                break;
            }
            case R.id.edit_layout: {
                if (mEditImageView.isEnabled()) {
                    pressedView = mEditLayout;
                    textRes = R.string.text_edit;
                }
                break;
            }
            case R.id.cancel_layout: {
                if (mBackImageView.isEnabled()) {
                    pressedView = mBackLayout;
                    textRes = R.string.text_cancel;
                }
                break;
            }
            case R.id.back_arrow_Layout: {
                if (mBackArrowImageView.isEnabled()) {
                    pressedView = mBackArrowLayout;
                    textRes = R.string.back_btn;
                }
                break;
            }
            case R.id.DRAMA_RESTORE_LAYOUT: {
                if (mIBRestore.isEnabled()) {
                    pressedView = mRestoreLayout;
                    textRes = R.string.text_restore;
                }
                break;
            }
            case R.id.DRAMA_BRUSH_ERASER_LAYOUT: {
                if (mIBBrushEraser.isEnabled()) {
                    pressedView = mBrushEraserLayout;
                    textRes = R.string.text_remove;
                }
                break;
            }
            case R.id.UNDO_LAYOUT: {
                if (mUndoButton.isEnabled()) {
                    pressedView = mUndoLayout;
                    textRes = R.string.text_undo;
                }
                break;
            }
            case R.id.REDO_LAYOUT: {
                if (mRedoButton.isEnabled()) {
                    pressedView = mRedoLayout;
                    textRes = R.string.text_redo;
                }
                break;
            }
            default:
                break;
        }
        if(textRes!=0){
        	if (MagicShotApplication.sIsWQHD) {
                ArcHoverPopupWindow.show(pressedView);
            } else {
                mToastInstance.showPopUpToast(pressedView, screenWith, textRes);
            }
        }
        
        return true;
    }

    private PopupToast mToastInstance;

    /**
     * Hides whichever label kind popUpToast would have used on this screen type.
     */
    public void hidePopupToast() {
        if (MagicShotApplication.sIsWQHD) {
            ArcHoverPopupWindow.hide();
        } else {
            if (mToastInstance != null) {
                mToastInstance.hide();
            }
        }
    }

    private void showEditMaskBarAnim(boolean bShow) {
        if (bShow) {
            if ((mEditMaskBarShowAnim != null)
                    && (mEditMaskBar.getAlpha() < 1f)) {
                mEditMaskBarShowAnim.start();
            }
        } else {
            if ((mEditMaskBarUnShowAnim != null)
                    && (mEditMaskBar.getAlpha() > 0)) {
                mEditMaskBarUnShowAnim.start();
            }
        }
    }

    /**
     * Built once on first use, so the slide distances use the view heights measured at that
     * moment.
     */
    AnimatorSet mAnimSetDefaultBarIn = null;
    AnimatorSet mAnimSetDefaultBarOut = null;
    /**
     * True while the bars are in their on-screen position; switchDefaultActionBar uses it to pick
     * the next slide direction.
     */
    private boolean mbIsAnimDefaultBarIn = true;

    private void showDefaultBars() {
        if (mActionBar != null) {
            if (!mActionBar.isShown()) {
                mActionBar.setVisibility(View.VISIBLE);
            }
        }

    }

    private void hideDefaultBars() {
        if (mActionBar != null) {
            if (mActionBar.isShown()) {
                mActionBar.setVisibility(View.INVISIBLE);
                hidePopupToast();
            }
        }
    }

    private void showFrameCandidateListView() {
        if (mFramViewLinearLayout != null) {
            if (!mFramViewLinearLayout.isShown()) {
                mFramViewLinearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideFrameCandidateListView() {
        if (mFramViewLinearLayout != null) {
            if (mFramViewLinearLayout.isShown()) {
                mFramViewLinearLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the bars between sliding out and sliding back in.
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
     * Slides the top bar down from its own height above the screen, and the strip, arrow and hint
     * up from the sum of their heights. With a 96 px bar, 240 px strip, 48 px arrow and 60 px
     * hint, the bar moves from -96 to 0 and the other three from 348 to 0.
     */
    public void animDefaultBarIn() {
        if (mActionBar != null) {
            if (mAnimSetDefaultBarIn == null) {
                mAnimSetDefaultBarIn = new AnimatorSet();
                int move = mActionBar.getHeight();
                Animator deaultbarIn = ObjectAnimator.ofFloat(mActionBar, "translationY", -move, 0);

                move = mFramViewLinearLayout.getHeight()
                        + mDownArrowsView.getHeight()
                        + mSelectDescriptionTextView.getHeight();

                Animator framelistIn = ObjectAnimator.ofFloat(mFramViewLinearLayout, "translationY",
                        move, 0);

                Animator arrowIn = ObjectAnimator.ofFloat(mDownArrowsView, "translationY", move,
                        0);
                Animator textIn = ObjectAnimator.ofFloat(mSelectDescriptionTextView, "translationY",
                        move, 0);

                mAnimSetDefaultBarIn.play(deaultbarIn).with(framelistIn).with(arrowIn)
                        .with(textIn);
            }
            mAnimSetDefaultBarIn.start();
            mbIsAnimDefaultBarIn = true;
        }
    }

    /**
     * If the bars are sliding out they are snapped to the end and slid back in; if they are
     * sliding in they are snapped to the end. When neither animation is running, nothing changes.
     */
    private void showActionBar() {
        if (mAnimSetDefaultBarOut != null && mAnimSetDefaultBarOut.isRunning()) {
            mAnimSetDefaultBarOut.end();
            animDefaultBarIn();
        }else if (mAnimSetDefaultBarIn != null && mAnimSetDefaultBarIn.isRunning()) {
            mAnimSetDefaultBarIn.end();
        }
    }

    /**
     * Mirror of animDefaultBarIn, moving from 0 to the same distances.
     */
    public void animDefaultBarOut() {
        if (mActionBar != null) {
            if (mAnimSetDefaultBarOut == null) {
                mAnimSetDefaultBarOut = new AnimatorSet();
                int move = mActionBar.getHeight();

                Animator deaultbarOut = ObjectAnimator.ofFloat(mActionBar, "translationY", 0, -move);

                move = mFramViewLinearLayout.getHeight()
                        + mDownArrowsView.getHeight()
                        + mSelectDescriptionTextView.getHeight();

                Animator framelistOut = ObjectAnimator.ofFloat(mFramViewLinearLayout,
                        "translationY", 0, move);
                Animator AroowOut = ObjectAnimator.ofFloat(mDownArrowsView, "translationY", 0, move);
                Animator TextOut = ObjectAnimator.ofFloat(mSelectDescriptionTextView,
                        "translationY", 0, move);

                mAnimSetDefaultBarOut.play(deaultbarOut).with(framelistOut)
                        .with(AroowOut).with(TextOut);
            }
            mAnimSetDefaultBarOut.start();
            mbIsAnimDefaultBarIn = false;
        }
    }

    /**
     * Takes the process lock first, so no selection recompute is running, then the save lock, so
     * no save is running, before releasing the engine; the locks are released in reverse order.
     */
    public void unInit() {
        hidePopupToast();
        mProcessLock.acquireUninterruptibly();

        if (mEngineJNI != null) {
            mSaveLock.acquireUninterruptibly();
            mEngineJNI.uninit();
            mSaveLock.release();
        }

        mProcessLock.release();
    }

    /**
     * Releases the image view and recycles the frame bitmaps before dropping the animators; it
     * relies on initAnimation having run.
     */
    public void unInitUI() {
        if (mImageView != null) {
            mImageView.unInit();
        }

        unInitFrameList();
        unInitAnimation();
        unInitSound();
    }

    /**
     * Set on the UI thread before the save thread starts and cleared by that thread when it ends;
     * while it is true, new save requests return false at once.
     */
    boolean mFileSaving = false;
    private Thread mSaveThread = null;
    /**
     * Saves only while the button is in Save state; in Share state it just hides any label and
     * reports false.
     */
    public boolean saveResult() {
        boolean success = false;
        if (mbIsSaveBtnOn) {
            success = saveResultFile();
        } else {
            hidePopupToast();
            return false;
        }

        return success;
    }

    /**
     * Waits for any previous save thread to end before creating a new one. The save lock is taken
     * before the thread starts and released by the thread, so unInit blocks until the file is
     * written. The return value means a save was started.
     */
    public boolean saveResultFile() {
        boolean success = true;
        if (mFileSaving == true) {
            success = false;
            return success;
        }
        mFileSaving = true;
        if (mSaveThread != null) {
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
                boolean saveSucc= false;

                // The path is read from the activity on each save and prepared by the two ArcUtils
                // calls before the engine writes it; the engine returns 0 on success.
                mSavePath = mActivity.getSavePath() ;
                ArcUtils.createFile(mSavePath);
                ArcUtils.deleteFileIfAlreadyExist(mActivity, mSavePath);
                int res = mEngineJNI.saveFile(mSavePath);
                saveSucc = (res == 0);
                ArcLog.e(tag, "Drama.SaveResult saveSucc: " + saveSucc);

                if (saveSucc) {
                    // Only a successful write updates the media records, using the capture
                    // orientation, and hands the path to the activity as a one-item list.
                    ArcUtils.refreshDBRecords(mActivity, mSavePath, MAGICSHOT_FILE_TYPE.FILE_DRAMASHOT, mOrientation);
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(mSavePath);
                    mActivity.setSavePathArrayList(list);
                }
                // The flag and the lock are released whether or not the write succeeded, so a
                // failed save does not block later saves or unInit.
                mFileSaving = false;
                mSaveLock.release();
            }
        };
        mSaveLock.acquireUninterruptibly();
        mSaveThread.start();

        return success;
    }

    public void deleteFile(String filePath) {
        String path = (filePath == null) ? mSavePath : filePath;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        Uri data = Uri.parse("file://" + file);
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }

    /**
     * While a control is pressed these hold its id, so only one bar control can be touched at a
     * time.
     */
    private boolean mIsTouchLocked = false;
    private int mCurTouchedId = 0;

    /**
     * While one control holds the lock, touches on any other control are consumed and ignored. The
     * first ACTION_DOWN takes the lock and blocks image operations until ACTION_UP or
     * ACTION_CANCEL on the same control releases it.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            if (mIsTouchLocked && mCurTouchedId != v.getId()) {
                result = true;
                if ((mCurTouchedId == R.id.IB_UNDO_ERASER && !mUndoButton.isEnabled())
                    || (mCurTouchedId == R.id.IB_REDO_ERASER && !mRedoButton.isEnabled())) {
                    mIsTouchLocked = false;
                    mCurTouchedId = 0;
                    setOperateEnable(!mIsTouchLocked);
                }
            } else {
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    mIsTouchLocked = true;
                    mCurTouchedId = v.getId();
                    setOperateEnable(!mIsTouchLocked);
                    // Returning true for a disabled control consumes its touch, so the view never
                    // handles it and no click or long press fires.
                    switch (v.getId()) {
                    case R.id.save_layout:
                        break;
                    case R.id.cancel_layout:
                        break;

                    case R.id.edit_layout:
                        if (!mEditImageView.isEnabled())
                            result = true;
                        break;

                    case R.id.DONE_LAYOUT: {
                        if (!mTVDone.isEnabled())
                            result = true;
                    }
                        break;
                    case R.id.DRAMA_RESTORE_LAYOUT: {
                        if (!mIBRestore.isEnabled())
                            result = true;
                    }
                        break;
                    case R.id.DRAMA_BRUSH_ERASER_LAYOUT: {
                        if (!mIBBrushEraser.isEnabled())
                            result = true;
                    }
                        break;
                    case R.id.UNDO_LAYOUT: {
                        if (!mUndoButton.isEnabled()) {
                            result = true;
                        }
                    }
                        break;

                    case R.id.REDO_LAYOUT: {
                        if (!mRedoButton.isEnabled()) {
                            result = true;
                        }
                    }
                        break;

                    default:
                        break;
                    }
                }

                if (MotionEvent.ACTION_UP == event.getAction()
                    || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    mIsTouchLocked = false;
                    mCurTouchedId = 0;
                    setOperateEnable(!mIsTouchLocked);
                }
            }

            return result;
        }
    };

    /**
     * Clears the selector state on every visible strip item, then activates the given item's
     * selector if any, and records the index in the adapter so recycled views match;
     * backToSelectFrame passes null and -1 to clear everything.
     */
    private void setItemActivated(View item, int frameListIndex) {
        clearItemActivatedAndFocus();

        if (item != null) {
            View selectorView = item.findViewById(R.id.IB_SELECTOR);
            selectorView.setActivated(true);
        }
        
        mCheckedAdapter.setActivated(frameListIndex);
    }

    /**
     * Only the visible children of the strip are touched here; off-screen items rely on the
     * adapter's activated index.
     */
    private void clearItemActivatedAndFocus() {
        if (mFrameView != null) {
            for (int i = 0; i < mFrameView.getChildCount(); i++) {
                View childView = mFrameView.getChildAt(i);
                View selectorView = childView.findViewById(R.id.IB_SELECTOR);
                selectorView.setPressed(false);
                selectorView.setActivated(false);
            }
        }
    }

    private void initSound() {
    }

    private void unInitSound() {
    }

    /* Start of dialog of updating progress on ui */
    private void inflateRollWaitingView() {
        // A cancel-proof, untitled dialog with an indeterminate spinner over a translucent
        // background, shown and hidden through showProgressDialog and hideProgressDialog.
        mProgressDialog = new Dialog(mActivity);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View v = inflater.inflate(R.layout.watingview, null);
        android.widget.ProgressBar pBar4 = (android.widget.ProgressBar) v
                .findViewById(R.id.ProgressBar01);
        pBar4.setIndeterminate(true);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setContentView(v);
        mProgressDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_background);
        mProgressDialog.setCancelable(false);
    }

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
     * Filled by initFrameList; its direction decides whether strip positions map to engine indices
     * directly or reversed.
     */
    private ActionEngine_JNI.MotionDirection mMotion = new ActionEngine_JNI.MotionDirection();

    FrameListView mFrameView = null;
    FrameAdapter mAdapter;
    ArrayList<FrameData> mFrameList;
    FrameAdapter_CheckedFrame mCheckedAdapter;
    ArrayList<FrameData> mCheckedFrameList;
    /**
     * Mask of the frame being edited, set by putShotOnTop and refreshed after each stroke by
     * processManualMask.
     */
    private byte[] mShotMask = null;

    /**
     * The order is needed: thumbnails first, then the selection flags, then the automatic result
     * built from those flags, then the frame list, which reads both thumbnails and flags. Progress
     * is reported at 95, 99 and 100, and the result is false when the engine gave no thumbnails.
     */
    public boolean initEditData(Drama.InitEditDataCallback callback) {
        fetchCandidate();
        callback.progress(95);
        fetchSelectedFlags();
        callback.progress(99);
        fetchAutoResult();
        callback.progress(100);

        initFrameList();
        return (mFrameList.size() > 0);
    }
    
    /**
     * Run after initEditData: enables Edit if any frame is checked, installs the frame adapter
     * only when there are frames, and always shows mLargeBitmap.
     */
    public void updateImageAndFrameListView(){
        checkEditable();
        if(mFrameList.size() > 0){
            mAdapter.setFrameList(mFrameList);
            mFrameView.setAdapter(mAdapter);
            mFrameView.setOnItemClickListener(mOnItemClickListener);
        }
        
        updateImage(mLargeBitmap);
    }

    /**
     * Fills mDisplayMetrics and picks the thumbnail size from the source shape: a 4000 x 3000
     * source is wider than tall and uses the _l dimensions, while a square or portrait source uses
     * _p. On an engine error the thumbnail array is left as it was.
     */
    private void fetchCandidate() {
        mDisplayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        int width, height;
        // get thumbnails to draw frame items
        if (mSrcImageWidth > mSrcImageHeight)
        {
            width = mActivity.getResources().getDimensionPixelSize(R.dimen.drama_thumbnail_width_l);
            height = mActivity.getResources().getDimensionPixelSize(R.dimen.drama_thumbnail_height_l);
        }
        else
        {
            width = mActivity.getResources().getDimensionPixelSize(R.dimen.drama_thumbnail_width_p);
            height = mActivity.getResources().getDimensionPixelSize(R.dimen.drama_thumbnail_height_p);
        }
        if (mEngineJNI != null)
        {
            ActionEngine_JNI.ReturnThumbs returnThumbs = new ActionEngine_JNI.ReturnThumbs();
            int res = mEngineJNI.getCandidateThumbs(width, height,returnThumbs);
            if (res != 0) {
                ArcLog.d(tag, "Drama getCandidateThumbs is null!");
            } else {
                mThumbnailBitmaps = returnThumbs.mThumbs;
            }
        }
    }

    /**
     * mLargeBitmap takes whatever the engine put in the return object, even when applySelected
     * reports an error.
     */
    private void fetchAutoResult() {
        ActionEngine_JNI.ReturnBitmap rtBitmap = new ActionEngine_JNI.ReturnBitmap();
        int res = mEngineJNI.applySelected(mSelectFlags,rtBitmap);
        if (res != 0) {
            ArcLog.d(tag, "fail applySelected !!!!!!!");
        }
        mLargeBitmap = rtBitmap.mBitmap;
    }

    /**
     * On an engine error the previous flags are kept.
     */
    private void fetchSelectedFlags() {
        ActionEngine_JNI.ReturnSelect rtSelected = new ActionEngine_JNI.ReturnSelect();
        int res = mEngineJNI.getSelected(rtSelected);
        if (res != 0) {
            ArcLog.d(tag, "Drama getSelected is null!");
        } else {
            mSelectFlags = rtSelected.mFlags;
        }
    }

    /**
     * Rebuilds the grey strip's list from the checked items in strip order. It shares the
     * FrameData objects with mFrameList, and each item's mPosition still gives its index in the
     * full list.
     */
    private void initCheckedFrameList()
    {
        unInitCheckedFrameList();
        mCheckedFrameList = new ArrayList<FrameData>();
        mCheckedFrameList.clear();
        ListIterator<FrameData> iter = mFrameList.listIterator();
        FrameData data;
        while(iter.hasNext())
        {
            data = iter.next();
            if(data.mChecked)
            {
                mCheckedFrameList.add(data);
            }
        }
    }

    /**
     * Rebuilds the strip list, recycling the old bitmaps first. For right-to-left motion list
     * position i takes engine index n-1-i, so with 5 frames position 0 shows engine frame 4; for
     * left-to-right the indices match. Each thumbnail is rotated by the capture orientation and
     * stored back in the array, and a grey copy is made for mask mode.
     */
    private void initFrameList() {
        unInitFrameList();
        mFrameList = new ArrayList<FrameData>();
        mFrameList.clear();

        FrameData data;
        int arrayLength = 0;
        if (mThumbnailBitmaps != null) {
            arrayLength = mThumbnailBitmaps.length;
        }

        mEngineJNI.getMotionDirection(mMotion);
        ArcLog.i(tag, "ArcDrama mOrientation is: " + mOrientation);
        ArcLog.i(tag, "ArcDrama Direction is: " + mMotion.mDirection);
        for (int i = 0; i < arrayLength; i++) {
            data = new FrameData();
            if (mMotion.mDirection == ActionEngine_JNI.MotionDirection.RIGHT_TO_LETF) {
                mThumbnailBitmaps[arrayLength - 1 - i] = ImageUtils.rotateBitmap(
                        mThumbnailBitmaps[arrayLength - 1 - i], mOrientation);
                data.mFrame = mThumbnailBitmaps[arrayLength - 1 - i];
                // A flag value of exactly 1 marks the frame as checked.
                if(1 == mSelectFlags[arrayLength - 1 - i]) {
                    data.mChecked = true;
                }
            } else if (ActionEngine_JNI.MotionDirection.LETF_TO_RIGHT == mMotion.mDirection){
                mThumbnailBitmaps[i] = ImageUtils.rotateBitmap(mThumbnailBitmaps[i], mOrientation);
                data.mFrame = mThumbnailBitmaps[i];
                if(1 == mSelectFlags[i]) {
                    data.mChecked = true;
                }
            }
            data.mGreyFrame = ImageUtils.grey(data.mFrame);
            data.mPosition = i;
            mFrameList.add(data);
        }
        initCheckedFrameList();
    }

    /**
     * Edit is disabled first and enabled again only if at least one frame is checked, so an empty
     * or missing list leaves Edit disabled.
     */
    private void checkEditable() {
        setEditableState(false);

        int size = 0;
        if (mFrameList != null) {
            size = mFrameList.size();
        }

        if (size > 0) {
            FrameData data;
            for (int i = 0; i < size; i++) {
                data = mFrameList.get(i);
                if (data.mChecked) {
                    setEditableState(true);
                    break;
                }
            }
        }
    }

    /**
     * Updates Edit's enabled state and long-press label, then the spoken descriptions.
     */
    private void setEditableState(boolean enable) {
        mEditLayout.setLongClickable(enable);
        mEditImageView.setEnabled(enable);
        mEditTextView.setEnabled(enable);
        boolean isLandScape = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        switchTalkBackMode(isLandScape);
    }

    /**
     * Only the list is cleared here, not its bitmaps, because the items are shared with
     * mFrameList. An already empty list is left allocated.
     */
    private void unInitCheckedFrameList()
    {
        if ((mCheckedFrameList != null) && (mCheckedFrameList.size() > 0)) {
            mCheckedFrameList.clear();
            mCheckedFrameList = null;
        }
    }

    /**
     * Removes every item from the front and recycles both its colour and grey bitmaps, then drops
     * the checked list, which holds the same items; an empty list is left as it is.
     */
    private void unInitFrameList() {
        FrameData tmp;
        if ((mFrameList != null) && (mFrameList.size() > 0)) {
            int count = mFrameList.size();
            for (int i = 0; i < count; i++) {
                tmp = mFrameList.remove(0);
                recycleBitmap(tmp.mFrame);
                recycleBitmap(tmp.mGreyFrame);
            }
            mFrameList.clear();
            mFrameList = null;
            unInitCheckedFrameList();
        }
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Snapshots taken by rememberVisibility and put back by restoreViewsVisibility when
     * switchAllViews toggles all the overlays.
     */
    int mVisibility_Actionbar;
    int mVisibility_FramView;
    int mVisibility_mDownArrows;
    int mVisibiltiy_mEditMaskBar;
    int mVisibility_ManualDescription;
    int mVisibility_Description;
    int mVisibility_SelectDescription;
    /**
     * True when the eraser tool is selected; read by the strip's end listener to pick the guide
     * text.
     */
    private boolean mEraserState = false;
    /**
     * Back from DRAWMASK discards the engine's mask edit; back from PENDINGMASK only returns to
     * frame selection, since no engine edit has begun; both show the strip again. In SELETEFRAME
     * it finishes without asking. It always returns true, so the activity treats Back as handled.
     */
    public boolean onBackPressed() {
        mDrawMaskButtonsEnable = false;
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

            mbShowSelectDescription = false;
            if (mExitDialog != null) {
                mActivity.getMagicShotService().setExitMode(false);
                mActivity.finish();
            }
        }

        return true;
    }

    /**
     * Returns to frame checking: clears the activation in the grey list, swaps the default bar and
     * full frame list back in, and hides the arrow and both hint views.
     */
    private void backToSelectFrame() {
        mCurrWork = WorkStatus.SELETEFRAME;
        setItemActivated(null, -1);
        showDefaultActionbar();

        mDownArrowsView.setVisibility(View.GONE);
        mSelectDescriptionTextView.setVisibility(View.GONE);
        mManualDescriptionLayout.setVisibility(View.GONE);
        mDescriptionView.setVisibility(View.GONE);
    }

    // orientation change
    public void onConfigurationChanged(Configuration newConfig) {
        hidePopupToast();

        if (mBounceView != null) {
            mBounceView.updateScreenSize();
            mBounceView.reset();
        }
        boolean isLandScape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Resources resources = mActivity.getResources();
        final float mScreenDensity = resources.getDisplayMetrics().density;
        updateGapValue(isLandScape, mScreenDensity);
        switchTalkBackMode(isLandScape);
    }

    /**
     * Copies the check boxes into mSelectFlags in engine order and asks the engine to apply them.
     * With 5 frames in right-to-left order, checking strip item 0 sets flag 4. The lock on the
     * list matches the click listener, which flips mChecked under the same lock. An empty list
     * gives null and leaves the flags untouched.
     */
    private Bitmap ProcessCheckedFrame() {
        synchronized (mFrameList) {
            final int lenght;
            if (mFrameList != null && (lenght = mFrameList.size()) > 0) {
                FrameData tmp ;

                for(int i = 0; i < lenght ; i++) {
                    tmp = mFrameList.get(i);
                    int maskIndex = getMaskIndexFromPosition(i);
                    if(tmp.mChecked) {
                        mSelectFlags[maskIndex] = 0x01;
                    } else {
                        mSelectFlags[maskIndex] = 0x00;
                    }
                }
            } else {
                return null;
            }
        }

        ActionEngine_JNI.ReturnBitmap returnBitmap = new ActionEngine_JNI.ReturnBitmap();
        int res = 0;
        if (mEngineJNI != null) {
            res = mEngineJNI.applySelected(mSelectFlags,returnBitmap);
        }
        ArcLog.i(tag, "getResultImageBySelect res:" + res);
        return returnBitmap.mBitmap;
    }

    /**
     * Recomputes the result off the UI thread while holding mProcessLock, so unInit cannot release
     * the engine mid-apply; the image is updated back on the UI thread, and only for a non-null
     * bitmap.
     */
    class ProcessCheckedTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            mProcessLock.acquireUninterruptibly();
            Bitmap bitmap = ProcessCheckedFrame();
            mProcessLock.release();

            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                mLargeBitmap = result;
                updateImage(mLargeBitmap);
            }
            super.onPostExecute(result);
        }
    }

    PutShotTop mPutShotTop = new PutShotTop();
    /**
     * Runs after a grey-frame click: it hides the strip, enables the mask buttons, reselects the
     * tool recorded in mBrushEraser, loads the chosen frame's mask and then re-enables image
     * operations.
     */
    class PutShotTop implements Runnable {
        @Override
        public void run() {
            if(mIsFrameListShow) {
                mbShowEraserState = true;
                ShowFrameListAnim(false);
            }
            enableMaskbar(true);
            if (mBrushEraser == R.drawable.drama_brush_button) {
                switchRestoreAndEraserButtonFocus(false);
            } else {
                switchRestoreAndEraserButtonFocus(true);
            }
            putShotOnTop(mFrameMaskIndex);
            setOperateEnable(true);
        }
    }

    /**
     * A grey-frame tap is ignored while the strip is hidden or when the position is out of range.
     * Otherwise it enters DRAWMASK, maps the tap to an engine index and activates the item.
     */
    AdapterView.OnItemClickListener mGreyFramebarOnItemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ArcLog.i(tag, "mGreyFramebarOnItemClickListener onItemClick position: " + position);

                    if (mFramViewLinearLayout.getVisibility() != View.VISIBLE) {
                        return ;
                    }

                    if (mCheckedFrameList.size() <= position){
                        ArcLog.i(tag, "error occured,mFrameList.size() <= position");
                        return;
                    }

                    Resources res = mActivity.getResources();
                    if (mCheckedAdapter.getActivatedPos() == position) {
                        view.setContentDescription(res.getString(R.string.text_uncheck));
                    } else {
                        view.setContentDescription(res.getString(R.string.text_check));
                    }
                    mCurrWork =  WorkStatus.DRAWMASK;
                    mFrameMaskIndex = getMaskIndexFromCheckedPosition(position);
                    setItemActivated(view, position);

                    // Removing before posting collapses rapid taps into one PutShotTop run, which
                    // executes after this click handler returns.
                    view.removeCallbacks(mPutShotTop);
                    view.post(mPutShotTop);
                }
            };

    /**
     * Taps on the full strip closer than 400 ms to the last accepted tap are ignored.
     */
    long mLastClickTime = 0;
    long mClickInterval = 400;
    /**
     * Toggles the tapped frame's check box and its stored flag, updates Edit and the checked list,
     * then recomputes the result on a background task. The user-edit flag and the Save state are
     * set only while the default bar is visible.
     */
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            long currTime = System.currentTimeMillis();
                if((currTime - mLastClickTime) < mClickInterval) {
                    ArcLog.i(tag, "mClickInterval < 400");
                    return ;
                }
                mLastClickTime = currTime;
                if (mFrameList.size() <= position){
                    ArcLog.i(tag, "error occured,mFrameList.size() <= position");
                    return;
                }

                Resources res = mActivity.getResources();
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.check_box);
                boolean checked = !checkbox.isChecked();
                checkbox.setChecked(checked);
                if (checked) {
                    view.setContentDescription(res.getString(R.string.text_check));
                } else {
                    view.setContentDescription(res.getString(R.string.text_uncheck));
                }
                synchronized(mFrameList) {
                    FrameData data = mFrameList.get(position);
                    data.mChecked = checked;
                    mFrameList.set(position, data);
                }
                checkEditable();
                initCheckedFrameList();
                ProcessCheckedTask task = new ProcessCheckedTask();
                task.execute();

                if (mDefaultActionBar.getVisibility() == View.VISIBLE) {
                    changeSaveBtnState(true);
                    mActivity.setUserEditFlag();
                }
        }
    };

    /**
     * Maps a position in the checked list to an engine index. With checked items at strip
     * positions 1 and 3 and 5 frames moving right to left, position 1 means strip position 3 and
     * engine index 5-1-3 = 1.
     */
    private int getMaskIndexFromCheckedPosition(int position) {
        int num = mCheckedFrameList.get(position).mPosition;
        return getMaskIndexFromPosition(num);
    }

    /**
     * For right-to-left motion the index is mirrored across the list, giving n-1-position;
     * otherwise it is passed through unchanged.
     */
    private int getMaskIndexFromPosition(int position) {
        int maskIndex ;
        if (mMotion.mDirection == ActionEngine_JNI.MotionDirection.RIGHT_TO_LETF) {
            maskIndex = mFrameList.size()-1 - position;
        } else {
            maskIndex = position;
        }
        return maskIndex;
    }

    /**
     * Engine index of the frame being edited, set by the grey-frame click and used by PutShotTop
     * and processManualMask.
     */
    private int mFrameMaskIndex = 0;
    /**
     * Returns null when the engine reports an error.
     */
    private byte[] getShotMaskByIndex(int shotIndex)
    {
        byte[] mask = null;
        ActionEngine_JNI.ReturnMask returnMask = new ActionEngine_JNI.ReturnMask();
        int res = mEngineJNI.getObjectMask(shotIndex, returnMask);
        if (res == 0) {
            mask = returnMask.mMask;
        }
        return mask;
    }

    /**
     * Fetches the frame's mask with its size and asks the engine for the image built from that
     * mask. If the mask cannot be fetched it returns with nothing changed; if the image fails, the
     * previous mLargeBitmap is shown. The undo manager is seeded with this mask as its current
     * data and its history is cleared.
     */
    private void putShotOnTop(int shotIndex) {
        ArcLog.d(tag, "putShotOnTop in ");
        ArcLog.d(tag, "getResultImageByMask in ");
        long start = System.currentTimeMillis();
        ActionEngine_JNI.ReturnMask returnMask = new ActionEngine_JNI.ReturnMask();
        int res = mEngineJNI.getObjectMask(shotIndex, returnMask);
        if (res != 0) {
            ArcLog.d(tag, "putShotOnTop getShotMask failed");
            return;
        }

        int width = returnMask.mWidth;
        int height = returnMask.mHeight;
        ArcLog.d(tag, "test size match grey width = " + width);
        ArcLog.d(tag, "test size match grey height = " + height);

        ActionEngine_JNI.ReturnBitmap returnBitmap = new ActionEngine_JNI.ReturnBitmap();
        int result = mEngineJNI.getResultImageByMask(shotIndex,returnMask.mMask, width, height, returnBitmap);
        if (result == 0) {
            mLargeBitmap = returnBitmap.mBitmap;
        }
        ArcLog.d(tag, "test size match Bitmap width = " + mLargeBitmap.getWidth());
        ArcLog.d(tag, "test size match Bitmap height = " + mLargeBitmap.getHeight());

        mShotMask = returnMask.mMask;

        if (mShotMask == null) {
            ArcLog.d(tag, "test size match mShotMask = null");
        } else {
            ArcLog.d(tag, "test size match mShotMask !!!!= null");
        }

        updateImage(mLargeBitmap);
        mImageView.setMask(mShotMask);
        mUndoRedoManager.setCurData(mShotMask, true);
        resetUndoRedo();

        long end = System.currentTimeMillis();
        ArcLog.d(tag, "getResultImageByMask out cost = " + (end - start));
        ArcLog.d(tag, "putShotOnTop out ");
    }

    /**
     * Clears the history and refreshes Undo and Redo from the cleared manager.
     */
    private void resetUndoRedo() {
        mUndoRedoManager.clear();
        checkUndoRedoState();
    }

    /**
     * mbShowSelectDescription allows the edit hint when the strip is shown, and ViewsShow records
     * whether switchAllViews last showed or hid the overlays.
     */
    boolean mbShowSelectDescription = true;
    boolean ViewsShow = true;

    /**
     * Re-allows both hint kinds and clears the hint text.
     */
    private void resetEditView()
    {
        mbShowSelectDescription = true;
        mbShowEraserState = true;
        showDescription(0);
    }

    /**
     * Allows tool guides to appear; hideAllViews clears it so a guide does not pop up over a
     * hidden screen.
     */
    boolean mbShowEraserState = true;
    /**
     * Must run before hideAllViews so that restoreViewsVisibility has values to put back.
     */
    public void rememberVisibility() {
        mVisibility_Actionbar = mActionBar.getVisibility();
        mVisibility_FramView = mFramViewLinearLayout.getVisibility();
        mVisibility_mDownArrows = mDownArrowsView.getVisibility();
        mVisibiltiy_mEditMaskBar = mEditMaskBar.getVisibility();
        mVisibility_ManualDescription = mManualDescriptionLayout.getVisibility();
        mVisibility_Description = mDescriptionView.getVisibility();
        mVisibility_SelectDescription = mSelectDescriptionTextView.getVisibility();
    }
    public void hideAllViews() {
        mActionBar.setVisibility(View.GONE);
        mFramViewLinearLayout.setVisibility(View.GONE);
        mDownArrowsView.setVisibility(View.GONE);
        mManualDescriptionLayout.setVisibility(View.GONE);
        mEditMaskBar.setVisibility(View.GONE);
        mDescriptionView.setVisibility(View.GONE);
        mSelectDescriptionTextView.setVisibility(View.GONE);
        mbShowSelectDescription = false;
        mbShowEraserState = false;
    }

    /**
     * In DRAWMASK the description view stays hidden whatever the snapshot said; tool guides are
     * allowed again.
     */
    public void restoreViewsVisibility() {
        mActionBar.setVisibility(mVisibility_Actionbar);
        mFramViewLinearLayout.setVisibility(mVisibility_FramView);
        mDownArrowsView.setVisibility(mVisibility_mDownArrows);
        mEditMaskBar.setVisibility(mVisibiltiy_mEditMaskBar);
        mManualDescriptionLayout.setVisibility(mVisibility_ManualDescription);
        mSelectDescriptionTextView.setVisibility(mVisibility_SelectDescription);
        if (mCurrWork == WorkStatus.DRAWMASK) {
            mDescriptionView.setVisibility(View.GONE);
        } else {
            mDescriptionView.setVisibility(mVisibility_Description);
        }
        mbShowEraserState = true;
    }

    /**
     * Zero or a negative id clears the text without animating; a real id sets the text and replays
     * the flip-in.
     */
    private void showDescription(int resId) {
        if (resId <= 0) {
            mSelectDescriptionTextView.setText("");
        } else {
            mSelectDescriptionTextView.setText(resId);
            if (mAnimEraserState != null) {
                mAnimEraserState.start();
            }
        }
    }

    public void switchAllViews() {
        if (ViewsShow) {
            rememberVisibility();
            hideAllViews();
            ViewsShow = false;
        } else {
            restoreViewsVisibility();
            ViewsShow = true;
        }
    }

    boolean mSaveEnable = false;
    boolean mEditEnable = false;
    boolean mFrameEnable = false;

    /**
     * Switches the save button's icon, caption and spoken description between Save and Share, and
     * records the state that the click handler and the exit logic read.
     */
    public void changeSaveBtnState(boolean isSaveState)
    {
        if ((mSaveImageView != null) && (mSaveTextView != null)) {
            mSaveImageView.setImageResource(isSaveState ? R.drawable.action_bar_icon_save : R.drawable.action_bar_icon_share);
            mSaveTextView.setText(isSaveState ? R.string.text_save : R.string.text_share_via);
        }
        if (mSaveLayout != null) {
            String  description = mActivity.getResources().getString(isSaveState ? R.string.text_save : R.string.text_share_via);
            mSaveLayout.setContentDescription(description);
        }
        mbIsSaveBtnOn = isSaveState;
    }
    /**
     * true enters mask mode: the image view shows the manual bitmap with mask editing, the mask
     * bars replace the default bar, and a new undo manager is stored under the app-private
     * UserStack directory. false erases the masks, shows the automatic image with or without its
     * mask overlay, and drops the undo manager with both buttons disabled.
     */
    public void changeMode(boolean isAuto2Manual) {
        if (isAuto2Manual) {
            mImageView.setImageIndex(PicImageView.SHOW_MANUAL_BITMAP);
            mImageView.setManualMask(true);

            mDefaultActionBar.setVisibility(View.GONE);
            mEditLayout.setVisibility(View.GONE);

            mMaskActionBar.setVisibility(View.VISIBLE);

            mCancelLayout.setVisibility(View.VISIBLE);

            mDoneLayout.setVisibility(View.VISIBLE);

            mEditMaskBar.setVisibility(View.VISIBLE);
            mSelectDescriptionTextView.setVisibility(View.VISIBLE);
            mDescriptionView.setText("");
            mUndoRedoManager = new UndoRedoManager(
                    mActivity.getApplication().getDir("UserStack", Context.MODE_PRIVATE));
        } else {
            mImageView.eraseAllMask();
            mImageView.setManualMask(false);
            if(mImageView.getIsMaskShow()) {
                mImageView.setImageIndex(PicImageView.SHOW_AUTO_WITH_MASK_BITMAP);
            } else {
                mImageView.setImageIndex(PicImageView.SHOW_AUTO_NO_MASK_BITMAP);
            }

            mDefaultActionBar.setVisibility(View.VISIBLE);
            mEditLayout.setVisibility(View.VISIBLE);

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
            mDescriptionView.setText("");

            mSelectDescriptionTextView.setVisibility(View.GONE);
        }

        // Both directions keep the strip visible and switch the zoom listener's behaviour to
        // match.
        mFramViewLinearLayout.setVisibility(View.VISIBLE);
        mZoomListener.setmIsMunualMode(isAuto2Manual);
    }

    /**
     * Sends one stroke, given as an 8-bit grey bitmap of width by height, to the engine for the
     * frame being edited. The image is updated only when the engine returns 0 and a live bitmap.
     * The mask is re-read from the engine either way, so the overlay matches the engine. Null or
     * empty input returns false without calling the engine.
     */
    public boolean processManualMask(byte[] grey8, int width, int height, boolean isBrush) {
        final long start = System.currentTimeMillis();
        boolean success = false;
        if ((grey8 != null) && (grey8.length > 0)) {
            long time = System.currentTimeMillis();
            ArcLog.i(tag,"processManualMode: grey8 length:" + grey8.length + " width:" + width + " height:"
                    + height + " isBrush :" + isBrush);

            ActionEngine_JNI.ReturnBitmap returnBitmap = new ActionEngine_JNI.ReturnBitmap();
            int result = mEngineJNI.applyMask(mFrameMaskIndex, grey8, width, height, isBrush ,returnBitmap);

            ArcLog.i(tag, "getResultImageByMask result = " + result);
            ArcLog.i(tag, "processManualMask() cost time = GetResultImageByMask " + (System.currentTimeMillis() - time));
            time = System.currentTimeMillis();
            ArcLog.i(tag,"processManualMode: A ");
            if ((result == 0) && returnBitmap.mBitmap != null && !returnBitmap.mBitmap.isRecycled()) {
                success = true;
                updateImage(returnBitmap.mBitmap);
                ArcLog.i(tag, "processManualMask() cost time = updateImage " + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
            }

            byte[] mask = getShotMaskByIndex(mFrameMaskIndex);
            mShotMask = mask;
            ArcLog.i(tag, "zdd processManualMask() cost time = getDefaultMaskByIndex " + (System.currentTimeMillis() - time));
            time = System.currentTimeMillis();
            mImageView.setMask(mask);

            ArcLog.i(tag,"processManualMode: B ");
            ArcLog.i(tag, "zdd processManualMask() cost time = setMask " + (System.currentTimeMillis() - time));
            ArcLog.i(tag, "processManualMode out cost time = " + (System.currentTimeMillis() - start));
        }

        return success;
    }

    public byte[] getApplyMask() {
        return mShotMask;
    }

    /**
     * Asks the image view separately whether horizontal and vertical drags can move the image, and
     * passes both answers to the zoom listener.
     */
    public void setIsMoveActionWorkForZoomListener(){
        boolean isHorizontalMoveWork = mImageView.isMoveActionWork(true);
        boolean isVerticalMoveWork   = mImageView.isMoveActionWork(false);
        mZoomListener.setMoveActionWork(isHorizontalMoveWork,isVerticalMoveWork);
    }
    /**
     * Forwards gesture events to the bounce view, using the image's current bounce rectangle; when
     * the image gives no rectangle the bounce call is skipped.
     */
    ShowBounceViewListener mBounceViewListener = new ShowBounceViewListener() {
        @Override
        public void startAllBounceView() {
            Rect rect = mImageView.getRectForBounceView();
            if (rect != null) {
                mBounceView.startAllBounce(rect);
            }
        }

        @Override
        public void endAllBounceView(boolean invalidate) {
            Rect rect = mImageView.getRectForBounceView();
            if (rect != null) {
                mBounceView.endAllBounce(rect, invalidate);
            }
        }

        @Override
        public void startBounce(int direction) {
            Rect rect = mImageView.getRectForBounceView();
            if (rect != null) {
                mBounceView.startBounce(rect, direction);
            }
        }

        @Override
        public void endSingleBounce(int direction) {
            Rect rect = mImageView.getRectForBounceView();
            if (rect != null) {
                mBounceView.endSingleBounce(rect, direction);
            }
        }

        @Override
        public void actionDown(int x, int y) {
            mBounceView.actionDown(x, y);
        }

        @Override
        public void actionUp() {
            // After release the image view's drag direction is reset, so the next gesture starts
            // without a locked direction.
            mBounceView.actionUp();

            mImageView.reSetDirection();
        }

        @Override
        public void resetDirection() {
            mImageView.reSetDirection();
        }

        @Override
        public void actionMove(int nDeltaX, int nDeltaY) {
            mBounceView.actionMove(nDeltaX, nDeltaY);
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
}
