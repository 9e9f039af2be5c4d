/*
 * setAdapter registers an observer, and any data change rebuilds every child from the adapter.
 * Measuring puts the rows side by side at their natural widths, and layout centres each row
 * vertically. A gesture detector moves the scroll x, clamped to the rows' total width, and maps a
 * tap back to the row under it.
 */
package com.arcsoft.magicshotstudio.ui.drama;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * The strip of shots: the adapter's rows side by side, one child per item, scrolled by dragging.
 * A tap on an item the adapter reports enabled clicks it.
 */
public class FrameListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter = null;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRows();
        }

        @Override
        public void onInvalidated() {
            fillRows();
        }
    };

    public FrameListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture at the down event; otherwise the detector
                // would report no later scrolls or taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous finger position minus the new one. For example, at
                // scroll 100, a 30 px drag to the left gives distanceX 30 and scroll 130, then
                // clamped.
                scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Adding the scroll turns the view x into a row coordinate, since rows are laid
                // out from 0.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View row = getChildAt(i);
                    if (x >= row.getLeft() && x < row.getRight() && mAdapter.isEnabled(i)) {
                        return performItemClick(row, i, mAdapter.getItemId(i));
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fillRows();
    }

    private void fillRows() {
        removeAllViewsInLayout();
        int count = (mAdapter == null) ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Passing no view to reuse means each rebuild creates every row anew.
            View row = mAdapter.getView(i, null, this);
            if (row != null) {
                // Added without a layout request per row; one requestLayout follows once all rows
                // are in.
                addViewInLayout(row, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rowHeight = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            // Rows get any width they want, but no more height than the view's own.
            row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), rowHeight);
            width += row.getMeasuredWidth();
            height = Math.max(height, row.getMeasuredHeight());
        }
        // resolveSize caps the total to the spec. For example, three 100 px rows in an exact 250
        // px spec measure 250 wide and leave 50 px to scroll.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            int y = (bottom - top - row.getMeasuredHeight()) / 2;
            row.layout(x, y, x + row.getMeasuredWidth(), y + row.getMeasuredHeight());
            x += row.getMeasuredWidth();
        }
        // Clamped again after layout, since the rows or the view may have shrunk.
        scrollTo(clampScroll(getScrollX()), 0);
    }

    private int clampScroll(int scrollX) {
        int rowsWidth = (getChildCount() == 0) ? 0 : getChildAt(getChildCount() - 1).getRight();
        // When the rows are narrower than the view, rowsWidth minus the width is negative and the
        // scroll stays at 0. Rows 300 wide in a 250 view allow 0 to 50.
        return Math.max(0, Math.min(scrollX, rowsWidth - getWidth()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to the View handling when the detector does not consume the event.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public View getSelectedView() {
        // The strip has no selection, so there is no selected view and setSelection does nothing.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }
}
