/*
 * Shows one of several held bitmaps through the pan and zoom of an observed ImageZoomState. In
 * manual mode a single finger paints or erases a translucent ALPHA_8 mask drawn over that bitmap.
 * Strokes go from onTouchEvent through handleFingerMask to touch_start, touch_move and touch_up,
 * which draw into the mask in bitmap coordinates; ending a stroke posts a runnable that copies the
 * mask bytes to ManualAction. onDraw turns pan and zoom into source and destination rectangles,
 * steps double-tap zoom animations and reports edge overshoot to the bounce listener. setManual
 * and setShowBounceViewListener must be called before touches or drawing arrive.
 */
package com.arcsoft.magicshotstudio.ui.drama;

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

import com.arcsoft.magicshotstudio.ui.drama.ManualAction.WorkStatus;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.MSize;

import java.nio.ByteBuffer;
import java.util.Observable;
import java.util.Observer;

public class PicImageView extends View implements Observer {

    private static final String TAG = "ArcSoft_PicImageView";

    /**
     * Minimum gap in milliseconds between a stroke's down and a move before handleFingerMask
     * draws; an up only processes the mask if a move came later than this.
     */
    private static final Long DoubleTouchTime = 100L;

    /**
     * Indices accepted by setImageIndex, each selecting one of the four held bitmaps; any other
     * value only recomputes the aspect quotient and redraws.
     */
    public static final int SHOW_AUTO_NO_MASK_BITMAP = 0;
    public static final int SHOW_AUTO_WITH_MASK_BITMAP = 1;
    public static final int SHOW_MANUAL_BITMAP = 2;
    public static final int SHOW_RESULT_BITMAP = 3;

    /**
     * Size of the mask that initMask creates and of the bytes sent to ManualAction; only
     * updateResultImage sets it, so a result bitmap must arrive before initMask can build a mask
     * of non-zero size.
     */
    private int mImgwidth = 0;
    private int mImgheight = 0;

    // Manual

    private int m_lastPenWidth = 50;
    /**
     * Bitmap width/height ratio divided by view width/height ratio, passed to the zoom state to
     * split zoom into X and Y factors; a 4000x3000 bitmap in a 1080x1920 view gives 1.333 / 0.5625
     * ≈ 2.37.
     */
    private float mAspectQuotient = 0.0f;

    private static final int MidPenWidth = 50;
    /**
     * Zero colour of the eraser pen and of cleared mask pixels; eraseAllMask fills the whole mask
     * with it.
     */
    private static final int Color_Mask = 0x00000000;
    /**
     * Brush pen colour; only its alpha reaches the ALPHA_8 mask, and mProcessManualMask treats the
     * paint as a brush exactly when its colour equals this value.
     */
    private static final int Color_MaskT = 0xBB111111;

    /**
     * True in manual mode: single-finger strokes then draw the mask, and a single tap toggles all
     * views rather than the default action bar.
     */
    private boolean mManualMask = false;
    private boolean mImageMove = false;
    /**
     * While true, onTouchEvent consumes every event without drawing or gesture handling.
     */
    private boolean mImageAction = false;
    /**
     * Event times of a stroke's down and of its latest move; handleFingerMask compares their
     * difference with DoubleTouchTime on move and on up.
     */
    private Long mFirstTouchTime = 0L;
    private Long mSecondTouchTime = 0L;

    /**
     * The controller this view asks for work status and operate permission and to which it sends
     * masks; the touch and draw paths use it without a null check.
     */
    public void setManual(ManualAction action) {
        mAction = action;
    }

    // Manual end

    public PicImageView(Context context) {
        this(context, null);
    }

    public PicImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here, so init runs for every instance.
     */
    public PicImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Sets the default pen width and brush colour and builds the gesture detector; stroke style,
     * caps and transfer mode are only set later by initMask.
     */
    private void init(Context context) {
        m_lastPenWidth = MidPenWidth;
        mContext = context;
        mPaint.setColor(Color_MaskT);
        mSimpleGestureDetector = new GestureDetector(mContext, new OnSimpleGesture());
    }

    /**
     * Receives events from onTouchEvent: a confirmed single tap toggles bars, and a double tap
     * starts a zoom animation that onDraw advances frame by frame.
     */
    class OnSimpleGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Outside manual mode a confirmed single tap toggles the default action bar.
            if (!mManualMask && null != mAction) {
                mAction.switchDefaultActionBar();
            }

            // In manual mode a tap toggles all views only while the controller waits for a mask
            // (PENDINGMASK), not while drawing.
            if (mManualMask) {
                WorkStatus workStatus = mAction.getWorkStatus();
                if (WorkStatus.PENDINGMASK == workStatus) {
                    mAction.switchAllViews();
                }
            }

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Stores the tap as a fraction of the view size to aim the zoom; while mbIsZoom stays
            // true onDraw calls autoZoomIn or autoZoomOut on each frame.
            if (null != mZoomState) {
                mbIsZoom = true;

                mAction.hidePopupToast();
                int w = getWidth();
                int h = getHeight();
                mDoubleTapDx = e.getX() / w;
                mDoubleTapDy = e.getY() / h;

                // A tap outside the drawn image aims at the centre. Example: in a 1080-wide view a
                // tap at x=270 inside the image gives mDoubleTapDx 0.25.
                if ((e.getY() < mRectDst.top) || (e.getY() > mRectDst.bottom) || (e.getX() < mRectDst.left)
                        || (e.getX() > mRectDst.right)) {
                    mDoubleTapDx = 0.5f;
                    mDoubleTapDy = 0.5f;
                }

                // When the image spans the full width but leaves bands above and below, only the
                // horizontal aim is kept; the next check is the mirror case for bands at the
                // sides.
                if ((w == mRectDst.right - mRectDst.left) && (h > mRectDst.bottom - mRectDst.top)) {
                    mDoubleTapDy = 0.5f;
                }

                if ((w > mRectDst.right - mRectDst.left) && (h == mRectDst.bottom - mRectDst.top)) {
                    mDoubleTapDx = 0.5f;
                }

                // At the minimum zoom a double tap zooms in; at any larger zoom it zooms back out.
                mbIsZoomOut = !mZoomState.minZoom();
                invalidate();
            }

