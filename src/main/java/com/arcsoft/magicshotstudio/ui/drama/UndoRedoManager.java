/*
 * Keeps undo and redo histories of mask edits in two UserStack instances, with the current state
 * held apart in mCurOperateData. saveOperate pushes the current record onto the undo stack, makes
 * the new mask current and empties the redo history. undo and redo each push the current record
 * onto the opposite stack and make the popped record current. Each stack gets MAX_STACK_COUNT and
 * a listener whose callbacks store records as fixed-size slots in a file of its own under the
 * given directory. A byte offset for each file grows on save and shrinks on load. setCurData must
 * run before the first saveOperate, which writes into mCurOperateData.
 */
package com.arcsoft.magicshotstudio.ui.drama;

import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.UserStack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UndoRedoManager {

	private UserStack<OperateData> mUndoStack = null;
	private UserStack<OperateData> mRedoStack = null;
	private OperateData mCurOperateData = null;
	
	private final String UNDO_FILE_NAME = "drama_undo_data.dat"; 
	private final String REDO_FILE_NAME = "drama_redo_data.dat";

	//Size of one stored record: two flag bytes plus the mask
	private int mDataSize = 0;
	/**
	 * Byte offset of the next free slot in the undo file; with 1002-byte records, two saved
	 * records put it at 2004.
	 */
	private int mUndoDataFileLoadOffset = 0;
	private int mRedoDataFileLoadOffset = 0;
	//The File Dir, all temp data files are saved to this dir
	private File mUserDataDir = null;
	private final int MAX_STACK_COUNT = 3;		// It means that save the last MAX_STACK_COUNT data operations in memory.
	private final boolean USE_FILE_STORE = true;
	
	public UndoRedoManager(File dir){
		
		mUndoStack = new UserStack<OperateData>();
		mRedoStack = new UserStack<OperateData>();
		mUserDataDir = dir;
		mUndoStack.openFileStore(MAX_STACK_COUNT, mUndoStackListener);
		mRedoStack.openFileStore(MAX_STACK_COUNT, mRedoStackListener);
		
	}
	
	/**=====================================
	 * UndoRedoManager operate interface:
	 * 
	 * 1.saveOperate(byte[] mask): save operation data.
	 * 
	 * 2.undo(): Undo operation.
	 * 
	 * 3.redo(): Redo operation.
	 * 
	 * 4.setCurData(): Set current operation data.
	 * 
	 * 5.checkUndoEnabled(): Check if undo is enabled.
	 * 
	 * 6.checkRedoEnabled(): Check if redo is enabled.
	 ======================================*/
	public void saveOperate(byte[] mask, boolean isBrush){
		
		// Before it is pushed, the record leaving the current slot is tagged with the brush flag
		// of the operation that replaces it.
		mCurOperateData.undo_isBrush = isBrush;
		mUndoStack.pushData(mCurOperateData);
		setCurData(mask, isBrush);
		
		// A new edit discards the redo history, and the redo file offset restarts at its first
		// slot.
		mRedoStack.clear();
		mRedoDataFileLoadOffset = 0;
		
	}
	
	public OperateData undo(){
		
		OperateData undoData = null;
		
		// With an empty undo stack nothing changes and null is returned.
		if(!mUndoStack.isEmpty()){
			undoData = mUndoStack.popData();
			// The current record moves to the redo stack before it is replaced, so a redo right
			// after this restores it.
			mRedoStack.pushData(mCurOperateData);
			mCurOperateData = undoData;
			
		}
		
		return undoData;
		
	}
	
	public OperateData redo(){
		
		OperateData redoData = null;
		
		if(!mRedoStack.isEmpty()){
			redoData = mRedoStack.popData();
			mUndoStack.pushData(mCurOperateData);
			mCurOperateData = redoData;
			
		}
		
		return redoData;
		
	}
	
	public boolean checkUndoEnabled(){
		
		return !mUndoStack.isEmpty();
		
	}
	
	public boolean checkRedoEnabled(){
	
		return !mRedoStack.isEmpty();
	}
	
	public void clear(){
		
		mUndoStack.clear();
		mRedoStack.clear();
		mDataSize = 0;
		mUndoDataFileLoadOffset = 0;
		mRedoDataFileLoadOffset = 0;
		
	}
	
	public void setCurData(byte[] mask, boolean isBrush){
		
		// The fresh record keeps the caller's array reference. mask must not be null, because its
		// length sets the slot size.
		mCurOperateData = new OperateData();
		mCurOperateData.mask = mask;
		mCurOperateData.redo_isBrush = isBrush;
		mCurOperateData.undo_isBrush = isBrush;
		// Every slot in both files uses this size, so a 1000-byte mask gives 1002-byte records.
		// The listeners assume every stored mask has the latest mask's length.
		mDataSize = mask.length + 2;
		
	}
	
	/**=====================================
	 * UndoRedoManager inner operation:
	 * 
	 * 1.mUndoStackListener: Listener for mUndoStack.
	 * 
	 * 2.mRedoStackListener: Listener for mRedoStack.
	 * 
	 * 3.saveDataToFile(): Saving data to disk file.
	 * 
	 * 4.loadDataFromFile(): Loading data from disk file.
	 * 
	 * 5.clearDataFile(): Clearing data file.
	 ======================================*/
	private UserStack.UserStackListener<OperateData> mUndoStackListener = new UserStack.UserStackListener<OperateData>(){

		@Override
		public void saveDataToFile(OperateData data) {
			String undoFilePath = mUserDataDir.getPath() + "/" + UNDO_FILE_NAME;
			doSaveDataToFile(data, undoFilePath, mUndoDataFileLoadOffset);
			// The offset advances after the write even when the write failed, since
			// doSaveDataToFile only prints errors.
			mUndoDataFileLoadOffset += mDataSize;
			
		}

		@Override
		public OperateData loadDataFromFile() {
			String undoFilePath = mUserDataDir.getPath() + "/" + UNDO_FILE_NAME;
			// Steps back one slot before reading, so the file is read last in, first out. After
			// saves at 0 and 1002 the offset is 2004, and the next load reads the slot at 1002.
			mUndoDataFileLoadOffset -= mDataSize;
			return doLoadDataFromFile(undoFilePath, mDataSize, mUndoDataFileLoadOffset);
			
		}

		@Override
		public void clearDataFile() {
			String undoFilePath = mUserDataDir.getPath() + "/" + UNDO_FILE_NAME;
			doClearDataFile(undoFilePath);
			
		}
		
	};
	
	private UserStack.UserStackListener<OperateData> mRedoStackListener = new UserStack.UserStackListener<OperateData>(){

		@Override
		public void saveDataToFile(OperateData data) {
			String redoFilePath = mUserDataDir.getPath() + "/" + REDO_FILE_NAME;
			doSaveDataToFile(data, redoFilePath, mRedoDataFileLoadOffset);
			mRedoDataFileLoadOffset += mDataSize;
			
		}

		@Override
		public OperateData loadDataFromFile() {
			String redoFilePath = mUserDataDir.getPath() + "/" + REDO_FILE_NAME;
			mRedoDataFileLoadOffset -= mDataSize;
			return doLoadDataFromFile(redoFilePath, mDataSize, mRedoDataFileLoadOffset);
			
		}

		@Override
		public void clearDataFile() {
			String redoFilePath = mUserDataDir.getPath() + "/" + REDO_FILE_NAME;
			doClearDataFile(redoFilePath);
			
		}
		
	};
	
	private void doSaveDataToFile(OperateData data, String filePath, int offset){

	        ArcLog.i("xsj", "saveDataToFile ");
	        long timeStart = System.currentTimeMillis();

	        // Opening in rw mode creates the file when it is absent. Each record is the undo flag
	        // byte, then the redo flag byte, then the mask.
	        try (RandomAccessFile acessfile = new RandomAccessFile(filePath, "rw")) {
	            acessfile.skipBytes(offset);
	            acessfile.write(data.undo_isBrush?1:0);
	            acessfile.write(data.redo_isBrush?1:0);
	            acessfile.write(data.mask);
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        ArcLog.i("xsj", "saveDataToFile End and cost time : " + (System.currentTimeMillis() - timeStart));
		
	}
	
	private OperateData doLoadDataFromFile(String filePath, int size, int offset){

	        ArcLog.i("xsj", "loadDataFromFile start");
	        OperateData loadFileData = null;
	        long timeStart = System.currentTimeMillis();

	        int undoBrush = -1;
	        int redoBrush = -1;
	        int rst = -1;

	        // The buffer holds only the mask: size minus the two flag bytes.
	        byte[] tmpMask = new byte[size-2];
	        try (RandomAccessFile acessFile = new RandomAccessFile(filePath, "r")) {
	            acessFile.skipBytes(offset);
	            undoBrush = acessFile.readByte();
	            redoBrush = acessFile.readByte();
	            rst = acessFile.read(tmpMask);
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // The sentinels stay -1 when the file cannot be opened, a read throws, or the mask
	        // read finds end of file, and null is returned in each case.
	        if(rst != (-1) && undoBrush != (-1)){
		        loadFileData = new OperateData();
		        loadFileData.undo_isBrush = (undoBrush==1) ? true : false;
		        loadFileData.redo_isBrush = (redoBrush==1) ? true : false;
		        loadFileData.mask = tmpMask;
	        }
	        
	        ArcLog.i("xsj", "loadDataFromFile end and cost time : " + (System.currentTimeMillis() - timeStart));
	        return loadFileData;
	}
	
	/**
	 * Deletes the stack's file if it exists; the result of delete is not checked.
	 */
	private void doClearDataFile(String filePath){

	        ArcLog.i("xsj", "clearDataFile ");
	        File file = new File(filePath);
	        if(file.exists()){
	            file.delete();
	        }
		
	}
	
}
