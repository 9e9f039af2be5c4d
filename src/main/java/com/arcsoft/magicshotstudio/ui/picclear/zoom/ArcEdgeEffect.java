package com.arcsoft.magicshotstudio.ui.picclear.zoom;

import android.content.Context;
import android.widget.EdgeEffect;

/**
 * The glow drawn at an edge the picture is pulled against. The platform effect sizes itself, so
 * it needs no minimum width.
 */
public class ArcEdgeEffect extends EdgeEffect {
    public ArcEdgeEffect(Context context) {
        super(context);
    }

    public void setMinWidth(int minWidth) {
    }
}
