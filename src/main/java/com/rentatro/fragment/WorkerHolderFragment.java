/*
 * UI-less fragment that owns a background HandlerThread and two handlers. workerHandler runs work
 * on that thread, and resultHandler takes results on the thread that created the fragment. Its
 * target fragment is the WorkerCallback that receives both calls. Detaching pauses result
 * delivery, onActivityCreated resumes it and wakes a waiting worker, and onDestroy cancels pending
 * results and quits the thread.
 */
package com.rentatro.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class WorkerHolderFragment extends Fragment {

	static String TAG_PREFIX = "worker_fragment_";

	private final CallbackHandler resultHandler = new CallbackHandler(this);
	private final WorkerThread workerThread = new WorkerThread();
	private final WorkerHandler workerHandler;

	/**
	 * The thread must be started before getLooper, which otherwise returns null; retaining the
	 * instance keeps the thread and queued work across activity recreation.
	 */
	public WorkerHolderFragment() {
		this.workerThread.start();
		this.workerHandler = new WorkerHandler(this,
				this.workerThread.getLooper());
		this.setRetainInstance(true);
	}
	
	public static WorkerHolderFragment newInstance(
			WorkerCallback workerCallback) {
		WorkerHolderFragment workerFragment = new WorkerHolderFragment();
		// The callback must be a Fragment, since it becomes the target both handlers call.
		workerFragment.setTargetFragment((Fragment) workerCallback, 0);
		return workerFragment;
	}

	WorkerHandler getWorkerHandler() {
		return this.workerHandler;
	}

	CallbackHandler getResultHandler() {
		return this.resultHandler;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        synchronized (this.workerHandler) {
            this.workerHandler.setReady(true);
            this.workerHandler.notify();
        }
	}

	@Override
	public void onDestroy() {
		// cancel is set before notify, so a worker woken here sees it and drops its result rather
		// than posting to a destroyed target.
		synchronized (this.workerHandler) {
			this.workerHandler.cancel();
	        this.workerHandler.setReady(false);
	        this.workerHandler.notify();

			// HandlerThread.quit is available only from ECLAIR on; older versions quit the
			// thread's looper directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
	            this.workerThread.quit();
	        } else {
	            Looper looper = this.workerThread.getLooper();
	            if (looper != null) looper.quit();
	        }
		}

		super.onDestroy();
	}

	@Override
	public void onDetach() {
        // Results produced while detached wait until onActivityCreated sets ready again.
        synchronized (workerHandler) {
            this.workerHandler.setReady(false);
            this.workerHandler.notify();
        }
		super.onDetach();
	}
}
