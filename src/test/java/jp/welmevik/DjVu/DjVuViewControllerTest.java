/*
 * Exercises DjVuViewController's life around its worker thread. A bad or missing file must end in
 * an exception passed to the ViewCallback, with no pages. A low-memory signal from the activity
 * must drop the decoded data of the shown pages while their bitmaps can still be drawn. Leaving
 * the activity must end the worker and release the pages and the document. The tests read package
 * fields such as mWorkerThread, mDoc, mPage and mBmps directly. They use Host.waitFor to run the
 * main looper while the worker loads.
 */
package jp.welmevik.DjVu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.welmevik.DjVu.DjVuViewController.PageContext;
import jp.welmevik.djvuviewer.DjVuViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DjVuViewControllerTest {
	@Test
	public void missingOrNonDjVuFileEndsInOnExceptionWithNoPage() throws Exception {
		// The file has a .djvu suffix but text content, so only its content can mark it as not a
		// DjVu document.
		File text = File.createTempFile("text", ".djvu");
		text.deleteOnExit();
		Files.write(text.toPath(), "not a DjVu document".getBytes());
		final List<Exception> exceptions = new ArrayList<Exception>();
		DjVuViewController controller = new DjVuViewController(10, 0);
		controller.setViewCallback(new DjVuViewController.ViewCallback() {
			public void onPageDimensionDetermined(DjVuViewController c, PageContext page) {}
			public void onPageImageUpdated(DjVuViewController c, PageContext page) {}
			public void onDocumentBeingClosed(DjVuViewController c) {}
			public void onDocumentClosed(DjVuViewController c) {}
			public void onException(DjVuViewController c, Exception ex) { exceptions.add(ex); }
		});
		try {
			// The text file, then a path beside it that doesn't exist, go through the same
			// controller in turn. The list is cleared each round so get(0) belongs to the current
			// load.
			for (File file : new File[] { text, new File(text.getPath() + ".missing") }) {
				exceptions.clear();
				controller.loadDocument(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
				assertTrue(Host.waitFor(() -> !exceptions.isEmpty()));
				assertEquals("Cannot load " + file.getPath() + ".", exceptions.get(0).getMessage());
				assertEquals(0, controller.getPageCount());
				assertNull(controller.getCurrentPage());
				// A failed load leaves the worker running, so the same controller can take the
				// next load.
				assertTrue(controller.mWorkerThread.isAlive());
			}
		} finally {
			// In finally, so the worker ends even when an assertion fails.
			controller.closeDocument();
		}
	}

	@Test
	public void lowMemoryFreesDecodedDataWhilePagesStillDrawAndADroppedImageLoadsAgain() {
		ActivityController<DjVuViewerActivity> activity = Host.start(new Intent(Intent.ACTION_MAIN));
		DjVuViewController controller = Host.controller(activity.get());
		// Waits for both the current and the next page, because the low-memory signal must be
		// shown to reach both.
		assertTrue(Host.waitFor(() -> Host.image(controller.getCurrentPage()) != null && Host.image(controller.getNextPage()) != null));
		PageContext page = controller.getCurrentPage(), next = controller.getNextPage();
		assertTrue(page.mPage.isRendererReady());

		activity.get().onLowMemory();
		// After the signal the renderer is gone, but the page's size and its full bitmap stay, so
		// draw still paints into the 60x80 canvas and returns a positive value.
		assertTrue(Host.waitFor(() -> !page.mPage.isRendererReady() && !next.mPage.isRendererReady()));
		assertTrue(page.mPage.isImageDimensionReady());
		assertNotNull(Host.image(page));
		assertTrue(page.draw(new Canvas(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)), 0, 0, new RectF(0, 0, 60, 80), 60, 80) > 0);

		// Dropping the full bitmap and restarting the load must decode the page again, which makes
		// the renderer ready once more.
		page.recycleBitmap(PageContext.BMPIDX_FULL);
		page.restartLoading();
		assertTrue(Host.waitFor(() -> Host.image(page) != null && page.mPage.isRendererReady()));
		activity.pause().stop().destroy();
	}

	@Test
	public void leavingTheAppEndsTheWorkerAndClosesPagesAndDocument() throws Exception {
		ActivityController<DjVuViewerActivity> activity = Host.start(new Intent(Intent.ACTION_MAIN));
		DjVuViewController controller = Host.controller(activity.get());
		assertTrue(Host.waitFor(() -> Host.image(controller.getCurrentPage()) != null));
		Thread worker = controller.mWorkerThread;
		PageContext page = controller.getCurrentPage();
		activity.pause().stop().destroy();
		// Asserted at once, with no waiting: destroy has already ended the worker and cleared the
		// controller's fields by the time it returns.
		assertFalse(worker.isAlive());
		assertNull(controller.mWorkerThread);
		assertNull(controller.mDoc);
		assertNull(page.mPage);
		assertNull(page.mBmps[PageContext.BMPIDX_FULL]);

		// Loaded twice and closed at once: both loads went to one worker, and it has ended.
		DjVuViewController quick = new DjVuViewController(10, 0);
		Uri uri = Uri.fromFile(Host.bundledCopy());
		quick.loadDocument(RuntimeEnvironment.getApplication(), uri);
		worker = quick.mWorkerThread;
		quick.loadDocument(RuntimeEnvironment.getApplication(), uri);
		// The second loadDocument reuses the thread that the first one started.
		assertSame(worker, quick.mWorkerThread);
		quick.closeDocument();
		// closeDocument, called while two loads are queued, still ends the worker before it
		// returns.
		assertFalse(worker.isAlive());
	}
}
