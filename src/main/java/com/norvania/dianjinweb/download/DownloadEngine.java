/*
 * A process-wide singleton that holds a fixed configuration. It removes a task by cancelling the
 * task's URL in the download service and then running the given callback on the same thread.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;

public class DownloadEngine {

	private static DownloadEngine instance;
	private static final Config config = new Config();

	public static synchronized DownloadEngine getInstance() {
		if (instance == null) {
			instance = new DownloadEngine();
		}
		return instance;
	}

	public static Config getConfig() {
		return config;
	}

	/**
	 * The service forgets the task, then the callback runs.
	 */
	public void removeTask(Context context, DownloadTask task, EngineCallback callback) {
		DownloadService.getInstance().cancelTask(context, task.downloadUrl);
		// The callback runs right after the cancel request. For a running transfer that request
		// only sets flags, so the transfer's thread may still be ending.
		callback.run();
	}

	public static class Config {

		/**
		 * The assets folder of the module's images.
		 */
		public String getResourceDir() {
			return "dianjin";
		}
	}
}
