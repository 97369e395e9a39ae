/*
 * Shared Robolectric helpers for the tests and the launcher. start builds the activity and runs it
 * through setup. view and controller reach the DjVuViewerView held by the fragment in
 * android.R.id.content. image gives a page's bitmap only after a correct load. bundledCopy and
 * serveBundled supply the document from the source tree, as a file or over HTTP. waitFor and idle
 * advance the main looper so that posted work and animations run.
 */
package jp.welmevik.DjVu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.welmevik.djvuviewer.DjVuViewerActivity;
import jp.welmevik.djvuviewer.DjVuViewerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part under Robolectric, for the tests and the launcher: starts the activity as
 * Android would, idles the main looper while the worker thread loads, and reads a page's image.
 */
public class Host {
	public static ActivityController<DjVuViewerActivity> start(Intent intent) {
		ActivityController<DjVuViewerActivity> activity = Robolectric.buildActivity(DjVuViewerActivity.class, intent).setup();
		// Runs the work posted during creation, so the fragment and its view exist when the caller
		// looks for them.
		idle(100);
		return activity;
	}

	public static DjVuViewerView view(FragmentActivity activity) {
		// Expects a fragment in the content frame whose view is a DjVuViewerView. Otherwise this
		// fails with a null pointer or a failed cast.
		return (DjVuViewerView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
	}

	public static DjVuViewController controller(FragmentActivity activity) {
		return view(activity).getController();
	}

	/** The page's whole image once its load has finished, else null. */
	public static Bitmap image(DjVuViewController.PageContext page) {
		if (page == null)
			return null;
		synchronized (page) {
			// Null until the load has finished correctly, even if a bitmap is already held for the
			// page.
			return page.mOnceLoadedCorrectly ? page.mBmps[DjVuViewController.PageContext.BMPIDX_FULL] : null;
		}
	}

	/**
	 * Relative to the working directory, so the tests must run from the project root.
	 */
	static final String BUNDLED = "src/main/assets/djvu/djvu-viewer-android.djvu";

	/** A copy of the bundled document in a temporary file. */
	public static File bundledCopy() throws IOException {
		File file = File.createTempFile("bundled", ".djvu");
		file.deleteOnExit();
		// REPLACE_EXISTING is needed because createTempFile has already created the empty file.
		Files.copy(Paths.get(BUNDLED), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	/** Serves the bundled document as /doc.djvu on a free port of this machine's loopback. */
	public static HttpServer serveBundled() throws IOException {
		byte[] document = Files.readAllBytes(Paths.get(BUNDLED));
		// Port 0 lets the system pick a free port, which callers read back through
		// getAddress().getPort(). Backlog 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/doc.djvu", exchange -> {
			// Every request to the path gets the whole document with status 200, whatever its
			// query.
			exchange.sendResponseHeaders(200, document.length);
			exchange.getResponseBody().write(document);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds; then lets animations settle. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		boolean met;
		// The condition is tested before each step. The loop ends when it holds, when the 20
		// seconds of real time have passed, or when the thread is interrupted.
		while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
			idle(15);
			try { Thread.sleep(5); } catch (InterruptedException e) { break; }
		}
		// The 2000 ms idle runs even after a timeout, and the result still tells whether the
		// condition was met.
		idle(2000);
		return met;
	}

	public static void idle(long millis) {
		// Moves the main looper's clock forward by millis and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
