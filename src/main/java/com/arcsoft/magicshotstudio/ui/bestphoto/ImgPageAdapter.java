/*
 * Makes one PhotoViewLayout page per bitmap in the list. Each page is inflated from a layout,
 * given its bitmap and the shared zoom callback, and gets its position as its view id, which
 * ImgPage relies on to look pages up. The page view itself is the key object, so isViewFromObject
 * compares by identity.
 */
package com.arcsoft.magicshotstudio.ui.bestphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.arcsoft.magicshotstudio.R;
import com.arcsoft.magicshotstudio.ui.bestphoto.photoview.PhotoViewLayout;
import com.arcsoft.magicshotstudio.utils.ArcLog;

import java.util.List;

public class ImgPageAdapter extends PagerAdapter {

    /**
     * Elements are cast to Bitmap in instantiateItem.
     */
    private List mListItem;
    private PhotoViewLayout.ZoomStateCallback mZoomStateCallback = null;

    public ImgPageAdapter(List list, PhotoViewLayout.ZoomStateCallback zoomStateCallback) {
        mListItem = list;
        mZoomStateCallback = zoomStateCallback;
    }

    /**
     * Only pages instantiated after this call get the new callback. Existing pages keep the old
     * one.
     */
    public void setZoomStateCallback(PhotoViewLayout.ZoomStateCallback zoomStateCallback) {
        mZoomStateCallback = zoomStateCallback;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        return mListItem == null ? 0 : mListItem.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        PhotoViewLayout photoView = (PhotoViewLayout) ViewGroup.inflate(context, R.layout.bestphoto_photoview, null);
        Bitmap bmp = (Bitmap) mListItem.get(position);

        // The id equals the position so that ImgPage's findViewById(position) lookups find this
        // page.
        photoView.setId(position);
        photoView.initZoomView(context);
        photoView.setImageBitmap(bmp);
        ArcLog.e("xsj", "instantiateItem : " + mZoomStateCallback );
        // With no callback, the page cannot report zoom changes to the pager.
        if (mZoomStateCallback != null) {
            photoView.setZoomStateCallback(mZoomStateCallback);
        }
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return photoView;
    }
}
