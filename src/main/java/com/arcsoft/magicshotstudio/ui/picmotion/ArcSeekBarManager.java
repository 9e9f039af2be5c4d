/*
 * Turns single-finger horizontal drags into changes of a ProgressBar value and reports them to a
 * SeekBarListener. A touch down shows the bar and its labels and records the start point and
 * progress; moves shift the progress by a third of the horizontal distance and update the number
 * label; up or cancel hands the final value to the listener and hides everything. Any event with a
 * second pointer cancels the gesture. mIsWorking is only stored and read, and stopWork also hides
 * the bar.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.ui.common.OutlineTextView;
import com.arcsoft.magicshotstudio.utils.UtilsFunction;

public class ArcSeekBarManager{
	public interface SeekBarListener {
		void startAdjust();
		void processWithSeekBarValue(int value);
		void endAdjust();
	}
	
	/** 按下多久后才算长按 */ 
	private final int LONG_PRESSED_TIME = 500;
	/** 长按消息 */
	private final int MSG_LONG_PRESSED_CHECK = 1;
	
	/** 是否长按 */
	private boolean mIsLongPressed = false;
	/** Down事件坐标 */
	private float mDownX = 0;
	/** 当前进度 */
	private int mCurProgress = 0;
	
	/** 水平滑动条的容器 */
	private RelativeLayout mLayout = null;
	/** 水平滑动条 */
	private ProgressBar mSeekBar = null;
	/** 水平滑动条上的数字 */
	private OutlineTextView mSeekBarValueView = null;
	/** 水平滑动条上的文字 */
	private OutlineTextView mSeekBarTextView = null;
	
	/** 是否在工作 */
	private boolean mIsWorking = false;
	/** 水平滑动条监听者 */
	private SeekBarListener mSeekBarListener = null;
	/** 长按消息监听 */
	private Handler mHandler = null;
	
	/**
	 * mCallback is an instance field initialiser, so it is already set when this body runs; the
	 * Handler binds to the calling thread's Looper, so this must be built on a thread that has
	 * one. The layout must hold all three views, since later calls use them without null checks.
	 */
	public ArcSeekBarManager(RelativeLayout layout) {
		mHandler = new Handler(mCallback);
		mLayout = layout;
		mSeekBar = (ProgressBar) layout.findViewById(R.id.picmotion_seek_bar);
		mSeekBarValueView = (OutlineTextView) layout.findViewById(R.id.picmotion_seek_bar_value);
		mSeekBarTextView = (OutlineTextView) layout.findViewById(R.id.picmotion_seek_bar_text);
	}
	
	public void setSeekBarListener(SeekBarListener listener) {
		mSeekBarListener = listener;
	}
	
	/* 处理水平滑动条的触摸事件 */
	public void processSeekBarTouchEvent(MotionEvent event) {
		float x = event.getX();
		// mIsLongPressed goes false here, so later moves only update mDownX until the next down.
		if (event.getPointerCount() > 1) {
			resetTouchEventState();
			return;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			showSeekBar();
			// Set straight away on down, so moves adjust the value without waiting for the
			// long-press message.
			mIsLongPressed = true;
			mCurProgress = mSeekBar.getProgress();
			if (null != mSeekBarListener) {
				mSeekBarListener.startAdjust();
			}

			// 用于长按开始
			mDownX = x;
			break;
			
			
		case MotionEvent.ACTION_MOVE:
			if (mIsLongPressed) {
				float distance = mDownX - x;
				// The cast applies before the division, so the distance is truncated, then divided
				// by 3 rounding toward zero. Down at x 100 with progress 50, move to x 160:
				// distance is -60 and value is 50 + 20 = 70; a move to x 101 gives (int)-1 / 3 =
				// 0, no change.
				int value = mCurProgress - (int) distance / 3;

				mSeekBar.setProgress(value);
				// Reads the progress back because ProgressBar clamps setProgress to its range, so
				// the label shows the stored value.
				int textValue = mSeekBar.getProgress();
				String strDegree = UtilsFunction.EnglishNumeberToArabic(textValue);
				if (null == strDegree) {
					// A value of 0 is shown as 1; when the converter returns null the plain
					// decimal number is used instead.
					mSeekBarValueView.setText("" + (textValue == 0 ? 1 : textValue));
				} else {
					mSeekBarValueView.setText("" + (textValue == 0 ? UtilsFunction.EnglishNumeberToArabic(1) : strDegree));
				}
			} else {
				mDownX = x;
			}
			break;
			
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (null != mSeekBarListener) {
				// The listener gets the final progress before endAdjust; resetTouchEventState then
				// calls endAdjust on it as well.
				mSeekBarListener.processWithSeekBarValue(mSeekBar.getProgress());
				mSeekBarListener.endAdjust();
			}

			resetTouchEventState();
			break;
		}
	}
	
	/** 显示水平     Bar */
	private void showSeekBar() {
		mSeekBar.setVisibility(View.VISIBLE);
		mSeekBarValueView.setVisibility(View.VISIBLE);
		mSeekBarTextView.setVisibility(View.VISIBLE);
	}
	
	/** 隐藏水平     Bar */
	public void hideSeekBar() {
		// Dropping any pending long-press message keeps the callback from showing the bar again
		// after it has been hidden.
		mHandler.removeMessages(MSG_LONG_PRESSED_CHECK);
		mSeekBar.setVisibility(View.GONE);
		mSeekBarValueView.setVisibility(View.GONE);
		mSeekBarTextView.setVisibility(View.GONE);
	}
	
	
	/** 重置事件状态 */
	private void resetTouchEventState() {
		hideSeekBar();
		if (null != mSeekBarListener) {
			mSeekBarListener.endAdjust();
		}
		mIsLongPressed = false;
		mDownX = 0;
	}
	
	
	/** 开始工作 **/
	public void startWork() {
		mIsWorking = true;
	}
	
	/** 停止工作 **/
	public void stopWork() {
		mIsWorking = false;
		hideSeekBar();
	}
	
	/** 是否在工作 **/
	public boolean isWorking() {
		return mIsWorking;
	}
	
	
	/////////////////////////////////////////////////////////////
	//                 SEEKBAR INTERFACE
	/////////////////////////////////////////////////////////////
	public void setSeekBarValue(int value) {
		mSeekBar.setProgress(value);
		
		String strBlur = UtilsFunction.EnglishNumeberToArabic(value);
		// Unlike the drag path, the given value is shown as is, including 0, and is not read back
		// after clamping.
		if (null == strBlur) {
			mSeekBarValueView.setText("" + value);
		} else {
			mSeekBarValueView.setText("" + strBlur);
		}
	}
	
	public int getSeekBarValue() {
		return mSeekBar.getProgress();
	}
	
	
	/////////////////////////////////////////////////////////////
	//                 PRIVATE CALLBACK
	/////////////////////////////////////////////////////////////
	/** 长按消息监听 */
	Handler.Callback mCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Repeats the down-event setup: shows the bar, starts adjusting from the current
			// progress and notifies the listener.
			case MSG_LONG_PRESSED_CHECK:
				showSeekBar();
				mIsLongPressed = true;
				mCurProgress = mSeekBar.getProgress();
				if (null != mSeekBarListener) {
					mSeekBarListener.startAdjust();
				}
				break;
			}
			
			// Returning true marks every message as handled, so the Handler's own handleMessage is
			// not called.
			return true;
		}
	};
}
