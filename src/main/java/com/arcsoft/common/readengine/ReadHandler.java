/*
 * Mutable holder for a long handle address that ReadEngine zeroes on teardown.
 */
package com.arcsoft.common.readengine;

public class ReadHandler {
	private long mHandlerAddress = 0;

	public long getmHandlerAddress() {
		return mHandlerAddress;
	}

	public void setmHandlerAddress(long mHandlerAddress) {
		this.mHandlerAddress = mHandlerAddress;
	}

}
