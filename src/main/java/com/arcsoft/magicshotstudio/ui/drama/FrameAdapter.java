/*
 * Feeds a list of FrameData items to an adapter view, one row per frame showing its bitmap and a
 * check box set from the item's checked flag. The list is held by reference from setFrameList, and
 * getView reuses recycled rows through a ViewHolder stored in the row's tag.
 */
package com.arcsoft.magicshotstudio.ui.drama;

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

    class ViewHolder {
        CheckBox check;
        ImageView frame;
    }

    LayoutInflater mInflater;
    Context mContext;
    ArrayList<FrameData> mFrameArray;

    /**
     * Only the same package can construct it; the list stays null until setFrameList, so the count
     * is 0 until then.
     */
    FrameAdapter(Context ctxt) {
        mInflater = LayoutInflater.from(ctxt);
        mContext = ctxt;
    }

    public void setFrameList(ArrayList<FrameData> frameArray) {
        mFrameArray = frameArray;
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
        if (getCount() <= 0) {
            return null;
        }
        ViewHolder holder = null;
        if (convertView == null) {
            // The layout is chosen only when a row is inflated, from that frame's bitmap: wider
            // than tall uses the _l layout, square or taller uses the _p layout. A recycled row
            // keeps the layout it was first inflated with.
            int width = mFrameArray.get(position).mFrame.getWidth();
            int height = mFrameArray.get(position).mFrame.getHeight();
            if (width > height) {
                convertView = mInflater.inflate(R.layout.drama_frame_item_l,
                        null);
            } else {
                convertView = mInflater.inflate(R.layout.drama_frame_item_p,
                        null);
            }

            holder = new ViewHolder();
            holder.check = (CheckBox) convertView
                    .findViewById(R.id.check_box);

            holder.frame = (ImageView) convertView
                    .findViewById(R.id.frame_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        boolean bCheck = mFrameArray.get(position).mChecked;
        // Both child views carry the item position as their tag, and the checked state drives the
        // row's accessibility description.
        holder.check.setTag(position);
        holder.check.setChecked(bCheck);
        holder.frame.setTag(position);
        holder.frame.setImageBitmap(mFrameArray.get(position).mFrame);

        Resources res = mContext.getResources();
        if (bCheck) {
            convertView.setContentDescription(res.getString(R.string.text_check));
        } else {
            convertView.setContentDescription(res.getString(R.string.text_uncheck));
        }

        return convertView;
    }
}
