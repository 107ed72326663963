/*
 * Dialog base that runs work through a retained WorkerHolderFragment, found or created under
 * TAG_PREFIX plus getTaskKey(), so a recreated dialog reuses the same worker. sendMessage needs
 * onActivityCreated to have run first, because worker is null until then. Dismissing the dialog
 * removes the holder, whose onDestroy ends its thread.
 */
package com.rentatro.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public abstract class WorkerDialogFragment extends DialogFragment
		implements WorkerCallback {

	private WorkerHolderFragment worker;
	public abstract String getTaskKey();

	public void sendMessage(Message yourMessage) {
		MessageSender.send(worker.getWorkerHandler(), yourMessage);
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = getFragmentManager();

		worker = (WorkerHolderFragment) fm
				.findFragmentByTag(WorkerHolderFragment.TAG_PREFIX
						+ getTaskKey());

		if (worker == null) {

			worker = WorkerHolderFragment.newInstance(this);

			fm.beginTransaction()
					.add(worker, WorkerHolderFragment.TAG_PREFIX + getTaskKey()).commit();
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		FragmentManager fm = getFragmentManager();
		if(worker != null && fm!= null) {
			fm.beginTransaction()
					.remove(worker).commit();
		}
	}
}
