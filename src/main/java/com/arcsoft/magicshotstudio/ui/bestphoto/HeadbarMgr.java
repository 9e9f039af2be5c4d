/*
 * Drives the header bar of the best-photo screen. The constructor finds the bar's views in the
 * activity, shows or hides the back arrow depending on whether the service says the screen came
 * from the gallery, and wires the buttons to shared click, long-click and touch listeners.
 * Toggling the best icon marks the current frame best or normal in IndicateLine and enables or
 * dims the save button. Save runs BackSavegroundTask, which writes every frame marked best through
 * the BestPhoto activity; in share mode, save shares those paths instead. setParam must be called
 * before any button click, since those handlers read the indicate line and candidates.
 */
package com.arcsoft.magicshotstudio.ui.bestphoto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.BestPhoto;
import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.activity.BaseActivity;
import com.arcsoft.magicshotstudio.jni.bestphoto.BestPhoto_JNI;
import com.arcsoft.magicshotstudio.service.MagicShotApplication;
import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.common.DialogCallBack;
import com.arcsoft.magicshotstudio.ui.common.ExitDialog;
import com.arcsoft.magicshotstudio.ui.common.PopupToast;
import com.arcsoft.magicshotstudio.ui.common.ShareDialog;
import com.arcsoft.magicshotstudio.ui.common.TitleOutlineTextView;
import com.arcsoft.magicshotstudio.utils.APP_Constant;
import com.arcsoft.magicshotstudio.utils.ArcHoverPopupWindow;
import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.HoverUtils;

import java.io.File;
import java.util.ArrayList;

public class HeadbarMgr {
	private final String TAG = HeadbarMgr.class.getSimpleName();

	private RelativeLayout mImgBackLayout;
	private RelativeLayout mImgCancelLayout;
	private RelativeLayout mImgSaveLayout;
	private RelativeLayout mImgMenuLayout;
	private RelativeLayout mImgBestIconLayout;

	private ImageView mImgBack;
	private ImageView mImgCancel;
	private ImageView mImgSave;
	private ImageView mImgMenu;
	private ImageView mImgBestIcon;
	private View mSaveLayoutGap = null;
	private View mCancelLayoutGap = null;
	private View mBestPhotoLayoutGap = null;

	private TextView mSaveTextView = null;
	private TextView mCancelTextView = null;
	private TextView mShareTextView = null;

	private TitleOutlineTextView mTitleTextView;

	private IndicateLine mIndicateLine;

	/**
	 * True while the save button saves; set false after a gallery-started save switches it to
	 * share. Back and cancel only consider the exit dialog while it is true.
	 */
	boolean mbIsSaveBtnOn = true;
	ShareDialog mShareDialog = null;

	private DisplayMetrics mDisplayMetrics = null;

	private ExitDialog mExitDialog = null;

	private RelativeLayout mLayoutHeadbar = null;
	private Activity mActivity = null;
	private Context mContext;
	private int mOrientation = 0;

	/**
	 * Together with mCurTouchedId, this pins touches to the button that got ACTION_DOWN until its
	 * UP or CANCEL, so two header buttons cannot be pressed at once.
	 */
	private boolean mIsTouchLocked = false;
	private int mCurTouchedId = 0;

