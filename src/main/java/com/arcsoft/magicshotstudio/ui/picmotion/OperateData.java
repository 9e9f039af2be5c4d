/*
 * Holds a byte mask with two brush flags, one for redo and one for undo.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

public class OperateData {
	public byte[] mask; // 蒙版
	public boolean redo_isBrush;
	public boolean undo_isBrush;
}
