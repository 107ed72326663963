/*
 * Delivers a worker's result, on the thread that built the holder, to the holder's target fragment
 * through WorkerCallback.onMessageResult.
 */
package com.rentatro.fragment;

import android.os.Handler;
import android.os.Message;

public class CallbackHandler extends Handler {
	
	private final WorkerHolderFragment holder;

	public CallbackHandler(WorkerHolderFragment holder) {
		this.holder = holder;
	}

	@Override
	public void handleMessage(Message msg) {
		((WorkerCallback) holder.getTargetFragment()).onMessageResult(msg.what, msg);
	}

}
