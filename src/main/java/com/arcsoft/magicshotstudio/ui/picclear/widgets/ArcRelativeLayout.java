/*
 * A RelativeLayout under its own name, adding only the two-argument constructor that XML inflation
 * calls.
 */
package com.arcsoft.magicshotstudio.ui.picclear.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The Eraser's hint boxes.
 */
public class ArcRelativeLayout extends RelativeLayout {

    public ArcRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
