/*
 * Callbacks a touch listener uses to start, end and reset bounce animations and to forward
 * single-finger down, move and up positions.
 */
package com.arcsoft.magicshotstudio.ui.drama;

public interface ShowBounceViewListener 
{
	/*Start all BounceView animation*/
	public void startAllBounceView();
	
	public void startBounce(int size);
	
	public void endSingleBounce(int size);
	
	/*End all BounceView animation*/
	public void endAllBounceView(boolean stopAnim);
	
	public void dealMinZoom();
	
	public void actionDown(int mX, int mY);
	
	public void actionUp();
	
	public void actionMove(int mX, int mY);
	
	public void resetDirection();
	
	public boolean getIsTouching();
}
