/*
 * Funnels view clicks, as the view id, and dialog button clicks, as the which value, into one
 * OnCallBackListener.onClick(int) that shares a single integer space.
 */
package com.arcsoft.magicshotstudio.ui.common;

import android.content.DialogInterface;
import android.view.View;

public class DialogCallBack implements View.OnClickListener, DialogInterface.OnClickListener
{
	public interface OnCallBackListener{
		public void onClick(int id);
	}
	private OnCallBackListener callback = null;
	
	public DialogCallBack(OnCallBackListener callBack){
		this.callback = callBack;
	}
	
	@Override
	public void onClick(View v) {
		this.callback.onClick(v.getId());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.callback.onClick(which);
	}

}
