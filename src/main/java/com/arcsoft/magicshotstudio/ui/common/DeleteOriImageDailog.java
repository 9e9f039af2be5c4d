/*
 * Shows a confirmation dialog about deleting the original image, with a checkbox whose state is
 * saved in shared preferences as whether the dialog still needs to be shown. The constructor
 * inflates the content view once and reuses it for every showDialog call. The static mMessHeight
 * is shared by all instances: getHeightForDialog measures the message panel, and a later
 * construction sizes the panel from that value.
 */
package com.arcsoft.magicshotstudio.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.activity.BaseActivity;

public class DeleteOriImageDailog{
	/**
	 * These equal DialogInterface.BUTTON_POSITIVE and BUTTON_NEUTRAL, the which values that
	 * showDialog's two buttons deliver.
	 */
	public static final int BUTTON_YES = -1;
	public static final int BUTTON_NO = -3;
	/**
	 * Zero means not measured yet; after initDailog applies a measured value it holds a layout
	 * height, which later constructions also see.
	 */
	public static int mMessHeight = 0;
	private AlertDialog.Builder mBuilder = null;
	private AlertDialog mDialog = null;
	private CheckBox mCheckBox = null;
	private LinearLayout mMessageLayout;
	private View mView;
	private Handler mHandler;
	
	private SharedPreferences mSharedPref = null;
	private SharedPreferences.Editor mEditor = null;
	private Context mContext = null;
	
	public DeleteOriImageDailog(Context context) {
		this(context, R.style.Theme_dialog);
	}
	
	public DeleteOriImageDailog(Context context, int theme) {
		mContext = context;
		mBuilder = new AlertDialog.Builder(context, theme);
		initSharedPreferences(context);
		initDailog(context);
	}
	
	private void initSharedPreferences(Context context) {
		// The same file and key are read again in initDailog.
		mSharedPref = context.getSharedPreferences("MAGICSHOT_SPF_Key", Context.MODE_PRIVATE);
		mEditor = mSharedPref.edit();
	}
	
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(mSharedPref != null && mEditor != null) {
				// A checked box means do not show again, so the negation is stored.
				mEditor.putBoolean("TYPE_DELETE_DAILOG_NEED_SHOW", !isChecked);
				mEditor.commit();
			}
		}
		
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
		}
		
	};
	
	private void initDailog(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.delete_image_dailog, null);
		mView = view;
		Configuration config = context.getResources().getConfiguration();

		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
		}
		mMessageLayout = (LinearLayout)view.findViewById(R.id.dialog_message_panel);
		
		int largeFontMesHeight = context.getResources().getDimensionPixelSize(R.dimen.delete_dialog_message_lay_height);
		int largeFontMesHeight_l = context.getResources().getDimensionPixelSize(R.dimen.delete_dialog_message_lay_height_l);
		
		Log.e("DeleteDialog", "initDailog mMessHeight:"+mMessHeight);
		Log.e("DeleteDialog", "initDailog largeFontMesHeight:"+largeFontMesHeight);
		Log.e("DeleteDialog", "initDailog largeFontMesHeight_l:"+largeFontMesHeight_l);
		
		// A height measured earlier by getHeightForDialog() means large fonts need a fixed height
		if(mMessHeight != 0){
			if(mMessHeight > largeFontMesHeight){
				mMessHeight = largeFontMesHeight_l;
			}else{
				// Once this is WRAP_CONTENT (-2), the next construction sees a nonzero value below
				// the threshold and keeps WRAP_CONTENT.
				mMessHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
			}
			Log.e("DeleteDialog", "initDailog 2 mMessHeight:"+mMessHeight);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mMessageLayout.getLayoutParams();
			param.height = mMessHeight;
			mMessageLayout.setLayoutParams(param);
		}

		mCheckBox = (CheckBox)view.findViewById(R.id.check_box);
		mCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mCheckBox.setOnClickListener(mOnClickListener);
		SharedPreferences sharedPref = context.getSharedPreferences("MAGICSHOT_SPF_Key", Context.MODE_PRIVATE);
		boolean needShow = sharedPref.getBoolean("TYPE_DELETE_DAILOG_NEED_SHOW", true);
		// The listener is already attached, so when the saved value is false, checking the box
		// writes that same false back.
		mCheckBox.setChecked(needShow ? false : true);
		
		mBuilder.setView(view);
		mBuilder.setTitle(R.string.original_image_popup_header);
		
	}
	
	/**
	 * Both buttons report through the same DialogCallBack, which forwards the which value; with a
	 * null listener the buttons just close the dialog.
	 */
	public void showDialog(DialogCallBack listener) {
		mBuilder.setPositiveButton(R.string.text_ok, listener);
		mBuilder.setNeutralButton(R.string.common_exit_dialog_title, listener);
		// The builder reuses the one inflated view, so it leaves the dialog an earlier call built.
		if(mView.getParent() != null){
			((ViewGroup) mView.getParent()).removeView(mView);
		}
		// Each call builds a new AlertDialog from the builder and stores it in mDialog in place of
		// the earlier one.
		mDialog =  mBuilder.show();
		int color = mContext.getResources().getColor(R.color.exit_dialog_button_color);
		Typeface font = Typeface.create("sec-roboto-light", Typeface.BOLD);
		// The buttons exist only once the dialog is shown, so styling comes after show.
		Button neutralBtn  = mDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		Button positiveBtn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(neutralBtn != null){
			neutralBtn.setTextColor(color);
			neutralBtn.setTypeface(font);
			neutralBtn.setTextSize(15f);
		}if(positiveBtn != null){
			positiveBtn.setTextColor(color);
			positiveBtn.setTypeface(font);
			positiveBtn.setTextSize(15f);
		}
	}
	
	/**
	 * Applies only to dialogs built by later showDialog calls.
	 */
	public void setCancelListener(DialogInterface.OnCancelListener listener){
		mBuilder.setOnCancelListener(listener);
	}
	
	public void dismiss(){
		if(mDialog != null){
			mDialog.dismiss();
		}
	}
	
	/**
	 * True means the user asked not to see the dialog again, matching the stored preference.
	 */
	public boolean isCheckBoxChecked() {
		return mCheckBox == null ? false : mCheckBox.isChecked();
	}
	
	public boolean isShowing() {
		if(mDialog != null) {
			return mDialog.isShowing();
		}else
			return false;
	}
	
	/**
	 * Shows the dialog, hides it at once, and about 10 ms later records the message height in
	 * mMessHeight. It then sends BaseActivity.MSG_SHOW_DEL_DIALOG with the height in arg1.
	 * setHandler must be called first.
	 */
	public void getHeightForDialog(){
		showDialog(null);
		if(mMessageLayout != null) {
			mMessageLayout.postDelayed(new Runnable(){

				@Override
				public void run() {
					mMessHeight = mMessageLayout.getHeight();
					Message msg = new Message();
					msg.what = BaseActivity.MSG_SHOW_DEL_DIALOG;
					msg.arg1 = mMessageLayout.getHeight();
					mHandler.sendMessage(msg);
				}
				
			}, 10);
		}
		if(mDialog != null){
			mDialog.hide();
		}
	}
	
	public void setHandler(Handler handler){
		mHandler = handler;
	}
}