	public HeadbarMgr(Context context) {
		mContext = context;
		// The context must be an Activity, and later code casts it to BestPhoto, so any other
		// context throws ClassCastException.
		mActivity = (Activity) context;
		mShareDialog = new ShareDialog(mContext);

		mDisplayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(mDisplayMetrics);

		// get instances by Id
		mLayoutHeadbar = (RelativeLayout) mActivity
				.findViewById(R.id.common_headbar_layout);

		mTitleTextView = (TitleOutlineTextView) mLayoutHeadbar
				.findViewById(R.id.common_headbar_title_textview);
		mTitleTextView.setText(R.string.best_photo);

		mImgBackLayout = (RelativeLayout) mActivity
				.findViewById(R.id.back_arrow_Layout);
		mImgBackLayout.setContentDescription(mContext
				.getString(R.string.best_photo));
		MagicShotService magicShotService = MagicShotService.getSingleInstance();
		if (!magicShotService.isStartFromGallery()) {
			mImgBackLayout.setBackground(null);
		}
		mImgCancelLayout = (RelativeLayout) mActivity
				.findViewById(R.id.cancel_layout);
		HoverUtils.setHovering(mContext, mImgCancelLayout);
		mImgSaveLayout = (RelativeLayout) mActivity
				.findViewById(R.id.save_layout);
		HoverUtils.setHovering(mContext, mImgSaveLayout);
		mImgMenuLayout = (RelativeLayout) mActivity
				.findViewById(R.id.menu_layout);

		mImgBestIconLayout = (RelativeLayout) mActivity
				.findViewById(R.id.best_photo_besticon_layout);
		HoverUtils.setHovering(mContext, mImgBestIconLayout);
		mImgBestIconLayout.setVisibility(View.VISIBLE);

		mImgBack = (ImageView) mActivity
				.findViewById(R.id.ImageView_back_arrow_view);
		mImgCancel = (ImageView) mActivity
				.findViewById(R.id.ImageView_cancel);
		mImgSave = (ImageView) mActivity.findViewById(R.id.ImageView_save);
		mImgMenu = (ImageView) mActivity.findViewById(R.id.ImageView_menu);
		mImgBestIcon = (ImageView) mActivity
				.findViewById(R.id.besticon_imageview);

		// The back layout is left out of this array because it gets click and touch listeners
		// below but no long-click listener.
		RelativeLayout[] imgLayoutAry = { mImgCancelLayout, mImgSaveLayout, mImgMenuLayout,
				mImgBestIconLayout };
		setImgListeners(imgLayoutAry);
		mImgBackLayout.setOnClickListener(mOnClickListener);
		mImgBackLayout.setOnTouchListener(mOnTouchListener);

		mImgBackLayout.requestFocus();
		if (magicShotService.isStartFromGallery()) {
			mImgBack.setVisibility(View.VISIBLE);
		}else{
			mImgBack.setVisibility(View.GONE);
			// With the arrow hidden, the click listener set just above is removed so the back area
			// does nothing; the touch listener stays.
			mImgBackLayout.setOnClickListener(null);
			mImgBackLayout.setOnLongClickListener(null);
			
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mTitleTextView.getLayoutParams();
			float screenDensity = mContext.getResources().getDisplayMetrics().density;
			// Converts 14 dp to pixels, rounded to the nearest pixel; at density 3.0 this is 14 ×
			// 3 + 0.5 = 42.5, cast to 42.
			param.leftMargin = (int)(14.0f * screenDensity + 0.5);
			mTitleTextView.setLayoutParams(param);
		}

		// The exit dialog belongs to BestPhoto; this class only installs the callback that handles
		// its buttons.
		mExitDialog = ((BestPhoto) mActivity).getExitDialog();
		DialogCallBack dialogCallBack = new DialogCallBack(
				mOnExitDialogClickListener);
		mExitDialog.setBtnOnClick(dialogCallBack);

		mSaveLayoutGap = mActivity.findViewById(R.id.save_layout_gap_3);
		mCancelLayoutGap = mActivity.findViewById(R.id.back_layout_gap_3);
		mBestPhotoLayoutGap = mActivity.findViewById(R.id.besticon_layout_gap_3);
		mBestPhotoLayoutGap.setVisibility(View.GONE);
		mSaveTextView = (TextView) mActivity.findViewById(R.id.textview_save);
		mCancelTextView = (TextView) mActivity.findViewById(R.id.textview_back);
		mShareTextView = (TextView) mActivity.findViewById(R.id.textview_menu);

		// Applies the current configuration once at construction, which also hides any popup
		// toast.
		Configuration newConfig = mActivity.getResources().getConfiguration();
		onConfigurationChanged(newConfig);
	}

	/**
	 * Enables or disables the button whose image has this id; only the save button is handled.
	 */
	public void setState(int id, boolean enable) {
		if (id == R.id.ImageView_save) {
			mImgSave.setEnabled(enable);
			mImgSaveLayout.setEnabled(enable);
		}
	}

