/*
 * Hands out non-negative random ints and lets the caller step back through earlier values and then
 * replay them forward, keeping up to 1024 values in a ring buffer.
 */
package com.mx.solvivia.base;

import java.util.Random;

public class PsuedoRandomState {
	static final int MAX_HISTORY = 1024;
	int [] mHistory = new int[MAX_HISTORY];
	int mCounter = 0;
	int mPrevCounter = 0;
	Random mRand;

	public PsuedoRandomState() {
		mCounter = 0;
		mRand = new Random(System.currentTimeMillis());
	}
	public int getNextInt() {
		int ret = 0;
		// Replay: next gives a then b; prev returns a; the following next returns b again rather
		// than a new value.
		if (0 < mPrevCounter) {
			ret = mHistory[(mCounter+1) % MAX_HISTORY];
			mPrevCounter--;
		} else {
			ret = Math.abs(mRand.nextInt());
			mHistory[(mCounter+1) % MAX_HISTORY] = ret;
		}
		mCounter++;
		return ret;
	}
	public int getPrevInt() {
		if (0 == mCounter) {
			return getNextInt();
		}
		mPrevCounter++;
		mCounter = Math.abs((mCounter-1) % MAX_HISTORY);
		return mHistory[mCounter];
	}
}
