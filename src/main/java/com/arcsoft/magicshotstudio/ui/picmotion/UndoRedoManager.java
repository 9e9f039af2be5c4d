/*
 * Keeps undo and redo history for mask edits. The current state lives in mCurOperateData, outside
 * both stacks. saveOperate pushes that state onto the undo stack, replaces it and empties redo,
 * while undo and redo swap the current state with the top of the opposite stack. Each UserStack is
 * opened with a count of 3 and a listener whose callbacks write entries to, read them from and
 * delete a per-stack file of fixed-size records, two flag bytes then the mask. setCurData must be
 * called before the first saveOperate, and every mask must have the length last given to it.
 */
package com.arcsoft.magicshotstudio.ui.picmotion;

import com.arcsoft.magicshotstudio.utils.ArcLog;
import com.arcsoft.magicshotstudio.utils.UserStack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UndoRedoManager
{
	private final String UNDO_FILE_NAME = "picmotion_undo_data.dat";
	private final String REDO_FILE_NAME = "picmotion_redo_data.dat";
	private UserStack<OperateData> mUndoStack = null;
	private UserStack<OperateData> mRedoStack = null;
	private OperateData mCurOperateData = null;
	/**
	 * Byte length of one file record, the mask length plus 2.
	 */
	private int mDataSize = 0;
	/**
	 * Next write position in the undo file; saves advance it and loads step it back, so the file
	 * reads back last in, first out.
	 */
	private int mUndoDataFileLoadOffset = 0;
	private int mRedoDataFileLoadOffset = 0;
	private File mUserDataDir = null;
	private final int MAX_STACK_COUNT = 3;
	private final boolean USE_FILE_STORE = true;

	public UndoRedoManager(File userDataDir)
	{
		mUndoStack = new UserStack<OperateData>();
		mRedoStack = new UserStack<OperateData>();
		mUserDataDir = userDataDir;

		mUndoStack.openFileStore(MAX_STACK_COUNT, mUndoStackListener);
		mRedoStack.openFileStore(MAX_STACK_COUNT, mRedoStackListener);
	}

	public void saveOperate(byte[] mask, boolean isBrush)
	{
		// The state being pushed records, as its undo flag, whether the operation that replaces it
		// is a brush stroke.
		mCurOperateData.undo_isBrush = isBrush;
		mUndoStack.pushData(mCurOperateData);

		setCurData(mask, isBrush);
		// A new edit drops the redo history, so the redo file offset also restarts at zero.
		mRedoStack.clear();
		mRedoDataFileLoadOffset = 0;
	}

	public OperateData undo()
	{
		OperateData operateData = null;
		if (!mUndoStack.isEmpty())
		{
			operateData = mUndoStack.popData();
			// The state being left becomes redoable; when the undo stack is empty nothing changes
			// and null is returned.
			mRedoStack.pushData(mCurOperateData);
			mCurOperateData = operateData;
		}

		return operateData;
	}

	public OperateData redo()
	{
		OperateData operateData = null;
		if (!mRedoStack.isEmpty())
		{
			operateData = mRedoStack.popData();
			mUndoStack.pushData(mCurOperateData);
			mCurOperateData = operateData;
		}

		return operateData;
	}

	public boolean checkUndoEnabled()
	{
		return !mUndoStack.isEmpty();
	}

	public boolean checkRedoEnabled()
	{
		return !mRedoStack.isEmpty();
	}

	/**
	 * Resetting both offsets makes the next record a listener writes start at the beginning of its
	 * file.
	 */
	public void clear()
	{
		mUndoStack.clear();
		mRedoStack.clear();
		mDataSize = 0;

		mUndoDataFileLoadOffset = 0;
		mRedoDataFileLoadOffset = 0;
	}

	public void setCurData(byte[] mask, boolean isBrush)
	{
		mCurOperateData = new OperateData();
		mCurOperateData.mask = mask;
		mCurOperateData.redo_isBrush = isBrush;
		mCurOperateData.undo_isBrush = isBrush;

		// two flag bytes precede the mask in the data file
		mDataSize = mask.length + 2;
	}

	private void doSaveDataToFile(OperateData operateData, String fileName,
			int offset)
	{
		ArcLog.i("xsj", "saveDataToFile ");
		long startTime = System.currentTimeMillis();

		// Mode "rw" opens the file or creates it; exceptions are printed and not rethrown.
		try (RandomAccessFile acessfile = new RandomAccessFile(fileName, "rw"))
		{
			acessfile.skipBytes(offset);
			acessfile.write(operateData.undo_isBrush ? 1 : 0);
			acessfile.write(operateData.redo_isBrush ? 1 : 0);
			acessfile.write(operateData.mask);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		ArcLog.i("xsj", "saveDataToFile End and cost time : "
				+ (System.currentTimeMillis() - startTime));
	}

	private OperateData doLoadDataFromFile(String fileName, int dataSize,
			int offset)
	{
		ArcLog.i("xsj", "loadDataFromFile start");
		long startTime = System.currentTimeMillis();
		OperateData curOperateData = null;

		int undo_isBrush = -1;
		int redo_isBrush = -1;
		int mask_size = -1;

		// Buffer for the mask only; the two flag bytes are read separately.
		byte[] data = new byte[dataSize - 2];

		try (RandomAccessFile acessFile = new RandomAccessFile(fileName, "r"))
		{
			acessFile.skipBytes(offset);

			undo_isBrush = acessFile.readByte();
			redo_isBrush = acessFile.readByte();

			mask_size = acessFile.read(data);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// A value still at -1 means the file could not be opened, or the end of file came before
		// the flag or mask bytes; in that case null is returned.
		if (mask_size != -1 && undo_isBrush != -1)
		{
			curOperateData = new OperateData();
			curOperateData.undo_isBrush = undo_isBrush == 1;
			curOperateData.redo_isBrush = redo_isBrush == 1;
			curOperateData.mask = data;
		}

		ArcLog.i("xsj", "loadDataFromFile end and cost time : "
				+ (System.currentTimeMillis() - startTime));
		return curOperateData;
	}

	private UserStack.UserStackListener<OperateData> mUndoStackListener = new UserStack.UserStackListener<OperateData>()
	{
		@Override
		public void saveDataToFile(OperateData operateData)
		{
			String fileName = mUserDataDir.getPath() + "/" + UNDO_FILE_NAME;
			doSaveDataToFile(operateData, fileName, mUndoDataFileLoadOffset);
			// With a 1000-byte mask, mDataSize is 1002, so two saves write at 0 and 1002 and leave
			// the offset at 2004.
			mUndoDataFileLoadOffset += mDataSize;
		}

		@Override
		public OperateData loadDataFromFile()
		{
			String fileName = mUserDataDir.getPath() + "/" + UNDO_FILE_NAME;
			// The offset steps back before reading: from 2004 this reads the record at 1002, the
			// one saved last.
			mUndoDataFileLoadOffset -= mDataSize;

			return doLoadDataFromFile(fileName, mDataSize,
					mUndoDataFileLoadOffset);
		}

		@Override
		public void clearDataFile()
		{
			String fileName = mUserDataDir.getPath() + "/" + UNDO_FILE_NAME;
			// Deletes the file if present; the offsets are reset separately by clear and
			// saveOperate.
			doClearDataFile(fileName);
		}
	};

	private UserStack.UserStackListener<OperateData> mRedoStackListener = new UserStack.UserStackListener<OperateData>()
	{
		@Override
		public void saveDataToFile(OperateData operateData)
		{
			String fileName = mUserDataDir.getPath() + "/" + REDO_FILE_NAME;
			doSaveDataToFile(operateData, fileName, mRedoDataFileLoadOffset);
			mRedoDataFileLoadOffset += mDataSize;
		}

		@Override
		public OperateData loadDataFromFile()
		{
			String fileName = mUserDataDir.getPath() + "/" + REDO_FILE_NAME;
			mRedoDataFileLoadOffset -= mDataSize;
			return doLoadDataFromFile(fileName, mDataSize,
					mRedoDataFileLoadOffset);
		}

		@Override
		public void clearDataFile()
		{
			String fileName = mUserDataDir.getPath() + "/" + REDO_FILE_NAME;
			doClearDataFile(fileName);
		}
	};

	private void doClearDataFile(String fileName)
	{
		ArcLog.i("xsj", "clearDataFile ");
		File f = new File(fileName);
		if (f.exists())
		{
			f.delete();
		}
	}
}
