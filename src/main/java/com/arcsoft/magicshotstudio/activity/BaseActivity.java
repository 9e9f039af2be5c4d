/*
 * Base activity for the editing modes; it connects each mode to MagicShotService and handles
 * shared exit and dialog work. On a fresh create it copies the launch extras and asks for storage
 * write permission. Once permission is granted it binds to MagicShotService with those extras plus
 * its own class name. When the connection arrives, the service receives this activity's handler,
 * and startMode may load native buffer addresses, sizes and orientation from it. Messages reaching
 * mHandler go to handleMessage, which shows save toasts, calls doSaveFile or drives the two-step
 * delete-source dialog. exitActivity ends directly or through that dialog, finish may reopen Main,
 * and onDestroy unregisters receivers and unbinds.
 */
package com.arcsoft.magicshotstudio.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.arcsoft.magicshotstudio.Main;
import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.service.HomeKeyEventReceiver;
import com.arcsoft.magicshotstudio.service.MagicShotApplication;
import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.common.DeleteOriImageDailog;
import com.arcsoft.magicshotstudio.ui.common.DialogCallBack;
import com.arcsoft.magicshotstudio.ui.common.ExitDialog;
import com.arcsoft.magicshotstudio.ui.common.PopupToast;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.runtimepermissions.PermissionsManager;
import com.arcsoft.magicshotstudio.utils.runtimepermissions.PermissionsResultAction;

import java.util.ArrayList;

@TargetApi(23)
public class BaseActivity extends AppCompatActivity implements APP_Constant {
	private static final String tag = BaseActivity.class.getSimpleName();
	// preview data address
	protected long mPreDataAddress = 0;

	// preview data size
	protected int mPreDataSize = 0;

	/**
	 * Native EXIF JPEG buffer address and its size, copied from the service by initMode; a zero
	 * address or a size below 1 makes initMode return -1.
	 */
	protected long mNativeExifJPGBuff = 0;

	protected long mNativeExifJPGBuffSize = 0;

	// bitmap data address
	protected long mBitmapAddress = 0;

	// bitmap count
	protected int mBitmapCount = 0;

	// bitmap save path
	protected String mSavePath = null;

	// bitmap size
	protected int[] mSrcImageSize = null;

	// orientation
	protected int mOrientation = 0;

	/**
	 * Set only by setUserEditFlag and never cleared in this class.
	 */
	protected boolean mIsUserEdit = false;

	/**
	 * Codes routed to handleMessage through mHandler; MSG_SHOW_DEL_DIALOG carries the dialog
	 * height in arg1.
	 */
	public final static int MSG_SHOW_SAVE_TOAST = 0x5000;
	public final static int MSG_SHOW_SAVE_FILES_TOAST = 0x5001;
	public final static int MSG_SHOW_DEL_DIALOG = 0x5002;
	public final static int MSG_PREPARE_DELDIALOG = 0x5003;
	public final static int MSG_DO_SAVE_FILE = 0x5004;

	private HomeKeyEventReceiver mHomeKeyEventReceiver;
	private PrivateModeReceiver mPrivateModeReceiver;
	protected ExitDialog mExitDialog;

	/**
	 * Set by the first finish call; it makes dispatchTouchEvent swallow touches and keeps finish's
	 * restart of Main to one run.
	 */
	protected boolean mActivityFinished = false;

	// MagicShotService
	protected Intent mMagicServiceIntent = null;
	protected MagicShotService mMagicShotService = null;
	/**
	 * Read from the launch intent's sub_mode_from_main extra in bindMagicShotService; when true,
	 * onServiceConnected runs startMode.
	 */
	protected boolean mSubModeStartFromMain = false;
	protected boolean mFromGallery = false;
	/**
	 * Set when exitActivity schedules the delete dialog, so the dialog's button handler sets the
	 * result and finishes once the choice is stored.
	 */
	private boolean mNeedFinishAfterDeleteSrcImage = false;
	private PopupToast mPopupToast;
	private DeleteOriImageDailog mDelDailog = null;
    private static final String ONSAVE_KEY_INTENT = "KEY_SavedIntent";
    /**
     * True from a successful bindService until unbindService clears it; onServiceConnected also
     * sets it.
     */
    private boolean mServiceBinded = false;
    /**
     * Holds the launch extras, which are forwarded into the service intent and written out by
     * onSaveInstanceState.
     */
    private Intent mIntent = new Intent();
	/**
	 * Runtime Permissions
	 */
	private boolean mNeedShowStoragePermissionDialog = false;

