/*
 * Hosts the picmotion editing screen. Once BaseActivity's decoding finishes, startMode creates the
 * native engine, checks its setup codes, and starts frame processing on a worker thread before
 * building ManualAction. Engine progress is added to the decoded share of one
 * WaitingProgressDialog. The auto result prepares edit data inside the callback and reveals the
 * edit layouts. Without a moving object the user may save as is or leave, while an engine error
 * closes the screen with a toast.
 */
package com.arcsoft.magicshotstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.arcsoft.magicshotstudio.activity.BaseActivity;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI;
import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.common.WaitingProgressDialog;
import com.arcsoft.magicshotstudio.ui.picmotion.ManualAction;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.MYToast;
import com.arcsoft.sefmanager.SEFManager;

/**
 * 
 * The class is used manual for magicshot picmotion mode.
 */
public class PicMotion extends BaseActivity implements APP_Constant
{
	public static final String tag = PicMotion.class.getSimpleName();
	private PicmotionEngine_JNI mEngineJNI = null;
	private ManualAction mManualAction = null;
	private String mFileLog = null;
	/**
	 * True until processing starts in startMode, and true again once the engine reports a result
	 * or error; onHomeKeyPressed saves only while it is true.
	 */
	private boolean mbProcessingFinish = true;

	/**
	 * Scaled decoding progress, used by onNotifyProgress as the base for engine progress; zero
	 * means none was received.
	 */
	private int mProgressNum = 0;

	private WaitingProgressDialog mProgressDialog;
    private ProgressDialog mWaitDialog;
    
	private ImageView mFirstImage;
	/**
	 * Set once setFirstImage has run, so onActivityServiceConnected does not set the preview
	 * twice.
	 */
	private boolean mIsFirstImageSetDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int startMode()
	{
		int ret = super.startMode();
		// A nonzero base result means the intent data could not be used; the activity finishes and
		// returns that code.
		if (ret != 0)
		{
			Log.e(tag, "Can not get the correct infomation from intent.");
			finish();
		}
		else
		{
			View contentView = LayoutInflater.from(this).inflate(R.layout.picmotion, null);
			setContentView(contentView);
			mFirstImage = (ImageView)findViewById(R.id.first_image);
			// When the service singleton is missing, the preview is hidden now and set on service
			// connection.
			if(MagicShotService.getSingleInstance() != null){
				setFirstImage();
			}else{
				mIsFirstImageSetDone = false;
				hideFirstImage();
			}
			mFileLog = null;
			
			// Any nonzero engine setup code closes the activity and becomes this method's result,
			// so no dialog, thread or ManualAction is created.
			int res = initJNIEngine();
			
			if (res != 0)
			{
				ArcLog.e(tag, "init failed...");
				finish();
				ret = res;
			}
			else
			{
				// Reuses the decoding dialog when one exists and shows it only if it is hidden.
				if(mProgressDialog == null){
					mProgressDialog = new WaitingProgressDialog(this);
				}
				mProgressDialog.setMessage(getString(R.string.text_progressing));
				if(!mProgressDialog.isShowing()){
					mProgressDialog.show();
				}
				// Cleared before the thread starts, so a home-key press during processing does not
				// save.
				mbProcessingFinish = false;
				
				// The engine runs on its own thread; onNotifyAutoResult or onNotifyError ends the
				// wait.
				new Thread(new Runnable()
	            {
	            	@Override
					public void run() 
	            	{
	            		ArcLog.e(tag, "################### PicMotion processFramesEX #######");
	            		mEngineJNI.processFramesEX(mBitmapAddress, mBitmapCount);
	            	}
	            }).start();
				mManualAction = new ManualAction(); 
				mManualAction.initManualModeUI(this, contentView, mSrcImageSize, mSavePath, mOrientation, mEngineJNI);
			}
		}
		return ret;
	}
	
	private void setFirstImage(){
		if(MagicShotService.getSingleInstance().isStartFromGallery()){
			if(MagicShotService.getSingleInstance().getFirstBitmap() != null && mFirstImage != null){
				mFirstImage.setImageBitmap(MagicShotService.getSingleInstance().getFirstBitmap());
			}else{
				hideFirstImage();
			}
		}else{
			hideFirstImage();
		}
		mIsFirstImageSetDone = true;
	}
	
