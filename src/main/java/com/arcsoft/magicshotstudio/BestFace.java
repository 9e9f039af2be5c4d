/*
 * Activity for the best-face editing screen. When the base class reports decoding finished,
 * startMode inflates the layout and shows the service's first bitmap when started from the
 * gallery. It then hands the decoded data and save path to an ArcPicBestUILogic, which afterwards
 * receives lifecycle, back, home and configuration events. Decode-progress messages drive a
 * WaitingProgressDialog, and its last value is passed on to the UI logic. A media receiver
 * registered between onStart and onStop closes the activity when storage holding the save path
 * goes away, and touches are swallowed until processing finishes.
 */
package com.arcsoft.magicshotstudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.arcsoft.magicshotstudio.activity.BaseActivity;
import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.bestface.ArcPicBestUILogic;
import com.arcsoft.magicshotstudio.ui.common.WaitingProgressDialog;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.MSize;
import com.arcsoft.magicshotstudio.utils.MYToast;
import com.arcsoft.magicshotstudio.utils.TimeRecord;
import com.arcsoft.magicshotstudio.utils.ToastController;

public class BestFace extends BaseActivity {
	
	private static final String tag = BestFace.class
			.getSimpleName();

	// save path
	public static final String DEFAULT_SAVE_PATH = "/mnt/sdcard/DCIM/Camera/BestFace.jpg";

	/**
	 * These share the switch in handleMessage with the inherited MESSAGE_* codes, so their values
	 * must stay distinct from those.
	 */
	private static final int HANDLER_FINISH = 256;
	private static final int HANDLER_SDCARD_CHANGED = 257;
	
	private ArcPicBestUILogic mArcPicBestUILogic = null;
	private TimeRecord mTimeRecord = null;
	// display performance data 
	private RelativeLayout mMainRelativeLayout = null;

	private boolean mIsForQA = false;
	private boolean mKeepSrcFiles = true;
	private int mSelectPhotoNum = 0;
	// record the Progress num
	private int mProgressNum = 0;
	/**
	 * Created on MESSAGE_START_DECODE; until then it is null, so earlier progress messages are
	 * ignored.
	 */
	private WaitingProgressDialog mProgressDialog;

	private ImageView mFirstImage;
	private Bitmap mFirstBitmap;
	/**
	 * Set after setFirstImage runs in any branch, so a later service connection does not repeat
	 * it.
	 */
	private boolean mIsFirstImageSetDone = false;
	