	private HomeKeyEventReceiver.HomeKeyListener mHomeKeyListener = new HomeKeyEventReceiver.HomeKeyListener() {

		@Override
		public void onHomePressed() {
			onHomeKeyPressed();
		}

		@Override
		public void onHomeLongPressed() {
			onHomeKeyLongPressed();
		}

	};

	/**
	 * startMode runs before onActivityServiceConnected, so a subclass hook already sees the
	 * buffers that initMode loaded.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ArcLog.e(tag, "BaseActivity onServiceConnected");
			mMagicShotService = ((MagicShotService.MagicShotBinder) service).getService();
			mMagicShotService.setHandler(mHandler);
			if(mSubModeStartFromMain){
				startMode();
			}
			onActivityServiceConnected();
            mServiceBinded = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			ArcLog.e(tag, "BaseActivity onServiceDisconnected");
			// mMagicShotService and the bound flag stay after a disconnect: the binding lasts until
			// unbindService.
			mMagicShotService.setHandler(null);
		}
	};

	/**
	 * Returning false makes the Handler also call its own handleMessage, which does nothing for a
	 * plain Handler.
	 */
	Handler.Callback mCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			BaseActivity.this.handleMessage(msg);
			return false;
		}
	};
	protected Handler mHandler = new Handler(mCallback);


	/**
	 * Runs from the permission grant in onCreate and from onActivityResult. If free space is below
	 * MIN_STORAGE_SIZE, it shows a toast and finishes without binding. Otherwise the service
	 * intent carries mIntent's extras plus the concrete subclass name as mode_name.
	 */
	public final  void bindMagicShotService() {
        if (getExternalStorageFreeSpace() < MIN_STORAGE_SIZE) {
            Toast.makeText(this, getString(R.string.not_enough_space), Toast.LENGTH_LONG).show();
            finish();
        } else {
            String modeName = BaseActivity.this.getClass().getName();
            mMagicServiceIntent = new Intent(this, MagicShotService.class);
            mMagicServiceIntent.putExtras(mIntent);
			mMagicServiceIntent.putExtra("mode_name", modeName);
            mSubModeStartFromMain = getIntent().getBooleanExtra("sub_mode_from_main", false);
            String sef = mMagicServiceIntent.getStringExtra("sef_file_name");
            ArcLog.d(tag, "bindMagicShotService SefFilePath = " + sef);
			ArcLog.e(tag, "bindMagicShotService modeName = " + modeName);
			ArcLog.e(tag, "bindMagicShotService mSubModeStartFromMain " + mSubModeStartFromMain);
			mServiceBinded = bindService(mMagicServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    /**
     * onCreate calls this only when savedInstanceState is null, so there the launch intent's
     * extras are copied into mIntent.
     */
    private void getIntentExtras(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
			Bundle bundle = savedInstanceState.getBundle(ONSAVE_KEY_INTENT);
			ArcLog.e(tag, "getIntentExtras (A)");
			ArcLog.e(tag, "getIntentExtras (A)bundle = " + bundle.toString());
			mIntent.putExtras(bundle);
			String sef = mIntent.getStringExtra("sef_file_name");
			ArcLog.d(tag, "getIntentExtras (A) SefFilePath = " + sef);
		} else {
			ArcLog.e(tag, "getIntentExtras (B)");
			Bundle bundle = getIntent().getExtras();
			ArcLog.e(tag, "getIntentExtras (B) bundle = " + bundle);
			mIntent.putExtras(getIntent());
			String sef = mIntent.getStringExtra("sef_file_name");
			ArcLog.d(tag, "getIntentExtras (B) SefFilePath = " + sef);
		}
    }

	private void setNeedShowStoragePermission(boolean needShow){
		mNeedShowStoragePermissionDialog = needShow;
	}
	/**
	 * A recreated instance, one with saved state, is finished at once after super.onCreate. Only a
	 * fresh start registers the receivers, sets up the window and requests permission, which is
	 * why onDestroy null-checks the receivers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			ArcLog.e(tag, "main1 (IN) null != savedInstanceState");
			super.onCreate(savedInstanceState);
			finish();
		} else {
			super.onCreate(savedInstanceState);
            getIntentExtras(savedInstanceState);
            // Always true here, because this branch runs only with a null savedInstanceState.
            setNeedShowStoragePermission(savedInstanceState==null);

			// Disable Beam NFC feature
			disableNfcShareThisApp();

			ArcLog.e(tag, "11onCreate (IN)");
			mActivityFinished = false;
			registHomeKeyReceiver();
			registPrivateModeReceiver();
			mExitDialog = new ExitDialog(this);

			Window window = getWindow();
			if (window != null) {
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				lp.privateFlags |= 0x2000;
				window.setAttributes(lp);
			}
			mPopupToast = PopupToast.getInstance(this);


			// Granted leads to binding the service. After a denial,
			// shouldShowRequestPermissionRationale returns false once the user has picked
			// don't-ask-again. In that case the settings dialog is offered; any other denial just
			// finishes.
			PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"},
					new PermissionsResultAction() {
						@Override
						public void onGranted() {
							ArcLog.e(tag, "BaseActivity (onGranted)");
							bindMagicShotService();
						}
						@Override
						public void onDenied(String permission) {
							ArcLog.e(tag, "BaseActivity (onGranted)");
							boolean showRet = ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this, permission);
							boolean neverAskagain ;
							if(showRet){
								neverAskagain = false;
							}else{
								neverAskagain = true;
							}
							if(neverAskagain){
								Log.d(tag, "[2016.02.17] BaseActivity onDenied neverAskagain (A) ");
								onExternalStoragePermissionBlocked();
							}else{
								Log.d(tag, "[2016.02.17] BaseActivity onDenied  (B)");
								finish();
							}
						}
					});
			ArcLog.e(tag, "onCreate (OUT)");
		}
	}

	private void registHomeKeyReceiver() {
		mHomeKeyEventReceiver = new HomeKeyEventReceiver();
		mHomeKeyEventReceiver.setHomeKeyListener(mHomeKeyListener);
		// The receiver's listener forwards to the overridable onHomeKeyPressed and
		// onHomeKeyLongPressed hooks through mHomeKeyListener.
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mHomeKeyEventReceiver, filter);
	}

	private void registPrivateModeReceiver() {
		mPrivateModeReceiver = new PrivateModeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.samsung.android.intent.action.PRIVATE_MODE_ON");
		filter.addAction("com.samsung.android.intent.action.PRIVATE_MODE_OFF");
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry a file URI, so the filter needs this scheme to match them.
		filter.addDataScheme("file");
		registerReceiver(mPrivateModeReceiver, filter);
	}

	@Override
	protected void onResume() {
		ArcLog.e(tag, "onResume (IN)");
		super.onResume();
		ArcLog.e(tag, "onResume (OUT)");
	}

	protected void onActivityServiceConnected() {

	}

	/**
	 * After finish has started, touches are consumed here and never reach the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mActivityFinished) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void finish() {
		Log.e(tag,"finish");
		if (!mActivityFinished) {
			mActivityFinished = true;
			// A mode left by its back arrow opens the mode menu for the same file, unless the menu
			// is still open under it.
			if (mMagicShotService != null && mMagicShotService.getExitMode()
					&& !((MagicShotApplication) getApplication()).containsMainActivity()) {
				mMagicShotService.setExitMode(false);
				startMain();
			}
		}
		super.finish();
	}

	/**
	 * Ends the activity without setting mActivityFinished and without the possible restart of
	 * Main.
	 */
	public void superFinish(){
		super.finish();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.e(tag, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e(tag, "onSaveInstanceState");
		// Stored under the same key that getIntentExtras reads back from a saved bundle.
		outState.putBundle(ONSAVE_KEY_INTENT, mIntent.getExtras());
		String sef = mIntent.getStringExtra("sef_file_name");
		ArcLog.d(tag, "onSaveInstanceState SefFilePath = " + sef);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		ArcLog.d(tag, "onDestroy (IN)");
		if (mHomeKeyEventReceiver != null) {
			unregisterReceiver(mHomeKeyEventReceiver);
		}
		if (mPrivateModeReceiver != null) {
			unregisterReceiver(mPrivateModeReceiver);
		}

		ArcLog.e(tag, "onDestroy (exitService)");
		// Runs after the receivers are removed and before super.onDestroy, so the binding is
		// released on every destroy path, including a recreated instance that finished in
		// onCreate.
		unbindService();
		super.onDestroy();
		ArcLog.e(tag, "onDestroy (OUT)");
	}

	@Override
	protected void onPause() {
		ArcLog.e(tag, "onPause (IN)");
		super.onPause();
		ArcLog.e(tag, "onPause (OUT)");
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void unbindService(){
		// Unbinds while bound, from bindService on, even before the connection arrives. Clearing
		// mMagicShotService and the flag makes a second call do nothing.
		if (mMagicShotService != null || mServiceBinded) {
            if(mServiceBinded) {
                unbindService(mServiceConnection);
                mServiceBinded = false;
            }
            mMagicShotService = null;
		}
	}

	/**
	 * Reads the SEF path from mMagicShotService, so callers need a live service; finish checks
	 * this first. A gallery launch also passes the package name and lauch_mode true.
	 */
	public void startMain() {
		Intent intent = new Intent(this, Main.class);

		if (mFromGallery) {
			intent.putExtra("PackageName", "com.arcsoft.magicshotstudio");
			intent.putExtra("lauch_mode", true);
		} else {
			intent.putExtra("lauch_mode", false);
		}
		String sefPath = mMagicShotService.getSEFFilePath();
		intent.putExtra("sef_file_name", sefPath);
		startActivity(intent);
	}

	protected void onHomeKeyPressed() {

	}

	protected void onHomeKeyLongPressed() {

	}

	/**
	 * Returns 0 only if the bitmap address is nonzero, at least one bitmap is present, getSavePath
	 * is non-empty, both image dimensions are positive and the EXIF buffer is nonzero with size at
	 * least 1. For example, a bitmap count of 0 or the base getSavePath returning null gives -1.
	 * mFromGallery is updated only on success.
	 */
	protected final int initMode() {
		int result = -1;
		if (mMagicShotService != null) {
			mPreDataAddress = mMagicShotService.getPreDataAddress();
			mPreDataSize = mMagicShotService.getPreDataSize();
			mBitmapAddress = mMagicShotService.getBitmapAddress();
			mBitmapCount = mMagicShotService.getBitmapCount();
			Log.e(tag, "getIntentInfo mBitmapAddress: " + mBitmapAddress + " mBitmapCount: " + mBitmapCount);
			mSavePath = getSavePath();
			mSrcImageSize = new int[2];
			mSrcImageSize = mMagicShotService.getImageSize();
			mOrientation = mMagicShotService.getOrientation();
			mNativeExifJPGBuff = mMagicShotService.getNativeExifJPG();
			mNativeExifJPGBuffSize = mMagicShotService.getNativeExifJPGSize();
			if (0 != mBitmapAddress && mBitmapCount >= 1 && !TextUtils.isEmpty(mSavePath)
					&& null != mSrcImageSize && mSrcImageSize[0] > 0 && mSrcImageSize[1] > 0) {
				if (0 != mNativeExifJPGBuff && mNativeExifJPGBuffSize >= 1) {
					mFromGallery = mMagicShotService.isStartFromGallery();
					result = 0;
				} else {
					ArcLog.e(tag, "mNativeExifJPGBuff == 0 || mNativeExifJPGBuffSize < 1");
				}
			}
		}
		return result;
	}

	/**
	 * The lockscreen flag lets the window show over the keyguard when the launch intent has
	 * createdByLockscreen; the initMode result is passed back unchanged.
	 */
	protected int startMode() {
		int res = initMode();
		if (getIntent().getBooleanExtra("createdByLockscreen", false)){
				ArcLog.d("createdByLockscreen","createdByLockscreen");
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}else {
			ArcLog.d("createdByLockscreen"," no createdByLockscreen");
		}

		return res;
	}

	public long getNativeExifJPGBuff() {
		return mNativeExifJPGBuff;
	}

	public long getNativeExifJPGBuffSize() {
		return mNativeExifJPGBuffSize;
	}

	/**
	 * Returning null makes initMode fail, so a mode must override this to get a 0 result.
	 */
	public String getSavePath() {
		return null;
	}

	protected void doSaveFile() {

	}

	/**
	 * Both save messages show the same toast: the private_save_toast string formatted with Private
	 * or Studio, chosen by MagicShotService.isFromPrivateFolder.
	 */
	protected void handleMessage(Message message) {
		String privateStr = String.format(getResources().getString(R.string.private_save_toast), "Private");
		String studioStr = String.format(getResources().getString(R.string.private_save_toast), "Studio");
		switch (message.what) {
		case MSG_SHOW_SAVE_TOAST: {
			if (MagicShotService.isFromPrivateFolder()) {
				showToast(privateStr);
			} else {
				showToast(studioStr);
			}
			break;
		}
		case MSG_SHOW_SAVE_FILES_TOAST: {
			if (MagicShotService.isFromPrivateFolder()) {
				showToast(privateStr);
			} else {
				showToast(studioStr);
			}
			break;
		}
		case MSG_DO_SAVE_FILE: {
			doSaveFile();
			break;
		}
		case MSG_PREPARE_DELDIALOG: {
			prepareDelDialog();
			break;
		}
		case MSG_SHOW_DEL_DIALOG: {
			// The measuring dialog from prepareDelDialog is dropped here and a new one is shown
			// with the height from arg1.
			if (mDelDailog != null) {
				mDelDailog.dismiss();
				mDelDailog = null;
			}

			int height = message.arg1;
			showDelDialog(height);
			break;
		}
		}
	}

	/**
	 * The resource overload shows a PopupToast; the String overload shows a short system Toast.
	 */
	public void showToast(int resid) {
		mPopupToast.showDefaultPopUpToast(getResources().getString(resid));
	}

	public void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * With nothing stored, the dialog is shown and the source is not deleted.
	 */
	private boolean checkDelSefDailogNeedShow() {
		return getSharedPreferences("MAGICSHOT_SPF_Key", Context.MODE_PRIVATE).getBoolean("TYPE_DELETE_DAILOG_NEED_SHOW", true);
	}

	private boolean checkNeedDeleteSrcImage() {
		return getSharedPreferences("MAGICSHOT_SPF_Key", Context.MODE_PRIVATE).getBoolean("TYPE_SRC_IMAGE_NEED_DELETE", false);
	}

	/**
	 * Without a bound service or a SEF path, nothing is deleted.
	 */
	public void deleteSefFile() {
		String sefPath = null;
		if(null != mMagicShotService){
			sefPath = mMagicShotService.getSEFFilePath();
		}

		if (null != sefPath) {
			ArcUtils.deleteFileIfAlreadyExist(this, sefPath);
		}
	}

	/**
	 * super.onBackPressed may finish first; the static dialog height is then reset and any delete
	 * dialog dismissed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(mDelDailog != null){
			DeleteOriImageDailog.mMessHeight = 0;
			mDelDailog.dismiss();
			mDelDailog = null;
		}
	}

	/**
	 * With a live service and a gallery launch, this finishes without setting a result. Otherwise,
	 * if the dialog preference is on, the prepare step is posted 100 ms later and finishing waits
	 * for a button. The showing check avoids a second dialog. With the dialog off, the stored
	 * delete choice is applied, then the result is set and the activity finishes.
	 */
	public void exitActivity() {
		if (mMagicShotService != null && mFromGallery) {
			finish();
			return;
		}
		if (checkDelSefDailogNeedShow()) {
			if (mDelDailog == null || !mDelDailog.isShowing()) {
				mHandler.sendEmptyMessageDelayed(MSG_PREPARE_DELDIALOG, 100);
				mNeedFinishAfterDeleteSrcImage = true;
			}
		} else if (checkNeedDeleteSrcImage()) {
			deleteSefFile();
			setResultData();
			finish();
		} else {
			setResultData();
			finish();
		}
	}

	/**
	 * Paths reported back to the caller by setResultData; setSavePathArrayList replaces the whole
	 * list.
	 */
	private ArrayList<String> mSaveArrayList = new ArrayList<String>();

	public void setSavePathArrayList(ArrayList<String> list) {
		mSaveArrayList = list;
	}

	/**
	 * Returns RESULT_OK with the saved paths under Intent.EXTRA_STREAM.
	 */
	private void setResultData() {
		for (int i = 0; i < mSaveArrayList.size(); i++) {
			Log.e("AAA", "setResultData() setSavePathArrayList:" + mSaveArrayList.get(i));
		}
		Intent data = new Intent();
		data.putStringArrayListExtra(Intent.EXTRA_STREAM, mSaveArrayList);
		setResult(RESULT_OK, data);
	}

	/**
	 * The neutral button deletes the SEF file and stores true for checkNeedDeleteSrcImage; any
	 * other button stores false. commit writes the value synchronously before a possible finish.
	 */
	private DialogCallBack.OnCallBackListener mDelDailogClickListener = new DialogCallBack.OnCallBackListener() {
		@Override
		public void onClick(int buttonId) {
			if (mDelDailog != null) {
				mDelDailog.dismiss();
			}

			SharedPreferences sharedPref = getSharedPreferences("MAGICSHOT_SPF_Key", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			boolean needDelete = false;
			switch (buttonId) {
			case DialogInterface.BUTTON_NEUTRAL:
				deleteSefFile();
				needDelete = true;
				break;
			default:
				break;
			}
			editor.putBoolean("TYPE_SRC_IMAGE_NEED_DELETE", needDelete);
			editor.commit();

			if (mNeedFinishAfterDeleteSrcImage) {
				setResultData();
				finish();
			}
		}

	};

	private DialogCallBack mDialogCallBack = new DialogCallBack(mDelDailogClickListener);
	/**
	 * Cancelling only dismisses the dialog; it neither stores a choice nor finishes.
	 */
	private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			cancelDelDailog();
		}
	};

	/**
	 * A dialog that is showing is rebuilt through the measuring step, so its height is measured
	 * again for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ArcLog.e(tag, "onConfigurationChanged (IN)");
		if (mDelDailog != null && mDelDailog.isShowing()) {
			mDelDailog.dismiss();
			mDelDailog = null;
			prepareDelDialog();
		}
		ArcLog.e(tag, "onConfigurationChanged (OUT)");
	}

	/**
	 * The static height is reset to 0 before the dialog measures, and it gets mHandler to run the
	 * measuring step.
	 */
	private void prepareDelDialog() {
		DeleteOriImageDailog.mMessHeight = 0;
		mDelDailog = new DeleteOriImageDailog(BaseActivity.this);
		mDelDailog.setHandler(mHandler);
		mDelDailog.getHeightForDialog();
	}

	/**
	 * Sets the shared static height before building the dialog that is actually shown with the
	 * button callback.
	 */
	private void showDelDialog(int height) {
		DeleteOriImageDailog.mMessHeight = height;
		mDelDailog = new DeleteOriImageDailog(BaseActivity.this);
		mDelDailog.setCancelListener(mOnCancelListener);
		mDelDailog.showDialog(mDialogCallBack);
	}

	public void cancelDelDailog() {
		if (mDelDailog != null) {
			mDelDailog.dismiss();
			mDelDailog = null;
		}
	}

	public void setUserEditFlag() {
		mIsUserEdit = true;
	}

	public boolean isUserEdit() {
		return mIsUserEdit;
	}

	public ExitDialog getExitDialog() {
		return mExitDialog;
	}

	public void showExitDialog() {
		if (mExitDialog != null) {
			mExitDialog.show();
		}
	}

	/**
	 * Free bytes on the primary external storage directory, compared against MIN_STORAGE_SIZE.
	 */
	private long getExternalStorageFreeSpace() {
		return Environment.getExternalStorageDirectory().getFreeSpace();
	}

	public boolean isFromGallery() {
		return mFromGallery;
	}


	/**
	 * Only the unmount action does anything: while the source comes from the private folder, it
	 * unbinds and calls superFinish, skipping the restart of Main.
	 */
	private class PrivateModeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.samsung.android.intent.action.PRIVATE_MODE_ON")) {
			}
			if (action.equals("com.samsung.android.intent.action.PRIVATE_MODE_OFF")) {
			}
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			}
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) && MagicShotService.isFromPrivateFolder()) {
				unbindService();
				superFinish();
			}
		}
	}

	/**
	 * 	Prevents this app from being offered for NFC Beam sharing.
	 */
	private void disableNfcShareThisApp(){
		// The adapter is null on devices without NFC; otherwise all four push sources are cleared
		// for this activity.
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			nfcAdapter.setNdefPushMessage(null, this, this);
			nfcAdapter.setNdefPushMessageCallback(null, this, this);
			nfcAdapter.setBeamPushUris(null, this);
			nfcAdapter.setBeamPushUrisCallback(null, this);
		}
	}



	// runtime permission
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Hands the results to PermissionsManager, the same object the onCreate request used.
		PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
	}

	/**
	 * Forces the flag on so the settings dialog is shown.
	 */
	public final void onExternalStoragePermissionBlocked() {
		Log.i(tag, "[2016.02.17] (denied,and never ask again)");
		setNeedShowStoragePermission(true);
		showStoragePermissionDialogIfNeeded();
	}



	/**
	 * The non-cancelable dialog leaves two ways out. OK opens this package's app details settings
	 * with REQUEST_CODE_STORAGE_PERMISSION, which returns to onActivityResult. Cancel finishes.
	 */
	private void showStoragePermissionDialogIfNeeded() {
		if (mNeedShowStoragePermissionDialog) {
			android.content.DialogInterface.OnClickListener listenerOK = new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent localIntent = new Intent();
					localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
					Uri localUri = Uri.fromParts("package",  getPackageName(), null);
					localIntent.setData(localUri);
					startActivityForResult(localIntent, REQUEST_CODE_STORAGE_PERMISSION);
				}
			};
			android.content.DialogInterface.OnClickListener listenerCancel = new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			String appName = getString(R.string.app_name);
			String permission = getString(R.string.permission_popup);

			new AlertDialog.Builder(this)
					.setMessage(appName + permission)
					.setPositiveButton(R.string.text_ok, listenerOK)
					.setNegativeButton(R.string.text_cancel, listenerCancel)
					.setCancelable(false).create()
					.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(tag, "[2016.02.17] main (onActivityResult)");
		// After returning from settings, a granted permission binds the service; otherwise the
		// dialog appears again until the user grants or cancels.
		if (REQUEST_CODE_STORAGE_PERMISSION == requestCode) {
			int sdresult = ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			if(sdresult == PackageManager.PERMISSION_GRANTED){
				bindMagicShotService();
			}else{
				showStoragePermissionDialogIfNeeded();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
