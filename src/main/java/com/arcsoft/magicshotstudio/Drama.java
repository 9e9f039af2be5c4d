/*
 * Hosts the drama editing screen on top of BaseActivity's decoding. Decode messages drive one
 * WaitingProgressDialog, the native engine runs on a worker thread, and edit-data preparation then
 * adds its progress to the same dialog after the decoded share. A preview of the first frame stays
 * visible until editing data is ready, and it is shown only when the service reports a launch from
 * the gallery. When the engine finds no moving object, the user chooses between saving the result
 * as is and leaving. Back presses go through the help view, the exit dialog and ManualAction in
 * that order.
 */
package com.arcsoft.magicshotstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.arcsoft.magicshotstudio.jni.drama.ActionEngine_JNI;
import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.common.HelpView;
import com.arcsoft.magicshotstudio.ui.common.WaitingProgressDialog;
import com.arcsoft.magicshotstudio.ui.drama.ManualAction;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.MYToast;
import com.arcsoft.sefmanager.SEFManager;

/**
 * Drama mode screen: runs the native action engine over the loaded frames, then hands editing to
 * ManualAction. The flow is: startMode posts MESSAGE_DO_PROCESS, handleMessage runs
 * doProcessFrames, the engine reports through mNotifyCallback, and MESSAGE_INIT starts
 * InitEditDataAsyncTask.
 */
public class Drama extends BaseActivity
{
	private String             tag                = Drama.class.getSimpleName();
	private ActionEngine_JNI   mEngineJNI         = null;
	private ManualAction       mManualAction      = null;
	/**
	 * Path of a per-run performance log, built in startMode from the log directory, the tag and
	 * the current time in milliseconds, so each run gets a distinct name.
	 */
	private String             mFileLog           = null;
	/**
	 * Becomes true once edit data is ready or the engine reports an error; onHomeKeyPressed saves
	 * only while it is true.
	 */
	private boolean            mbProcessingFinish = false;

