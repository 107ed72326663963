/*
 * Exercises the download module's manager end to end under Robolectric, against a local HTTP
 * server whose paths pick the response. Each test gets a freshly started module and a fresh
 * server, and tearDown stops the server and joins any download threads so none leak into the next
 * test. Tests drive the manager's public calls, then wait while draining the main looper until
 * task states, saved lists, files, notifications or started activities show the expected outcome.
 * Persistence is checked, and state seeded before a restart, through CacheStore under the base
 * path plus "downloading" or "history".
 */
package com.norvania.dianjinweb.download;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.norvania.dianjinweb.downloadmanager.DianJinDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private Application app;
	private TestServer server;
	private DownloadManager manager;
	/**
	 * Each listener call appends the task's state and percentage, for example "DOWNLOADING 42", so
	 * a test can match the whole sequence as one string.
	 */
	private final List<String> changes = new ArrayList<String>();
	private final DownloadListener recorder = new DownloadListener() {
		@Override
		public void onTaskChanged(DownloadTask task) {
			changes.add(task.state + " " + task.percentage);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new TestServer();
		// startModule clears the manager and service singletons first, so nothing from an earlier
		// test survives.
		manager = TestServer.startModule(app);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * Builds a task whose URL points at this test's server; the path doubles as the name, and the
	 * task is not started.
	 */
	private DownloadTask task(String path, String packageName) {
		DownloadTask task = new DownloadTask();
		task.name = path;
		task.downloadUrl = server.url(path);
		task.packageName = packageName;
		return task;
	}

	/**
	 * Starts a task and returns once the installer activity is launched, which marks a finished
	 * download.
	 */
	private DownloadTask download(String path, String packageName) throws Exception {
		DownloadTask task = task(path, packageName);
		manager.startDownload(app, task);
		awaitInstaller();
		return task;
	}

	/**
	 * Waits until some activity start is recorded, then takes it off the queue, so later peeks see
	 * only newer starts.
	 */
	private Intent awaitInstaller() throws Exception {
		TestServer.await(new TestServer.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(app).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private List<DownloadTask> saved(String list) {
		// Reads a list as persisted, not the manager's copy; the unchecked cast assumes the stored
		// value is that list.
		return (List<DownloadTask>) CacheStore.get(PathUtil.getBasePath(app) + list);
	}

	private File partFile(DownloadTask task) {
		// The file a download in progress is written to, named by the task itself; tests use it to
		// see partial bytes and whether they were removed.
		return new File(PathUtil.getDownloadDir(app), task.makeFileName());
	}

	@Test
	public void startDownloadRunsToTheInstaller() throws Exception {
		manager.addListener(recorder);
		final DownloadTask task = task("/slow/40000", "com.example.game");
		manager.startDownload(app, task);

		// The checks right after startDownload run before any byte arrives, so they cover its
		// synchronous effects: the task is listed, persisted and has a progress notification that
		// opens DianJinDownloadManager.
		assertEquals(Arrays.asList(task), manager.getDownloadingTasks());
		assertEquals(task.downloadUrl, saved("downloading").get(0).downloadUrl);
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(DianJinDownloadManager.class.getName(),
				shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());

		Intent installer = awaitInstaller();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(new File(task.filePath)), installer.getData());
		// The server's content is a fixed byte pattern, so comparing bytes proves nothing was lost
		// or repeated across its 1 KiB chunks.
		assertArrayEquals(TestServer.content(40000), Files.readAllBytes(new File(task.filePath).toPath()));
		assertEquals(100, task.percentage);
		// The pattern needs a one- or two-digit percentage followed by a comma, so it matches 1 to
		// 99 and never 0 or 100: a real mid-download report.
		assertTrue(changes.toString(), changes.toString().matches(".*DOWNLOADING [1-9][0-9]?,.*"));
		assertTrue(manager.getDownloadingTasks().isEmpty());
		assertTrue(saved("downloading").isEmpty());
		assertEquals(Arrays.asList(task), manager.getHistoryTasks());
		assertEquals(TaskState.COMPLETED, saved("history").get(0).state);
		// The notification keyed by the package name's hash is only awaited, since it may appear
		// after the other checks.
		TestServer.await(new TestServer.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(notifications).getNotification(task.packageName.hashCode()) != null;
			}
		});
	}

	@Test
	public void startDownloadIgnoresMissingAndRepeatedUrls() {
		// A null task and an empty URL must both be dropped without adding a task.
		manager.startDownload(app, null);
		DownloadTask empty = task("", null);
		empty.downloadUrl = "";
		manager.startDownload(app, empty);
		assertTrue(manager.getDownloadingTasks().isEmpty());

		// Two distinct task objects with the same URL: only the first is kept, so duplicates are
		// caught by URL, not identity.
		manager.startDownload(app, task("/slow/40000", null));
		manager.startDownload(app, task("/slow/40000", null));
		assertEquals(1, manager.getDownloadingTasks().size());
	}

	@Test
	public void atMostTwoTasksRunAndTheThirdWaits() throws Exception {
		// Two slow transfers take both slots, so the third, even on the fast /file path, must wait
		// until one finishes.
		DownloadTask[] tasks = { task("/slow/20000", null), task("/slow/20001", null), task("/file/20002", null) };
		for (DownloadTask task : tasks) {
			manager.startDownload(app, task);
		}
		// States are checked straight after the calls, before any transfer could finish.
		assertEquals(TaskState.DOWNLOADING, tasks[0].state);
		assertEquals(TaskState.DOWNLOADING, tasks[1].state);
		assertEquals(TaskState.WAITTING, tasks[2].state);
		for (DownloadTask task : tasks) {
			TestServer.await(task, TaskState.COMPLETED);
		}
	}

	private static void awaitProgress(final DownloadTask task) throws Exception {
		TestServer.await(new TestServer.Condition() {
			@Override
			public boolean holds() {
				// Above 5% some bytes are on disk, so a pause leaves a non-empty partial file.
				return task.percentage > 5;
			}
		});
	}

	@Test
	public void pausedTaskGoesOnFromItsPartialFile() throws Exception {
		DownloadTask task = task("/slow/60000", null);
		manager.startDownload(app, task);
		awaitProgress(task);
		manager.pauseTask(app, task);
		// The persisted list shows PAUSE only once the transfer has stopped, so the partial length
		// read next is final.
		awaitSaved(TaskState.PAUSE);
		long partial = partFile(task).length();
		assertTrue(partial > 0 && partial < 60000);

		manager.startDownload(app, task);
		TestServer.await(task, TaskState.COMPLETED);
		// Request 0 was the first transfer, with no Range, recorded as "null"; request 1 must
		// resume exactly where the partial file ends, e.g. "bytes=12288-" for 12288 bytes on disk.
		assertEquals("bytes=" + partial + "-", server.ranges.get(1));
		assertArrayEquals(TestServer.content(60000), Files.readAllBytes(new File(task.filePath).toPath()));
	}

	@Test
	public void aServerThatIgnoresRangeIsDownloadedAgain() throws Exception {
		DownloadTask task = task("/whole/30000", null);
		// A 1000-byte leftover part file makes the client ask for bytes=1000-; /whole answers 200
		// with the full body, and the result must still be exactly the 30000 served bytes, not the
		// stale prefix plus them.
		partFile(task).getParentFile().mkdirs();
		Files.write(partFile(task).toPath(), new byte[1000]);
		manager.startDownload(app, task);
		TestServer.await(task, TaskState.COMPLETED);
		assertEquals("bytes=1000-", server.ranges.get(0));
		assertArrayEquals(TestServer.content(30000), Files.readAllBytes(new File(task.filePath).toPath()));
	}

	/**
	 * Holds once every persisted downloading task has the given state; an empty list holds at
	 * once.
	 */
	private void awaitSaved(final TaskState state) throws Exception {
		TestServer.await(new TestServer.Condition() {
			@Override
			public boolean holds() {
				for (DownloadTask saved : saved("downloading")) {
					if (saved.state != state) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void pauseAllAndResumeDownloads() throws Exception {
		DownloadTask first = task("/slow/60000", null);
		DownloadTask second = task("/slow/60001", null);
		manager.startDownload(app, first);
		manager.startDownload(app, second);
		manager.pauseAll(app);
		awaitSaved(TaskState.PAUSE);
		assertEquals(TaskState.PAUSE, second.state);

		// The tasks are saved again as if the app died mid-download, then a new module is started
		// on that list.
		first.state = TaskState.DOWNLOADING;
		second.state = TaskState.WAITTING;
		CacheStore.put(PathUtil.getBasePath(app) + "downloading", new ArrayList<DownloadTask>(Arrays.asList(first, second)));
		manager = TestServer.startModule(app);
		List<DownloadTask> restored = new ArrayList<DownloadTask>(manager.getDownloadingTasks());
		// A restored WAITTING task stays waiting until resumeDownloads, after which both restored
		// tasks finish.
		assertEquals(TaskState.WAITTING, restored.get(1).state);
		manager.resumeDownloads(app);
		TestServer.await(restored.get(1), TaskState.COMPLETED);
		TestServer.await(restored.get(0), TaskState.COMPLETED);
	}

	@Test
	public void finishTaskCancelsOrDeletes() throws Exception {
		final DownloadTask running = task("/slow/60000", null);
		manager.startDownload(app, running);
		awaitProgress(running);
		// On a running task this call empties the downloading list at once; the part file goes
		// away later, hence the wait.
		manager.finishTask(app, running, true);
		assertTrue(manager.getDownloadingTasks().isEmpty());
		TestServer.await(new TestServer.Condition() {
			@Override
			public boolean holds() {
				return !partFile(running).exists();
			}
		});
		assertEquals(TaskState.DISPLAY, running.state);

		DownloadTask done = download("/file/3000", "com.example.done");
		// On a completed task it drops the history entry, in memory and on disk, and deletes the
		// downloaded file.
		manager.finishTask(app, done, false);
		assertTrue(manager.getHistoryTasks().isEmpty());
		assertTrue(saved("history").isEmpty());
		assertFalse(new File(done.filePath).exists());
	}

	@Test
	public void failuresKeepTheirCode() throws Exception {
		DownloadTask missing = task("/missing/1", null);
		DownloadTask broken = task("/broken/50000", null);
		manager.startDownload(app, missing);
		manager.startDownload(app, broken);
		TestServer.await(missing, TaskState.FAILED);
		TestServer.await(broken, TaskState.FAILED);
		// A 404 and a truncated body both end in FAILED but with different codes; 6 is the one the
		// truncated body must produce.
		assertNotEquals(6, missing.errorCode);
		assertEquals(6, broken.errorCode);
		awaitSaved(TaskState.FAILED);
	}

	@Test
	public void initRestoresBothLists() throws Exception {
		// History holds three tasks: one whose package is installed, one whose file exists and one
		// whose file is missing.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(app.getPackageManager()).installPackage(installed);
		File kept = new File(app.getFilesDir(), "kept.apk");
		kept.createNewFile();
		DownloadTask installedTask = task("/file/1", "com.example.installed");
		DownloadTask keptTask = task("/file/2", "com.example.kept");
		keptTask.filePath = kept.getPath();
		DownloadTask goneTask = task("/file/3", "com.example.gone");
		goneTask.filePath = new File(app.getFilesDir(), "gone.apk").getPath();
		CacheStore.put(PathUtil.getBasePath(app) + "history",
				new ArrayList<DownloadTask>(Arrays.asList(installedTask, keptTask, goneTask)));

		// Four saved downloading tasks: DOWNLOADING, FAILED with code 6, FAILED with 404, and
		// PAUSE.
		DownloadTask[] downloading = { task("/file/4000", null), task("/file/4001", null), task("/file/4002", null), task("/file/4003", null) };
		TaskState[] states = { TaskState.DOWNLOADING, TaskState.FAILED, TaskState.FAILED, TaskState.PAUSE };
		for (int i = 0; i < 4; i++) {
			downloading[i].state = states[i];
			downloading[i].errorCode = i == 1 ? 6 : 404;
		}
		CacheStore.put(PathUtil.getBasePath(app) + "downloading", new ArrayList<DownloadTask>(Arrays.asList(downloading)));

		manager = TestServer.startModule(app);
		List<DownloadTask> history = manager.getHistoryTasks();
		// The task with a missing file is dropped from history; the installed one becomes
		// INSTALLED and the one with a file stays COMPLETED.
		assertEquals(2, history.size());
		assertEquals(TaskState.INSTALLED, history.get(0).state);
		assertEquals(TaskState.COMPLETED, history.get(1).state);
		List<DownloadTask> restored = new ArrayList<DownloadTask>(manager.getDownloadingTasks());
		// Restart resumes the DOWNLOADING task and retries the failure with code 6, while the 404
		// failure and the paused task are left alone; exactly two server requests confirm nothing
		// else was fetched.
		TestServer.await(restored.get(0), TaskState.COMPLETED);
		TestServer.await(restored.get(1), TaskState.COMPLETED);
		assertEquals(TaskState.FAILED, restored.get(2).state);
		assertEquals(TaskState.PAUSE, restored.get(3).state);
		assertEquals(2, server.ranges.size());
	}

	@Test
	public void installTaskAndOpenOrInstall() throws Exception {
		DownloadTask task = download("/file/3000", "com.example.game");
		// With its file present, installTask starts the installer for that file.
		manager.installTask(app, task);
		assertEquals(Uri.fromFile(new File(task.filePath)), shadowOf(app).getNextStartedActivity().getData());

		ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// Once INSTALLED and the package has a launcher activity, openOrInstall launches that
		// activity instead.
		task.state = TaskState.INSTALLED;
		manager.openOrInstall(app, "com.example.game");
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

		// With the file gone, installing starts nothing, resets the task to DISPLAY and removes it
		// from history.
		new File(task.filePath).delete();
		manager.installTask(app, task);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(TaskState.DISPLAY, task.state);
		assertTrue(manager.getHistoryTasks().isEmpty());
	}

	@Test
	public void packageEventsReachTheManager() throws Exception {
		DownloadTask task = download("/file/3000", "com.example.game");
		File apk = new File(task.filePath);
		// Robolectric matches no <data> of a manifest filter, so the broadcasts name the receiver.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")).setClass(app, PackageReceiver.class));
		// The added event marks the task INSTALLED, persists that and deletes the apk.
		TestServer.await(task, TaskState.INSTALLED);
		assertEquals(TaskState.INSTALLED, saved("history").get(0).state);
		assertFalse(apk.exists());

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")).setClass(app, PackageReceiver.class));
		// Removal sends the task back to DISPLAY as the apk no longer exists; recreating the file
		// and calling updateInstalledState makes it COMPLETED at once.
		TestServer.await(task, TaskState.DISPLAY);

		apk.createNewFile();
		manager.updateInstalledState(app, "com.example.game");
		assertEquals(TaskState.COMPLETED, task.state);
	}

	@Test
	public void downloadLeavesTheListsAlone() throws Exception {
		final File file = new File(PathUtil.getDownloadDir(app), "plain.apk");
		// download fetches straight into the download dir under the given name without listing a
		// task, so both lists stay empty.
		manager.download(app, server.url("/file/5000"), "plain.apk");
		TestServer.await(new TestServer.Condition() {
			@Override
			public boolean holds() {
				return file.length() == 5000;
			}
		});
		assertArrayEquals(TestServer.content(5000), Files.readAllBytes(file.toPath()));
		assertTrue(manager.getDownloadingTasks().isEmpty());
		assertTrue(manager.getHistoryTasks().isEmpty());
	}

	@Test
	public void listenersAreToldOnceUntilRemoved() throws Exception {
		// A null listener is ignored and a second add of the same listener is not doubled, so each
		// change is recorded once.
		manager.addListener(null);
		manager.addListener(recorder);
		manager.addListener(recorder);
		DownloadTask task = download("/file/100", null);
		// The sequence for one /file/100 download: DISPLAY 0 when queued, DOWNLOADING 0 on start,
		// DOWNLOADING 100, then two COMPLETED reports.
		assertEquals("[DISPLAY 0, DOWNLOADING 0, DOWNLOADING 100, COMPLETED 100, COMPLETED 100]", changes.toString());

		manager.removeListener(recorder);
		changes.clear();
		// After removal, a later change to the task reaches no listener.
		manager.finishTask(app, task, false);
		assertTrue(changes.isEmpty());
	}
}
