/*
 * Runs each queued message on the worker thread through the target fragment's handleInBackground.
 * It then posts the result with the same what code to the holder's result handler. Results wait
 * while ready is false and are dropped once cancel has run; the holder changes both under this
 * handler's monitor.
 */
package com.rentatro.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class WorkerHandler extends Handler {

	private final WorkerHolderFragment holder;

	private boolean ready = true;
	private boolean cancelled = false;

	public WorkerHandler(WorkerHolderFragment holder, Looper looper) {
		super(looper);
		this.holder = holder;
	}

	private void waitUntilReady() {
		if (!this.ready) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void cancel() {
		this.cancelled = true;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	@Override
	public void handleMessage(Message msg) {
		Object res = ((WorkerCallback) holder.getTargetFragment())
				.handleInBackground(msg.what, msg);
		synchronized (this) {
			// Do not return result to uiThread when the task is cancelled.
			if (this.cancelled)
				return;

			// Blocks only while the holder is detached; the holder's notify in onActivityCreated
			// or onDestroy wakes it, and the second check drops results after destruction.
			this.waitUntilReady();
			// The holder can be destroyed while this task waits.
			if (this.cancelled)
				return;
		}
		Message
				.obtain(this.holder.getResultHandler(), msg.what, res)
				.sendToTarget();
	}
}