	/**
	 * Preferences file holding the "TYPE_DRAMA" first-run flag, which decides whether the help
	 * overlay is shown.
	 */
	private SharedPreferences  mSharedPref;
	private SharedPreferences.Editor mEditor;
	/**
	 * Created only on the first completed run, when the help is shown; a back press hides it and
	 * sets it back to null.
	 */
	private HelpView           mHelpView          = null;
	private View               mContentView       = null;
	private ProgressDialog     mWaitDialog;
	private WaitingProgressDialog mProgressDialog;
	private ImageView mFirstImage;
	/**
	 * Decoding progress already shown on the bar, already scaled by PROGRESS_MAX_FOR_DECODING;
	 * edit-data progress is added on top of it.
	 */
	private int mProgressNum = 0;
	/**
	 * Set once setFirstImage has run, so a later service connection does not set the preview
	 * again; it stays false when the service was missing in startMode.
	 */
	private boolean mIsFirstImageSetDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.e("MagicShotApplication", "Drama onCreate1");
		super.onCreate(savedInstanceState);
		Log.e("MagicShotApplication", "Drama onCreate2");
	}

	/**
	 * show image to be processed, etc
	 */
	@Override
	protected int startMode()
	{
		// A nonzero result from the base setup means the intent data could not be used; the
		// activity finishes and the same code is returned.
		int res = super.startMode();
		if (res != 0)
		{
			Log.e(tag, "Can not get the correct infomation from intent.");
			finish();
		}
		else
		{
			mContentView = LayoutInflater.from(this).inflate(R.layout.drama,
					null);
			setContentView(mContentView);
			mFirstImage = (ImageView)findViewById(R.id.first_image);
			// The service singleton may not exist yet; in that case the preview is hidden now and
			// set later from onActivityServiceConnected.
			if(MagicShotService.getSingleInstance() != null){
				setFirstImage();
			}else{
				mIsFirstImageSetDone = false;
				hideFirstImage();
			}
			mSharedPref = getSharedPreferences(
					"MAGICSHOT_SPF_Key",
					Activity.MODE_PRIVATE);
			mEditor = mSharedPref.edit();

			mFileLog = MAGICSHOT_PERFORMANCE_LOGPATH
					+ tag
					+ "_Performance_"
					+ System.currentTimeMillis() + ".log";
            
			//create process dialog
			if(mProgressDialog == null){
				mProgressDialog = new WaitingProgressDialog(this);
			}
			mProgressDialog.setMessage(getString(R.string.text_progressing));
			if(!mProgressDialog.isShowing()){
				mProgressDialog.reset();
				mProgressDialog.show();
			}
			
			// The engine must exist before MESSAGE_DO_PROCESS is handled and before ManualAction
			// receives it, since both use mEngineJNI; processing itself starts only when the
			// handler takes the message.
			mbProcessingFinish = false;
			//init engine
			initJNIEngine();
			//do align
			mHandler.sendEmptyMessage(MESSAGE_DO_PROCESS);
				
			mManualAction = new ManualAction();
			mManualAction
					.initManualModeUI(this, mSrcImageSize, mSavePath, mOrientation, mEngineJNI);
		}
		return res;
	}
	
	/**
	 * Expects MagicShotService's singleton to be non-null, which startMode checks before calling.
	 * It shows the service's first bitmap only when launched from the gallery and both the bitmap
	 * and the view exist; otherwise the preview is hidden.
	 */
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
	 * processFramesEX runs on a new thread, so this method returns at once; results arrive through
	 * mNotifyCallback rather than a return value.
	 */
	private void doProcessFrames(){
		new Thread(new Runnable()
        {
        	@Override
			public void run() 
        	{
        		mEngineJNI.processFramesEX(mBitmapAddress, mBitmapCount);
        	}
        	
        }).start();
 	}

	private void initJNIEngine()
	{
		mEngineJNI = new ActionEngine_JNI();

		mEngineJNI.init(mOrientation);
		mEngineJNI.setPreprocessorData(mPreDataAddress, mPreDataSize);
		mEngineJNI.setExifInfo(mNativeExifJPGBuff, mNativeExifJPGBuffSize);
		mEngineJNI.setNotifyListener(mNotifyCallback);
	}
	
	/**
	 * Runs ManualAction's save in the background. onPreExecute shows mWaitDialog, so
	 * saveResultFile must build it before execute. The activity finishes once saving completes.
	 */
	private class SaveAsyncTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			if(mManualAction != null)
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
	 * The wait dialog cannot be dismissed by back or by an outside touch while the save task runs.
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
	 * Shown when the service's mode flags report no moving object. The dialog cannot be dismissed,
	 * so the user must pick OK, which saves and then finishes, or Cancel, which finishes without
	 * saving.
	 */
	private void showNoMovingObjectDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		builder.setTitle(R.string.drama_shot);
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

	/**
	 * Builds ManualAction's edit data in the background and maps its progress onto the dialog,
	 * then replaces the preview with the edit views in onPostExecute.
	 */
	private class InitEditDataAsyncTask extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Void... params)
		{
			mManualAction.initEditData(new InitEditDataCallback()
			{
				@Override
				public void progress(int progress){
					// Before any decode progress arrives, mProgressNum is 0 and the raw value is
					// shown; otherwise processing fills its share after decoding. Example: with
					// mProgressNum 40, progress 50 shows 40 + 50*PROGRESS_MAX_FOR_PROCESSING/100.
					// Multiplying before dividing by 100 keeps integer division from cutting small
					// values to zero.
					int ret = progress;
					if(mProgressNum != 0){
						ret = mProgressNum + progress*PROGRESS_MAX_FOR_PROCESSING/100;
					}
					mProgressDialog.updateProgress(ret);
				}
			});
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			{
				hideFirstImage();
				mManualAction.updateImageAndFrameListView();
			}
			// Processing counts as finished only now, so a home-key press before this point does
			// not try to save.
			mbProcessingFinish = true;
			mProgressDialog.dismiss();
			mManualAction.showTopActionBar();
			// Defaults to true, but the help is considered only when both preference objects
			// exist. The flag is cleared with commit before the help shows, so it appears on the
			// first completed run only.
			boolean bFirstIn = true;
			if(mSharedPref != null && mEditor != null){
				bFirstIn = mSharedPref.getBoolean("TYPE_DRAMA", true);
				if (bFirstIn)
				{
					mEditor.putBoolean("TYPE_DRAMA", false);
					mEditor.commit();

					mHelpView = new HelpView(Drama.this);
					mHelpView.show(HELP_TYPE_DRAMA_SHOT);
				}
				else
				{
					if(mHelpView != null){
						mHelpView.hide();	
					}
				}
			}
		}
	}

    /**
     * Progress sink handed to ManualAction.initEditData; its values are scaled as parts of 100.
     */
    public interface InitEditDataCallback
    {
    	public void progress(int progress);
    }
	
    /**
     * Receives engine results for the processing started by doProcessFrames.
     */
    private ActionEngine_JNI.NotifyListener mNotifyCallback     = new ActionEngine_JNI.NotifyListener()
    {
		@Override
		public void onNotifyAutoResult(Bitmap resultBmp){
			// The service's mode flags decide the outcome. Without the drama flag, the wait dialog
			// closes and the no-moving-object choice appears. With it, edit-data preparation
			// starts through the handler as MESSAGE_INIT.
			SEFManager.MSENABLE modeEnable = mMagicShotService.getMainModeFlags();
			boolean hasMovingObject =  modeEnable.mDramaEnable;
			if(!hasMovingObject){
				mProgressDialog.dismiss();
				showNoMovingObjectDialog();
			}else{
				mHandler.sendEmptyMessage(MESSAGE_INIT);
			}
		}

		@Override
		public void onNotifyError(int errorCode)
		{
			// Marks processing finished, shows a toast with text only for the no-moving-object
			// code, and closes the screen; any other code leaves the text empty.
			mbProcessingFinish = true;
			String errString = "";
			switch (errorCode)
			{
				case ActionEngine_JNI.MERR_APICSEQUENCE_NO_MOVING_OBJECT:
					errString = getString(R.string.modified_pop_up_fail_to_detection);
					break;
				default:
					break;
			}

			mProgressDialog.dismiss();
			MYToast.show(Drama.this, errString,
					Toast.LENGTH_LONG);
			finish();
		}

		@Override
		public void onNotifyProgress(int progress){
			ArcLog.i(tag, "progress: " + progress);
		}
    };

	/**
	 * release data, etc
	 */
	private void uninit()
	{
		if(mManualAction!=null){
			mManualAction.unInit();
		}
	}
	
	public MagicShotService getMagicShotService()
	{
		return mMagicShotService;
	}

	@Override
	protected void onStop()
	{
		// Hides ManualAction's popup toast so it does not outlive the visible screen.
		if(mManualAction != null){
			mManualAction.hidePopupToast();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		ArcLog.d(tag, "onDestroy function");
		// ManualAction's data is released first; its UI is torn down only after pending messages
		// are cleared.
		uninit();
		// Pending handler messages, such as MESSAGE_DO_PROCESS or MESSAGE_INIT, are dropped so
		// none of them runs after teardown.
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

		// ManualAction is always told of the change first; the help view is reconfigured only
		// while it is shown.
		if (mHelpView != null && mHelpView.isShown())
		{
			mHelpView.updateHelpConfig(HELP_TYPE_DRAMA_SHOT, newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed()
	{
		// Back presses are handled in priority order. An open help view closes. An edited result
		// in save state with the frame view asks through the exit dialog. Otherwise ManualAction
		// may handle the press, and only if it does not does the activity cancel and close.
		if (mHelpView != null && mHelpView.isShown())
		{
			mHelpView.hide();
			mHelpView = null;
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
	protected void onResume()
	{
		super.onResume();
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
				mProgressDialog = new WaitingProgressDialog(Drama.this);
				mProgressDialog.setMessage(getString(R.string.text_progressing));
				mProgressDialog.show();
				break;
			}
			case MESSAGE_DECODE_PROGRESS:
			{
				// loading takes the first 70% of the progress bar
				if(mProgressDialog!=null){
					// Multiplying before dividing keeps integer arithmetic from losing small
					// steps. For example, arg1 50 gives 50*PROGRESS_MAX_FOR_DECODING/100, half the
					// decoding share, which is also stored as the base for later progress.
					int ret = msg.arg1*PROGRESS_MAX_FOR_DECODING/100;
					mProgressDialog.updateProgress(ret);
					mProgressNum = ret;
				}
				break;
			}
			case MESSAGE_FINISH_DECODE:
			{
				// Decoding is done; startMode builds the screen and starts processing.
				startMode();
				break;
			}
			case MESSAGE_NO_SEF_FILE:
			{
				MYToast.show(Drama.this, R.string.main_not_sef_file,
						Toast.LENGTH_LONG);
				finish();
				break;
			}
			case MESSAGE_DO_PROCESS:
			{
				// Posted from startMode once the engine is set up.
				doProcessFrames();
				break;
			}
			case MESSAGE_INIT:
			{
				// Posted from onNotifyAutoResult when the drama flag is set.
				new InitEditDataAsyncTask().execute();
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void onHomeKeyPressed(){
		// Nothing is saved before edit data is ready. After that, only a launch not from the
		// gallery is saved, the activity finishes and MSG_SHOW_SAVE_TOAST is posted; the base
		// handling runs in every case.
		if (mManualAction != null && mbProcessingFinish){
			Log.e(tag, "onHomeKeyPressed");
			if(!mFromGallery){
				if (mMagicShotService!=null){
					mMagicShotService.setExitMode(false);
				}
				mManualAction.saveResult();
				finish();
				getHandler().obtainMessage(MSG_SHOW_SAVE_TOAST).sendToTarget();
			}
		}
		super.onHomeKeyPressed();
	}

	@Override
	public String getSavePath()
	{
		// Refreshes mSavePath from the service's drama path on every call.
		mSavePath = mMagicShotService.getDramaSavePath();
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
	
	public Bitmap getFirstImage()
	{
		// Reads the first bitmap straight from the service field.
		return mMagicShotService.getFirstBitmap();
	}
}
