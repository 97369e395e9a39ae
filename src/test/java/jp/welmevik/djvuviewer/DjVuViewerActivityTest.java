package jp.welmevik.djvuviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import jp.welmevik.DjVu.DjVuViewController;
import jp.welmevik.DjVu.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DjVuViewerActivityTest {
	ActivityController<DjVuViewerActivity> mActivity;
	DjVuViewController mController;
	DjVuViewerView mView;

	void start(Intent intent) {
		finish();
		mActivity = Host.start(intent);
		mView = Host.view(mActivity.get());
		mController = mView.getController();
	}

	void show(Intent intent) {
		start(intent);
		Host.waitFor(() -> Host.image(mController.getCurrentPage()) != null);
	}

	void view(String uri) {
		show(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/** Which page of the bundled document the current image shows, told by its colour: red 1, green 2, blue 3. */
	int shownPage() {
		Bitmap image = Host.image(mController.getCurrentPage());
		int c = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		return r > g + 100 && r > b + 100 ? 1 : g > r + 80 && g > b + 60 ? 2 : b > r + 100 && b > g + 80 ? 3 : 0;
	}

	@After
	public void finish() {
		if (mActivity != null)
			mActivity.pause().stop().destroy();
		mActivity = null;
	}

	@Test
	public void plainLaunchShowsPageOneOfTheBundledDocumentFittedWithItsNeighbour() {
		show(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(3, mController.getPageCount());
		assertEquals(1, mController.getCurrentPageNumber());
		Bitmap page = Host.image(mController.getCurrentPage());
		assertNotNull(page);
		// Page 1 is a red rectangle on white paper.
		int middle = page.getPixel(page.getWidth() / 2, page.getHeight() / 2), corner = page.getPixel(2, 2);
		assertTrue(Integer.toHexString(middle), Color.red(middle) > 180 && Color.green(middle) < 90 && Color.blue(middle) < 90);
		assertTrue(Integer.toHexString(corner), Color.red(corner) > 230 && Color.green(corner) > 230 && Color.blue(corner) > 230);
		// Fitted: the whole page lies on the screen, touching two of its sides.
		assertTrue(mView.mRect.toString(), mView.mRect.left >= -0.5f && mView.mRect.top >= -0.5f
				&& mView.mRect.right <= mView.getWidth() + 0.5f && mView.mRect.bottom <= mView.getHeight() + 0.5f);
		assertTrue(Math.abs(mView.mRect.width() - mView.getWidth()) < 1 || Math.abs(mView.mRect.height() - mView.getHeight()) < 1);
		assertNotNull(mView.mRectNext);
		assertTrue(mView.mRectNext.left >= mView.mRect.right);
	}

	@Test
	public void viewOfAFileUriOpensAtItsPageOrAtPageOneWhenOutOfRange() throws Exception {
		String uri = Uri.fromFile(Host.bundledCopy()).toString();
		view(uri + "?page=2");
		assertEquals(3, mController.getPageCount());
		assertEquals(2, mController.getCurrentPageNumber());
		assertEquals(2, shownPage());
		view(uri + "?page=4");
		assertEquals(1, mController.getCurrentPageNumber());
		assertEquals(1, shownPage());
	}

	@Test
	public void viewOfAnHttpUrlOpensTheFetchedDocument() throws Exception {
		byte[] document = Files.readAllBytes(Host.bundledCopy().toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/doc.djvu", exchange -> {
			exchange.sendResponseHeaders(200, document.length);
			exchange.getResponseBody().write(document);
			exchange.close();
		});
		server.start();
		try {
			view("http://127.0.0.1:" + server.getAddress().getPort() + "/doc.djvu?page=3");
			assertEquals(3, mController.getPageCount());
			assertEquals(3, shownPage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unresolvableUriShowsTheLoadingFailedDialog() {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://jp.welmevik.nobody/doc.djvu")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Loading failed", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("content://jp.welmevik.nobody/doc.djvu") && message.contains("Exception"));
	}
}
