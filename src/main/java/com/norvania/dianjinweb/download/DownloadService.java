/*
 * Runs HTTP downloads, each on its own Transfer thread, with at most maxTasks running and the rest
 * queued in arrival order. startTask, pauseTasks and cancelTask change the running and waiting
 * maps under the service's lock. A Transfer reports through finished(), which frees its slot and
 * starts the next waiting transfer. Observers are told outside the lock: from the caller's thread
 * for queued or paused waiting work, and from the transfer thread for progress and the final
 * result. setDownloadDir must be called before startTask, since the target file is built from that
 * folder.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads over HTTP into the download folder, each transfer on its own thread, at most maxTasks
 * at once; the others wait in the order they came. Observers hear from those threads, never while
 * this service is locked.
 */
public class DownloadService {

	/**
	 * The connection failed on the way; the manager starts such tasks again on restore.
	 */
	static final int ERROR_CONNECTION = 6;

	private static DownloadService instance;
	private String downloadDir;
	private int maxTasks = 1;
	/**
	 * Copy-on-write, so transfer threads can walk the observers while other threads add or remove
	 * them.
	 */
	private final List<DownloadObserver> observers = new CopyOnWriteArrayList<DownloadObserver>();
	/**
	 * Both maps are keyed by URL and touched only while holding this service's lock. waiting keeps
	 * insertion order, which is the order finished() starts its transfers.
	 */
	private final Map<String, Transfer> running = new HashMap<String, Transfer>();
	private final Map<String, Transfer> waiting = new LinkedHashMap<String, Transfer>();

	public static synchronized DownloadService getInstance() {
		if (instance == null) {
			instance = new DownloadService();
		}
		return instance;
	}

