/*
 * Keeps a zoomable photo view in step with a pinch-zoom controller. initZoomView finds the child
 * ImageZoomView and EdgeView, builds an ArcZoomControl and an ArcTouchListener, and shares one
 * ZoomState between the control and the view. The control calls back into the inner listener,
 * which turns pan and zoom into a source rectangle in bitmap pixels and a destination rectangle in
 * view pixels. The other callbacks and the offset getters read those two rectangles, so
 * updateZoomState must run before them. Zoom start and stop are passed on to an optional
 * ZoomStateCallback.
 */
package com.arcsoft.magicshotstudio.ui.bestphoto.photoview;

import com.arcsoft.magicshotstudio.ui.picclear.zoom.ZoomState;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.MSize;

public class PhotoViewLayout extends RelativeLayout {
	
	public interface ZoomStateCallback {
		void startZoom();
		void stopZoom();
	}

	private ImageZoomView mImageView = null;
	private EdgeView mEdgeView = null;
	private ArcZoomControl mZoomControl = null;
	private ZoomState mState = null;
	/**
	 * Used as the bitmap size until setImageBitmap replaces it.
	 */
	private MSize mImageSize = new MSize(1920, 1080);
	private Rect mRectSrc = new Rect();
	private Rect mRectDst = new Rect();
	private Rect mFitInBitmapRect = new Rect();
	private MSize mMaxSize = new MSize(0, 0);
	private Point mOffsetPoint = new Point(0, 0);
	private Point mOutPoint = new Point(0, 0);
	private ArcTouchListener mPinchZoomListener = null;
	private int mBitmapDrawWidth = 0;
	private int mBitmapDrawHeight = 0;
	private ZoomStateCallback mZoomStateCallback = null;
	public void setZoomStateCallback(ZoomStateCallback callback) {
		mZoomStateCallback = callback;
	}
	/**
	 * Each getter returns the same field object and overwrites it on the next call, so callers
	 * should not hold on to it.
	 */
	private ArcZoomControl.ZoomStateListener mZoomStateListener = new ArcZoomControl.ZoomStateListener() {
		@Override
		public void updateZoomState() {
	        float aspect = mImageView.getAspectQuotient().get();
	        
			int viewWidth = mImageView.getWidth();
			int viewHeight = mImageView.getHeight();
			
			float panX = mState.getPanX();
			float panY = mState.getPanY();
			// zoomX and zoomY are view pixels per bitmap pixel; a 960-pixel-wide view over a
			// 1920-pixel image with a state zoom of 1 gives 0.5.
			float zoomX = mState.getZoomX(aspect) * viewWidth / mImageSize.width;
			float zoomY = mState.getZoomY(aspect) * viewHeight / mImageSize.height;
			
			// The source rectangle is centred on the pan point; with pan 0.5 in that example, left
			// is 960 - 960/(0.5*2) = 0 and right is 0 + 960/0.5 = 1920.
			mRectSrc.left = (int) (panX * mImageSize.width - viewWidth / (zoomX * 2));
			mRectSrc.top = (int) (panY * mImageSize.height - viewHeight / (zoomY * 2));
			mRectSrc.right = (int) (mRectSrc.left + viewWidth / zoomX);
			mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zoomY);
			
			mRectDst.left = 0;
			mRectDst.top = 0;
			mRectDst.right = viewWidth;
			mRectDst.bottom = viewHeight;
			
			// Where the source runs past the bitmap, it is cut back and the destination shrinks by
			// the overhang in view pixels; pan 0.4 gives left 768 - 960 = -192, so the destination
			// left moves in by 192*0.5 = 96.
			if (mRectSrc.left < 0) {
				mRectDst.left += -mRectSrc.left * zoomX;
				mRectSrc.left = 0;
			}
			if (mRectSrc.right > mImageSize.width) {
				mRectDst.right -= (mRectSrc.right - mImageSize.width) * zoomX;
				mRectSrc.right = mImageSize.width;
			}
			if (mRectSrc.top < 0) {
				mRectDst.top += -mRectSrc.top * zoomY;
				mRectSrc.top = 0;
			}
			if (mRectSrc.bottom > mImageSize.height) {
				mRectDst.bottom -= (mRectSrc.bottom - mImageSize.height) * zoomY;
				mRectSrc.bottom = mImageSize.height;
			}
		}

		@Override
		public Rect getDestRect() {
			return mRectDst;
		}
		
		@Override
		public MSize getMaxSize() {
			int temp_x = 0;
			if(mRectDst != null) {
				temp_x = (int) (mRectDst.width()
						* 2.5f);
			}
			int temp_y = 0;
			if(mRectDst != null) {
				temp_y = (int) (mRectDst.height()
						* 2.5f);
			}
			mMaxSize.width = temp_x;
			mMaxSize.height = temp_y;
			return mMaxSize;
		}
		
		@Override
		public Point getZoomOffsetPoint() {
        	int viewWidth = mImageView.getWidth();
        	
        	// Two thirds of the empty margin on each side, after integer division; a 1080 view
        	// with a 900 destination gives 180/2 = 90, then 60.
        	int temp_x = (int) ((viewWidth - mRectDst.width())/2 * 0.6666667f);
			int viewHeight = mImageView.getHeight();
			int temp_y = (int) ((viewHeight - mRectDst.height())/2 * 0.6666667f);
			
			mOffsetPoint.set(temp_x, temp_y);
			return mOffsetPoint;
		}

