/*
 * Displays a bitmap cropped and scaled by the pan and zoom of an observed ArcZoomState, and can
 * overlay circles around faces whose rectangles are given in original-photo coordinates.
 * setZoomState registers the view as an observer, so each zoom or pan change calls update(), which
 * recomputes the drawn region, passes its bounds to the EdgeView, releases edge effects for edges
 * no longer reached, pulls those now reached, and redraws. onDraw runs updateDrawRect before
 * converting face rectangles, because the conversion photo → bitmap → screen uses the offsets and
 * scales that method stores. getRectChoosed hit-tests the screen rectangles from the most recent
 * draw. init must precede drawing circles, and setOriginalImageSize must precede any rotated face
 * conversion, since mMSize is dereferenced there.
 */
package com.arcsoft.magicshotstudio.ui.bestface.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;

import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.ui.bestface.ArcPicBestUILogic;
import com.arcsoft.magicshotstudio.ui.bestface.zoom.ArcAspectQuotient;
import com.arcsoft.magicshotstudio.ui.bestface.zoom.ArcZoomState;
import com.arcsoft.magicshotstudio.ui.bestphoto.photoview.EdgeView;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.MSize;

import java.util.Observable;
import java.util.Observer;

public class ArcImageView extends View implements Observer, APP_Constant {
    private static final String TAG = "ArcSoft_BestFace_ImageView";
    /**
     * FILTER_BITMAP_FLAG gives filtered sampling when drawBitmap scales the source region up or
     * down.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mCirclePaint = new Paint();

    /**
     * Reused by updateDrawRect on every draw: mRectSrc is the visible region in bitmap pixels,
     * mRectDst the area it fills.
     */
    private final Rect mRectSrc = new Rect();
    private final Rect mRectDst = new Rect();
    private final ArcAspectQuotient mAspectQuotient = new ArcAspectQuotient();

    private Bitmap mBitmap = null;
    private ArcZoomState mState = null;

    private Bitmap mNormalPatchBitmap = null;
    private Bitmap mFocusPatchBitmap = null;
    /**
     * onDraw checks only mNormalNinePatch, and only as a sign that init has run before it draws
     * circles.
     */
    private NinePatch mNormalNinePatch = null;
    private NinePatch mFocusNinePatch = null;

    /**
     * Original photo size, used to rotate face rectangles and to get the photo-to-bitmap ratio.
     */
    private MSize mMSize = null;

    private boolean mEnableDrawFaceRect = false;
    /**
     * Bitmap-pixel coordinates of the view's left and top edges, before clamping, and bitmap
     * pixels per screen pixel; all four are set by updateDrawRect. Until the first draw they are 0
     * and 1, so faces map straight through.
     */
    private int m_OffsetX = 0;
    private int m_OffsetY = 0;
    private float m_ScaleX = 1;
    private float m_ScaleY = 1;
    /**
     * Holds degrees; Surface.ROTATION_n times 90 gives 0, 90, 180 or 270.
     */
    private int mFaceRotateDegree = Surface.ROTATION_0 * 90;

    /**
     * The three face arrays are parallel and have the same length, with index i the same face in
     * each.
     */
    private Rect[] mFaceRectsOnScreen = null;
    private RectF[] mFaceRectsOnBitmap = null;
    private Rect[] mFaceRectsOnOriginalPhotos = null;
    /**
     * The rotation in faceRectFromPhotoToScreen rewrites the caller's rectangles in place, so this
     * flag limits it to once per setFaceRect.
     */
    private boolean mEnableSetRotate = true;

    private EdgeView mEdgeView = null;
    private ArcPicBestUILogic mArcPicBestUILogic = null;
    private int mNormalCircleColor = 0;
    private int mFocusCircleColor = 0;
    private boolean mEdited = false;
    private int mFocusIndex = -1;
    /**
     * Per-face radius choice cached between draws: 0 means not chosen yet, -1 means the large
     * radius, 1 means the small radius.
     */
    private int[] mRadiusType = null;

