/*
 * Shows one of four held bitmaps (auto result with and without mask, manual result, final result)
 * inside an Android view. The user can zoom and pan it through a shared ImageZoomState. In manual
 * mode a finger paints or erases an ALPHA_8 mask bitmap that is drawn over the image. Touch points
 * become bitmap coordinates through the offset and scale that getCurrentOffsetAndScale refreshes;
 * strokes go onto the mask canvas, and after the finger lifts the mask bytes go to ManualAction
 * while touches stay locked. onDraw advances the double-tap zoom animation, pulls the pan back to
 * the image borders, reports edge overscroll to a bounce listener and draws the image and mask
 * with the same rectangles. initMask must run after the image and its size are set, so that the
 * mask, its canvas and the pen exist.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.MSize;

import java.nio.ByteBuffer;
import java.util.Observable;
import java.util.Observer;

/**
 * Registers as an Observer of ImageZoomState, so each zoom or pan change that the state announces
 * triggers a redraw through update.
 */
public class PicImageView extends View implements Observer {

    private final static String TAG = "ArcSoft_PicImageView";
    // Size of the current image, compared with the mask bitmap to detect a size change
    private int mImgwidth = 0;
    private int mImgheight = 0;
    /**
     * Pen width in view pixels; touch_start multiplies it by m_ScaleX so the stroke keeps the same
     * on-screen width at any zoom.
     */
    private static final int MidPenWidth = 50;
    private int m_lastPenWidth = MidPenWidth;
    /**
     * Rubber colour; under the SRC transfer mode set in initMask, painting it replaces mask pixels
     * with transparency rather than blending over them.
     */
    private final static int Color_Mask = 0x00000000;
    /**
     * Brush colour; mProcessManualMask compares the pen colour with this value to decide whether
     * the last stroke was brush or rubber.
     */
    private final static int Color_MaskT = 0xBB111111;
    /**
     * Bitmap aspect ratio divided by view aspect ratio, passed to
     * ImageZoomState.getZoomX/getZoomY; stays 0 until calculateAspectQuotient runs with a bitmap
     * and a laid-out view.
     */
    private float mAspectQuotient = 0;

    /**
     * True while in manual mask mode; single-finger strokes paint only when this is set and the
     * work status is DRAWMASK.
     */
    private boolean mManualMask = false;
    private boolean mImageMove = false;
    /**
     * When set, onTouchEvent consumes each event that is not blocked by the touch lock, without
     * acting on it.
     */
    private boolean mImageAction = false;

    /**
     * Event times of the last ACTION_DOWN and the latest ACTION_MOVE; a stroke is drawn only once
     * their difference exceeds DoubleTouchTime, so moves in the first 100 ms after a down draw
     * nothing.
     */
    private Long mFirstTouchTime = 0L;
    private Long mSecondTouchTime = 0L;
    private static final Long DoubleTouchTime = 100L;
    /**
     * Map view pixels to bitmap pixels as bitmapX = viewX * m_ScaleX + m_OffsetX; refreshed by
     * getCurrentOffsetAndScale on each single-pointer event.
     */
    private float m_ScaleX = 1.0f, m_ScaleY = 1.0f;
    private int m_OffsetX = 0, m_OffsetY = 0;
    /**
     * Minimum movement in view pixels on either axis before touch_move adds a segment to the path.
     */
    public static final int TOUCH_TOLERANCE = 4;
    /**
     * Reused by onDraw on each frame; mRectDst is also returned by getRectForBounceView and used
     * for the double-tap bounds check.
     */
    private Rect mRectSrc = new Rect();
    private Rect mRectDst = new Rect();
    private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint mBitmapMaskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Context mContext = null;
    /**
     * Shared zoom and pan model; setImageZoomState registers this view as its observer.
     */
    private ImageZoomState mZoomState = null;
    /**
     * Bitmap currently drawn; setImageIndex points it at one of the four held bitmaps without
     * copying.
     */
    private Bitmap mBitmap = null;
    /**
     * ALPHA_8 mask, one byte per pixel, sized mImgwidth by mImgheight; mMaskCanvas draws strokes
     * into it, and getMaskAreas and setMask move its bytes out and in.
     */
    private Bitmap mMaskBitmap = null;
    private Canvas mMaskCanvas = null;
    /**
     * Set by initMask so that moves and ups are ignored until the next ACTION_DOWN restarts the
     * path in touch_start.
     */
    private boolean mPathDirty = false;
    private Path mPathMask = null;
    private Paint mPaint = new Paint();
    private ShowBounceViewListener mShowBounceViewListener = null;
    /**
     * Guards the swap of the two auto-mode bitmaps in updateAutoModeBitmap.
     */
    private Object mSyncObject = new Object();
    private GestureDetector mSimpleGestureDetector;
    /**
     * Stored by setRotateDegress; rotateMaskBitmap acts only when it is nonzero.
     */
    private int mCameraDegress = 0;
    /**
     * True while a double-tap zoom animation runs; onDraw advances it one step per frame and keeps
     * invalidating until autoZoomIn or autoZoomOut clears it, and mbIsZoomOut chooses the
     * direction.
     */
    private boolean mbIsZoom = false;
    private boolean mbIsZoomOut = false;
    /**
     * Per-frame zoom factors for the double-tap animation, and the zoom at which zooming in stops.
     */
    private float mZoomOutRate = 0.85f;
    private float mZoomInRate = 1.14f;
    private float mDoubleZoomOut = 2.3f;
    /**
     * Cleared once updateAutoModeBitmap receives a non-null no-mask bitmap; nothing here sets it
     * back to true.
     */
    private boolean mIsAutoNoMaskBitmapNull = true;

    /**
     * Set by initMask when an existing mask had to be recreated because the image size changed.
     */
    private boolean mBitmapSizeChanged = false;
    /**
     * True between the ACTION_DOWN that hid the bars in showEditBar and the up or cancel that
     * restores them; onTouchEvent also restores them if touches are locked.
     */
    private boolean mIsRememberVisibility = false;

    boolean mMoved = false; //Has the finger moved the View
    boolean mLongPressed = false; //Is a long press command run
    /**
     * Cleared by TouchEventHelper after the tap timeout or on a large move, and set again on up.
     */
    boolean mTap = true;
    /**
     * Double-tap point as a fraction of view width and height, 0.5 being the centre; autoZoomIn
     * pans toward it.
     */
    float mDoubleTapDx = 0;
    float mDoubleTapDy = 0;

    /**
     * Tracks movement, long press and tap timeouts for switchDefaultActionbar.
     */
    TouchEventHelper mTouchHelper = new TouchEventHelper();

