/*
 * Supplies list rows for a list of FrameData frames. Each row shows the frame bitmap when the
 * frame is checked and its grey bitmap otherwise, and only checked rows are enabled. One position
 * at a time can be marked activated through setActivated; that row's selector view is activated
 * and its content description is switched.
 */
package com.arcsoft.magicshotstudio.ui.drama;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.arcsoft.magicshotstudio.R;

import java.util.ArrayList;

public class FrameAdapter_CheckedFrame extends BaseAdapter {
	
	LayoutInflater mInflater;
	ArrayList<FrameData> mFrameArray;
	/**
	 * -1 means no row is activated, because getView compares this value against real positions,
	 * which start at 0.
	 */
	int mActivatedPostion;
	ViewGroup mParent;
	Context mContext;
	
	FrameAdapter_CheckedFrame(Context context)
	{
		mInflater = LayoutInflater.from(context);
		mActivatedPostion = -1;
		mContext = context;
	}
	
	/**
	 * Keeps the list reference as given and does not call notifyDataSetChanged itself.
	 */
	public void setFrameList(ArrayList<FrameData> frame_array)
	{
		mFrameArray = frame_array;
	}
	
	public int getCount() {
		return mFrameArray != null ? mFrameArray.size() : 0;
	}

	public Object getItem(int position) {
		
		return mFrameArray != null ? mFrameArray.get(position) : null;
	}
	

	public void setActivated(int position){
		mActivatedPostion = position;
	}
	
	public int getActivatedPos(){
		return mActivatedPostion;
	}

	/**
	 * Matches the enabled state getView sets on each row view, so unchecked frames report as
	 * disabled rows.
	 */
	public boolean isEnabled(int position){
		return mFrameArray.get(position).mChecked;
	}
	
	public long getItemId(int position) {
		
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		mParent = parent;
		
		ViewHolder holder;
		
		if (convertView == null) {
			int frame_width = mFrameArray.get(position).mFrame.getWidth();
			int frame_height = mFrameArray.get(position).mFrame.getHeight();
			
			// The layout is picked from the frame's shape when a row is first inflated. A 640x480
			// frame takes the _l layout, while a 480x640 or square frame takes _p.
			if(frame_width > frame_height){
				convertView = mInflater.inflate(R.layout.drama_frame_item_checked_l, null);
			}
			else{
				convertView = mInflater.inflate(R.layout.drama_frame_item_checked_p, null);
			}
			holder = new ViewHolder();

			holder.frame = (ImageView) convertView.findViewById(R.id.frame_image);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Stores the row's current position on the image view. It is updated on every bind because
		// recycled views move between rows.
		holder.frame.setTag(position);
		if(mFrameArray.get(position).mChecked)
		{
			holder.frame.setImageBitmap(mFrameArray.get(position).mFrame);
		}
		else
		{
			holder.frame.setImageBitmap(mFrameArray.get(position).mGreyFrame);
		}
		convertView.setEnabled(mFrameArray.get(position).mChecked);
		
		View selectorView = convertView.findViewById(R.id.IB_SELECTOR);
		Resources res = mContext.getResources();
		if(mActivatedPostion == position){
			selectorView.setActivated(true);
			convertView.setContentDescription(res.getString(R.string.text_check));
		}else{
			selectorView.setActivated(false);
			convertView.setContentDescription(res.getString(R.string.text_uncheck));
		}
		
		return convertView;
	}
	
	class ViewHolder
	{
		ImageView frame;
	}


}
