/*
 * A dialog that cannot be canceled by back press or outside touch, with a 0 to 100 progress bar
 * and a message line. show always restarts the bar at zero, and dimissDelay closes the dialog
 * after a delay.
 */
package com.arcsoft.magicshotstudio.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.R;

public class WaitingProgressDialog extends Dialog {
	
	public final static int PROGRESS_MAX = 100;
	private ProgressBar mProgressBar = null;
	private TextView mTextView;
	
	public WaitingProgressDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}
	
	public WaitingProgressDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}

	public WaitingProgressDialog(Context context) {
		this(context, R.style.Theme_dialog);
		init(context);
	}
	
	private void init(Context context) {
		setContentView(R.layout.waiting_progress_dialog);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		mProgressBar = (ProgressBar)findViewById(R.id.progressbar);
		mTextView = (TextView)findViewById(R.id.progressing_text);
		reset();
	}

	/**
	 * Negative values are ignored and anything at or above 100 is clamped, so 150 shows as 100 and
	 * -5 leaves the bar unchanged.
	 */
	public void updateProgress(int value) {
		if (value < 0) {
			return;
		}
		
		if (value >= PROGRESS_MAX) {
			value = PROGRESS_MAX;
		}
		mProgressBar.setProgress(value);
	}
	
	public void dimissDelay(long delayMillis) {
		// Posted through the progress bar's View.postDelayed, so dismiss runs on the UI thread
		// after delayMillis.
		mProgressBar.postDelayed(new Runnable() {

			@Override
			public void run() {
				dismiss();
			}
			
		}, delayMillis);
	}

	@Override
	public void show() {
		// Clears leftover progress from an earlier showing before the dialog becomes visible.
		reset();
		super.show();
	}

	public void reset() {
		mProgressBar.setProgress(0);
	}
	
	public void setMessage(String str) {
		mTextView.setText(str);
	}
}
