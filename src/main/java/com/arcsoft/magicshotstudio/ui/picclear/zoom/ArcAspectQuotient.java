/*
 * A zoom state reads get() to scale its two axes, and updateAspectQuotient recomputes both
 * quotients whenever the view or content size is known.
 */
package com.arcsoft.magicshotstudio.ui.picclear.zoom;

import java.util.Observable;

/**
 * The image's aspect ratio divided by the view's, which the zoom state needs to scale both axes
 * alike. Sizes of 0 (a view before its first layout) are ignored.
 */
public class ArcAspectQuotient extends Observable {
    private float mAspectQuotient = 1.0f;
    private float mRotateScreenAspectQuotient = 1.0f;

    public float get() {
        return mAspectQuotient;
    }

    /**
     * The quotient for the view turned a quarter, that is with its width and height swapped.
     */
    public float getRotateScreenAspectQuotient() {
        return mRotateScreenAspectQuotient;
    }

    public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        // For example, content 4000x3000 (1.333) in a 1000x2000 view (0.5) gives 2.667, and the
        // turned view (2) gives 0.667.
        final float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
        mRotateScreenAspectQuotient = (contentWidth / contentHeight) / (viewHeight / viewWidth);
        // Only a change in the main quotient marks the object changed; the turned quotient is
        // updated silently.
        if (aspectQuotient != mAspectQuotient) {
            mAspectQuotient = aspectQuotient;
            setChanged();
        }
    }
}
