/*
 * Runs the eraser screen. After the base activity has decoded the burst, startMode starts a worker
 * thread that initialises PicClearEngine, feeds it preprocess data, NV21 frames and Exif data, and
 * reads back the marked image and object count. The worker then posts HANDLER_PROCESS_FINISH, and
 * onProcessImgFinish installs the object rectangles and bitmaps into ImageZoomView on the
 * handler's thread. Tapping a rectangle selects a moving object and marks the session as edited,
 * and Save writes the result on a second worker thread guarded by the one-permit mSaveLock.
 * Several exit paths end the activity, and onDestroy calls unInit, which waits for both that
 * permit and the init thread before releasing the engine.
 */
package com.arcsoft.magicshotstudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.magicshotstudio.activity.BaseActivity;
import com.arcsoft.magicshotstudio.jni.picclear.ArcPiClear;
import com.arcsoft.magicshotstudio.service.MagicShotApplication;
import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.common.DialogCallBack;
import com.arcsoft.magicshotstudio.ui.common.HelpView;
import com.arcsoft.magicshotstudio.ui.common.PopupToast;
import com.arcsoft.magicshotstudio.ui.common.ShareDialog;
import com.arcsoft.magicshotstudio.ui.common.TitleOutlineTextView;
import com.arcsoft.magicshotstudio.ui.common.WaitingProgressDialog;
import com.arcsoft.magicshotstudio.ui.picclear.PicClearEngine;
import com.arcsoft.magicshotstudio.ui.picclear.ProcessListener;
import com.arcsoft.magicshotstudio.ui.picclear.widgets.ArcRelativeLayout;
import com.arcsoft.magicshotstudio.ui.picclear.widgets.ImageZoomView;
import com.arcsoft.magicshotstudio.ui.picclear.zoom.ArcAspectQuotient;
import com.arcsoft.magicshotstudio.ui.picclear.zoom.ArcTouchListener;
import com.arcsoft.magicshotstudio.ui.picclear.zoom.ArcZoomControl;
import com.arcsoft.magicshotstudio.ui.picclear.zoom.EdgeView;
import com.arcsoft.magicshotstudio.ui.picclear.zoom.ZoomState;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcHoverPopupWindow;
import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.HoverUtils;
import com.arcsoft.magicshotstudio.utils.MSize;
import com.arcsoft.magicshotstudio.utils.MYToast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Registered with the engine through setProcessListener(this) in startMode, so getProcessResult
 * and onProcessImgFinish are the ProcessListener callbacks; in the code shown, getProcessResult
 * runs on the init worker thread and onProcessImgFinish on the handler's thread.
 */
public class Eraser extends BaseActivity implements ProcessListener{
    
    //Handler消息
    public static final int HANDLER_DELETE = 1;
    /**
     * Message ids dispatched in handleMessage share one switch with the base-class ids such as
     * MESSAGE_FINISH_DECODE, and Java rejects duplicate constant case labels, so any new id must
     * differ from all of them.
     */
    public static final int HANDLER_FINISH = 9;
    public static final int HANDLER_IMAGEACTION = 2;
    public static final int HANDLER_INVATER = 7;
    public static final int HANDLER_PROCESS_FINISH = 14;
    public static final int HANDLER_PROGRESS_INDEX = 6;
    public static final int HANDLER_SDCARD_CHANGED = 10;
    public static final int HANDLER_SPEN_FINISH = 11;
    public static final int HIDE_DESCRIPTION = 3;
    /**
     * Milliseconds a hint stays visible: showDescriptionMessage posts HIDE_DESCRIPTION and
     * showMessageIsManualSucceed posts HIDE_MANUALFAILTEXTLAYOUT with this delay.
     */
    private static final int HIDE_DESCRIPTION_DELAY_TIME = 5000;
    public static final int HIDE_MANUALFAILTEXTLAYOUT = 4;
    public static final int HIDE_PROGRESS_BAR = 5;
    
    /**
     * Passed to the engine as photoNum in startMode, independent of mBitmapCount, which drives
     * mSelectIndexes instead.
     */
    private final static int MIN_PHOTO_NUM = 5;
    //当前类的标识
    private final static String tag = Eraser.class.getSimpleName();

    //ActionBar相关控件
    private RelativeLayout mActionbarLayout;
    private RelativeLayout mBackArrowLayout;
    private ImageView mBackImageView;
    private RelativeLayout mBackLayout;
    private RelativeLayout mDefaultActionBar;
    private ImageView mEditImageView;
    private ImageView mMenuImageView;
    private RelativeLayout mMenuLayout;
    private ArcTouchListener mPinchZoomListener;
    private WaitingProgressDialog mProgressDialog;
    private ImageView mSaveImageView;
    private RelativeLayout mSaveLayout;
    private TitleOutlineTextView mTitleTextView;
    private PopupToast mToastInstance;
    private ArcZoomControl mZoomControl;

    //智能开关参数设置（处理完成后是否保存原始图片）
    private boolean mKeepSrcFiles = true;
    //是否关闭Activity
    private boolean mIsActivityFinished = false;
    //屏幕密度
    public float mScreenDensity = 0.0f;
    
    //照片的有效数和使用的照片数
    private int mMaskNum = 0;
    private int mPhotoNum = 0;
    private int[] mSelectIndexes = null;
    private ArrayList<String> mFileList = null;

    //应用模式和类对象
    private int mMode = ArcPiClear.ARCPICLEAR_MANUAL_MODE;
    private PicClearEngine mPicClearEngine = new PicClearEngine();

    //实际照片大小
    private MSize mRealImageSize = VALUE_5M_SIZE;
    //prepeocess后的照片大小
    private MSize mMarkImageSize = VALUE_VGA_SIZE;
    
    //共享参数设置
    private SharedPreferences mSharedPref;
    private SharedPreferences.Editor mEditor;
    
    //按下保存时设置为true
    private boolean mIsSavaButtonPressed = false;
    //照片处理完成的标志
    private boolean mProcessFinished = false;
    //关键类ImageZoomView的实例对象
    private ImageZoomView mImageView = null;
    
    private Bitmap mMaskBitmap = null;
    private Bitmap mNoMaskBitmap = null;
    
    //屏幕宽高
    private int mScreenWidthInitActivity = 0;
    private int mScreenHeightInitAcitivy = 0;
    
    //横屏标志位
    private boolean mIsLandScape = false;
    
    //处理时间测试
    private long mCostTimeTotal = 0;
    private long mProgressTime = 0;
    
    //是否需要重新获取无mark图片的标志
    private boolean mNoMaskBitmapNeedUpdate = true;
    //分享对话框
    private ShareDialog mShareDialog = null;
    //标记是否为保存按钮还是分享按钮内容
    private boolean mbIsSaveBtnOn = true;
    //主线程Handler
    private Handler mHandler = null;
    //帮助提示
    private HelpView mHelpView = null;
    private View mContentView = null;
    
    //标示是否首张图片已经完成了显示
    private boolean mIsFirstImageSetDone = false;
    //缓存的进度值
    private int mProgressNum = 0;
    
    private EdgeView mEdgeView = null;
    
    /**
     * One-permit semaphore: saveResult acquires it on the calling thread just before starting the
     * save thread, which releases it at the end, and unInit acquires it so engine teardown waits
     * for a running save.
     */
    private Semaphore mSaveLock = null;
    
    //singleTapUpCallback的响应方法
    private ArcTouchListener.MySingleTapUpCallback mMySingleTapUpCallback = new ArcTouchListener.MySingleTapUpCallback() {
        
        //单点触屏实现的方法
        @Override
        public void singleTapUp(int x, int y) {
            // Operations are disabled for the hit test and selection, so handlers gated on
            // mOperateEnable ignore input meanwhile; maskRectTap treats any negative index from
            // getRectChoosed as a miss and toggles the action bar instead.
            if (mOperateEnable) {
                hidePopupToast();
                setOperateEnable(false);
                int index = mImageView.getRectChoosed(x, y);
                maskRectTap(index);
                setOperateEnable(true);
            }
        }
        
        //双点触屏实现的方法
        @Override
        public void doubleTapUp(MotionEvent e) {
            hidePopupToast();
        };
    };
    
    //引擎初始化线程
    private Thread mInitEngineThread = null;
    //描述框的布局
    private ArcRelativeLayout mTapFaceView = null;
    //描述框布局中TextView的实例对象
    private TextView mTapFaceTextView = null;
    //提示选中屏幕中某个色块的布局
    private ArcRelativeLayout mManualFailTextLayout = null;
    
    private ImageView mBackArrowImageView = null;
    private TextView mSaveTextView = null;
    private TextView mBackTextView = null;
    private TextView mMenuTextView = null;
    private View mSaveLayoutGap3 = null;
    private View mBackLayoutGap3 = null;
    private View mMenuLayoutGap3 = null;
    //判断动作屏蔽
    private boolean mIsTouchLocked = false;
    private int mCurTouchedId = 0;
    