	/**
	 * Must be called before back, cancel, best-icon or save clicks, which dereference
	 * mIndicateLine and, on save, mCandidates; the orientation is later stored with each saved
	 * file.
	 */
	public void setParam(IndicateLine indicateLine, BestPhoto_JNI.Candidates candidates,
			int orientation) {
		mIndicateLine = indicateLine;
		mCandidates = candidates;
		mOrientation = orientation;
	}

	private void setImgListeners(RelativeLayout[] imgLayoutAry) {
		for (RelativeLayout imgLayout : imgLayoutAry) {
			imgLayout.setOnClickListener(mOnClickListener);
			imgLayout.setOnLongClickListener(mOnLongClickListener);
			imgLayout.setOnTouchListener(mOnTouchListener);
		}
	}

	public int getHeight() {
		// Returns 0 when the header layout was not found, and also before layout has measured the
		// bar.
		return (mLayoutHeadbar == null) ? 0 : mLayoutHeadbar.getHeight();
	}

	public RelativeLayout getLayout() {
		return (mLayoutHeadbar == null) ? null : mLayoutHeadbar;
	}

	/**
	 * Updates only the icon's selected state and its accessibility description; IndicateLine is
	 * changed by the click handler, not here.
	 */
	public void setBestIconSelected(boolean flag) {
		mImgBestIcon.setSelected(flag);
		Resources res = mActivity.getResources();
		String sOn;
		String sOff;
		if (flag) {
			sOn = res.getString(R.string.text_best_on);
			mImgBestIconLayout.setContentDescription(sOn);
		} else {
			sOff = res.getString(R.string.text_best_off);
			mImgBestIconLayout.setContentDescription(sOff);
		}
	}

	// / touch event lisener block
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches on another header view are consumed while one button is held. Otherwise it
			// returns false, so the normal click and long-click handling still runs.
			boolean consumed = false; // Dont eat the touch event if button is not
									// locked.
			if (mIsTouchLocked && mCurTouchedId != v.getId()) {
				consumed = true;
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mIsTouchLocked = true;
					mCurTouchedId = v.getId();
				}