            return super.onDoubleTap(e);
        }
    }

    public boolean isManualMask() {
        return mManualMask;
    }

    public void setManualMask(boolean ManualMask) {
        this.mManualMask = ManualMask;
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
     * Source of pan (the centre of the view as a fraction of the bitmap) and zoom; this view
     * observes it and redraws on each change.
     */
    private ImageZoomState mZoomState = null;

    /**
     * Bitmap being drawn; setImageIndex points it at one of the four held bitmaps, and the mask is
     * drawn over it with the same rectangles.
     */
    private Bitmap mBitmap = null;
    /**
     * ALPHA_8 mask of mImgwidth x mImgheight, one byte per pixel; strokes are drawn into it
     * through mMaskCanvas, and getMaskAreas and setMask copy it as a flat byte array.
     */
    private Bitmap mMaskBitmap = null;
    private Canvas mMaskCanvas = null;
    /**
     * Set by initMask and cleared by touch_start; while set, touch_move and touch_up ignore the
     * stroke, so a stroke that began before the mask was reset is dropped.
     */
    private boolean mPathDirty = false;
    private Path mPathMask = null;
    private Paint mPaint = new Paint();

    /**
     * View-to-bitmap mapping refreshed by getCurrentOffsetAndScale on each single-finger event:
     * bitmap x = view x * m_ScaleX + m_OffsetX.
     */
    private float m_ScaleX = 1.0f;
    private float m_ScaleY = 1.0f;
    private int m_OffsetX = 0;
    private int m_OffsetY = 0;

    /**
     * Bitmap region and screen region of the last draw; onDoubleTap reads mRectDst and
     * getRectForBounceView returns it.
     */
    private Rect mRectSrc = new Rect();
    private Rect mRectDst = new Rect();
    private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint mBitmapMaskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Context mContext = null;
    private ShowBounceViewListener mShowBounceViewListener = null;
    /**
     * Lock held while updateAutoModeBitmap swaps the two auto-mode bitmaps.
     */
    private Object mSyncObject = new Object();

    /**
     * Rotation from setRotateDegress; rotateBitmap and rotateMaskBitmap only test it for non-zero.
     */
    private int mCameraDegress = 0;
    private GestureDetector mSimpleGestureDetector;
    public static final int TOUCH_TOLERANCE = 4; //触摸容忍度
    /**
     * Double-tap animation flags: mbIsZoom keeps onDraw stepping, mbIsZoomOut picks the direction.
     */
    private boolean mbIsZoom = false;
    private boolean mbIsZoomOut = false;
    /**
     * Per-frame zoom multipliers and the zoom at which zooming in stops. From zoom 1.0, seven
     * steps of 1.14 give 2.50, the first value at or above 2.3, and the zoom is left there
     * unclamped.
     */
    private float mZoomOutRate = 0.85f;
    private float mZoomInRate = 1.14f; //zoom in
    private float mDoubleZoomOut = 2.3f;
    /**
     * Stays true until updateAutoModeBitmap receives a non-null no-mask bitmap.
     */
    private boolean mIsAutoNoMaskBitmapNull = true;
    /**
     * Set by initMask when an existing mask had to be rebuilt at a new size, cleared when the size
     * matched, and left as it was when no mask existed yet.
     */
    private boolean mBitmapSizeChanged = false;
    /**
     * True from the down that hid views for drawing until the up, cancel or locked touch that
     * restores them, so each hide is paired with one restore.
     */
    private boolean mIsRememberVisibility = false;

    /**
     * Shared with TouchEventHelper: moved beyond its slop, long-press timeout reached, and still
     * counting as a tap.
     */
    boolean mMoved = false;
    boolean mLongPressed = false;
    boolean mTap = true;
    /**
     * Double-tap point as fractions of view width and height, 0 to 1; autoZoomIn moves the pan
     * toward it.
     */
    float mDoubleTapDx = 0.f;
    float mDoubleTapDy = 0.f;
    TouchEventHelper mTouchHelper = new TouchEventHelper();

    public boolean getBitmapSizeChanged() {
        return mBitmapSizeChanged;
    }

    /**
     * Creates or resizes the mask to mImgwidth x mImgheight and sets up the pen; does nothing
     * while no bitmap is shown. A mask that already has the right size keeps its painted pixels.
     */
    public void initMask() {
        long curr = System.currentTimeMillis();

        if (null != mBitmap) {
            if (null != mMaskBitmap) {
                // A different size means another image: the old mask is recycled and a cleared one
                // is built.
                if ((mImgwidth != mMaskBitmap.getWidth()) || (mImgheight != mMaskBitmap.getHeight())) {
                    mBitmapSizeChanged = true;
                    recycleBitmap(mMaskBitmap);
                    mMaskBitmap = Bitmap.createBitmap(mImgwidth, mImgheight, Bitmap.Config.ALPHA_8);
                    eraseAllMask();
                } else {
                    mBitmapSizeChanged = false;
                }
            } else {
                mMaskBitmap = Bitmap.createBitmap(mImgwidth, mImgheight, Bitmap.Config.ALPHA_8);
                eraseAllMask();
            }

            //Pen        
            this.m_lastPenWidth = MidPenWidth;
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(m_lastPenWidth);
            // SRC makes each stroke replace mask pixels with the pen's alpha, so the zero-alpha
            // eraser colour clears pixels instead of blending into them with no effect.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            mBitmapMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            if (null != mMaskCanvas) {
                mMaskCanvas = null;
            }
            // The canvas is rebuilt every time because the mask bitmap may have just been
            // replaced.
            mMaskCanvas = new Canvas(mMaskBitmap);

            if (null == mPathMask) {
                mPathMask = new Path();
            }
            mPathMask.reset();
            
            // Marks any stroke in progress as stale so touch_move and touch_up skip it until the
            // next down.
            mPathDirty = true;
            ArcLog.d(TAG, "xyz initMask() cost time =" + (System.currentTimeMillis() - curr));
        }
    }

    /**
     * Bitmaps that setImageIndex chooses between; the update methods below replace them and
     * recycle the bitmaps they displace.
     */
    private Bitmap mAutoNoMaskBitmap = null;
    private Bitmap mAutoWithMaskBitmap = null;
    public Bitmap mManualBitmap = null;
    public Bitmap mResultBitmap = null;

    /**
     * Switches the shown bitmap; a null or recycled bitmap at that index leaves the current one
     * showing. The aspect quotient is recomputed because the new bitmap may have another shape.
     */
    public void setImageIndex(int index) {
        switch (index) {
            case SHOW_AUTO_NO_MASK_BITMAP:
                if (null != mAutoNoMaskBitmap && !mAutoNoMaskBitmap.isRecycled()) {
                    rotateBitmap(mAutoNoMaskBitmap);
                }
                break;
            case SHOW_AUTO_WITH_MASK_BITMAP:
                if (null != mAutoWithMaskBitmap && !mAutoWithMaskBitmap.isRecycled()) {
                    rotateBitmap(mAutoWithMaskBitmap);
                }
                break;
            case SHOW_MANUAL_BITMAP:
                if (null != mManualBitmap && !mManualBitmap.isRecycled()) {
                    rotateBitmap(mManualBitmap);
                }
                break;
            case SHOW_RESULT_BITMAP:
                if (null != mResultBitmap && !mResultBitmap.isRecycled()) {
                    rotateBitmap(mResultBitmap);
                }
                break;
            default:
                break;
        }

        calculateAspectQuotient();
        invalidate();
    }

    /**
     * Skips null and already-recycled bitmaps, so it can be called on any of the fields.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if ((null != bitmap) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The bitmap shown before is one of the four held above, not a copy, so it is recycled only
     * when none of them holds it any more.
     */
    private void rotateBitmap(Bitmap bitmap) {
        if ((null != bitmap) && !bitmap.isRecycled()) {
            if ((mBitmap != mAutoNoMaskBitmap) && (mBitmap != mAutoWithMaskBitmap) && (mBitmap != mManualBitmap) && (mBitmap != mResultBitmap)) {
                recycleBitmap(mBitmap);
            }

            if (0 != mCameraDegress) {
                mBitmap = bitmap;
            } else {
                mBitmap = bitmap;
            }
        }
    }

    public boolean getIsMaskShow() {
        return mbShowMask;
    }

    public boolean getIsAutoNoMaskBitmapNull() {
        return mIsAutoNoMaskBitmapNull;
    }

    public void setIsMaskShow(boolean bShowMask) {
        mbShowMask = bShowMask;
    }

    public void setRotateDegress(int degress) {
        mCameraDegress = degress;
    }

    /**
     * A zero-height bitmap gives a ratio of 0; a zero-height view, as before layout, leaves the
     * previous quotient in place, and onLayout calls this again once the size is known.
     */
    private void calculateAspectQuotient() {
        if (null != mBitmap) {
            int bitmapWidth = mBitmap.getWidth();
            int bitmapHeight = mBitmap.getHeight();
            int imageViewWidth = getWidth();
            int imageViewHeight = getHeight();

            float ratioBitmap = 0.0f;
            float ratioImageView = 0.0f;
            if (0 != bitmapHeight) ratioBitmap = (float) bitmapWidth / (float) bitmapHeight;
            if (0 != imageViewHeight) ratioImageView = (float) imageViewWidth / (float) imageViewHeight;

            if (0.0f != ratioImageView) {
                mAspectQuotient = ratioBitmap / ratioImageView;
            }
        }
    }

    /**
     * Recycles and nulls the shown bitmap, the mask and both auto-mode bitmaps. mBitmap may be the
     * same object as an auto-mode bitmap, which is why each later recycle checks isRecycled first.
     */
    public void bitmapRecycle() {
        if (null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (null != mMaskBitmap) {
            if (!mMaskBitmap.isRecycled()) {
                mMaskBitmap.recycle();
            }
            mMaskBitmap = null;
        }

        if (null != mAutoNoMaskBitmap) {
            if (!mAutoNoMaskBitmap.isRecycled()) {
                mAutoNoMaskBitmap.recycle();
            }
            mAutoNoMaskBitmap = null;
        }

        if (null != mAutoWithMaskBitmap) {
            if (!mAutoWithMaskBitmap.isRecycled()) {
                mAutoWithMaskBitmap.recycle();
            }
            mAutoWithMaskBitmap = null;
        }
    }

    /**
     * Overrides View.getScaleX to return the view-to-bitmap factor from getCurrentOffsetAndScale,
     * not the View's own transform scale.
     */
    @Override
    public float getScaleX() {
        return m_ScaleX;
    }

    @Override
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
     * Switches the pen to painting; mProcessManualMask also reads the paint colour to tell brush
     * from eraser.
     */
    public void setPenValid() {
        mPaint.setColor(Color_MaskT);
    }

    public void setRubberValid() {
        mPaint.setColor(Color_Mask);
    }

    /**
     * Clears every mask pixel to zero alpha; the stroke path is left as it is.
     */
    public void eraseAllMask() {
        if (null != mMaskBitmap) {
            mMaskBitmap.eraseColor(Color_Mask);
        }
    }

    // Manual_Code
    ManualAction mAction;
    /**
     * True from a single-finger down until a second pointer appears; touch_move draws only while
     * it is set, so adding a finger ends the stroke.
     */
    private boolean mbSingleDown = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ArcLog.e(TAG, "onTouchEvent,action: " + event.getAction());
        // While a mask is being processed every event is refused; views hidden for drawing are
        // restored here because the up that would restore them can arrive during the lock.
        if (mTouchLock) {
            ArcLog.e(TAG, "doManualClear mTouchLock return");
            if (mIsRememberVisibility) {
                mAction.restoreViewsVisibility();
                mIsRememberVisibility = false;
            }
            return false;
        }

        // Returning true still claims the gesture, so further events keep arriving while
        // mImageAction is set.
        if (mImageAction) {
            ArcLog.e(TAG, "onTouchEvent,mImageAction return ");
            return true;
        }

        // Returning false on a down means the view gets no further events of that gesture.
        if (!mAction.getOperateEnable()) {
            ArcLog.e(TAG, "onTouchEvent, getOperateEnable false return ");
            return false;
        }

        int pointnum = event.getPointerCount();
        ArcLog.e(TAG, "onTouchEvent, pointnum " + pointnum);
        // Only single-finger events draw, and the offset and scale are refreshed first so the
        // stroke maps through the current zoom.
        if (1 == pointnum) {
            getCurrentOffsetAndScale();
            ArcLog.e(TAG, "onTouchEvent, single touch mManualMask: " + mManualMask);
            if (mManualMask) {
                WorkStatus workStatus = mAction.getWorkStatus();
                if (WorkStatus.DRAWMASK == workStatus) {
                    handleFingerMask(event);
                }
            }
        } else {
            if (mbSingleDown) {
                if (mManualMask) {
                    WorkStatus workStatus = mAction.getWorkStatus();
                    if (WorkStatus.DRAWMASK == workStatus) {
                    }
                }
            }

            ArcLog.e(TAG, "onTouchEvent, mult touch ");

            // A second pointer ends drawing for this gesture; touch_move then does nothing until
            // the next single-finger down.
            mbSingleDown = false;
        }

        // Every accepted event also goes to the gesture detector for taps and double taps, and to
        // showEditBar to hide or restore views around a stroke.
        mSimpleGestureDetector.onTouchEvent(event);
        showEditBar(event);

        return true;
    }

    /**
     * In drawing state the first down saves the visibility of the other views and hides them, and
     * up or cancel restores them; mIsRememberVisibility keeps each hide paired with one restore.
     */
    private void showEditBar(MotionEvent event) {
        if (mManualMask) {
            WorkStatus workStatus = mAction.getWorkStatus();
            if (WorkStatus.DRAWMASK == workStatus) {
                if ((event.getAction() == MotionEvent.ACTION_DOWN) && !mIsRememberVisibility) {
                    mAction.rememberVisibility();
                    mAction.hideAllViews();
                    mIsRememberVisibility = true;
                }  else if (((MotionEvent.ACTION_UP == event.getAction())
                        || (MotionEvent.ACTION_CANCEL == event.getAction())) && mIsRememberVisibility) {
                    mAction.restoreViewsVisibility();
                    mIsRememberVisibility = false;
                }
            }
        }
    }

    private void switchDefaultActionbar(MotionEvent event) {
        mTouchHelper.dispatchTouchEvent(event);

        if (!mManualMask) {
            if (null != mAction && MotionEvent.ACTION_UP == event.getAction()) {
                ArcLog.d(TAG, "mMoved: " + mMoved + " mLongPressed: " + mLongPressed);
                if (!mMoved && !mLongPressed) {
                    mAction.switchDefaultActionBar();
                }
            }
        } else {
            WorkStatus workStatus = mAction.getWorkStatus();
            if (WorkStatus.PENDINGMASK == workStatus) {
                if ((MotionEvent.ACTION_UP == event.getAction()) && !mMoved && !mLongPressed && mTap) {
                    mTap = false;
                    mAction.switchAllViews();
                }
            } else if (WorkStatus.DRAWMASK == workStatus) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mAction.rememberVisibility();
                    mAction.hideAllViews();
                } else if ((MotionEvent.ACTION_UP == event.getAction())
                        || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                    mAction.restoreViewsVisibility();
                }
            }
        }
    }

    /**
     * Turns one pointer's events into a stroke: down starts the path, moves draw only after
     * DoubleTouchTime has passed since down, up processes the mask only if a late enough move
     * came, and cancel processes it at once. Example: down at t=1000, a move at t=1080 draws
     * nothing, a move at t=1120 draws.
     */
    private void handleFingerMask(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        ArcLog.e(TAG, "doManualClear in" + " x:" + x + " y: " + y);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mbSingleDown = true;

                mFirstTouchTime = event.getEventTime();
                touch_start(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                mSecondTouchTime = event.getEventTime();
                if (((mSecondTouchTime - mFirstTouchTime) > DoubleTouchTime) && mbSingleDown) {
                    touch_move(x, y);
                }
                break;

            case MotionEvent.ACTION_UP:
                if ((mSecondTouchTime - mFirstTouchTime) > DoubleTouchTime) {
                    touch_up();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                this.processMask();
                break;
        }
        // Redraws after every event so the new segment appears.
        invalidate();
    }

    private void resetMask() {
        setMask(mAction.getApplyMask());
    }

    /**
     * Maps the down point into bitmap pixels and starts a new path there. The pen width is scaled
     * by m_ScaleX: at m_ScaleX 2.0 the 50 px pen is 100 bitmap pixels wide, which is still 50 px
     * on screen.
     */
    private void touch_start(float x, float y) {
        mPtDown.x = (int) x;
        mPtDown.y = (int) y;
        ArcLog.e(TAG, "touch_start in" + " mPtDown.x:" + mPtDown.x + " mPtDown.y: " + mPtDown.y);

        float imgMaskX = mPtDown.x * m_ScaleX + m_OffsetX;
        float imgMaskY = mPtDown.y * m_ScaleY + m_OffsetY;

        int maskPenWidth = (int) (this.m_lastPenWidth * m_ScaleX);
        if (null != this.mPaint) {
            this.mPaint.setStrokeWidth(maskPenWidth);
        }

        ArcLog.e(TAG, "touch_start " + " imgMaskX:" + imgMaskX + " imgMaskY : " + imgMaskY);
        if (null == this.mPathMask) {
            this.mPathMask = new Path();
        }
        this.mPathMask.reset();
        this.mPathMask.moveTo(imgMaskX, imgMaskY);

        // Clearing the flag lets touch_move and touch_up act on this stroke.
        this.mPathDirty = false;
        ArcLog.e(TAG, "touch_start " + " out");
    }

    /**
     * Extends the path with a quadratic curve whose control point is the previous touch and whose
     * end is halfway to the new touch, which smooths the line. A move under TOUCH_TOLERANCE view
     * pixels on both axes is ignored and leaves mPtDown where it was, so small jitters add up
     * until one axis reaches 4.
     */
    private void touch_move(float x, float y) {
        ArcLog.e(TAG, "touch_move in");

        if (this.mPathDirty) {
            ArcLog.e(TAG, "touch_move mPathDirty");
            return;
        }

        float dx = Math.abs(x - mPtDown.x);
        float dy = Math.abs(y - mPtDown.y);

        float imgMaskX = x * m_ScaleX + m_OffsetX;
        float imgMaskY = y * m_ScaleY + m_OffsetY;
        float imgMaskX_LastTime = mPtDown.x * m_ScaleX + m_OffsetX;
        float imgMaskY_LastTime = mPtDown.y * m_ScaleY + m_OffsetY;

        ArcLog.e(TAG, "touch_move imgMaskX: " + imgMaskX + " imgMaskY: " + imgMaskY);
        ArcLog.e(TAG, "touch_move imgMaskX_LastTime: " + imgMaskX_LastTime + " imgMaskY_LastTime: " + imgMaskY_LastTime);

        if ((dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE)) {
            if (null != mPathMask) {
                mPathMask.quadTo(imgMaskX_LastTime, imgMaskY_LastTime, (imgMaskX + imgMaskX_LastTime) / 2, (imgMaskY + imgMaskY_LastTime) / 2);
                ArcLog.e(TAG, "touch_move 111111111111111");
            }

            if (null != mMaskCanvas) {
                // Draws the whole path built so far onto the mask, not only the new segment.
                mMaskCanvas.drawPath(mPathMask, mPaint);
                ArcLog.e(TAG, "touch_move 22222222222222222");
            }
            // mPtDown stays in view coordinates and is mapped again on the next move with the
            // scale current at that time.
            mPtDown.x = (int) x;
            mPtDown.y = (int) y;
            ArcLog.e(TAG, "touch_move 333333333333");
        }
        ArcLog.e(TAG, "touch_move out");
    }

    /**
     * Passes the finished stroke to processMask unless initMask reset the mask during the stroke.
     */
    private void touch_up() {
        ArcLog.e(TAG, "touch_up in");

        if (this.mPathDirty) {
            ArcLog.e(TAG, "touch_move mPathDirty");
            return;
        }

        this.processMask();

        ArcLog.e(TAG, "touch_up out");
    }

    boolean mTouchLock = false;

    /**
     * Locks out touches and runs mProcessManualMask on the UI thread 100 ms later; onTouchEvent
     * refuses events until the runnable clears the lock.
     */
    private void processMask() {
        mTouchLock = true;
        postDelayed(mProcessManualMask, 100);
    }

    /**
     * Copies the whole mask as bytes and sends them, with the image size and the brush or eraser
     * choice, to the controller; the bytes go to saveOperate only when processing succeeds.
     */
    Runnable mProcessManualMask = new Runnable() {

        @Override
        public void run() {
            ArcLog.e(TAG, "mProcessManualMask run " );
            byte[] grey8 = getMaskAreas();
            boolean isBrush = (mPaint.getColor() == Color_MaskT);
            boolean success = mAction.processManualMask(grey8, mImgwidth, mImgheight, isBrush);
            if (success) {
                ArcLog.d(TAG, "mAction.saveOperate in");
                mAction.saveOperate(grey8, isBrush);
            }
            // The lock is released whether or not processing succeeded.
            mTouchLock = false;
            ArcLog.e(TAG, "mProcessManualMask run out");
        }
    };

    /**
     * Sends a given mask to the controller 50 ms later under the same touch lock; the mask on
     * screen is left as it is and saveOperate is not called.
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

    // grey mask must be same size and rotate with src pic.
    public void setMask(byte[] mask) {
        if (null == mask) {
            return;
        }

        // Rewrites the caller's array in place: a byte with its high bit set (128 to 255 unsigned)
        // becomes -69 and any other byte becomes 0, so 127 gives 0 and 128 gives -69; the bytes
        // then go straight into the mask bitmap. An empty array is ignored.
        if (mask.length > 0) {
            long time = System.currentTimeMillis();
            long arrayLength = mask.length;
            for (int k = 0; k < arrayLength; k++) {
                if (mask[k] >= 0) {
                    mask[k] = Color_Mask;
                } else {
                    mask[k] = -69;
                }
            }

            if (null != mMaskBitmap && null != mask) {
                ByteBuffer buffer = ByteBuffer.wrap(mask);
                mMaskBitmap.copyPixelsFromBuffer(buffer);
            }
            rotateMaskBitmap();
            ArcLog.d(TAG, "xyz setMask() cost time =" + (System.currentTimeMillis() - time));
            invalidate();
        }
    }

    /**
     * With a non-zero rotation, builds a new canvas on the current mask bitmap for later strokes.
     */
    public void rotateMaskBitmap() {
        ArcLog.e(TAG, "rotateMaskBitmap: " + mCameraDegress);
        if (0 != mCameraDegress) {
            if (null != mMaskCanvas) {
                mMaskCanvas = null;
            }
            mMaskCanvas = new Canvas(mMaskBitmap);
        }
    }

    // Returns the mask pixels as bytes, or null when there is no mask bitmap.
    public byte[] getMaskAreas() {
        long curr = System.currentTimeMillis();
        if (null != mBufferArray) {
            mBufferArray = null;
        }

        if (null == mMaskBitmap) {
            return mBufferArray;
        }

        if (null != mMaskBitmap) {
            // ALPHA_8 holds one byte per pixel, so the buffer is sized width*height; a new array
            // is allocated on each call and also kept in mBufferArray.
            int length = mMaskBitmap.getWidth() * mMaskBitmap.getHeight();
            ByteBuffer dstBuffer = ByteBuffer.allocate(length);

            mMaskBitmap.copyPixelsToBuffer(dstBuffer);
            mBufferArray = dstBuffer.array();
        }
        ArcLog.d(TAG, "xyz getMaskAreas() cost time =" + (System.currentTimeMillis() - curr));
        return mBufferArray;
    }

    private Point mPtDown = new Point();

    /**
     * Moves the observer registration from the old zoom state to the new one, so only the current
     * state triggers redraws; passing null detaches.
     */
    public void setImageZoomState(ImageZoomState zoomState) {
        if (null != mZoomState) {
            mZoomState.deleteObserver(this);
        }
        mZoomState = zoomState;

        if (null != mZoomState) {
            mZoomState.addObserver(this);
        }
    }

    /**
     * Computes the view-to-bitmap mapping with the same pan and zoom formula as onDraw's source
     * rectangle. Example: bitmap 2000 wide, view 1000, state zoom factor 1 gives zoomX 0.5; with
     * panX 0.5 the offset is 2000*0.5 - 1000/(2*0.5) = 0, the source width is 2000 and m_ScaleX is
     * 2.0.
     */
    private void getCurrentOffsetAndScale() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int bitmapWidth = viewWidth;
        int bitmapHeight = viewHeight;
        if (null != mBitmap) {
            bitmapWidth = mBitmap.getWidth();
            bitmapHeight = mBitmap.getHeight();
        }

        float panX = 0.5f;
        float panY = 0.5f;
        float zoomX = 1.0f;
        float zoomY = 1.0f;
        int srcWidth = 0;
        int srcHeight = 0;
        if (null != mZoomState) {
            panX = mZoomState.getPanX();
            panY = mZoomState.getPanY();

            if ((0 != bitmapWidth) && (0 != bitmapHeight)) {
                zoomX = mZoomState.getZoomX(mAspectQuotient) * viewWidth / bitmapWidth;
                zoomY = mZoomState.getZoomY(mAspectQuotient) * viewHeight / bitmapHeight;
            }
        }

        // A zero zoom factor would divide by zero; the offsets then keep their previous values and
        // the scale becomes 0.
        if ((0.0f != zoomX) && (0.0f != zoomY)) {
            m_OffsetX = (int) (bitmapWidth * panX - viewWidth / (2 * zoomX));
            m_OffsetY = (int) (bitmapHeight * panY - viewHeight / (2 * zoomY));
            srcWidth = (int) (viewWidth / zoomX);
            srcHeight = (int) (viewHeight / zoomY);
        }

        if ((0 != viewWidth) && (0 != viewHeight)) {
            m_ScaleX = (float) srcWidth / (float) viewWidth;
            m_ScaleY = (float) srcHeight / (float) viewHeight;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        calculateAspectQuotient();
    }

    @Override
    public void update(Observable observable, Object data) {
        invalidate();
    }

    /**
     * Detaches from the zoom state and recycles the bitmaps that bitmapRecycle covers.
     */
    public void unInit() {
        if (null != mZoomState) {
            mZoomState.deleteObserver(this);
        }
        bitmapRecycle();
    }

    private byte[] mBufferArray = null;

    /**
     * One animation step: multiplies the zoom by 1.14 and moves the pan from the centre toward the
     * tapped point in proportion to zoom/2.3. Example: Dx 0.8 at zoom 1.0 gives zoom 1.14,
     * progress 0.496 and panX 0.5 + 0.3*0.496 ≈ 0.649. Animation ends once zoom reaches 2.3.
     */
    private void autoZoomIn() {
        float tempZoom = mZoomState.getZoom() * mZoomInRate;
        float zoomProgress = (tempZoom / mDoubleZoomOut);
        float tempPx = 0.5f + (mDoubleTapDx - 0.5f) * zoomProgress;
        float tempPy = 0.5f + (mDoubleTapDy - 0.5f) * zoomProgress;
        mZoomState.setZoom(tempZoom);
        mZoomState.setPanX(tempPx);
        mZoomState.setPanY(tempPy);

        if (tempZoom >= mDoubleZoomOut) {
            mbIsZoom = false;
        }
    }

    /**
     * One step: multiplies the zoom by 0.85, clamps it at the state's minimum and ends the
     * animation there; onDraw's adjustment pass handles the pan.
     */
    private void autoZoomOut() {
        float minZoomRat = mZoomState.getMinZoom();
        float tempZoom = mZoomState.getZoom() * mZoomOutRate;
        tempZoom = Math.max(tempZoom, minZoomRat);
        mZoomState.setZoom(tempZoom);

        if (tempZoom <= minZoomRat) {
            mbIsZoom = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn, not even the background, until both a bitmap and a zoom state are set.
        if ((null != mBitmap) && null != (mZoomState)) {
            // An active double-tap zoom advances one step per frame, calls notifyObservers and
            // schedules the next frame.
            if (mbIsZoom) {
                if (mbIsZoomOut) {
                    autoZoomOut();
                } else {
                    autoZoomIn();
                }
                mZoomState.notifyObservers();
                invalidate();
            }

            int viewWidth = getWidth();
            int viewHeight = getHeight();
            int bitmapWidth = mBitmap.getWidth();
            int bitmapHeight = mBitmap.getHeight();

            float panX = mZoomState.getPanX();
            float panY = mZoomState.getPanY();
            float zoomX = 0.0f;
            float zoomY = 0.0f;
            // zoomX and zoomY convert bitmap pixels to view pixels; they stay 0 if a bitmap
            // dimension is 0.
            if (0 != bitmapWidth) zoomX = mZoomState.getZoomX(mAspectQuotient) * viewWidth / bitmapWidth;
            if (0 != bitmapHeight) zoomY = mZoomState.getZoomY(mAspectQuotient) * viewHeight / bitmapHeight;

            // Setup source and destination rectangles
            mRectSrc.left = (int) (bitmapWidth * panX - viewWidth / (2 * zoomX) + 0.5);
            mRectSrc.top = (int) (bitmapHeight * panY - viewHeight / (2 * zoomY) + 0.5);
            mRectSrc.right = (int) (mRectSrc.left + viewWidth / zoomX + 0.5);
            mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zoomY + 0.5);

            // The destination starts as the view's bounds from getLeft, getTop, getRight and
            // getBottom and is then shrunk wherever the source runs past the bitmap.
            mRectDst.left = getLeft();
            mRectDst.top = getTop();
            mRectDst.right = getRight();
            mRectDst.bottom = getBottom();

            //change moving to src rec and dest rec
            Rect srcRect = new Rect(mRectSrc);
            // These copies are clipped only to find edge-overshoot directions and the drawn size;
            // the rectangles actually drawn are rebuilt below from the adjusted pan.
            Rect dstRect = new Rect(mRectDst);
            //left        		
            if (srcRect.left < 0) {
                // Source left of the bitmap: the destination moves right by the overshoot in view
                // pixels, so srcRect.left -100 at zoomX 0.5 moves it 50 px. If horizontal panning
                // is possible the LEFT bit is set for the bounce, and it is cleared once the
                // source is back inside.
                dstRect.left = (int) (dstRect.left + (-srcRect.left) * zoomX);
                srcRect.left = 0;
                if (isMoveActionWork(true)) {
                    mCurrentDirection = mCurrentDirection | LEFT;
                }
            } else if (srcRect.left > 0) {
                if ((mCurrentDirection & LEFT) != 0) {
                    // XOR clears the bit here because the test above shows it is set.
                    mCurrentDirection = mCurrentDirection ^ LEFT;
                }
            }

            //right
            if (srcRect.right > bitmapWidth) {
                dstRect.right = (int) (dstRect.right - (srcRect.right - bitmapWidth) * zoomX);
                srcRect.right = bitmapWidth;
                if (isMoveActionWork(true)) {
                    mCurrentDirection = mCurrentDirection | RIGHT;
                }
            } else if (srcRect.right < bitmapWidth) {
                if ((mCurrentDirection & RIGHT) != 0) {
                    mCurrentDirection = mCurrentDirection ^ RIGHT;
                }
            }

            //top
            if (srcRect.top < 0) {
                dstRect.top = (int) (dstRect.top + (-srcRect.top) * zoomY);
                srcRect.top = 0;
                if (isMoveActionWork(false)) {
                    mCurrentDirection = mCurrentDirection | UP;
                }
            } else if (srcRect.top > 0) {
                if ((mCurrentDirection & UP) != 0) {
                    mCurrentDirection = mCurrentDirection ^ UP;
                }
            }

            //bottom
            if (srcRect.bottom > bitmapHeight) {
                dstRect.bottom = (int) (dstRect.bottom - (srcRect.bottom - bitmapHeight) * zoomY);
                srcRect.bottom = bitmapHeight;
                if (isMoveActionWork(false)) {
                    mCurrentDirection = mCurrentDirection | DOWN;
                }
            } else if (srcRect.bottom < bitmapHeight) {
                if ((mCurrentDirection & DOWN) != 0) {
                    mCurrentDirection = mCurrentDirection ^ DOWN;
                }
            }

            //adjust
            adjustZoomState(bitmapWidth, bitmapHeight, viewWidth, viewHeight,
                    srcRect, dstRect, zoomX, zoomY);
            mAction.setIsMoveActionWorkForZoomListener();

            // Pan is read again because adjustZoomState may have changed it; the rectangles are
            // rebuilt from it without the +0.5 rounding used above and clipped the same way.
            panX = mZoomState.getPanX();
            panY = mZoomState.getPanY();
            // Setup source and destination rectangles
            mRectSrc.left = (int) (bitmapWidth * panX - viewWidth / (2 * zoomX));
            mRectSrc.top = (int) (bitmapHeight * panY - viewHeight / (2 * zoomY));
            mRectSrc.right = (int) (mRectSrc.left + viewWidth / zoomX);
            mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zoomY);

            //left        		
            if (mRectSrc.left < 0) {
                mRectDst.left = (int) (mRectDst.left + (-mRectSrc.left) * zoomX);
                mRectSrc.left = 0;
            }

            //right
            if (mRectSrc.right > bitmapWidth) {
                mRectDst.right = (int) (mRectDst.right - (mRectSrc.right - bitmapWidth) * zoomX);
                mRectSrc.right = bitmapWidth;
            }

            //top
            if (mRectSrc.top < 0) {
                mRectDst.top = (int) (mRectDst.top + (-mRectSrc.top) * zoomY);
                mRectSrc.top = 0;
            }

            //bottom
            if (mRectSrc.bottom > bitmapHeight) {
                mRectDst.bottom = (int) (mRectDst.bottom - (mRectSrc.bottom - bitmapHeight) * zoomY);
                mRectSrc.bottom = bitmapHeight;
            }

            Configuration cf = getResources().getConfiguration();
            int ori = cf.orientation;
            boolean portrait = (Configuration.ORIENTATION_PORTRAIT == ori);

            // In portrait the image is centred vertically, in landscape horizontally, replacing
            // the top/bottom or left/right found above. Example: view height 1920 and image height
            // 810 give top 555 and bottom 1365.
            if (portrait) {
                mRectDst.top = (viewHeight - (mRectDst.bottom - mRectDst.top)) / 2;
                mRectDst.bottom = viewHeight - mRectDst.top;
            } else {
                mRectDst.left = (viewWidth - (mRectDst.right - mRectDst.left)) / 2;
                mRectDst.right = viewWidth - mRectDst.left;
            }

            // A black background fills any band the image does not cover.
            canvas.drawColor(0xFF000000);
            if (null != mBitmap && !mBitmap.isRecycled()) {
                canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mBitmapPaint);
            }

            ArcLog.d(TAG, "ArcSoft_DDS draw maskBitmap pos_1");
            if (null != mMaskBitmap && !mMaskBitmap.isRecycled()) {
                ArcLog.d(TAG, "ArcSoft_DDS draw maskBitmap pos_2");
                // The mask uses the photo's rectangles, so each mask pixel lies over its image
                // pixel.
                canvas.drawBitmap(mMaskBitmap, mRectSrc, mRectDst, mBitmapPaint);
            }

            //bounce view
            if ((mShowBounceViewListener.getIsTouching()) && !mbIsZoom) {
                showBounceView(mCurrentDirection);
                mLastDirection = mCurrentDirection;
            }

            mShowBounceViewListener.dealMinZoom();
        }
    }

    /**
     * Returns the destination rectangle itself, not a copy, so its contents change on the next
     * draw.
     */
    public Rect getRectForBounceView() {
        return mRectDst;
    }

    /**
     * Works out how large the image is on screen and rewrites the pan on each axis so the image
     * stays against its edge. When the drawn size fits in the view, it pins the image to the side
     * it moved away from; when larger, it pins only if one side shows a gap while bitmap remains
     * beyond the other. It reads the rounded mRectSrc, not the clipped copies.
     */
    private void adjustZoomState(int bitmapWidth, int bitmapHeight,
            int viewWidth, int viewHeight, Rect srcRect, Rect dstRect,
            float zoomX, float zoomY) {
        // Scales the clipped destination back to the full bitmap: 500 destination pixels from 1000
        // source pixels of a 2000-wide bitmap give 1000 view pixels.
        mBitmapDrawWidth = ((dstRect.width() * bitmapWidth) / srcRect.width());
        mBitmapDrawHeight = ((dstRect.height() * bitmapHeight) / srcRect.height());

        float panX_new;
        //if bitmap is smaller than view
        if (mBitmapDrawWidth <= viewWidth) {
            //left
            if (mRectSrc.left > 0) {
                // Pan that puts the source's left edge on bitmap column 0: view 1000, zoomX 0.5,
                // bitmap 2000 give (1000/1)/2000 = 0.5.
                panX_new = (viewWidth / (zoomX * 2)) / bitmapWidth;
                mZoomState.setPanX(panX_new);
                mRectSrc.left = 0;
            }
            //right
            else if (mRectSrc.right < bitmapWidth) {
                // Pan that puts the source's right edge exactly on bitmapWidth, since left =
                // bitmapWidth - viewWidth/zoomX.
                panX_new = (bitmapWidth - (viewWidth / zoomX) + (viewWidth / (zoomX * 2))) / bitmapWidth;
                mZoomState.setPanX(panX_new);
                mRectSrc.right = bitmapWidth;
            }

        } else {
            //left
            if ((mRectSrc.left < 0) && (mRectSrc.right < bitmapWidth)) {
                // Image wider than the view: pin left only when a gap shows on the left while
                // bitmap remains past the right edge; the next branch is the mirror case.
                panX_new = (viewWidth / (zoomX * 2)) / bitmapWidth;
                mZoomState.setPanX(panX_new);
                mRectSrc.left = 0;
            }
            //right
            else if ((mRectSrc.left > 0) && (mRectSrc.right > bitmapWidth)) {
                panX_new = (bitmapWidth - (viewWidth / zoomX) + (viewWidth / (zoomX * 2))) / bitmapWidth;
                mZoomState.setPanX(panX_new);
                mRectSrc.right = bitmapWidth;
            }

        }

        // The same rules applied vertically, with top and bottom.
        float panY_new;
        //if bitmap is smaller than view
        if (mBitmapDrawHeight <= viewHeight) {
            //top
            if (mRectSrc.top > 0) {
                panY_new = (viewHeight / (zoomY * 2)) / bitmapHeight;
                mZoomState.setPanY(panY_new);
                mRectSrc.top = 0;
            }
            //bottom
            else if (mRectSrc.bottom < bitmapHeight) {
                panY_new = (bitmapHeight - (viewHeight / zoomY) + (viewHeight / (zoomY * 2))) / bitmapHeight;
                mZoomState.setPanY(panY_new);
                mRectSrc.bottom = bitmapHeight;
            }

        } else {
            //top
            if ((mRectSrc.top < 0) && (mRectSrc.bottom < bitmapHeight)) {
                panY_new = (viewHeight / (zoomY * 2)) / bitmapHeight;
                mZoomState.setPanY(panY_new);
                mRectSrc.top = 0;
            }
            //bottom
            else if ((mRectSrc.top > 0) && (mRectSrc.bottom > bitmapHeight)) {
                panY_new = (bitmapHeight - (viewHeight / zoomY) + (viewHeight / (zoomY * 2))) / bitmapHeight;
                mZoomState.setPanY(panY_new);
                mRectSrc.bottom = bitmapHeight;
            }

        }
    }

    // judge if move action works
    public boolean isMoveActionWork(boolean isHorizontal) {
        boolean work = true;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (isHorizontal) {
            if (viewWidth > mBitmapDrawWidth) {
                work = false;
            } else {
                work = true;
            }
        } else {
            if (viewHeight > mBitmapDrawHeight) {
                work = false;
            } else {
                work = true;
            }
        }

        return work;
    }
    
    /**
     * Full bitmap size in view pixels, rewritten by adjustZoomState on each draw.
     */
    float mBitmapDrawWidth = 0;
    float mBitmapDrawHeight = 0;

    /**
     * Must be set before the first draw, because onDraw calls the listener without a null check.
     */
    public void setShowBounceViewListener(ShowBounceViewListener listener) {
        this.mShowBounceViewListener = listener;
    }

    private boolean mbShowMask = true;
    private MSize mRealImageSize = new MSize();

    /**
     * Expects at least two entries, width then height.
     */
    public void setRealImageSize(int[] ImageSize) {
        mRealImageSize.width = ImageSize[0];
        mRealImageSize.height = ImageSize[1];
    }

    /**
     * Replaces the result bitmap, recycling the old one unless the same object is passed, and
     * takes the mask size from it; null is ignored. initMask reads the size set here.
     */
    public void updateResultImage(Bitmap resultBitmap) {
        if (null != resultBitmap) {
            if (null != mResultBitmap && !mResultBitmap.isRecycled() && (resultBitmap != mResultBitmap)) {
                mResultBitmap.recycle();
                mResultBitmap = null;
            }

            mResultBitmap = resultBitmap;
            mImgwidth = mResultBitmap.getWidth();
            mImgheight = mResultBitmap.getHeight();
        }
    }

    /**
     * Swaps in new auto-mode bitmaps under mSyncObject, recycling each replaced one unless the
     * same object is passed again; a null argument keeps the current bitmap.
     */
    public void updateAutoModeBitmap(Bitmap maskBitmap, Bitmap noMaskBitmap) {
        ArcLog.e(TAG,"updateAutoModeBitmap() in");
        synchronized (mSyncObject) {
            if (null != noMaskBitmap) {
                if ((noMaskBitmap != mAutoNoMaskBitmap) && (null != mAutoNoMaskBitmap && !mAutoNoMaskBitmap.isRecycled())) {
                    ArcLog.e(TAG,"updateAutoModeBitmap() 1111");
                    mAutoNoMaskBitmap.recycle();
                    mAutoNoMaskBitmap = null;
                }
                mAutoNoMaskBitmap = noMaskBitmap;
                mIsAutoNoMaskBitmapNull = false;
            }

            if (null != maskBitmap) {
                if ((maskBitmap != mAutoWithMaskBitmap) && (null != mAutoWithMaskBitmap && !mAutoWithMaskBitmap.isRecycled())) {
                    ArcLog.e(TAG,"updateAutoModeBitmap() 2222");
                    mAutoWithMaskBitmap.recycle();
                    mAutoWithMaskBitmap = null;
                }
                mAutoWithMaskBitmap = maskBitmap;
            }
        }
        ArcLog.e(TAG,"updateAutoModeBitmap() out");
    }

    /**
     * Unlike the auto-mode update, null is accepted: the old manual bitmap is recycled and the
     * field becomes null.
     */
    public void updateManualModeBitmap(Bitmap manualBitmap) {
        if (null != mManualBitmap && !mManualBitmap.isRecycled() && (manualBitmap != mManualBitmap)) {
            mManualBitmap.recycle();
            mManualBitmap = null;
        }

        mManualBitmap = manualBitmap;
    }

    /**
     * Edge bits combined in mCurrentDirection; a set bit means the source runs past that edge of
     * the bitmap while panning on that axis is possible.
     */
    static final int LEFT = (1 << 0);
    static final int UP = (1 << 1);
    static final int RIGHT = (1 << 2);
    static final int DOWN = (1 << 3);
    /**
     * Edge bits from the previous bounce update, compared with the current ones so start and end
     * fire only on a change.
     */
    private int mLastDirection = 0;
    private int mCurrentDirection = 0;

    /**
     * Clears both edge masks so the next overshoot starts a bounce again.
     */
    public void reSetDirection() {
        mLastDirection = 0;
        mCurrentDirection = 0;
    }

    /**
     * For each edge, a newly set bit starts its bounce and a newly cleared bit ends it; unchanged
     * bits do nothing. Example: last 0 and current LEFT|UP start the left and up bounces.
     */
    private void showBounceView(int currentDirection) {
        //Left
        if (((currentDirection & LEFT) != 0) && ((mLastDirection & LEFT) == 0)) {
            mShowBounceViewListener.startBounce(PicImageView.LEFT);
        } else if (((currentDirection & LEFT) == 0) && ((mLastDirection & LEFT) != 0)) {
            mShowBounceViewListener.endSingleBounce(PicImageView.LEFT);
        }
        //right
        if (((currentDirection & RIGHT) != 0) && ((mLastDirection & RIGHT) == 0)) {
            mShowBounceViewListener.startBounce(PicImageView.RIGHT);
        } else if (((currentDirection & RIGHT) == 0) && ((mLastDirection & RIGHT) != 0)) {
            mShowBounceViewListener.endSingleBounce(PicImageView.RIGHT);
        }
        //UP
        if (((currentDirection & UP) != 0) && ((mLastDirection & UP) == 0)) {
            mShowBounceViewListener.startBounce(PicImageView.UP);
        } else if (((currentDirection & UP) == 0) && ((mLastDirection & UP) != 0)) {
            mShowBounceViewListener.endSingleBounce(PicImageView.UP);
        }
        //DOWN
        if (((currentDirection & DOWN) != 0) && ((mLastDirection & DOWN) == 0)) {
            mShowBounceViewListener.startBounce(PicImageView.DOWN);
        } else if (((currentDirection & DOWN) == 0) && ((mLastDirection & DOWN) != 0)) {
            mShowBounceViewListener.endSingleBounce(PicImageView.DOWN);
        }
    }

    public Bitmap getCurrentBitmap() {
        return mBitmap;
    }

    /**
     * Sorts a gesture into tap, move or long press by posting timeouts on down and cancelling them
     * on movement past TOUCH_SLOP or on up; the results are written to the outer mMoved,
     * mLongPressed and mTap fields.
     */
    public class TouchEventHelper {
        private int mLastMotionX;
        private int mLastMotionY;
        /**
         * Slop in view pixels on either axis, much wider than the drawing tolerance of 4.
         */
        private static final int TOUCH_SLOP = 50;
        private Runnable mLongPressRunnable;
        private Runnable mTapRunnable;

        public TouchEventHelper() {
            mLongPressed = mMoved = false;
            mLongPressRunnable = new Runnable() {
                public void run() {
                    mLongPressed = true;
                }
            };

            // After the tap timeout mTap becomes false, so a press held longer than that no longer
            // counts as a tap.
            mTapRunnable = new Runnable() {
                public void run() {
                    mTap = false;
                    ArcLog.d(TAG, "dispatchTouchEvent mTap = true");
                }
            };
        }

        public boolean dispatchTouchEvent(MotionEvent ev) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX = x;
                    mLastMotionY = y;
                    mMoved = false;
                    mLongPressed = false;
                    postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                    postDelayed(mTapRunnable, ViewConfiguration.getTapTimeout());
                    ArcLog.d(TAG, "dispatchTouchEvent down");
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Only the first crossing of the slop matters; later moves are ignored until
                    // the next down.
                    if (!mMoved) {
                        final int deltaX = mLastMotionX - x;
                        final int deltaY = mLastMotionY - y;
                        if ((Math.abs(deltaX) > TOUCH_SLOP) || (Math.abs(deltaY) > TOUCH_SLOP)) {
                            mMoved = true;
                            mLongPressed = false;
                            mTap = false;
                            ArcLog.d(TAG, "ACTION_MOVE mMoved: " + mMoved + " mLongPressed: " + mLongPressed);
                            removeCallbacks(mLongPressRunnable);
                            removeCallbacks(mTapRunnable);
                            ArcLog.d(TAG, "dispatchTouchEvent MOVE");
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // Up cancels the pending timeouts so a quick release is neither a long press
                    // nor a timed-out tap, and sets mTap back to true for the next gesture.
                    removeCallbacks(mLongPressRunnable);
                    removeCallbacks(mTapRunnable);
                    ArcLog.d(TAG, "dispatchTouchEvent up");
                    mTap = true;
                    break;
                default:
                    break;
            }

            return true;
        }
    }
}
