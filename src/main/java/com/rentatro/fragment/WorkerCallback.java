/*
 * A fragment computes a result off the UI thread, then receives it back.
 */
package com.rentatro.fragment;

import android.os.Message;

public interface WorkerCallback {

	public abstract Object handleInBackground(int what, Message yourMessage);

	public abstract void onMessageResult(int what, Message message);


}
