/*
 * A Runnable that asks the manager to delete one task's downloaded file. DownloadEngine.removeTask
 * runs it after the service cancels the task's URL.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;

/**
 * Deletes the apk of a task whose package is now installed.
 */
public class EngineCallback implements Runnable {

	private final DownloadManager manager;
	private final DownloadTask task;
	private final Context context;

	public EngineCallback(DownloadManager manager, DownloadTask task, Context context) {
		this.manager = manager;
		this.task = task;
		this.context = context;
	}

	@Override
	public void run() {
		manager.deleteFile(context, task);
	}
}
