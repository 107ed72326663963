package com.rentatro.fragment;

import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkerFragmentTest {

	static final List<String> results = new ArrayList<String>();
	static CountDownLatch release;
	static CountDownLatch handled;

	static Object work(int what) throws InterruptedException {
		release.await(10, TimeUnit.SECONDS);
		handled.countDown();
		return "done " + what + " on " + Thread.currentThread().getName();
	}

	static void result(int what, Message message) {
		results.add(what + ": " + message.obj + " to " + Thread.currentThread().getName());
	}

	public static class Worker extends WorkerFragment {
		@Override
		public String getTaskTag() {
			return "test";
		}

		@Override
		public Object handleInBackground(int what, Message message) {
			try {
				return work(what);
			} catch (InterruptedException e) {
				return null;
			}
		}

		@Override
		public void onMessageResult(int what, Message message) {
			result(what, message);
		}
	}

	public static class WorkerDialog extends WorkerDialogFragment {
		@Override
		public String getTaskKey() {
			return "dialog";
		}

		@Override
		public Object handleInBackground(int what, Message message) {
			return "dialog " + what;
		}

		@Override
		public void onMessageResult(int what, Message message) {
			result(what, message);
		}
	}

	private ActivityController<FragmentActivity> controller;
	private FragmentActivity activity;
	private Worker worker;

	@Before
	public void setUp() {
		results.clear();
		release = new CountDownLatch(0);
		handled = new CountDownLatch(1);
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		activity = controller.get();
		worker = new Worker();
		activity.getSupportFragmentManager().beginTransaction().add(worker, "worker").commit();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WorkerHolderFragment holder(String key) {
		return (WorkerHolderFragment) activity.getSupportFragmentManager().findFragmentByTag(WorkerHolderFragment.TAG_PREFIX + key);
	}

	private void awaitResults(int count) throws InterruptedException {
		for (int i = 0; i < 500 && results.size() < count; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(count, results.size());
	}

	@Test
	public void resultReachesTheUiThreadWithItsWhat() throws Exception {
		worker.sendMessage(Message.obtain(null, 7));
		awaitResults(1);
		String main = Thread.currentThread().getName();
		assertEquals("7: done 7 on WorkerHandlerThread to " + main, results.get(0));
	}

	@Test
	public void resultsWaitWhileDetachedAndDropWhenDestroyed() throws Exception {
		WorkerHolderFragment holder = holder("test");
		release = new CountDownLatch(1);
		worker.sendMessage(Message.obtain(null, 1));
		holder.onDetach();
		release.countDown();
		assertTrue(handled.await(5, TimeUnit.SECONDS));
		Thread.sleep(200);
		idle();
		assertTrue(results.isEmpty());
		holder.onActivityCreated(null);
		awaitResults(1);

		release = new CountDownLatch(1);
		handled = new CountDownLatch(1);
		worker.sendMessage(Message.obtain(null, 2));
		controller.pause().stop().destroy();
		release.countDown();
		assertTrue(handled.await(5, TimeUnit.SECONDS));
		Thread thread = holder.getWorkerHandler().getLooper().getThread();
		thread.join(5000);
		assertFalse(thread.isAlive());
		idle();
		assertEquals(1, results.size());
	}

	@Test
	public void dialogUsesTheHolderOfItsKeyUntilDismissed() throws Exception {
		WorkerDialog dialog = new WorkerDialog();
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		idle();
		WorkerHolderFragment holder = holder("dialog");
		assertNotNull(holder);
		assertSame(dialog, holder.getTargetFragment());
		dialog.sendMessage(Message.obtain(null, 3));
		awaitResults(1);
		assertTrue(results.get(0).startsWith("3: dialog 3"));

		dialog.dismiss();
		idle();
		assertNull(holder("dialog"));
	}
}
