/*
 * Shows a menu of five image-editing modes for the file named in the launch intent and opens the
 * mode the user picks. onCreate asks for write access to external storage. When access is granted,
 * either right away or after a return from the app settings page, onStoragePermissionAllowed
 * checks free space, builds the layout with every mode disabled, and binds MagicShotService using
 * a copy of the launch intent's extras. Once connected, the service gets mHandler, and its decode
 * messages set the background picture, enable the modes the file supports and close the wait
 * dialog. A touch listener, a click listener and the back-key flags filter taps, and every exit
 * path releases the binding through unbindService.
 */
package com.arcsoft.magicshotstudio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.arcsoft.magicshotstudio.service.MagicShotApplication;
import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.common.OutlineTextView;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.runtimepermissions.PermissionsManager;
import com.arcsoft.magicshotstudio.utils.runtimepermissions.PermissionsResultAction;
import com.arcsoft.sefmanager.SEFManager;

import java.lang.reflect.Method;

/**
 * Constants used here without qualification, such as the MESSAGE_ codes, FRONT_CAMERA_PIC_SIZE,
 * MIN_STORAGE_SIZE and REQUEST_CODE_STORAGE_PERMISSION, resolve through the implemented
 * APP_Constant interface.
 */
public class Main extends AppCompatActivity implements APP_Constant {
    public static final String tag = Main.class.getSimpleName();
    private ImageView mBestPhotoButton = null;
    private ImageView mBestFaceButton = null;
    private ImageView mEraserButton = null;
    private ImageView mDramaShotButton = null;
    private ImageView mPicMotionButton = null;
    private ImageView mBackgroundImageView = null;
    private View mMainListLayout = null;
    private View mBestFaceLayout = null;
    private View mEraserLayout = null;
    private View mBestPhotoLayout = null;
    private View mDramaShotLayout = null;
    private View mPicMotionLayout = null;
    private View mActionBarLayout = null;
    private View mBackArrowLayout = null;
    private MagicShotService mMagicShotService = null;
    /**
     * Per-mode enable flags that setModeEnable applies to the views. The field stays null until
     * onStoragePermissionAllowed fills it with all-false flags, and it is later replaced by the
     * flags the service reports.
     */
    private SEFManager.MSENABLE mMainModeEnable = null;
    /**
     * Set in initLayout from the picture size. It picks the main_front layout and the
     * front-specific sizing in updateBottomLayout.
     */
    private boolean mIsFromFrontCamera = false;
    private OutlineTextView mBestPhotoText = null;
    private OutlineTextView mBestFaceText = null;
    private OutlineTextView mEraserText = null;
    private OutlineTextView mDramaText = null;
    private OutlineTextView mPicMotionText = null;
    private Intent mMagicServiceIntent = null;
    private PrivateModeReceiver mPrivateModeReceiver;
    /**
     * Holds the return value of bindService, so it can be true before onServiceConnected runs.
     * That lets unbindService release a binding whose connection has not arrived yet.
     */
    private boolean mServiceBinded = false;
    /**
     * True on a fresh start and false when the activity is recreated from saved state.
     * onExternalStoragePermissionBlocked forces it to true before it shows the settings dialog.
     */
    private boolean mNeedShowStoragePermissionDialog = false;
    /**
     * Time in milliseconds of the last accepted mode tap. It starts at 0, so the first tap always
     * passes the 300 ms check.
     */
    private long mQuickClickProtect = 0;
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Between the first back key-down and onBackPressed, taps are dropped so that no mode
            // starts while the activity is leaving.
            if (mBackKeyPressed) {
                return;
            }

