/*
 * Shows one person's candidate face thumbnails in a horizontal scroll strip. setCandidateFaceView
 * inflates one item per candidate into the supplied LinearLayout and stores each item's face view
 * and good-pose view in two parallel arrays indexed by candidate number. A click on either view is
 * matched back to that index and passed on to the UI logic object. That object also supplies the
 * current candidate, which is highlighted, has its good-pose marker shown, and is scrolled into
 * view on layout. init must run first because it sizes the arrays and stores the layout and the
 * logic object.
 */
package com.arcsoft.magicshotstudio.ui.bestface.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.jni.bestface.PicBest_PersonGroupInfo;
import com.arcsoft.magicshotstudio.ui.bestface.ArcPicBestUILogic;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.UtilsFunction;

public class ArcHorizontalScrollView extends HorizontalScrollView implements OnClickListener{
    private static final String TAG = "ArcSoft_BestFace_HorizontalScrollView";

    private Context mContext = null;
    private ArcPicBestUILogic mUiLogic = null;
    private LinearLayout mPicBestLayout = null;
    /**
     * Parallel to mCandidateFaceArray: index i holds the good-pose view inflated in the same item
     * as candidate face i, and both arrays are sized from candidateNum in init.
     */
    private FaceItemView[] mGoodPoseArray = null;
    private FaceItemView[] mCandidateFaceArray = null;
    private int mCameraDegress = 0;
    /**
     * Capacity of both arrays. Candidates beyond it are still added to the layout but are not
     * tracked, so clicks on them match nothing in onClick.
     */
    private int mSelectPhotoNum = 0;
    /**
     * One-shot request set by setEnableScroll: the next onLayout scrolls even when the bounds did
     * not change, then clears it.
     */
    private boolean mEnableScroll = false;

    public ArcHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * @param UiLogic UI layer controlling logic in PicBest
     * @param context context
     * @param degree Camera orientation
     * @param viewlayout container of items in scrollview
     * @param candidateNum the maximum candidate face number
     */
    public void init(ArcPicBestUILogic UiLogic, Context context, int degree,
            LinearLayout viewlayout, int candidateNum) {
        mUiLogic = UiLogic;
        mContext = context;
        mCameraDegress = degree;
        mPicBestLayout = viewlayout;
        mSelectPhotoNum = candidateNum;
        mGoodPoseArray = new FaceItemView[mSelectPhotoNum];
        mCandidateFaceArray = new FaceItemView[mSelectPhotoNum];
    }

    public void unInit() {
        viewRecyle();
    }

    /**
     * Drops the references in both arrays but keeps their length. The views themselves are
     * detached separately, by removeAllViews in setCandidateFaceView.
     */
    private void viewRecyle() {
        if (mCandidateFaceArray != null) {
            for (int i = 0; i < mCandidateFaceArray.length; i++) {
                if (mCandidateFaceArray[i] != null) {
                    mCandidateFaceArray[i] = null;
                }
            }
        }

        if (mGoodPoseArray != null) {
            for (int i = 0; i < mGoodPoseArray.length; i++) {
                if (mGoodPoseArray[i] != null) {
                    mGoodPoseArray[i] = null;
                }
            }
        }
    }

    public void setEnableScroll(boolean bEnable) {
        mEnableScroll = bEnable;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The flag is reset after one pass so later layouts with unchanged bounds do not scroll
        // again.
        if (changed || mEnableScroll) {
            int width = r - l;
            showSelectViewInVisualRange(width);
            mEnableScroll = false;
            if(null != mUiLogic) {
                // The current candidate is used directly as an array index, so it must be below
                // the capacity given to init.
                if(null != mCandidateFaceArray[mUiLogic.getCurrentCandidate()]) {
                    mCandidateFaceArray[mUiLogic.getCurrentCandidate()].setFocusable(true);
                }
            }
        }
    }

    private int dpToPixel(int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        // Rounds to the nearest pixel, for example 104 dp at density 2.0 gives 208 px.
        return Math.round(dp * metrics.density);
    }
    
