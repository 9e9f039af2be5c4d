/*
 * A photo pager that keeps the current photo's pan and pinch gestures while it is zoomed, and
 * turns pages with quick horizontal flings at the image edges instead. setAdapterRes gives every
 * page the same zoom callback, which sets mIsIntercept. onInterceptTouchEvent checks that flag and
 * the current page's zoom state before it lets the pager take the touch. Every event also goes to
 * a GestureDetector, whose fling handler calls prevPhoto or nextPhoto. Pages are found with
 * findViewById(position), which works because the adapter sets each page's id to its position.
 */
package com.arcsoft.magicshotstudio.ui.bestphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.MyViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.arcsoft.magicshotstudio.ui.bestphoto.photoview.PhotoViewLayout;
import com.arcsoft.magicshotstudio.utils.ArcLog;

import java.util.List;

public class ImgPage extends MyViewPager {	
    private GestureDetector mDetector;
    /**
     * Set true by startZoom and false by stopZoom on whichever page reports them. While it is
     * true, the pager never intercepts.
     */
    private boolean mIsIntercept = false;
    private PhotoViewLayout.ZoomStateCallback mZoomStateCallback = new PhotoViewLayout.ZoomStateCallback() {
        @Override
        public void stopZoom() {
            ArcLog.i("xsj", "Stop Zoom");
            mIsIntercept = false;
        }

        @Override
        public void startZoom() {
        	mIsIntercept = true;
            ArcLog.i("xsj", "Start Zoom");
        }
    };

    public ImgPage(Context context) {
        super(context);
        init(context);
    }

    public ImgPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context){
    	mDetector = new GestureDetector(context, new OnSimpleGesture());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bInterceptHoriTouch = false;
        // The detector gets every event, even while interception is blocked, so flings on a zoomed
        // photo still reach OnSimpleGesture. Its return value is ignored.
        mDetector.onTouchEvent(ev);
        // Paging is allowed only when no zoom is in progress and the current page is not zoomed.
        if(!mIsIntercept&&!isIntercept()){
        	// An IllegalArgumentException from the pager's own intercept logic is printed and
        	// counted as no interception.
        	try{
        		bInterceptHoriTouch = super.onInterceptTouchEvent(ev);
        	}
        	catch (IllegalArgumentException e){
        		e.printStackTrace();
        	}
        }
        return bInterceptHoriTouch;
    }

    /**
     * A null list leaves the current adapter in place.
     */
    public void setAdapterRes(List<Bitmap> res){
    	if(res != null){
    		ImgPageAdapter adapter = new ImgPageAdapter(res, mZoomStateCallback);
    		setAdapter(adapter);
    	}
    }

    // the current page keeps the touch events while its photo is zoomed
    private boolean isIntercept(){	
    	boolean bIsIntercept = false;
    	
        int currentItem = getCurrentItem();
    	// Returns null when the page at that position is not attached, and an unattached page
    	// counts as not zoomed.
    	PhotoViewLayout photoView = (PhotoViewLayout)findViewById(currentItem);
    	if (photoView != null) {
    		bIsIntercept = photoView.isZoomed();
    	}
    	
    	return bIsIntercept;
    }

    private PhotoViewLayout getCurrentItemView() {
        int currentItem = getCurrentItem();
        return (PhotoViewLayout) findViewById(currentItem);
    }

    public void prevPhoto() {
        int currentItem = getCurrentItem();
        if(currentItem > 0) {
            setCurrentItem(currentItem - 1, true);
        }
    }

    public void nextPhoto() {
        int currentItem = getCurrentItem();
        // Needs an adapter to be set, because getAdapter() is dereferenced.
        if(currentItem < getAdapter().getCount() - 1) {
            setCurrentItem(currentItem + 1, true);
        }
    }

    /**
     * Visits positions 0 to count-1 and skips pages that are not attached. The current page keeps
     * its zoom.
     */
    public void resetOtherPageZoom() {
        for(int i = 0; i < getAdapter().getCount(); ++i) {
            PhotoViewLayout photoView = (PhotoViewLayout) findViewById(i);
            if(photoView != null && photoView.isZoomed()) {
                if(i != getCurrentItem()) {
                    photoView.resetZoomState();
                }
            }
        }
    }

    class OnSimpleGesture extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY)
        {
        	ArcLog.i("dds225", "PhotoViewLayout onScroll...");
       	 
             // Returns false so the scroll is not consumed.
             return false;
         }
         
         @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
        	 ArcLog.i("dds225", "PhotoViewLayout onFling...");
        	 if (e1 != null&&e2 != null) {
        		 PhotoViewLayout photoView = getCurrentItemView();	 
        		 if (photoView != null&&photoView.isZoomed()) {
        			 
        			 // a quick horizontal fling on a zoomed photo turns the page at the edges
        			 if (Math.abs(e1.getEventTime()-e2.getEventTime()) < 125) {
        				 // Example: e1.x=400, e2.x=300, 100 ms apart, vx=-900, vy=100. The gesture
        				 // takes under 125 ms, is mostly horizontal, is faster than 200 and moves
        				 // more than 50 px left, so nextPhoto runs if the photo is at its right
        				 // edge or fully shown.
        				 boolean directionX = false;
        				 if (Math.abs(velocityX) > Math.abs(velocityY)) {
        					 directionX = true;
        				 }
        				 if (directionX) {
        					 boolean bCompleteDisplay = photoView.isImageDisplayCompletely();
        					 ArcLog.i("dds225", "PhotoViewLayout completeDisplay...");
	     					 if (Math.abs(velocityX) > 200){

	     					 	if ((e1.getX()-e2.getX()) > 50) {
	     					 		if (photoView.isArriveRightEdge()) {
	     					 			nextPhoto();
	     					 		} else if (bCompleteDisplay) {
	     					 			nextPhoto();
	     					 		}
	     					 	} else {
									// A rightward swipe mirrors this and goes to the previous
									// photo at the left edge.
									if ((e2.getX()-e1.getX()) > 50) {
										if (photoView.isArriveLeftEdge()) {
											prevPhoto();
										} else if (bCompleteDisplay) {
											prevPhoto();
										}
									}
	     					 	}
	     					 } 
        				 }
        			 }        				 
        		 }      				 
        	 }
        	 
            return false;
         }
     }
}
