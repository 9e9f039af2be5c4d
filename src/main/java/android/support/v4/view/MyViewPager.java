/*
 * Extends ViewPager with one public entry point that moves the pager to a given item, with or
 * without animation and at a given velocity, through the pager's own item-setting path.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ViewPager whose users can scroll straight to an item, e.g. to put the current page back in
 * place after a size change.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The page-selected callback fires only when the item changes, so dispatchSelected is
     * decided by the pager itself.
     */
    public void scrollToItem(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
        // The third argument, true, makes the pager move and lay out again even when item is
        // already the current one.
        setCurrentItemInternal(item, smoothScroll, true, velocity);
    }
}