		@Override
		public Point getZoomOutPoint() {
        	int bitmapWidth = mImageSize.width;
        	int bitmapHeight = mImageSize.height;
        	int viewWidth = mImageView.getWidth();
			int viewHeight = mImageView.getHeight();
        	if(viewWidth > viewHeight) {	//横屏
        		mFitInBitmapRect = mImageView.getLandscapeFitInBitmapRect();
        	} else {	//竖屏
        		mFitInBitmapRect = mImageView.getPortraitFitInBitmapRect();
        	}
			
        	updateZoomState();
        	// Full bitmap size in view pixels from the destination-to-source ratio; 1920 * 960 /
        	// 1920 = 960 in the example.
        	mBitmapDrawWidth = bitmapWidth * mRectDst.width() / mRectSrc.width();
        	mBitmapDrawHeight = bitmapHeight * mRectDst.height() / mRectSrc.height();
        	int offset_x = -getOffsetX();
        	int offset_y = -getOffsetY();
        	// fitRight - x works out to the pivot about which scaling by fitWidth/drawWidth maps
        	// the drawn bitmap, left edge at getOffsetX(), onto mFitInBitmapRect; y does the same
        	// vertically.
        	int x = (int)((float)(mFitInBitmapRect.width() * (mFitInBitmapRect.right + offset_x - mBitmapDrawWidth )) / (mFitInBitmapRect.width() - mBitmapDrawWidth));
			int y = (int)((float)(mFitInBitmapRect.height() * (mFitInBitmapRect.bottom + offset_y - mBitmapDrawHeight )) / (mFitInBitmapRect.height() - mBitmapDrawHeight));
			if (mBitmapDrawWidth <= viewWidth) {
				mOutPoint.x = viewWidth / 2;
			} else {
				mOutPoint.x = mFitInBitmapRect.right - x;
			}

			if (mBitmapDrawHeight <= viewHeight) {
				mOutPoint.y = viewHeight / 2;
			} else {
				mOutPoint.y = mFitInBitmapRect.bottom - y;
			}
			return mOutPoint;
		}
		
		@Override
		public void startZoom() {
			ArcLog.i("xsj", "start Zoom layout");
			if (mZoomStateCallback != null) {
				mZoomStateCallback.startZoom();
			}
		}

		@Override
		public void stopZoom() {
			ArcLog.i("xsj", "stop Zoom layout");
			if (mZoomStateCallback != null) {
				mZoomStateCallback.stopZoom();
			}
		}
	};

	public PhotoViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PhotoViewLayout(Context context) {
		this(context, null);
	}

	public PhotoViewLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Must run after the children are inflated, since it finds them by id, and before
	 * setImageBitmap or any query here, which use the fields it sets.
	 */
	public void initZoomView(Context context) {
		mImageView = (ImageZoomView) findViewById(R.id.imageview);
		mEdgeView = (EdgeView) findViewById(R.id.edgeview);

		mZoomControl = new ArcZoomControl(context);

		mPinchZoomListener = new ArcTouchListener(context);
		mPinchZoomListener.setZoomControl(mZoomControl);
		if(context instanceof ArcTouchListener.MyTapUpCallback)
		mPinchZoomListener.setMyTapUpCallback((ArcTouchListener.MyTapUpCallback)context);

		mState = mZoomControl.getZoomState();
		mImageView.setZoomState(mState);
		mImageView.setEdgeView(mEdgeView);
		mZoomControl.setAspectQuotient(mImageView.getAspectQuotient());

		resetZoomState();

		mZoomControl.setZoomStateListener(mZoomStateListener);

		mImageView.setOnTouchListener(mPinchZoomListener);
	}

	public void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}

	public void setImageBitmap(Bitmap src) {
		mImageSize = new MSize(src.getWidth(), src.getHeight());
		mImageView.setOriginalImageSize(mImageSize);
		mImageView.setImage(src);
	}

	/**
	 * Screen x of the bitmap's left edge: the destination left when the image starts inside the
	 * view, otherwise the cropped source left times the scale, negated; 480 at scale 2 gives -960.
	 */
	public int getOffsetX() {
		return mRectDst.left > 0 ? mRectDst.left : (int) (-mRectSrc.left * ((float) mRectDst.width() / (float) mRectSrc
				.width()));
	}

	public int getOffsetY() {
		return mRectDst.top > 0 ? mRectDst.top : (int) (-mRectSrc.top * ((float) mRectDst.height() / (float) mRectSrc
				.height()));
	}

	/**
	 * Does nothing before initZoomView, while the touch listener is still null.
	 */
	public void setTapUpCallback(ArcTouchListener.MyTapUpCallback mCallback) {
		if(mPinchZoomListener != null) {
			mPinchZoomListener.setMyTapUpCallback(mCallback);
		}
	}
	
	public boolean isZoomed() {
		return mZoomControl.isZoomed();
	}
	
	public boolean isArriveRightEdge() {
		return mZoomControl.isRightEdge();
	}
	
	public boolean isArriveLeftEdge() {
		return mZoomControl.isLeftEdge();
	}
	
	public boolean isImageDisplayCompletely() {
		Rect rect = mEdgeView.getEdgeBound();
		return rect.left > 0;
	}
}
