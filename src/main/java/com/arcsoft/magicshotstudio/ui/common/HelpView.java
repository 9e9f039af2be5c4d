/*
 * Shows a full-screen help dialog with an image and a text block for one of six help types, laid
 * out differently in portrait and landscape. show() sets the text, applies the layout for the
 * chosen type through initHelpConfig and one per-type setter, then briefly shows and hides the
 * dialog so the text can be laid out. A posted runnable sends the measured line count to mHandler,
 * which sizes the text and shows the dialog for real. updateHelpConfig repeats the layout and
 * measuring pass for a new configuration. hide() dismisses the dialog and resets mCurrentHelpType
 * to -1, which makes any measurement still pending do nothing.
 */
package com.arcsoft.magicshotstudio.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.utils.APP_Constant;

/**
 * The HELP_TYPE_* values used in every switch come in through APP_Constant. The class is also the
 * OK button's click listener, so a tap on OK goes to onClick.
 */
public class HelpView implements APP_Constant, View.OnClickListener{
	
	/**
	 * Created once in the constructor and reused for every help type, so its content view and key
	 * listener are set again on each show.
	 */
	private Dialog mHelpWindow = null;
	
	private Context mContext = null;
	/**
	 * Captured at construction and used by show() to choose the orientation. updateHelpConfig
	 * receives a fresh Configuration instead.
	 */
	private Configuration mInitalConfig = null;
	
	
	/**
	 * Inflated once. The text, image and OK views below belong to it, and the setters change their
	 * layout params in place, so values a setter does not touch carry over from the previous help
	 * type.
	 */
	private View mHelpContentView = null;
	private View mOkButton = null;
	private TextView mHelpText = null;
	private ImageView mHelpImg = null;
	
	/**
	 * The top margin is applied when the OK button is pinned to the top (drama and pic motion
	 * object), and the bottom margin when it is pinned to the bottom (all other types).
	 */
	private int mOkButtonTopMargin = 0;
	private int mOkButtonBottomMargin = 0;

	/**
	 * Pixel sizes filled by getDimensionPixels. In every setter, fields ending in H are read on
	 * the landscape path and fields ending in V on the portrait path; fields without a suffix
	 * serve both.
	 */
	private int mBestPhotoHelpImgTopMarginV = 0;
	private int mBestPhotoHelpImgTopMarginH = 0;
	private int mBestPhotoHelpImgHeightV = 0;
	private int mBestPhotoHelpImgHeightH = 0;
	private int mBestPhotoHelpImgWidthV = 0;
	private int mBestPhotoHelpImgWidthH = 0;
	private int mBestPhotoHelpImgLeftMargin = 0;
	private int mBestPhotoHelpTextTopMarginV = 0;
	private int mBestPhotoHelpTextTopMarginH = 0;
	private int mBestPhotoHelpTextWidthV = 0;
	private int mBestPhotoHelpTextWidthH = 0;
	
	private int mBestFaceHelpImgTopMarginV = 0;
	private int mBestFaceHelpImgTopMarginH = 0;
	private int mBestFaceHelpImgHeightV = 0;
	private int mBestFaceHelpImgHeightH = 0;
	private int mBestFaceHelpImgWidthV = 0;
	private int mBestFaceHelpImgWidthH = 0;
	private int mBestFaceHelpImgLeftMargin = 0;
	private int mBestFaceHelpTextTopMarginV = 0;
	private int mBestFaceHelpTextTopMarginH = 0;
	private int mBestFaceHelpTextWidthV = 0;
	private int mBestFaceHelpTextWidthH = 0;
	
	/**
	 * Drama and pic motion object use one image width for both orientations and set no image
	 * margins, only a height per orientation.
	 */
	private int mDramaHelpImgHeightV = 0;
	private int mDramaHelpImgHeightH = 0;
	private int mDramaHelpImgWidth =0;
	private int mDramaHelpTextTopMarginV = 0;
	private int mDramaHelpTextTopMarginH = 0;
	private int mDramaHelpTextWidthV = 0;
	private int mDramaHelpTextWidthH = 0;
	
	private int mEraserHelpImgTopMarginV = 0;
	private int mEraserHelpImgTopMarginH = 0;
	private int mEraserHelpImgWidthV = 0;
	private int mEraserHelpImgWidthH = 0;
	private int mEraserHelpImgHeightV = 0;
	private int mEraserHelpImgHeightH = 0;
	private int mEraserHelpImgLeftMargin = 0;
	private int mEraserHelpTextTopMarginV = 0;
	private int mEraserHelpTextTopMarginH = 0;
	private int mEraserHelpTextWidthV = 0;
	private int mEraserHelpTextWidthH = 0;
	
