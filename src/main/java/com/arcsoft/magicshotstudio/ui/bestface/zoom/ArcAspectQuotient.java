package com.arcsoft.magicshotstudio.ui.bestface.zoom;

/**
 * The Best Face view's aspect quotient; one class with the zoom controls' ArcAspectQuotient.
 */
public class ArcAspectQuotient extends com.arcsoft.magicshotstudio.ui.picclear.zoom.ArcAspectQuotient {
}
