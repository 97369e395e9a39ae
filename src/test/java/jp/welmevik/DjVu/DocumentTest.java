/*
 * Tests Document and Page directly: opening by path and from assets, loading a page with progress
 * callbacks, rendering a region, unloading, saving, and the pages property that limits later
 * saves. Every test works on temporary copies from Host.bundledCopy, so saves never change the
 * bundled file. The bundled document has three pages of 600x800 at 100 dpi.
 */
package jp.welmevik.DjVu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
	/**
	 * Relative to the assets root. It is the same document that Host.BUNDLED copies from the
	 * source tree.
	 */
	static final String ASSET = "djvu/djvu-viewer-android.djvu";

	/**
	 * Opens the file only to count its pages and closes it even when counting throws. It is used
	 * to check files written by saveAs.
	 */
	static int pageCount(File file) {
		Document document = new Document(file.getPath());
		try {
			return document.getPageCount();
		} finally {
			document.close();
		}
	}

	@Test
	public void documentOpensByFileNameAndFromAssetsAndNamesItsFile() throws Exception {
		File file = Host.bundledCopy();
		Document document = new Document(file.getPath());
		assertEquals(3, document.getPageCount());
		assertEquals(file.getPath(), document.getFileNameOrUriIfAvailable());
		document.close();

		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		Document asset = Document.loadFromAsset(assets, ASSET);
		assertEquals(3, asset.getPageCount());
		asset.close();
		assertThrows(RuntimeException.class, () -> Document.loadFromAsset(assets, "djvu/missing.djvu"));

		DjVuViewController controller = new DjVuViewController(10, 0);
		controller.loadDocument(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
		// The controller opens the document on its worker, so the count reads 3 only some time
		// after loadDocument returns.
		assertTrue(Host.waitFor(() -> controller.getPageCount() == 3));
		assertEquals(Uri.fromFile(file), controller.getFileUri());
		controller.closeDocument();
	}

	@Test
	public void pageLoadsProgressivelyRendersARegionUnloadsAndStopsWhenAsked() throws Exception {
		Document document = new Document(Host.bundledCopy().getPath());
		// The document has three pages and loadPage(3) works, so page numbers run from 1 up to the
		// page count and 4 is refused with an exception.
		assertThrows(RuntimeException.class, () -> document.loadPage(4));
		final Page page = document.loadPage(2);
		assertFalse(page.isImageDimensionReady());
		assertFalse(page.isRendererReady());
		final List<String> events = new ArrayList<String>();
		// load calls back on the calling thread and returns only when the load is over, which is
		// why events can be checked right after it.
		page.load(new Page.LoadCallback() {
			public boolean onUpdate(Page source, int total, String message) {
				// As the controller does: every update after the first renders.
				if (!events.isEmpty())
					page.render(0, 0, 30, 40, 30, 40, Bitmap.Config.RGB_565);
				events.add(page.getWidth() + "x" + page.getHeight() + "@" + page.getDpi());
				return true;
			}
			public void onLoadFinished(Page source, boolean result, String message) {
				events.add("finished " + result);
			}
		});
		// The size and dpi are already known at the first update.
		assertEquals("600x800@100", events.get(0));
		assertEquals("finished true", events.get(events.size() - 1));
		assertTrue(page.isRendererReady());

		// At half size the green rectangle spans 50..250 x 75..325: a 20 px region from 40, 65 has its corner.
		Bitmap region = page.render(40, 65, 20, 20, 300, 400, Bitmap.Config.RGB_565);
		assertEquals(20, region.getWidth());
		int paper = region.getPixel(2, 2), green = region.getPixel(17, 17);
		assertTrue(Integer.toHexString(paper), Color.red(paper) > 230 && Color.green(paper) > 230);
		assertTrue(Integer.toHexString(green), Color.green(green) > 120 && Color.red(green) < 80);

		// unload keeps the page's size but drops its renderer, so a later render throws.
		page.unload();
		assertTrue(page.isImageDimensionReady());
		assertFalse(page.isRendererReady());
		assertThrows(RuntimeException.class, () -> page.render(0, 0, 10, 10, 300, 400, Bitmap.Config.RGB_565));

		events.clear();
		page.load(new Page.LoadCallback() {
			// Returning false from the first update stops the load: one update, then a finish
			// reporting false, and the renderer stays unready.
			public boolean onUpdate(Page source, int total, String message) {
				events.add("update");
				return false;
			}
			public void onLoadFinished(Page source, boolean result, String message) {
				events.add("finished " + result);
			}
		});
		assertEquals("[update, finished false]", events.toString());
		assertFalse(page.isRendererReady());
		page.purgeCache();
		page.close();
		document.close();
	}

	@Test
	public void saveAsAndSaveWriteBundledDocumentsAndFailOnUnwritablePaths() throws Exception {
		// Two temporary copies. The second is deleted so that saveAs has to create the file
		// itself.
		File file = Host.bundledCopy(), copy = Host.bundledCopy();
		Document document = new Document(file.getPath());
		assertTrue(copy.delete());
		assertTrue(document.saveAs(copy.getPath()));
		assertEquals(3, pageCount(copy));
		// A path in a directory that doesn't exist makes saveAs return false instead of throwing.
		assertFalse(document.saveAs(new File(copy.getParent(), "missing/doc.djvu").getPath()));

		// save writes back to the opened file. Reopening it and loading page 3 in full shows the
		// rewritten file still decodes.
		assertTrue(document.save());
		document.close();
		Document saved = new Document(file.getPath());
		assertEquals(3, saved.getPageCount());
		Page page = saved.loadPage(3);
		page.load(new Page.LoadCallback() {
			public boolean onUpdate(Page source, int total, String message) { return true; }
			public void onLoadFinished(Page source, boolean result, String message) {}
		});
		assertTrue(page.isRendererReady());
		page.close();
		saved.close();
	}

	@Test
	public void pagesPropertySelectsThePagesOfLaterSavesAndOtherNamesAreRefused() throws Exception {
		File copy = Host.bundledCopy();
		Document document = new Document(Host.bundledCopy().getPath());
		// Of the two names tried, only pages is accepted, and quality is refused with false.
		assertFalse(document.setProperty("quality", "50"));
		// The range 1-2 takes effect on the following saveAs, so the copy holds two pages instead
		// of three.
		assertTrue(document.setProperty("pages", "1-2"));
		assertTrue(document.saveAs(copy.getPath()));
		document.close();
		assertEquals(2, pageCount(copy));
	}
}