	private int mPicMotionBlurHelpImgTopMarginV = 0;
	private int mPicMotionBlurHelpImgTopMarginH = 0;
	private int mPicMotionBlurHelpImgLeftMargin = 0;
	private int mPicMotionBlurHelpImgHeightV = 0;
	private int mPicMotionBlurHelpImgHeightH = 0;
	private int mPicMotionBlurHelpImgWidthV = 0;
	private int mPicMotionBlurHelpImgWidthH = 0;
	private int mPicMotionBlurHelpTextTopMarginV = 0;
	private int mPicMotionBlurHelpTextTopMarginH = 0;
	private int mPicMotionBlurHelpTextWidthV = 0;
	private int mPicMotionBlurHelpTextWidthH = 0;
	
	private int mPicMotionObjectHelpImgHeightV = 0;
	private int mPicMotionObjectHelpImgHeightH = 0;
	private int mPicMotionObjectHelpImgWidth =0;
	private int mPicMotionObjectHelpTextTopMarginV = 0;
	private int mPicMotionObjectHelpTextTopMarginH = 0;
	private int mPicMotionObjectHelpTextWidthV = 0;
	private int mPicMotionObjectHelpTextWidthH = 0;
	
	/**
	 * Maximum text lines per help type, landscape (H) and portrait (V). The setters apply them
	 * first, and the handler applies them again after it has fixed the text height from the
	 * measured line count.
	 */
	private final int BEST_PHOTO_TEXT_LINES_H = 2;
	private final int BEST_PHOTO_TEXT_LINES_V = 6;
	private final int BEST_FACE_TEXT_LINES_H = 2;
	private final int BEST_FACE_TEXT_LINES_V = 6;
	private final int DRAMA_SHOT_TEXT_LINES_H = 4;
	private final int DRAMA_SHOT_TEXT_LINES_V = 9;
	private final int ERASER_TEXT_LINES_H = 2;
	private final int ERASER_TEXT_LINES_V = 6;
	private final int PICMOTION_BLUR_TEXT_LINES_H = 2;
	private final int PICMOTION_BLUR_TEXT_LINES_V = 6;
	private final int PICMOTION_OBJECT_TEXT_LINES_H = 4;
	private final int PICMOTION_OBJECT_TEXT_LINES_V = 12;
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that constructs HelpView. Each message carries a line count in msg.what and finishes a
	 * show() or updateHelpConfig() pass.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A hide() before the measurement arrived keeps the dialog closed.
			if (mCurrentHelpType == -1) {
				return;
			}
			// The count is taken by the runnable posted to mHelpText, after the text view has been
			// attached and laid out at its new width.
			int lineCount = msg.what;
			int lineHeight = mContext.getResources().getDimensionPixelSize(R.dimen.help_text_line_height);
			// The height follows the measured lines, not the cap. For example, 3 lines at a 40 px
			// line height gives 120 px, even for best photo in landscape, where getMaxLines then
			// limits the display to 2.
			mHelpText.setHeight(lineCount * lineHeight);
			// The orientation is read from the live resources here, not from mInitalConfig as in
			// show().
			boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation);
			mHelpText.setMaxLines(getMaxLines(isLandscape));
			// This show makes the dialog visible again after show() or updateHelpConfig() hid it.
			// The key listener and focus are set only once the dialog is really visible.
			mHelpWindow.show();
			mHelpWindow.setOnKeyListener(mKeyListener);
			mOkButton.requestFocus();
		}
		        
	};
	
	/**
	 * Any key press makes the OK button focusable in touch mode and moves focus to it, so keyboard
	 * or D-pad input lands on OK.
	 */
	DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener(){
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			mOkButton.setFocusableInTouchMode(true);
			mOkButton.requestFocus();
			// Returning false leaves the key unconsumed, so the dialog still handles it, for
			// example Back.
			return false;
		}
	};
	
	/**
	 * Everything the dialog needs is built here once. show() must be called before the dialog
	 * appears.
	 */
	public HelpView(Context context){
		mContext = context;
		mInitalConfig = context.getResources().getConfiguration();
		// The dialog uses the app's full-screen style. Its content view is attached later, in
		// show().
		mHelpWindow = new Dialog(context, R.style.Fullscreen_Dialog);
		mHelpContentView = LayoutInflater.from(context).inflate(R.layout.help_guide_view, null);
		mHelpText = (TextView) mHelpContentView.findViewById(R.id.help_text);
		mHelpImg = (ImageView) mHelpContentView.findViewById(R.id.help_imgview);
		mOkButton = mHelpContentView.findViewById(R.id.help_ok_layout);
		// With this listener, a tap on OK runs hide().
		mOkButton.setOnClickListener(this);
		
		// Reads all dimension resources into pixels up front, so the setters only copy stored
		// ints.
		getDimensionPixels();
	}
	
	/**
	 * Set to -1 when no help is showing. The handler checks it to drop a measurement that arrives
	 * after hide(), and getMaxLines returns 0 for it.
	 */
	private int mCurrentHelpType = -1;
	
	/**
	 * Runs in a fixed order: set the text, apply the layout, attach the content, show, post the
	 * measurement, then hide. The handler later shows the dialog with the measured text height.
	 */
	public void show(int helpType){
		mCurrentHelpType = helpType;
		// The text set here is what stays. For all six known types, the background is replaced
		// right after by the orientation-specific drawable in the matching setter.
		switch (helpType) {
		case HELP_TYPE_BEST_PHOTO: // best photo
			mHelpImg.setBackgroundResource(R.drawable.help_guide_best_photo);
			mHelpText.setText(R.string.help_best_photo);			
			break;
			
		case HELP_TYPE_BEST_FACE: // best face
			mHelpImg.setBackgroundResource(R.drawable.help_guide_best_face);
			mHelpText.setText(R.string.help_best_face);
			break;
			
		case HELP_TYPE_DRAMA_SHOT: // drama
			mHelpImg.setBackgroundResource(R.drawable.help_guide_drama);
			mHelpText.setText(R.string.help_best_drama);
			break;
			
		case HELP_TYPE_ERASER: // eraser
			mHelpImg.setBackgroundResource(R.drawable.help_guide_eraser);
			mHelpText.setText(R.string.help_eraser);
			break;
			
		case HELP_TYPE_PICMOTION_BLUR: // pic motion blur
			mHelpImg.setBackgroundResource(R.drawable.help_guide_picmotion);
			mHelpText.setText(R.string.help_picmotion3);
			break;
			
		case HELP_TYPE_PICMOTION_OBJECT: // pic motion object
			mHelpImg.setBackgroundResource(R.drawable.help_guide_drama);
			mHelpText.setText(R.string.help_picmotion2);
			break;
			
		// An unknown type keeps the previous text and image. Only the OK button and the image's
		// bottom rule are reset by initHelpConfig.
		default:
			break;
		}
		
		// The layout is applied before the content is attached and shown, so the first layout pass
		// already uses this type's widths and margins.
		initHelpConfig(helpType, mInitalConfig);
		
		mHelpWindow.setContentView(mHelpContentView);
		// Showing attaches the views so the text can be measured. The hide() at the end of this
		// method takes the dialog off screen again until the handler's own show().
		mHelpWindow.show();
		// The runnable goes to the end of the UI queue and runs after this method returns, which
		// lets layout happen first. The line count travels to the handler as the message's what
		// value.
		mHelpText.post(new Runnable() {
		    @Override
		    public void run() {
		    	mHandler.sendEmptyMessage(mHelpText.getLineCount());
		    }
		});
		mHelpWindow.hide();
	}
	
	/**
	 * Picks the portrait cap for mCurrentHelpType and replaces it with the landscape cap when
	 * isLandscape is true. For example, drama gives 9 in portrait and 4 in landscape. Any other
	 * type, -1 included, returns 0.
	 */
	private int getMaxLines(boolean isLandscape){
		int maxlines = 0;
		switch (mCurrentHelpType) {
		case HELP_TYPE_BEST_PHOTO:
			maxlines = BEST_PHOTO_TEXT_LINES_V;
			if (isLandscape) {
				maxlines = BEST_PHOTO_TEXT_LINES_H;
			}
			break;
			
		case HELP_TYPE_BEST_FACE:
			maxlines = BEST_FACE_TEXT_LINES_V;
			if (isLandscape) {
				maxlines = BEST_FACE_TEXT_LINES_H;
			}
			break;
			
		case HELP_TYPE_DRAMA_SHOT:
			maxlines = DRAMA_SHOT_TEXT_LINES_V;
			if (isLandscape) {
				maxlines = DRAMA_SHOT_TEXT_LINES_H;
			}
			break;
			
		case HELP_TYPE_ERASER:
			maxlines = ERASER_TEXT_LINES_V;
			if (isLandscape) {
				maxlines = ERASER_TEXT_LINES_H;
			}
			break;
			
		case HELP_TYPE_PICMOTION_BLUR:
			maxlines = PICMOTION_BLUR_TEXT_LINES_V;
			if (isLandscape) {
				maxlines = PICMOTION_BLUR_TEXT_LINES_H;
			}
			break;
			
		case HELP_TYPE_PICMOTION_OBJECT:
			maxlines =PICMOTION_OBJECT_TEXT_LINES_V;
			if (isLandscape) {
				maxlines = PICMOTION_OBJECT_TEXT_LINES_H;
			}
			break;
			
		default:
			break;
		}
		return maxlines;
	}
	
	/**
	 * Resets the shared layout params that differ between types, then hands off to one per-type
	 * setter. It must run before the text is measured, because the text width it sets decides the
	 * line count.
	 */
	private void initHelpConfig(int helpType, Configuration newConfig){
		boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation);
		
		// The OK button first goes back to the default bottom position, clearing the top rule and
		// top margin a previous drama or pic motion object call may have left.
		RelativeLayout.LayoutParams param = (LayoutParams) mOkButton.getLayoutParams();
		param.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param.topMargin = 0;
		param.bottomMargin = mOkButtonBottomMargin;
		mOkButton.setLayoutParams(param);
		
		// drama and pic motion object keep the OK button at the top
		if(helpType == HELP_TYPE_DRAMA_SHOT || helpType == HELP_TYPE_PICMOTION_OBJECT){
			// Undoes the bottom placement just applied. Both rules are swapped, so the button is
			// never aligned to both top and bottom at once.
			param = (LayoutParams) mOkButton.getLayoutParams();
			param.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			param.topMargin = mOkButtonTopMargin;
			param.bottomMargin = 0;
			mOkButton.setLayoutParams(param);
		}
		// Only drama and pic motion object pin the image to the bottom; they add the rule again.
		((LayoutParams) mHelpImg.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// One setter runs per known type. An unknown type gets no image or text sizing.
		switch (helpType) {
		case HELP_TYPE_BEST_PHOTO:
			setBestPhotoParams(isLandscape);
			break;
			
		case HELP_TYPE_BEST_FACE:
			setBestFaceParams(isLandscape);
			break;
			
		case HELP_TYPE_DRAMA_SHOT:
			setDramaParams(isLandscape);
			break;
			
		case HELP_TYPE_ERASER:
			setEraserParams(isLandscape);
			break;
			
		case HELP_TYPE_PICMOTION_BLUR:
			setPicMotionBlurParams(isLandscape);
			break;
			
		case HELP_TYPE_PICMOTION_OBJECT:
			setPicMotionObjectParams(isLandscape);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Uses the drama drawables, with the image pinned to the bottom at one width and a height per
	 * orientation. Image top and left margins and horizontal centring are not set here, so they
	 * keep whatever an earlier setter left on the shared params.
	 */
	private void setPicMotionObjectParams(boolean isLandscape){
		if (isLandscape) {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_drama_l);
		}else {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_drama);
		}
		
		if(isLandscape){	
			
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mPicMotionObjectHelpTextTopMarginH;
			param.width = mPicMotionObjectHelpTextWidthH;
			
			mHelpText.setLayoutParams(param);
			mHelpText.setMaxLines(PICMOTION_OBJECT_TEXT_LINES_H);
			
			param = (LayoutParams) mHelpImg.getLayoutParams();
			
			param.width = mPicMotionObjectHelpImgWidth;
			param.height = mPicMotionObjectHelpImgHeightH;
			// Re-adds the bottom rule that initHelpConfig removed just before calling this setter.
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			mHelpImg.setLayoutParams(param);
	
		}else {
			
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mPicMotionObjectHelpTextTopMarginV;
			param.width = mPicMotionObjectHelpTextWidthV;
			
			mHelpText.setLayoutParams(param);
			mHelpText.setMaxLines(PICMOTION_OBJECT_TEXT_LINES_V);
			
			param = (LayoutParams) mHelpImg.getLayoutParams();
			
			param.width = mPicMotionObjectHelpImgWidth;
			param.height = mPicMotionObjectHelpImgHeightV;
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			mHelpImg.setLayoutParams(param);			
		}
	}
	
	/**
	 * In landscape, the image is freed from horizontal centring and placed with a left margin. In
	 * portrait, it is centred with a zero left margin. Each branch clears what the other one sets,
	 * so switching orientation leaves nothing stale.
	 */
	private void setPicMotionBlurParams(boolean isLandscape){
		if (isLandscape) {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_picmotion_l);
		}else {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_picmotion);
		}
		
		if(isLandscape){
			
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mPicMotionBlurHelpTextTopMarginH;
			param.width = mPicMotionBlurHelpTextWidthH;			
			mHelpText.setLayoutParams(param);
			mHelpText.setMaxLines(PICMOTION_BLUR_TEXT_LINES_H);
			
			param = (LayoutParams) mHelpImg.getLayoutParams();
			// Centring is removed so that the left margin positions the image from the parent's
			// left edge.
			param.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			param.topMargin = mPicMotionBlurHelpImgTopMarginH;
			param.leftMargin = mPicMotionBlurHelpImgLeftMargin;
			param.width = mPicMotionBlurHelpImgWidthH;
			param.height = mPicMotionBlurHelpImgHeightH;
			
			mHelpImg.setLayoutParams(param);
	
		}else {
			
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mPicMotionBlurHelpTextTopMarginV;
			param.width = mPicMotionBlurHelpTextWidthV;		
			
			mHelpText.setLayoutParams(param);
			mHelpText.setMaxLines(PICMOTION_BLUR_TEXT_LINES_V);
			
			//other param
			param = (LayoutParams) mHelpImg.getLayoutParams();
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The left margin is cleared because a previous landscape call may have set it, and it
			// would shift the centred image.
			param.leftMargin = 0;
			param.topMargin = mPicMotionBlurHelpImgTopMarginV;
			param.width = mPicMotionBlurHelpImgWidthV;
			param.height = mPicMotionBlurHelpImgHeightV;
			
			mHelpImg.setLayoutParams(param);			
		}
	}
	
	/**
	 * Follows the same pattern as the pic motion blur setter, with the eraser drawables and sizes:
	 * left-placed in landscape, centred in portrait.
	 */
	private void setEraserParams(boolean isLandscape){
		if (isLandscape) {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_eraser_l);
		}else {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_eraser);
		}
		
		if(isLandscape){		
			
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mEraserHelpTextTopMarginH;
			param.width = mEraserHelpTextWidthH;			
			mHelpText.setLayoutParams(param);
			mHelpText.setMaxLines(ERASER_TEXT_LINES_H);
			
			param = (LayoutParams) mHelpImg.getLayoutParams();
			param.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			param.topMargin = mEraserHelpImgTopMarginH;
			param.leftMargin = mEraserHelpImgLeftMargin;
			param.width = mEraserHelpImgWidthH;
			param.height = mEraserHelpImgHeightH;
			
			mHelpImg.setLayoutParams(param);

		}else {
			
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mEraserHelpTextTopMarginV;
			param.width = mEraserHelpTextWidthV;	
			
			mHelpText.setLayoutParams(param);
			mHelpText.setMaxLines(ERASER_TEXT_LINES_V);
			
			//other param
			param = (LayoutParams) mHelpImg.getLayoutParams();
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.leftMargin = 0;
			param.topMargin = mEraserHelpImgTopMarginV;
			param.width = mEraserHelpImgWidthV;
			param.height = mEraserHelpImgHeightV;
			
			mHelpImg.setLayoutParams(param);		
		}
	}
	
	/**
	 * Places the drama image the same way as setPicMotionObjectParams, with its own text sizes and
	 * line caps. Only the image height changes with orientation.
	 */
	private void setDramaParams(boolean isLandscape){
		if (isLandscape) {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_drama_l);
		}else {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_drama);
		}
		
		if(isLandscape){			
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mDramaHelpTextTopMarginH;
			param.width = mDramaHelpTextWidthH;			
			mHelpText.setLayoutParams(param);						
			mHelpText.setMaxLines(DRAMA_SHOT_TEXT_LINES_H);
			
			param = (LayoutParams) mHelpImg.getLayoutParams();
			// Pins the image to the bottom again, since initHelpConfig removes that rule before
			// every setter call.
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.width = mDramaHelpImgWidth;
			param.height = mDramaHelpImgHeightH;
			mHelpImg.setLayoutParams(param);
			
		}else {
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mDramaHelpTextTopMarginV;
			param.width = mDramaHelpTextWidthV;
			
			mHelpText.setLayoutParams(param);
			mHelpText.setMaxLines(DRAMA_SHOT_TEXT_LINES_V);
			
			param = (LayoutParams) mHelpImg.getLayoutParams();
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.width = mDramaHelpImgWidth;
			param.height = mDramaHelpImgHeightV;
			mHelpImg.setLayoutParams(param);
		}
	}
	
	/**
	 * Follows the same landscape-left and portrait-centred image pattern as the eraser setter,
	 * using the best photo drawables and sizes.
	 */
	private void setBestPhotoParams(boolean isLandscape){ 
		
		if (isLandscape) {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_best_photo_l);
		}else {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_best_photo);
		}
				
		if(isLandscape){
		
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mBestPhotoHelpTextTopMarginH;
			param.width = mBestPhotoHelpTextWidthH;		
			
			mHelpText.setLayoutParams(param);
			mHelpText.setMaxLines(BEST_PHOTO_TEXT_LINES_H);
			
			//Image
			param = (LayoutParams) mHelpImg.getLayoutParams();
			param.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			param.topMargin = mBestPhotoHelpImgTopMarginH;
			param.leftMargin = mBestPhotoHelpImgLeftMargin;
			param.width = mBestPhotoHelpImgWidthH;
			param.height = mBestPhotoHelpImgHeightH;
			
			mHelpImg.setLayoutParams(param);
		}else{		
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mBestPhotoHelpTextTopMarginV;
			param.width = mBestPhotoHelpTextWidthV;		
			
			mHelpText.setLayoutParams(param);
			mHelpText.setMaxLines(BEST_PHOTO_TEXT_LINES_V);
			
			//other param
			param = (LayoutParams) mHelpImg.getLayoutParams();
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.leftMargin = 0;
			param.topMargin = mBestPhotoHelpImgTopMarginV;
			param.width = mBestPhotoHelpImgWidthV;
			param.height = mBestPhotoHelpImgHeightV;
			
			mHelpImg.setLayoutParams(param);
		}
	}
	
	/**
	 * Follows the same pattern as setBestPhotoParams for best face. Unlike the other setters it is
	 * public, so calling it directly changes only the image and text params, not the OK button or
	 * the bottom rule.
	 */
	public void setBestFaceParams(boolean isLandscape){ 
		
		if (isLandscape) {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_best_face_l);
		}else {
			mHelpImg.setBackgroundResource(R.drawable.help_guide_best_face);
		}
		
		if(isLandscape){
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mBestFaceHelpTextTopMarginH;
			param.width = mBestFaceHelpTextWidthH;			
			mHelpText.setLayoutParams(param);
			
			mHelpText.setMaxLines(BEST_FACE_TEXT_LINES_H);
			
			//Image
			param = (LayoutParams) mHelpImg.getLayoutParams();
			param.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			param.topMargin = mBestFaceHelpImgTopMarginH;
			param.leftMargin = mBestFaceHelpImgLeftMargin;
			param.width = mBestFaceHelpImgWidthH;
			param.height = mBestFaceHelpImgHeightH;
			
			mHelpImg.setLayoutParams(param);
		}else{
			RelativeLayout.LayoutParams param = (LayoutParams) mHelpText.getLayoutParams();
			param.topMargin = mBestFaceHelpTextTopMarginV;
			param.width = mBestFaceHelpTextWidthV;		
			
			mHelpText.setLayoutParams(param);
			mHelpText.setMaxLines(BEST_FACE_TEXT_LINES_V);
			
			//other param
			param = (LayoutParams) mHelpImg.getLayoutParams();
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.leftMargin = 0;
			param.topMargin = mBestFaceHelpImgTopMarginV;
			param.width = mBestFaceHelpImgWidthV;
			param.height = mBestFaceHelpImgHeightV;
			mHelpImg.setLayoutParams(param);
		}
	}
	
	/**
	 * Reapplies the layout for newConfig and measures the text again, without changing the text or
	 * content view. The handler shows the dialog again only if mCurrentHelpType is not -1, so
	 * after hide() this call leaves it closed.
	 */
	public void updateHelpConfig(int helpType, Configuration newConfig){
		initHelpConfig(helpType, newConfig);
		mHelpText.post(new Runnable() {
		    @Override
		    public void run() {
		    	mHandler.sendEmptyMessage(mHelpText.getLineCount());
		    }
		});
		// Hides the dialog until the posted measurement arrives and the handler shows it at the
		// new size.
		mHelpWindow.hide();
	}
	
	/**
	 * Dismisses the dialog only while it is showing, but always resets the help type. That reset
	 * is what stops a pending handler message from reopening the dialog.
	 */
	public void hide(){
		if(isShown()){
			mHelpWindow.dismiss();
		}	
		mCurrentHelpType = -1;
	}
	
	/**
	 * Reports the dialog's own showing state. It returns false when there is no dialog.
	 */
	public boolean isShown(){
		return mHelpWindow != null ? mHelpWindow.isShowing() : false;
	}

	/**
	 * The only view with this listener is the OK button, so any click closes the help.
	 */
	@Override
	public void onClick(View v) {
		hide();
	}
	
	/**
	 * Returns the type passed to the last show(), or -1 after hide() or before any show().
	 */
	public int getHelpType(){
		return mCurrentHelpType;
	}
	
	/**
	 * Converts every dimension resource to whole pixels once, for the current display. Values are
	 * not re-read on a configuration change; only the H or V choice changes.
	 */
	private void getDimensionPixels(){
		Resources res = mContext.getResources();
		mOkButtonTopMargin = res.getDimensionPixelSize(R.dimen.help_okbutton_margin_top);
		mOkButtonBottomMargin = res.getDimensionPixelSize(R.dimen.help_okbutton_margin_bottom);
		mBestPhotoHelpImgTopMarginV = res.getDimensionPixelSize(R.dimen.help_bestphotoimg_margin_top_v);
		mBestPhotoHelpImgTopMarginH = res.getDimensionPixelSize(R.dimen.help_bestphotoimg_margin_top_h);
		mBestPhotoHelpImgHeightV = res.getDimensionPixelSize(R.dimen.help_bestphotoimg_height_v);
		mBestPhotoHelpImgHeightH = res.getDimensionPixelSize(R.dimen.help_bestphotoimg_height_h);
		mBestPhotoHelpImgWidthV = res.getDimensionPixelSize(R.dimen.help_bestphotoimg_width_v);
		mBestPhotoHelpImgWidthH = res.getDimensionPixelSize(R.dimen.help_bestphotoimg_width_h);
		mBestPhotoHelpImgLeftMargin = res.getDimensionPixelSize(R.dimen.help_bestphotoimg_margin_left);
		mBestPhotoHelpTextTopMarginV = res.getDimensionPixelSize(R.dimen.help_bestphototxt_margin_top_v);
		mBestPhotoHelpTextTopMarginH = res.getDimensionPixelSize(R.dimen.help_bestphototxt_margin_top_h);
		mBestPhotoHelpTextWidthV = res.getDimensionPixelSize(R.dimen.help_bestphototxt_width_v);
		mBestPhotoHelpTextWidthH = res.getDimensionPixelSize(R.dimen.help_bestphototxt_width_h);
		
		mBestFaceHelpImgTopMarginV = res.getDimensionPixelSize(R.dimen.help_bestfaceimg_margin_top_v);
		mBestFaceHelpImgTopMarginH = res.getDimensionPixelSize(R.dimen.help_bestfaceimg_margin_top_h);
		mBestFaceHelpImgHeightV = res.getDimensionPixelSize(R.dimen.help_bestfaceimg_height_v);
		mBestFaceHelpImgHeightH = res.getDimensionPixelSize(R.dimen.help_bestfaceimg_height_h);
		mBestFaceHelpImgWidthV = res.getDimensionPixelSize(R.dimen.help_bestfaceimg_width_v);
		mBestFaceHelpImgWidthH = res.getDimensionPixelSize(R.dimen.help_bestfaceimg_width_h);
		mBestFaceHelpImgLeftMargin = res.getDimensionPixelSize(R.dimen.help_bestfaceimg_margin_left);
		mBestFaceHelpTextTopMarginV = res.getDimensionPixelSize(R.dimen.help_bestfacetxt_margin_top_v);
		mBestFaceHelpTextTopMarginH = res.getDimensionPixelSize(R.dimen.help_bestfacetxt_margin_top_h);
		mBestFaceHelpTextWidthV = res.getDimensionPixelSize(R.dimen.help_bestfacetxt_width_v);
		mBestFaceHelpTextWidthH = res.getDimensionPixelSize(R.dimen.help_bestfacetxt_width_h);
		
		mDramaHelpImgHeightV = res.getDimensionPixelSize(R.dimen.help_dramaimg_height_v);
		mDramaHelpImgHeightH = res.getDimensionPixelSize(R.dimen.help_dramaimg_height_h);
		mDramaHelpImgWidth = res.getDimensionPixelSize(R.dimen.help_dramaimg_width);
		mDramaHelpTextTopMarginV = res.getDimensionPixelSize(R.dimen.help_dramatxt_margin_top_v);
		mDramaHelpTextTopMarginH = res.getDimensionPixelSize(R.dimen.help_dramatxt_margin_top_h);
		mDramaHelpTextWidthV = res.getDimensionPixelSize(R.dimen.help_dramatxt_width_v);
		mDramaHelpTextWidthH = res.getDimensionPixelSize(R.dimen.help_dramatxt_width_h);
		
		mEraserHelpImgTopMarginV = res.getDimensionPixelSize(R.dimen.help_eraserimg_margin_top_v);
		mEraserHelpImgTopMarginH = res.getDimensionPixelSize(R.dimen.help_eraserimg_margin_top_h);
		mEraserHelpImgWidthV = res.getDimensionPixelSize(R.dimen.help_eraserimg_width_v);
		mEraserHelpImgWidthH = res.getDimensionPixelSize(R.dimen.help_eraserimg_width_h);
		mEraserHelpImgHeightV = res.getDimensionPixelSize(R.dimen.help_eraserimg_height_v);
		mEraserHelpImgHeightH = res.getDimensionPixelSize(R.dimen.help_eraserimg_height_h);
		mEraserHelpImgLeftMargin = res.getDimensionPixelSize(R.dimen.help_eraserimg_margin_left);
		mEraserHelpTextTopMarginV = res.getDimensionPixelSize(R.dimen.help_erasertxt_margin_top_v);
		mEraserHelpTextTopMarginH = res.getDimensionPixelSize(R.dimen.help_erasertxt_margin_top_h);
		mEraserHelpTextWidthV = res.getDimensionPixelSize(R.dimen.help_erasertxt_width_v);
		mEraserHelpTextWidthH = res.getDimensionPixelSize(R.dimen.help_erasertxt_width_h);
		
		mPicMotionBlurHelpImgTopMarginV = res.getDimensionPixelSize(R.dimen.help_picmotionblurimg_margin_top_v);
		mPicMotionBlurHelpImgTopMarginH = res.getDimensionPixelSize(R.dimen.help_picmotionblurimg_margin_top_h);
		mPicMotionBlurHelpImgLeftMargin = res.getDimensionPixelSize(R.dimen.help_picmotionblurimg_left_margin);
		mPicMotionBlurHelpImgHeightV = res.getDimensionPixelSize(R.dimen.help_picmotionblurimg_height_v);
		mPicMotionBlurHelpImgHeightH = res.getDimensionPixelSize(R.dimen.help_picmotionblurimg_height_h);
		mPicMotionBlurHelpImgWidthV = res.getDimensionPixelSize(R.dimen.help_picmotionblurimg_width_v);
		mPicMotionBlurHelpImgWidthH = res.getDimensionPixelSize(R.dimen.help_picmotionblurimg_width_h);
		mPicMotionBlurHelpTextTopMarginV = res.getDimensionPixelSize(R.dimen.help_picmotionblurtxt_margin_top_v);
		mPicMotionBlurHelpTextTopMarginH = res.getDimensionPixelSize(R.dimen.help_picmotionblurtxt_margin_top_h);
		mPicMotionBlurHelpTextWidthV = res.getDimensionPixelSize(R.dimen.help_picmotionblurtxt_width_v);
		mPicMotionBlurHelpTextWidthH = res.getDimensionPixelSize(R.dimen.help_picmotionblurtxt_width_h);
		
		mPicMotionObjectHelpImgHeightV = res.getDimensionPixelSize(R.dimen.help_picmotionobjectimg_height_v);
		mPicMotionObjectHelpImgHeightH = res.getDimensionPixelSize(R.dimen.help_picmotionobjectimg_height_h);
		mPicMotionObjectHelpImgWidth = res.getDimensionPixelSize(R.dimen.help_picmotionobjectimg_width);
		mPicMotionObjectHelpTextTopMarginV = res.getDimensionPixelSize(R.dimen.help_picmotionobjecttxt_margin_top_v);
		mPicMotionObjectHelpTextTopMarginH = res.getDimensionPixelSize(R.dimen.help_picmotionobjecttxt_margin_top_h);
		mPicMotionObjectHelpTextWidthV = res.getDimensionPixelSize(R.dimen.help_picmotionobjecttxt_width_v);
		mPicMotionObjectHelpTextWidthH = res.getDimensionPixelSize(R.dimen.help_picmotionobjecttxt_width_h);
		
	}
}
