/*
 * Shows a screen for picking the best frames from a burst. Once the base activity reports
 * MESSAGE_FINISH_DECODE, startMode builds the layout, initializes the native engine and starts a
 * BackgroundTask that fills mCandidates with candidate bitmaps. When that succeeds, initUI builds
 * the indicator line, the swipeable image pages and the head bar. Engine progress arrives through
 * update and is posted to the handler, so the progress dialog is only changed in handleMessage.
 * Pager swipes, indicator taps and single taps keep the pager, IndicateLine and HeadbarMgr in
 * step, and onDestroy waits for extraction, uninitializes the engine and recycles the candidate
 * bitmaps.
 */
package com.arcsoft.magicshotstudio;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.MyViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.arcsoft.magicshotstudio.activity.BaseActivity;
import com.arcsoft.magicshotstudio.jni.bestphoto.BestPhoto_JNI;
import com.arcsoft.magicshotstudio.service.MagicShotApplication;
import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.bestphoto.HeadbarMgr;
import com.arcsoft.magicshotstudio.ui.bestphoto.ImgPage;
import com.arcsoft.magicshotstudio.ui.bestphoto.IndicateLine;
import com.arcsoft.magicshotstudio.ui.bestphoto.photoview.ArcTouchListener;
import com.arcsoft.magicshotstudio.ui.common.HelpView;
import com.arcsoft.magicshotstudio.ui.common.TitleOutlineTextView;
import com.arcsoft.magicshotstudio.ui.common.WaitingProgressDialog;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.MYToast;

import java.util.ArrayList;
import java.util.List;

