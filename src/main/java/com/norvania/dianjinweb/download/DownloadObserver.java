/*
 * Passes DownloadService events on to DownloadManager. Each method looks the URL up among the
 * manager's downloading tasks, updates that task's fields and notifies the manager's listeners.
 * Pause and failure also save the downloading list. Completion moves the task from the downloading
 * list into history and then asks the manager to complete it. Calls arrive on transfer threads or
 * on the thread that started or paused a task.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;

/**
 * Carries the service's news into the manager's downloading tasks. URLs the manager does not list,
 * such as those of download(), are ignored.
 */
public class DownloadObserver {

	private final DownloadManager manager;

	public DownloadObserver(DownloadManager manager) {
		this.manager = manager;
	}

	void onWaiting(Context context, String url) {
		DownloadTask task = manager.findDownloadingByUrlSync(url);
		if (task != null) {
			task.state = TaskState.WAITTING;
			manager.notifyListeners(task);
		}
	}

	/**
	 * filePath names the partial file, so that finishing the task deletes it.
	 */
	void onProgress(Context context, String url, String filePath, int percentage) {
		DownloadTask task = manager.findDownloadingByUrlSync(url);
		if (task != null) {
			task.state = TaskState.DOWNLOADING;
			task.percentage = percentage;
			task.filePath = filePath;
			manager.notifyListeners(task);
		}
	}

	void onPaused(Context context, String url) {
		DownloadTask task = manager.findDownloadingByUrlSync(url);
		if (task != null) {
			task.state = TaskState.PAUSE;
			manager.notifyListeners(task);
			// Saving here keeps the stored downloading list in step with the paused state.
			manager.saveDownloadingTasks(context);
		}
	}

	void onFailed(Context context, String url, int errorCode) {
		DownloadTask task = manager.findDownloadingByUrlSync(url);
		if (task != null) {
			task.state = TaskState.FAILED;
			task.errorCode = errorCode;
			manager.notifyListeners(task);
			manager.saveDownloadingTasks(context);
		}
	}

	void onCompleted(Context context, String url, String filePath) {
		DownloadTask task = manager.findDownloadingByUrlSync(url);
		if (task != null) {
			task.state = TaskState.COMPLETED;
			task.percentage = 100;
			task.filePath = filePath;
			// The task leaves the downloading list first, so any later service call for this URL
			// finds no task and is ignored.
			manager.removeDownloading(context, task);
			manager.addHistory(context, task);
			manager.completeTask(context, task);
		}
	}
}