	public void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
	}

	public void setMaxTasks(int maxTasks) {
		this.maxTasks = maxTasks;
	}

	public void addObserver(DownloadObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void removeObserver(DownloadObserver observer) {
		observers.remove(observer);
	}

	/**
	 * With restart false a partial file is continued when the server answers the range request;
	 * otherwise the file is written again. A URL that is running or waiting is left alone.
	 */
	public void startTask(Context context, String url, String fileName, boolean restart) {
		// The transfer keeps the application context rather than the caller's, so the thread holds
		// no activity.
		Transfer transfer = new Transfer(context.getApplicationContext(), url, new File(downloadDir, fileName), restart);
		synchronized (this) {
			// A duplicate URL returns at once without telling observers, whatever restart asks
			// for.
			if (running.containsKey(url) || waiting.containsKey(url)) {
				return;
			}
			if (running.size() < maxTasks) {
				running.put(url, transfer);
				transfer.start();
				return;
			}
			waiting.put(url, transfer);
		}
		// Only a queued transfer reaches this point; observers hear onWaiting after the lock is
		// released.
		for (DownloadObserver observer : observers) {
			observer.onWaiting(transfer.context, url);
		}
	}

	/**
	 * A waiting transfer is paused at once; a running one when its thread sees the request.
	 */
	public void pauseTasks(Context context, String[] urls) {
		for (String url : urls) {
			Transfer transfer;
			synchronized (this) {
				// startTask refuses duplicates, so a URL is in at most one map: either it is
				// removed from waiting or the running transfer is flagged, and an unknown URL does
				// neither.
				transfer = waiting.remove(url);
				if (running.containsKey(url)) {
					running.get(url).stopped = true;
				}
			}
			// Only the waiting case notifies here. A running transfer reports onPaused from its
			// own thread once it leaves its read loop.
			if (transfer != null) {
				for (DownloadObserver observer : observers) {
					observer.onPaused(transfer.context, url);
				}
			}
		}
	}

	/**
	 * Stops and forgets the transfer and removes its partial file; observers hear nothing.
	 */
	public void cancelTask(Context context, String url) {
		synchronized (this) {
			// A waiting transfer never started, so its file is deleted here; that file may be a
			// partial one left by an earlier run.
			Transfer transfer = waiting.remove(url);
			if (transfer != null) {
				transfer.file.delete();
			} else if (running.containsKey(url)) {
				// Setting stopped ends the read loop, and cancelled makes run() delete the file
				// and skip the observers.
				running.get(url).cancelled = true;
				running.get(url).stopped = true;
			}
		}
	}

	public void deleteFile(Context context, String path) {
		new File(path).delete();
	}

	/**
	 * Takes an ended transfer off the running ones and starts the first waiting one.
	 */
	private synchronized void finished(Transfer transfer) {
		running.remove(transfer.url);
		Iterator<Transfer> next = waiting.values().iterator();
		// At most one waiting transfer starts for each transfer that ends. With maxTasks 2 and one
		// still running, the first queued URL starts and the rest keep waiting.
		if (next.hasNext() && running.size() < maxTasks) {
			Transfer nextTransfer = next.next();
			next.remove();
			running.put(nextTransfer.url, nextTransfer);
			nextTransfer.start();
		}
	}

	private class Transfer extends Thread {
		final Context context;
		final String url;
		final File file;
		final boolean restart;
		volatile boolean stopped = false;
		volatile boolean cancelled = false;

		Transfer(Context context, String url, File file, boolean restart) {
			super("Download " + url);
			this.context = context;
			this.url = url;
			this.file = file;
			this.restart = restart;
		}

		@Override
		public void run() {
			int errorCode;
			try {
				errorCode = download();
			} catch (IOException e) {
				errorCode = ERROR_CONNECTION;
			}
			// The slot is freed before observers hear the result, so the next waiting transfer may
			// already be running when onCompleted or onFailed is delivered.
			finished(this);
			if (cancelled) {
				file.delete();
				return;
			}
			for (DownloadObserver observer : observers) {
				// An error outranks a stop: an IOException after a stop request is still reported
				// as onFailed.
				if (errorCode != 0) {
					observer.onFailed(context, url, errorCode);
				} else if (stopped) {
					observer.onPaused(context, url);
				} else {
					observer.onCompleted(context, url, file.getAbsolutePath());
				}
			}
		}

		/**
		 * 0 when the transfer ended or was stopped; else the HTTP status, or ERROR_CONNECTION
		 * when the answer ended short.
		 */
		private int download() throws IOException {
			// With restart set, or with no file yet, done is 0 and no Range header is sent. A
			// 1000-byte partial file asks for bytes=1000-.
			long done = restart ? 0 : file.length();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (done > 0) {
					connection.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int status = connection.getResponseCode();
				// Any other status, such as 404 or 416, is returned as the error code and nothing
				// is written.
				if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
					return status;
				}
				if (status == HttpURLConnection.HTTP_OK) {
					// The range was not answered, so the file is written from its start.
					done = 0;
				}
				int length = connection.getContentLength();
				// A 206 answer to bytes=1000- with Content-Length 3000 gives a total of 4000. An
				// unknown length gives -1.
				long total = length < 0 ? -1 : done + length;
				file.getParentFile().mkdirs();
				InputStream in = connection.getInputStream();
				// The file is appended to only when resuming; a 200 answer overwrites it from the
				// start.
				OutputStream out = new FileOutputStream(file, done > 0);
				try {
					byte[] buffer = new byte[8192];
					int percentage = -1;
					int count;
					while (!stopped && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						done += count;
						// Percentages are whole numbers: 1500 of 4000 bytes gives 37. With no
						// known length, progress stays at 0.
						int now = total > 0 ? (int) (done * 100 / total) : 0;
						// Observers hear only when the whole percentage changes, so at most once
						// per percent, and not after a stop request.
						if (now != percentage && !stopped) {
							percentage = now;
							for (DownloadObserver observer : observers) {
								observer.onProgress(context, url, file.getAbsolutePath(), now);
							}
						}
					}
				} finally {
					out.close();
				}
				// A stream that ends short without a stop counts as a broken connection. An
				// unknown length (total -1) or a stop reads as success here, and run() then uses
				// the stopped flag to tell a pause from a completion.
				return !stopped && done < total ? ERROR_CONNECTION : 0;
			} finally {
				connection.disconnect();
			}
		}
	}
}
