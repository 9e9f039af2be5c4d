/*
 * Callbacks the engine fires: fetch results, then processing finished.
 */
package com.arcsoft.magicshotstudio.ui.picclear;

public interface ProcessListener {
    public void getProcessResult();
    public void onProcessImgFinish();
}
