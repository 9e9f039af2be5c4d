/*
 * One undo/redo record: a mask byte array plus two brush flags, stored by UndoRedoManager.
 */
package com.arcsoft.magicshotstudio.ui.drama;

public class OperateData
{

   public byte[] mask = null;
   public boolean undo_isBrush;
   public boolean redo_isBrush;
   
}