            long currTime = System.currentTimeMillis();
            // Example: a tap accepted at 1000 ms makes a tap at 1250 ms fail (250 < 300). The
            // stored time is not updated on a drop, so a tap at 1310 ms is accepted.
            if (currTime - mQuickClickProtect < 300) {
                ArcLog.d(tag, "################## mQuickClickProtect return ##########");
                return;
            } else {
                mQuickClickProtect = currTime;
                ArcLog.d(tag, "################## mQuickClickProtect A ##########");
            }
            // The ids are those of the container layouts that initLayout registers this listener
            // on, not the inner image views.
            switch (v.getId()) {
                case R.id.best_photo_img_layout:
                    ArcLog.d(tag, "################## mQuickClickProtect startBestPhotoActivity ##########");
                    Main.this.startModeActivity(BestPhoto.class);
                    break;
                case R.id.best_face_img_layout:
                    ArcLog.d(tag, "################## mQuickClickProtect startBestFaceActivity ##########");
                    Main.this.startModeActivity(BestFace.class);
                    break;
                case R.id.eraser_img_layout:
                    ArcLog.d(tag, "################## mQuickClickProtect startEraserActivity ##########");
                    Main.this.startModeActivity(Eraser.class);
                    break;
                case R.id.drama_shot_img_layout:
                    ArcLog.d(tag, "################## mQuickClickProtect startDramaActivity ##########");
                    Main.this.startModeActivity(Drama.class);
                    break;
                case R.id.pic_motion_img_layout:
                    ArcLog.d(tag, "################## mQuickClickProtect startPicMotionActivity ##########");
                    Main.this.startModeActivity(PicMotion.class);
                    break;
                case R.id.action_bar_back_layout:
                    // The binding is released before finishing so the service connection does not
                    // outlive the activity.
                    unbindService();
                    Main.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Picks the front or normal layout, caches the views, and attaches the same click and touch
     * listeners to each mode container and to the back arrow. Only onStoragePermissionAllowed
     * calls it, so every view field stays null until storage access is granted.
     */
    private void initLayout(int orientation) {
        mIsFromFrontCamera = isFromFrontCamera();
        if (mIsFromFrontCamera) {
            setContentView(R.layout.main_front);
        } else {
            setContentView(R.layout.main);
        }
        // The layout's root, whose view root getAccessibilityFocusedHost reads.
        mContentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        mBestPhotoButton = (ImageView) findViewById(R.id.best_photo_imgview);
        mBestFaceButton = (ImageView) findViewById(R.id.best_face_imgview);
        mEraserButton = (ImageView) findViewById(R.id.eraser_imgview);
        mDramaShotButton = (ImageView) findViewById(R.id.drama_shot_imgview);
        mPicMotionButton = (ImageView) findViewById(R.id.pic_motion_imgview);

        mMainListLayout = findViewById(R.id.main_list_layout);

        mBestPhotoLayout = findViewById(R.id.best_photo_img_layout);
        mBestFaceLayout = findViewById(R.id.best_face_img_layout);
        mEraserLayout = findViewById(R.id.eraser_img_layout);
        mDramaShotLayout = findViewById(R.id.drama_shot_img_layout);
        mPicMotionLayout = findViewById(R.id.pic_motion_img_layout);
        mBestPhotoLayout.setOnClickListener(mButtonClickListener);
        mBestFaceLayout.setOnClickListener(mButtonClickListener);
        mEraserLayout.setOnClickListener(mButtonClickListener);
        mDramaShotLayout.setOnClickListener(mButtonClickListener);
        mPicMotionLayout.setOnClickListener(mButtonClickListener);
        mBestPhotoLayout.setOnTouchListener(mOnTouchListener);
        mBestFaceLayout.setOnTouchListener(mOnTouchListener);
        mEraserLayout.setOnTouchListener(mOnTouchListener);
        mDramaShotLayout.setOnTouchListener(mOnTouchListener);
        mPicMotionLayout.setOnTouchListener(mOnTouchListener);

        mBackgroundImageView = (ImageView) findViewById(R.id.main_background_image);

        mActionBarLayout = findViewById(R.id.action_bar_layout);
        mBackArrowLayout = mActionBarLayout.findViewById(R.id.action_bar_back_layout);
        mBackArrowLayout.setOnClickListener(mButtonClickListener);
        mBackArrowLayout.setOnTouchListener(mOnTouchListener);

        mBestPhotoText = (OutlineTextView) mBestPhotoLayout.findViewById(R.id.best_photo_txt);
        mBestFaceText = (OutlineTextView) mBestFaceLayout.findViewById(R.id.best_face_txt);
        mEraserText = (OutlineTextView) mEraserLayout.findViewById(R.id.eraser_txt);
        mDramaText = (OutlineTextView) mDramaShotLayout.findViewById(R.id.drama_shot_txt);
        mPicMotionText = (OutlineTextView) mPicMotionLayout.findViewById(R.id.pic_motion_txt);

        // Only landscape needs adjusting at startup; in portrait the sizes from the layout XML are
        // kept as they are.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateBottomLayout(orientation);
        }
    }

    /**
     * Treats the file as a front-camera shot only when its pixel size exactly equals
     * FRONT_CAMERA_PIC_SIZE in both width and height. inJustDecodeBounds reads only the header, so
     * no pixel memory is allocated. A missing extra gives false, and a file that cannot be decoded
     * leaves the out sizes at -1, which also gives false.
     */
    private boolean isFromFrontCamera() {
        boolean bFromFrontCamera = false;
        Intent intent = getIntent();
        if (intent != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            String sefPath = intent.getStringExtra("sef_file_name");
            if (sefPath != null) {
                BitmapFactory.decodeFile(sefPath, opts);
                ArcLog.d(tag, "FRONT_CAMERA_PIC_SIZE: " + FRONT_CAMERA_PIC_SIZE.width + "x" + FRONT_CAMERA_PIC_SIZE.height);
                if (opts.outWidth == FRONT_CAMERA_PIC_SIZE.width && opts.outHeight == FRONT_CAMERA_PIC_SIZE.height) {
                    bFromFrontCamera = true;
                }
            }
        }
        return bFromFrontCamera;
    }

