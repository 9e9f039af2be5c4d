/*
 * Turns one or more image file paths into MediaStore content URIs and opens the system share
 * chooser with a JPEG send intent. shareFile and shareFiles clear and refill the URI list, then
 * showShareChooser builds the intent. getPackageInfo later reuses that intent to list the matching
 * activities, sorted.
 */
package com.arcsoft.magicshotstudio.ui.common;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.arcsoft.magicshotstudio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
	
	private String tag = ShareDialog.class.getSimpleName();
	Context mContext = null;
	/**
	 * URIs for the current share, refilled by each shareFile or shareFiles call.
	 */
	ArrayList<Uri> mUriPath = new ArrayList<Uri>();
	
	Intent mIntent = null;
	
	List<ActInfo> mActInfoList = null;
	int mActCount = 0;
	long mLastTime = 0L;
	final int VALID_CLICK_INTERVAL = 1000;
	
	
	class ActInfo {
		public String labelName = "";
		public String packageName = "";
		public String actName = "";
		public int icon = 0;
	}
	
	public ShareDialog(Context context) {
		mContext = context;
	}
	public void setUri(Uri path) {
		mUriPath.add(path);
	}
	
	/**
	 * Looks up the image row whose _data column equals the path and returns its content URI.
	 * Returns null when no row matches or the query fails; the cursor is closed in every case.
	 */
	private Uri getContentUri(String path)
	{
		Uri uri = null;
		Cursor cursor = null;
		String[] projection = new String[] { MediaStore.Images.Media._ID};
		Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String selection = "_data=?";
		String[] selectionArgs = new String[] { path };
		try {
			cursor = mContext.getContentResolver().query(baseUri, projection, selection, selectionArgs, null);
			if ((null != cursor) && (0 != cursor.getCount()) && (cursor.moveToFirst())) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				uri = ContentUris.withAppendedId(baseUri, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
			   cursor.close();
			}
		}
		
		return uri;
	}
	
	public void shareFile(String fName) {
		if (null != mUriPath) {
			mUriPath.clear();
		}
		// A path not found in MediaStore adds a null entry, which is still passed on to the
		// chooser.
		setUri(getContentUri(fName));
		showShareChooser();
	}
	public void shareFiles(String[] fNames) {
		if (null != mUriPath) {
			mUriPath.clear();
		}
		for (String name : fNames) {
			setUri(getContentUri(name));
		}
		showShareChooser();
	}
	
	private void showShareChooser() {
		long currTime = System.currentTimeMillis();
		// Any call within 1000 ms of the previous one is dropped, and mLastTime is updated even
		// then. Calls at 0, 800 and 1900 ms show the chooser at 0 and at 1900 only.
		boolean isDoubleClick = (currTime - mLastTime) < VALID_CLICK_INTERVAL;
	    mLastTime = currTime;
	    if (isDoubleClick) {
	    	return;
	    }
	    
		mIntent = new Intent();
	    // Two or more URIs use SEND_MULTIPLE with a list extra; otherwise a single stream extra is
	    // read from index 0, so the list must hold at least one entry.
	    boolean multiImage = (mUriPath.size() > 1);
	    String action = multiImage ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
		mIntent.setAction(action);
		mIntent.setType("image/jpeg");
		
		if (multiImage) {
			mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriPath);
		} else {
			mIntent.putExtra(Intent.EXTRA_STREAM, mUriPath.get(0));
		}
		
		Intent chooserIntent = Intent.createChooser(mIntent, mContext.getString(R.string.text_share_via));
		mContext.startActivity(chooserIntent);
				
	}

	/**
	 * Needs mIntent from a showShareChooser call that was not dropped. Fills mActInfoList with the
	 * activities able to handle that intent, sorted by display name, and sets mActCount to their
	 * number.
	 */
	public void getPackageInfo() {
		PackageManager pm = mContext.getPackageManager();
		
		List<ResolveInfo> resInfoList = pm.queryIntentActivities(mIntent, 0);
		Collections.sort(resInfoList, new  ResolveInfo.DisplayNameComparator(pm));
		mActInfoList = new ArrayList<ActInfo>();
		
		
		for (int i = 0 ; i < resInfoList.size() ; i++)
		{
			ResolveInfo resInfo = resInfoList.get(i);
			ActInfo actInfo = new ActInfo();
			
			
			actInfo.actName = resInfo.activityInfo.name;
			actInfo.labelName = resInfo.loadLabel(pm).toString();
			actInfo.packageName = resInfo.activityInfo.applicationInfo.packageName;
			actInfo.icon = resInfo.icon;
			
			mActInfoList.add(actInfo);
			
		}
		
		mActCount = mActInfoList.size();
		
		
	}
}
