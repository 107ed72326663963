/*
 * Callback told each time a task's state or progress changes; it may be called from download
 * threads rather than the UI thread.
 */
package com.norvania.dianjinweb.download;

public interface DownloadListener {

	void onTaskChanged(DownloadTask task);
}
