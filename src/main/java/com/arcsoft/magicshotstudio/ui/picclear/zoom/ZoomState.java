package com.arcsoft.magicshotstudio.ui.picclear.zoom;

import com.arcsoft.magicshotstudio.ui.bestface.zoom.ArcZoomState;

/**
 * The zoom state the zoom controls keep; one class with the Best Face view's ArcZoomState.
 */
public class ZoomState extends ArcZoomState {
}
