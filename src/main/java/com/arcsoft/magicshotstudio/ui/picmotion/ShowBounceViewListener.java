/*
 * Declares callbacks for starting and ending single or all bounce views, for touch down, move and
 * up, for resetting direction and for minimum zoom, plus a touch-state query.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

public interface ShowBounceViewListener {
    public void endSingleBounce(int x);
    public void startBounce(int x);
    public void actionMove(int x,int y);
    public void actionDown(int x, int y);
    public void actionUp();
    public void endAllBounceView(boolean flag);
    public void startAllBounceView();
    public void resetDirection();
    public boolean getIsTouching();// 是否在操作view
    public void dealMinZoom();
}