public class BestPhoto extends BaseActivity implements IndicateLine.CursorClickListener,
		BestPhoto_JNI.ProcessCallback, ArcTouchListener.MyTapUpCallback {
	public static final int MAX_PROCESS = 100;
	public static final String tag = BestPhoto.class.getSimpleName();
	
	/**
	 * Handler message codes: MSG_UPDATE_PROCESS carries engine progress in arg1, and
	 * MSG_SHOW_SAVE_PROCESS only opens the progress dialog.
	 */
	public static final int MSG_UPDATE_PROCESS = 0x1000;
	public static final int MSG_SHOW_SAVE_PROCESS = 0x2000;

	private SharedPreferences.Editor mEditor;
	private SharedPreferences mSharedPref;
    private ImgPage mImgPage;
    private HeadbarMgr mHeadbarMgr;
    private TitleOutlineTextView mTitleTextView;
    private IndicateLine mIndicateLine;
    private RelativeLayout mIndicateLayout;
    private WaitingProgressDialog mProgressDialog;
    private BestPhoto_JNI mBestPhotoEngine;
    private BestPhoto_JNI.Candidates mCandidates;

    private ImageView mImgBack;
	private ImageView mFirstImage;
    private RelativeLayout mImgPageLayout;
	/**
	 * Set on every startMode call and read in onPostExecute to log how long candidate extraction
	 * took.
	 */
	private long BestPhotoStartTime = 0;

	private String[] mSavedPaths = null;
	private HelpView mHelpView = null;

	/**
	 * Progress reached when decoding ended, used as the base that processing progress is added to;
	 * 0 means no decode progress was recorded.
	 */
	private int mProgressNum = 0;
	/**
	 * Stays false when the service singleton is missing at startMode, so
	 * onActivityServiceConnected can set the first image later.
	 */
	private boolean mIsFirstImageSetDone = false;
	private BackgroundTask mTask = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shows the service's first bitmap as a placeholder only when the activity was started from
	 * the gallery and that bitmap exists, and hides the view in every other case. It marks itself
	 * done either way, so it is not repeated on service connection.
	 */
	private void setFirstImage() {
		if (MagicShotService.getSingleInstance().isStartFromGallery()) {
			if (MagicShotService.getSingleInstance().getFirstBitmap() != null && mFirstImage != null) {
				mFirstImage.setImageBitmap(MagicShotService.getSingleInstance().getFirstBitmap());
				
			} else {
				hideFirstImage();
			}
		} else {
			hideFirstImage();
		}
		mIsFirstImageSetDone = true;
	}
	@Override
	protected void onActivityServiceConnected() {
		super.onActivityServiceConnected();
		if (!mIsFirstImageSetDone) {
			setFirstImage();
		}
	}
	public void hideFirstImage() {
		if(mFirstImage != null) {
			mFirstImage.setVisibility(View.GONE);
		}
	}
    @Override
    public String getSavePath() {
        // While the service is connected, the path is refreshed from it; otherwise the last value
        // held in mSavePath is returned.
        if(mMagicShotService != null) {
            mSavePath = mMagicShotService.getBestPhotoSavePath();
        }
        return mSavePath;
    }
    public void setCurSavePaths(String[] paths) {
    	mSavedPaths = paths;
    }
    public String[] getCurSavePaths(){
		return mSavedPaths;
	}
    /**
     * The same native bitmap address that doInBackground passes to nativeGetCandidates.
     */
    public long getBmpAddress() {
        return mBitmapAddress;
    }

	/**
	 * Recycles each candidate bitmap and drops the whole Candidates object, so a second call does
	 * nothing. onDestroy calls it only after nativeUninit.
	 */
	public void releaseUIBitmaps() {
		if (mCandidates != null && mCandidates.mBitmaps != null) {
			int length = mCandidates.mBitmaps.length;
			for (int i = 0; i < length; i++) {
				mCandidates.mBitmaps[i].recycle();
			}
			mCandidates.mBitmaps = null;
			mCandidates.mBestIndex = 0;
			mCandidates.mIndexes = null;
			mCandidates = null;
		}
	}
	@Override
	protected void onStop() {
		if (mHeadbarMgr != null) {
			mHeadbarMgr.hidePopupToast();
		}
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Pending progress and decode messages are dropped first, so none reach handleMessage
		// during teardown.
		mHandler.removeCallbacksAndMessages(null);
		// A candidate extraction still running is waited for, and its result is then dropped
		// (onPostExecute is skipped), so the engine and candidates are not released under it.
		if (mTask != null) {
			try {
				mTask.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mTask.cancel(false);
		}
		if(mBestPhotoEngine != null) {
			// The native engine is uninitialized before the Java-side candidate bitmaps are
			// recycled.
			mBestPhotoEngine.nativeUninit();
		}
		releaseUIBitmaps();
		if(mProgressDialog != null) {
			mProgressDialog = null;
		}
		if (mHeadbarMgr != null) {
			mHeadbarMgr.hidePopupToast();
		}

		Log.e(tag, "onDestroy");
		super.onDestroy();
	}
    @Override
    public void finish() {
    	super.finish();
    }
    
	@Override
	public void onCursorClicked(int index) {
		// Scrolls the pager with animation; the pager's onPageSelected then updates the indicator
		// and the head bar.
		mImgPage.setCurrentItem(index, true);
	}

	public MagicShotService getMagicShotService(){
		return mMagicShotService;
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
	}
	
	@Override
	public void onBackPressed() {
		// Order matters: an open help view is closed first. The exit dialog appears only in save
		// state, after a user edit and with at least one best mark; otherwise back acts normally.
		if(mHelpView != null && mHelpView.isShown()){
			mHelpView.hide();
			mHelpView = null;
		}
		else if (mHeadbarMgr != null && mHeadbarMgr.isSaveState() && mIsUserEdit 
				&& mIndicateLine.getBestCount() >0) {
			mExitDialog.show();
		} else {
			super.onBackPressed();
		}
	}

    @Override
	protected void onResume() {
    	super.onResume();
    }
    
 
	@Override
	protected int startMode(){

		BestPhotoStartTime = System.currentTimeMillis();
		// A nonzero result means the intent data could not be used, so the activity finishes
		// without touching the engine.
		int ret = super.startMode();
		if (ret != 0) {
			Log.e(tag, "Can not get the correct infomation from intent.");
			finish();
		} else {
			setContentView(R.layout.bestphoto_activity_best_photo);
			// With no main activity in the app, the back arrow is hidden and the title sits 14 dp
			// from the left, for example 42 px at density 3.0.
			if(!((MagicShotApplication)getApplication()).containsMainActivity()){
				mImgBack = (ImageView)findViewById(R.id.ImageView_back_arrow_view);
				mImgBack.setVisibility(View.GONE);
				mTitleTextView = (TitleOutlineTextView)findViewById(R.id.common_headbar_title_textview);  
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mTitleTextView.getLayoutParams();
				float density = getResources().getDisplayMetrics().density;
				param.leftMargin = (int) (14 * density);
				mTitleTextView.setLayoutParams(param);		
			}

            mFirstImage = (ImageView)findViewById(R.id.first_image);
            if (MagicShotService.getSingleInstance() != null) {
            	setFirstImage();
            } else {
				mIsFirstImageSetDone = false;
            	hideFirstImage();
            }

            // The dialog is created here only when started from the main screen; otherwise
            // showProgressDialog or updateProgress create it when needed.
            if(mSubModeStartFromMain){
				mProgressDialog = new WaitingProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.text_progressing));
				mProgressDialog.show();
			}

			// The engine is initialized, its candidates container created and this activity
			// registered for progress before the task starts, so the task has a ready engine and
			// target.
			mBestPhotoEngine = BestPhoto_JNI.getEngine();
			mBestPhotoEngine.nativeInit();
			mCandidates = mBestPhotoEngine.createCandidates();
			mBestPhotoEngine.setProcessLis(this);

			mTask = new BackgroundTask();
			mTask.execute();		
		}
		return ret;
	}

	class BackgroundTask extends AsyncTask<String, Void, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			String time = (String) DateFormat.format("yyyyMMddhhmm", System.currentTimeMillis());
			String s = "BestPhoto_performance"+"_"+time+ ".txt";
			// Runs off the main thread and fills mCandidates from the decoded data at
			// mPreDataAddress, the bitmap buffer and the orientation; 0 means success.
			int ret = mBestPhotoEngine.nativeGetCandidates(
					mPreDataAddress,mPreDataSize,mCandidates,mBitmapAddress,mOrientation);
			return Integer.valueOf(ret);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Resetting mProgressNum makes any later engine progress count from zero, without the
			// decode base.
			if(mProgressDialog != null){
				mProgressDialog.dimissDelay(100);
				mProgressNum = 0;
			}
			// On any nonzero result no pages, indicator setup or head bar are built.
			if(result.intValue() == 0){
				initUI();
			}
			super.onPostExecute(result);

			ArcLog.v(tag, "BestPhotoStartTime cost time = "+ 
					((System.currentTimeMillis() - BestPhotoStartTime)));
		}
	}

	private void initUI() {
		mSharedPref = getSharedPreferences("MAGICSHOT_SPF_Key", Context.MODE_PRIVATE);
		mEditor = mSharedPref.edit();
		if(mSharedPref != null && mEditor != null) {
			// The help view appears only on first entry: the flag defaults to true and is stored
			// as false before the help is shown.
			boolean isFirstIn = mSharedPref.getBoolean("TYPE_BEST_PHOTO", true);
			if(isFirstIn) {
				mEditor.putBoolean("TYPE_BEST_PHOTO", false);
				mEditor.commit();
				mHelpView = new HelpView(this);
				mHelpView.show(HELP_TYPE_BEST_PHOTO);
			}else{
				if(mHelpView != null){
					mHelpView.hide();
				}
			}
		}
		mIndicateLine = (IndicateLine) findViewById(R.id.indicate_line);
		mIndicateLayout = (RelativeLayout)findViewById(R.id.indicate_layout);
		
		// The image pages are only built when there are candidate images
		if (mCandidates != null 
				&& mCandidates.mBitmaps != null
				&& mCandidates.mBitmaps.length > 0) {
			// Maps the engine's best index to a page position, e.g. mIndexes {4, 7, 9} with
			// mBestIndex 7 gives uiBest 1. If no entry matches, uiBest ends equal to length.
			int uiBest = 0;
			int length = mCandidates.mBitmaps.length;
			for (uiBest = 0; uiBest < length; uiBest++) {
				if (mCandidates.mIndexes[uiBest] == mCandidates.mBestIndex) {
					break;
				}
			}
			
			mIndicateLine.init(mCandidates.mBitmaps.length, uiBest);
			mIndicateLine.setOnCursorClickedListener(this);
			
			hideFirstImage();
			
			mImgPageLayout = (RelativeLayout) findViewById(R.id.img_page_layout);
			
			initImagePageView(uiBest);
		}
		// The head bar is built even without candidate pages. It starts with the best star on
		// because the first page shown is the best one.
		mHeadbarMgr = new HeadbarMgr(this);
		mHeadbarMgr.setParam(mIndicateLine, mCandidates, mOrientation);
		mHeadbarMgr.setBestIconSelected(true);
	}

	@Override
	public void update(int process) {
		// Engine progress callback. It only posts a message, so the dialog is touched on the
		// handler's thread, and progress is dropped while no dialog exists.
		if (mProgressDialog != null) {
			Message msg = Message.obtain(mHandler);
			msg.what = MSG_UPDATE_PROCESS;
			msg.arg1 = process;
			mHandler.sendMessage(msg);
		}
	}
	
	public void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new WaitingProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.text_progressing));			
		}
		mProgressDialog.show();
	}
	
	public void updateProgress(int progress) {
		if (mProgressDialog == null) {
			mProgressDialog = new WaitingProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.text_progressing));	
		}
		mProgressDialog.updateProgress(progress);
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dimissDelay(100);
		}
	}

	@Override
	public void handleMessage(android.os.Message msg) {
		super.handleMessage(msg);
		
		int progress;
		switch (msg.what) {
		case MESSAGE_GET_INFO_ERROR:
			Log.e(tag, "Can not get the correct infomation from intent.");
			finish();
			break;
		case MESSAGE_START_DECODE:
		case MSG_SHOW_SAVE_PROCESS:
			showProgressDialog();
			break;
		case MESSAGE_DECODE_PROGRESS:
			if(mProgressDialog != null) {
				// Decode progress is scaled into the first PROGRESS_MAX_FOR_DECODING points; for
				// example, arg1 50 gives half of that range. The result is kept as the base for
				// processing.
				progress = msg.arg1 * PROGRESS_MAX_FOR_DECODING / 100;
				mProgressDialog.updateProgress(progress);
				mProgressNum = progress;
			}
			break;
		case MESSAGE_FINISH_DECODE:
			startMode();			
			break;
		case MSG_UPDATE_PROCESS:
			progress = msg.arg1;
			// With a recorded decode base, engine percent is scaled into
			// PROGRESS_MAX_FOR_PROCESSING and added to it; without one, the raw value is used. The
			// dialog hides only when the total is exactly 100.
			if(mProgressNum != 0){
				progress = mProgressNum + progress * PROGRESS_MAX_FOR_PROCESSING / 100;
			}
			updateProgress(progress);
			if (progress == 100){
				hideProgressDialog();
			}
			break;
		case MESSAGE_NO_SEF_FILE:
			MYToast.show(this, R.string.main_not_sef_file , Toast.LENGTH_LONG);
			finish();
			break;
		}
	}

	@Override
	public void onNoItemSelected(boolean noneSelected) {
		// Save is enabled exactly when some item is still marked best.
		mHeadbarMgr.setState(R.id.ImageView_save, !noneSelected);
		// A long press on the shown cell selects no new page, so the star follows it here.
		mHeadbarMgr.setBestIconSelected(mIndicateLine.isCurIndexBest());
		// Marks the screen as edited, which onBackPressed needs before it offers the exit dialog.
		setUserEditFlag();

        mHeadbarMgr.changeSaveBtnState(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(mHelpView != null && mHelpView.isShown()) {
			mHelpView.updateHelpConfig(HELP_TYPE_BEST_PHOTO, newConfig);
		}
		if(mHeadbarMgr!=null){
			mHeadbarMgr.onConfigurationChanged(newConfig);
		}
		// After a configuration change the current page is scrolled to again without animation.
		// This is skipped while the keyguard restricts input.
		if (mImgPage != null && !isScreenLocked()) {
			int cur = mImgPage.getCurrentItem();
			mImgPage.scrollToItem(cur,false,0,false);
		}
		super.onConfigurationChanged(newConfig);
	}
	public boolean isScreenLocked() { 
		KeyguardManager mKeyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE); 
	    return mKeyguardManager.inKeyguardRestrictedInputMode(); 
	}
		
	/**
	 * Needs mCandidates.mBitmaps to be non-null, which initUI checks. The bitmaps are wrapped in a
	 * list for the adapter, and the pager is configured before it is added to mImgPageLayout.
	 */
	private void initImagePageView(int curItem) {
		ArcLog.i("xsj", "resetImagePageView");
        mImgPage = new ImgPage(this);
		List<Bitmap> list = new ArrayList<Bitmap>();
		
		for (int i = 0;i<mCandidates.mBitmaps.length;i++) {
            list.add(mCandidates.mBitmaps[i]);
		}
		
		mImgPage.setAdapterRes(list);
		
		int pageMargin = getResources().getDimensionPixelSize(R.dimen.bestphoto_page_margin);
		mImgPage.setPageMargin(pageMargin);
		mImgPage.setPageMarginDrawable(R.drawable.black);
        mImgPage.setOnPageChangeListener(mOnPageChangeListener);
        mImgPage.setCurrentItem(curItem);	
        
    	mImgPageLayout.addView(mImgPage);

	}
	
	@Override
    public void onHomeKeyPressed(){
        if(mMagicShotService != null){
            // Saving happens only when the activity was not started from the gallery; the save
            // task leaves the activity when it ends.
            if (!mFromGallery) {
				saveResult();
                mHandler.obtainMessage(MSG_SHOW_SAVE_TOAST).sendToTarget();
			}
            super.onHomeKeyPressed();
        }
    }

	private int saveResult() {
		int ret = 0;
		// A save starts only when no progress dialog is showing. Otherwise, or without
		// mHeadbarMgr, it returns -1.
		boolean bRet = mProgressDialog == null || !mProgressDialog.isShowing();
		if (mHeadbarMgr != null && bRet) {
			if(mMagicShotService != null){
                // Exit mode is turned off before the head bar starts saving.
                mMagicShotService.setExitMode(false);
            }

			mHeadbarMgr.doSaveFile();
		} else {
			ret = -1;
		}
		return ret;
    }

	private MyViewPager.OnPageChangeListener mOnPageChangeListener = new MyViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// 0: the pager has settled on a page
			if (state == MyViewPager.SCROLL_STATE_IDLE) {
				// Once a page settles, zoom on the other pages is reset.
				mImgPage.resetOtherPageZoom();
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)  {			
		}

		@Override
		public void onPageSelected(int position) { 		
				// Computed before setCurrentCursor, because that call changes the indicator's
				// selected index.
				boolean isOtherPage = position != mIndicateLine.getCurSelectedIndex();
				mIndicateLine.setCurrentCursor(position);
				boolean isBest = mIndicateLine.isCurIndexBest();
				if (mHeadbarMgr != null) {
					// The save button changes only when the newly shown page differs from the
					// indicator's previously selected index.
					if (isOtherPage) {
						mHeadbarMgr.changeSaveBtnState(true);
					}
					setUserEditFlag();
					mHeadbarMgr.setBestIconSelected(isBest);
				}
		}
	};

	/**
	 * Tracks whether the head bar and indicator are shown; singleTapUp reads it to choose between
	 * the in and out animations.
	 */
	private boolean mbIsAnimDefaultBarIn = true; 
	AnimatorSet mAnimSetDefaultBarIn = null ;
	AnimatorSet mAnimSetDefaultBarOut = null ;

	/**
	 * The animator set is built once, on first use, from the heights at that moment. The head bar
	 * slides from minus its height to 0 and the indicator from plus its height to 0, together.
	 */
	public void animDefaultBarIn() {
		if(mHeadbarMgr != null ) {
			if (mAnimSetDefaultBarIn == null) {
				mAnimSetDefaultBarIn = new AnimatorSet();
				int move = mHeadbarMgr.getHeight();
				Animator deaultbarIn = ObjectAnimator.ofFloat(mHeadbarMgr.getLayout(), "translationY", -move, 0);
				move = mIndicateLayout.getHeight();
				Animator indicateLineIn = ObjectAnimator.ofFloat(mIndicateLayout, "translationY", move, 0);
				mAnimSetDefaultBarIn.play(deaultbarIn).with(indicateLineIn);
			}
			mAnimSetDefaultBarIn.start();

			mbIsAnimDefaultBarIn = true;
		}

	}

	/**
	 * Mirror of animDefaultBarIn: the head bar moves up and the indicator moves down by the
	 * heights read when the set was first built.
	 */
	public void animDefaultBarOut() {
		if(mHeadbarMgr != null ) {
			if (mAnimSetDefaultBarOut == null) {
				mAnimSetDefaultBarOut = new AnimatorSet();
				int move = mHeadbarMgr.getHeight();
				Animator deaultbarOut = ObjectAnimator.ofFloat(mHeadbarMgr.getLayout(), "translationY", 0, -move);
				move = mIndicateLayout.getHeight();
				Animator indicateLineOut = ObjectAnimator.ofFloat(mIndicateLayout, "translationY", 0, move);
				mAnimSetDefaultBarOut.play(deaultbarOut).with(indicateLineOut);
			}
			mAnimSetDefaultBarOut.start();

			mbIsAnimDefaultBarIn = false;
		}

	}

	@Override
	public void singleTapUp(int x, int y) {
		if (mbIsAnimDefaultBarIn) {
			animDefaultBarOut();
		} else {
			animDefaultBarIn();
		}
	}

	@Override
	public void doubleTapUp(MotionEvent e) {

	}

	@Override
	public void cancelDelDailog() {
		super.cancelDelDailog();
		// Head bar buttons are enabled again when the delete dialog is cancelled.
		mHeadbarMgr.setBtnClickEnable(true);
	}

	/**
	 * Passes the chosen candidate indexes and target paths to the engine and returns the engine's
	 * result code.
	 */
	public int saveBitmaps(int[] saveIndexes, String[] pathArray, long mBitmapAddr) {
		return mBestPhotoEngine.nativeSaveBitmaps(saveIndexes, pathArray, mBitmapAddr);
	}
	public int saveBitmapsWithExif(int[] saveIndexes, String[] pathArray, long mBitmapAddr,
			long exifBuff, long exifBuffSize) {
		return mBestPhotoEngine.nativeSaveBitmapsWithExif(saveIndexes, pathArray, mBitmapAddr,
				exifBuff, exifBuffSize);
	}

    @Override
    protected void doSaveFile() {
        // Saving goes through the head bar, which decides what to save; nothing happens before the
        // head bar exists.
        if (mHeadbarMgr != null) {
            mHeadbarMgr.doSaveFile();
        }
    }
}
