/*
 * A serializable record of one app download: what to fetch, where its file is, and its state,
 * progress and last error code. The manager and the observer set these fields directly.
 */
package com.norvania.dianjinweb.download;

import java.io.Serializable;

/**
 * One app to download. Tasks compare by identity; the manager matches them by URL itself.
 */
public class DownloadTask implements Serializable {

	public String name;
	public String downloadUrl;
	public String packageName;
	public String iconUrl;
	public String filePath;
	public TaskState state = TaskState.DISPLAY;
	public int percentage;
	public int errorCode;

	/**
	 * The same URL always gives the same file name.
	 */
	public String makeFileName() {
		// The name is the hex form of the URL string's hash, so a hash of 255 gives "ff.apk".
		return Integer.toHexString(downloadUrl.hashCode()) + ".apk";
	}
}
