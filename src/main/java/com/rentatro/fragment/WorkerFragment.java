package com.rentatro.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Host fragment for a worker. The retained holder is keyed by TAG_PREFIX plus getTaskTag() and is
 * removed with this fragment, but kept when the activity is recreated.
 */
public abstract class WorkerFragment extends Fragment implements WorkerCallback {

	private WorkerHolderFragment worker;
	public abstract String getTaskTag();

	/**
	 * Call only after onActivityCreated; until then worker is null.
	 */
	public void sendMessage(Message yourMessage) {
		MessageSender.send(worker.getWorkerHandler(), yourMessage);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = getFragmentManager();

		worker = (WorkerHolderFragment) fm
				.findFragmentByTag(WorkerHolderFragment.TAG_PREFIX
						+ getTaskTag());

		if (worker == null) {

			worker = WorkerHolderFragment.newInstance(this);

			fm.beginTransaction()
					.add(worker, WorkerHolderFragment.TAG_PREFIX + getTaskTag()).commit();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRemoving() && worker != null) {
			getFragmentManager().beginTransaction().remove(worker).commit();
		}
	}
}
