/*
 * Background-priority HandlerThread whose looper runs the worker handler.
 */
package com.rentatro.fragment;

import android.os.HandlerThread;

public class WorkerThread extends HandlerThread {

	public WorkerThread() {
		super("WorkerHandlerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
	}

}