    //重写touch监听
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consume = false;
            // While one view is held down, events on every other view return true and are
            // swallowed, so two buttons cannot act at once. ACTION_DOWN takes the lock and
            // disables operations, and ACTION_UP or ACTION_CANCEL on the holding view releases
            // both. The holding view gets false, so its own click and long-click handlers still
            // run after the up event has re-enabled operations.
            if (mIsTouchLocked && mCurTouchedId != v.getId()) {
                consume = true;
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mIsTouchLocked = true;
                    mCurTouchedId = v.getId();
                    setOperateEnable(!mIsTouchLocked);
                    switch (v.getId()) {
                        default:
                            break;
                    }
                }
                if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    mIsTouchLocked = false;
                    mCurTouchedId = 0;
                    setOperateEnable(!mIsTouchLocked ? true : false);
                }
            }
            return consume;
        }
    };
    
    //重写OnClickListener监听
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArcLog.d(tag, "onClick in ");
            // Clicks are dropped while operations are disabled, for example during a tap hit test,
            // after an exit has begun, or while another button is held.
            if (!mOperateEnable) {
                return;
            }
            switch (v.getId()) {
                case R.id.save_layout:
                    hidePopupToast();
                    ArcLog.d(tag, "press save button");
                    //若入口不为图库，则保存并退出；否则保存或分享
                    if (!mFromGallery) {
                        // Outside the gallery entry, Save ends the screen: saveResult starts the
                        // background write, operations are locked so no other control fires, and
                        // exitActivity is called without waiting for the save thread.
                        saveResult();
                        hidePopupToast();
                        setOperateEnable(false);
                        mMagicShotService.setExitMode(false);
                        exitActivity();
                        getHandler().obtainMessage(MSG_SHOW_SAVE_TOAST).sendToTarget();
                    } else {
                        // From the gallery, the first press saves and flips the button to Share,
                        // and a later press shares mSavePath, creating a ShareDialog if none
                        // exists. Tapping an object calls changeSaveBtnState(true), so a further
                        // edit turns the button back into Save.
                        if (mbIsSaveBtnOn) {
                            saveResult();
                            changeSaveBtnState(false);
                            getHandler().obtainMessage(MSG_SHOW_SAVE_TOAST).sendToTarget();
                        } else {
                            if (mShareDialog != null) {
                                mShareDialog.shareFile(mSavePath);
                            } else {
                                mShareDialog = new ShareDialog(Eraser.this);
                                mShareDialog.shareFile(mSavePath);
                            }
                        }
                    }
                    
                    break;
                case R.id.cancel_layout:
                    hidePopupToast();
                    ArcLog.d(tag, "press cancel button");
                    // The exit dialog is offered only when there is an unsaved edit, meaning the
                    // button still reads Save and mIsUserEdit is set; otherwise the activity
                    // reports its result and finishes directly.
                    if (mbIsSaveBtnOn && mExitDialog != null && mIsUserEdit) {
                        mExitDialog.show();
                    } else {
                        hidePopupToast();
                        setOperateEnable(false);
                        setActivityResult();
                        mMagicShotService.setExitMode(false);
                        finish();
                    }
                    break;
                case R.id.back_arrow_Layout:
                    hidePopupToast();
                    // Exit mode is set to true before the dialog may appear; the dialog's neutral
                    // button sets it back to false when the user stays.
                    mMagicShotService.setExitMode(true);
                    if (mbIsSaveBtnOn && mIsUserEdit) {
                        mExitDialog.show();
                    } else {
                        finish();
                    }
                    break;
                default:
                    break;
            }
            ArcLog.d(tag, "onClick out ");
        }
    };
    
    //mUIinited标志位
    private boolean mUIinited = false;
    
    //活动使能标志位
    private volatile boolean mOperateEnable = true;
    //对话框的响应事件
    DialogCallBack.OnCallBackListener mOnExitDialogClickListener = new DialogCallBack.OnCallBackListener() {
        //对话框点击响应事件
        @Override
        public void onClick(int id) {
            switch (id) {
                // Neutral keeps the user on the screen and resets the exit mode that the back
                // arrow may have set.
                case DialogInterface.BUTTON_NEUTRAL:
                    if (null != mExitDialog) {
                        mExitDialog.dismiss();
                    }
                    mMagicShotService.setExitMode(false);
                    break;
                
                // Negative discards the edit: setActivityResult reports RESULT_CANCELED unless an
                // earlier home-key or dialog save set mIsSavaButtonPressed.
                case DialogInterface.BUTTON_NEGATIVE:
                    if (null != mExitDialog) {
                        mExitDialog.dismiss();
                    }
                    setOperateEnable(false);
                    setActivityResult();
                    finish();
                    break;
                
                // Positive goes through saveResultFile, which sets mIsSavaButtonPressed before
                // saving, so the posted HANDLER_IMAGEACTION reports RESULT_OK with the path.
                case DialogInterface.BUTTON_POSITIVE:
                    if (null != mExitDialog) {
                        mExitDialog.dismiss();
                    }
                    setOperateEnable(false);
                    saveResultFile();
                    getHandler().obtainMessage(MSG_SHOW_SAVE_TOAST).sendToTarget();
                    break;
                default:
                    break;
            }
        }
    };
    
    //线程保存
    private Thread mSaveThread = null;
    private TranslateAnimation mShowTranslateAnimation = null;
    private TranslateAnimation mHideTranslateAnimation = null;
    
    //搬动对象的区域数组
    private Rect[] mMaskRectArray = null;
    //搬动对象bitmap的数组
    private Bitmap[] mMovingObjBitmapArray = null;
    //长按监听事件
    View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        
        //调用方法
        @Override
        public boolean onLongClick(View v) {
            // popUpToast always returns true, so the long press is consumed and no click follows
            // it.
            return popUpToast(v);
        }
    };
    
    /**
     * Reused holder that carries the engine's real image size into the image view in
     * onProcessImgFinish.
     */
    private MSize mMSize = new MSize();
    private ZoomState mState = null;
    //缩放平移相关参数
    private int m_OffsetX = 0;
    private int m_OffsetY = 0;
    private float m_ScaleX = 1.0f;
    private float m_ScaleY = 1.0f;
    /**
     * mRectSrc is the visible part of the mask bitmap, and mRectDst is where that part lands
     * inside the view after clipping; both are recomputed by each updateZoomState call.
     */
    private Rect mRectSrc = new Rect();
    private Rect mRectDst = new Rect();
    private Rect mFitInBitmapRect = null;
    private int bitmapDrawWidth = 0;
    private int bitmapDrawHeight = 0;
    SdcardStateChanageReceiver mSDCardStateReceiver = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("MagicShotApplication", tag + " onCreate1");
        //调用父类的onCreate方法
        super.onCreate(savedInstanceState);
        Log.e("MagicShotApplication", tag + " onCreate2");
        
        // The handler is captured before any worker thread starts, because the engine's progress
        // handler and the init thread both post to mHandler.
        mHandler = getHandler();
        // Created here with one permit, so it exists before saveResult or unInit can run.
        mSaveLock = new Semaphore(1);
    }

    /**
     * Deletes files at the root of external storage whose names end in .NV21 or .RGB16, using
     * MyFileFilter for the match.
     */
    private void deleteOldDumpData() {
        //遍历外部存储根目录下的.NV21,.RGB16格式的文件，再一一删除
        MyFileFilter nv21Filter = new MyFileFilter(".NV21");
        MyFileFilter rgbFilter = new MyFileFilter(".RGB16");
        
        File file = Environment.getExternalStorageDirectory();
        String sdcard = file.getPath() + File.separator;

        // File.list returns null when the root is not a readable directory, which is why both
        // arrays are checked before the loops.
        String[] nv21FileList = file.list(nv21Filter);
        String[] rgbFileList = file.list(rgbFilter);
        
        if (nv21FileList != null) {
            for (int i = 0; i < nv21FileList.length; i++) {
                if (new File(sdcard + nv21FileList[i]).exists()) {
                    new File(sdcard + nv21FileList[i]).delete();
                }
            }
        }
        if (rgbFileList != null) {
            for (int i = 0; i < rgbFileList.length; i++) {
                if (new File(sdcard + rgbFileList[i]).exists()) {
                    new File(sdcard + rgbFileList[i]).delete();
                }
            }
        }
    }
    
    @Override
    protected int startMode() {
        // A non-zero code from the base class means the intent data could not be read; the
        // activity finishes and the code is passed back unchanged.
        int res = super.startMode();
        if (res != 0) {
            Log.e(tag, "Can not get the correct infomation from intent.");
            finish();
            return res;
        }
        //进度处理时间
        mProgressTime = System.currentTimeMillis();
        mCostTimeTotal = System.currentTimeMillis();
        
        mRealImageSize.width = mSrcImageSize[0];
        mRealImageSize.height = mSrcImageSize[1];
        mPhotoNum = MIN_PHOTO_NUM;
        mProcessFinished = false;
        //设置监听事件
        mPicClearEngine.setProcessListener(this);
        
        //照片选择
        mSelectIndexes = ArcUtils.extractArrayList(mBitmapCount, mBitmapCount);
        //设置进度的handler
        mPicClearEngine.getArcPiClear().ArcPiClear_SetProgressHandler(mHandler);
        //起线程去初始化引擎
        startEngineThread(mPhotoNum, mMode, mRealImageSize, mMarkImageSize);
        
        synchronized (LOCK_OBJ2) {
            mContentView = LayoutInflater.from(this).inflate(R.layout.eraser_main, null);
            setContentView(mContentView);
            mActionbarLayout = (RelativeLayout) findViewById(R.id.actionbar_Relativelayout);
            mTitleTextView = (TitleOutlineTextView) mActionbarLayout.findViewById(R.id.common_headbar_title_textview);
            mTitleTextView.setText(R.string.eraser);
            
            findViewById(R.id.best_photo_besticon_layout).setVisibility(View.GONE);
           
            findViewById(R.id.setting_3_line).setVisibility(View.GONE);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mScreenDensity = getResources().getDisplayMetrics().density;
            //更新横竖屏
            mScreenWidthInitActivity = dm.widthPixels;
            mScreenHeightInitAcitivy = dm.heightPixels;
            // A square screen counts as portrait, because only width strictly greater than height
            // sets landscape.
            if (mScreenWidthInitActivity > mScreenHeightInitAcitivy) {
                mIsLandScape = true;
            } else {
                mIsLandScape = false;
            }
            //获得共享参数
            mSharedPref = getSharedPreferences("MAGICSHOT_SPF_Key", Context.MODE_PRIVATE);
            mEditor = mSharedPref.edit();
            //初试UI
            initUI();
            initAnimation();
            inflateHorizontalProgressingView();
            // Without a save path, the zoom view is never wired and no progress dialog is shown;
            // the image view is only hidden.
            if (null != mSavePath) {
                initZoomView();
                //显示加载进度条
                showProgressDialog();
            } else {
                //未获得保存路径，不可继续
                ArcLog.e(tag, "SrcImage input is not correct");
                if (null != mImageView) {
                    mImageView.setVisibility(View.GONE);
                }
            }
        }
        return res;
    }
    
    public MagicShotService getMagicShotService() {
        return mMagicShotService;
    }
    
    @Override
    protected void onStart() {
        initSDCardActionReceiver();
        super.onStart();
    }
    
    /**
     * Connects the image view, edge view, zoom control and pinch listener so pinch and pan
     * gestures update one shared ZoomState. The aspect quotient must be handed to the control
     * before resetZoomState so the first zoom is computed for this image.
     */
    private void initZoomView() {
        mImageView = (ImageZoomView) findViewById(R.id.imageview);
        mImageView.setOriginalImageSize(mRealImageSize);
        mEdgeView = (EdgeView) findViewById(R.id.edgeview);
        mZoomControl = new ArcZoomControl(this);
        mPinchZoomListener = new ArcTouchListener(this);
        mPinchZoomListener.setZoomControl(mZoomControl);
        mPinchZoomListener.setMySingleTapUpCallback(mMySingleTapUpCallback);

        mState = mZoomControl.getZoomState();
        mImageView.setZoomState(mState);
        mImageView.setEdgeView(mEdgeView);
        mZoomControl.setAspectQuotient(mImageView.getAspectQuotient());
        //重置ZoomState，包含partX,panY,zoom,notifyObservers()
        resetZoomState();
        mImageView.setOnTouchListener(mPinchZoomListener);
        // The three drawables are the focus frame and the minus and plus markers that initRect
        // draws on object rectangles; the rectangles are drawn with the capture orientation
        // applied.
        mImageView.initRect(this,
                R.drawable.magic_photo_focus_02,
                R.drawable.magic_shot_eraser_minus,
                R.drawable.magic_shot_eraser_plus);
        mImageView.setDrawFaceRect(true);
        mImageView.setFaceRectRotateDegree(mOrientation);
        
        // When the service instance is not ready yet, the first image stays hidden and the flag
        // stays false, so onActivityServiceConnected can retry setFirstImage later.
        if (null != MagicShotService.getSingleInstance()) {
            setFirstImage();
        } else {
            // 置首张图标志位，未完成显示
            mIsFirstImageSetDone = false;
            // 隐藏首张图
            hideFirstImage();
        }
    }
    
    // show first image in mImageView
    private void setFirstImage() {
        // The first bitmap is shown only for a gallery entry that already has one; in every other
        // case the view is hidden. Either way the done flag is set, so the retry in
        // onActivityServiceConnected runs at most once after this succeeds.
        if (MagicShotService.getSingleInstance().isStartFromGallery()) {
            //若第一张位图存在，则显示它
            if ((null != MagicShotService.getSingleInstance().getFirstBitmap())
                    && null != mImageView) {
                mImageView.setImage(
                        MagicShotService.getSingleInstance().getFirstBitmap());
            } else {
                //否则，隐藏第一张图片
                hideFirstImage();
            }
        } else {
            //隐藏第一张图片
            hideFirstImage();
        }
        mIsFirstImageSetDone = true;
    }

    @Override
    protected void onActivityServiceConnected() {
        super.onActivityServiceConnected();
        //若当前首张未完成显示，则尝试显示
        if (!mIsFirstImageSetDone) {
            setFirstImage();
        }
    }
    
    // hide the image view
    public void hideFirstImage() {
        //若当前图片视图不为空，则隐藏它
        if (null != mImageView) {
            mImageView.setVisibility(View.GONE);
        }
    }
    //重置ZoomState，包含partX，panY，zoom，并通知观察者
    private void resetZoomState() {
        // Pan 0.5/0.5 centres the image and zoom 1 fits it to the view; notifyObservers tells the
        // state's observers to redraw.
        mZoomControl.getZoomState().setPanX(0.5f);
        mZoomControl.getZoomState().setPanY(0.5f);
        mZoomControl.getZoomState().setZoom(1f);
        mZoomControl.getZoomState().notifyObservers();
    }
    private void maskRectTap(int index) {//切换矩形框
        // A hit selects that object in the view, turns the button back to Save and records the
        // edit so exits will ask first; a miss only shows or hides the action bar.
        if (index >= 0) {
            mImageView.setCurMovingObjIndex(index);
            changeSaveBtnState(true);
            setUserEditFlag();
        } else {
            switchActionBar();
        }
    }
    
    private void updateNoMarkImage() {//更新无mark图片
        
        // The decoded bitmap has the mark size and is rotated inside updateAutoModeBitmap; the
        // flag then stays false, so the engine is asked only once.
        if (mNoMaskBitmapNeedUpdate) {
            byte[] noMarkImageBytes = mPicClearEngine.getNoMarkImage();
            Bitmap noMaskBitmap = ArcUtils.decodeBitmapFromArray(noMarkImageBytes, mMarkImageSize.width, mMarkImageSize.height);
            updateAutoModeBitmap(null, noMaskBitmap);
            mNoMaskBitmapNeedUpdate = false;
        }
    }
    
    public void updateAutoModeBitmap(Bitmap maskBitmap, Bitmap noMaskBitmap) {
        ArcLog.e(tag, "updateAutoModeBitmap() in");
        // Each non-null input is rotated by mOrientation into RGB_565 before it replaces the
        // field. The old bitmap is recycled only when rotateBitmap returned a different object, so
        // if it hands back the stored instance, the bitmap in use is not recycled. A null input
        // leaves its field unchanged, so getProcessResult, which passes null for the no-mask
        // image, replaces only mMaskBitmap.
        if (noMaskBitmap != null) {
            Bitmap tmp = ArcUtils.rotateBitmap(noMaskBitmap, mOrientation, Bitmap.Config.RGB_565);
            if (tmp != mNoMaskBitmap) {
                if (mNoMaskBitmap != null && !mNoMaskBitmap.isRecycled()) {
                    mNoMaskBitmap.recycle();
                    mNoMaskBitmap = null;
                }
            }
            mNoMaskBitmap = tmp;
        }
        if (maskBitmap != null) {
            Bitmap tmp = ArcUtils.rotateBitmap(maskBitmap, mOrientation, Bitmap.Config.RGB_565);
            if (tmp != mMaskBitmap) {
                if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
                    mMaskBitmap.recycle();
                    mMaskBitmap = null;
                }
            }
            mMaskBitmap = tmp;
        }
        
        ArcLog.e(tag, "updateAutoModeBitmap() out");
    }
    /**
     * 设置主页面图片，目前始终显示mark效果图片，index仅用于日志
     * @param index
     */
    public void setImageIndex(int index) {
        ArcLog.e(tag, "setImageIndex = " + index);
        switch (2) {
            case 1:
                if (mNoMaskBitmap != null && !mNoMaskBitmap.isRecycled()) {
                    mImageView.setImage(mNoMaskBitmap);
                }
                break;
            case 2:
                if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
                    mImageView.setImage(mMaskBitmap);
                }
                break;
            default:
                break;
        }
    }
	
    //引擎的启动
    private void startEngineThread(final int photoNum, final int mode, final MSize realImageSize, final MSize markImageSize) {
        // Joining any previous init thread first keeps at most one engine initialisation running
        // at a time.
        if (mInitEngineThread != null) {
            try {
                mInitEngineThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mInitEngineThread = null;
        }
        mInitEngineThread = new Thread() {
            /*
             * 本函数是独立线程的程序入口。
             * 流程：
             * 1.初始化引擎
             * 2.设置预处理参数
             * 3.设置输入照片和Exif信息
             * 4.获取结果并通知主线程
             */
            @Override
            public void run() {
                // Order matters here: the engine is created with the photo count, mode and both
                // sizes before it receives preprocess data, the selected NV21 frames and the Exif
                // buffer, and only then can results be read.
                mPicClearEngine.initPiclearEngine(photoNum, mode, realImageSize,
                        markImageSize);
                mPicClearEngine.setPreprocessorData(mPreDataAddress, mPreDataSize);
                mPicClearEngine.set_NV21(mBitmapAddress, mSelectIndexes, mSelectIndexes.length);
                mPicClearEngine.setExifInfo(mNativeExifJPGBuff, mNativeExifJPGBuffSize);
                
                // getProcessResult runs on this worker, so the engine calls and the bitmap
                // rotation stay off the UI thread.
                getProcessResult();
                synchronized (APP_Constant.LOCK_OBJ2) {
                    // The completion message is sent while holding APP_Constant.LOCK_OBJ2, and the
                    // handler then runs onProcessImgFinish on its own thread.
                    mHandler.sendEmptyMessage(HANDLER_PROCESS_FINISH);
                }
            }
        };
        mInitEngineThread.start();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Eraser对于默认ActionBar的处理
     */
    public void initDefaultActionbarUI() {
        // A fresh ShareDialog is created on every call, replacing any earlier instance.
        mShareDialog = new ShareDialog(this);

        mDefaultActionBar = (RelativeLayout) findViewById(R.id.common_headbar_layout);
        
        mSaveLayout = (RelativeLayout) findViewById(R.id.save_layout);
        mBackLayout = (RelativeLayout) findViewById(R.id.cancel_layout);
        HoverUtils.setHovering(this, mBackLayout);
        HoverUtils.setHovering(
                this, mSaveLayout);
        mMenuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
          
        mBackArrowLayout = (RelativeLayout) findViewById(R.id.back_arrow_Layout);
        
        mBackArrowLayout.setContentDescription(getString(R.string.eraser));
        // Outside the gallery entry the back-arrow area loses its background, and below its image
        // is hidden and its listeners are removed.
        if (!MagicShotService.getSingleInstance().isStartFromGallery()) {
            mBackArrowLayout.setBackground(null);
        }
        mEditImageView = (ImageView) findViewById(R.id.edit_imageview);
        
        mSaveImageView = (ImageView) findViewById(R.id.ImageView_save);
        mBackImageView = (ImageView) findViewById(R.id.ImageView_cancel);
        mMenuImageView = (ImageView) findViewById(R.id.ImageView_menu);
        mBackArrowImageView = (ImageView) findViewById(R.id.ImageView_back_arrow_view);
        
        mSaveTextView = (TextView) findViewById(R.id.textview_save);
        mBackTextView = (TextView) findViewById(R.id.textview_back);
        mMenuTextView = (TextView) findViewById(R.id.textview_menu);
        mSaveLayoutGap3 = findViewById(R.id.save_layout_gap_3);
        mBackLayoutGap3 = findViewById(R.id.back_layout_gap_3);
        mMenuLayoutGap3 = findViewById(R.id.menu_layout_gap_3);
        
        if (mSaveLayout != null) {
            mSaveLayout.setOnClickListener(mOnClickListener);
            mSaveLayout.setLongClickable(true);
            mSaveLayout.setOnLongClickListener(mOnLongClickListener);
            mSaveLayout.setOnTouchListener(mTouchListener);
        }
        if (mBackLayout != null) {
            mBackLayout.setOnClickListener(mOnClickListener);
            mBackLayout.setOnLongClickListener(mOnLongClickListener);
            mBackLayout.setOnTouchListener(mTouchListener);
        }
        if (mMenuLayout != null) {
            mMenuLayout.setOnClickListener(mOnClickListener);
            mMenuLayout.setOnLongClickListener(mOnLongClickListener);
            mMenuLayout.setOnTouchListener(mTouchListener);
        }
        if (mBackArrowLayout != null) {
            mBackArrowLayout.setOnClickListener(mOnClickListener);
            mBackArrowLayout.setOnTouchListener(mTouchListener);
        }
        
        if (mFromGallery) {
            mBackArrowImageView.setVisibility(View.VISIBLE);
        } else {
            mBackArrowImageView.setVisibility(View.GONE);
            if (mBackArrowLayout != null) {
                mBackArrowLayout.setOnClickListener(null);
                mBackArrowLayout.setOnLongClickListener(null);
                mBackArrowLayout.setOnTouchListener(null);
            }
            
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mTitleTextView.getLayoutParams();
            float density = getResources().getDisplayMetrics().density;
            // Converts 14 dp to pixels with rounding. At density 3.0, 14 × 3.0 + 0.5 = 42.5, which
            // truncates to 42; at 2.625 it gives 37.25, which truncates to 37.
            param.leftMargin = (int) ((14) * density + 0.5);
            mTitleTextView.setLayoutParams(param);
        }
        
        updateGapValue(mIsLandScape);
    }

    private void updateGapValue(boolean landScape) {
        // initDefaultActionbarUI runs inside initUI before mUIinited is set, so the call made
        // there returns at this check.
        if (!mUIinited) {
            return;
        }
        if (landScape) {
        }
    }
    
    @Override
    public void cancelDelDailog() {
        super.cancelDelDailog();
        // Re-enables the buttons the base dialog flow had disabled.
        setOperateEnable(true);
    }    
    
    //按动保存是需要改动的Button
    public void changeSaveBtnState(boolean state) {
        // true shows the Save icon, text and content description, and false shows Share. Both
        // views must exist for the icon and text to change, but mbIsSaveBtnOn is updated in every
        // case.
        if (mSaveImageView != null && mSaveTextView != null) {
            mSaveImageView.setImageResource(state ? R.drawable.action_bar_icon_save:R.drawable.action_bar_icon_share);
            mSaveTextView.setText(state ? R.string.text_save : R.string.text_share_via);
        }
        if (mSaveLayout != null) {
            String description = getResources().getString(state? R.string.text_save: R.string.text_share_via);
            mSaveLayout.setContentDescription(description);
        }
        
        mbIsSaveBtnOn = state;
    }

    private void initUI() {
        //初始化UI
        //获得描述框的layout
        mTapFaceView = (ArcRelativeLayout) findViewById(R.id.description_piclear);
        //获得描述框TextView实例对象
        mTapFaceTextView = (TextView) findViewById(R.id.text_view_description_piclear);
        //获得选中屏幕中某色块的layout
        mManualFailTextLayout = (ArcRelativeLayout) findViewById(R.id.manual_fail_text_layout);
        
        initDefaultActionbarUI();
        
        DialogCallBack dialogCallBack = new DialogCallBack(
                mOnExitDialogClickListener);
        mExitDialog.setBtnOnClick(dialogCallBack);
        
        // Marks the action bar as built; onDestroy clears it again.
        mUIinited = true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    public void setOperateEnable(boolean operateEnable) {
        mOperateEnable = operateEnable;
    }
    
    public boolean getOperateEnable() {
        return mOperateEnable;
    }
    
    /**
     * Sets the pressed flag before saving so the result carries the path. The zero-delay message
     * runs setActivityResult on a later handler turn, after exitActivity has been called.
     */
    private void saveResultFile() {
        ArcLog.e(tag, "saveResultFile function in");
        mIsSavaButtonPressed = true;
        saveResult();
        mHandler.sendEmptyMessageDelayed(HANDLER_IMAGEACTION, 0);
        exitActivity();
        ArcLog.e(tag, "saveResultFile function out");
    }
    
    /**
     * Returns at once when processing has not finished, clearing the pressed flag so no path is
     * reported. Otherwise it joins the previous save thread, refreshes mSavePath through
     * getSavePath, and starts a new thread that writes the file.
     */
    private void saveResult() {
        ArcLog.e(tag, "saveResultFile_EX function in");
        //等待照片处理完成才能保存
        if (!mProcessFinished) {
            ArcLog.e(tag, "saveResultFile_EX piclear engine process not finished...");
            // Nothing is saved, so the result must not report a saved path.
            mIsSavaButtonPressed = false;
            return;
        }
        
        if (mSaveThread != null) {
            try {
                mSaveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mSaveThread = null;
        }
        //生成保存路径（可能保存在外置存储中）
        mSavePath = getSavePath();
        mSaveThread = new Thread() {
            @Override
            public void run() {
                ArcLog.e(tag, "saveResult() mSaveThread start");
                
                //创建新文件
                ArcUtils.createFile(mSavePath);
                
                //保存前先检测(当前手机是否已经有重名文件)到有则删除
                ArcUtils.deleteFileIfAlreadyExist(Eraser.this, mSavePath);

                // The object indices chosen by taps are read from the image view on this worker
                // thread, and the engine writes the output file for that selection.
                int[] selectIndexes = mImageView.getMoveObjIndexArray();
                mPicClearEngine.ArcPiClear_SaveImage(mSavePath, selectIndexes);

                ArcLog.e(tag, "ArcPiClear saveImage is " + mSavePath);
                //刷新磁盘，使本地图像显示出来
                ArcUtils.refreshDBRecords(Eraser.this, mSavePath, MAGICSHOT_FILE_TYPE.FILE_ERASER, mOrientation);
                ArrayList<String> savePathArrayList = new ArrayList<String>();
                savePathArrayList.add(mSavePath);
                setSavePathArrayList(savePathArrayList);
                //删除源文件（若不需要）
                if (!mKeepSrcFiles) {
                    long costTime = System.currentTimeMillis();
                    ArcUtils.deleteSourceFile(Eraser.this, mFileList);
                    ArcLog.e(tag, "ArcPiClear_deleteSourceFile is " + (System.currentTimeMillis() - costTime));
                    mFileList = null;
                }
                // The permit is released only after the file, the media records and any source
                // deletion are done, so unInit's acquire waits for all of them.
                mSaveLock.release();
                ArcLog.e(tag, "saveResult() mSaveThread end");
            }
        };
        // The previous save thread was joined above, so the permit is normally free; taking it
        // before start() closes the gap in which unInit could tear the engine down under a
        // starting save.
        mSaveLock.acquireUninterruptibly();
        mSaveThread.start();
        ArcLog.e(tag, "saveResultFile_EX function out");
    }
    
    @Override
    public void handleMessage(Message msg) {
        // The base class handles the message first, and its ids appear below as well, for example
        // MESSAGE_START_DECODE.
        super.handleMessage(msg);
        ArcLog.e(tag, "handleMessage...." + msg.what);
        long costTime = 0;

        switch (msg.what) {
            case HANDLER_DELETE:
                // Deletes the source files only when mKeepSrcFiles is false; here mFileList is not
                // cleared afterwards.
                if (!mKeepSrcFiles) {
                    costTime = System.currentTimeMillis();
                    ArcUtils.deleteSourceFile(this, mFileList);
                    ArcLog.e(tag, "ArcPiClear_deleteSourceFile is " + (System.currentTimeMillis() - costTime));
                }
                break;
            
            case HANDLER_IMAGEACTION:
                // Posted by saveResultFile: hides the progress dialog, which can also open the
                // first-run help view, then reports the result.
                hideProgressDialog();
                setActivityResult();
                break;
            
            case HANDLER_SPEN_FINISH:
                // After finishing, control falls through to hide the description box as well.
                finish();
                // falls through
            case HIDE_DESCRIPTION:
                hide_description();
                break;
            
            case HIDE_MANUALFAILTEXTLAYOUT:
                hide_ManualFailTextLayout();
                break;
            
            //消除进度条，界面改为自动处理界面，并且更新底部区域和图片
            case HIDE_PROGRESS_BAR:
                // Delayed path from onProcessImgFinish: the action bar and image are shown only
                // outside the gallery entry.
                hideProgressDialog();
                if (!mMagicShotService.isStartFromGallery()) {
                    //show the default actionbar
                    mDefaultActionBar.setVisibility(View.VISIBLE);
                    //将最中央的可移动图层显示出来
                    mImageView.setVisibility(View.VISIBLE);
                }
                break;
            case HANDLER_PROGRESS_INDEX:
                //read mRetProcess value
                if (mProgressDialog != null) {
                    // Engine progress is mapped into the band after decoding. If decoding left
                    // mProgressNum at 30 and PROGRESS_MAX_FOR_PROCESSING were 70, an engine index
                    // of 50 gives 30 + 50 × 70 / 100 = 65. With mProgressNum at 0, the raw index
                    // is shown unchanged.
                    int index = mPicClearEngine.getArcPiClear().ArcPiClear_GetProgressIndex();
                    if (mProgressNum != 0) {
                        index = mProgressNum + index * PROGRESS_MAX_FOR_PROCESSING / 100;
                    }
                    mProgressDialog.updateProgress(index);
                }
                break;
            case HANDLER_INVATER:
                // Posted when the progress dialog is dismissed, so the image redraws without the
                // dialog over it.
                mImageView.invalidate();
                break;
            case HANDLER_FINISH:
                //隐藏进度条，然后设置结果并退出
                hideProgressDialog();
                setActivityResult();
                finish();
                break;
            case HANDLER_SDCARD_CHANGED:
                // Reverses the FLAG_FORCE_NOT_FULLSCREEN the receiver added, 500 ms after the
                // media event.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case HANDLER_PROCESS_FINISH:
                onProcessImgFinish();
                break;
            case MESSAGE_GET_INFO_ERROR:
                Toast.makeText(this, "Get infomation error!", Toast.LENGTH_SHORT).show();
                ArcLog.e(tag, "Can not get the correct infomation from intent.");
                break;
            case MESSAGE_START_DECODE:
                // Replaces any existing dialog with a new one that shows the processing text.
                mProgressDialog = new WaitingProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.text_progressing));
                mProgressDialog.show();
                break;
            case MESSAGE_DECODE_PROGRESS:
                if (mProgressDialog != null) {
                    int progressNum = msg.arg1;
                    // Multiplication comes before the integer division, so small values are not
                    // lost. If PROGRESS_MAX_FOR_DECODING were 30, arg1 = 50 gives 50 × 30 / 100 =
                    // 15, which is shown and cached in mProgressNum.
                    progressNum = progressNum * PROGRESS_MAX_FOR_DECODING / 100;
                    mProgressDialog.updateProgress(progressNum);
                    mProgressNum = progressNum;
                }
                break;
            case MESSAGE_FINISH_DECODE:
                // Decoding is done, so startMode builds the screen and starts the engine thread.
                startMode();
                break;
            case MESSAGE_NO_SEF_FILE:
                MYToast.show(Eraser.this, R.string.main_not_sef_file, Toast.LENGTH_LONG);
                finish();
                break;
            default:
                break;
        }
    }
    
    /**
     * 有两种不同状态的提示信息:
     * 1、描述框提示信息
     * 2、提示操作错误，比如请点击屏幕中的对象
     */
    public void hide_description() {
        // Hides the box only if it is currently shown; a null layout is ignored.
        if (null != mTapFaceView && mTapFaceView.isShown()) {
            mTapFaceView.setVisibility(View.GONE);
        }
    }
    
    public void hide_ManualFailTextLayout() {
        if (null != mManualFailTextLayout && mManualFailTextLayout.isShown()) {
            mManualFailTextLayout.setVisibility(View.GONE);
        }
    }
    
    public void show_ManualFailTextLayout() {
        if (null != mManualFailTextLayout && !mManualFailTextLayout.isShown()) {
            mManualFailTextLayout.setVisibility(View.VISIBLE);
        }
    }
    
    public void showMessageIsManualSucceed() {
        // The log records the engine's result code. The fail layout is then shown and hidden 5000
        // ms later, whatever that code was.
        ArcLog.e(tag, "manual mode: ProcessManualObjectInMarkImage() result = " + mPicClearEngine.getProcessResult());
        ArcLog.e(tag, "manual mode: ArcPiClear.MOR_BLANK = 28672");
        show_ManualFailTextLayout();
        mHandler.sendEmptyMessageDelayed(HIDE_MANUALFAILTEXTLAYOUT, HIDE_DESCRIPTION_DELAY_TIME);
    }
    
    public int getMaskNum() {
        return mMaskNum;
    }
    
    public void showDescriptionMessage(boolean isRectEmpty, int strId) {
        // An empty-rectangle request only logs. Otherwise the manual-fail layout is hidden and its
        // pending hide removed first, so the two hints never show together, and the description is
        // hidden again after 5000 ms.
        if (isRectEmpty) {
            //no moving objects detected
            ArcLog.e(tag, "no moving objects detected");
        } else {
            if (mTapFaceView != null) {
                removeHandlerMessageAndHideTextView();
                mTapFaceTextView.setText(strId);
                mTapFaceView.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(HIDE_DESCRIPTION, HIDE_DESCRIPTION_DELAY_TIME);
            }
        }
    }

    public void removeHandlerMessageAndHideDescriptionMessage() {
        mHandler.removeMessages(HIDE_DESCRIPTION);
        hide_description();
    }

    public void removeHandlerMessageAndHideTextView() {
        mHandler.removeMessages(HIDE_MANUALFAILTEXTLAYOUT);
        hide_ManualFailTextLayout();
    }

    @Override
    public void onBackPressed() {
        // Priority order: an open help view is closed first, then an unsaved edit raises the exit
        // dialog, and only then does the key leave. While operations are disabled the key does
        // nothing.
        if (mHelpView != null && mHelpView.isShown()) {
            mHelpView.hide();
            mHelpView = null;
        } else if (mExitDialog != null && mbIsSaveBtnOn && mIsUserEdit) {
            mExitDialog.show();
        } else {
            if (mOperateEnable) {
                // Outside the gallery entry the activity finishes itself after resetting exit
                // mode; the gallery entry uses the default back handling.
                if (!mFromGallery) {
                    setOperateEnable(false);
                    mMagicShotService.setExitMode(false);
                    finish();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }
    
    /**
     * RESULT_OK carries the save path only when mIsSavaButtonPressed is set. In the code here,
     * only saveResultFile and onHomeKeyPressed set that flag, and saveResult clears it when there
     * is nothing to save yet. Every other exit reports RESULT_CANCELED.
     */
    private void setActivityResult() {
        // A cancelled result still carries an empty intent rather than null.
        Intent intent = new Intent();
        
        if (mIsSavaButtonPressed) {
            ArcLog.e(tag, "setResult(RESULT_OK, intent)");
            intent.putExtra("path", mSavePath);
            setResult(RESULT_OK, intent);
        } else {
            ArcLog.e(tag, "setResult(RESULT_CANCELED, intent)");
            setResult(RESULT_CANCELED, intent);
        }
    }
    
    public void switchActionBar() {
        // Toggles by current visibility, so a bar in mid-animation is judged by isShown at that
        // moment.
        if (mDefaultActionBar != null) {
            if (mDefaultActionBar.isShown()) {
                hideActionBar();
            } else {
                showActionBar();
            }
        }
    }
    
    private void initAnimation() {
        // RELATIVE_TO_SELF with -1.0 means one full bar height: show slides from one height above
        // into place, and hide slides up by one height, each over 300 ms.
        mShowTranslateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mShowTranslateAnimation.setDuration(300);
        
        mHideTranslateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        mHideTranslateAnimation.setDuration(300);
    }
    
    protected void inflateHorizontalProgressingView() {
        // Reuses an existing dialog, restores the cached progress, and attaches a dismiss listener
        // that triggers a redraw of the image.
        if (mProgressDialog == null) {
            mProgressDialog = new WaitingProgressDialog(this);
        }
        mProgressDialog.setMessage(getString(R.string.text_progressing));
        //更新进度条的值
        mProgressDialog.updateProgress(mProgressNum);
        //设置dismiss监听事件
        mProgressDialog.setOnDismissListener(new SetOnDismissListener());
    }
    
    private class SetOnDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface arg0) {
            mHandler.sendEmptyMessage(HANDLER_INVATER);
        }
    }
    
    private void showProgressDialog() {
        if (!mIsActivityFinished) {
            // Shows the dialog only when the activity is not finishing and the dialog is not
            // already visible.
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog.show();
            }
        }
    }
    
    private void hideProgressDialog() {
        if (!mIsActivityFinished) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (mSharedPref != null && mEditor != null) {
                // The TYPE_ERASER preference defaults to true, so the first time the dialog is
                // hidden the help view opens and the flag is committed as false; later calls only
                // hide any help view still held.
                boolean isFirstIn = mSharedPref.getBoolean("TYPE_ERASER", true);
                
                if (isFirstIn) {
                    mEditor.putBoolean("TYPE_ERASER", false);
                    mEditor.commit();
                    mHelpView = new HelpView(this);
                    mHelpView.show(HELP_TYPE_ERASER);
                } else if (mHelpView != null) {
                    mHelpView.hide();
                }
            }
        }
    }
    
    private void hideActionBar() {
        if (mDefaultActionBar != null && mDefaultActionBar.isShown()) {
            // INVISIBLE rather than GONE keeps the bar's layout space, so the image area does not
            // jump when the bar slides away.
            mDefaultActionBar.startAnimation(mHideTranslateAnimation);
            mDefaultActionBar.setVisibility(View.INVISIBLE);
        }
    }
    
    private void showActionBar() {
        if (mDefaultActionBar != null && !mDefaultActionBar.isShown()) {
            hidePopupToast();
            mDefaultActionBar.startAnimation(mShowTranslateAnimation);
            mDefaultActionBar.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ArcLog.e(tag, "onConfigurationChanged in");
        hidePopupToast();
        // Only explicit landscape or portrait updates the flag; any other orientation value keeps
        // the previous one.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsLandScape = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mIsLandScape = false;
        }
        updateGapValue(mIsLandScape);
        if (null != mHelpView && mHelpView.isShown()) {
            // The help overlay is re-laid out for the new configuration only while it is visible.
            mHelpView.updateHelpConfig(HELP_TYPE_ERASER, newConfig);
        }
        
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void getProcessResult() {
        ArcLog.e(tag, "getProcessResult() ------  start");
        long getMarkImageTime = 0;
        Bitmap maskBitmap = null;
        Bitmap noMaskBitmap = null;
        
        getMarkImageTime = System.currentTimeMillis();
        // Reads the marked first image, then the object count, from the engine. The no-mask bitmap
        // stays null, so only mMaskBitmap is replaced by the rotated result.
        maskBitmap = mPicClearEngine.getFirstImage();
        ArcLog.e(tag, "cost_time getMarkImage() time = " + (System.currentTimeMillis() - getMarkImageTime));
        
        long getProcessResultTime = System.currentTimeMillis();
        mMaskNum = mPicClearEngine.getProcessResult();
        ArcLog.e(tag, "cost_time getProcessResult() time = " + (System.currentTimeMillis() - getProcessResultTime));
        
        long ProcessObjectInMarkImageTime = System.currentTimeMillis();
        ArcLog.e(tag, "cost_time getProcessObjectInMarkImage(-1, -1) time = " + (System.currentTimeMillis() - ProcessObjectInMarkImageTime));
        
        long updateImageTime = System.currentTimeMillis();
        updateAutoModeBitmap(maskBitmap, noMaskBitmap);
        ArcLog.e(tag, "getProcessResult() ------  end");
    }
    
    @Override
    public void onProcessImgFinish() {
        ArcLog.e(tag, "onProcessImgFinish() in");
        // Marking processing as finished here enables saving, even when no mask bitmap came back.
        mProcessFinished = true;
        
        if (mMaskBitmap != null) {
            long updateImageTime = System.currentTimeMillis();

            // The engine's real size replaces the view's original size, so rectangle mapping uses
            // the engine's dimensions rather than the intent's.
            int[] realSize = mPicClearEngine.getRealImageSize();
            if ((null != realSize) && (null != mMSize)) {
                mMSize.width = realSize[0];
                mMSize.height = realSize[1];
                mImageView.setOriginalImageSize(mMSize);
            }

            mMaskRectArray = mPicClearEngine.getMaskRect();
            if (mMaskRectArray != null) {
                mImageView.setFaceRect(mMaskRectArray);
            }

            mMovingObjBitmapArray = mPicClearEngine.getMovingObjBitmap();
            if (mMovingObjBitmapArray != null) {
                // Each object bitmap is rotated by the capture orientation in place within the
                // array before the view receives it, matching the rotated mask image.
                for (int i = 0; i < mMovingObjBitmapArray.length; i++) {
                    mMovingObjBitmapArray[i] = ArcUtils.rotateBitmap(mMovingObjBitmapArray[i], mOrientation, Bitmap.Config.RGB_565);
                }
                mImageView.setMovingObjBitmaps(mMovingObjBitmapArray);
            }
            
            //初始显示为mark效果图片
            setImageIndex(2);
            if (mProgressDialog != null) {
                mProgressDialog.updateProgress(100);
            }
            
            // Zero detected objects still shows the image, together with the detection-failure
            // hint.
            if (0 == mMaskNum) {
                showDescriptionMessage(false,
                        R.string.modified_pop_up_fail_to_detection);
            }

            // A fast run keeps the bar on screen a little longer: finishing 1500 ms after
            // mProgressTime posts HIDE_PROGRESS_BAR 200 ms later, while 2500 ms hides it at once.
            // The immediate path shows the action bar and image for any entry, whereas the delayed
            // message does so only outside the gallery.
            if (System.currentTimeMillis() - mProgressTime < 2000) {
                mHandler.sendEmptyMessageDelayed(HIDE_PROGRESS_BAR, 200);
            } else {
                hideProgressDialog();
                mDefaultActionBar.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.VISIBLE);
            }
            
            updateGapValue(mIsLandScape);
            
            ArcLog.e(tag, "cost_time  updateImageTime = " + (System.currentTimeMillis() - updateImageTime));
            ArcLog.e(tag, "onProcessImgFinish() out");
            ArcLog.e(tag, "cost_time  total_cost_time = " + (System.currentTimeMillis() - mCostTimeTotal));

        } else {
            // With no marked image, the bar is completed and hidden, the failure hint is shown,
            // and the screen still becomes visible.
            ArcLog.e(tag, "onProcessImgFinish() mMaskBitmap == null");
            showDescriptionMessage(false,
                    R.string.modified_pop_up_fail_to_detection);
            mProgressDialog.updateProgress(100);
            hideProgressDialog();
            mDefaultActionBar.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.VISIBLE);
        }
        ArcLog.e(tag, "onProcessImgFinish out");
    }
    
    /**
     * 必须先将线程join()掉，才可以销毁引擎。
     */
    private void unInit() {
        ArcLog.e(tag, "unInit() in");
        // Holding the save permit first ensures no save thread is using the engine, and the init
        // thread is joined before the engine is released; the permit is returned afterwards.
        mSaveLock.acquireUninterruptibly();
        if (mInitEngineThread != null) {
            try {
                mInitEngineThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mInitEngineThread = null;
        }
        if (null != mPicClearEngine) {
            ArcLog.e(tag, "unInit() aaaa");
            mPicClearEngine.unInit();
        }
        mSaveLock.release();
        ArcLog.e(tag, "unInit() out");
    }
        
    @Override
    protected void onDestroy() {
        Log.e(tag, "Eraser onDestroy in");
                
        // Teardown order: detach the image view's touch input, delete the sources if required,
        // then release the engine (which waits for save and init), drop zoom observers, and
        // recycle the mask, no-mask and object bitmaps last.
        if (null != mImageView) {
            mImageView.setOnTouchListener(null);
            mImageView.unInit();
        }
        //删除保存前的源文件
        if (!mKeepSrcFiles) {
            long costTime = System.currentTimeMillis();
            ArcUtils.deleteSourceFile(this, mFileList);
            ArcLog.e(tag, "ArcPiClear_deleteSourceFile is " + (System.currentTimeMillis() - costTime));
        }
        //释放资源
        unInit();
        mUIinited = false;
        if (null != mZoomControl) {
            mZoomControl.getZoomState().deleteObservers();
        }
        ArcUtils.recycleBitmap(mMaskBitmap);
        ArcUtils.recycleBitmap(mNoMaskBitmap);
        if (mMovingObjBitmapArray != null) {
            for (Bitmap bitmap : mMovingObjBitmapArray) {
                ArcUtils.recycleBitmap(bitmap);
            }
        }
        Log.e(tag, "Eraser onDestroy out");
        super.onDestroy();
    }
    
    private boolean popUpToast(View view) {
        View lastView = view;
        // The action bar's width is passed as the screen width that PopupToast uses to place the
        // label.
        int screenWith = mDefaultActionBar.getWidth();

        int id = 0;

        mToastInstance = PopupToast.getInstance(this);
        // The label follows the pressed view, and Save shows Save or Share according to
        // mbIsSaveBtnOn; an unknown id leaves id at 0, so nothing is shown but the press is still
        // consumed.
        switch (view.getId()) {
            case R.id.save_layout: {
                if (mbIsSaveBtnOn) {
                    id = R.string.text_save;
                } else {
                    id = R.string.text_share_via;
                }
                lastView = mSaveLayout;
                break;
            }
            case R.id.cancel_layout: {
                id = R.string.text_cancel;
                lastView = mBackLayout;
                break;
            }
            case R.id.menu_layout: {
                id = R.string.text_share;
                lastView = mMenuLayout;
                break;
            }
            case R.id.back_arrow_Layout: {
                id = R.string.back_btn;
                lastView = mBackArrowLayout;
                break;
            }
            default:
                break;
        }
        if (id != 0) {
            // On WQHD devices the hover popup window is used instead of PopupToast; hidePopupToast
            // makes the same choice.
            if (MagicShotApplication.sIsWQHD) {
                ArcHoverPopupWindow.show(lastView);
            } else {
                mToastInstance.showPopUpToast(lastView, screenWith, id);
            }
        }
        
        return true;
    }

    @Override
    public void finish() {
        ArcLog.e(tag, "Eraser finish !!!");
        // Only the first call hides the popup and calls super.finish(); every later call just
        // logs.
        if (mIsActivityFinished == false) {
            hidePopupToast();      
            mIsActivityFinished = true;
            super.finish();
        }      
    }

    private void hidePopupToast() {
        if (MagicShotApplication.sIsWQHD) {
            ArcHoverPopupWindow.hide();
        } else {
            if (mToastInstance != null) {
                mToastInstance.hide();
            }
        }
    }
    
    public Point formScreenToImage(int x, int y) {
        // Maps a view point to real-image pixels: view to mark bitmap through scale and offset,
        // rotated by mOrientation within the mark size, then scaled up. With a mark size of 640 ×
        // 480 and a real size of 2560 × 1920, mark point (100, 50) becomes (400, 200). It reads
        // mMaskBitmap through updateZoomState, so it needs processing to have produced one.
        Point point = new Point(x, y);
        updateZoomState();
        int pointX = (int) (point.x * m_ScaleX + m_OffsetX);
        int pointY = (int) (point.y * m_ScaleY + m_OffsetY);
        point.x = pointX;
        point.y = pointY;
        point = ArcUtils.rotatePoint(point, mOrientation, mMarkImageSize);
        point.x = point.x * mRealImageSize.width / mMarkImageSize.width;
        point.y = point.y * mRealImageSize.height / mMarkImageSize.height;
        ArcLog.e(tag, "real pointX = "  + point.x + "real pointY = " + point.y);
        return point;
    }
    
    public void updateZoomState() {
        // Derives the visible bitmap window from the pan centre, given as a fraction of the
        // bitmap, and the zoom. fix is view pixels per bitmap pixel: a 1000-pixel view, a
        // 500-pixel bitmap and zoomX 1 give fix = 2. With panX 0.5, the offset is 250 − 1000 / 4 =
        // 0, the source width is 500 and m_ScaleX is 0.5.
        ArcAspectQuotient mAspectQuotient = mImageView.getAspectQuotient();
        float aspectQuotientObject = mAspectQuotient.get();
        int viewWidth = mImageView.getWidth();
        int viewHeight = mImageView.getHeight();
        int bitmapWidth = mMaskBitmap.getWidth();
        int bitmapHeight = mMaskBitmap.getHeight();
        float viewCenterX = mState.getPanX();
        float viewCenterY = mState.getPanY();
        float fix = mState.getZoomX(aspectQuotientObject) * viewWidth
                / bitmapWidth;
        float fiy = mState.getZoomY(aspectQuotientObject) * viewHeight
                / bitmapHeight;
        m_OffsetX = (int) (viewCenterX * bitmapWidth - viewWidth / (2.0f * fix));
        m_OffsetY = (int) (viewCenterY * bitmapHeight - viewHeight
                / (2.0f * fiy));
        int srcWidth = (int) (viewWidth / fix);
        int srcHeight = (int) (viewHeight / fiy);
        m_ScaleX = srcWidth / (float) viewWidth;
        m_ScaleY = srcHeight / (float) viewHeight;
        
        mRectSrc.left = (int) (viewCenterX * bitmapWidth - viewWidth
                / (2.0f * fix));
        mRectSrc.top = (int) (viewCenterY * bitmapHeight - viewHeight
                / (2.0f * fiy));
        mRectSrc.right = (int) (mRectSrc.left + viewWidth / fix);
        mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / fiy);
        mRectDst.left = 0;
        mRectDst.top = 0;
        mRectDst.right = viewWidth;
        mRectDst.bottom = viewHeight;
        
        // Clipping to the bitmap moves the matching destination edge by the overflow times the
        // zoom factor. With panX 0.3 in the example above, left = 150 − 250 = −100, so src.left
        // becomes 0 and dst.left grows by 100 × 2 = 200.
        if (mRectSrc.left < 0) {
            mRectDst.left += -mRectSrc.left * fix;
            mRectSrc.left = 0;
        }
        if (mRectSrc.right > bitmapWidth) {
            mRectDst.right -= (mRectSrc.right - bitmapWidth) * fix;
            mRectSrc.right = bitmapWidth;
        }
        if (mRectSrc.top < 0) {
            mRectDst.top += -mRectSrc.top * fiy;
            mRectSrc.top = 0;
        }
        if (mRectSrc.bottom > bitmapHeight) {
            mRectDst.bottom -= (mRectSrc.bottom - bitmapHeight) * fiy;
            mRectSrc.bottom = bitmapHeight;
        }
    }
    
    public PointF pointTransform(int x, int y) {
        PointF pointF = new PointF();
        Point p = formScreenToImage(x, y);
        // Normalises the real-image point to the 0..1 range, so (400, 200) in a 2560 × 1920 image
        // gives about (0.156, 0.104).
        pointF.x = (float) p.x / (float) mRealImageSize.width;
        pointF.y = (float) p.y / (float) mRealImageSize.height;
        return pointF;
    }
    
    public int updateZoomPointX() {
        //将视图的宽度存入变量中
        int viewWidth = mImageView.getWidth();
        // Half the view's free width outside the drawn image, scaled by the constant. A 1080-pixel
        // view showing 720 pixels gives (360 / 2) × 0.6666667 = 120.
        return (int) (0.6666667f * ((viewWidth - mRectDst.width()) / 2));
    }
    
    public int updateZoomPointY() {
        //将视图的高度存入变量中
        int viewHeight = mImageView.getHeight();
        return (int) (0.6666667f * ((viewHeight - mRectDst.height()) / 2));
    }
    
    public int getMaxWidth() {
        int returnResult = 0;
        if (mRectDst != null) {
            // Both limits are the current on-screen image size times 2.5, so a drawn width of 400
            // gives 1000.
            returnResult = (int) (mRectDst.width() * 2.5f);
        }
        return returnResult;
    }
    
    public int getMaxHeight() {
        int returnResult = 0;
        if (mRectDst != null) {
            returnResult = (int) (mRectDst.height() * 2.5f);
        }
        return returnResult;
    }
    
    public Rect getRectDst() {//目标矩形对象
        return mRectDst;
    }
    
    public Point getZoomOutPoint() {
        int x = 0, y = 0;
        Point point = new Point();
        //获取Bitmap资源的宽高
        int bitmapWidth = mMaskBitmap.getWidth();
        int bitmapHeight = mMaskBitmap.getHeight();
        //获取视图的宽高
        int viewWidth = mImageView.getWidth();
        int viewHeight = mImageView.getHeight();
        if (viewWidth > viewHeight) {
            mFitInBitmapRect = mImageView.getLandscapeFitInBitmapRect();
        } else {
            mFitInBitmapRect = mImageView.getPortraitFitInBitmapRect();
        }
        updateZoomState();
        bitmapDrawWidth = mRectDst.width() * bitmapWidth / mRectSrc.width();
        bitmapDrawHeight = mRectDst.height() * bitmapHeight / mRectSrc.height();
        int offset_x = -getOffsetX();
        int offset_y = -getOffsetY();
        int newLeft = (int) ((float) (mFitInBitmapRect.width() * (mFitInBitmapRect.right + offset_x - bitmapDrawWidth)) / (mFitInBitmapRect.width() - bitmapDrawWidth));
        int newBottom = (int) ((float) (mFitInBitmapRect.height() * (mFitInBitmapRect.bottom + offset_y - bitmapDrawHeight)) / (mFitInBitmapRect.height() - bitmapDrawHeight));
        if (bitmapDrawWidth <= viewWidth) {
            x = viewWidth / 2;
            point.x = x;
        } else {
            point.x = mFitInBitmapRect.right - newLeft;
        }
        if (bitmapDrawHeight <= viewHeight) {
            y = viewHeight / 2;
            point.y = y;
        } else {
            point.y = mFitInBitmapRect.bottom - newBottom;
        }
        
        return point;
    }
    
    public int getOffsetX() {
        // When the image is inset, the inset is returned; otherwise it is the hidden source margin
        // converted to view pixels and negated. With src.left 100, a destination width of 1000 and
        // a source width of 500, it gives −200.
        return mRectDst.left > 0 ? mRectDst.left : (int) (-mRectSrc.left * ((float) mRectDst.width() / (float) mRectSrc.width()));

    }
    
    public int getOffsetY() {
        return mRectDst.top > 0 ? mRectDst.top : (int) (-mRectSrc.top * ((float) mRectDst.height() / (float) mRectSrc.height()));
    }
    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    };

    @Override
    protected void onStop() {
        hidePopupToast();
        // Pairs with the registration in onStart, so the receiver is live only while the activity
        // is started.
        unregisterReceiver(mSDCardStateReceiver);
        super.onStop();
    }
    
    private void initSDCardActionReceiver() {
        // Listens for removed, ejected and checking media events on file: URIs, which is the
        // scheme these storage broadcasts use.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
        intentFilter.addAction("android.intent.action.MEDIA_EJECT");
        intentFilter.addAction("android.intent.action.MEDIA_CHECKING");
        intentFilter.addDataScheme("file");
        
        mSDCardStateReceiver = new SdcardStateChanageReceiver();
        registerReceiver(mSDCardStateReceiver, intentFilter);
    }
    
    
    private Rect[] fromRealToMark(Rect[] realRectArray, MSize markImageSize, MSize realImageSize) {
        // Scales each rectangle edge by the mark-to-real ratio with integer division. A real
        // 2560-wide image and a 640-wide mark map left 400 to 100. Any null argument yields null.
        Rect[] markRectArray = null;
        if (realRectArray != null && markImageSize != null && realImageSize != null) {
            markRectArray = new Rect[realRectArray.length];
            for (int i = 0; i < realRectArray.length; i++) {
                markRectArray[i] = new Rect();
                markRectArray[i].left = realRectArray[i].left * markImageSize.width / realImageSize.width;
                markRectArray[i].right = realRectArray[i].right * markImageSize.width / realImageSize.width;
                markRectArray[i].top = realRectArray[i].top * markImageSize.height / realImageSize.height;
                markRectArray[i].bottom = realRectArray[i].bottom * markImageSize.height / realImageSize.height;
            }
        }
        return markRectArray;
    }
    
    @Override
    public void onHomeKeyPressed() {
        // If the progress dialog is up, home only dismisses it. Otherwise, outside the gallery
        // entry, it saves with the pressed flag set, reports the result and finishes; the base
        // handler then runs, all only while operations are enabled.
        if (mOperateEnable) {
            ArcLog.d(tag, "onUserLeaveHint in");
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                if (!mIsActivityFinished) {
                    mProgressDialog.dismiss();
                }
            } else if (!mFromGallery) {
                if (null != mMagicShotService) {
                    mMagicShotService.setExitMode(false);
                }
                setOperateEnable(false);
                // saveResult clears this flag again when processing has not finished, so
                // setActivityResult then reports RESULT_CANCELED.
                mIsSavaButtonPressed = true;
                saveResult();
                hideProgressDialog();
                setActivityResult();
                finish();
                getHandler().obtainMessage(MSG_SHOW_SAVE_TOAST).sendToTarget();
            }
            ArcLog.d(tag, "onUserLeaveHint out");
            super.onHomeKeyPressed();
        }
    }
    
    @Override
    public String getSavePath() {
        // Also overwrites mSavePath as a side effect. saveResult relies on this to pick up the
        // current path.
        if (mMagicShotService != null) {
            mSavePath = mMagicShotService.getEraserSavePath();
        }
        return mSavePath;
    }

    //ShareDialog
    private DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            mShareDialog = null;
        }
    };
    
    class SdcardStateChanageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The enable flag is read before anything else changes it, so an exit already in
            // progress is not triggered twice.
            boolean isTouchEnable = getOperateEnable();
            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // If the save target is on removable storage and the screen is active, input is
                // locked and the activity finishes through HANDLER_FINISH. Otherwise the
                // fullscreen override is cleared again after 500 ms.
                if (ArcUtils.isExSDCard(mSavePath) && isTouchEnable) {
                    setOperateEnable(false);
                    mHandler.sendEmptyMessage(HANDLER_FINISH);
                } else {
                    mHandler.sendEmptyMessageDelayed(HANDLER_SDCARD_CHANGED, 500);
                }
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_CHECKING)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                mHandler.sendEmptyMessageDelayed(HANDLER_SDCARD_CHANGED, 500);
            }
        }
    }

    /**
     * Accepts names whose text from the last dot on ends with the given suffix, matched
     * case-sensitively: "a.NV21" matches ".NV21", but "a.nv21" and a name with no dot do not.
     */
    private class MyFileFilter implements FilenameFilter {
        private String suffixFormat = null;
        
        public MyFileFilter(String suffixFormat) {
            this.suffixFormat = suffixFormat;
        }
        
        private boolean isSuffixMatch(String fileName) {
            boolean ret = false;
            int index = fileName.lastIndexOf(".");
            if (index >= 0) {
                String suffixName = fileName.substring(index);
                if (!TextUtils.isEmpty(suffixName)) {
                    ret = suffixName.endsWith(suffixFormat);
                }
            }
            return ret;
        }
        
        @Override
        public boolean accept(File dir, String filename) {
            return isSuffixMatch(filename);
        }
        
        
    }


}