    /**
     * Does nothing until the service is connected, so taps before onServiceConnected are dropped.
     * From the gallery, this activity stays under the mode activity. Otherwise it finishes so only
     * the mode activity remains; it unbinds when destroyed, after the mode has bound to the
     * decoded data.
     */
    private void startModeActivity(Class<?> ModeClass) {
        Intent intent = new Intent();
        intent.setClass(Main.this, ModeClass);
        intent.putExtra("sub_mode_from_main", true);
        if (mMagicShotService != null) {
            boolean fromGallery = mMagicShotService.isStartFromGallery();
            ArcLog.d("startModeActivity", "isStartFromGallery = " + fromGallery);
            if (fromGallery) {
                ArcLog.d("startModeActivity", "isStartFromGallery");
                // Gallery launches keep this activity underneath and tag the mode's intent with
                // the same PackageName value that onCreate puts on its own intent.
                intent.putExtra("PackageName", "com.arcsoft.magicshotstudio");
                startActivity(intent);
            } else {
                startActivity(intent);
                Main.this.finish();
            }
        }
    }


    /**
     * Of the four actions registered, only media unmount changes anything. If the service reports
     * that the current file came from the private folder, the activity unbinds and finishes,
     * because the file may no longer be readable.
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
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                if (MagicShotService.isFromPrivateFolder())
                {
                    unbindService();
                    Main.this.finish();
                }
            }
        }
    }

    /**
     * Registered in onCreate before the permission check and unregistered in onDestroy. Because a
     * data scheme is set, the filter matches only intents whose data uses the file scheme, as the
     * media mount broadcasts do.
     */
    private void registPrivateModeReceiver() {
        mPrivateModeReceiver = new PrivateModeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.intent.action.PRIVATE_MODE_ON");
        filter.addAction("com.samsung.android.intent.action.PRIVATE_MODE_OFF");
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        registerReceiver(mPrivateModeReceiver, filter);
    }

    private void setNeedShowStoragePermission(boolean needed) {
        mNeedShowStoragePermissionDialog = needed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ArcLog.d(tag, " main1 onCreate (IN) ");
        ArcLog.d(tag, "onCreate, this = " + this);
        // A missing "lauch_mode" extra counts as a gallery launch. The PackageName extra written
        // here travels on to the service through putExtras(getIntent()) and back to the caller
        // through finish.
        boolean bFromGallery = getIntent().getBooleanExtra("lauch_mode", true);

        if (bFromGallery) {
            getIntent().putExtra("PackageName", "com.arcsoft.magicshotstudio");
        } else {
            getIntent().putExtra("PackageName", "");
        }

        super.onCreate(savedInstanceState);

        // A null bundle means a first creation, not a recreation after a configuration change or
        // process restart.
        setNeedShowStoragePermission(savedInstanceState == null);

        // Runs before the layout exists because it needs only the activity, not its views.
        disableNfcShareThisApp();

        registPrivateModeReceiver();
        ArcLog.d(tag, "onCreate (A) ");


        ArcLog.d(tag, "onCreate (C) ");

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            lp.privateFlags |= 0x2000;
            window.setAttributes(lp);
        }

