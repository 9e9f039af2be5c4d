/*
 * Draws a bitmap zoomed and panned according to a ZoomState, and can overlay detected faces with a
 * nine-patch frame, a per-face object bitmap and a minus/plus toggle icon. Each draw first runs
 * updateDrawRect, which fills the source and destination rects and the offset/scale pair.
 * faceRectFromPhotoToScreen then uses that pair to map face rects from original-image pixels to
 * bitmap pixels to view pixels. When the ZoomState notifies, update recomputes the bounds and
 * drives the EdgeView pull/release effects. Taps go through getRectChoosed, which flips a face's
 * removed flag, and getMoveObjIndexArray reports which flags changed since its last call.
 * setImage, setEdgeView, initRect, setFaceRect and setMovingObjBitmaps must run before the paths
 * that use their fields.
 */
package com.arcsoft.magicshotstudio.ui.picclear.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.arcsoft.magicshotstudio.ui.picclear.zoom.ArcAspectQuotient;
import com.arcsoft.magicshotstudio.ui.picclear.zoom.EdgeView;
import com.arcsoft.magicshotstudio.ui.picclear.zoom.ZoomState;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.MSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered as an Observer of the ZoomState, so every zoom or pan change arrives through
 * update().
 */
public class ImageZoomView extends View implements Observer, APP_Constant {
    /**
     * Source of pan (as a fraction of the bitmap) and zoom; replaced only through setZoomState so
     * the observer link moves with it.
     */
    private ZoomState mState;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);//画大图，位图过滤
    private final Rect mRectSrc = new Rect();//源图片显示区域（大图模式下是图片上的显示区域，以图片原点为原点）
    private final Rect mRectDst = new Rect();//大图相对view的显示位置
    private final ArcAspectQuotient mAspectQuotient = new ArcAspectQuotient();//view与image尺寸等比缩放比例
    private Bitmap mBitmap;//大图片
    private EdgeView mEdgeView = null;//画星星边界
    private Rect mPortraitFitInBitmapRect = null;//竖屏旋转产生一张照片时，保存全屏竖屏大小取最小比例
    private Rect mLandscapeFitInBitmapRect = null;//保存横屏旋转产生一张照片时，保存全屏横屏大小取最小比例

    /**
     * The fit rects are captured only once, on the first updateDrawRect that has both a bitmap and
     * a state.
     */
    private boolean mIsFirstTime = true;//第一次进入
    /**
     * Edge-effect direction bits from the previous update, diffed against the current ones to find
     * edges that were let go.
     */
    private int mLastDirection = 0;

    /**
     * Only 0, 90, 180 and 270 are handled; any other value leaves the rects unrotated and the
     * image-to-bitmap ratios at 1.
     */
    private int mFaceRotateDegree = 0;
    private Rect[] mFaceRectsOnScreen = null;//大图上各个人脸矩形框真实坐标（以view左上角为原点）
    private RectF[] mFaceRectsOnBitmap = null;//图片上各个人脸矩形框坐标（以图片原点为原点）
    private Rect[] mFaceRectsOnOriginalPhotos = null;//原始图像上各个人脸矩形框位置
    private boolean[] mMinus_Plus_UseLeft = null;//true:符号框以人脸框左边为中心；false:以右边为中心
    private boolean[] mMinus_Plus_UseTop = null;//true:符号框以人脸框上边为中心；false:以下边为中心
    /**
     * Corner choice for the icons is made once per face set, on the first mapping after
     * setFaceRect.
     */
    private boolean mIsFirstCalc = true;
    /**
     * Rotation rewrites mFaceRectsOnOriginalPhotos in place, so this flag keeps it to a single
     * pass per face set; without it every frame would rotate the rects again.
     */
    private boolean mEnableSetRotate = true;
    private boolean mEnableDrawFaceRect = false;

    private Bitmap mMinusBitmap = null;
    private Bitmap mPlusBitmap = null;
    private Bitmap mPatchBitmap = null;
    private NinePatch mFaceRectNinePatch = null;
    private MSize mMSize = null;//原始图像size
    /**
     * Bitmap pixel = offset + view pixel * scale on each axis; faceRectFromPhotoToScreen applies
     * the inverse. Both are refreshed by updateDrawRect.
     */
    private int m_OffsetX = 0;
    private int m_OffsetY = 0;
    private float m_ScaleX = 1.0f;
    private float m_ScaleY = 1.0f;

    /**
     * Per-face removed flags, flipped by getRectChoosed; mOldbRemoved is the snapshot taken at the
     * last getMoveObjIndexArray call.
     */
    private boolean[] mbRemoved = null;
    private boolean[] mOldbRemoved = null;
    /**
     * Icon rect in view coordinates, centred on the face corner chosen by the UseLeft/UseTop
     * flags, before any cached offset is applied.
     */
    private Rect[] mMinusPlusRect = null;
    private Rect[] mOffsetRect = null;//越界符号框的位置偏移
    private Bitmap[] mMovingObjBitmapsOnOriginalPhotos = null;//各移动对象位图

    /**
     * -1 means no face is being animated.
     */
    private int mCurMovingObjIndex = -1;//当前人脸对象索引
    private Paint mMovingObjectPaint = null;
    private Paint mMinusPaint = null;
    private Paint mPlusPaint = null;

    private static final int MIN_ALPHA = 0x00;
    private static final int MAX_ALPHA = 0xFF;
    private static final int ALPHA_TIME = 30;//alpha时间间隔
    /**
     * Step of 26 per frame: a fade from 0 goes 26, 52, ... 234 and is clamped to 255 on the tenth
     * frame, with frames requested about ALPHA_TIME ms apart.
     */
    private static final int ANIMATION_SPEED = 0x1A;
    private static final int TYPE_FADE_NONE = 0x00;
    private static final int TYPE_FADE_IN = 0x01;
    private static final int TYPE_FADE_OUT = 0x02;

    private int mFadeAnimationType = TYPE_FADE_NONE;
    private int mAlpha = MIN_ALPHA;//人脸对象当前透明度
    /**
     * The icon alphas run opposite to each other so the minus and plus icons cross-fade at the
     * same spot.
     */
    private int mMinusAlpha = MIN_ALPHA;
    private int mPlusAlpha = MIN_ALPHA;

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEdgeView(EdgeView edgeView) {
        mEdgeView = edgeView;
    }

    /**
     * The bitmap must not be null. Before the first layout getWidth()/getHeight() are 0; onLayout
     * recomputes the quotient with the real size.
     */
    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
        mAspectQuotient.notifyObservers();
        invalidate();
    }

    /**
     * The old state is detached so it no longer calls update(). The new state must not be null,
     * because addObserver is called on it directly.
     */
    public void setZoomState(ZoomState state) {
        if (mState != null) {
            mState.deleteObserver(this);
        }
        (mState = state).addObserver(this);
        invalidate();
    }

    public ArcAspectQuotient getAspectQuotient() {
        return mAspectQuotient;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Anything outside mRectDst, such as letterbox bars or space panned past the image edge,
        // stays black.
        canvas.drawColor(Color.BLACK);

        if (mBitmap != null && mState != null) {
            // Besides the rects for drawBitmap, this refreshes m_OffsetX/Y and m_ScaleX/Y, so the
            // face frames below line up with this frame's image.
            updateDrawRect();

            canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
        }
        if (mEnableDrawFaceRect) {
            faceRectFromPhotoToScreen();//keep the mFaceRectsOnScreen and the minus/plus rects updated
            // Without initRect or setFaceRect there is nothing to overlay.
            if (mFaceRectNinePatch == null || mFaceRectsOnScreen == null) {
                return;
            }
            // The loops index mbRemoved, mMinusPlusRect, mOffsetRect and
            // mMovingObjBitmapsOnOriginalPhotos by face, so each needs at least faceCount entries,
            // and mMovingObjectPaint must exist.
            int faceCount = mFaceRectsOnScreen.length;
            //画移动对象
            for (int i = 0; i < faceCount; i++) {
                // The object paint is shared by all faces, so its alpha is set for this face
                // immediately before drawMovingObject uses it.
                adjustAlpha(i);
                // Runs after adjustAlpha, so it sees this frame's alpha; the frame that reaches
                // 255 or 0 schedules no further redraw.
                animationTimer(i);
                drawMovingObject(canvas, i);
            }
            //画符号框
            for (int i = 0; i < faceCount; i++) {
                // The offset is computed once per face and cached in mOffsetRect while the icon is
                // out; it is cleared once the icon is back inside, so a stale offset is not kept.
                boolean useIt = isMinusPlusRectOutOfScreen(mMinusPlusRect[i]);
                if (useIt && mMinusPlusRect != null && i < mMinusPlusRect.length) {//判断是否需要调整offset
                    if (mOffsetRect[i] == null) {
                        mOffsetRect[i] = autoAdjustMinusPlusRectOutside(mMinusPlusRect[i]);
                    }
                } else {
                    mOffsetRect[i] = null;
                }

                //画人脸框
                if (i == mCurMovingObjIndex) {
                    // The current face's frame fades together with its object bitmap.
                    mMovingObjectPaint.setAlpha(mAlpha);
                    mFaceRectNinePatch.draw(canvas, mFaceRectsOnScreen[i], mMovingObjectPaint);
                } else if (!mbRemoved[i]) {
                    mFaceRectNinePatch.draw(canvas, mFaceRectsOnScreen[i]);
                }

                //画符号框
                if (mMinusPlusRect != null && i < mMinusPlusRect.length) {
                    // The offset is applied to a copy, so the cached icon rect is rebuilt
                    // unshifted on every draw and offsets never accumulate.
                    drawMinus_Plus(canvas, updateIconRectWithOffset(mMinusPlusRect[i], mOffsetRect[i]), i);
                }
            }
        }
    }

    /**
     * Because the last clause already covers each edge alone, the result is true when any edge
     * lies outside. Left and top are tested against 0; right and bottom against mRectDst.
     */
    private boolean isMinusPlusRectOutOfScreen(Rect rect) {
        return (rect.top < 0 && rect.left < 0)||
         (rect.top < 0 && rect.right > mRectDst.right)||
         (rect.bottom > mRectDst.bottom && rect.left < 0)||
         (rect.bottom > mRectDst.bottom && rect.right > mRectDst.right)||
         (rect.left < 0 || rect.right > mRectDst.right ||
         rect.top < 0 || rect.bottom > mRectDst.bottom);
    }

    //Alpha timer控制
    private void animationTimer(int index) {
        // Only the current face animates. Each call requests one more frame ALPHA_TIME ms ahead
        // until its alpha reaches the end of its fade.
        if (index == mCurMovingObjIndex) {
            if (mAlpha < MAX_ALPHA && mFadeAnimationType == TYPE_FADE_IN) {
                postInvalidateDelayed(ALPHA_TIME);
            }

            if (mAlpha > MIN_ALPHA && mFadeAnimationType == TYPE_FADE_OUT) {
                postInvalidateDelayed(ALPHA_TIME);
            }
        }
    }

    //设置一定步长调整人脸对象透明度
    private void adjustAlpha(int i) {
        // For an index outside the bitmap array, the paint keeps the alpha left from the previous
        // face.
        if (mMovingObjBitmapsOnOriginalPhotos != null && i >= 0 && i < mMovingObjBitmapsOnOriginalPhotos.length) {
            if (i == mCurMovingObjIndex) {
                switch (mFadeAnimationType) {
                    case TYPE_FADE_IN:
                        if (mAlpha < MAX_ALPHA) {
                            // Example: mAlpha 234 + 26 = 260, clamped to 255, so the next
                            // animationTimer call stops scheduling.
                            mAlpha = Math.min(MAX_ALPHA, mAlpha + ANIMATION_SPEED);
                            mMovingObjectPaint.setAlpha(mAlpha);
                        } else {
                            mMovingObjectPaint.setAlpha(MAX_ALPHA);
                        }

                        break;
                    case TYPE_FADE_OUT:
                        if (mAlpha > MIN_ALPHA) {
                            mAlpha = Math.max(MIN_ALPHA, mAlpha - ANIMATION_SPEED);
                            mMovingObjectPaint.setAlpha(mAlpha);
                        } else {
                            mMovingObjectPaint.setAlpha(MIN_ALPHA);
                        }

                        break;
                }
            } else {
                // Faces not being animated are either fully hidden (removed) or fully opaque.
                if (mbRemoved[i]) {
                    mMovingObjectPaint.setAlpha(MIN_ALPHA);
                } else {
                    mMovingObjectPaint.setAlpha(MAX_ALPHA);
                }
            }
        }
    }

    /**
     * A null source rect scales the whole object bitmap into the face's current screen rect, using
     * the alpha adjustAlpha just set.
     */
    private void drawMovingObject(Canvas canvas, int index) {
        canvas.drawBitmap(mMovingObjBitmapsOnOriginalPhotos[index],
                null, mFaceRectsOnScreen[index], mMovingObjectPaint);
    }

    /**
     * The index must be valid for mbRemoved. The flag is read as it stands now, so after
     * getRectChoosed has flipped it, the fade follows the new state: removed objects fade from 255
     * to 0 while the icon goes minus to plus, and otherwise the reverse.
     */
    public void setCurMovingObjIndex(int index) {
        mCurMovingObjIndex = index;
        if (mbRemoved[index]) {//已移除的对象淡出，否则淡入
            mFadeAnimationType = TYPE_FADE_OUT;
            mAlpha = MAX_ALPHA;
            mMinusAlpha = MAX_ALPHA;
            mPlusAlpha = MIN_ALPHA;
        } else {
            mFadeAnimationType = TYPE_FADE_IN;
            mAlpha = MIN_ALPHA;
            mMinusAlpha = MIN_ALPHA;
            mPlusAlpha = MAX_ALPHA;
        }

        invalidate();
    }

    /**
     * Insets each side by the matching offset field and returns a new Rect. Example: (0,0,100,100)
     * with offset (10,0,5,0) gives (10,0,95,100). A null offset returns the same instance.
     */
    private Rect updateRectWithOffset(Rect rect, Rect offset) {
        if (offset != null) {
            Rect rect2 = new Rect(0, 0, 0, 0);
            rect2.left = rect.left + offset.left;
            rect2.right = rect.right - offset.right;
            rect2.top = rect.top + offset.top;
            rect2.bottom = rect.bottom - offset.bottom;
            rect = rect2;
        }

        return rect;
    }

    /**
     * Moves the icon instead of shrinking it. A positive left pushes it right and a positive right
     * pushes it left, with left checked first; top and bottom work the same way. Example: an icon
     * spanning -12..36 with offset.left 12 moves to 0..48.
     */
    private Rect updateIconRectWithOffset(Rect rect, Rect offset) {
        if (offset != null) {
            Rect rect2 = new Rect(0, 0, 0, 0);
            if (offset.left > 0) {
                rect2.left = rect.left + offset.left;
                rect2.right = rect.right + offset.left;
            } else if (offset.right > 0) {
                rect2.left = rect.left - offset.right;
                rect2.right = rect.right - offset.right;
            } else {
                rect2.left = rect.left;
                rect2.right = rect.right;
            }

            if (offset.top > 0) {
                rect2.top = rect.top + offset.top;
                rect2.bottom = rect.bottom + offset.top;
            } else if (offset.bottom > 0) {
                rect2.top = rect.top - offset.bottom;
                rect2.bottom = rect.bottom - offset.bottom;
            } else {
                rect2.top = rect.top;
                rect2.bottom = rect.bottom;
            }
            rect = rect2;
        }

        return rect;
    }

    /**
     * Pushes the icon back only on an edge where the visible source region touches the bitmap
     * edge, that is, where the view is panned fully to that side. Elsewhere the offset stays 0.
     * Example: src.left 0 and icon left -10 give offRect.left 10. Right and bottom are measured
     * against the view's own width and height.
     */
    private Rect autoAdjustMinusPlusRectOutside(Rect rectOnScreen) {
        Rect offRect = new Rect(0, 0, 0, 0);
        //左右两边移动几个pixel的处理
        //出界时就减去它出界的距离
        if (mRectSrc.left == 0 && rectOnScreen.left < 0) {
            offRect.left = -rectOnScreen.left;
        } else if (mRectSrc.right >= mBitmap.getWidth() - 1 && rectOnScreen.right > getWidth()) {
            offRect.right = rectOnScreen.right - getWidth();
        }

        //上下两边移动几个pixel的处理
        if (mRectSrc.top == 0 && rectOnScreen.top < 0) {
            offRect.top = -rectOnScreen.top;
        } else if (mRectSrc.bottom >= mBitmap.getHeight() - 1 && rectOnScreen.bottom > getHeight()) {
            offRect.bottom = rectOnScreen.bottom - getHeight();
        }

        return offRect;
    }

    /**
     * Icons are drawn unscaled at the rect's top-left. While the current face fades, the two icons
     * are drawn over each other with opposite alphas and the method returns early. Every other
     * case draws a single icon with the opaque bitmap paint.
     */
    private void drawMinus_Plus(Canvas canvas, Rect rect, int index) {
        if (index == mCurMovingObjIndex) {
            switch (mFadeAnimationType) {
                case TYPE_FADE_IN: {
                    if (mbRemoved != null && index < mbRemoved.length) {
                        // Each draw of this face moves both icon alphas one step, in lockstep with
                        // the object's mAlpha.
                        mPlusAlpha = Math.max(MIN_ALPHA, mPlusAlpha - ANIMATION_SPEED);
                        mPlusPaint.setAlpha(mPlusAlpha);
                        if (mPlusBitmap != null && !mPlusBitmap.isRecycled()) {
                            canvas.drawBitmap(mPlusBitmap, rect.left, rect.top, mPlusPaint);
                        }

                        mMinusAlpha = Math.min(MAX_ALPHA, mMinusAlpha + ANIMATION_SPEED);
                        mMinusPaint.setAlpha(mMinusAlpha);
                        if (mMinusBitmap != null && !mMinusBitmap.isRecycled()) {
                            canvas.drawBitmap(mMinusBitmap, rect.left, rect.top, mMinusPaint);
                        }
                    }
                }

                return;
                case TYPE_FADE_OUT: {
                    if (mbRemoved != null && index < mbRemoved.length) {
                        mMinusAlpha = Math.max(MIN_ALPHA, mMinusAlpha - ANIMATION_SPEED);
                        mMinusPaint.setAlpha(mMinusAlpha);
                        if (mMinusBitmap != null && !mMinusBitmap.isRecycled()) {
                            canvas.drawBitmap(mMinusBitmap, rect.left, rect.top, mMinusPaint);
                        }

                        mPlusAlpha = Math.min(MAX_ALPHA, mPlusAlpha + ANIMATION_SPEED);
                        mPlusPaint.setAlpha(mPlusAlpha);
                        if (mPlusBitmap != null && !mPlusBitmap.isRecycled()) {
                            canvas.drawBitmap(mPlusBitmap, rect.left, rect.top, mPlusPaint);
                        }
                    }
                }

                return;
                default:
                    break;
            }
        }

        // Static state: plus for a removed face, minus otherwise.
        if (mbRemoved != null && index < mbRemoved.length) {
            if (mbRemoved[index] && mPlusBitmap != null && !mPlusBitmap.isRecycled()) {
                canvas.drawBitmap(mPlusBitmap, rect.left, rect.top, mPaint);
            } else if (mMinusBitmap != null && !mMinusBitmap.isRecycled()) {
                canvas.drawBitmap(mMinusBitmap, rect.left, rect.top, mPaint);
            }
        }
    }

    /**
     * Requires setEdgeView first. It hands the EdgeView the on-screen bounds of the visible image
     * so the edge effect sits on the image, not the whole view.
     */
    public void setEdgeBound() {
        updateDrawRect();
        //设置星星边界
        mEdgeView.setEdgeBound(mRectDst.left, mRectDst.top, mRectDst.right, mRectDst.bottom);
    }

    public Rect getPortraitFitInBitmapRect() {
        return mPortraitFitInBitmapRect;
    }

    public Rect getLandscapeFitInBitmapRect() {
        return mLandscapeFitInBitmapRect;
    }

    /**
     * relZoom is view pixels per bitmap pixel. Example: view 1000x500, bitmap 2000x1000,
     * getZoomX(z) = 1 gives relZoomX 0.5. With panX 0.5 the source is 1000 - 1000/1 = 0 to 2000,
     * the whole width. At getZoomX 2, relZoomX is 1 and the source is 500..1500.
     */
    private void updateDrawRect() {
        if ((mBitmap == null) || (mState == null)) {
            return;
        }

        //大图等比放大后的缩放比例
        float z = mAspectQuotient.get();

        final int viewW = getWidth();
        final int viewH = getHeight();
        final int bitmapW = mBitmap.getWidth();
        final int bitmapH = mBitmap.getHeight();

        //状态放大后图片在view的中央位置
        float pX = mState.getPanX();
        float pY = mState.getPanY();
        //相对view尺寸的缩放比例
        float relZoomX = mState.getZoomX(z) * viewW / bitmapW;
        float relZoomY = mState.getZoomY(z) * viewH / bitmapH;
        //mRectSrc  图像上的显示区域
        mRectSrc.left = (int) (pX * bitmapW - viewW / (relZoomX * 2));
        mRectSrc.top = (int) (pY * bitmapH - viewH / (relZoomY * 2));
        mRectSrc.right = (int) (mRectSrc.left + viewW / relZoomX);
        mRectSrc.bottom = (int) (mRectSrc.top + viewH / relZoomY);

        //画在view的范围大小
        mRectDst.left = getLeft();
        mRectDst.top = getTop();
        mRectDst.right = getRight();
        mRectDst.bottom = getBottom();

        //人脸框绘制使用的量
        m_OffsetX = (int) (pX * bitmapW - viewW / (relZoomX * 2));
        m_OffsetY = (int) (pY * bitmapH - viewH / (relZoomY * 2));
        int sizeX = (int) (viewW / relZoomX);//显示区域在位图上的像素大小
        int sizeY = (int) (viewH / relZoomY);
        m_ScaleX = (float) sizeX / (float) viewW;
        m_ScaleY = (float) sizeY / (float) viewH;

        //平移超出边界后的状态处理
        if (mRectSrc.left < 0) {
            mRectDst.left += -mRectSrc.left * relZoomX;
            mRectSrc.left = 0;
        }

        if (mRectSrc.right > bitmapW) {
            mRectDst.right -= (mRectSrc.right - bitmapW) * relZoomX;
            mRectSrc.right = bitmapW;
        }

        if (mRectSrc.top < 0) {
            mRectDst.top += -mRectSrc.top * relZoomY;
            mRectSrc.top = 0;
        }

        if (mRectSrc.bottom > bitmapH) {
            mRectDst.bottom -= (mRectSrc.bottom - bitmapH) * relZoomY;
            mRectSrc.bottom = bitmapH;
        }

        // The current orientation's fit rect is taken as is. The other orientation's rect is
        // computed with the view width and height swapped.
        if (mIsFirstTime == true) {
            if (viewW < viewH) {
                mPortraitFitInBitmapRect = new Rect(mRectDst);
                mLandscapeFitInBitmapRect = getRotateScreenFitInBitmapRect(viewH, viewW, bitmapW, bitmapH);
            }
            else {
                mLandscapeFitInBitmapRect = new Rect(mRectDst);
                mPortraitFitInBitmapRect = getRotateScreenFitInBitmapRect(viewH, viewW, bitmapW, bitmapH);
            }

            mIsFirstTime = false;
        }
    }

    /**
     * Repeats the updateDrawRect math for a view with swapped dimensions, using the rotated-screen
     * quotient. Right and bottom start from getBottom()/getRight() to mirror the swap. Only local
     * rects are touched, so the live source/destination rects and offsets are unchanged.
     */
    private Rect getRotateScreenFitInBitmapRect(int viewW, int viewH,
                                                int bitmapW, int bitmapH) {
        //旋转大图等比放大后的缩放比例
        float z = mAspectQuotient.getRotateScreenAspectQuotient();

        //状态放大后图片在view的中央位置
        float pX = mState.getPanX();
        float pY = mState.getPanY();
        //当前相对viewSize
        float relZoomX = mState.getZoomX(z) * viewW / bitmapW;
        float relZoomY = mState.getZoomY(z) * viewH / bitmapH;

        //rectSrc  在大bitmap上的显示区域矩形
        Rect rectSrc = new Rect();
        rectSrc.left = (int) (pX * bitmapW - viewW / (relZoomX * 2));
        rectSrc.top = (int) (pY * bitmapH - viewH / (relZoomY * 2));
        rectSrc.right = (int) (rectSrc.left + viewW / relZoomX);
        rectSrc.bottom = (int) (rectSrc.top + viewH / relZoomY);

        //rectDst 在view上的显示区域矩形
        Rect rectDst = new Rect();
        rectDst.left = getLeft();
        rectDst.top = getTop();
        rectDst.right = getBottom();
        rectDst.bottom = getRight();

        if (rectSrc.left < 0) {
            rectDst.left += -rectSrc.left * relZoomX;
            rectSrc.left = 0;
        }

        if (rectSrc.right > bitmapW) {
            rectDst.right -= (rectSrc.right - bitmapW) * relZoomX;
            rectSrc.right = bitmapW;
        }

        if (rectSrc.top < 0) {
            rectDst.top += -rectSrc.top * relZoomY;
            rectSrc.top = 0;
        }

        if (rectSrc.bottom > bitmapH) {
            rectDst.bottom -= (rectSrc.bottom - bitmapH) * relZoomY;
            rectSrc.bottom = bitmapH;
        }

        return new Rect(rectDst);
    }

    /**
     * Runs on every layout with the new size. mBitmap is dereferenced here, so a bitmap must be
     * set before the view is laid out.
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
                            final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mAspectQuotient.updateAspectQuotient(right - left, bottom - top,
                mBitmap.getWidth(), mBitmap.getHeight());
        mAspectQuotient.notifyObservers();
    }

    //更新边界以及边界星星动画控制
    @Override
    public void update(Observable o, Object arg) {
        // Bounds are updated first, then edges no longer pushed are released, then active edges
        // are pulled, and last the direction is stored for the next diff.
        final int direction = mState.getEffectDirection();
        setEdgeBound();
        releaseOldEdgeEffect(direction);
        showBounceView(direction);
        mLastDirection = direction;

        invalidate();
    }

    private void releaseOldEdgeEffect(int curDirection) {
        // Example: last LEFT|TOP and current TOP give XOR LEFT, and AND with last keeps LEFT, so
        // only LEFT is released. Bits that are new in the current direction drop out at the AND.
        int nSet = curDirection ^ mLastDirection;//获取mLastDirection中已不存在的状态
        int nReleaseDirection = nSet & mLastDirection;
        mEdgeView.onRelease(nReleaseDirection);
    }

    /**
     * Each active edge is checked on its own and pulled by 0.02 on every update while it stays
     * active, so several edges can glow at once.
     */
    private void showBounceView(int curDirection) {
        if ((curDirection & EdgeView.DIR_LEFT) != 0) {
            mEdgeView.onPull(0.02f, EdgeView.LEFT);
        } else if ((curDirection & EdgeView.DIR_LEFT) == 0 && (mLastDirection & EdgeView.DIR_LEFT) != 0) {
        }

        if ((curDirection & EdgeView.DIR_RIGHT) != 0) {
            mEdgeView.onPull(0.02f, EdgeView.RIGHT);
        } else if ((curDirection & EdgeView.DIR_RIGHT) == 0 && (mLastDirection & EdgeView.DIR_RIGHT) != 0) {
        }

        if ((curDirection & EdgeView.DIR_TOP) != 0) {
            mEdgeView.onPull(0.02f, EdgeView.TOP);
        } else if ((curDirection & EdgeView.DIR_TOP) == 0 && (mLastDirection & EdgeView.DIR_TOP) != 0) {
        }

        if ((curDirection & EdgeView.DIR_BOTTOM) != 0) {
            mEdgeView.onPull(0.02f, EdgeView.BOTTOM);
        } else if ((curDirection & EdgeView.DIR_BOTTOM) == 0 && (mLastDirection & EdgeView.DIR_BOTTOM) != 0) {
        }
    }

    public void setFaceRect(final Rect[] faceRects) {
        // The array is kept by reference, and faceRectFromPhotoToScreen rotates it in place. Null
        // input leaves the previous faces untouched. A new set resets the removed flags, the
        // cached icon offsets and the icon corners.
        if (faceRects != null) {
            //原始位图坐标矩形list
            mFaceRectsOnOriginalPhotos = faceRects;
            final int faceCnts = mFaceRectsOnOriginalPhotos.length;
            // Every per-face array is sized to the face count. mOffsetRect entries start null,
            // meaning no cached icon offset yet.
            mFaceRectsOnScreen = new Rect[faceCnts];
            mFaceRectsOnBitmap = new RectF[faceCnts];
            mMinus_Plus_UseLeft = new boolean[faceCnts];
            mMinus_Plus_UseTop = new boolean[faceCnts];
            mbRemoved = new boolean[faceCnts];
            mOldbRemoved = new boolean[faceCnts];
            mMinusPlusRect = new Rect[faceCnts];
            mOffsetRect = new Rect[faceCnts];
            for (int i = 0; i < faceCnts; i++) {
                mFaceRectsOnScreen[i] = new Rect();
                mFaceRectsOnBitmap[i] = new RectF();
                mbRemoved[i] = false;
                mOldbRemoved[i] = false;
                mMinusPlusRect[i] = new Rect();
                //默认标示使用左上角点
                mMinus_Plus_UseLeft[i] = true;
                mMinus_Plus_UseTop[i] = true;
            }

            //新的人脸框需要按旋转角度重新转换
            mEnableSetRotate = true;
            mIsFirstCalc = true;
        }
    }

    /**
     * Kept by reference, and onDraw indexes it per face without a bounds check, so it needs one
     * bitmap per face.
     */
    public void setMovingObjBitmaps(Bitmap[] bitmapObjs) {
        mMovingObjBitmapsOnOriginalPhotos = bitmapObjs;
    }

    //返回上次调用以来移除状态发生改变的对象索引
    public int[] getMoveObjIndexArray() {
        int[] outArray = null;
        // Requires setFaceRect first. Returns null rather than an empty array when there are no
        // faces or nothing changed.
        if (mbRemoved.length <= 0) {
            return null;
        } else {
            ArrayList<Integer> da = new ArrayList<Integer>();
            for (int i = 0; i < mbRemoved.length; ++i) {
                boolean diff = (mbRemoved[i] == mOldbRemoved[i]) ? false : true;
                if (diff) {
                    da.add(i);
                }
                // The snapshot is taken on every call, so a second call returns null until more
                // flips happen. A face flipped twice between calls is not reported.
                mOldbRemoved[i] = mbRemoved[i];
            }

            int len = da.size();
            if (len > 0) {
                outArray = new int[len];
            }

            for (int i = 0; i < len; ++i) {
                outArray[i] = da.get(i);
            }
        }

        return outArray;
    }

    /**
     * The degree is applied to the rects only on the first draw after setFaceRect. A later change
     * affects only the image-to-bitmap ratios, so set it, and the original size, before that draw.
     */
    public void setFaceRectRotateDegree(int rotateDegree) {
        mFaceRotateDegree = rotateDegree;
    }

    /**
     * The patch resource must carry nine-patch chunk data. This must run before face drawing is
     * enabled, because onDraw uses these paints and bitmaps.
     */
    public void initRect(Context context, int patchV2ResID, int minusResID, int plusResID) {
        mPatchBitmap = ArcUtils.getBitmapFromID(context, patchV2ResID);
        mFaceRectNinePatch = new NinePatch(mPatchBitmap, mPatchBitmap.getNinePatchChunk(), null);
        mMinusBitmap = ArcUtils.getBitmapFromID(context, minusResID);
        mPlusBitmap = ArcUtils.getBitmapFromID(context, plusResID);
        mMovingObjectPaint = new Paint();
        mMinusPaint = new Paint();
        mPlusPaint = new Paint();
    }

    /**
     * Detaches from the state and recycles the three resource bitmaps. Clearing the nine-patch
     * makes onDraw skip the face overlay, and drawMinus_Plus already skips recycled icons. mBitmap
     * and the object bitmaps are not recycled here.
     */
    public void unInit() {
        if (mState != null) {
            mState.deleteObserver(this);
        }

        ArcUtils.recycleBitmap(mPatchBitmap);
        mFaceRectNinePatch = null;
        ArcUtils.recycleBitmap(mMinusBitmap);
        ArcUtils.recycleBitmap(mPlusBitmap);
    }

    //根据原始人脸框坐标和旋转角度计算对应人脸框在屏幕上的真实坐标
    private void faceRectFromPhotoToScreen() {
        // Runs in three stages: rotate the original rects in place once, scale them to bitmap
        // pixels, then map them to view pixels.
        if (mFaceRectsOnOriginalPhotos != null) {
            final int nCount = mFaceRectsOnOriginalPhotos.length;
            if (nCount > 0) {
                if (mFaceRotateDegree != 0 && mEnableSetRotate) {
                    for (int i = 0; i < nCount; i++) {
                        int pre_t = mFaceRectsOnOriginalPhotos[i].top;
                        int pre_l = mFaceRectsOnOriginalPhotos[i].left;
                        int pre_r = mFaceRectsOnOriginalPhotos[i].right;
                        int pre_b = mFaceRectsOnOriginalPhotos[i].bottom;
                        switch (mFaceRotateDegree) {
                            case 90:
                                // 90 degrees maps (x,y) to (H - y, x). Example: original 4000x3000
                                // and rect l100 t200 r300 b400 become l2600 t100 r2800 b300. A
                                // nonzero degree requires mMSize.
                                mFaceRectsOnOriginalPhotos[i].top = pre_l;
                                mFaceRectsOnOriginalPhotos[i].left = mMSize.height - pre_b;
                                mFaceRectsOnOriginalPhotos[i].right = mMSize.height - pre_t;
                                mFaceRectsOnOriginalPhotos[i].bottom = pre_r;
                                break;
                            case 180:
                                mFaceRectsOnOriginalPhotos[i].top = mMSize.height - pre_b;
                                mFaceRectsOnOriginalPhotos[i].left = mMSize.width - pre_r;
                                mFaceRectsOnOriginalPhotos[i].right = mMSize.width - pre_l;
                                mFaceRectsOnOriginalPhotos[i].bottom = mMSize.height - pre_t;
                                break;
                            case 270:
                                mFaceRectsOnOriginalPhotos[i].top = mMSize.width - pre_r;
                                mFaceRectsOnOriginalPhotos[i].left = pre_t;
                                mFaceRectsOnOriginalPhotos[i].right = pre_b;
                                mFaceRectsOnOriginalPhotos[i].bottom = mMSize.width - pre_l;
                                break;
                        }
                    }

                    mEnableSetRotate = false;
                }

                if (mBitmap != null) {
                    float orginX = 1.0f;
                    float orginY = 1.0f;
                    float bitmapW = mBitmap.getWidth() * 1.0f;
                    float bitmapH = mBitmap.getHeight() * 1.0f;

                    //位图与原始图像的比率
                    if (mMSize != null) {
                        // For 90 and 270 the rotated frame has swapped dimensions. Example:
                        // original 4000x3000 at 90 with bitmap 1500x2000 gives orginX 3000/1500 =
                        // 2 and orginY 4000/2000 = 2. Without mMSize the ratios stay 1, so rects
                        // are taken as bitmap pixels.
                        switch (mFaceRotateDegree) {
                            case 0:
                            case 180:
                                orginX = mMSize.width * 1.0f / bitmapW;
                                orginY = mMSize.height * 1.0f / bitmapH;
                                break;
                            case 90:
                            case 270:
                                orginX = mMSize.height * 1.0f / bitmapW;
                                orginY = mMSize.width * 1.0f / bitmapH;
                                break;
                        }
                    }

                    //原始人脸框转换为位图人脸框
                    for (int i = 0; i < nCount; i++) {
                        mFaceRectsOnBitmap[i].top = mFaceRectsOnOriginalPhotos[i].top / orginY;
                        mFaceRectsOnBitmap[i].left = mFaceRectsOnOriginalPhotos[i].left / orginX;
                        mFaceRectsOnBitmap[i].right = mFaceRectsOnOriginalPhotos[i].right / orginX;
                        mFaceRectsOnBitmap[i].bottom = mFaceRectsOnOriginalPhotos[i].bottom / orginY;
                    }

                    //位图人脸框转换为实际显示人脸框
                    for (int i = 0; i < nCount; i++) {
                        // Inverse of the updateDrawRect mapping. Example: bitmap left 1200, offset
                        // 500, scale 1 gives screen left 700.
                        mFaceRectsOnScreen[i].top = (int) ((mFaceRectsOnBitmap[i].top - m_OffsetY) / m_ScaleY);
                        mFaceRectsOnScreen[i].left = (int) ((mFaceRectsOnBitmap[i].left - m_OffsetX) / m_ScaleX);
                        mFaceRectsOnScreen[i].right = (int) ((mFaceRectsOnBitmap[i].right - m_OffsetX) / m_ScaleX);
                        mFaceRectsOnScreen[i].bottom = (int) ((mFaceRectsOnBitmap[i].bottom - m_OffsetY) / m_ScaleY);
                    }

                    // The minus icon's size is used for both icons, and positions are updated only
                    // while that bitmap is alive.
                    if (mMinusBitmap != null && !mMinusBitmap.isRecycled()) {
                        int half_icon_width = mMinusBitmap.getWidth() / 2;
                        int half_icon_height = mMinusBitmap.getHeight() / 2;
                        updateMinusPlusPosition(mFaceRectsOnScreen, half_icon_width, half_icon_height);
                        updateMinusPlusRect(mFaceRectsOnScreen, half_icon_width, half_icon_height);
                    }
                }
            }
        }
    }

    /**
     * Builds an icon-sized box centred on the chosen corner. Example: half sizes 24 and corner
     * (100,50) give (76,26,124,74). It is recomputed every draw, so it follows zoom and pan.
     */
    private void updateMinusPlusRect(Rect[] referenceRect, int half_icon_width, int half_icon_height) {
        if (referenceRect != null && referenceRect.length > 0) {
            for (int i = 0; i < referenceRect.length; i++) {
                if (mMinusPlusRect != null && i < mMinusPlusRect.length && mMinusPlusRect[i] != null) {
                    if (mMinus_Plus_UseLeft[i]) {
                        mMinusPlusRect[i].left = referenceRect[i].left - half_icon_width;
                        mMinusPlusRect[i].right = referenceRect[i].left + half_icon_width;
                    } else {
                        mMinusPlusRect[i].left = referenceRect[i].right - half_icon_width;
                        mMinusPlusRect[i].right = referenceRect[i].right + half_icon_width;
                    }

                    if (mMinus_Plus_UseTop[i]) {
                        mMinusPlusRect[i].top = referenceRect[i].top - half_icon_height;
                        mMinusPlusRect[i].bottom = referenceRect[i].top + half_icon_height;
                    } else {
                        mMinusPlusRect[i].top = referenceRect[i].bottom - half_icon_height;
                        mMinusPlusRect[i].bottom = referenceRect[i].bottom + half_icon_height;
                    }
                }
            }
        }
    }

    //预防人脸框在边界符号框可能被裁剪一半的情况
    private void updateMinusPlusPosition(Rect[] referenceRect, int half_icon_width, int half_icon_height) {
        // Decided once per face set from the first mapped positions. Later zooming does not
        // re-pick the corner.
        if (mIsFirstCalc) {
            if (mMinus_Plus_UseLeft != null && referenceRect != null && mMinus_Plus_UseLeft.length >= referenceRect.length) {
                for (int i = 0; i < referenceRect.length; i++) {
                    // Integer division truncates toward zero, so this fires only when left - half
                    // is -2 or less. Example: left 20, half 24 gives -4/2 = -2, so the right side
                    // is used; left 23 gives -1/2 = 0, so the left side stays.
                    if ((referenceRect[i].left - half_icon_width) / 2 < 0) {//左边界
                        mMinus_Plus_UseLeft[i] = false; //false:使用右边
                    }

                    if ((referenceRect[i].top - half_icon_height) / 2 < 0) {
                        mMinus_Plus_UseTop[i] = false;
                    }
                }
            }

            mIsFirstCalc = false;
        }
    }

    /**
     * Null is ignored and the previous size is kept.
     */
    public void setOriginalImageSize(MSize originalImageSize) {
        if (originalImageSize != null) {
            mMSize = originalImageSize;
        }
    }

    public void setDrawFaceRect(boolean value) {
        mEnableDrawFaceRect = value;
        invalidate();
    }

    //拖拽点在状态框内，反选或者在人脸框内反选
    public int getRectChoosed(float x, float y) {
        // Icons are tested first, using the same offset-shifted rect that is drawn, so the touch
        // area matches what the user sees. The first matching index wins.
        int iResult = -1;
        if (mMinusPlusRect != null) {
            for (int i = 0; i < mMinusPlusRect.length; i++) {
                if (mMinusPlusRect[i] != null && updateIconRectWithOffset(mMinusPlusRect[i], mOffsetRect[i]).contains((int)x, (int)y)) {
                    iResult = i;
                    break;
                }
            }
        }

        //手势中点在人脸框内的区域逻辑处理
        if (iResult < 0) {
            // Collects every face whose screen rect contains the point, each as a single-entry map
            // of index to rect.
            List<Map<Integer, Rect>> targetRectList = new ArrayList<Map<Integer, Rect>>();
            if (mFaceRectsOnScreen != null) {
                for (int i = 0; i < mFaceRectsOnScreen.length; i++) {
                    if (mFaceRectsOnScreen[i] != null && mFaceRectsOnScreen[i].contains((int)x, (int)y)) {
                        Map<Integer, Rect> map = new HashMap<Integer, Rect>();
                        map.put(i, mFaceRectsOnScreen[i]);
                        targetRectList.add(map);
                    }
                }
            }

            if (targetRectList.size() == 1) {
                Map<Integer, Rect> map = targetRectList.get(0);
                for (Map.Entry<Integer, Rect> entry : map.entrySet()) {
                    iResult = (int)entry.getKey();
                }
            } else if (targetRectList.size() > 1) {
                // Picks the smallest area. Because the test is >=, equal areas resolve to the
                // later index.
                int iWidthMin = Integer.MAX_VALUE;
                for (int i = 0; i < targetRectList.size(); i++) {
                    Map<Integer, Rect> map = targetRectList.get(i);
                    for (Map.Entry<Integer, Rect> entry : map.entrySet()) {
                        Rect rect = entry.getValue();
                        //取面积小的人脸框
                        if (iWidthMin >= rect.width() * rect.height()) {
                            iWidthMin = rect.width() * rect.height();
                            iResult = (int)entry.getKey();
                        }
                    }
                }
            }
        }

        // Flips the removed flag of the hit face and returns its index; -1 means nothing was hit
        // and nothing changed.
        if (iResult != -1) {
            if (mbRemoved != null && iResult < mbRemoved.length) {
                mbRemoved[iResult] = !mbRemoved[iResult];
            }
        }

        return iResult;
    }
}