    private Context mContext;
    private android.graphics.Rect mPortraitFitInBitmapRect = null;
    private android.graphics.Rect mLandscapeFitInBitmapRect = null;
    /**
     * Lets updateDrawRect capture the fit-in rectangles only once, on the first draw that has a
     * bitmap and a zoom state.
     */
    private boolean mIsFirstTime = true;
    /**
     * Edge bitmask from the previous update, used to find edges that were released.
     */
    private int mLastDirection = 0;

    public ArcImageView(Context context) {
        super(context);
        mContext = context;
    }

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ArcImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setEdgeView(EdgeView view) {
        mEdgeView = view;
    }

    /**
     * Loads both nine-patch resources and sets the circle paint's stroke and colors; without this
     * call circles are drawn with the default paint and color 0.
     */
    public void init(Context context, int normalPatchId, int focusPatchId, ArcPicBestUILogic mArcPicBestUILogic) {
        mContext = context;
        mNormalPatchBitmap = ArcUtils.getBitmapFromID(context, normalPatchId);
        mNormalNinePatch = new NinePatch(mNormalPatchBitmap, mNormalPatchBitmap.getNinePatchChunk(), null);
        mFocusPatchBitmap = ArcUtils.getBitmapFromID(context, focusPatchId);
        mFocusNinePatch = new NinePatch(mFocusPatchBitmap, mFocusPatchBitmap.getNinePatchChunk(), null);
        this.mArcPicBestUILogic = mArcPicBestUILogic;
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        int circleStrokeWidth = mContext.getResources().getDimensionPixelSize(R.dimen.bestface_circle_width);
        mCirclePaint.setStrokeWidth(circleStrokeWidth);
        mNormalCircleColor = mContext.getResources().getColor(R.color.bestface_normal_circle_color);
        mFocusCircleColor = mContext.getResources().getColor(R.color.bestface_focus_circle_color);
    }

    /**
     * The array is kept by reference and its Rect objects are later rotated in place; a null
     * argument is ignored and the previous faces stay.
     */
    public void setFaceRect(android.graphics.Rect[] rects) {
        if (rects != null) {
            mFaceRectsOnOriginalPhotos = rects;
            int count = mFaceRectsOnOriginalPhotos.length;
            mFaceRectsOnScreen = new android.graphics.Rect[count];
            mFaceRectsOnBitmap = new RectF[count];
            for (int i = 0; i < count; i++) {
                mFaceRectsOnScreen[i] = new android.graphics.Rect();
                mFaceRectsOnBitmap[i] = new RectF();
            }

            // mRadiusType is allocated on the first non-null call and again when the face count
            // changes. Setting mEdited makes the next draw choose a radius for every face.
            if (mRadiusType == null || mRadiusType.length != count) {
                mRadiusType = new int[count];
                for (int i = 0; i < count; i++) {
                    mRadiusType[i] = 0;
                }
                mEdited = true;
            }
            // New rectangles are unrotated, so rotation must be applied again on the next draw.
            mEnableSetRotate = true;
        }
    }

    /**
     * Clears cached radius choices so the next draw picks a radius for every face again; it does
     * nothing before the first setFaceRect.
     */
    public void setEdited() {
        if (mRadiusType != null) {
            for (int i = 0; i < mRadiusType.length; i++) {
                mRadiusType[i] = 0;
            }
            mEdited = true;
        }
    }

    public void setFaceRectRotateDegree(int faceRotateDegree) {
        this.mFaceRotateDegree = faceRotateDegree;
    }

    public void setDrawFaceRect(boolean enableDrawCircle) {
        this.mEnableDrawFaceRect = enableDrawCircle;
        invalidate();
    }

    /**
     * A null size is ignored and the previous size stays.
     */
    public void setOriginalImageSize(MSize mSize) {
        if (mSize != null) {
            this.mMSize = mSize;
        }
    }

