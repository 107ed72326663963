/*
 * Turns a click on a row's state button into the manager call that fits the task's current state.
 * The task is read from the row when the click happens, so a recycled row acts on the task it
 * shows now.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;
import android.view.View;

import com.norvania.dianjinweb.view.ItemView;

/**
 * The state button of a row: it starts, pauses, installs or opens the row's task by its state.
 */
public class ChildClickListener implements View.OnClickListener {

	private final DownloadListAdapter adapter;
	private final ItemView itemView;

	public ChildClickListener(DownloadListAdapter adapter, ItemView itemView) {
		this.adapter = adapter;
		this.itemView = itemView;
	}

	@Override
	public void onClick(View view) {
		Context context = view.getContext();
		DownloadManager manager = DownloadManager.getInstance();
		DownloadTask task = itemView.getTask();
		switch (task.state) {
			case DISPLAY:
			case PAUSE:
			case FAILED:
				manager.startDownload(context, task);
				break;
			case DOWNLOADING:
			case WAITTING:
				manager.pauseTask(context, task);
				break;
			case COMPLETED:
				manager.installTask(context, task);
				break;
			case INSTALLED:
				manager.openOrInstall(context, task.packageName);
				break;
			default:
				break;
		}
		// The list is redrawn after every click, even one that falls to the default branch and
		// does nothing.
		adapter.notifyDataSetChanged();
	}
}