	@Override
	protected void onActivityServiceConnected(){
		super.onActivityServiceConnected();
		if(!mIsFirstImageSetDone){
			setFirstImage();
		}
	}
	
	public void hideFirstImage(){
		if(mFirstImage != null){
			mFirstImage.setVisibility(View.GONE);
		}
	}
	/**
	 * The return codes of init, setPreprocessorData and setExifInfo are OR-ed, so the result is
	 * nonzero if any of them fails but no longer tells which one; for example, 0, 2 and 1 give 3.
	 * Every step runs even after a failure, and registering the listener is not checked.
	 */
	private int initJNIEngine()
	{	
		int res = 0;
		
		mEngineJNI = new PicmotionEngine_JNI();
		
		res = mEngineJNI.init(mOrientation);
		res |= mEngineJNI.setPreprocessorData(mPreDataAddress, mPreDataSize);
		res |= mEngineJNI.setExifInfo(mNativeExifJPGBuff, mNativeExifJPGBuffSize);
		mEngineJNI.setNotifyListener(mNotifyCallback);

		return res;
	}
	
	/**
	 * Saves in the background. onPreExecute shows mWaitDialog, so saveResultFile must create it
	 * before execute; the activity finishes afterwards.
	 */
	private class SaveAsyncTask extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Void... params)
		{
			if (mManualAction != null)
			{
				mManualAction.saveResultFile();
			}

			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mWaitDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			mWaitDialog.dismiss();
			finish();
		}

	}

	/**
	 * The wait dialog cannot be cancelled by back or an outside touch during the save.
	 */
	private void saveResultFile()
	{
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(getString(R.string.text_progressing));

		mWaitDialog.setCancelable(false);
		mWaitDialog.setCanceledOnTouchOutside(false);

		SaveAsyncTask task = new SaveAsyncTask();
		task.execute();
	}
	
	/**
	 * A dialog that cannot be dismissed: OK saves and then finishes, Cancel only finishes.
	 */
	private void showNoMovingObjectDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		builder.setTitle(R.string.pic_motion);
		builder.setMessage(R.string.common_no_moving_object);	
		builder.setPositiveButton(R.string.text_ok, 
			new android.content.DialogInterface.OnClickListener()
			{					
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					saveResultFile();
				}
			});	
		builder.setNegativeButton(R.string.text_cancel, 
			new android.content.DialogInterface.OnClickListener()
			{					
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					finish();
				}
			});
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	private void uninit()
	{
		if (mManualAction != null)
		{
			mManualAction.unInit();
		}
	}

	public MagicShotService getMagicShotService()
	{
		return mMagicShotService;
	}
	
	/**
	 * Callbacks for the processing thread started in startMode.
	 */
	private PicmotionEngine_JNI.NotifyListener mNotifyCallback = new PicmotionEngine_JNI.NotifyListener(){
		@Override
		public void onNotifyAutoResult(Bitmap resultBmp)
		{
			ArcLog.e(tag, "################### PicMotion onNotifyAutoResult #######");
			// Marks processing finished and fills the bar before edit data is built synchronously
			// inside this callback.
			mbProcessingFinish = true;
			mProgressDialog.updateProgress(100);
			hideFirstImage();
			mManualAction.initEditData();
			// The motion flag is read only when the service is connected. The no-moving-object
			// dialog is shown in addition to, not instead of, the edit layouts revealed below.
			if(mMagicShotService != null){
				SEFManager.MSENABLE modeEnable = mMagicShotService.getMainModeFlags();
				boolean hasMovingObject =  modeEnable.mMotionEnable;
				if(!hasMovingObject){
					showNoMovingObjectDialog();
				}
			}
			mProgressDialog.dismiss();
			
			mManualAction.showTopActionBar();
			mManualAction.showBottomLayout();
		}

		@Override
		public void onNotifyError(int errCode)
		{
			ArcLog.e(tag, "################### PicMotion onNotifyError #######");
			// Marks processing finished, shows a toast with text only for the no-moving-object
			// code, and closes the screen.
			mbProcessingFinish = true;
			String errString = "";
			switch (errCode)
			{
				case PicmotionEngine_JNI.MERR_APICSEQUENCE_NO_MOVING_OBJECT:
					errString = getString(R.string.modified_pop_up_fail_to_detection);
					break;
				default:
					break;
			}

			mProgressDialog.dismiss();
			MYToast.show(PicMotion.this, errString,
					Toast.LENGTH_LONG);
			finish();
		}

		@Override
		public void onNotifyProgress(final int progress)
		{
			ArcLog.i(tag, "progress: " + progress);
			// Example: mProgressNum 30 and progress 50 show 30 +
			// 50*PROGRESS_MAX_FOR_PROCESSING/100; without decode progress the raw value is shown.
			int ret = progress;
			if(mProgressNum != 0){
				ret = mProgressNum + progress*PROGRESS_MAX_FOR_PROCESSING/100;
			}
			mProgressDialog.updateProgress(ret);

		}	
	};

	@Override
	protected void onStop()
	{
		// Hides ManualAction's popup toast before the screen stops.
		if(mManualAction != null){
			mManualAction.hidePopupToast();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		ArcLog.e(tag, "################### PicMotion onDestroy #######");
		// ManualAction's data is released, pending handler messages are dropped, then its UI is
		// torn down.
		uninit();
		getHandler().removeCallbacksAndMessages(null);
		if(mManualAction != null){
			mManualAction.unInitUI();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if(mManualAction!=null){
			mManualAction.onConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed()
	{
		// Back presses go in order to ManualAction's help view, then the exit dialog for an edited
		// result in save state with the frame view, then ManualAction itself; otherwise the
		// activity cancels and closes.
		if (mManualAction != null && mManualAction.isHelpViewShown())
		{
			mManualAction.hideHelpView();
		}
		else if (mManualAction != null && mManualAction.isSaveState()
				&& mManualAction.isSelectFrameView() && mIsUserEdit)
		{
			mExitDialog.show();
		}
		else
		{
			boolean bHandled = false;

			if (mManualAction != null)
			{
				bHandled = mManualAction.onBackPressed();
			}
			if (!bHandled)
			{
				setResult(Activity.RESULT_CANCELED);
				super.onBackPressed();
			}
		}
	}

    @Override
    protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch (msg.what)
		{
			case MESSAGE_GET_INFO_ERROR:
			{
				Log.e(tag, "Can not get the correct infomation from intent.");
				finish();
				break;
			}
			case MESSAGE_START_DECODE:
			{
				mProgressDialog = new WaitingProgressDialog(PicMotion.this);
				mProgressDialog.setMessage(getString(R.string.text_progressing));
				mProgressDialog.show();
				break;
			}
			case MESSAGE_DECODE_PROGRESS:
			{
				if(mProgressDialog!=null){
					// The bar shows the raw arg1, while the stored base is scaled by
					// PROGRESS_MAX_FOR_DECODING for onNotifyProgress to add to.
					int ret = msg.arg1*PROGRESS_MAX_FOR_DECODING/100;
					mProgressDialog.updateProgress(msg.arg1);
					mProgressNum = ret;
				}
				break;
			}
			case MESSAGE_FINISH_DECODE:
			{
				// Decoding is done; startMode sets up the engine and starts processing.
				startMode();
				break;
			}
			case MESSAGE_NO_SEF_FILE:
			{
				MYToast.show(PicMotion.this, R.string.main_not_sef_file,
						Toast.LENGTH_LONG);
				finish();
				break;
			}
			
			default:
				break;
		}
	}

	@Override
	public void onHomeKeyPressed()
	{
		// Saves only for a launch not from the gallery, once ManualAction exists and processing is
		// not running; it then finishes and posts MSG_SHOW_SAVE_TOAST, and the base handling
		// always runs.
		if(!mFromGallery && mManualAction != null && mbProcessingFinish){
			Log.e(tag, "onHomeKeyPressed");
			if (mMagicShotService != null)
			{
				mMagicShotService.setExitMode(false);
			}
			mManualAction.saveResult();
			finish();
			getHandler().obtainMessage(MSG_SHOW_SAVE_TOAST).sendToTarget();
		}
		super.onHomeKeyPressed();
	}

	@Override
	public String getSavePath()
	{
		// Stays null when the service is not connected, so callers may receive null.
		mSavePath = null;
		if (mMagicShotService != null)
		{
			mSavePath = mMagicShotService.getPicMotionSavePath();
		}
		return mSavePath;
	}
	
	@Override
	public void cancelDelDailog()
	{
		super.cancelDelDailog();
		// Re-enables ManualAction's buttons after the delete dialog is dismissed.
		if(mManualAction != null){
			mManualAction.setBtnClickEnable(true);
		}
	}
}