    /**
     * The replaced bitmap is recycled, so the view owns bitmaps passed to it; passing the current
     * instance again is skipped so that bitmap is not recycled. Before layout getWidth() is 0, and
     * onLayout recomputes the quotient later.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null && mBitmap != bitmap) {
            bitmapRecycle(mBitmap);
            mBitmap = bitmap;
            mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
            mAspectQuotient.notifyObservers();
            invalidate();
        }
    }

    /**
     * mBitmap still points to the recycled bitmap afterwards, so call this only when the view will
     * not draw again.
     */
    public void unInit() {
        bitmapRecycle(mBitmap);
        bitmapRecycle(mNormalPatchBitmap);
        bitmapRecycle(mFocusPatchBitmap);
        if (mState != null) {
            mState.deleteObserver(this);
        }

    }

    public void bitmapRecycle(Bitmap bitmap) {
        if (bitmap != null && bitmap.isRecycled() == false) {
            bitmap.recycle();
        }
    }

    /**
     * state must be non-null, since addObserver is called on it; the old state stops notifying
     * this view.
     */
    public void setZoomState(ArcZoomState state) {
        if (mState != null) {
            mState.deleteObserver(this);
        }

        mState = state;
        mState.addObserver(this);

        invalidate();
    }

    public ArcAspectQuotient getAspectQuotient() {
        return mAspectQuotient;
    }

    /**
     * 功能：convert the face rect info from origin photo to bitmap,and then to screen;
     * the orientation of the photo has been corrected before puted into Bitmap.
     **/
    private void faceRectFromPhotoToScreen() {
        // Does nothing without faces; faces are converted only when a bitmap is present.
        if (mFaceRectsOnOriginalPhotos != null) {
            int count = mFaceRectsOnOriginalPhotos.length;
            if (count > 0) {
                // change the face rect according to the rotate degree
                if ((mFaceRotateDegree != Surface.ROTATION_0 * 90) && mEnableSetRotate == true) {
                    // Example for 90 degrees with photo height 3000: left 100, top 200, right 300,
                    // bottom 400 become top 100, left 2600, right 2800, bottom 300.
                    for (int i = 0; i < count; i++) {
                        int top = mFaceRectsOnOriginalPhotos[i].top;
                        int left = mFaceRectsOnOriginalPhotos[i].left;
                        int right = mFaceRectsOnOriginalPhotos[i].right;
                        int bottom = mFaceRectsOnOriginalPhotos[i].bottom;
                        switch (mFaceRotateDegree) {
                        case Surface.ROTATION_90 * 90:
                            mFaceRectsOnOriginalPhotos[i].top = left;
                            mFaceRectsOnOriginalPhotos[i].left = mMSize.height - bottom;
                            mFaceRectsOnOriginalPhotos[i].right = mMSize.height - top;
                            mFaceRectsOnOriginalPhotos[i].bottom = right;
                            break;

                        case Surface.ROTATION_180 * 90:
                            mFaceRectsOnOriginalPhotos[i].top = mMSize.height - bottom;
                            mFaceRectsOnOriginalPhotos[i].left = mMSize.width - right;
                            mFaceRectsOnOriginalPhotos[i].right = mMSize.width - left;
                            mFaceRectsOnOriginalPhotos[i].bottom = mMSize.height - top;
                            break;

                        case Surface.ROTATION_270 * 90:
                            mFaceRectsOnOriginalPhotos[i].top = mMSize.width - right;
                            mFaceRectsOnOriginalPhotos[i].left = top;
                            mFaceRectsOnOriginalPhotos[i].right = bottom;
                            mFaceRectsOnOriginalPhotos[i].bottom = mMSize.width - left;
                            break;
                        default:
                            break;
                        }
                    }
                    // Cleared so later draws don't rotate the same rectangles again.
                    mEnableSetRotate = false;
                }

                if (mBitmap != null) {
                    // Stays 1 when mMSize is null or the degree is not 0, 90, 180 or 270, so face
                    // coordinates are used unscaled.
                    float bitmapScaleRtoO = 1; // ratio of orignal to bitmap
                    float bitmapW = (float) mBitmap.getWidth() * 1.0f;
                    float bitmapH = (float) mBitmap.getHeight() * 1.0f;
                    if (mMSize != null) {
                        // For 90 and 270 the bitmap is stored rotated, so the photo width matches
                        // the bitmap height. Example: photo width 4000 and bitmap width 1000 at 0
                        // degrees give a ratio of 4.
                        switch (mFaceRotateDegree) {
                        case Surface.ROTATION_0 * 90:
                        case Surface.ROTATION_90 * 180:
                            bitmapScaleRtoO = mMSize.width * 1.0f / bitmapW;
                            break;
                        case Surface.ROTATION_90 * 90:
                        case Surface.ROTATION_90 * 270:
                            bitmapScaleRtoO = mMSize.width * 1.0f / bitmapH;
                            break;
                        default:
                            break;
                        }
                    }

                    // convert the coordinate from photo to bitmap in imageview
                    for (int i = 0; i < count; i++) {
                        mFaceRectsOnBitmap[i].top = mFaceRectsOnOriginalPhotos[i].top / bitmapScaleRtoO;
                        mFaceRectsOnBitmap[i].left = mFaceRectsOnOriginalPhotos[i].left / bitmapScaleRtoO;
                        mFaceRectsOnBitmap[i].right = mFaceRectsOnOriginalPhotos[i].right / bitmapScaleRtoO;
                        mFaceRectsOnBitmap[i].bottom = mFaceRectsOnOriginalPhotos[i].bottom / bitmapScaleRtoO;
                    }

                    // convert the coordinate from bitmap to screen
                    for (int i = 0; i < count; i++) {
                        mFaceRectsOnScreen[i].top = (int) ((mFaceRectsOnBitmap[i].top - m_OffsetY) / m_ScaleY);
                        mFaceRectsOnScreen[i].left = (int) ((mFaceRectsOnBitmap[i].left - m_OffsetX) / m_ScaleX);
                        mFaceRectsOnScreen[i].right = (int) ((mFaceRectsOnBitmap[i].right - m_OffsetX) / m_ScaleX);
                        mFaceRectsOnScreen[i].bottom = (int) ((mFaceRectsOnBitmap[i].bottom - m_OffsetY) / m_ScaleY);
                    }
                }
            }
        }
    }

