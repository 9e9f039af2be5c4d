/*
 * Draws a bitmap cropped and scaled by an observed ZoomState and an ArcAspectQuotient over a black
 * background, and can overlay nine-patch face frames with a minus or plus icon on each. Each
 * ZoomState change reaches update(), which resets the EdgeView bounds, releases glows for edges no
 * longer hit, pulls glows for edges that are hit, and requests a redraw. onDraw runs
 * updateDrawRect to build the source and destination rects plus the offset and scale fields.
 * faceRectFromPhotoToScreen then uses those fields to map faces from original-photo pixels to
 * bitmap pixels to screen pixels. getRectChoosed hit-tests the mapped frames and icons to toggle a
 * face's removed state; onLayout reads mBitmap and update() uses mEdgeView, so both must be set
 * before those run.
 */
package com.arcsoft.magicshotstudio.ui.bestphoto.photoview;

import com.arcsoft.magicshotstudio.ui.picclear.zoom.ArcAspectQuotient;
import com.arcsoft.magicshotstudio.ui.picclear.zoom.ZoomState;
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

import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.MSize;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View implements Observer, APP_Constant {

	private Bitmap mBitmap;

	/**
	 * Supplies the pan, as a fraction of the bitmap size, and the zoom; this view registers itself
	 * as its only observer through setZoomState.
	 */
	private ZoomState mState;

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Rebuilt by each updateDrawRect call: the visible part of the bitmap in bitmap pixels, and
	 * the parent-space area it is drawn into, shrunk wherever the source runs past the bitmap.
	 */
	private final Rect mRectSrc = new Rect();

	private final Rect mRectDst = new Rect();

	private final ArcAspectQuotient mAspectQuotient = new ArcAspectQuotient();

	private EdgeView mEdgeView = null;

	/**
	 * Both fit rects are captured only once, on the first updateDrawRect call that has a bitmap
	 * and a state.
	 */
	private Rect mPortraitFitInBitmapRect = null;

	private Rect mLandscapeFitInBitmapRect = null;

	private boolean mIsFirstTime = true;

	/**
	 * Edge-direction bits from the previous update(), compared with the new bits to find glows to
	 * release.
	 */
	private int mLastDirection = 0x0000;

	private int mFaceRotateDegree = 0; // 用于mFaceRectsOnOriginalPhotos计算方向的rotate

	/**
	 * One face held in three spaces by index: original photo pixels, bitmap pixels, and screen
	 * pixels.
	 */
	private Rect[] mFaceRectsOnScreen = null;

	private RectF[] mFaceRectsOnBitmap = null;

	private Rect[] mFaceRectsOnOriginalPhotos = null;

	/**
	 * Per face, whether the icon sits on the frame's left (else right) and top (else bottom)
	 * corner; these are chosen once per setFaceRect.
	 */
	private boolean[] mMinus_Plus_UseLeft = null;
	private boolean[] mMinus_Plus_UseTop = null;

	private boolean mIsFirstCalc = true;

	private boolean mEnableSetRotate = true; // 只设置一次

	private boolean mEnableDrawFaceRect = false;

	// face rect relate
	private Bitmap mMinusBitmap = null;

	private Bitmap mPlusBitmap = null;

	private Bitmap mPatchBitmap = null;
	private NinePatch mFaceRectNinePatch = null;	

	/**
	 * Bitmap pixels per screen pixel, that is, the visible source width divided by the view width;
	 * set in updateDrawRect.
	 */
	private float m_ScaleX = 1.0f;

	private float m_ScaleY = 1.0f;

	// for people remove
	private boolean[] mbRemoved = null;  //人脸框选状态

	/**
	 * Screen rect of each face's icon, used both to draw it and to hit-test taps.
	 */
	private Rect[] mMinusPlusRect = null;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEdgeView(EdgeView edgeView) {
		mEdgeView = edgeView;
	}

	/**
	 * Before the first layout the view size is 0, so the quotient is recomputed in onLayout with
	 * the real size.
	 */
	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(),
				mBitmap.getWidth(), mBitmap.getHeight());
		mAspectQuotient.notifyObservers();
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// Detaching from the previous state keeps its changes from still triggering update() here.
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

	@Override
	protected void onDraw(Canvas canvas) {
		// 绘制背景为黑色
		canvas.drawColor(Color.BLACK);
		if (mBitmap != null && mState != null) {
			updateDrawRect();
			canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
		}
		// draw face rect
		if (mEnableDrawFaceRect) {
			// Face rects are remapped every frame using the offsets and scales left by the last
			// updateDrawRect, so they follow pan and zoom.
			faceRectFromPhotoToScreen();
			if ((mFaceRectNinePatch != null) && (mFaceRectsOnScreen != null)) {
				int length = mFaceRectsOnScreen.length;
				for (int i = 0; i < length; i++) {
					// A removed face gets no frame but still gets its icon below, which becomes
					// the plus icon.
					if (!mbRemoved[i]) {
						mFaceRectNinePatch.draw(canvas, mFaceRectsOnScreen[i]);	
					}
					
					// draw minus or plus
					if ((mMinusPlusRect != null) && (i < mMinusPlusRect.length)) {
						drawMinus_Plus(canvas, mMinusPlusRect[i], i);
					}
                    
				}
			}
		}

	}

	/**
	 * Draws the plus icon for a removed face and the minus icon otherwise, at the icon rect's
	 * top-left; a recycled icon is skipped.
	 */
	private void drawMinus_Plus(Canvas canvas, Rect minusPlusRect, int index) {
		if ((mbRemoved != null)&&(index < mbRemoved.length)) {
			if ((mbRemoved[index])&&(mPlusBitmap!= null)&&(!mPlusBitmap.isRecycled())) {
				canvas.drawBitmap(mPlusBitmap, minusPlusRect.left , minusPlusRect.top, mPaint);

			} else if ((mMinusBitmap!= null)&&(!mMinusBitmap.isRecycled())) {
				canvas.drawBitmap(mMinusBitmap, minusPlusRect.left , minusPlusRect.top, mPaint);
			}

		}
	}

	public void setEdgeBound() {
		updateDrawRect();
		// Requires setEdgeView to have been called.
		mEdgeView.setEdgeBound(mRectDst.left, mRectDst.top, mRectDst.right,
				mRectDst.bottom);
	}

	public Rect getPortraitFitInBitmapRect() {
		return mPortraitFitInBitmapRect;
	}

	public Rect getLandscapeFitInBitmapRect() {
		return mLandscapeFitInBitmapRect;
	}

	private int m_OffsetX = 0;

	private int m_OffsetY = 0;

	/**
	 * zoomX is screen pixels per bitmap pixel. For example, with vw=1080, w=2160, state zoom 2 and
	 * panX=0.5: zoomX=1, so left=1080-540=540 and right=540+1080=1620, and m_ScaleX=1080/1080=1.
	 */
	private void updateDrawRect() {
		if (mBitmap != null && mState != null) {
			final float aspectQuotient = mAspectQuotient.get();
			final int vw = getWidth();
			final int vh = getHeight();
			final int w = mBitmap.getWidth();
			final int h = mBitmap.getHeight();
			final float panX = mState.getPanX();
			final float panY = mState.getPanY();
			final float zoomX = mState.getZoomX(aspectQuotient) * vw / w;
			final float zoomY = mState.getZoomY(aspectQuotient) * vh / h;
			mRectSrc.left = (int) (panX * w - vw / (zoomX * 2));
			mRectSrc.top = (int) (panY * h - vh / (zoomY * 2));
			mRectSrc.right = (int) (mRectSrc.left + vw / zoomX);
			mRectSrc.bottom = (int) (mRectSrc.top + vh / zoomY);

			mRectDst.left = getLeft();
			mRectDst.top = getTop();
			mRectDst.right = getRight();
			mRectDst.bottom = getBottom();

			// Holds the unclipped source left/top, so face mapping stays consistent even when the
			// source is clipped below.
			m_OffsetX = (int) (panX * w - vw / (zoomX * 2));
			m_OffsetY = (int) (panY * h - vh / (zoomY * 2));

			// update m_ScaleX and m_ScaleY
			int rW = (int) (vw / zoomX);
			int rH = (int) (vh / zoomY);
			m_ScaleX = ((float) rW) / vw;
			m_ScaleY = ((float) rH) / vh;

			// Trims the overshoot from the source and moves the matching screen edge inward by
			// overshoot times zoom. For example, left=-100 with zoomX=0.5 moves the drawn left
			// edge 50 pixels right, leaving black there.
			if (mRectSrc.left < 0) {
				mRectDst.left += -mRectSrc.left * zoomX;
				mRectSrc.left = 0;
			}
			if (mRectSrc.right > w) {
				mRectDst.right -= (mRectSrc.right - w) * zoomX;
				mRectSrc.right = w;
			}
			if (mRectSrc.top < 0) {
				mRectDst.top += -mRectSrc.top * zoomY;
				mRectSrc.top = 0;
			}
			if (mRectSrc.bottom > h) {
				mRectDst.bottom -= (mRectSrc.bottom - h) * zoomY;
				mRectSrc.bottom = h;
			}

			if (mIsFirstTime) {
				// get the PortraitFitInBitmapRect and LandscapeFitInBitmapRect
				// rectangle
				if (vw < vh) {
					mPortraitFitInBitmapRect = new Rect(mRectDst);
					mLandscapeFitInBitmapRect = getRotateScreenFitInBitmapRect(
							vh, vw, w, h);
				} else {
					mLandscapeFitInBitmapRect = new Rect(mRectDst);
					mPortraitFitInBitmapRect = getRotateScreenFitInBitmapRect(
							vh, vw, w, h);
				}
				mIsFirstTime = false;
			}
		}
	}

	/**
	 * Repeats the updateDrawRect math using the rotated-screen aspect quotient; the caller passes
	 * the view height as vw and the width as vh.
	 */
	private Rect getRotateScreenFitInBitmapRect(int vw, int vh, int w, int h) {
		final Rect rectSrc = new Rect();
		final Rect rectDst = new Rect();
		final float aspectQuotient = mAspectQuotient
				.getRotateScreenAspectQuotient();
		final float panX = mState.getPanX();
		final float panY = mState.getPanY();
		final float zoomX = mState.getZoomX(aspectQuotient) * vw / w;
		final float zoomY = mState.getZoomY(aspectQuotient) * vh / h;
		rectSrc.left = (int) (panX * w - vw / (zoomX * 2));
		rectSrc.top = (int) (panY * h - vh / (zoomY * 2));
		rectSrc.right = (int) (rectSrc.left + vw / zoomX);
		rectSrc.bottom = (int) (rectSrc.top + vh / zoomY);

		// width and height of the view are swapped for the rotated screen
		rectDst.left = getLeft();
		rectDst.top = getTop();
		rectDst.right = getBottom();
		rectDst.bottom = getRight();

		if (rectSrc.left < 0) {
			rectDst.left += -rectSrc.left * zoomX;
			rectSrc.left = 0;
		}
		if (rectSrc.right > w) {
			rectDst.right -= (rectSrc.right - w) * zoomX;
			rectSrc.right = w;
		}
		if (rectSrc.top < 0) {
			rectDst.top += -rectSrc.top * zoomY;
			rectSrc.top = 0;
		}
		if (rectSrc.bottom > h) {
			rectDst.bottom -= (rectSrc.bottom - h) * zoomY;
			rectSrc.bottom = h;
		}

		return new Rect(rectDst);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Dereferences mBitmap, so setImage must come before the first layout.
		mAspectQuotient.updateAspectQuotient(right - left, bottom - top,
				mBitmap.getWidth(), mBitmap.getHeight());
		mAspectQuotient.notifyObservers();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Bounds go to the EdgeView before glows are released or pulled; the direction is stored
		// last so the next call can compare against it.
		int direction = mState.getEffectDirection();
		setEdgeBound();

		releaseOldEdgeEffect(direction);

		showBounceView(direction);
		mLastDirection = direction;
		invalidate();
	}

	private void releaseOldEdgeEffect(int currentDirection) {
		// Keeps only the bits that were set before and are clear now. For example, last=LEFT|TOP
		// and current=TOP gives changed=LEFT and needRelease=LEFT.
		int changed = currentDirection ^ mLastDirection;
		int needRelease = changed & mLastDirection;
		mEdgeView.onRelease(needRelease);
	}

	private void showBounceView(int currentDirection) {

		// Each edge bit set in the current direction pulls that side's glow by a fixed 0.02 on
		// every update.
		if ((currentDirection & EdgeView.DIR_LEFT) != 0) {
			mEdgeView.onPull(0.02f, EdgeView.LEFT);
		} else {
			if ((currentDirection & EdgeView.DIR_LEFT) == 0) {
				if ((mLastDirection & EdgeView.DIR_LEFT) != 0) {
				} else {
				}
			}
		}

		if ((currentDirection & EdgeView.DIR_RIGHT) != 0) {
			mEdgeView.onPull(0.02f, EdgeView.RIGHT);
		} else {
			if ((currentDirection & EdgeView.DIR_RIGHT) == 0) {
				if ((mLastDirection & EdgeView.DIR_RIGHT) != 0) {
				} else {
				}
			}
		}

		if ((currentDirection & EdgeView.DIR_TOP) != 0) {
			mEdgeView.onPull(0.02f, EdgeView.TOP);
		} else {
			if ((currentDirection & EdgeView.DIR_TOP) == 0) {
				if ((mLastDirection & EdgeView.DIR_TOP) != 0) {
				} else {
				}
			}
		}

		if ((currentDirection & EdgeView.DIR_BOTTOM) != 0) {
			mEdgeView.onPull(0.02f, EdgeView.BOTTOM);
		} else {
			if ((currentDirection & EdgeView.DIR_BOTTOM) == 0) {
				if ((mLastDirection & EdgeView.DIR_BOTTOM) != 0) {
				} else {
				}
			}
		}
	}

	/**
	 * A null array is ignored. A new array resets every face to not removed and allows one more
	 * rotation pass and one more choice of icon corners.
	 */
	public void setFaceRect(Rect[] rect) {
		if (rect != null) {
			// The caller's array is stored by reference, so the rotation pass later rewrites these
			// Rect objects in place.
			mFaceRectsOnOriginalPhotos = rect;
			int length = mFaceRectsOnOriginalPhotos.length;
			mFaceRectsOnScreen = new Rect[length];
			mFaceRectsOnBitmap = new RectF[length];
			mMinus_Plus_UseLeft = new boolean[length];
			mMinus_Plus_UseTop = new boolean[length];

			mbRemoved = new boolean[length];
			mMinusPlusRect = new Rect[length];
			
			for (int i = 0; i < length; i++) {
				mFaceRectsOnScreen[i] = new Rect();
				mFaceRectsOnBitmap[i] = new RectF();
				mbRemoved[i] = false;
				mMinusPlusRect[i] = new Rect();
				mMinus_Plus_UseLeft[i] = true;
				mMinus_Plus_UseTop[i] = true;
			}
			mEnableSetRotate = true;
			mIsFirstCalc = true;
		}

	}

	// 设置与显示方向对应value
	public void setFaceRectRotateDegree(int rotate) {
		mFaceRotateDegree = rotate;
	}

	/**
	 * The minus icon's size also sets the icon rect size used for hit-testing both icons.
	 */
	public void initRect(Context context, int id, int minusID, int plusID) {		
		mPatchBitmap = ArcUtils.getBitmapFromID(context, id);
		mFaceRectNinePatch = new NinePatch(mPatchBitmap, mPatchBitmap.getNinePatchChunk(), null);
		
		mMinusBitmap = ArcUtils.getBitmapFromID(context, minusID);
		mPlusBitmap = ArcUtils.getBitmapFromID(context, plusID);
	}

	/**
	 * After this, icons and face frames are skipped because they are recycled, and this view stops
	 * observing the state.
	 */
	public void unInit() {
		if (mState != null)
			mState.deleteObserver(this);
		
		ArcUtils.recycleBitmap(mPatchBitmap);
		mFaceRectNinePatch = null;
		
		ArcUtils.recycleBitmap(mMinusBitmap);
		ArcUtils.recycleBitmap(mPlusBitmap);
	}

	private MSize mMSize = null;

	private void faceRectFromPhotoToScreen() {
		if (mFaceRectsOnOriginalPhotos != null) {
			int length = mFaceRectsOnOriginalPhotos.length;
			if (length > 0) {
				// Runs once per setFaceRect and needs setOriginalImageSize first, because mMSize
				// is read without a null check. At 90 degrees with photo height 3000,
				// (l100,t200,r300,b400) becomes left 2600, top 100, right 2800, bottom 300.
				if ((mFaceRotateDegree != 0) && (mEnableSetRotate)) {
					for (int i = 0; i < length; i++) {
						int t = mFaceRectsOnOriginalPhotos[i].top;
						int l = mFaceRectsOnOriginalPhotos[i].left;
						int r = mFaceRectsOnOriginalPhotos[i].right;
						int b = mFaceRectsOnOriginalPhotos[i].bottom;

						switch (mFaceRotateDegree) {
						case 90:
							mFaceRectsOnOriginalPhotos[i].top = l;
							mFaceRectsOnOriginalPhotos[i].left = mMSize.height
									- b;
							mFaceRectsOnOriginalPhotos[i].right = mMSize.height
									- t;
							mFaceRectsOnOriginalPhotos[i].bottom = r;
							break;
						case 180:
							mFaceRectsOnOriginalPhotos[i].top = mMSize.height
									- b;
							mFaceRectsOnOriginalPhotos[i].left = mMSize.width
									- r;
							mFaceRectsOnOriginalPhotos[i].right = mMSize.width
									- l;
							mFaceRectsOnOriginalPhotos[i].bottom = mMSize.height
									- t;
							break;
						case 270:
							mFaceRectsOnOriginalPhotos[i].top = mMSize.width
									- r;
							mFaceRectsOnOriginalPhotos[i].left = t;
							mFaceRectsOnOriginalPhotos[i].right = b;
							mFaceRectsOnOriginalPhotos[i].bottom = mMSize.width
									- l;
							break;
						}
					}
					mEnableSetRotate = false;
				}

				if (mBitmap != null) {
					float factorW = 1.0f;
					float factorH = 1.0f;
					float w = mBitmap.getWidth() * 1.0f;
					float h = mBitmap.getHeight() * 1.0f;

					// Original pixels per bitmap pixel, with the photo sides swapped for 90 and
					// 270 degrees. For example, a 4000x3000 photo at 90 degrees shown as a
					// 750x1000 bitmap gives factorW=3000/750=4 and factorH=4000/1000=4; without
					// mMSize both stay 1.
					if (mMSize != null) {
						switch (mFaceRotateDegree) {
						case 0:
						case 180:
							factorW = (mMSize.width * 1.0f) / w;
							factorH = (mMSize.height * 1.0f) / h;
							break;
						case 90:
						case 270:
							factorW = (mMSize.height * 1.0f) / w;
							factorH = (mMSize.width * 1.0f) / h;
							break;
						}
					}
					// from photo to bitmap
					for (int i = 0; i < length; i++) {
						mFaceRectsOnBitmap[i].top = mFaceRectsOnOriginalPhotos[i].top/ factorH;
						mFaceRectsOnBitmap[i].left = mFaceRectsOnOriginalPhotos[i].left/ factorW;
						mFaceRectsOnBitmap[i].right = mFaceRectsOnOriginalPhotos[i].right/ factorW;
						mFaceRectsOnBitmap[i].bottom = mFaceRectsOnOriginalPhotos[i].bottom/ factorH;
					}

					// from bitmap to screen
					for (int i = 0; i < length; i++) {
						// Screen = (bitmap - offset) / scale. For example, offset 540 and scale 1
						// put bitmap x 600 at screen x 60.
						mFaceRectsOnScreen[i].top = (int) ((mFaceRectsOnBitmap[i].top - m_OffsetY) / m_ScaleY);
						mFaceRectsOnScreen[i].left = (int) ((mFaceRectsOnBitmap[i].left - m_OffsetX) / m_ScaleX);
						mFaceRectsOnScreen[i].right = (int) ((mFaceRectsOnBitmap[i].right - m_OffsetX) / m_ScaleX);
						mFaceRectsOnScreen[i].bottom = (int) ((mFaceRectsOnBitmap[i].bottom - m_OffsetY) / m_ScaleY);
					}
					
					// Icon rects are only refreshed while the minus icon exists; after unInit they
					// keep their last positions.
					if ((mMinusBitmap != null) && (!mMinusBitmap.isRecycled())) {
						final int half_icon_width = mMinusBitmap.getWidth()/2;
						final int half_icon_height = mMinusBitmap.getHeight()/2;
						updateMinusPlusPosition(mFaceRectsOnScreen,half_icon_width,half_icon_height);
						updateMinusPlusRect(mFaceRectsOnScreen,half_icon_width,half_icon_height);
					}
				}
			}
		}
	}
	
	/**
	 * Centers an icon-sized rect on the chosen corner of each face frame.
	 */
	private void updateMinusPlusRect(Rect[] referenceRect, int half_icon_width, int half_icon_height) {
		if ((referenceRect != null) && (referenceRect.length > 0)) {
			for (int i=0; i < referenceRect.length; i++) {
				if ((mMinusPlusRect != null)&&(i < mMinusPlusRect.length)&&(mMinusPlusRect[i] != null)) {
					if (mMinus_Plus_UseLeft[i]) {
						mMinusPlusRect[i].left = referenceRect[i].left - half_icon_width;
						mMinusPlusRect[i].right =  referenceRect[i].left + half_icon_width;
												
					} else {
						mMinusPlusRect[i].left = referenceRect[i].right - half_icon_width;
						mMinusPlusRect[i].right =  referenceRect[i].right + half_icon_width;
					}
					
					if (mMinus_Plus_UseTop[i]) {
						mMinusPlusRect[i].top = referenceRect[i].top - half_icon_height;
						mMinusPlusRect[i].bottom =  referenceRect[i].top + half_icon_height;
												
					} else {
						mMinusPlusRect[i].top = referenceRect[i].bottom - half_icon_height;
						mMinusPlusRect[i].bottom =  referenceRect[i].bottom + half_icon_height;
					}					
				}				
			}					
		}		
	}
	
	private void updateMinusPlusPosition(Rect[] referenceRect, int half_icon_width, int half_icon_height) {
		if (mIsFirstCalc) {			
			if ((mMinus_Plus_UseLeft != null)&&(referenceRect != null)&&(mMinus_Plus_UseLeft.length >= referenceRect.length)) {
				for (int i=0; i < referenceRect.length; i++) {
					// The halving truncates toward zero, so the icon moves to the right or bottom
					// corner only when it would cross the screen edge by two or more pixels.
					if ((referenceRect[i].left - half_icon_width)/2 < 0 ) {
						mMinus_Plus_UseLeft[i] = false; // right
					}
					
					if ((referenceRect[i].top - half_icon_height)/2 <0){
						mMinus_Plus_UseTop[i] = false; // bottom 
					} 
				}								
			}
			// Cleared even when the arrays don't match, so positions are chosen only on the first
			// frame after setFaceRect.
			mIsFirstCalc =false;
		}
	}

	public void setOriginalImageSize(MSize orignal) {
		// A null size is ignored and the previous size is kept.
		if (orignal != null) {
			mMSize = orignal;
		}
	}

	public void setDrawFaceRect(boolean isDraw) {
		mEnableDrawFaceRect = isDraw;
		invalidate();
	}

	
	/**
	 * Returns the index of the first face frame containing the point, toggling its removed state.
	 * Frames are tested before icons, so a tap inside both counts as a frame tap. Frames of
	 * removed faces are still hit-tested even though they are not drawn. Returns -1 when nothing
	 * is hit.
	 */
	public int getRectChoosed(float x, float y) {

		int index = -1;
		if (mFaceRectsOnScreen != null) {
			for (int i = 0; i < mFaceRectsOnScreen.length; i++) {
				if( (mFaceRectsOnScreen[i] != null) && (mFaceRectsOnScreen[i].contains((int)x,(int) y))) {
					index = i;
					if (mbRemoved != null && i < mbRemoved.length) {
						mbRemoved[i] = !mbRemoved[i];
					}
					break;
				}
			}
		}
		// 加号 减号操作
		if (index < 0 && mMinusPlusRect != null) {
			for (int i=0; i < mMinusPlusRect.length; i++) {
				if ((mMinusPlusRect[i] != null) && (mMinusPlusRect[i].contains((int)x, (int) y))) {
					index = i;
					if (mbRemoved != null && i < mbRemoved.length) {
						// This expression toggles as well: true becomes false, and false becomes
						// true.
						mbRemoved[i] = mbRemoved[i] ? !mbRemoved[i] : true;
					}
					break;
				}
			}
		}
		return index;
	}
	
}
