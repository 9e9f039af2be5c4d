/*
 * Supplies list rows for a set of frames, each row showing the frame bitmap and a checkbox holding
 * that frame's checked flag. The caller hands over the list with setFrameList; getView inflates a
 * landscape or portrait layout for new rows, reuses recycled rows through a ViewHolder, and sets
 * the row's content description from the check state.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.arcsoft.magicshotstudio.R;

import java.util.ArrayList;

public class FrameAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater mInflater;
	ArrayList<FrameData> mFrameArray;

	FrameAdapter(Context context) {

		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so changes to it show up the next time
	 * rows are built.
	 */
	public void setFrameList(ArrayList<FrameData> list) {
		mFrameArray = list;

	}

	@Override
	public int getCount() {

		return mFrameArray != null ? mFrameArray.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mFrameArray != null ? mFrameArray.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no list or an empty list, no row is built and null is returned.
		if (getCount() <= 0) {
			return null;
		}
		ViewHolder holder;
		if (convertView == null) {

			int frameWidth = mFrameArray.get(position).mFrame.getWidth();
			int frameHeight = mFrameArray.get(position).mFrame.getHeight();

			// Square frames take the portrait layout. The layout is chosen only when a row is
			// created, so a recycled row keeps the orientation of the frame it was first made for.
			if (frameWidth > frameHeight) {   // horizontal picture
				convertView = mInflater.inflate(
						R.layout.picmotion_frame_item_l, null);
			} else {   // vertical picture  
				convertView = mInflater.inflate(
						R.layout.picmotion_frame_item_p, null);
			}

			holder = new ViewHolder();
			holder.check = (CheckBox) convertView.findViewById(R.id.check_box);
			holder.frame = (ImageView) convertView.findViewById(R.id.frame_image);
			
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();

		}
		boolean bCheck = mFrameArray.get(position).mChecked;
		// Both views are tagged with the row position so code holding either view can look up its
		// FrameData.
		holder.check.setTag(Integer.valueOf(position));
		holder.check.setChecked(bCheck);

		holder.frame.setTag(Integer.valueOf(position));
		holder.frame.setImageBitmap(mFrameArray.get(position).mFrame);
		
		Resources res = this.mContext.getResources();
		if (bCheck) {
			convertView.setContentDescription(res.getString(R.string.text_check));
		} else {
			convertView.setContentDescription(res.getString(R.string.text_uncheck));
		}
		return convertView;
	}

	/**
	 * Caches the two child views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		CheckBox check;
		ImageView frame;
	}

}
