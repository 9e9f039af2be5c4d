/*
 * A horizontal strip of cursor cells, one per photo, that shows which photo is current and which
 * are marked best, using one of four icons per cell. init must run first, because it sizes the
 * arrays every other method reads. A tap reports the cell index to CursorClickListener. A long
 * press on a cell that is not best makes it the only best cell and reports it. setCurIndexToBest
 * and setCurIndexToNormal change only the current cell, so several cells can be best at once.
 */
package com.arcsoft.magicshotstudio.ui.bestphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.arcsoft.magicshotstudio.R;

public class IndicateLine extends LinearLayout{
	
	public static final String TAG = "IndicateLine";
	/**
	 * Sizes start in dp units and are overwritten with pixel values in init.
	 */
	private int IMAGE_MARGIN = 3;
	private int IMAGE_WIDTH = 21;
	private int IMAGE_HEIGHT = 21;
	private float mScreenDensity = 1;
	private boolean mBestIndexArray[];
	private RelativeLayout[] mCursorViews = null;
	private ImageView[] mCursorImgs = null;
	private Context mContext = null;
	private int mCount = 0;
	private int mCurSelectedIndex = 0;
	
	public static interface CursorClickListener {
		public void onCursorClicked(int selectedIndex);
		public void onNoItemSelected(boolean noneSelected);
	}
	
	public IndicateLine(Context context) {
        super(context);

        mContext = context;
    }

    public IndicateLine(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    public IndicateLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
    }
    
    public void init(int count, int defaultBestIndex) {
    	RelativeLayout.LayoutParams rl;
    	
    	mCount = count;
    	mScreenDensity = mContext.getResources().getDisplayMetrics().density;
    	// Example at density 1.5: margin 3 becomes 4 (4.5 truncated), and width and height 21
    	// become 31.
    	IMAGE_MARGIN = (int)(IMAGE_MARGIN * mScreenDensity);
    	IMAGE_WIDTH = (int)(IMAGE_WIDTH * mScreenDensity);
    	IMAGE_HEIGHT = (int)(IMAGE_HEIGHT * mScreenDensity);
    	mBestIndexArray = new boolean[count];
    	mCursorViews = new RelativeLayout[count];
    	mCursorImgs = new ImageView[count];
    	for (int i = 0; i < mCount; i++) {
    		if (defaultBestIndex == i) {
    			mBestIndexArray[i] = true;
    		} else {
    			mBestIndexArray[i] = false;
    		}
    		
    		//for accessibility
            mCursorViews[i] = new RelativeLayout(mContext);
            // Spoken labels are 1-based: the first cell reads "1".
            mCursorViews[i].setContentDescription(i + 1 + "");
            mCursorViews[i].setBackground(mContext.getResources().getDrawable(R.drawable.common_headbar_background));
            
            mCursorViews[i].setFocusable(true);

            mCursorImgs[i] = new ImageView(mContext);
            mCursorImgs[i].setScaleType(ImageView.ScaleType.CENTER);
            mCursorImgs[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT
					, LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            mCursorViews[i].addView(mCursorImgs[i], rl);
            mCursorViews[i].setOnClickListener(mOnClickListener);
            mCursorViews[i].setOnLongClickListener(mOnLongClickListener);

    		// LayoutParams here is LinearLayout's, because the strip lays out the cells.
    		LayoutParams params = new LayoutParams(IMAGE_WIDTH, IMAGE_HEIGHT); 
    		
    		params.leftMargin = IMAGE_MARGIN;
    		params.rightMargin = IMAGE_MARGIN;
    		addView(mCursorViews[i], params);
    	}
    	// The cursor starts at the first cell. defaultBestIndex must lie in 0..count-1 for
    	// setBestIndex to index the array.
    	setCurrentCursor(0);
    	setBestIndex(defaultBestIndex, true);
    }
    
    public int getCurSelectedIndex() {
    	return mCurSelectedIndex;
    }
    
    
    public void setCurrentCursor(int index) {
    	mCurSelectedIndex = index;
    	updateUI();
    }
    
    /**
     * Best and current shows the best focus icon. Best only shows the best icon. Current only
     * shows the navigator focus icon. Otherwise the normal icon is shown.
     */
    private void updateUI() {
    	int resId = R.drawable.photo_page_navicator_nor;
    	for (int i = 0; i < mCount; i++) {
    		boolean bCurrent = (mCurSelectedIndex == i);
    		if (mBestIndexArray[i]) {
    			if (bCurrent) {
    				resId = R.drawable.photo_page_best_photo_focus_ic;
    			} else {
    				resId = R.drawable.photo_page_best_photo_ic;
    			}
    		} else {
    			if (bCurrent) {        				
    				resId = R.drawable.photo_page_navicator_focus;
    			} else {
    				resId = R.drawable.photo_page_navicator_nor;
    			}
    		}
    		mCursorImgs[i].setImageResource(resId);
    	}
    }
    
    /**
     * Returns the live array, so changes made by the caller change the strip's state.
     */
    public boolean[] getBest() {
    	return mBestIndexArray;
    }
    
    public int getBestCount() {
    	int cnt = 0;
    	
    	for (boolean b : mBestIndexArray) {
    		if (b) {
    			++cnt;
    		}
    	}
    	
    	return cnt;
    }
    
    /**
     * Sets the flag at index and clears all others, so with bBest true exactly one cell is best.
     */
    private void setBestIndex(int index, boolean bBest) {
    	mBestIndexArray[index] = bBest;
    	for (int i = 0; i < mBestIndexArray.length; i++) {
    		if (i != index)
    			mBestIndexArray[i] = false;
    	}
    	updateUI();
    }
    
    /**
     * Unlike setBestIndex, leaves the other flags alone.
     */
    public void setCurIndexToBest() {
    	mBestIndexArray[mCurSelectedIndex] = true;
    	updateUI();
    }
    
    public void setCurIndexToNormal() {
    	mBestIndexArray[mCurSelectedIndex] = false;
    	updateUI();
    }

    public boolean isCurIndexBest() {
    	return mBestIndexArray[mCurSelectedIndex];
    }
    
    /**
     * The child position equals the photo index as long as the cells added in init are the strip's
     * only children. A null view gives -1.
     */
    private int getClickIndex(View v) {
    	int index = -1;
        if (v != null) {
            index = indexOfChild(v);
        }

        return index;
    }
    
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mCursorClickListener != null) {
                int index = getClickIndex(v);
                mCursorClickListener.onCursorClicked(index);
            }
        }
    };
    
    OnLongClickListener mOnLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            boolean result = false;
            int index = getClickIndex(v);
            // Acts only on a cell that is not already best. A long press on a best cell returns
            // false, so the press is not consumed and the normal click can still follow.
            boolean bBest = !mBestIndexArray[index];
            if(bBest) {
                setBestIndex(index, bBest);
                if (mCursorClickListener != null) {
                    mCursorClickListener.onCursorClicked(index);
                    // Right after setBestIndex(index, true) exactly one cell is best, so this path
                    // reports false.
                    if(getBestCount() <= 0) {
                        mCursorClickListener.onNoItemSelected(true);
                    } else {
                        mCursorClickListener.onNoItemSelected(false);
                    }
                }
                result = true;
            }
            return result;
        }
    };
    
    /**
     * While this is null, taps and long presses do not notify anyone, though a long press still
     * changes the best flag.
     */
    private CursorClickListener mCursorClickListener = null;
    
    public void setOnCursorClickedListener(CursorClickListener cursorClickListener) {
        mCursorClickListener = cursorClickListener;
    }

}