	// register sdcard startup eject event
	private SdcardStateChanageReceiver mSDCardStateReceiver = null;
	/**
	 * Filled once by initSDCardActionReceiver and reused on every onStart registration.
	 */
	IntentFilter mSDCardIntentFilter = new IntentFilter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called from handleMessage once decoding finishes. A nonzero base result closes the activity
	 * and is returned unchanged.
	 */
	@Override
	protected int startMode() {
		int res = super.startMode();
		if (res != 0) {
			finish();
		} else {
			if(mIsForQA && (mTimeRecord == null)){
				mTimeRecord = new TimeRecord(BestFace.this);
				mTimeRecord.performanceRecord(TimeRecord.TimeRecordEnum.APP_START_PROCESS_DISMISS, true, null);
			}
			
			View contentView = LayoutInflater.from(this).inflate(R.layout.bestface_main, null);
			setContentView(contentView);
			
			//set first image
			mFirstImage = (ImageView) contentView.findViewById(R.id.first_image);
			// The service may not be bound yet. In that case the image stays hidden and
			// onActivityServiceConnected retries.
			if (MagicShotService.getSingleInstance() != null) {
				setFirstImage();
			} else {
				mIsFirstImageSetDone = false;
				hideFirstImage();
			}
			
			//enable to show performance data at the top of screen
			if(mIsForQA){
				mMainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relativelayout);
				mTimeRecord.initShowTimeView(mMainRelativeLayout);
			}

			// init the sdcard state receiver
			if (mSDCardStateReceiver == null) {
				initSDCardActionReceiver();
			}

			// Guarded so that a repeated startMode keeps the existing UI logic instead of
			// initializing a second one.
			if (mArcPicBestUILogic == null) {
				mArcPicBestUILogic = new ArcPicBestUILogic();
				if (mArcPicBestUILogic != null) {
					// set the option to show the performance data
					mArcPicBestUILogic.setEnablePerformanceShow(mIsForQA);
					mArcPicBestUILogic.setIfKeepSourceFile(mKeepSrcFiles);

					if(mIsForQA){
						mArcPicBestUILogic.setTimeRecord(mTimeRecord);
					}
					
					// pass the progress dialog to uilogic
					if(mProgressDialog != null ){
						mArcPicBestUILogic.setProgressDialog(mProgressDialog,mProgressNum);
					}
					
					// At most five photos are processed. With mBitmapCount of 7, mSelectPhotoNum
					// becomes 5, while init still gets the full count of 7.
					mSelectPhotoNum = mBitmapCount;
					// choose the max photo to process
					if (mSelectPhotoNum >= 5) {
						mSelectPhotoNum = 5;
					}

					// init the best face ui logic class
                    MSize imgSize = new MSize(mSrcImageSize[0], mSrcImageSize[1]);
                    mArcPicBestUILogic.init(this, getIntent(), contentView, mBitmapAddress,
                            mPreDataAddress, mSavePath, mOrientation, mSelectPhotoNum,
                            mBitmapCount, imgSize, mNativeExifJPGBuff, mNativeExifJPGBuffSize);
				}
			}
		}
		return res;
	}
	
	/**
	 * Needs a non-null service instance. Every path that does not show the bitmap hides the view.
	 */
	private void setFirstImage() {
		if (MagicShotService.getSingleInstance().isStartFromGallery()) {
			if (MagicShotService.getSingleInstance().getFirstBitmap() != null
					&& mFirstImage != null) {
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
		if (mFirstImage != null) {
			mFirstImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes any toast already showing so the new one is not queued behind it, then logs and
	 * finishes.
	 */
	private void abnormalToastShow(String strToast) {
		// use makeToast to show info
		ToastController.closeToast();
		ToastController.makeToast(this, strToast, Toast.LENGTH_LONG);

		ArcLog.e(tag, strToast);

		finish();
	}
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// just call the callback function of uilogic's onpause()
		if(mArcPicBestUILogic != null){
			mArcPicBestUILogic.onPause();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// just call the callback function of uilogic's onResume() 
		if(mArcPicBestUILogic != null){
			mArcPicBestUILogic.onResume();
		}
	}

	@Override
	public void onStart() {

		if (mSDCardStateReceiver == null) {
			initSDCardActionReceiver();
		}
		// Paired with unregisterReceiver in onStop, so storage events are handled only between
		// onStart and onStop.
		registerReceiver(mSDCardStateReceiver, mSDCardIntentFilter);

		ArcLog.d(tag, "onStart function");
		
		super.onStart();
	}


	@Override
	protected void onStop() {
		ArcLog.d(tag,"onStop function");
		
		// just call the callback function of uilogic's onStop()
		if(mArcPicBestUILogic != null){
			mArcPicBestUILogic.onStop();
		}

		// unregister the SD card dynamical eject event
		if (mSDCardStateReceiver != null) {
			unregisterReceiver(mSDCardStateReceiver);
		}
		
		super.onStop();
	}
	

	public void onConfigurationChanged(Configuration newConfig) {
		if (mArcPicBestUILogic != null) {
			mArcPicBestUILogic.onConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Pending messages are cleared before teardown so a delayed HANDLER_SDCARD_CHANGED or a
		// queued HANDLER_FINISH cannot run against a torn-down UI logic. unInit runs before
		// unInitUI.
		ArcLog.d(tag,"onDestroy function");
		
		// remove pending messages in handler
		getHandler().removeCallbacksAndMessages(null);

		// uninit the ui logic
		if(mArcPicBestUILogic != null){
			mArcPicBestUILogic.unInit();
		}
		
		// uninit the ui logic views
		if(mArcPicBestUILogic != null){
			mArcPicBestUILogic.unInitUI();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * Back-key handling method
	 */
	public void onBackPressed() {

		// if the ui logic has handled the back key, just return from it
		if (mArcPicBestUILogic == null || mArcPicBestUILogic.onBackPressed()) {
			// A null UI logic also swallows the back key. A true result means the UI logic
			// consumed it.
			return;
		}
		
		// Unsaved edits in save state ask for confirmation through the inherited exit dialog.
		if(mIsUserEdit && mArcPicBestUILogic.isSaveState()){
			mExitDialog.show();
		} else {
			super.onBackPressed();
		}
	}
	
	public MagicShotService getMagicShotService() {
		return mMagicShotService;
	}

	@Override
	public void finish() {
		// get the finish status flag,return directly
		if (mArcPicBestUILogic != null) {
			mArcPicBestUILogic.closeToast();
			// While the UI logic exists, only the first call reaches super.finish, although the
			// receiver, error messages and back can all trigger finish. Without a UI logic, every
			// call goes through.
			if (mArcPicBestUILogic.getIsActivityFinished()) {
				return;
			} else { // record the activity finish status flag
				mArcPicBestUILogic.setIsActivityFinished(true);
			}

		}
		super.finish();
		ArcLog.d(tag, "finish function");
	}

	// Touch screen event dispatch, for inhibit touch before process finish
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// when the process finish,then just do normal process
		if ((mArcPicBestUILogic != null) && mArcPicBestUILogic.getProcessFinish()) {
			return super.dispatchTouchEvent(ev);
		}

		// Returning true marks the event consumed, so no view sees touches until the UI logic
		// exists and reports processing finished.
		return true;
	}

	// register the BroadcastReceiver for sdcard removed, eject and checking,
	// media actions need a datascheme
	private void initSDCardActionReceiver() {
		// Runs only while mSDCardStateReceiver is null, so each action is added once per activity
		// instance.
		mSDCardIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mSDCardIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mSDCardIntentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		// Media broadcasts carry a file: data URI, and a filter without a matching scheme would
		// not match them.
		mSDCardIntentFilter.addDataScheme("file");
		mSDCardStateReceiver = new SdcardStateChanageReceiver();
	}

	private class SdcardStateChanageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ArcLog.d(tag, "onReceive in");
			Handler mHandler = getHandler();
			if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)
					|| intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)) {
				// Leaves fullscreen while storage changes. HANDLER_SDCARD_CHANGED clears the flag
				// 500 ms later.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				// finish only when the save path is on the external sdcard
				if (ArcUtils.isExSDCard(mSavePath)) {
					if (mArcPicBestUILogic != null) {
						// Disables editing at once, so nothing acts on the lost storage before the
						// queued finish runs.
						mArcPicBestUILogic.setOperateEnable(false);
					}
					mHandler.sendEmptyMessage(HANDLER_FINISH);
				} else {
					mHandler.sendEmptyMessageDelayed(HANDLER_SDCARD_CHANGED, 500);
				}
			}

			else if (intent.getAction().equals(Intent.ACTION_MEDIA_CHECKING)) {
				// A storage check does not end the activity. It only drops fullscreen for 500 ms.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				mHandler.sendEmptyMessageDelayed(HANDLER_SDCARD_CHANGED, 500);
			}
			ArcLog.d(tag, "onReceive out");
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// The base class sees each message first; the MESSAGE_* codes below are inherited.
		super.handleMessage(msg);

		switch (msg.what) {
		case HANDLER_FINISH:
			finish();
			break;
		case HANDLER_SDCARD_CHANGED:
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			break;
		case MESSAGE_FINISH_DECODE: // activity connected to service
			// The screen is built only after decoding finishes, so the data handed to the UI logic
			// is ready.
			startMode();
			break;
		case MESSAGE_GET_INFO_ERROR: // wrong intent
			Log.e(tag, "Can not get the correct infomation from intent.");
			finish();
			break;
		case MESSAGE_NO_SEF_FILE: // file header error
			MYToast.show(BestFace.this, R.string.main_not_sef_file, Toast.LENGTH_LONG);
			finish();
			break;
		case MESSAGE_START_DECODE: // create progress
            mProgressDialog = new WaitingProgressDialog(BestFace.this);
            mProgressDialog.setMessage(getString(R.string.text_progressing));
            mProgressDialog.show();
            break;
        case MESSAGE_DECODE_PROGRESS: // update progress
            if(mProgressDialog != null){
                int progress = msg.arg1;  
                // Scales a 0-100 percentage into the decoding share of the bar, multiplying before
                // dividing: arg1 = 50 gives half of PROGRESS_MAX_FOR_DECODING, rounded down.
                // mProgressNum keeps it for startMode.
                progress = progress * PROGRESS_MAX_FOR_DECODING / 100;
                mProgressDialog.updateProgress(progress);
                mProgressNum = progress;
            }
            break;
		default:
			break;

		}

	}
	
	public void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onHomeKeyPressed() {
		// Forwarded only when the app was not launched from the gallery and processing has
		// finished.
		if (!mFromGallery && mArcPicBestUILogic != null && mArcPicBestUILogic.getProcessFinish()) {
			mArcPicBestUILogic.onHomeKeyPressed();
		}
		super.onHomeKeyPressed();
	}

	@Override
	public String getSavePath() {
		// Also refreshes mSavePath, which the storage receiver checks. A null from the service
		// falls back to DEFAULT_SAVE_PATH.
		mSavePath = mMagicShotService.getBestFaceSavePath();	
		if (mSavePath == null) {
			mSavePath = DEFAULT_SAVE_PATH;	
		}	
		return mSavePath;
	}
	
	@Override
	public void cancelDelDailog() {
		super.cancelDelDailog();
		// Re-enables operations after the delete dialog is cancelled; this expects the UI logic to
		// exist.
		mArcPicBestUILogic.setOperateEnable(true);
	}
	
	public Bitmap getFirstImage() {
		// Caches the service's current bitmap in mFirstBitmap on each call.
		mFirstBitmap = mMagicShotService.getFirstBitmap();
		return mFirstBitmap;
	}

}