    /**
     * Last stroke point in view pixels; touch_move measures its tolerance from here and uses it as
     * the control point of the next curve.
     */
    private Point mPtDown = new Point();
    private boolean mbShowMask = true;
    private MSize mRealImageSize = new MSize();
    private Bitmap mAutoNoMaskBitmap = null;
    private Bitmap mAutoWithMaskBitmap = null;
    public Bitmap mManualBitmap = null;
    public Bitmap mResultBitmap = null;
    /**
     * Set while a mask waits to be processed; onTouchEvent refuses all events until the posted
     * runnable clears it.
     */
    boolean mTouchLock = false;
    /**
     * True after a single-finger down; a second pointer clears it, and touch_move then draws
     * nothing for the rest of that gesture.
     */
    private boolean mbSingleDown = false;
    /**
     * Values accepted by setImageIndex to choose which held bitmap becomes mBitmap.
     */
    public static final int SHOW_AUTO_NO_MASK_BITMAP = 0; //auto mode no mask bitmap
    public static final int SHOW_AUTO_WITH_MASK_BITMAP = 1; //auto mode with mask bitmap
    public static final int SHOW_MANUAL_BITMAP = 2; //manual mode bitmap
    public static final int SHOW_RESULT_BITMAP = 3; //result bitmap

    /**
     * Callback for mask processing, bar visibility and work status; must be set through setManual
     * before touches or draws reach it, since onTouchEvent and onDraw call it without a null
     * check.
     */
    ManualAction mAction;
    /**
     * Posted 100 ms after a stroke ends: reads the mask bytes, takes the stroke as brush when the
     * pen is Color_MaskT and rubber otherwise, asks ManualAction to process them, records the
     * operation only on success, then unlocks touches.
     */
    Runnable mProcessManualMask = new Runnable() {

        @Override
        public void run() {
            ArcLog.e(TAG, "mProcessManualMask run ");
            byte[] grey8 = getMaskAreas();
            boolean isBrush;
            isBrush = false;
            if (mPaint.getColor() == Color_MaskT) {
                isBrush = true;
            }
            // grey8 holds mask width times height bytes, and initMask created the mask with
            // exactly these dimensions.
            boolean success = mAction.processManualMask(grey8, mImgwidth, mImgheight, isBrush);
            if (success) {
                mAction.saveOperate(grey8, isBrush);
            }

            // Unlocked even when processing fails, so drawing can resume.
            mTouchLock = false;
            ArcLog.e(TAG, "mProcessManualMask run out");
        }
    };
    /**
     * Holds the last array returned by getMaskAreas; each call replaces it with a new array.
     */
    private byte[] mBufferArray = null;


    public void setManual(ManualAction action) {
        this.mAction = action;
    }

    public PicImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PicImageView(Context context) {
        this(context, null);
    }

    public PicImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The brush colour is the default pen; the full stroke setup happens later in initMask.
     */
    private void init(Context context) {
        m_lastPenWidth = MidPenWidth;
        mContext = context;
        mPaint.setColor(Color_MaskT);
        mSimpleGestureDetector = new GestureDetector(mContext, new OnSimpleGesture());
    }

    public boolean isManualMask() {
        return mManualMask;
    }

    public void setManualMask(boolean ManualMask) {
        mManualMask = ManualMask;
    }

    public boolean ismImageMove() {
        return mImageMove;
    }

    public void setmImageMove(boolean mImageMove) {
        this.mImageMove = mImageMove;
    }

    public boolean ismImageAction() {
        return mImageAction;
    }

    public void setmImageAction(boolean mImageAction) {
        this.mImageAction = mImageAction;
    }

    /**
     * Replaces the result bitmap, recycling the old one unless the same object is passed again,
     * and takes the image size from it; initMask later sizes the mask from that size. A null
     * argument changes nothing.
     */
    public void updateResultImage(Bitmap bitmap) {
        if (bitmap != null) {
            if (mResultBitmap != null && !mResultBitmap.isRecycled() && bitmap != mResultBitmap) {
                mResultBitmap.recycle();
                mResultBitmap = null;
            }
            mResultBitmap = bitmap;
            mImgwidth = mResultBitmap.getWidth();
            mImgheight = mResultBitmap.getHeight();
        }
    }

    public boolean getIsAutoNoMaskBitmapNull() {
        return mIsAutoNoMaskBitmapNull;
    }

    /**
     * Each null argument leaves its current bitmap untouched, and an old bitmap is recycled only
     * when a different object replaces it.
     */
    public void updateAutoModeBitmap(Bitmap maskBitmap, Bitmap noMaskBitmap) {
        ArcLog.e(TAG, "updateAutoModeBitmap() in");
        synchronized (mSyncObject) {
            if (noMaskBitmap != null) {
                if (noMaskBitmap != mAutoNoMaskBitmap) {
                    if (mAutoNoMaskBitmap != null && !mAutoNoMaskBitmap.isRecycled()) {
                        ArcLog.e(TAG, "updateAutoModeBitmap() 1111");
                        mAutoNoMaskBitmap.recycle();
                        mAutoNoMaskBitmap = null;
                    }
                }
                mAutoNoMaskBitmap = noMaskBitmap;
                mIsAutoNoMaskBitmapNull = false;
            }

            if (maskBitmap != null) {
                if (maskBitmap != mAutoWithMaskBitmap) {
                    if (mAutoWithMaskBitmap != null && !mAutoWithMaskBitmap.isRecycled()) {
                        ArcLog.e(TAG, "updateAutoModeBitmap() 2222");
                        mAutoWithMaskBitmap.recycle();
                        mAutoWithMaskBitmap = null;
                    }

                }
                mAutoWithMaskBitmap = maskBitmap;
            }
        }
        ArcLog.e(TAG, "updateAutoModeBitmap() out");
    }

    /**
     * Unlike the other setters this one accepts null: the current manual bitmap is then recycled
     * and the field left null.
     */
    public void updateManualModeBitmap(Bitmap bitmap) {
        if (mManualBitmap != null && !mManualBitmap.isRecycled() && bitmap != mManualBitmap) {
            mManualBitmap.recycle();
            mManualBitmap = null;
        }
        mManualBitmap = bitmap;
    }

    public boolean getBitmapSizeChanged() {
        return mBitmapSizeChanged;
    }

