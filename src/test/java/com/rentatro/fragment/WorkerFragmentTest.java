/*
 * Tests a fragment base class that runs messages on a background thread and delivers their results
 * on the UI thread through a holder fragment found by tag. A Worker subclass blocks in work on
 * static latches, so each test decides exactly when a background task starts, finishes and hands
 * back its result. Results are collected as strings naming the thread that made them and the
 * thread that received them. The tests cover delivery, results held while the holder is detached,
 * results dropped on destroy, the holder surviving recreation, and a dialog variant keyed by its
 * own name.
 */
package com.rentatro.fragment;

import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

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

	/**
	 * Shared with the fragment subclasses, which reach the test only through the static work and
	 * result methods.
	 */
	static final List<String> results = new ArrayList<String>();
	/**
	 * started counts down when a task begins, release holds it until the test counts down, and
	 * handled counts down just before it returns.
	 */
	static CountDownLatch started;
	static CountDownLatch release;
	static CountDownLatch handled;

	static Object work(int what) throws InterruptedException {
		started.countDown();
		// Waits at most 10 s; setUp sets release to zero, so tasks not sent through send run
		// straight through.
		release.await(10, TimeUnit.SECONDS);
		handled.countDown();
		// The result names the background thread, e.g. "done 7 on WorkerHandlerThread".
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
				// An interrupted wait yields a null result.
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
		started = new CountDownLatch(1);
		release = new CountDownLatch(0);
		handled = new CountDownLatch(1);
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		activity = controller.get();
		worker = new Worker();
		// Adding the worker creates its holder under TAG_PREFIX plus "test", where holder looks it
		// up.
		activity.getSupportFragmentManager().beginTransaction().add(worker, "worker").commit();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WorkerHolderFragment holder(String key) {
		return (WorkerHolderFragment) activity.getSupportFragmentManager().findFragmentByTag(WorkerHolderFragment.TAG_PREFIX + key);
	}

	/** Sends a task that blocks until release is counted down. */
	private void send(int what) throws InterruptedException {
		started = new CountDownLatch(1);
		release = new CountDownLatch(1);
		handled = new CountDownLatch(1);
		worker.sendMessage(Message.obtain(null, what));
		// The test goes on only once the background thread has actually entered work.
		assertTrue(started.await(5, TimeUnit.SECONDS));
	}

	/** Finishes a task while the holder is detached; its result waits, and the worker parks. */
	private Thread finishWhileDetached(WorkerHolderFragment holder, int what) throws Exception {
		send(what);
		// Detaching by hand before releasing the task makes its result arrive while no target is
		// attached.
		holder.onDetach();
		release.countDown();
		assertTrue(handled.await(5, TimeUnit.SECONDS));
		Thread thread = holder.getWorkerHandler().getLooper().getThread();
		// Waits up to 5 s for the worker thread to park in WAITING after handing its result off.
		for (int i = 0; i < 500 && thread.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		idle();
		// Even after idling, nothing may have been delivered yet.
		assertTrue(results.isEmpty());
		return thread;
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
		finishWhileDetached(holder, 1);
		// Calling onActivityCreated reattaches the holder, which then delivers the waiting result.
		holder.onActivityCreated(null);
		awaitResults(1);

		send(2);
		// Destroyed while task 2 runs: once released, the worker thread must end and that result
		// is never delivered, leaving only the first.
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
	public void resultWaitingAtDestroyIsDropped() throws Exception {
		Thread thread = finishWhileDetached(holder("test"), 1);
		controller.pause().stop().destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
		idle();
		assertTrue(results.isEmpty());
	}

	@Test
	public void holderOutlivesRecreationButNotItsWorker() throws Exception {
		WorkerHolderFragment holder = holder("test");
		// Recreation keeps the same holder instance; removing the worker fragment then removes the
		// holder and ends its thread.
		activity = controller.recreate().get();
		idle();
		assertSame(holder, holder("test"));
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.beginTransaction().remove(fm.findFragmentByTag("worker")).commit();
		idle();
		assertNull(holder("test"));
		Thread thread = holder.getWorkerHandler().getLooper().getThread();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void dialogUsesTheHolderOfItsKeyUntilDismissed() throws Exception {
		WorkerDialog dialog = new WorkerDialog();
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		idle();
		WorkerHolderFragment holder = holder("dialog");
		assertNotNull(holder);
		// The dialog's holder is found under its key "dialog" and targets the dialog itself.
		assertSame(dialog, holder.getTargetFragment());
		dialog.sendMessage(Message.obtain(null, 3));
		awaitResults(1);
		assertTrue(results.get(0).startsWith("3: dialog 3"));

		// Dismissing the dialog removes its holder.
		dialog.dismiss();
		idle();
		assertNull(holder("dialog"));
	}
}