    public void setFocusIndex(int index) {
        mFocusIndex = index;
        invalidate();
    }

    /** 功能：查找屏幕上点击位置中包含的人脸框索引 **/
    public int getRectChoosed(float eventX, float eventY) {
        // Uses the rectangles from the last draw; in overlaps the lowest index wins. A miss sets
        // mFocusIndex to -1, and the view is not invalidated here.
        int index = -1;
        if (mFaceRectsOnScreen != null) {
            for (int i = 0; i < mFaceRectsOnScreen.length; i++) {
                if (mFaceRectsOnScreen[i] != null) {
                    if (mFaceRectsOnScreen[i].contains((int) eventX, (int) eventY)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        mFocusIndex = index; // modify the mFocusIndex when user click the view
        return index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both must be set; updateDrawRect must run first because the face conversion below reads
        // the offsets and scales it stores.
        if (mBitmap != null && mState != null) {
            updateDrawRect();
            canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);

            if (mEnableDrawFaceRect)
            {
                faceRectFromPhotoToScreen();
                if (mNormalNinePatch != null) {
                    int count = 0;
                    if (mFaceRectsOnScreen != null) {
                        count = mFaceRectsOnScreen.length;
                    }
                    for (int i = 0; i < count; i++) {
                        // The center's y also uses half the width, so each circle is centered on a
                        // square as wide as the face rectangle.
                        int ninePatchCircleRadius = computeRadius(mFaceRectsOnScreen[i], i);
                        int circleWidth = mFaceRectsOnScreen[i].width();
                        int circleCenterX = mFaceRectsOnScreen[i].left + circleWidth / 2;
                        int circleCenterY = mFaceRectsOnScreen[i].top + circleWidth / 2;
                        /***draw focus and normal circle*****/
                        if (mFocusIndex == i) {
                            mCirclePaint.setColor(mFocusCircleColor);
                        } else {
                            mCirclePaint.setColor(mNormalCircleColor);
                        }
                        canvas.drawCircle(circleCenterX, circleCenterY, ninePatchCircleRadius, mCirclePaint);
                    }
                    // Cleared only after every face has been given a radius, so later frames reuse
                    // the cached choices.
                    if (mEdited) {
                        mEdited = false;
                    }
                }
            }
        }
    }

    /**
     * The default radius is half the diagonal of a width-sized square, so the circle surrounds the
     * face: width 100 gives length 141 and radius 70. The small radius, width / 2, is used when
     * the diameter reaches the bitmap's on-screen width, or when the face lies within (length −
     * width) / 2 screen pixels of a bitmap edge; with width 100 that distance is 20. The choice is
     * cached in mRadiusType and recomputed only while mEdited is set.
     */
    private int computeRadius(Rect faceRect, int index) {
        int width = faceRect.width();
        int length = (int) (Math.sqrt(2) * width);
        int ninePatchCircleRadius = length / 2; // radius of the circle around the face
        if (mEdited) {
            mRadiusType[index] = -1;
            // mBitmap.getWidth() / m_ScaleX is the whole bitmap's width in screen pixels.
            if (length >= (mBitmap.getWidth() / m_ScaleX)) {
                ninePatchCircleRadius = width / 2;
                mRadiusType[index] = 1;
            } else {
                int distance = (length - width) / 2;
                // Each term turns the face's distance from one bitmap edge into screen pixels.
                if ((Math.abs(mFaceRectsOnBitmap[index].top / m_ScaleY) <= distance)
                        || (Math.abs(mFaceRectsOnBitmap[index].left / m_ScaleX) <= distance)
                        || (Math.abs((mBitmap.getWidth() - mFaceRectsOnBitmap[index].right) / m_ScaleX) <= distance)
                        || (Math.abs((mBitmap.getHeight() - mFaceRectsOnBitmap[index].bottom) / m_ScaleY) <= distance)) {
                    ninePatchCircleRadius = width / 2;
                    mRadiusType[index] = 1;
                }
            }
        } else if (mRadiusType[index] == 1) {
            ninePatchCircleRadius = width / 2;
        }
        return ninePatchCircleRadius;
    }

    /**
     * Recomputes mRectDst first so the EdgeView gets the bounds for the current pan and zoom.
     */
    public void setEdgeBound() {
        updateDrawRect();
        if (mEdgeView != null) {
            mEdgeView.setEdgeBound(mRectDst.left, mRectDst.top, mRectDst.right, mRectDst.bottom);
        }
    }

    /**
     * scaleX and scaleY are screen pixels per bitmap pixel. The source region is centered on pan ×
     * bitmap size and spans view size / scale. Example: viewW 1000, bitmapW 2000, zoom 1 and panX
     * 0.5 give scaleX 0.5 and a source region from 0 to 2000.
     */
    private void updateDrawRect() {
        if (mBitmap != null && mState != null) {

            float aspectQuotient = mAspectQuotient.get();
            int viewW = getWidth();
            int viewH = getHeight();
            int bitmapW = mBitmap.getWidth();
            int bitmapH = mBitmap.getHeight();

            final float panX = mState.getPanX();
            final float panY = mState.getPanY();
            final float scaleX = mState.getZoomX(aspectQuotient) * viewW / bitmapW;
            final float scaleY = mState.getZoomY(aspectQuotient) * viewH / bitmapH;

            mRectSrc.left = (int) (panX * bitmapW - viewW / (2f * scaleX));
            mRectSrc.top = (int) (panY * bitmapH - viewH / (2f * scaleY));
            mRectSrc.right = (int) (mRectSrc.left + viewW / scaleX);
            mRectSrc.bottom = (int) (mRectSrc.top + viewH / scaleY);
            mRectDst.left = getLeft();
            mRectDst.top = getTop();
            mRectDst.right = getRight();
            mRectDst.bottom = getBottom();

            // These are the source edges before clamping, so they can be negative; this keeps
            // faces aligned when the bitmap doesn't fill the view.
            m_OffsetX = (int) (panX * bitmapW - viewW / (2f * scaleX));
            m_OffsetY = (int) (panY * bitmapH - viewH / (2f * scaleY));
            int nVisionWidth = (int) (viewW / scaleX);
            int nVisionHeight = (int) (viewH / scaleY);
            // About 1 / scale, but the visible size is truncated to int first.
            m_ScaleX = (float) nVisionWidth / (float) viewW;
            m_ScaleY = (float) nVisionHeight / (float) viewH;

            // If mRectSrc goes off the edge of the bitmap, move mRectSrc back toward
            // the origin but also shrink mRectDst by the corresponding amount.
            if (mRectSrc.left < 0) {
                // Example: source left −100 at scaleX 0.5 moves the destination's left in by 50
                // pixels.
                mRectDst.left += -mRectSrc.left * scaleX;
                mRectSrc.left = 0;
            }
            if (mRectSrc.right > bitmapW) {
                mRectDst.right -= (mRectSrc.right - bitmapW) * scaleX;
                mRectSrc.right = bitmapW;
            }
            if (mRectSrc.top < 0) {
                mRectDst.top += -mRectSrc.top * scaleY;
                mRectSrc.top = 0;
            }
            if (mRectSrc.bottom > bitmapH) {
                mRectDst.bottom -= (mRectSrc.bottom - bitmapH) * scaleY;
                mRectSrc.bottom = bitmapH;
            }

            // Records the fit rectangle for the current orientation and computes the other
            // orientation by passing the view size swapped. Both stay fixed after the first draw.
            if (mIsFirstTime) {
                if (viewW < viewH) {
                    mPortraitFitInBitmapRect = new android.graphics.Rect(mRectDst);
                    mLandscapeFitInBitmapRect = getRotateScreenFitInBitmapRect(viewH, viewW, bitmapW, bitmapH);
                } else {
                    mLandscapeFitInBitmapRect = new android.graphics.Rect(mRectDst);
                    mPortraitFitInBitmapRect = getRotateScreenFitInBitmapRect(viewH, viewW, bitmapW, bitmapH);
                }
                ArcLog.d(TAG, "mPortraitFitInBitmapRect = " + mPortraitFitInBitmapRect.toString());
                ArcLog.d(TAG, "mLandscapeFitInBitmapRect = " + mLandscapeFitInBitmapRect.toString());
                mIsFirstTime = false;
            }
        }
    }

    /**
     * Repeats the clamping in updateDrawRect using the rotated aspect quotient; the destination's
     * right and bottom are taken from getBottom and getRight so the view size is swapped. Only the
     * destination rectangle is returned.
     */
    private android.graphics.Rect getRotateScreenFitInBitmapRect(int viewW, int viewH, int bitmapW, int bitmapH) {
        float aspectQuotient = mAspectQuotient.getRotateScreenAspectQuotient();
        final float panX = mState.getPanX();
        final float panY = mState.getPanY();
        final float scaleX = mState.getZoomX(aspectQuotient) * viewW / bitmapW;
        final float scaleY = mState.getZoomY(aspectQuotient) * viewH / bitmapH;
        android.graphics.Rect rectSrc = new android.graphics.Rect();
        android.graphics.Rect rectDst = new android.graphics.Rect();

        rectSrc.left = (int) (panX * bitmapW - viewW / (2f * scaleX));
        rectSrc.top = (int) (panY * bitmapH - viewH / (2f * scaleY));
        rectSrc.right = (int) (rectSrc.left + viewW / scaleX);
        rectSrc.bottom = (int) (rectSrc.top + viewH / scaleY);
        rectDst.left = getLeft();
        rectDst.top = getTop();
        rectDst.right = getBottom();
        rectDst.bottom = getRight();

        // If rectSrc goes off the edge of the bitmap, move rectSrc back toward
        // the origin but also shrink rectDst by the corresponding amount.
        if (rectSrc.left < 0) {
            rectDst.left += -rectSrc.left * scaleX;
            rectSrc.left = 0;
        }
        if (rectSrc.right > bitmapW) {
            rectDst.right -= (rectSrc.right - bitmapW) * scaleX;
            rectSrc.right = bitmapW;
        }
        if (rectSrc.top < 0) {
            rectDst.top += -rectSrc.top * scaleY;
            rectSrc.top = 0;
        }
        if (rectSrc.bottom > bitmapH) {
            rectDst.bottom -= (rectSrc.bottom - bitmapH) * scaleY;
            rectSrc.bottom = bitmapH;
        }
        return new android.graphics.Rect(rectDst);
    }

    /**
     * Null until updateDrawRect has run with a bitmap and a zoom state.
     */
    public android.graphics.Rect getPortraitFitInBitmapRect() {
        return mPortraitFitInBitmapRect;
    }

    public android.graphics.Rect getLandscapeFitInBitmapRect() {
        return mLandscapeFitInBitmapRect;
    }

    /**
     * Recomputes the aspect quotient for the new size, which corrects a bitmap that was set while
     * the view still had zero size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAspectQuotient != null && mBitmap != null) {
            mAspectQuotient.updateAspectQuotient(right - left, bottom - top, mBitmap.getWidth(), mBitmap.getHeight());
            mAspectQuotient.notifyObservers();
        }
    }

    // This is called by ArcZoomState to tell the view zoom/pan values changed.
    @Override
    public void update(Observable observable, Object data) {

        // Bitmask of the edges the current pan has reached; 0 without a zoom state.
        int direction = 0;
        if (mState != null) {
            direction = mState.getEffectDirection();
        }
        ArcLog.d(TAG, "update direction = " + direction);

        //get new bound of the image
        setEdgeBound();

        // Release the edge effects of directions that are no longer active
        releaseOldEdgeEffect(direction);

        // Cause View to get effect that user's action scroll the image to edge
        showBounceView(direction);
        // Saved so the next update can find which edges were released.
        mLastDirection = direction;
        invalidate();
    }

    /**
     * Bits set last time but not now: last 0101 and now 0100 give XOR 0001, and AND with last
     * gives 0001, so that edge is released.
     */
    private void releaseOldEdgeEffect(int direction) {
        int flags = direction ^ (mLastDirection);
        int directionFlags = flags & mLastDirection;
        if (mEdgeView != null) {
            mEdgeView.onRelease(directionFlags);
        }
    }

    private void showBounceView(int direction) {
        if (mEdgeView != null) {
            // Each update while an edge bit stays set pulls that edge by this fixed amount again,
            // so the effect builds while the user keeps pushing.
            float deltaDistance = 0.02f;
            if ((direction & EdgeView.DIR_LEFT) != 0) {
                mEdgeView.onPull(deltaDistance, EdgeView.LEFT);
            } else {
                if (((direction & EdgeView.DIR_LEFT) == 0)) {
                    if ((mLastDirection & EdgeView.DIR_LEFT) != 0) {
                    }
                }
            }

            if ((direction & EdgeView.DIR_RIGHT) != 0) {
                mEdgeView.onPull(deltaDistance, EdgeView.RIGHT);
            } else {
                if (((direction & EdgeView.DIR_RIGHT) == 0)) {
                    if ((mLastDirection & EdgeView.DIR_RIGHT) != 0) {
                    }
                }
            }

            if ((direction & EdgeView.DIR_TOP) != 0) {
                mEdgeView.onPull(deltaDistance, EdgeView.TOP);
            } else {
                if (((direction & EdgeView.DIR_TOP) == 0)) {
                    if ((mLastDirection & EdgeView.DIR_TOP) != 0) {
                    }
                }
            }

            if ((direction & EdgeView.DIR_BOTTOM) != 0) {
                mEdgeView.onPull(deltaDistance, EdgeView.BOTTOM);
            } else {
                if (((direction & EdgeView.DIR_BOTTOM) == 0)) {
                    if ((mLastDirection & EdgeView.DIR_BOTTOM) != 0) {
                    }
                }
            }

        }
    }
}