    /**
     * Does nothing without mBitmap. Keeps the existing mask if it already matches mImgwidth by
     * mImgheight, otherwise creates a cleared one; then resets the pen to the middle width, round
     * caps and SRC mode, binds a new canvas to the mask and marks the path dirty so no move is
     * drawn before a fresh down.
     */
    public void initMask() {
        long currTime = System.currentTimeMillis();
        if (mBitmap != null) {
            if (mMaskBitmap != null) {
                if (mImgwidth == mMaskBitmap.getWidth()
                        && mImgheight == mMaskBitmap.getHeight()) {
                    mBitmapSizeChanged = false;
                } else {
                    mBitmapSizeChanged = true;
                    recycleBitmap(mMaskBitmap);
                    // getMaskAreas sizes its buffer as width times height for this
                    // one-byte-per-pixel format.
                    mMaskBitmap = Bitmap.createBitmap(mImgwidth, mImgheight, Bitmap.Config.ALPHA_8);
                    eraseAllMask();
                }
            } else {
                mMaskBitmap = Bitmap.createBitmap(mImgwidth, mImgheight, Bitmap.Config.ALPHA_8);
                eraseAllMask();
            }
            m_lastPenWidth = MidPenWidth;
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(m_lastPenWidth);
            // SRC replaces mask pixels under the stroke with the pen colour, so the transparent
            // rubber clears them instead of drawing nothing.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            mBitmapMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            if (mMaskCanvas != null) {
                mMaskCanvas = null;
            }
            mMaskCanvas = new Canvas(mMaskBitmap);
            if (mPathMask == null) {
                mPathMask = new Path();
            }
            mPathMask.reset();
            mPathDirty = true;
            ArcLog.d(TAG, "zdd initMask() cost time =" + (System.currentTimeMillis() - currTime));
        }
    }

    // @param bitmapIndex
    // 0:mAutoNoMaskBitmap
    // 1:mAutoWithMaskBitmap
    // 2:mManualBitmap
    // 3:mResultBitmap
    public void setImageIndex(int bitmapIndex) {
        switch (bitmapIndex) {
            case SHOW_AUTO_NO_MASK_BITMAP:
                if (mAutoNoMaskBitmap != null && !mAutoNoMaskBitmap.isRecycled()) {
                    rotateBitmap(mAutoNoMaskBitmap);
                }
                break;
            case SHOW_AUTO_WITH_MASK_BITMAP:
                if (mAutoWithMaskBitmap != null && !mAutoWithMaskBitmap.isRecycled()) {
                    rotateBitmap(mAutoWithMaskBitmap);
                }
                break;
            case SHOW_MANUAL_BITMAP:
                if (mManualBitmap != null && !mManualBitmap.isRecycled()) {
                    rotateBitmap(mManualBitmap);
                }
                break;
            case SHOW_RESULT_BITMAP:
                if (mResultBitmap != null && !mResultBitmap.isRecycled()) {
                    rotateBitmap(mResultBitmap);
                }
                break;
        }
        calculateAspectQuotient();
        invalidate();

    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The currently shown bitmap is one of the four held above, not a copy, so it is recycled
     * before the new one takes its place only when none of them holds it any more.
     */
    private void rotateBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            if (mBitmap != mAutoNoMaskBitmap && mBitmap != mAutoWithMaskBitmap && mBitmap != mManualBitmap && mBitmap != mResultBitmap) {
                recycleBitmap(mBitmap);
            }
            if (mCameraDegress != 0) {
                mBitmap = bitmap;
            } else {
                mBitmap = bitmap;
            }

        }
    }

    public boolean getIsMaskShow() {
        return mbShowMask;
    }

    public void setIsMaskShow(boolean bShow) {
        mbShowMask = bShow;
    }

    /**
     * Only a nonzero value has an effect, in rotateMaskBitmap.
     */
    public void setRotateDegress(int rotateDegrees) {
        mCameraDegress = rotateDegrees;
    }

    /**
     * Expects at least two elements, width then height.
     */
    public void setRealImageSize(int[] imageSize) {
        mRealImageSize.width = imageSize[0];
        mRealImageSize.height = imageSize[1];
    }

    /**
     * Example: a 4000x3000 bitmap (ratio 1.333) in a 1080x1920 view (ratio 0.5625) gives about
     * 2.37. The value is left unchanged when there is no bitmap or the view height is zero, and
     * becomes 0 if the bitmap height is zero.
     */
    private void calculateAspectQuotient() {
        if (mBitmap != null) {
            int bitmapWidth = mBitmap.getWidth();
            int bitmapHeight = mBitmap.getHeight();
            int imageViewWidth = getWidth();
            int imageViewHeight = getHeight();
            float ratioBitmap = 0.0f;
            float ratioImageView = 0.0f;

            if (0 != bitmapHeight)
                ratioBitmap = ((float) bitmapWidth) / ((float) bitmapHeight);
            if (0 != imageViewHeight)
                ratioImageView = ((float) imageViewWidth) / ((float) imageViewHeight);

            if (0.0f != ratioImageView)
                mAspectQuotient = ratioBitmap / ratioImageView;
        }
    }

    /**
     * The isRecycled checks matter because mBitmap is usually the same object as one of the auto
     * bitmaps; mManualBitmap and mResultBitmap are not touched here.
     */
    public void bitmapRecycle() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mMaskBitmap != null) {
            if (!mMaskBitmap.isRecycled())
                mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        if (mAutoNoMaskBitmap != null) {
            if (!mAutoNoMaskBitmap.isRecycled())
                mAutoNoMaskBitmap.recycle();
            mAutoNoMaskBitmap = null;
        }
        if (mAutoWithMaskBitmap != null) {
            if (!mAutoWithMaskBitmap.isRecycled())
                mAutoWithMaskBitmap.recycle();
            mAutoWithMaskBitmap = null;
        }
    }

    /**
     * Overrides View.getScaleX to return the view-to-bitmap scale computed in
     * getCurrentOffsetAndScale, not the view's transform scale.
     */
    public float getScaleX() {
        return m_ScaleX;
    }

    public float getScaleY() {
        return m_ScaleY;
    }

    public int getOffsetX() {
        return m_OffsetX;
    }

    public int getOffsetY() {
        return m_OffsetY;
    }

    /**
     * Pen and rubber differ only by colour; the SRC transfer mode makes the rubber write
     * transparent pixels.
     */
    public void setPenValid() {
        mPaint.setColor(Color_MaskT);
    }

    public void setRubberValid() {

        mPaint.setColor(Color_Mask);
    }

    /**
     * Does nothing before initMask has created the mask.
     */
    public void eraseAllMask() {

        if (mMaskBitmap != null) {
            mMaskBitmap.eraseColor(Color_Mask);
        }
    }

    /**
     * Checks run in order: a locked view refuses the event after restoring hidden bars,
     * mImageAction swallows it, and a disabled ManualAction refuses it. Otherwise single-pointer
     * events refresh the coordinate mapping and may paint the mask, then the event goes to the
     * gesture detector, the seek bar when shown, and the bar-hiding logic.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ArcLog.e(TAG, "onTouchEvent,action: " + event.getAction());
        if (mTouchLock) {
            ArcLog.e(TAG, "doManualClear mTouchLock return");
            if (mIsRememberVisibility) {
                mAction.restoreViewsVisibility();
                mIsRememberVisibility = false;
            }
            return false;
        }
        if (mImageAction) {
            ArcLog.e(TAG, "onTouchEvent,mImageAction return ");
            return true;
        }
        if (!mAction.getOperateEnable()) {
            ArcLog.e(TAG, "onTouchEvent, getOperateEnable false return ");
            return false;
        }

        int pointnum = event.getPointerCount();
        ArcLog.e(TAG, "onTouchEvent, pointnum " + pointnum);

        if (1 == pointnum) {
            // The mapping is refreshed before painting so strokes land correctly after any zoom or
            // pan since the last event.
            getCurrentOffsetAndScale();
            ArcLog.e(TAG, "onTouchEvent, single touch mManualMask: "+mManualMask);
            if (mManualMask
                    && ManualAction.WorkStatus.DRAWMASK == mAction.getWorkStatus()) {
                handleFingerMask(event);
            }
        } else {
            if (mbSingleDown
                    && mManualMask
                    && ManualAction.WorkStatus.DRAWMASK == mAction.getWorkStatus()) {
            }
            ArcLog.e(TAG, "onTouchEvent, mult touch ");
            // A second pointer stops the current stroke, because touch_move requires mbSingleDown.
            mbSingleDown = false;
        }

        // Each event that gets this far, single- or multi-pointer, reaches the detector for tap
        // and double-tap handling.
        mSimpleGestureDetector.onTouchEvent(event);


        if (mAction.isSeekBarManagerWorking() && mAction.isActionBarShown()) {
            mAction.processSeekBarTouchEvent(event);
        }

        showEditBar(event);
        return true;
    }

    /**
     * Hides the bars while the mask is being drawn in manual mode and
     * restores them when the finger is lifted.
     *
     * @param event
     */
    private void showEditBar(MotionEvent event) {
        if (mManualMask) {
            ManualAction.WorkStatus workStatus = mAction.getWorkStatus();
            if (ManualAction.WorkStatus.DRAWMASK == workStatus) {
                // mIsRememberVisibility keeps remember and restore paired, so a repeated down does
                // not overwrite the saved visibility.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && !mIsRememberVisibility) {
                    mAction.rememberVisibility();
                    mAction.hideAllViews();
                    mIsRememberVisibility = true;
                } else if ((MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event
                        .getAction()) && mIsRememberVisibility){
                    mAction.restoreViewsVisibility();
                    mIsRememberVisibility = false;
                }
            }
        }
    }

    /**
     * Uses TouchEventHelper's moved, long-press and tap flags: outside manual mode a plain tap
     * toggles the default action bar, while a mask is pending it toggles all views, and while
     * drawing the views are hidden on down and restored on up or cancel.
     */
    private void switchDefaultActionbar(MotionEvent event) {
        mTouchHelper.dispatchTouchEvent(event);
        if (!mManualMask) {
            if (mAction != null && MotionEvent.ACTION_UP == event.getAction()) {
                ArcLog.d(TAG, "mMoved: " + mMoved + " mLongPressed: " + mLongPressed);
                if (!mMoved && !mLongPressed)
                    mAction.switchDefaultActionBar();
            }
        } else {
            ManualAction.WorkStatus workStatus = mAction.getWorkStatus();
            if (ManualAction.WorkStatus.PENDINGMASK == workStatus) {
                if ((MotionEvent.ACTION_UP == event.getAction()) && !mMoved && !mLongPressed && mTap) {
                    mTap = false;
                    mAction.switchAllViews();
                }
            } else if (ManualAction.WorkStatus.DRAWMASK == workStatus) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mAction.rememberVisibility();
                    mAction.hideAllViews();
                } else if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                    mAction.restoreViewsVisibility();
                }
            }

        }

    }


    /**
     * Example: a down at time 1000 and a move at 1050 draw nothing; a move at 1150 draws because
     * 150 exceeds 100. Cancel always queues processing, up only through touch_up, and a redraw
     * follows each event so the stroke appears at once.
     */
    private void handleFingerMask(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        ArcLog.e(TAG, "doManualClear in x:" + x + " y: " + y);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mbSingleDown = true;
                mFirstTouchTime = event.getEventTime();
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                mSecondTouchTime = event.getEventTime();
                if ((mSecondTouchTime - mFirstTouchTime) > DoubleTouchTime
                        && mbSingleDown) {
                    touch_move(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if ((mSecondTouchTime - mFirstTouchTime) > DoubleTouchTime) {
                    touch_up();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                processMask();
                break;
        }
        invalidate();
    }

    /**
     * Reloads the mask from ManualAction's applied mask through setMask.
     */
    private void resetMask() {
        setMask(mAction.getApplyMask());
    }

    /**
     * Starts a new path at the down point in bitmap coordinates with the pen width scaled by
     * m_ScaleX. Example: pen 50 at m_ScaleX 2 gives a 100-pixel stroke on the mask, which shows 50
     * pixels wide on screen. Clearing mPathDirty re-enables move and up handling after initMask.
     */
    private void touch_start(float x, float y) {
        mPtDown.x = (int) x;
        mPtDown.y = (int) y;

        ArcLog.e(TAG, "touch_start in mPtDown.x:" + mPtDown.x + " mPtDown.y: " + mPtDown.y);
        float imgMaskX = 0, imgMaskY = 0;

        imgMaskX = mPtDown.x * m_ScaleX + m_OffsetX;
        imgMaskY = mPtDown.y * m_ScaleY + m_OffsetY;
        int nWidth = (int) (m_lastPenWidth * m_ScaleX);

        if (mPaint != null) {
            mPaint.setStrokeWidth(nWidth);
        }
        ArcLog.e(TAG, "touch_start  imgMaskX:" + imgMaskX + " imgMaskY : "
                + imgMaskY);
        if (mPathMask == null) {
            mPathMask = new Path();
        }
        mPathMask.reset();
        mPathMask.moveTo(imgMaskX, imgMaskY);
        mPathDirty = false;
        ArcLog.e(TAG, "touch_start  out");
    }

    /**
     * Each accepted move adds a quadratic segment whose control point is the previous point and
     * whose end is the midpoint to the new one, then draws the whole path onto the mask. Example
     * at scale 1, offset 0: previous (100,100), new (110,104) gives control (100,100) and end
     * (105,102). Smaller moves leave mPtDown unchanged, so steps add up until one crosses the
     * tolerance.
     */
    private void touch_move(float x, float y) {
        ArcLog.e(TAG, "touch_move in");
        if (mPathDirty) {
            ArcLog.e(TAG, "touch_move mPathDirty");
            return;
        }
        float dx = Math.abs(x - mPtDown.x);
        float dy = Math.abs(y - mPtDown.y);

        float imgMaskX = 0;
        float imgMaskY = 0;
        float imgMaskX_LastTime = 0;
        float imgMaskY_LastTime = 0;

        imgMaskX = x * m_ScaleX + m_OffsetX;
        imgMaskY = y * m_ScaleY + m_OffsetY;

        imgMaskX_LastTime = mPtDown.x * m_ScaleX + m_OffsetX;
        imgMaskY_LastTime = mPtDown.y * m_ScaleY + m_OffsetY;

        ArcLog.e(TAG, "touch_move imgMaskX: " + imgMaskX + " imgMaskY: " + imgMaskY);
        ArcLog.e(TAG, "touch_move imgMaskX_LastTime: " + imgMaskX_LastTime + " imgMaskY_LastTime: " + imgMaskY_LastTime);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {

            if (mPathMask != null) {
                mPathMask.quadTo(imgMaskX_LastTime, imgMaskY_LastTime, (imgMaskX + imgMaskX_LastTime) / 2,
                        (imgMaskY + imgMaskY_LastTime) / 2);
                ArcLog.e(TAG, "touch_move 111111111111111");
            }
            if (mMaskCanvas != null) {
                mMaskCanvas.drawPath(mPathMask, mPaint);
                ArcLog.e(TAG, "touch_move 22222222222222222");
            }
            mPtDown.x = (int) x;
            mPtDown.y = (int) y;
            ArcLog.e(TAG, "touch_move 333333333333");
        }
        ArcLog.e(TAG, "touch_move out");
    }

    /**
     * Skipped while the path is dirty; otherwise locks touches and queues mask processing.
     */
    private void touch_up() {
        ArcLog.e(TAG, "touch_up in");
        if (mPathDirty) {
            ArcLog.e(TAG, "touch_move mPathDirty");
            return;
        }

        processMask();
        ArcLog.e(TAG, "touch_up out");
    }

    /**
     * Touches stay locked from here until mProcessManualMask finishes, so no stroke can change the
     * mask while it is read.
     */
    private void processMask() {
        mTouchLock = true;
        postDelayed(mProcessManualMask, 100);

    }

    /**
     * Sends a given mask to ManualAction after 50 ms with touches locked; unlike
     * mProcessManualMask it ignores the result and records no operation.
     */
    public void doMask(final byte[] grey, final boolean isBrush) {
        mTouchLock = true;
        Runnable doMask = new Runnable() {
            @Override
            public void run() {
                mAction.processManualMask(grey, mImgwidth, mImgheight, isBrush);
                mTouchLock = false;
            }

        };
        postDelayed(doMask, 50);
    }

    /*
     * Maps each mask byte to 0x00 or 0xBB and copies the result into the mask bitmap.
     */
    public void setMask(byte[] mask) {
        if (mask != null && mask.length > 0) {
            long currTime = System.currentTimeMillis();
            long arrayLength = mask.length;
            for (int k = 0; k < arrayLength; k++) {
                // Java bytes are signed, so values 0x80 to 0xFF read as negative and become 0xBB,
                // while 0x00 to 0x7F become 0x00; the caller's array is overwritten in place.
                if (mask[k] >= 0)
                    mask[k] = (byte) 0x00;
                else
                    mask[k] = (byte) 0xBB;
            }

            if (mMaskBitmap != null && mask != null) {
                // The array must hold at least the mask's pixel count in bytes, or
                // copyPixelsFromBuffer throws.
                ByteBuffer byteBuffer = ByteBuffer.wrap(mask);
                mMaskBitmap.copyPixelsFromBuffer(byteBuffer);
            }

            rotateMaskBitmap();
            ArcLog.d(TAG, "zdd setMask() cost time =" + (System.currentTimeMillis() - currTime));
            invalidate();
        }
    }

    /**
     * Rebinds mMaskCanvas to mMaskBitmap when mCameraDegress is nonzero; with zero it does
     * nothing.
     */
    public void rotateMaskBitmap() {
        ArcLog.e(TAG, "rotateMaskBitmap: " + mCameraDegress);
        if (mCameraDegress != 0) {
            if (mMaskCanvas != null) {
                mMaskCanvas = null;
            }
            mMaskCanvas = new Canvas(mMaskBitmap);
        }
    }

    /**
     * Copies the mask pixels into a new array of width times height bytes, one byte per pixel in
     * row order, and keeps it in mBufferArray; returns null before a mask exists.
     */
    public byte[] getMaskAreas() {
        long currTime = System.currentTimeMillis();
        if (mBufferArray != null) {
            mBufferArray = null;
        }

        if (mMaskBitmap == null) {
            return mBufferArray;
        }

        if (mMaskBitmap != null) {
            int bytesLength = mMaskBitmap.getWidth() * mMaskBitmap.getHeight();
            ByteBuffer byteBuffer = ByteBuffer.allocate(bytesLength);
            mMaskBitmap.copyPixelsToBuffer(byteBuffer);
            mBufferArray = byteBuffer.array();
        }

        ArcLog.d(TAG, "zdd getMaskAreas() cost time =" + (System.currentTimeMillis() - currTime));

        return mBufferArray;
    }

    /**
     * Moves the observer registration from the old state to the new one; null only detaches.
     */
    public void setImageZoomState(ImageZoomState state) {
        if (mZoomState != null) {
            mZoomState.deleteObserver(this);
        }

        mZoomState = state;

        if (mZoomState != null) {
            mZoomState.addObserver(this);
        }
    }

    /**
     * Uses the same formula as onDraw's source rectangle; without a bitmap the view size stands
     * for the bitmap size. Example: view 1080x1920, bitmap 2160x3840, state zoom 1, pan 0.5: zoomX
     * = 0.5, offset 1080 - 1080 = 0, scale 2160/1080 = 2, so view x 540 maps to bitmap x 1080.
     */
    private void getCurrentOffsetAndScale() {
        int sWidth = getWidth();
        int sHeight = getHeight();
        int bWidth = sWidth, bHeight = sHeight;
        if (mBitmap != null) {
            bWidth = mBitmap.getWidth();
            bHeight = mBitmap.getHeight();
        }
        float panX = 0.5f, panY = 0.5f;
        float zoomX = 1.0f, zoomY = 1.0f;

        if (mZoomState != null) {
            panX = mZoomState.getPanX();
            panY = mZoomState.getPanY();
            if (!(0 == bWidth || 0 == bHeight)) {
                // zoomX is screen pixels per bitmap pixel, so sWidth / zoomX is how many bitmap
                // pixels the view spans.
                zoomX = mZoomState.getZoomX(mAspectQuotient) * sWidth / bWidth;
                zoomY = mZoomState.getZoomY(mAspectQuotient) * sHeight / bHeight;
            }
        }
        int mskWidth = 0, mskHeight = 0;
        if (0.f != zoomX && 0.f != zoomY) {
            m_OffsetX = (int) (bWidth * panX - sWidth / (2 * zoomX));
            m_OffsetY = (int) (bHeight * panY - sHeight / (2 * zoomY));
            mskWidth = (int) (sWidth / zoomX);
            mskHeight = (int) (sHeight / zoomY);
        }
        if (!(0 == sWidth || 0 == sHeight)) {
            m_ScaleX = (float) mskWidth / sWidth;
            m_ScaleY = (float) mskHeight / sHeight;
        }
    }

    /**
     * Recomputed on each layout because the quotient depends on the view size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        calculateAspectQuotient();
    }

    /**
     * Called when ImageZoomState notifies its observers; each zoom or pan change only schedules a
     * redraw here.
     */
    @Override
    public void update(Observable observable, Object data) {

        invalidate();
    }

    /**
     * Detaches from the zoom state and recycles the displayed, mask and auto-mode bitmaps through
     * bitmapRecycle.
     */
    public void unInit() {
        if (mZoomState != null) {
            mZoomState.deleteObserver(this);
        }

        bitmapRecycle();
    }

    /**
     * Each frame multiplies the zoom by 1.14 and moves the pan from the centre toward the tap
     * point in proportion to zoom / 2.3. Example: zoom 1 becomes 1.14, zoomProgress is about
     * 0.496, and a tap at 0.8 gives pan about 0.649. The animation stops once zoom reaches 2.3; the
     * last step can overshoot, e.g. 2.2 becomes 2.508.
     */
    private void autoZoomIn() {
        float scale = mZoomState.getZoom() * mZoomInRate;
        float zoomProgress = scale / mDoubleZoomOut;
        float dx = mDoubleTapDx;
        float dy = mDoubleTapDy;
        dx = 0.5f + (dx - 0.5f) * zoomProgress;
        dy = 0.5f + (dy - 0.5f) * zoomProgress;
        mZoomState.setZoom(scale);
        mZoomState.setPanX(dx);
        mZoomState.setPanY(dy);
        if (scale >= mDoubleZoomOut) {
            mbIsZoom = false;
        }
    }

    /**
     * Multiplies the zoom by 0.85 each frame without going below the state's minimum, and stops on
     * reaching it; pan is left as is. Example: zoom 2.3 with minimum 1 takes six frames: 1.955,
     * 1.662, 1.413, 1.201, 1.021, then 1.0.
     */
    private void autoZoomOut() {

        float zoomMinRatio = mZoomState.getMinZoom();
        float scale = mZoomState.getZoom() * mZoomOutRate;
        scale = Math.max(scale, zoomMinRatio);
        mZoomState.setZoom(scale);
        if (scale <= zoomMinRatio) mbIsZoom = false;

    }

    /**
     * Per frame: advance any double-tap animation, build the source rectangle from pan and zoom,
     * clip a copy against the bitmap to find overscroll edges, let adjustZoomState correct the
     * pan, rebuild and clip the real rectangles, centre the image on the letterboxed axis, then
     * draw image and mask with the same rectangles.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (mBitmap != null && mZoomState != null) {

            if (mbIsZoom) {
                if (mbIsZoomOut) {
                    autoZoomOut();
                } else {
                    autoZoomIn();
                }

                // invalidate keeps onDraw running each frame until the animation clears mbIsZoom.
                mZoomState.notifyObservers();
                invalidate();
            }

            int sWidth = getWidth();
            int sHeight = getHeight();
            int bWidth = mBitmap.getWidth();
            int bHeight = mBitmap.getHeight();

            float panX = mZoomState.getPanX();
            float panY = mZoomState.getPanY();
            float zoomX = 0;
            float zoomY = 0;
            if (0 != bWidth) {
                zoomX = mZoomState.getZoomX(mAspectQuotient) * sWidth / bWidth;
            }
            if (0 != bHeight) {
                zoomY = mZoomState.getZoomY(mAspectQuotient) * sHeight / bHeight;
            }

            // Setup source and destination rectangles
            mRectSrc.left = (int) (bWidth * panX - sWidth / (2 * zoomX) + 0.5);
            mRectSrc.top = (int) (bHeight * panY - sHeight / (2 * zoomY) + 0.5);
            mRectSrc.right = (int) (mRectSrc.left + sWidth / zoomX + 0.5);
            mRectSrc.bottom = (int) (mRectSrc.top + sHeight / zoomY + 0.5);
            mRectDst.left = getLeft();
            mRectDst.top = getTop();
            mRectDst.right = getRight();
            mRectDst.bottom = getBottom();
            Rect mRectSrcForBounceView = new Rect(mRectSrc);
            Rect mRectDstForBounceView = new Rect(mRectDst);
            if (mRectSrcForBounceView.left < 0) {
                // The part of the view the image cannot fill is cut from the destination by
                // turning missing bitmap pixels into screen pixels; example: left at -100 with
                // zoomX 0.5 moves the destination left edge in by 50.
                mRectDstForBounceView.left += -mRectSrcForBounceView.left * zoomX;
                mRectSrcForBounceView.left = 0;
                // An edge is flagged only when the image is at least as large as the view on that
                // axis, so an image narrower than the view never bounces sideways.
                if (isMoveActionWork(true))
                    mCurrentDirection |= BounceView.DIR_LEFT;
            } else if (mRectSrcForBounceView.left > 0) {
                // XOR clears the bit; the test before it keeps XOR from setting a bit that was
                // already clear.
                if ((mCurrentDirection & BounceView.DIR_LEFT) != 0)
                    mCurrentDirection ^= BounceView.DIR_LEFT;
            }
            if (mRectSrcForBounceView.right > bWidth) {
                mRectDstForBounceView.right -= (mRectSrcForBounceView.right - bWidth) * zoomX;
                mRectSrcForBounceView.right = bWidth;

                if (isMoveActionWork(true))
                    mCurrentDirection |= BounceView.DIR_RIGHT;
            } else if (mRectSrcForBounceView.right < bWidth) {
                if ((mCurrentDirection & BounceView.DIR_RIGHT) != 0)
                    mCurrentDirection ^= BounceView.DIR_RIGHT;
            }
            if (mRectSrcForBounceView.top < 0) {
                mRectDstForBounceView.top += -mRectSrcForBounceView.top * zoomY;
                mRectSrcForBounceView.top = 0;
                if (isMoveActionWork(false))
                    mCurrentDirection |= BounceView.DIR_TOP;
            } else if (mRectSrcForBounceView.top > 0) {
                if ((mCurrentDirection & BounceView.DIR_TOP) != 0)
                    mCurrentDirection ^= BounceView.DIR_TOP;
            }
            if (mRectSrcForBounceView.bottom > bHeight) {
                mRectDstForBounceView.bottom -= (mRectSrcForBounceView.bottom - bHeight) * zoomY;
                mRectSrcForBounceView.bottom = bHeight;
                if (isMoveActionWork(false))
                    mCurrentDirection |= BounceView.DIR_BOTTOM;
            } else if (mRectSrcForBounceView.bottom < bHeight) {
                if ((mCurrentDirection & BounceView.DIR_BOTTOM) != 0)
                    mCurrentDirection ^= BounceView.DIR_BOTTOM;
            }

            // The pan may change here, so the source rectangle is rebuilt from the corrected pan
            // below.
            adjustZoomState(bWidth, bHeight, sWidth, sHeight, mRectSrcForBounceView, mRectDstForBounceView, zoomX, zoomY);
            mAction.setIsMoveActionWorkForZoomListener();
            panX = mZoomState.getPanX();
            panY = mZoomState.getPanY();
            // Setup source and destination rectangles
            mRectSrc.left = (int) (bWidth * panX - sWidth / (2 * zoomX));
            mRectSrc.top = (int) (bHeight * panY - sHeight / (2 * zoomY));
            mRectSrc.right = (int) (mRectSrc.left + sWidth / zoomX);
            mRectSrc.bottom = (int) (mRectSrc.top + sHeight / zoomY);


            if (mRectSrc.left < 0) {
                mRectDst.left += -mRectSrc.left * zoomX;
                mRectSrc.left = 0;
            }
            if (mRectSrc.right > bWidth) {
                mRectDst.right -= (mRectSrc.right - bWidth)
                        * zoomX;
                mRectSrc.right = bWidth;
            }
            if (mRectSrc.top < 0) {
                mRectDst.top += -mRectSrc.top * zoomY;
                mRectSrc.top = 0;
            }
            if (mRectSrc.bottom > bHeight) {
                mRectDst.bottom -= (mRectSrc.bottom - bHeight)
                        * zoomY;
                mRectSrc.bottom = bHeight;
            }

            /* Center the image on the axis that has black bars */
            boolean mbPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            if (mbPortrait) {
                mRectDst.top = (sHeight - (mRectDst.bottom - mRectDst.top)) / 2;
                mRectDst.bottom = sHeight - mRectDst.top;

            } else {
                mRectDst.left = (sWidth - (mRectDst.right - mRectDst.left)) / 2;
                mRectDst.right = sWidth - mRectDst.left;
            }


            // Opaque black fills the bars around the image.
            canvas.drawColor(0xff000000);

            if (mBitmap != null && !mBitmap.isRecycled()) {
                canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mBitmapPaint);
            }

            ArcLog.d(TAG, "ArcSoft_DDS draw maskBitmap pos_1");
            if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
                ArcLog.d(TAG, "ArcSoft_DDS draw maskBitmap pos_2");
                // Drawn with the same rectangles as the image so mask pixel coordinates line up
                // with image pixels.
                canvas.drawBitmap(mMaskBitmap, mRectSrc, mRectDst, mBitmapPaint);
            }
            // Edges are reported only while a finger is down and no double-tap animation runs;
            // mShowBounceViewListener must be set before the first draw with a bitmap and zoom
            // state.
            if (mShowBounceViewListener.getIsTouching() && !mbIsZoom) {
                showBounceView(mCurrentDirection);
                mLastDirection = mCurrentDirection;
            }
            mShowBounceViewListener.dealMinZoom();
        }
    }

    /**
     * Returns the live destination rectangle rather than a copy, so callers see it change with
     * each draw.
     */
    public Rect getRectForBounceView() {
        return mRectDst;
    }

    /**
     * Works out the image's full drawn size from the clipped copies; example: a clipped source 500
     * wide shown over 540 screen pixels of a 1000-wide bitmap gives 1080. When the image fits the
     * view on an axis, or overhangs on one side only, the pan is reset: sWidth / (2 * zoomX) /
     * bWidth puts the source left edge at 0, and the other formula puts the right edge at bWidth.
     */
    private void adjustZoomState(int bWidth, int bHeight, int sWidth, int sHeight, Rect mRectSrcForBounceView, Rect mRectDstForBounceView, float zoomX, float zoomY) {
        mBitmapDrawWidth = mRectDstForBounceView.width() * bWidth / mRectSrcForBounceView.width();
        mBitmapDrawHeight = mRectDstForBounceView.height() * bHeight / mRectSrcForBounceView.height();
        if (mBitmapDrawWidth <= sWidth) {   //Image fits the view horizontally
            if (mRectSrc.left > 0) {   //left out of range
                float tmpPanX = ((float) sWidth / (2 * zoomX)) / (float) bWidth;
                mZoomState.setPanX(tmpPanX);
                mRectSrc.left = 0;
            } else if (mRectSrc.right < bWidth) {  //right out of range
                float tmpPanX = (bWidth - sWidth / zoomX + (float) sWidth / (2 * zoomX)) / bWidth;
                mZoomState.setPanX(tmpPanX);
                mRectSrc.right = bWidth;
            }
        } else {  //Image wider than the view
            if (mRectSrc.left < 0 && mRectSrc.right < bWidth) {   //left out of range
                float tmpPanX = ((float) sWidth / (2 * zoomX)) / (float) bWidth;
                mZoomState.setPanX(tmpPanX);
                mRectSrc.left = 0;
            } else if (mRectSrc.left > 0 && mRectSrc.right > bWidth) {  //right out of range
                float tmpPanX = (bWidth - sWidth / zoomX + (float) sWidth / (2 * zoomX)) / bWidth;
                mZoomState.setPanX(tmpPanX);
                mRectSrc.right = bWidth;
            }
        }
        if (mBitmapDrawHeight <= sHeight) {   //Image fits the view vertically
            if (mRectSrc.top > 0) {   //top out of range
                float tmpPanY = ((float) sHeight / (2 * zoomY)) / (float) bHeight;
                mZoomState.setPanY(tmpPanY);
                mRectSrc.top = 0;
            } else if (mRectSrc.bottom < bHeight) {  //bottom out of range
                float tmpPanY = (bHeight - sHeight / zoomY + (float) sHeight / (2 * zoomY)) / bHeight;
                mZoomState.setPanY(tmpPanY);
                mRectSrc.bottom = bHeight;
            }
        } else {  //Image taller than the view
            if (mRectSrc.top < 0 && mRectSrc.bottom < bHeight) {   //top out of range
                float tmpPanY = ((float) sHeight / (2 * zoomY)) / (float) bHeight;
                mZoomState.setPanY(tmpPanY);
                mRectSrc.top = 0;
            } else if (mRectSrc.top > 0 && mRectSrc.bottom > bHeight) {  //bottom out of range
                float tmpPanY = (bHeight - sHeight / zoomY + (float) sHeight / (2 * zoomY)) / bHeight;
                mZoomState.setPanY(tmpPanY);
                mRectSrc.bottom = bHeight;
            }
        }
    }

    /**
     * True when the drawn image is at least as large as the view on that axis; true for
     * isHorizontal checks the width, false checks the height.
     */
    public boolean isMoveActionWork(boolean isHorizontal) {
        boolean ret = true;
        int sWidth = getWidth();
        int sHeight = getHeight();
        if (isHorizontal) {
            if (sWidth <= mBitmapDrawWidth) {
                ret = true;
            } else
                ret = false;
        } else {
            if (sHeight <= mBitmapDrawHeight) {
                ret = true;
            } else
                ret = false;
        }
        return ret;
    }

    public void setShowBounceViewListener(ShowBounceViewListener listener) {
        mShowBounceViewListener = listener;
    }

    /**
     * Clears both edge sets so the next draw starts a bounce for each edge it flags.
     */
    public void reSetDirection() {
        mLastDirection = 0;
        mCurrentDirection = 0;
    }

    /**
     * BounceView edge bit sets; onDraw updates mCurrentDirection, and showBounceView compares it
     * with mLastDirection from the previous frame.
     */
    private int mLastDirection = 0;
    private int mCurrentDirection = 0;
    /**
     * Full drawn size of the image in screen pixels, computed by adjustZoomState and read by
     * isMoveActionWork.
     */
    float mBitmapDrawWidth = 0;
    float mBitmapDrawHeight = 0;

    /**
     * A bit newly set since the last frame starts that edge's bounce, a bit newly cleared ends it,
     * and an unchanged bit does nothing.
     */
    private void showBounceView(int currentDirection) {
        if ((currentDirection & BounceView.DIR_LEFT) != 0 && (mLastDirection & BounceView.DIR_LEFT) == 0) {
            mShowBounceViewListener.startBounce(BounceView.DIR_LEFT);
        } else if ((currentDirection & BounceView.DIR_LEFT) == 0 && (mLastDirection & BounceView.DIR_LEFT) != 0) {
            mShowBounceViewListener.endSingleBounce(BounceView.DIR_LEFT);
        }

        if ((currentDirection & BounceView.DIR_RIGHT) != 0 && (mLastDirection & BounceView.DIR_RIGHT) == 0) {
            mShowBounceViewListener.startBounce(BounceView.DIR_RIGHT);
        } else if ((currentDirection & BounceView.DIR_RIGHT) == 0 && (mLastDirection & BounceView.DIR_RIGHT) != 0) {
            mShowBounceViewListener.endSingleBounce(BounceView.DIR_RIGHT);
        }

        if ((currentDirection & BounceView.DIR_TOP) != 0 && (mLastDirection & BounceView.DIR_TOP) == 0) {
            mShowBounceViewListener.startBounce(BounceView.DIR_TOP);
        } else if ((currentDirection & BounceView.DIR_TOP) == 0 && (mLastDirection & BounceView.DIR_TOP) != 0) {
            mShowBounceViewListener.endSingleBounce(BounceView.DIR_TOP);
        }

        if ((currentDirection & BounceView.DIR_BOTTOM) != 0 && (mLastDirection & BounceView.DIR_BOTTOM) == 0) {
            mShowBounceViewListener.startBounce(BounceView.DIR_BOTTOM);
        } else if ((currentDirection & BounceView.DIR_BOTTOM) == 0 && (mLastDirection & BounceView.DIR_BOTTOM) != 0) {
            mShowBounceViewListener.endSingleBounce(BounceView.DIR_BOTTOM);
        }
    }

    public Bitmap getCurrentBitmap() {
        return mBitmap;
    }


    /**
     * GestureDetector calls onSingleTapConfirmed only once no second tap follows, so a double tap
     * does not toggle the bars.
     */
    class OnSimpleGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(!mManualMask && mAction != null){
                mAction.switchDefaultActionBar();
            }
            if (mManualMask) {
                ManualAction.WorkStatus workStatus = mAction.getWorkStatus();
                if (ManualAction.WorkStatus.PENDINGMASK == workStatus) {
                    mAction.switchAllViews();
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        /**
         * Starts the animation that onDraw runs. The tap point becomes a fraction of the view
         * size, falling back to the centre outside the drawn image or on the letterboxed axis. The
         * direction follows mZoomState.minZoom(): zoom in when it returns true, out otherwise.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mZoomState != null) {
                mbIsZoom = true;
                mAction.hidePopupToast();

                int sWidth = getWidth();
                int sHeight = getHeight();
                // Example: a tap at x 270 in a 1080-wide view gives 0.25.
                mDoubleTapDx = e.getX() / sWidth;
                mDoubleTapDy = e.getY() / sHeight;

                // if the doubletap point beyond the border, set px and py to 0.5f.
                if (e.getY() < mRectDst.top || e.getY() > mRectDst.bottom || e.getX() < mRectDst.left || e.getX() > mRectDst.right) {
                    mDoubleTapDx = 0.5f;
                    mDoubleTapDy = 0.5f;
                }

                if ((sWidth == (mRectDst.right - mRectDst.left)) && (sHeight > (mRectDst.bottom - mRectDst.top))) {
                    // Black bars above and below: keep the vertical center
                    mDoubleTapDy = 0.5f;
                }
                if ((sWidth > (mRectDst.right - mRectDst.left)) && (sHeight == (mRectDst.bottom - mRectDst.top))) {
                    // Black bars left and right: keep the horizontal center
                    mDoubleTapDx = 0.5f;
                }

                mbIsZoomOut = !mZoomState.minZoom();
                invalidate();

            }
            return super.onDoubleTap(e);
        }
    }

    /**
     * A move beyond TOUCH_SLOP marks the gesture as moved and cancels both timers; the long-press
     * timer sets mLongPressed, the tap timer clears mTap, and up cancels the timers and sets mTap
     * again.
     */
    public class TouchEventHelper {

        private Runnable mLongPressRunnable;
        private Runnable mTapRunnable;
        /**
         * Movement threshold in view pixels, much larger than the TOUCH_TOLERANCE used for
         * strokes.
         */
        private final static int TOUCH_SLOP = 50;

        private int mLastMotionX;
        private int mLastMotionY;

        public TouchEventHelper() {
            mLongPressed = false;
            mMoved = false;
            mLongPressRunnable = new Runnable() {
                @Override
                public void run() {
                    mLongPressed = true;
                }
            };

            mTapRunnable = new Runnable() {
                @Override
                public void run() {
                    mTap = false;
                    ArcLog.d(TAG, "dispatchTouchEvent mTap = true");
                }
            };
        }

        public boolean dispatchTouchEvent(MotionEvent ev) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX = x;
                    mLastMotionY = y;

                    mMoved = false;
                    mLongPressed = false;
                    // Both timers are posted to the view's queue and removed on a large move or on
                    // up, so they fire only while a finger stays down and nearly still.
                    PicImageView.this.postDelayed(mLongPressRunnable,
                            ViewConfiguration.getLongPressTimeout());
                    PicImageView.this.postDelayed(mTapRunnable,
                            ViewConfiguration.getTapTimeout());
                    ArcLog.d(TAG, "dispatchTouchEvent down");

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mMoved) {
                        if (Math.abs(mLastMotionX - x) > TOUCH_SLOP
                                || Math.abs(mLastMotionY - y) > TOUCH_SLOP) {

                            mMoved = true;
                            mLongPressed = false;
                            mTap = false;
                            ArcLog.d(TAG, "ACTION_MOVE mMoved: " + mMoved +
                                    " mLongPressed: " + mLongPressed);
                            PicImageView.this.removeCallbacks(mLongPressRunnable);
                            PicImageView.this.removeCallbacks(mTapRunnable);
                            ArcLog.d(TAG, "dispatchTouchEvent MOVE");
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    removeCallbacks(mLongPressRunnable);
                    removeCallbacks(mTapRunnable);
                    ArcLog.d(TAG, "dispatchTouchEvent up");
                    mTap = true;
                    break;
            }
            return true;
        }
    }
}
