/*
 * Keeps three task lists behind one shared instance. Downloading tasks and history tasks are saved
 * to CacheStore under the base path plus "downloading" or "history". Completed tasks are held only
 * in memory between install and installation. Calls that change a task's state or list membership
 * report it to the registered DownloadListeners, and the actual transfer, pause, cancel or file
 * deletion goes to DownloadService. init loads both saved lists once and restarts interrupted
 * downloads, and registerObserver connects the service's events to this manager.
 */
package com.norvania.dianjinweb.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.norvania.dianjinweb.downloadmanager.DianJinDownloadManager;
import com.norvania.dianjinweb.listener.AppActiveListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {

	/**
	 * Non-null only between registerObserver and unregisterObserver, which keeps the observer from
	 * being added to the service twice.
	 */
	private DownloadObserver observer;
	/**
	 * volatile so the double-checked lock in getInstance never hands out a partly built instance.
	 */
	private static volatile DownloadManager instance;
	AppActiveListener activeListener;
	private boolean initialized = false;
	private final int downloadingType = 0;
	private final int historyType = 1;
	/**
	 * Adds and removes lock this manager, but notifyListeners walks the list on the caller's
	 * thread without a lock.
	 */
	private List<DownloadListener> listeners = new ArrayList<DownloadListener>();
	private List<DownloadStateListener> stateListeners = new ArrayList<DownloadStateListener>();
	private List<DownloadTask> historyTasks = new ArrayList<DownloadTask>();
	private List<DownloadTask> downloadingTasks = new ArrayList<DownloadTask>();
	/**
	 * Filled by installTask and emptied by onInstalled; this list is never saved, so it starts
	 * empty in a new process.
	 */
	private List<DownloadTask> completedTasks = new ArrayList<DownloadTask>();

	private DownloadManager() {
		DownloadService.getInstance().setMaxTasks(2);
	}

	public static DownloadManager getInstance() {

		if (instance == null) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Only the first call loads anything; later calls do nothing, even with another context.
	 */
	public synchronized void init(Context context) {
		if (!initialized) {
			restoreHistory(context);
			restoreDownloading(context);
			initialized = true;
		}
	}

	/**
	 * Null and already registered listeners are ignored, so each listener is called once per
	 * change.
	 */
	public synchronized void addListener(DownloadListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void addStateListener(DownloadStateListener stateListener) {
		if (stateListener != null && !stateListeners.contains(stateListener)) {
			stateListeners.add(stateListener);
		}
	}

	public synchronized void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 显示进度通知
	 */
	private void showProgressNotification(Context context) {
		// Counts downloading and history tasks; for example, 2 and 5 give "进行中2个，已完成5个，点击查看". With
		// both at 0, nothing is posted. The id is the app package name's hash, the same id
		// finishTask cancels, so each post replaces the previous summary. Any failure is
		// swallowed.
		try {
			int resId = android.R.drawable.stat_sys_download;

			int downloadingCount = getDownloadingTasks().size();
			int completedCount = getHistoryTasks().size();

			String summary = String.format("进行中%s个，已完成%s个，点击查看", downloadingCount, completedCount);
			if (downloadingCount == 0 && completedCount == 0) {
				return;
			}

			String appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo())
					.toString();
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context,
					DianJinDownloadManager.class), 1);
			Notification n = new Notification();

			// The download icon shows while at least one task is downloading, and the done icon
			// otherwise; the content view icon follows the same rule.
			n.icon = downloadingCount != 0 ? resId : android.R.drawable.stat_sys_download_done;

			n.defaults = Notification.DEFAULT_SOUND;
			n.flags = Notification.FLAG_AUTO_CANCEL;

			n.tickerText = summary;
			n.setLatestEventInfo(context, appName, summary, contentIntent);
			// 设置图标
			n.contentView.setImageViewResource(android.R.id.icon,
					downloadingCount == 0 ? android.R.drawable.stat_sys_download_done : resId);

			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
					context.getPackageName().hashCode(), n);
		} catch (Exception e) {
		}
	}

	/**
	 * 安装任务
	 */
	public void installTask(Context context, DownloadTask task) {
		// A task whose file still exists goes to the installer and is remembered in
		// completedTasks, where openOrInstall and onInstalled look for it. A missing file resets
		// the task and drops it from history, which notifies listeners and saves.
		if (fileExists(task.filePath)) {
			InstallHelper.install(context, task.filePath);
			if (!completedTasks.contains(task)) {
				completedTasks.add(task);
			}

		} else {
			task.state = TaskState.DISPLAY;
			this.removeHistory(context, task);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setDownloadDir(Context context) {
		DownloadService.getInstance().setDownloadDir(PathUtil.getDownloadDir(context));
	}

	/**
	 * Listeners see the PAUSE state before the service is asked to pause the URL.
	 */
	public synchronized void pauseTask(Context context, DownloadTask task) {
		task.state = TaskState.PAUSE;
		notifyListeners(task);
		DownloadService.getInstance().pauseTasks(context, new String[] { task.downloadUrl });
	}

	/**
	 * Only tasks in DOWNLOADING state are sent to the service, one URL per call; their state
	 * fields are not changed here.
	 */
	public void pauseAll(Context context) {
		synchronized (downloadingTasks) {
			for (DownloadTask task : downloadingTasks) {
				if (task.state == TaskState.DOWNLOADING) {
					DownloadService.getInstance().pauseTasks(context, new String[] { task.downloadUrl });
				}
			}
		}
	}

	/**
	 * Resets the task to DISPLAY at 0 percent. With needInstall it leaves the downloading list and
	 * its service task is cancelled; otherwise it leaves history. Either way the file is deleted,
	 * and the summary notification is cancelled only when the task has a package name.
	 */
	public synchronized void finishTask(Context context, DownloadTask task, boolean needInstall) {
		task.state = TaskState.DISPLAY;
		task.percentage = 0;
		if (needInstall) {
			removeDownloading(context, task);
			DownloadService.getInstance().cancelTask(context, task.downloadUrl);
		} else {
			removeHistory(context, task);
			notifyListeners(task);
		}
		this.deleteFile(context, task);
		if (task.packageName != null) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(context
					.getPackageName().hashCode());
		}
	}

	/**
	 * Tasks without a URL are ignored. A task object not yet listed is swapped for a listed task
	 * with the same URL, so this path adds no second entry for a URL; otherwise it is added, which
	 * sets it to DISPLAY.
	 */
	public synchronized void startDownload(Context context, DownloadTask taskInfo) {

		if (taskInfo == null || TextUtils.isEmpty(taskInfo.downloadUrl)) {
			return;
		}

		if (!downloadingTasks.contains(taskInfo)) {
			DownloadTask task = findDownloadingByUrl(taskInfo.downloadUrl);
			if (task != null) {
				taskInfo = task;
			} else {
				addDownloading(context, taskInfo);
			}
		}

        // A newly added task is always in DISPLAY here, so starting a new download refreshes the
        // summary notification.
        if (taskInfo.state == TaskState.DISPLAY) {
            showProgressNotification(context);
        }

        // WAITTING is kept; any other state becomes DOWNLOADING before listeners are told and the
        // service is started.
        if (taskInfo.state != TaskState.WAITTING) {
			taskInfo.state = TaskState.DOWNLOADING;
		}
		notifyListeners(taskInfo);

		DownloadService.getInstance().startTask(context, taskInfo.downloadUrl,
				taskInfo.makeFileName(), false);
	}

	/**
	 * Starts a service transfer without creating a task, so no list, listener or notification is
	 * involved.
	 */
	public synchronized void download(Context context, String url, String filename) {
		DownloadService.getInstance().startTask(context, url, filename, false);
	}

	public void registerObserver() {
		if (observer == null) {
			observer = new DownloadObserver(this);
			DownloadService.getInstance().addObserver(observer);
		}
	}

	public void unregisterObserver() {
		if (observer != null) {
			DownloadService.getInstance().removeObserver(observer);
			observer = null;
		}
	}

	@SuppressWarnings("unchecked")
	private List<DownloadTask> loadHistoryTasks(Context context) {
		return (List<DownloadTask>) CacheStore.get(PathUtil.getBasePath(context)
                + "history");
	}

	@SuppressWarnings("unchecked")
	private List<DownloadTask> loadDownloadingTasks(Context context) {
		return (List<DownloadTask>) CacheStore.get(PathUtil.getBasePath(context)
                + "downloading");
	}

	/**
	 * Loads the saved history only when the in-memory list is empty, then rechecks each task.
	 * Installed packages become INSTALLED; the others become COMPLETED and are dropped when their
	 * file is gone. The cleaned list is saved back.
	 */
	private void restoreHistory(Context context) {
		synchronized (historyTasks) {
			if (historyTasks.isEmpty()) {
				historyTasks = loadHistoryTasks(context);
				if (historyTasks == null) {
					historyTasks = new ArrayList<DownloadTask>();
				}
			}

			DownloadTask task;
			// Walking from the end lets remove(i) drop an entry without skipping the one after it.
			for (int i = historyTasks.size() - 1; i >= 0; i--) {
				task = historyTasks.get(i);
				if (PackageChecker.getInstance().isInstalled(context, task.packageName)) {
					task.state = TaskState.INSTALLED;
				} else {
					task.state = TaskState.COMPLETED;
					if (!fileExists(task.filePath)) {
						historyTasks.remove(i);
					}
				}
			}
			saveHistoryTasks(context);
		}
	}

	/**
	 * Loads the saved list only when the in-memory one is empty, and a null result becomes an
	 * empty list. Restarted tasks are already listed, so startDownload does not add them again.
	 */
	private void restoreDownloading(Context context) {
		synchronized (downloadingTasks) {
			if (downloadingTasks.isEmpty()) {
				downloadingTasks = loadDownloadingTasks(context);
				if (downloadingTasks == null) {
					downloadingTasks = new ArrayList<DownloadTask>();
				}
			}
			DownloadTask task;
			for (int i = downloadingTasks.size() - 1; i >= 0; i--) {
				task = downloadingTasks.get(i);
				// Restarts tasks that were running and tasks that FAILED on a connection error.
				if (task.state == TaskState.DOWNLOADING
						|| (task.state == TaskState.FAILED && task.errorCode == DownloadService.ERROR_CONNECTION)) {
					startDownload(context, task);
				}
			}
		}
	}

	public boolean fileExists(String filePath) {
		return !TextUtils.isEmpty(filePath) && new File(filePath).isFile();
	}

	/**
	 * Returns the first match; TextUtils.equals treats two nulls as equal, so a null name matches
	 * a task without a package.
	 */
	public DownloadTask findHistoryByPackage(String packageName) {
		synchronized (historyTasks) {
			for (DownloadTask task : historyTasks) {
				if (TextUtils.equals(task.packageName, packageName)) {
					return task;
				}
			}
			return null;
		}
	}

	/**
	 * Takes no lock of its own; startDownload calls it while holding this manager's lock, and
	 * findDownloadingByUrlSync is the variant that locks the list.
	 */
	public DownloadTask findDownloadingByUrl(String url) {
		for (DownloadTask task : downloadingTasks) {
			if (TextUtils.equals(url, task.downloadUrl)) {
				return task;
			}
		}
		return null;
	}

	public DownloadTask findDownloadingByUrlSync(String url) {
		synchronized (downloadingTasks) {
			for (DownloadTask task : downloadingTasks) {
				if (TextUtils.equals(url, task.downloadUrl)) {
					return task;
				}
			}
		}
		return null;
	}

	public DownloadTask findCompletedByPackage(String packageName) {
		synchronized (completedTasks) {
			for (DownloadTask task : completedTasks) {
				if (TextUtils.equals(task.packageName, packageName)) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * History is reloaded first if it is empty. A COMPLETED task found for the package is
	 * installed; otherwise the app is opened if the package is present, and a failure to open is
	 * only logged.
	 */
	public void openOrInstall(Context context, String packageName) {
		if (historyTasks == null || historyTasks.isEmpty()) {
			restoreHistory(context);
		}

		DownloadTask task = findCompletedByPackage(packageName);

		if (task != null && task.state == TaskState.COMPLETED) {
			installTask(context,task);
			
		} else if (PackageChecker.getInstance().getPackageInfo(context, packageName) != null) {
			try {
				InstallHelper.open(context, packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void completeTask(Context context, DownloadTask task) {
		if (task != null) {
			installTask(context, task);
			showCompleteNotification(context, task);
		}
	}

	/**
	 * Needs a package name. The summary is refreshed first, then a per-task notice is posted under
	 * the package name's hash, so each app gets its own entry. For a task named "Foo" the ticker
	 * reads "Foo下载完成。". The task icon replaces the default only when ImageLoader returns a bitmap.
	 * Failures are logged as warnings.
	 */
	private void showCompleteNotification(Context context, DownloadTask task) {
		if (task == null || task.packageName == null) {
			return;
		}
		showProgressNotification(context);

		try {
			String summary = "下载完成。";
			Intent intent = new Intent();
			final String appName = task.name;
			summary = appName + summary;

			PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, 1);
			Notification n = new Notification();
			n.icon = android.R.drawable.stat_sys_download_done;
			n.defaults = Notification.DEFAULT_SOUND;
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.tickerText = summary;
			n.setLatestEventInfo(context, appName, "下载完成。", contentIntent);
			Bitmap iconBitmap = ImageLoader.getInstance().loadBitmap(task.iconUrl, false);

			if (iconBitmap != null) {
				n.contentView.setImageViewBitmap(android.R.id.icon, iconBitmap);
			}

			if (task.packageName != null) {
				NotificationManager manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(task.packageName.hashCode(), n);
			}
		} catch (Exception e) {
			Log.w("notify:", "warn:", e);
		}
	}

	/**
	 * Returns the live internal list, so callers see later changes.
	 */
	public List<DownloadTask> getDownloadingTasks() {
		return downloadingTasks;
	}

	public List<DownloadTask> getHistoryTasks() {
		return historyTasks;
	}

	/**
	 * A history entry becomes INSTALLED and is saved. A matching completed entry leaves
	 * completedTasks, and the engine is asked to remove its task with an EngineCallback built from
	 * this manager, the task and the context.
	 */
	public void onInstalled(Context context, String packageName) {
		DownloadTask task = findHistoryByPackage(packageName);
		if (task != null) {
			task.state = TaskState.INSTALLED;
			notifyListeners(task);
			saveHistoryTasks(context);
		}
		task = findCompletedByPackage(packageName);
		if (task != null) {
			completedTasks.remove(task);
			DownloadEngine
					.getInstance()
					.removeTask(context, task,
                            new EngineCallback(this, task, context));
		}
	}

	public void onInstallCheck(Context context, String packageName) {
	}

	/**
	 * A missing file resets the task to DISPLAY without saving, and an existing file marks it
	 * COMPLETED and saves history. Listeners are told in both cases, and an unknown package does
	 * nothing.
	 */
	public void updateInstalledState(Context context, String packageName) {
		DownloadTask task = findHistoryByPackage(packageName);
		if (task != null) {

			if (!fileExists(task.filePath)) {
				task.state = TaskState.DISPLAY;
			} else {
				task.state = TaskState.COMPLETED;
				saveHistoryTasks(context);
			}
			notifyListeners(task);
		}

	}

	public void deleteFile(Context context, DownloadTask task) {
		if (task != null && !TextUtils.isEmpty(task.filePath)) {
			DownloadService.getInstance().deleteFile(context, task.filePath);
		}
	}

	/**
	 * Newly listed tasks start in DISPLAY, and the whole list is saved on each add; a task already
	 * listed is left untouched.
	 */
	private void addDownloading(Context context, DownloadTask task) {
		if (!downloadingTasks.contains(task)) {
			downloadingTasks.add(task);
			task.state = TaskState.DISPLAY;
			notifyListeners(task);
			saveDownloadingTasks(context);
		}
	}

	/**
	 * Listeners are told and the list is saved even when the task was not listed.
	 */
	final void removeDownloading(Context context, DownloadTask task) {
		downloadingTasks.remove(task);
		notifyListeners(task);
		saveDownloadingTasks(context);
	}

	private synchronized void saveHistoryTasks(Context context) {
		CacheStore.put(
				PathUtil.getBasePath(context) + "history",
                historyTasks);
	}

	final void addHistory(Context context, DownloadTask task) {
		if (!historyTasks.contains(task)) {
			historyTasks.add(task);
			notifyListeners(task);
			saveHistoryTasks(context);
		}
	}

	private void removeHistory(Context context, DownloadTask task) {
		historyTasks.remove(task);
		notifyListeners(task);
		saveHistoryTasks(context);
	}

	/**
	 * 通知任务变化
	 */
	void notifyListeners(DownloadTask task) {
		for (DownloadListener listener : listeners) {
			listener.onTaskChanged(task);
		}

	}

	final synchronized void saveDownloadingTasks(Context context) {
		CacheStore.put(
				PathUtil.getBasePath(context) + "downloading",
                downloadingTasks);
	}

	/**
	 * WAITTING tasks are promoted to DOWNLOADING first, since startDownload would otherwise leave
	 * them waiting; other states are skipped.
	 */
	public void resumeDownloads(Context context) {
		if (!downloadingTasks.isEmpty()) {
			for (DownloadTask task : downloadingTasks) {
				if (task.state == TaskState.DOWNLOADING || task.state == TaskState.WAITTING) {
					task.state = TaskState.DOWNLOADING;
					startDownload(context, task);
				}
			}
		}
	}

}
