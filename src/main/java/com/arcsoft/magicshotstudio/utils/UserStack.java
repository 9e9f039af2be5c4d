package com.arcsoft.magicshotstudio.utils;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * LIFO stack. Once file storage is open, at most MAX_STACK_COUNT entries stay in memory and older
 * ones go to the listener on a background thread. mTotalSize counts both.
 */
public class UserStack<E> {
	private final  String TAG = "UserStack";
	private int MAX_STACK_COUNT = Integer.MAX_VALUE;
	private boolean USE_FILE = false;
	private Vector<E> mStack = null;
	private int mTotalSize = 0;
	private HandlerThread mThread = null;
	private Handler mHandler = null;
	
	public interface UserStackListener<E> {
		void saveDataToFile(E e);
		E loadDataFromFile();
		void clearDataFile();
	}
	
	private UserStackListener<E> mUserStackListener = null;
	
	public UserStack() {
		mStack = new Vector<E>();
	}
	
	public void openFileStore(int maxCount, UserStackListener<E> listener) {
		MAX_STACK_COUNT = maxCount;
		mUserStackListener = listener;
		USE_FILE = true;

		mThread = new HandlerThread("UserStack_" + System.currentTimeMillis());
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}
	
	public void closeFileStore() {
		MAX_STACK_COUNT = Integer.MAX_VALUE;
		mUserStackListener = null;
		USE_FILE = false;
		
		if(mThread != null) {
			mThread.quit();
			mThread = null;
		}
		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null); // remove all pending callbacks
			mHandler = null;
		}
	}
	
	public boolean isEmpty() {
		return (mTotalSize == 0);
	}
	
	public int size() {
		return mTotalSize;
	}
	
	public void clear() {
		if(mHandler != null) {
			// drop the saves and loads still pending, and let one under way finish first
			mHandler.removeCallbacksAndMessages(null);
			waitForFileStore();
		}
		mStack.clear();
		if(mUserStackListener != null) {
			mUserStackListener.clearDataFile();
		}
		
		mTotalSize = 0;
	}
	
	public synchronized void pushData(final E data) {
		if(mStack.add(data)) {
			mTotalSize++;
		}
		// move the oldest entry to file storage once the in-memory limit is exceeded
		if(mStack.size() > MAX_STACK_COUNT && USE_FILE) {
			// Index 0 holds the oldest in-memory entry, so saving it keeps the newest entries
			// poppable without file access.
			E e = mStack.remove(0);
			if(e != null) {
				saveData(e);
			}
		}
	}
	
	public synchronized E popData() {
		// memory drained while entries are still in file storage: wait for the posted loads
		if(mStack.isEmpty() && mTotalSize > 0 && USE_FILE) {
			waitForFileStore();
		}
		E e = null;
		if(!mStack.isEmpty()) {
			e = mStack.remove(mStack.size() - 1);
			mTotalSize--;
		}
		
		// refill from file storage while entries remain there
		if(mStack.size() < MAX_STACK_COUNT && (mTotalSize > mStack.size()) && USE_FILE ) {
			loadData();
		}
		
		return e;
	}
	
	private void saveData(final E data) {
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				if(mUserStackListener != null) {
					mUserStackListener.saveDataToFile(data);
				}
			}
		};
		mHandler.post(runnable);
	}
	
	private void loadData() {
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				E e = null;
				if(mUserStackListener != null) {
					e = mUserStackListener.loadDataFromFile();
				}
				
				if(e != null) {
					// Vector's own locking guards this insert from the handler thread, which runs
					// outside the stack's synchronized methods.
					mStack.insertElementAt(e, 0);
				}
			}
		};
		mHandler.post(runnable);
	}
	
	/**
	 * Blocks until the saves and loads already posted to the file store's thread have run.
	 */
	private void waitForFileStore() {
		final CountDownLatch done = new CountDownLatch(1);
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