				if (MotionEvent.ACTION_UP == event.getAction()
						|| MotionEvent.ACTION_CANCEL == event.getAction()) {
					mIsTouchLocked = false;
					mCurTouchedId = 0;
				}
			}

			return consumed;
		}
	};

	/**
	 * Gate for every header click; set false just before a non-gallery save exits the activity, so
	 * no more clicks run during exit.
	 */
	private boolean mBtnClickEnable = true;

	public void setBtnClickEnable(boolean enable) {
		mBtnClickEnable = enable;
	}

	public boolean isBtnClickEnable() {
		return mBtnClickEnable;
	}

	// /click event lisener block start from here
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (isBtnClickEnable()) {
				int id = v.getId();
				switch (id) {
				case R.id.back_arrow_Layout:
					// Back and cancel run the same logic: clear exit mode, then decide between the
					// exit dialog and finishing.
					hidePopupToast();
					((BestPhoto) mActivity).getMagicShotService().setExitMode(false);

					// The exit dialog appears only in save state, after a user edit, with at least
					// one best frame; with a best count of 0 the activity just finishes.
					if (mbIsSaveBtnOn) {
						if (((BestPhoto) mActivity).isUserEdit()
								&& mIndicateLine.getBestCount() > 0)
							mExitDialog.show();
						else
							finishActivity();
					} else {
						finishActivity();
					}
					break;

				case R.id.save_layout:
					hidePopupToast();
					if (mbIsSaveBtnOn) {
						doSaveFile();
					} else {
						// Share mode shares the paths that doInBackground stored with
						// setCurSavePaths; nothing happens when none were stored. The dialog is
						// recreated if it was cleared.
						String[] selFilePaths = ((BestPhoto) mContext)
								.getCurSavePaths();
						if (null != selFilePaths && selFilePaths.length > 0) {
							if (null != mShareDialog) {
								mShareDialog.shareFiles(selFilePaths);
							} else {
								mShareDialog = new ShareDialog(mContext);
								mShareDialog.shareFiles(selFilePaths);
							}
						}
					}
					break;

				case R.id.cancel_layout:
					hidePopupToast();
					((BestPhoto) mActivity).getMagicShotService().setExitMode(false);
					if (mbIsSaveBtnOn) {
						if (((BestPhoto) mActivity).isUserEdit()
								&& mIndicateLine.getBestCount() > 0)
							mExitDialog.show();
						else
							finishActivity();
					} else {
						finishActivity();
					}
					break;
				case R.id.best_photo_besticon_layout:
					// ret is the state before the toggle. Selecting marks the current index best
					// and enables save. Deselecting marks it normal and disables save only when no
					// best frame remains; with TalkBack on, the disabled text is appended to the
					// description.
					boolean ret = mImgBestIcon.isSelected();
					setBestIconSelected(!ret);
					Resources res = mActivity.getResources();
					String sSave = res.getString(R.string.text_save);
					String sDisabled = res.getString(R.string.text_disabled);
					if (!ret) {
						mIndicateLine.setCurIndexToBest();
						mImgSave.setEnabled(true);
						mImgSaveLayout.setEnabled(true);
						mImgSaveLayout.setContentDescription(sSave);
					} else {
						mIndicateLine.setCurIndexToNormal();
						if (mIndicateLine.getBestCount() == 0) {
							mImgSave.setEnabled(false);
							mImgSaveLayout.setEnabled(false);
							if (isTalkBackOn()) {
								sSave = sSave + sDisabled;
								mImgSaveLayout.setContentDescription(sSave);
							} else {
								mImgSaveLayout.setContentDescription(sSave);
							}
						}
					}
					// Always returns the button to save mode and redraws its icon from the enabled
					// state just set, even if an earlier save had switched it to share.
					changeSaveBtnState(true);
					((BestPhoto) mActivity).setUserEditFlag();
					break;

				default:
					break;
				}
			}
		}
	};

	// // long click listener block
	private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// popUpToast always returns true, so a long press never also fires a click.
			return popUpToast(v);
		}
	};

	/**
	 * Each call starts a new task; it is reached from the save button and from the exit dialog's
	 * positive button.
	 */
	public void doSaveFile() {
		BackSavegroundTask backSavegroundTask = new BackSavegroundTask();
		backSavegroundTask.execute();
	}

	private BestPhoto_JNI.Candidates mCandidates;

	/**
	 * Saves on a worker thread, then on the UI thread either switches the button to share or
	 * exits, depending on where the screen was started.
	 */
	class BackSavegroundTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			// Counts the frames to save only to decide on the progress dialog. Entry i of the best
			// array selects mCandidates.mIndexes[i]; for example, best [true, false, true] gives
			// two indexes, so the dialog is shown.
			ArrayList<Integer> saveIndexs = new ArrayList<Integer>();
			if (null != mCandidates && null != mCandidates.mIndexes
					&& mCandidates.mIndexes.length > 0) {
				boolean bestBuff[] = mIndicateLine.getBest();
				for (int i = 0; i < bestBuff.length; i++) {
					if (bestBuff[i])
						saveIndexs.add(mCandidates.mIndexes[i]);
				}
			}
			
			if( saveIndexs.size() > 1 ) {
				((BestPhoto) mActivity).showProgressDialog();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The selection is rebuilt here from the indicate line rather than passed from
			// onPreExecute, using the same mapping to candidate indexes.
			boolean bestBuff[] = mIndicateLine.getBest();
			ArrayList<Integer> saveIndexs = new ArrayList<Integer>();
			for (int i = 0; i < bestBuff.length; i++) {
				if (bestBuff[i])
					saveIndexs.add(mCandidates.mIndexes[i]);
			}

			String newSavePath = ((BestPhoto) mContext).getSavePath();
			String[] curSavePaths = new String[saveIndexs.size()];
			for (int i = 0; i < saveIndexs.size(); i++) {
				// Each output gets a 1-based suffix before the extension's dot. For example,
				// "/dcim/IMG.jpg" gives "/dcim/IMG_1.jpg" and "/dcim/IMG_2.jpg".
				curSavePaths[i] = newSavePath.replaceFirst("\\.(?=[^./]*$)", "_" + (i + 1) + ".");
				ArcUtils.createFile(curSavePaths[i]);
				ArcUtils.deleteFileIfAlreadyExist(mContext, curSavePaths[i]);
			}
			((BestPhoto) mContext).setCurSavePaths(curSavePaths);

			long bmpAddress = ((BestPhoto) mActivity).getBmpAddress();
			long exifJPGBuff = ((BestPhoto) mActivity).getNativeExifJPGBuff();
			long exifJPGBuffSize = ((BestPhoto) mActivity)
					.getNativeExifJPGBuffSize();

			int[] array = new int[saveIndexs.size()];
			for (int i = 0; i < array.length; i++)
				array[i] = saveIndexs.get(i);

			int saveResult;
			// The EXIF-preserving save is used only when the native EXIF buffer address is
			// non-zero and its size is at least 1 byte.
			if (0 != exifJPGBuff && 1 <= exifJPGBuffSize) {
				saveResult = ((BestPhoto) mActivity).saveBitmapsWithExif(
						array, curSavePaths, bmpAddress, exifJPGBuff,
						exifJPGBuffSize);
			} else {
				saveResult = ((BestPhoto) mActivity).saveBitmaps(array,
						curSavePaths, bmpAddress);
			}

			// A result of 0 means success; only then is each file recorded through
			// refreshDBRecords with the orientation from setParam, and the path list handed to the
			// activity.
			if (0 == saveResult) {
				ArrayList<String> pathList = new ArrayList<String>();
				for (int i = 0; i < curSavePaths.length; i++) {
					ArcUtils.refreshDBRecords(mContext, curSavePaths[i], APP_Constant.MAGICSHOT_FILE_TYPE.FILE_BEST_PHOTO,
							mOrientation);
					pathList.add(curSavePaths[i]);
				}
				((BestPhoto) mActivity).setSavePathArrayList(pathList);
			}
			return Integer.valueOf(saveResult);
		}

		@Override
		protected void onPostExecute(Integer result) {
			((BestPhoto) mActivity).hideProgressDialog();
			// A failed save leaves the button in save state and the activity open, with no toast.
			if (0 != result.intValue()) {
				return;
			}

			// On success, a gallery start keeps the screen open with the button in share mode. Any
			// other start disables clicks and exits. The save toast message is sent in both cases.
			MagicShotService singleInstance = MagicShotService.getSingleInstance();
			if (((BestPhoto) mContext).isFromGallery()) {
				changeSaveBtnState(false);
			} else {
				setBtnClickEnable(false);
				singleInstance.setExitMode(false);
				((BestPhoto) mActivity).exitActivity();
			}
			((BestPhoto) mActivity).getHandler().obtainMessage(BaseActivity.MSG_SHOW_SAVE_TOAST)
					.sendToTarget();
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is taken as a percentage and passed to the activity's progress display.
			int percent = values[0];
			((BestPhoto) mActivity).updateProgress(percent);
			super.onProgressUpdate(values);
		}

	}

	public void changeSaveBtnState(boolean isSaveState) {
		// The null check guards only the icon and label; the mode flag and the content description
		// are updated regardless.
		if (null != mImgSave && null != mSaveTextView) {
			if (isSaveState) {
				boolean b = mImgSave.isEnabled();
				mImgSave.setImageResource(b ? R.drawable.action_bar_icon_save
						: R.drawable.action_bar_icon_save_dim);
			} else {
				mImgSave.setImageResource(R.drawable.action_bar_icon_share);
			}
			// The label follows the mode: save text in save state, share-via text otherwise.
			mSaveTextView.setText(isSaveState ? R.string.text_save
					: R.string.text_share_via);
		}
		mbIsSaveBtnOn = isSaveState;

		if (isSaveState) {
			String sSave = mActivity.getResources().getString(
					R.string.text_save);
			mImgSaveLayout.setContentDescription(sSave);
		} else {
			String sShare = mActivity.getResources().getString(
					R.string.text_share_via);
			mImgSaveLayout.setContentDescription(sShare);
		}
	}

	public boolean isSaveState() {
		return mbIsSaveBtnOn;
	}

	private PopupToast mToastInstance;

	/**
	 * A resId of 0 means no toast for that view. On WQHD the hover popup window is shown instead
	 * of PopupToast, and the header width is passed so the toast can be placed within it.
	 */
	private boolean popUpToast(View v) {
		mToastInstance = PopupToast.getInstance(mActivity);
		int screenWith = mLayoutHeadbar.getWidth();
		int resId = 0;
		View view = v;
		switch (v.getId()) {
		case R.id.back_arrow_Layout:
			resId = R.string.back_btn;
			view = mImgBackLayout;
			break;
		case R.id.save_layout:
			resId = mbIsSaveBtnOn ? R.string.text_save : R.string.text_share_via;
			view = mImgSaveLayout;
			break;
		case R.id.cancel_layout:
			resId = R.string.text_cancel;
			view = mImgCancelLayout;
			break;
		case R.id.best_photo_besticon_layout:
			view = mImgBestIconLayout;
			boolean ret = mImgBestIcon.isSelected();
			// The toast names the icon's current state, so a selected icon shows the best-on text.
			resId = ret ? R.string.text_best_on : R.string.text_best_off;
			break;
		default:
			break;
		}

		if (0 != resId) {
			if (MagicShotApplication.sIsWQHD)
				ArcHoverPopupWindow.show(view);
			else
				mToastInstance.showPopUpToast(view, screenWith, resId);
		}

		return true;
	}

	/**
	 * The PopupToast is hidden only if a long press obtained one earlier; on WQHD the hover popup
	 * is hidden instead.
	 */
	public void hidePopupToast() {
		if (MagicShotApplication.sIsWQHD)
			ArcHoverPopupWindow.hide();
		else if (null != mToastInstance)
			mToastInstance.hide();
	}

	private void finishActivity() {
		((BestPhoto) mActivity).finish();
	}

	/**
	 * handles the exit dialog buttons
	 */
	private DialogCallBack.OnCallBackListener mOnExitDialogClickListener = new DialogCallBack.OnCallBackListener() {
		// The dialog is dismissed first. Positive saves, negative finishes without saving, and
		// neutral only clears exit mode so the user stays on the screen.
		@Override
		public void onClick(int btnState) {
			if (mExitDialog != null) {
				mExitDialog.dismiss();
			}
			switch (btnState) {
			case DialogInterface.BUTTON_POSITIVE:
				doSaveFile();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				finishActivity();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				((BestPhoto) mActivity).getMagicShotService().setExitMode(false);
				break;
			}
		}
	};

	/**
	 * A null path deletes the activity's current save path. A media scan is broadcast for the path
	 * whether or not a file existed.
	 */
	public void deleteFile(String path) {
		String filePath = null;
		if (path == null) {
			filePath = ((BestPhoto) mContext).getSavePath();
		} else {
			filePath = path;
		}

		File f = new File(filePath);
		if (null != f && f.exists()) {
			f.delete();
		}

		Uri uri = Uri.parse("file://" + f);
		mActivity.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}

	private void updateGapValue(boolean isLandscape, float sreenDensity) {
	}

	/**
	 * Hides any popup toast, then passes the orientation and screen density to updateGapValue.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		hidePopupToast();
		boolean isLandscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation;
		float screenDensity = mActivity.getResources().getDisplayMetrics().density;
		updateGapValue(isLandscape, screenDensity);
	}

	// determine whether talkback is on or not
	private boolean isTalkBackOn() {
		// Reads the TalkBack state from the application each time it is called; the best-icon
		// click uses it to choose the disabled save description.
		return MagicShotApplication.isTalkBackOn();
	}
}