        // The answer comes back through the PermissionsResultAction below.
        // onRequestPermissionsResult passes the system's result to PermissionsManager so that it
        // can call it.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(Main.this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        onStoragePermissionAllowed();
                    }

                    @Override
                    public void onDenied(String permission) {
                        ArcLog.e(tag, "Main (onDenied)");
                        // After a denial, a false rationale flag means the user chose not to be
                        // asked again. In that case only the settings page can grant access, so
                        // the settings dialog is shown; a plain denial finishes the activity.
                        boolean neverAskagain = !ActivityCompat.shouldShowRequestPermissionRationale(Main.this, permission);
                        if (neverAskagain) {
                            Log.d(tag, "[2016.02.02] Main onDenied neverAskagain (A) ");
                            onExternalStoragePermissionBlocked();
                        } else {
                            Log.d(tag, "[2016.02.02] Main onDenied  (B)");
                            Main.this.finish();
                        }
                    }
                }
        );
        ArcLog.d(tag, "onCreate (OUT) ");
    }

    /**
     * Reached from onGranted and from onActivityResult once access is confirmed. The order
     * matters: the not-SEF dialog must exist before any service message can ask to show it, the
     * views must exist before setModeEnable, and all modes start disabled until the service
     * reports what the file supports. Binding comes last, so no handler message can arrive before
     * the UI is ready.
     */
    private void onStoragePermissionAllowed() {
        ArcLog.d(tag, "onStoragePermissionAllowed (A) ");

        // Both values are byte counts, since getFreeSpace returns bytes. With too little room the
        // activity shows a toast and finishes without binding.
        if (getExternalStorageFreeSpace() < MIN_STORAGE_SIZE) {
            Toast.makeText(this, getString(R.string.not_enough_space), Toast.LENGTH_LONG)
                    .show();
            finish();
        } else {
            initNotSEFDialog();
            ArcLog.d(tag, "onCreate (B) ");
            final int orientation = getResources().getConfiguration().orientation;
            initLayout(orientation);
            final MagicShotService svc = MagicShotService.getSingleInstance();

            ArcLog.d(tag, "onStoragePermissionAllowed (B) ");
            // The wait dialog is shown only when no service instance exists yet. It is closed by
            // MESSAGE_FINISH_DECODE.
            if (svc == null) {
                ArcLog.d(tag, "onStoragePermissionAllowed (B-1) ");
                showProgressDialog();
                ArcLog.d(tag, "onStoragePermissionAllowed (B-1) ");
            }


            ArcLog.d(tag, "onStoragePermissionAllowed (c) ");
            mMainModeEnable = new SEFManager.MSENABLE();
            mMainModeEnable.mBestFaceEnable = false;
            mMainModeEnable.mBestPhotoEnable = false;
            mMainModeEnable.mDramaEnable = false;
            mMainModeEnable.mEraserEnable = false;
            mMainModeEnable.mMotionEnable = false;

            ArcLog.d(tag, "onStoragePermissionAllowed (D) ");
            setModeEnable();

            ArcLog.d(tag, "onStoragePermissionAllowed (E) ");
            // The service receives all of the launch intent's extras, including "sef_file_name"
            // and PackageName. BIND_AUTO_CREATE creates the service if it is not already running.
            mMagicServiceIntent = new Intent(this, MagicShotService.class);
            mMagicServiceIntent.putExtras(getIntent());
            mServiceBinded = bindService(mMagicServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            ArcLog.d(tag, "onStoragePermissionAllowed (OUT) ");
        }
    }

    /**
     * Stays null unless showProgressDialog ran, which is why the handler checks it before
     * dismissing.
     */
    private ProgressDialog mWaitDialog = null;

    private void showProgressDialog() {
        mWaitDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        mWaitDialog.setMessage(getString(R.string.text_progressing));
        mWaitDialog.setMax(MAX_PROCESS);

        // Neither the back key nor a touch outside can close it, so it stays up until the
        // decode-finished message dismisses it.
        mWaitDialog.setCancelable(false);
        mWaitDialog.setCanceledOnTouchOutside(false);
        mWaitDialog.show();
    }

    /**
     * On connect, the service is stored and given mHandler so its decode messages reach this
     * activity. Its current state is then pulled at once, which covers decoding that finished
     * before the binding was made.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder ibinder) {
            ArcLog.d(tag, "onServiceConnected (IN) ");
            mServiceBinded = true;

            ArcLog.d(tag, "onServiceConnected (A) ");
            // The binder cast works only because the service runs in the same process and returns
            // its own MagicShotBinder.
            mMagicShotService = ((MagicShotService.MagicShotBinder) ibinder).getService();
            mMagicShotService.setHandler(mHandler);

            if (mMagicShotService != null) {
                setUIDataFromService(mMagicShotService);
            }
            ArcLog.d(tag, "onServiceConnected (OUT) ");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ArcLog.d(tag, "onServiceDisconnected ComponentName = " + componentName);
            // The binding lasts until unbindService, so the bound flag stays set.

            mMagicShotService.setHandler(null);
        }
    };

    /**
     * Copies the service's mode flags and first picture into the UI. A recycled bitmap is skipped
     * because drawing a recycled bitmap fails.
     */
    private void setUIDataFromService(MagicShotService svc) {
        ArcLog.d(tag, "setUIDataFromService (IN) ");

        if (svc == null) {
            ArcLog.d(tag, "setUIDataFromService (getSingleInstance null) ");
            return;
        }

        mMainModeEnable = svc.getMainModeFlags();
        setModeEnable();

        mBitmap = svc.getFirstBitmap();
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBackgroundImageView.setImageBitmap(mBitmap);
            }
        }
        ArcLog.d(tag, "setUIDataFromService (OUT) ");
    }

    private final int MAX_PROCESS = 100;
    /**
     * Created with no looper argument during construction of the activity, so it is tied to the
     * main thread. Every branch below therefore runs on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArcLog.d(tag, "handleMessage...." + msg.what);
            switch (msg.what) {
                case MESSAGE_DECODE_FIRSTPICTURE_OK:
                    ArcLog.d(tag, "mHandler MESSAGE_DECODE_FIRSTPICTURE_OK");
                    if (mMagicShotService != null) {
                        mBitmap = mMagicShotService.getFirstBitmap();
                    }
                    if (mBitmap != null) {
                        mBackgroundImageView.setImageBitmap(mBitmap);
                    }
                    break;
                case MESSAGE_START_DECODE:
                    ArcLog.d(tag, "mHandler MESSAGE_START_DECODE");
                    break;
                // Decoding is done, so the final mode flags are read from the service before the
                // wait dialog closes.
                case MESSAGE_FINISH_DECODE:
                    ArcLog.d(tag, "mHandler MESSAGE_FINISH_DECODE");
                    if (mMagicShotService != null) {
                        mMainModeEnable = mMagicShotService.getMainModeFlags();
                    }
                    setModeEnable();
                    if (mWaitDialog != null) {
                        mWaitDialog.dismiss();
                    }
                    break;
                case MESSAGE_DECODE_PROGRESS:
                    if (mWaitDialog != null) {
                    }
                    break;
                // The enable states are applied from whatever flags are held, which are all false
                // if the service never sent others. The dialog then offers only the choice to
                // leave.
                case MESSAGE_NO_SEF_FILE:
                    ArcLog.d(tag, "MESSAGE_NO_SEF_FILE....");
                    setModeEnable();
                    showNotSEFDialog();
                    break;
                case MESSAGE_GET_INFO_ERROR:
                    Log.e(tag, "Can not get the correct infomation from intent.");
                    break;
                // Only a toast is shown here, and the activity stays open.
                case MESSAGE_SEF_NOT_SUPPORT:
                    ArcLog.d(tag, "MESSAGE_SEF_NOT_SUPPORT....");
                    Toast.makeText(Main.this, Main.this.getString(R.string.not_supported), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Makes finish run its body once, even though the dialogs, the receiver, the back arrow and
     * startModeActivity can each call it.
     */
    private boolean mActivityFinished = false;
    /**
     * Set on the first back key-down and cleared in onBackPressed. While it is set, the click
     * listener ignores mode taps.
     */
    private boolean mBackKeyPressed = false;

    @Override
    protected void onResume() {
        ArcLog.d(tag, "Main onResume (IN)");
        ArcLog.d(tag, "Main onResume mServiceBinded = " + mServiceBinded);
        ArcLog.d(tag, "Main onResume (OUT)");
        super.onResume();
    }

    @Override
    protected void onStop() {
        ArcLog.d(tag, "Main onStop");
        super.onStop();
    }

    @Override
    public void finish() {
        ArcLog.d(tag, "Main finish in");
        new Exception("debug trace info,don't look as a bug").printStackTrace();
        if (!mActivityFinished) {
            Intent intent = getIntent();
            if (intent != null) {
                setResult(RESULT_OK, intent);
            }
            mActivityFinished = true;
            super.finish();
            ArcLog.d(tag, "Main finish out");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ArcLog.d(tag, "Main onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        ArcLog.d(tag, "onDestroy (IN) this = " + this);
        if (mPrivateModeReceiver != null)
        {
            unregisterReceiver(mPrivateModeReceiver);
        }
        unbindService();
        super.onDestroy();
        ArcLog.d(tag, "onDestroy (OUT)this = " + this);
    }

    /**
     * The null check also protects calls that come before the layout exists, such as
     * onConfigurationChanged during the permission dialogs, because the flags are set only after
     * initLayout. The container, image and label are set together so they look disabled as a unit,
     * and a disabled container does not fire its click listener.
     */
    private void setModeEnable() {
        if (mMainModeEnable != null) {
            mBestPhotoLayout.setEnabled(mMainModeEnable.mBestPhotoEnable);
            mBestPhotoButton.setEnabled(mMainModeEnable.mBestPhotoEnable);
            mBestPhotoText.setEnabled(mMainModeEnable.mBestPhotoEnable);
            mBestFaceLayout.setEnabled(mMainModeEnable.mBestFaceEnable);
            mBestFaceButton.setEnabled(mMainModeEnable.mBestFaceEnable);
            mBestFaceText.setEnabled(mMainModeEnable.mBestFaceEnable);
            mEraserLayout.setEnabled(mMainModeEnable.mEraserEnable);
            mEraserButton.setEnabled(mMainModeEnable.mEraserEnable);
            mEraserText.setEnabled(mMainModeEnable.mEraserEnable);
            mDramaShotLayout.setEnabled(mMainModeEnable.mDramaEnable);
            mDramaShotButton.setEnabled(mMainModeEnable.mDramaEnable);
            mDramaText.setEnabled(mMainModeEnable.mDramaEnable);
            mPicMotionLayout.setEnabled(mMainModeEnable.mMotionEnable);
            mPicMotionButton.setEnabled(mMainModeEnable.mMotionEnable);
            mPicMotionText.setEnabled(mMainModeEnable.mMotionEnable);
        }
    }

    /**
     * True while a finger is down on a mode or the back arrow; onBackPressed ignores the back key
     * while it is set.
     */
    private boolean mModePressed = false;
    /**
     * Id of the view that took the first ACTION_DOWN, where 0 means none. The greater-than-zero
     * test relies on resource ids being positive.
     */
    private int mCurrentClickedLayoutId = 0;
    /**
     * Lets only one control be pressed at a time. Example: finger A goes down on best photo and
     * its id is stored, then finger B goes down on eraser and is consumed. B lifting on eraser
     * does not match the stored id, so the lift is consumed and no click fires. When A lifts, the
     * id matches, is cleared, and false lets the click go ahead.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    Log.e(tag, "ACTION_DOWN");
                    mModePressed = true;

                    if (mCurrentClickedLayoutId > 0) {
                        return true;
                    }
                    // If a press is already tracked, a second ACTION_DOWN returns true above,
                    // which consumes it so that view never shows a press or fires a click.
                    mCurrentClickedLayoutId = view.getId();
                    break;
                case MotionEvent.ACTION_UP:
                    Log.e(tag, "ACTION_UP");
                    mModePressed = false;

                    if (view.getId() == mCurrentClickedLayoutId) {
                        mCurrentClickedLayoutId = 0;
                        return false;
                    } else {
                        return true;
                    }
                case MotionEvent.ACTION_CANCEL:
                    // A press the system takes back ends like a lift, but fires no click.
                    mModePressed = false;
                    if (view.getId() == mCurrentClickedLayoutId) {
                        mCurrentClickedLayoutId = 0;
                    }
                    break;
            }

            return false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Key repeats from holding the button do not change the flag; only the first key-down
            // sets it.
            if (event.getRepeatCount() == 0) {
                Log.e(tag, "onKeyDown");
                mBackKeyPressed = true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If a pause interrupts a touch, no ACTION_UP may follow. Without this reset the stale id
        // would make every later ACTION_DOWN return early and block all presses.
        mModePressed = false;
        mCurrentClickedLayoutId = 0;
        Log.e(tag, "onPause");
    }

    @Override
    public void onBackPressed() {
        ArcLog.d(tag, "onBackPressed (IN) ");
        // Cleared first so taps work again, whether or not this back press is used.
        mBackKeyPressed = false;
        // While a finger is still on a mode, back is swallowed so that a lift arriving during
        // finishing cannot also start a mode.
        if (mModePressed) {
            ArcLog.d(tag, "onBackPressed (A) ");
        } else {
            ArcLog.d(tag, "onBackPressed (B) ");
            unbindService();
            super.onBackPressed();
            ArcLog.d(tag, "onBackPressed (OUT) ");
        }
    }

    /**
     * Can be called any number of times; after the first, the service reference is null and the
     * bound flag false, so later calls do nothing. Clearing the reference also stops
     * startModeActivity and the handler from using the service.
     */
    public void unbindService() {
        if (mMagicShotService != null || mServiceBinded)
        {
            if (mServiceBinded)
            {
                unbindService(mServiceConnection);
                mServiceBinded = false;
            }
            mMagicShotService = null;
        }
    }

    private Bitmap mBitmap;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ArcLog.d(tag, "onConfigurationChanged (IN)");
        // Records the id of the view that currently has accessibility focus so onContentChanged
        // can give it focus again.
        if (isTalkBackOn()) {
            View view = getAccessibilityFocusedHost();
            if (view != null) {
                mLastTTSFocusId = view.getId();
            }
        }
        // Before the layout is set up (the permission dialogs), initLayout reads the orientation itself.
        if (mMainListLayout != null) {
            updateBottomLayout(newConfig.orientation);
        }
        // The same press-tracking reset as in onPause, so a touch cut off by the change cannot
        // block later presses.
        mModePressed = false;
        mCurrentClickedLayoutId = 0;

        // The enable states and the background picture are applied again so the views show the
        // current service state after the change.
        setModeEnable();
        if (mMagicShotService != null) {
            mBitmap = mMagicShotService.getFirstBitmap();
            if (mBitmap != null) {
                if (!mBitmap.isRecycled()) {
                    mBackgroundImageView.setImageBitmap(mBitmap);
                }
            }
        }
        super.onConfigurationChanged(newConfig);
        ArcLog.d(tag, "onConfigurationChanged (OUT)");
    }

    /**
     * Front-camera layouts adjust the list width and only the best photo and best face containers.
     * Other layouts adjust width and padding and resize all five containers. Orientations other
     * than portrait and landscape leave the list untouched.
     */
    private void updateBottomLayout(int orientation) {
        Resources res = getResources();
        int mainListWidth_p = res.getDimensionPixelSize(R.dimen.main_bottom_p_width);
        int mainListWidth_l = res.getDimensionPixelSize(R.dimen.main_bottom_l_width);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mMainListLayout.getLayoutParams();
        if (mIsFromFrontCamera) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                param.width = mainListWidth_p;
                mMainListLayout.setLayoutParams(param);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                param.width = mainListWidth_l;
                mMainListLayout.setLayoutParams(param);
            }
            updateFrontModeLayout(mBestPhotoLayout, orientation);
            updateFrontModeLayout(mBestFaceLayout, orientation);
        } else {
            int mainBottomPadding = res.getDimensionPixelSize(R.dimen.main_bottom_padding_bottom);
            int mainLeftPadding = res.getDimensionPixelSize(R.dimen.main_bottom_padding_left);
            int mainRightPadding = res.getDimensionPixelSize(R.dimen.main_bottom_padding_right);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                param.width = mainListWidth_p;
                mMainListLayout.setLayoutParams(param);
                // Portrait pads left, right and bottom, while landscape pads only the bottom.
                mMainListLayout.setPadding(mainLeftPadding, 0, mainRightPadding, mainBottomPadding);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                param.width = mainListWidth_l;
                mMainListLayout.setPadding(0, 0, 0, mainBottomPadding);
            }

            updateModeLayout(mBestPhotoLayout, orientation);
            updateModeLayout(mBestFaceLayout, orientation);
            updateModeLayout(mEraserLayout, orientation);
            updateModeLayout(mDramaShotLayout, orientation);
            updateModeLayout(mPicMotionLayout, orientation);
        }
    }

    /**
     * Every mode container gets the width for the given orientation. Only best face and eraser get
     * side margins: zero in portrait and the shared side margin on both sides in landscape.
     */
    private void updateModeLayout(View layout, int orientation) {
        int mainModeWidth_p = getResources().getDimensionPixelSize(R.dimen.main_mode_p_width);
        int mainModeWidth_l = getResources().getDimensionPixelSize(R.dimen.main_mode_l_width);
        int mainModeSideMargin = getResources().getDimensionPixelSize(R.dimen.main_mode_side_margin);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            param.width = mainModeWidth_p;
            if (layout == mBestFaceLayout || layout == mEraserLayout) {
                param.leftMargin = 0;
                param.rightMargin = 0;
            }
            layout.setLayoutParams(param);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            param.width = mainModeWidth_l;
            if (layout == mBestFaceLayout || layout == mEraserLayout) {
                param.leftMargin = mainModeSideMargin;
                param.rightMargin = mainModeSideMargin;
            }
            layout.setLayoutParams(param);
        }
    }


    /**
     * Sets width and equal left and right margins from the front-camera dimensions for the given
     * orientation.
     */
    private void updateFrontModeLayout(View layout, int orientation) {
        Resources res = getResources();
        int mainModeSideMargin_l = res.getDimensionPixelSize(R.dimen.main_front_mode_l_side_margin);
        int mainModeSideMargin_p = res.getDimensionPixelSize(R.dimen.main_front_mode_p_side_margin);
        int mainModeWidth_l = res.getDimensionPixelSize(R.dimen.main_front_mode_l_width);
        int mainModeWidth_p = res.getDimensionPixelSize(R.dimen.main_front_mode_p_width);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            param.width = mainModeWidth_p;
            param.leftMargin = mainModeSideMargin_p;
            param.rightMargin = mainModeSideMargin_p;
            layout.setLayoutParams(param);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            param.width = mainModeWidth_l;
            param.leftMargin = mainModeSideMargin_l;
            param.rightMargin = mainModeSideMargin_l;
            layout.setLayoutParams(param);
        }
    }

    private int mLastTTSFocusId = 0;

    @Override
    public void onContentChanged() {
        if (isTalkBackOn() && mLastTTSFocusId != 0) {
            requestAccessibilityFocus(findViewById(mLastTTSFocusId));
        }
        super.onContentChanged();
    }

    private Dialog mNotSefDialog = null;
    private AlertDialog.Builder mDialogBuilder = null;

    /**
     * Built once during setup and shown later by showNotSEFDialog. Either OK or cancel leaves the
     * activity, releasing the binding first.
     */
    private void initNotSEFDialog() {
        ArcLog.d(tag, "initNotSEFDialog (IN)");
        DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unbindService();
                finish();
            }
        };

        ArcLog.d(tag, "initNotSEFDialog (A)");
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                unbindService();
                finish();
            }
        };

        mDialogBuilder = new AlertDialog.Builder(this);
        mDialogBuilder.setTitle(R.string.app_name);
        mDialogBuilder.setMessage(R.string.main_not_sef_file);
        mDialogBuilder.setPositiveButton(R.string.text_ok, mOnClickListener);
        mDialogBuilder.setOnCancelListener(onCancelListener);
        mNotSefDialog = mDialogBuilder.create();
    }

    private void showNotSEFDialog() {
        if (mNotSefDialog != null) {
            mNotSefDialog.show();
        }
    }

    /**
     * Builds a fresh dialog on every call. Both OK and cancel unbind and finish, the same as the
     * not-SEF dialog.
     */
    private void showSEFNotSupportDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unbindService();
                finish();
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                unbindService();
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.main_sef_not_support);
        builder.setPositiveButton(R.string.text_ok, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Walks two superclasses up from the root view's class to find the declared getViewRootImpl
     * method, then asks that object for its accessibility-focused host, both through reflection.
     * Any failure, including a null mContentView before initLayout, is caught and logged, and the
     * result is null.
     */
    private View getAccessibilityFocusedHost() {
        View hostView = null;
        try {
            Method getViewRootImpl = mContentView.getClass().getSuperclass().getSuperclass().getDeclaredMethod("getViewRootImpl", (Class[]) null);
            getViewRootImpl.setAccessible(true);
            Object rootImpl = getViewRootImpl.invoke(mContentView, (Object[]) null);
            Method getAccessibilityFocusedHost = rootImpl.getClass().getDeclaredMethod("getAccessibilityFocusedHost", (Class[]) null);
            getAccessibilityFocusedHost.setAccessible(true);
            hostView = (View) getAccessibilityFocusedHost.invoke(rootImpl, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostView;
    }

    public void requestAccessibilityFocus(View v) {
        if (v != null) {
            try {
                // getMethod finds public methods, inherited ones included, so the lookup works on
                // any View subclass that exposes this method publicly. Exceptions are only logged.
                Method requestAccessibilityFocus = v.getClass().getMethod("requestAccessibilityFocus", (Class[]) null);
                requestAccessibilityFocus.setAccessible(true);
                requestAccessibilityFocus.invoke(v, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set in initLayout to the inflated layout's root; it is the starting point for the reflective
     * focus lookup.
     */
    private View mContentView;

    private boolean isTalkBackOn() {
        return MagicShotApplication.isTalkBackOn();
    }

    private long getExternalStorageFreeSpace() {
        // Free bytes on the primary external storage volume.
        return Environment.getExternalStorageDirectory().getFreeSpace();
    }

    /**
     * Clears every NFC push message, URI and callback for this activity, so holding the device to
     * another one does not share this screen.
     */
    private void disableNfcShareThisApp() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessage(null, this, this);
            nfcAdapter.setNdefPushMessageCallback(null, this, this);
            nfcAdapter.setBeamPushUris(null, this);
            nfcAdapter.setBeamPushUrisCallback(null, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }


    public final void onExternalStoragePermissionBlocked() {
        Log.i(tag, "[2016.02.17] (denied,and never ask again)");
        // Forces the flag on so the settings dialog appears even in an instance recreated from
        // saved state.
        setNeedShowStoragePermission(true);
        showStoragePermissionDialogIfNeeded();
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. OK opens this app's details page in
     * system settings, and the result comes back to onActivityResult; Cancel finishes the
     * activity.
     */
    private void showStoragePermissionDialogIfNeeded() {
        if (mNeedShowStoragePermissionDialog) {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", Main.this.getPackageName(), null);
                    intent.setData(uri);
                    Main.this.startActivityForResult(intent, REQUEST_CODE_STORAGE_PERMISSION);
                }
            };

            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    Main.this.finish();
                }
            };
            final String appName = Main.this.getString(R.string.app_name);
            final String permission = Main.this.getString(R.string.permission_popup);
            new AlertDialog.Builder(this)
                    .setMessage(appName + permission)
                    .setPositiveButton(R.string.text_ok, okListener)
                    .setNegativeButton(R.string.text_cancel, cancel)
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(tag, "[2016.02.17] main (onActivityResult)");
        // After a return from the settings page, access is checked again. If granted, setup
        // continues as on a direct grant; otherwise the dialog is offered again when the flag is
        // set.
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {

          final   int permissionStatus = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionAllowed();
            } else {
                showStoragePermissionDialogIfNeeded();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
