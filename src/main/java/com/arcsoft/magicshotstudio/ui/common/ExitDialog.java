/*
 * Builds a save-changes dialog with up to three buttons, all reporting to one DialogCallBack. The
 * button choice is kept in three flags, so each show rebuilds the builder and the dialog with the
 * same set.
 */
package com.arcsoft.magicshotstudio.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.arcsoft.magicshotstudio.R;

public class ExitDialog  {
	public enum ExitDialogType {
		SAVE_CHANGES, DISCARD_IMAGE;
	}
	
	private Context mContext = null;
	private AlertDialog mDialog = null;
	private AlertDialog.Builder mDialogBuilder = null;
	/**
	 * These equal the DialogInterface constants, so the which value a DialogCallBack forwards can
	 * be compared with them.
	 */
	public static final int ID_COM_SAVE_BTN = DialogInterface.BUTTON_POSITIVE;
	public static final int ID_COM_CANCEL_BTN = DialogInterface.BUTTON_NEUTRAL;
	public static final int ID_COM_DISCARD_BTN = DialogInterface.BUTTON_NEGATIVE;
	
	boolean mHasSave = true;
	boolean mHasCancel = true;
	boolean mHasDiscard = true;
	
	DialogCallBack mDialogCallBack = null;
	
	public void dismiss(){
		if(mDialog != null){
			mDialog.dismiss();
		}
	}
	
	/**
	 * Closes the dialog an earlier call left open, then builds a new builder and dialog, so
	 * setBtnOnClick must come first. Buttons bind mDialogCallBack when they are created here, as
	 * the last setDialogButtons call chose them (all three by default).
	 */
	public void show(){
		dismiss();
		mDialogBuilder = new AlertDialog.Builder(mContext, R.style.Theme_dialog);
		setTitle(R.string.save_changes_popup_header);
	    View view = LayoutInflater.from(mContext).inflate(R.layout.exit_dialog_view, null);
	    mDialogBuilder.setView(view);
	    setDialogButtons(mHasSave, mHasCancel, mHasDiscard);
	    if(mDialog != null){
	    	mDialog.show();
			int color = mContext.getResources().getColor(R.color.exit_dialog_button_color);
			Typeface font = Typeface.create("sec-roboto-light", Typeface.BOLD);
			Button negativeBtn  = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			Button neutralBtn  = mDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			Button positiveBtn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if(negativeBtn != null){
				negativeBtn.setTextColor(color);
				negativeBtn.setTypeface(font);
				negativeBtn.setTextSize(15f);
			}if(neutralBtn != null){
				neutralBtn.setTextColor(color);
				neutralBtn.setTypeface(font);
				neutralBtn.setTextSize(15f);
			}if(positiveBtn != null){
				positiveBtn.setTextColor(color);
				positiveBtn.setTypeface(font);
				positiveBtn.setTextSize(15f);
			}
	    }
	}
	
	public ExitDialog(Context context){
		mContext = context;
	}
	
	public void setBtnOnClick(DialogCallBack listener){
		mDialogCallBack = listener;
	}

	/**
	 * Before the first show there is no builder and this does nothing; after it, the change
	 * reaches only a dialog created later from the same builder, as setDialogButtons does.
	 */
	public void setTitle(int titleId){
		if(mDialogBuilder != null){
			mDialogBuilder.setTitle(titleId);
		}
	}
	
	public void setMessage(int messageId){
		if(mDialogBuilder != null){
			mDialogBuilder.setMessage(messageId);
		}
	}
	
	/**
	 * Before the first show only the flags are stored. hasDiscard adds the neutral button and
	 * hasCancel the negative one. Each call with a builder creates a new dialog into mDialog,
	 * bound to the callback set at that moment.
	 */
	public void setDialogButtons(boolean hasSave, boolean hasCancel, boolean hasDiscard){
		mHasSave = hasSave;
		mHasCancel = hasCancel;
		mHasDiscard = hasDiscard;
		if(mDialogBuilder != null){
			if(mHasSave){
				mDialogBuilder.setPositiveButton(R.string.text_save, mDialogCallBack);
			}
			if(mHasDiscard){
				mDialogBuilder.setNeutralButton(R.string.text_cancel, mDialogCallBack);
			}
			if(mHasCancel){
				mDialogBuilder.setNegativeButton(R.string.common_exit_dialog_title, mDialogCallBack);
			}
			mDialog = mDialogBuilder.create();
			// Touches outside the dialog do not close it.
			mDialog.setCanceledOnTouchOutside(false);
		}
	}
}
