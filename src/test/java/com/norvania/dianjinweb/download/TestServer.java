/*
 * A local HTTP server and wait helpers shared by the download tests. Each request is handled on a
 * pooled thread, its Range header is recorded in order, and its body is streamed from a fixed byte
 * pattern so clients can compare bytes exactly. Tests build URLs with url, start a fresh module
 * with startModule, poll with await while draining the main looper, and must call stop afterwards.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * An HTTP server on 127.0.0.1 for the download tests. /file/N answers N bytes and honours Range;
 * /slow/N does too, in 1 KiB steps 20 ms apart; /whole/N ignores Range; /broken/N promises N
 * bytes and ends after half; anything else is 404.
 */
public class TestServer implements HttpHandler {

	final HttpServer server;
	/**
	 * Every request's Range header in arrival order, "null" when absent; a thread-safe list, as
	 * handler threads add while tests read.
	 */
	final List<String> ranges = new CopyOnWriteArrayList<String>();

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static byte[] content(int size) {
		byte[] body = new byte[size];
		for (int i = 0; i < size; i++) {
			// Byte i is i*31+7 cut to 8 bits, e.g. byte 1 is 38, so any offset error changes the
			// content.
			body[i] = (byte) (i * 31 + 7);
		}
		return body;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// A path such as /slow/60000 splits into "", "slow" and "60000".
		String[] path = exchange.getRequestURI().getPath().split("/");
		String mode = path[1];
		if (!mode.matches("file|slow|whole|broken")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = content(Integer.parseInt(path[2]));
		String range = exchange.getRequestHeaders().getFirst("Range");
		ranges.add(String.valueOf(range));
		// The offset is all digits of the header, e.g. "bytes=1000-" gives 1000; /whole always
		// starts at 0.
		int from = range == null || mode.equals("whole") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		// 206 with the remaining length when resuming, else 200; /broken still announces the full
		// remaining length but sends only up to half.
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
		int end = mode.equals("broken") ? body.length / 2 : body.length;
		OutputStream out = exchange.getResponseBody();
		try {
			for (int i = from; i < end; i += 1024) {
				out.write(body, i, Math.min(1024, end - i));
				out.flush();
				if (mode.equals("slow")) {
					Thread.sleep(20);
				}
			}
		} catch (Exception e) {
			// The client went away, as a paused or cancelled download does.
		} finally {
			exchange.close();
		}
	}

	/**
	 * Closes every connection, then waits for the download threads, so that none of them writes
	 * into the next test.
	 */
	public void stop() throws InterruptedException {
		server.stop(0);
		boolean waited = true;
		while (waited) {
			waited = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Threads named "Download ..." are the module's transfers; the outer loop repeats
				// until a pass finds none alive, as new ones can appear while joining.
				if (thread.getName().startsWith("Download ") && thread.isAlive()) {
					thread.join();
					waited = true;
				}
			}
		}
	}

	/**
	 * A fresh download module, started as the application starts it.
	 */
	public static DownloadManager startModule(Context context) throws Exception {
		// Nulls the static instance fields by reflection, so getInstance builds a new manager and
		// service.
		for (Class<?> type : new Class<?>[] { DownloadManager.class, DownloadService.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		DownloadManager manager = DownloadManager.getInstance();
		manager.setDownloadDir(context);
		manager.init(context);
		manager.registerObserver();
		return manager;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Waits up to 20 s for the condition, running the main looper's work meanwhile.
	 */
	public static void await(Condition condition) throws Exception {
		long end = System.nanoTime() + 20000000000L;
		while (!condition.holds()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out");
			}
			// Work posted to the main thread runs only when its looper is idled here, so the
			// condition could otherwise never become true.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle so work posted just before the condition held has also run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void await(final DownloadTask task, final TaskState state) throws Exception {
		await(new Condition() {
			@Override
			public boolean holds() {
				return task.state == state;
			}
		});
	}
}
