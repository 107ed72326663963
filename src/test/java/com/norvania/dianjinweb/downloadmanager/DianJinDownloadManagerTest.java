/*
 * Drives the download list screen under Robolectric with native graphics, against the local test
 * server and a module started from seeded saved lists. Tests open the activity, lay its expandable
 * list out at a fixed 480 by 2000 size, and compare the visible text of each row, one line per
 * group header or task, with expected strings. Buttons are found by label and clicked, and arrows
 * are told apart by the colour of one pixel. Downloads run on their own threads, so checks on
 * changing rows wait through TestServer.await.
 */
package com.norvania.dianjinweb.downloadmanager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvania.dianjinweb.download.CacheStore;
import com.norvania.dianjinweb.download.DownloadManager;
import com.norvania.dianjinweb.download.DownloadTask;
import com.norvania.dianjinweb.download.PathUtil;
import com.norvania.dianjinweb.download.TaskState;
import com.norvania.dianjinweb.download.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DianJinDownloadManagerTest {

	/**
	 * The two arrow colours the tests expect for an expanded and a collapsed group.
	 */
	private static final int DOWN = 0xFF1E6FD9;
	private static final int RIGHT = 0xFFE07B00;

	private Application app;
	private TestServer server;
	private DownloadManager manager;
	private DianJinDownloadManager activity;
	private ExpandableListView list;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new TestServer();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * A task in the given state; with a file name it also gets an existing empty file under the
	 * app's files dir, so a history entry is not dropped as missing.
	 */
	private DownloadTask task(String path, TaskState state, String fileName) throws Exception {
		DownloadTask task = new DownloadTask();
		task.name = path;
		task.downloadUrl = server.url(path);
		task.state = state;
		if (fileName != null) {
			task.filePath = new File(app.getFilesDir(), fileName).getPath();
			new File(task.filePath).createNewFile();
		}
		return task;
	}

	/** Starts the module with these saved lists, as the application does. */
	private void start(List<DownloadTask> downloading, List<DownloadTask> history) throws Exception {
		// The lists are saved before startModule, since init reads them.
		CacheStore.put(PathUtil.getBasePath(app) + "downloading", downloading);
		CacheStore.put(PathUtil.getBasePath(app) + "history", history);
		manager = TestServer.startModule(app);
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(DianJinDownloadManager.class, intent).setup().get();
		// The list is taken as the first child of the content view.
		list = (ExpandableListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Each row's visible texts, laid out anew. */
	private String rows() {
		// Idling lets posted adapter updates land; measuring and laying out again makes the list
		// build its visible rows, which are then read as its children.
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.append(texts(list.getChildAt(i)).trim()).append('\n');
		}
		return rows.toString();
	}

	private static String texts(View view) {
		// Hidden views add nothing, so a button that is gone does not show in the text.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		String texts = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}

	private int arrowColour(int flatPosition) {
		rows();
		// The arrow is the first child of the row's first child; its pixel at (8, 8) is sampled.
		ImageView arrow = (ImageView) ((ViewGroup) ((ViewGroup) list.getChildAt(flatPosition)).getChildAt(0)).getChildAt(0);
		return ((BitmapDrawable) arrow.getDrawable()).getBitmap().getPixel(8, 8);
	}

	private View button(int flatPosition, String label) {
		rows();
		ViewGroup row = (ViewGroup) list.getChildAt(flatPosition);
		for (int i = 0; i < row.getChildCount(); i++) {
			// Only the row's direct children are searched.
			if (row.getChildAt(i) instanceof TextView && label.equals(((TextView) row.getChildAt(i)).getText().toString())) {
				return row.getChildAt(i);
			}
		}
		throw new AssertionError(label + " not in " + texts(row));
	}

	private void awaitRows(final String pattern) throws Exception {
		TestServer.await(new TestServer.Condition() {
			@Override
			public boolean holds() {
				return rows().matches(pattern);
			}
		});
	}

	@Test
	public void opensFromTheNotificationWithBothGroups() throws Exception {
		start(new ArrayList<DownloadTask>(), new ArrayList<DownloadTask>(Arrays.asList(task("/file/1", TaskState.COMPLETED, "a.apk"))));
		manager.startDownload(app, task("/slow/300000", TaskState.DISPLAY, null));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = shadowOf(notifications).getAllNotifications().get(0);
		open(shadowOf(progress.contentIntent).getSavedIntent());

		// Any 1 to 99 percent is allowed for the running slow task, whose button reads 暂停, with
		// the completed group below.
		awaitRows("正在进行 \\( 1 \\)\n/slow/300000 [1-9]\\d?% 暂停\n已完成  \\( 1 \\)\n/file/1 下载完成 安装\n");
		assertEquals(DOWN, arrowColour(0));
		assertEquals(DOWN, arrowColour(2));
	}

	@Test
	public void stateButtonActsByState() throws Exception {
		start(new ArrayList<DownloadTask>(Arrays.asList(task("/slow/300000", TaskState.PAUSE, null))), new ArrayList<DownloadTask>());
		open(null);
		// Flat position 1 is the first task row, right after the in-progress header.
		button(1, "继续").performClick();
		awaitRows("正在进行 \\( 1 \\)\n/slow/300000 [1-9]\\d?% 暂停\n已完成  \\( 0 \\)\n");
		button(1, "暂停").performClick();
		TestServer.await(new TestServer.Condition() {
			@Override
			public boolean holds() {
				// The pause is saved with the partial file, once the transfer has ended.
				DownloadTask saved = (DownloadTask) ((List<?>) CacheStore.get(PathUtil.getBasePath(app) + "downloading")).get(0);
				return saved.state == TaskState.PAUSE && saved.filePath != null;
			}
		});
		// Paused, the row shows 已暂停 and the button reads 继续 again.
		assertEquals("正在进行 ( 1 )\n/slow/300000 已暂停 继续\n已完成  ( 0 )\n", rows());
		button(1, "继续").performClick();
		// The lists change on the download thread, so the screen is laid out now and not again
		// until the installer has started.
		shadowOf(Looper.getMainLooper()).idle();
		// Polls up to 20 s for the installer without idling, so the rows are not refreshed
		// meanwhile.
		for (int i = 0; i < 2000 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
		}
		// Drops the installer started by the finished download, so the next started activity is
		// the one the 安装 button launches.
		shadowOf(app).clearNextStartedActivities();
		assertEquals("正在进行 ( 0 )\n已完成  ( 1 )\n/slow/300000 下载完成 安装\n", rows());
		button(2, "安装").performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void editModeShowsDeleteButtons() throws Exception {
		DownloadTask partial = task("/file/2", TaskState.PAUSE, "part.apk");
		DownloadTask done = task("/file/1", TaskState.COMPLETED, "a.apk");
		start(new ArrayList<DownloadTask>(Arrays.asList(partial)),
				new ArrayList<DownloadTask>(Arrays.asList(done, task("/file/3", TaskState.COMPLETED, "b.apk"))));
		open(null);
		// Menu item 0 toggles edit mode, which adds a 删除 button to every task row.
		shadowOf(activity).clickMenuItem(0);
		assertEquals("正在进行 ( 1 )\n/file/2 已暂停 继续 删除\n已完成  ( 2 )\n/file/1 下载完成 安装 删除\n/file/3 下载完成 安装 删除\n", rows());

		button(1, "删除").performClick();
		// After the first delete the rows shift up: position 2 is now the first completed task,
		// /file/1.
		button(2, "删除").performClick();
		assertEquals("正在进行 ( 0 )\n已完成  ( 1 )\n/file/3 下载完成 安装 删除\n", rows());
		assertFalse(new File(partial.filePath).exists());
		assertFalse(new File(done.filePath).exists());
		// Toggling again hides the delete buttons.
		shadowOf(activity).clickMenuItem(0);
		assertEquals("正在进行 ( 0 )\n已完成  ( 1 )\n/file/3 下载完成 安装\n", rows());
	}

	@Test
	public void groupHeadersCollapseAndExpand() throws Exception {
		start(new ArrayList<DownloadTask>(), new ArrayList<DownloadTask>(Arrays.asList(task("/file/1", TaskState.COMPLETED, "a.apk"))));
		open(null);
		rows();
		// Clicking the header at flat position 1, 已完成, collapses that group and turns its arrow.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("正在进行 ( 0 )\n已完成  ( 1 )\n", rows());
		assertEquals(RIGHT, arrowColour(1));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("正在进行 ( 0 )\n已完成  ( 1 )\n/file/1 下载完成 安装\n", rows());
		assertEquals(DOWN, arrowColour(1));
		assertTrue(list.isGroupExpanded(1));
	}
}