    /**
     * When a face gains focus it becomes selected and every other tracked face is deselected, so
     * focus leaves at most one tracked face in the selected state.
     */
    private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                v.setSelected(true);
                if (ArcHorizontalScrollView.this.mCandidateFaceArray != null) {
                    for (int i = 0; i < ArcHorizontalScrollView.this.mCandidateFaceArray.length; i++) {
                        if (ArcHorizontalScrollView.this.mCandidateFaceArray[i] != null
                                && ArcHorizontalScrollView.this.mCandidateFaceArray[i] != v) {
                            ArcHorizontalScrollView.this.mCandidateFaceArray[i]
                                    .setSelected(false);
                        }
                    }
                }
            }
        }
    };

    public void setCandidateFaceView(int PersonID, PicBest_PersonGroupInfo process_result,
            int[] CandidateFaceNum) {
        int num = 0;
        View candidateView = null;

        // Only logs and does not return; the checks below keep bad input from adding items.
        if (PersonID < 0 || process_result == null || CandidateFaceNum == null) {
            ArcLog.e(TAG, "setCandidateFaceView MERR_INVALID_PARAM");
        }

        // remove all views in the layout
        if (mPicBestLayout != null) {
            mPicBestLayout.removeAllViews();
        }

        viewRecyle();

        // The same 104 by 104 dp params object is shared by every added item.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                dpToPixel(104), dpToPixel(104));

        // num stays 0 when the array is null or PersonID is out of range, which leaves the layout
        // empty.
        if (null != CandidateFaceNum && PersonID >= 0 && PersonID < CandidateFaceNum.length) {
            num = CandidateFaceNum[PersonID];
        }
        for (int i = 0; i < num; i++) {
            candidateView = LinearLayout.inflate(mContext, R.layout.bestface_facelistview,
                    null);

            FaceItemView candidateFace = (FaceItemView) candidateView
                    .findViewById(R.id.faceImageItem);
            FaceItemView goodPose = (FaceItemView) candidateView.findViewById(R.id.goodPose);
            Bitmap smallFaceData = null;
            // Reads the i-th face of this person's group, so the group must hold at least num
            // faces.
            if (null != process_result) {
                smallFaceData = process_result.GetFaceGroupInfo()[PersonID].GetFaceGroup()[i]
                        .GetFaceImg();
            }
            // Click and focus listeners are attached only when a thumbnail exists. An item without
            // an image is still stored and shown but does not respond to clicks.
            if (candidateFace != null && null != smallFaceData) {
                candidateFace.setImageBitmap(smallFaceData);
                candidateFace.setOnClickListener(this);
                goodPose.setOnClickListener(this);
                candidateFace.setOnFocusChangeListener(mOnFocusChangeListener);
            }
            if(null!= mCandidateFaceArray) {
                if (i >=0 && i<mCandidateFaceArray.length) {
                    mCandidateFaceArray[i] = candidateFace;
                }
            }
            if(null!=mGoodPoseArray) {
                if (i >=0 && i<mGoodPoseArray.length) {
                    mGoodPoseArray[i] = goodPose;
                }
            }
            
            if(null!=mPicBestLayout) {
                // Both branches insert at index i, so item order is the same for either layout
                // direction.
                if (UtilsFunction.IsArabic()) {
                    mPicBestLayout.addView(candidateView, i, layoutParams);
                } else {
                    mPicBestLayout.addView(candidateView, i, layoutParams);
                }
            }
        }
    }

    /**
     * Uses FaceItemView.setIsSelected, which is separate from the View.setSelected state driven by
     * the focus listener.
     */
    public void setFocusFaceView(int select) {
        if(null!=mCandidateFaceArray) {
            for(int i=0;i<mCandidateFaceArray.length;i++) {
                if(null!=mCandidateFaceArray[i]) {
                    if (i == select) {
                        mCandidateFaceArray[i].setIsSelected(true);
                    } else {
                        mCandidateFaceArray[i].setIsSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Only the marker at index select stays visible. An index outside the array hides every
     * marker.
     */
    public void hideGoodposeView(int select) {
        if(null!=mGoodPoseArray) {
            for(int i=0;i<mGoodPoseArray.length;i++) {
                if(null!=mGoodPoseArray[i]) {
                    if (select == i) {
                        mGoodPoseArray[i].setVisibility(VISIBLE);
                    } else {
                        mGoodPoseArray[i].setVisibility(GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(null!=v) {
            if(null!=mCandidateFaceArray) {
                for(int i=0;i<mCandidateFaceArray.length;i++) {
                    // mGoodPoseArray is read with the same index; init gives both arrays the same
                    // length.
                    if(mCandidateFaceArray[i]==v || mGoodPoseArray[i]==v ) {
                        if(null!=mUiLogic) {
                            // Clicking the current candidate goes to dealWithTheSameSelected.
                            // Otherwise the new index is stored first, then the marker and
                            // highlight are updated, and then the logic object is notified.
                            if (i == mUiLogic.getCurrentCandidate()) {
                                mUiLogic.dealWithTheSameSelected();
                            } else {
                                mUiLogic.setCurrentCandidate(i);
                                hideGoodposeView(i);
                                setFocusFaceView(i);
                                mUiLogic.dealWithAnotherSelected(i);
                                mUiLogic.changeSaveBtnState(true);
                                mUiLogic.setUserEditFlag();
                            }
                        }
                        // Stops at the first matching item, so at most one selection is handled
                        // per click.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Scrolls only when the selected face lies partly past the right edge or starts left of the
     * screen origin. The offset is item width times index, for example width 208 and index 3 give
     * 624.
     */
    private void showSelectViewInVisualRange(int windowWidth) {
        if(null!=mCandidateFaceArray) {
            int selectIndex = mUiLogic.getCurrentCandidate();
            if(null!=mCandidateFaceArray[selectIndex]) {
                int[] widgetLocation = new int[2];
                mCandidateFaceArray[selectIndex].getLocationOnScreen(widgetLocation);

                // Compares a screen x coordinate with this view's width, both in pixels.
                if (widgetLocation[0] + mCandidateFaceArray[selectIndex].getWidth() > windowWidth) {
                    this.scrollTo(mCandidateFaceArray[selectIndex].getWidth() * selectIndex, 0);
                } else if(widgetLocation[0] <0 ) {
                    this.scrollTo(mCandidateFaceArray[selectIndex].getWidth() * selectIndex, 0);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        // The action index is above zero only for pointer down or up events of a non-first
        // pointer. Those are consumed here and never reach the scroll view.
        int index = event.getActionIndex();
        
        if (index > 0) {
            result = true;
        }

        if (result) {
            return true;
        } else {
            result = super.dispatchTouchEvent(event);
        }

        return result;
    }

}
