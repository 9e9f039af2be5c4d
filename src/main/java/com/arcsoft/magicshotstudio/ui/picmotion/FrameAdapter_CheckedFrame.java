/*
 * Adapts a list of FrameData entries for an adapter-backed list view. Checked frames show their
 * colour bitmap and stay clickable. Unchecked frames show their grey bitmap and are disabled. One
 * position at a time can be marked activated, which lights that row's selector view. setFrameList
 * must be called before any row is bound, because getView and isEnabled read the list directly.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.arcsoft.magicshotstudio.R;

import java.util.ArrayList;

/**
 * This class handles the data with the checkedFrame list.
 */
 
public class FrameAdapter_CheckedFrame extends BaseAdapter
{
	Context mContext;
	LayoutInflater mInflater;
	ArrayList<FrameData> mFrameArray;  // Frames to show
	ViewGroup mParent;
	/**
	 * -1 means no row is activated, since list positions start at 0.
	 */
	int mActivatedPostion;

	FrameAdapter_CheckedFrame(Context context)
	{
		mInflater = LayoutInflater.from(context);
		mActivatedPostion = -1;
		mContext = context;
	}

	public void setFrameList(ArrayList<FrameData> frameArray)
	{
		mFrameArray = frameArray;
	}

	public int getCount()
	{
		return mFrameArray != null ? mFrameArray.size() : 0;
	}

	public Object getItem(int position)
	{
		return mFrameArray != null ? mFrameArray.get(position) : null;
	}

	/**
	 * Only stores the position; the highlight appears when rows are next bound through getView.
	 */
	public void setActivated(int position)
	{
		mActivatedPostion = position;
	}

	public boolean isEnabled(int position)
	{
		return mFrameArray.get(position).mChecked;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		mParent = parent;
		ViewHolder holder;

		// The layout is picked only when a view is first inflated, from its frame's shape: 640x480
		// takes the _l layout, while 480x640 and square frames take _p. A recycled view keeps the
		// layout it was built with.
		if (convertView == null)
		{
			// Decide the view's orientation
			int width = mFrameArray.get(position).mFrame.getWidth();
			int height = mFrameArray.get(position).mFrame.getHeight();

			if (width > height)
				convertView = mInflater.inflate(R.layout.picmotion_frame_item_checked_l, null);
			else
				convertView = mInflater.inflate(R.layout.picmotion_frame_item_checked_p, null);

			holder = new ViewHolder();

			holder.frame = (ImageView)convertView.findViewById(R.id.frame_image);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		// This is reset on every bind because a recycled view may have shown another row.
		holder.frame.setTag(Integer.valueOf(position));

		if (mFrameArray.get(position).mChecked)
			holder.frame.setImageBitmap(mFrameArray.get(position).mFrame);
		else
			holder.frame.setImageBitmap(mFrameArray.get(position).mGreyFrame);

		// Unchecked frames can't be clicked
		convertView.setEnabled(mFrameArray.get(position).mChecked);

		View selectorView = convertView.findViewById(R.id.IB_SELECTOR);

		// Setting false explicitly clears the highlight a recycled view may still carry from an
		// earlier row.
		if (mActivatedPostion == position)
			selectorView.setActivated(true);
		else
			selectorView.setActivated(false);

		return convertView;
	}

	class ViewHolder
	{
		ImageView frame;
	}
}
